// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (no registry serves it).
// No Dart VM and no codec: messages are MethodCall objects and answers are plain objects. The platform
// side sets a handler per channel; the Dart side (a test or the start command) sends calls, and listens
// to event channels, through the send/listen/cancel members below.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Platform side: sets the handler that receives what Dart sends on channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Platform side: the Dart listener of an event channel, or null while Dart does not listen to it. */
    EventChannel.EventSink getEventListener(String channel);

    /**
     * Dart side: sends a call on channel. The handler set on that channel runs it on the main looper; its
     * answer comes to callback (notImplemented when no handler is set). callback may be null.
     */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    /**
     * Dart side: listens to an event channel. Events sent on its sink go to listener; the answer to the
     * "listen" call comes to callback, which may be null.
     */
    void listen(String channel, Object arguments, EventChannel.EventSink listener, MethodChannel.Result callback);

    /** Dart side: stops listening to an event channel (the "cancel" call); callback may be null. */
    void cancel(String channel, Object arguments, MethodChannel.Result callback);

    /** Receives the calls Dart sends on one channel; reply takes exactly one answer. */
    interface BinaryMessageHandler {
        void onMessage(MethodCall message, MethodChannel.Result reply);
    }
}
