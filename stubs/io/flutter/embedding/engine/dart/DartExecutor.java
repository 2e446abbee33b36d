// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (no registry serves
// it). There is no Dart VM: the executor is the engine's messenger. It routes each call from the Dart side
// by channel name to the handler set on that channel, on the main looper, and keeps the Dart listeners
// of the event channels.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.EventSink> eventListeners = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean isApplicationRunning = false;

    /** Marks the entrypoint as running; there is no Dart code to run. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (isApplicationRunning) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.v(TAG, "Executing Dart entrypoint: " + dartEntrypoint.dartEntrypointFunctionName);
        isApplicationRunning = true;
    }

    public boolean isExecutingDart() {
        return isApplicationRunning;
    }

    /** Called when the engine is destroyed. */
    public void onDetachedFromJNI() {
        isApplicationRunning = false;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            messageHandlers.remove(channel);
        } else {
            messageHandlers.put(channel, handler);
        }
    }

    @Override
    public EventChannel.EventSink getEventListener(String channel) {
        return eventListeners.get(channel);
    }

    @Override
    public void send(final String channel, final MethodCall call, MethodChannel.Result callback) {
        final Reply reply = new Reply(callback);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BinaryMessageHandler handler = messageHandlers.get(channel);
                if (handler == null) {
                    Log.v(TAG, "No registered handler for message on " + channel + ". Responding with notImplemented.");
                    reply.notImplemented();
                    return;
                }
                try {
                    handler.onMessage(call, reply);
                } catch (Exception e) {
                    Log.e(TAG, "Uncaught exception in binary message listener", e);
                }
            }
        });
    }

    @Override
    public void listen(String channel, Object arguments, EventChannel.EventSink listener, MethodChannel.Result callback) {
        eventListeners.put(channel, listener);
        send(channel, new MethodCall("listen", arguments), callback);
    }

    @Override
    public void cancel(String channel, Object arguments, MethodChannel.Result callback) {
        eventListeners.remove(channel);
        send(channel, new MethodCall("cancel", arguments), callback);
    }

    /** Hands one answer to the Dart side's callback; a second answer is an error, as in Flutter. */
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result callback;
        private final AtomicBoolean done = new AtomicBoolean(false);

        Reply(MethodChannel.Result callback) {
            this.callback = callback;
        }

        private void submit() {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public void success(Object result) {
            submit();
            if (callback != null) {
                callback.success(result);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            if (callback != null) {
                callback.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void notImplemented() {
            submit();
            if (callback != null) {
                callback.notImplemented();
            }
        }
    }

    /** Names the Dart function an engine runs. */
    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
