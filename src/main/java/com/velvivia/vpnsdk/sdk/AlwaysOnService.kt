/*
 * A VpnService that calls the replaceable trigger when started with a null intent or a foreign
 * component, and never asks to be restarted.
 */
package com.velvivia.vpnsdk.sdk

import android.content.Intent
import android.net.VpnService
import androidx.annotation.Keep

@Keep
class AlwaysOnService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val explicitlyStarted = intent != null && (intent.component?.packageName == this.packageName)
        if (!explicitlyStarted) {
            trigger()
        }
        return START_NOT_STICKY
    }

    companion object {
        var trigger: () -> Unit = {}
    }
}
