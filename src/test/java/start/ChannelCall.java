package start;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Shadows;

/**
 * Test support: sends one call on a method channel as the Dart side would and returns the answer
 * as the start command prints it ("success <value>", "error <code> <message>", "notImplemented"),
 * or null while none has come.
 */
public final class ChannelCall {
    private ChannelCall() {
    }

    public static String send(DartExecutor dart, String channel, String method, Object args) {
        AtomicReference<String> answer = new AtomicReference<>();
        dart.send(channel, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) {
                answer.set("success " + result);
            }

            public void error(String code, String message, Object details) {
                answer.set("error " + code + " " + message);
            }

            public void notImplemented() {
                answer.set("notImplemented");
            }
        });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answer.get();
    }
}
