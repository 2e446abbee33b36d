/*
 * Lifecycle callbacks that EvrovioPlugin implements: attaching to and detaching from a service
 * with a Flutter engine, activity detach and reattach, and activity results.
 */
package evrovio.plugin

import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

interface PluginLifecycle {
    fun onAttachedToService(context: Context, flutterEngine: FlutterEngine)
    fun onDetachedFromService()
    fun onDetachedFromActivity()
    fun onReattachedToActivity()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?)
}
