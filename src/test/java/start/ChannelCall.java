package start;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;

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
        List<String> answers = new ArrayList<>();
        dart.send(channel, new MethodCall(method, args), LooperAnswers.recordInto(answers));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return answers.isEmpty() ? null : answers.get(0);
    }
}
