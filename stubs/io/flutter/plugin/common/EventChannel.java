// Stand-in for the Flutter embedding's io.flutter.plugin.common.EventChannel (no registry serves it).
// The Dart side's "listen" and "cancel" calls reach the StreamHandler through the messenger under the
// channel name; events sent on the active EventSink go to the Dart listener of that channel.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private static final String TAG = "EventChannel#";

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the listen and cancel calls on this channel; null removes it. */
    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<EventSink> activeSink = new AtomicReference<>(null);

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(MethodCall call, MethodChannel.Result reply) {
            if (call.method.equals("listen")) {
                onListen(call.arguments, reply);
            } else if (call.method.equals("cancel")) {
                onCancel(call.arguments, reply);
            } else {
                reply.notImplemented();
            }
        }

        private void onListen(Object arguments, MethodChannel.Result reply) {
            final EventSink eventSink = new EventSinkImplementation();
            final EventSink oldSink = activeSink.getAndSet(eventSink);
            if (oldSink != null) {
                // A new listen ends the stream of the previous one.
                try {
                    handler.onCancel(null);
                } catch (RuntimeException e) {
                    Log.e(TAG + name, "Failed to close existing event stream", e);
                }
            }
            try {
                handler.onListen(arguments, eventSink);
                reply.success(null);
            } catch (RuntimeException e) {
                activeSink.set(null);
                Log.e(TAG + name, "Failed to open event stream", e);
                reply.error("error", e.getMessage(), null);
            }
        }

        private void onCancel(Object arguments, MethodChannel.Result reply) {
            final EventSink oldSink = activeSink.getAndSet(null);
            if (oldSink != null) {
                try {
                    handler.onCancel(arguments);
                    reply.success(null);
                } catch (RuntimeException e) {
                    Log.e(TAG + name, "Failed to close event stream", e);
                    reply.error("error", e.getMessage(), null);
                }
            } else {
                reply.error("error", "No active stream to cancel", null);
            }
        }

        private final class EventSinkImplementation implements EventSink {
            private final AtomicBoolean hasEnded = new AtomicBoolean(false);

            // Only the sink of the latest listen delivers, and nothing after endOfStream.
            private EventSink listener() {
                if (hasEnded.get() || activeSink.get() != this) {
                    return null;
                }
                return messenger.getEventListener(name);
            }

            @Override
            public void success(Object event) {
                EventSink listener = listener();
                if (listener != null) {
                    listener.success(event);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                EventSink listener = listener();
                if (listener != null) {
                    listener.error(errorCode, errorMessage, errorDetails);
                }
            }

            @Override
            public void endOfStream() {
                EventSink listener = listener();
                if (hasEnded.getAndSet(true) || listener == null) {
                    return;
                }
                listener.endOfStream();
            }
        }
    }
}
