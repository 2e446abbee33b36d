package com.bd.android.shared.sphoto

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

/**
 * Takes an intruder photo with the front camera after repeated failed unlocks (launched by
 * PhotoManager.launchCameraPreview; extra "package_name" is the locked app, absent for the device
 * unlock), then closes.
 */
class CameraXPreview : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val previewView = PreviewView(this)
        setContentView(previewView)
        val photoManager = PhotoManager.getInstance()
        if (photoManager == null) {
            finish()
            return
        }
        val packageName = intent.getStringExtra("package_name")
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            CameraXHelper.bindCamera(
                this,
                providerFuture.get(),
                previewView.surfaceProvider,
                photoManager,
                ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build(),
                true,
                packageName,
                0,
                this
            )
        }, ContextCompat.getMainExecutor(this))
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, CLOSE_DELAY_MS)
    }

    companion object {
        private const val CLOSE_DELAY_MS = 3000L
    }
}
