package com.bd.android.shared.sphoto

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * Takes an intruder photo: binds a preview and the capture to the lifecycle owner, captures into
 * a new photo record of [PhotoManager] and saves the record (which uploads it and announces it).
 */
object CameraXHelper {
    private const val TAG = "al-sphoto-CameraXHelper"

    @JvmStatic
    fun bindCamera(
        lifecycleOwner: LifecycleOwner,
        cameraProvider: ProcessCameraProvider,
        surfaceProvider: Preview.SurfaceProvider,
        photoManager: PhotoManager,
        imageCapture: ImageCapture,
        frontCamera: Boolean,
        packageName: String?,
        attempt: Int,
        context: Context
    ) {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(surfaceProvider)
        val selector = if (frontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        try {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
        } catch (e: Exception) {
            Log.e(TAG, "bindCamera failed on attempt $attempt", e)
            return
        }
        val record = photoManager.createPhoto(packageName)
        val options = ImageCapture.OutputFileOptions.Builder(record.file).build()
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    photoManager.savePhoto(record)
                    cameraProvider.unbindAll()
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "takePicture failed", exception)
                    cameraProvider.unbindAll()
                }
            })
    }
}
