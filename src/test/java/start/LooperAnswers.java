package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantavia.epaassdk.core.EvroVioResponse;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * Test support for the feature dispatchers' tests: running the main looper until an answer arrives,
 * reading a successful answer, and recording a Dart call's answer as text.
 */
public final class LooperAnswers {

    private LooperAnswers() {
    }

    /** Runs the main looper until an answer is in the list (at most 500 rounds of 10 ms); the first answer. */
    public static <T> T firstAnswer(List<T> answers, String noAnswerMessage) {
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            idle();
            sleep();
        }
        assertFalse(noAnswerMessage, answers.isEmpty());
        return answers.get(0);
    }

    public static Object success(EvroVioResponse<?, ?> response) {
        assertTrue(String.valueOf(response), response instanceof EvroVioResponse.Success);
        return ((EvroVioResponse.Success<?>) response).getResponse();
    }

    /** A Dart call's result that adds "success <value>", "error <code> <message>" or "notImplemented". */
    public static MethodChannel.Result recordInto(List<String> answers) {
        return new MethodChannel.Result() {
            public void success(Object result) {
                answers.add("success " + result);
            }

            public void error(String code, String message, Object details) {
                answers.add("error " + code + " " + message);
            }

            public void notImplemented() {
                answers.add("notImplemented");
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
