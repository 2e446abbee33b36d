/*
 * Wraps a Flutter EventSink so that success, error and end-of-stream calls are logged and then
 * posted to a handler on the main looper. This lets callers on background threads emit events.
 * Delivery is asynchronous, so the wrapped sink runs after the calling method has returned.
 */
package app.platform

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel.EventSink

/**
 * Wrapper for EventSink that ensures callbacks are executed on the main thread.
 */
class MainThreadEventSink(
    private val eventSink: EventSink,
) : EventSink {
    /**
     * Created on first use; if there is no main looper, the handler is null and each post is
     * skipped.
     */
    private val mainHandler by lazy { Looper.getMainLooper()?.let { Handler(it) } }

    override fun success(event: Any) {
        Logger.debug(PluginTag.getTag(), "MainThreadEventSink - success: $eventSink")
        mainHandler?.post {
            eventSink.success(event)
        }
    }

    override fun error(
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any?,
    ) {
        Logger.debug(PluginTag.getTag(), "MainThreadEventSink - error: $eventSink")
        mainHandler?.post {
            eventSink.error(errorCode, errorMessage, errorDetails)
        }
    }

    override fun endOfStream() {
        Logger.debug(PluginTag.getTag(), "MainThreadEventSink - endOfStream: $eventSink")
        mainHandler?.post {
            eventSink.endOfStream()
        }
    }
}
