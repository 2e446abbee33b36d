package start;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lantavia.evrovio.MainActivity;
import com.lantavia.evrovio.R;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.server.StandInServer;

/**
 * The start command: runs the app under Robolectric and plays the Dart side. Reads lines from standard input:
 * {@code CHANNEL METHOD [JSON-ARGS]} sends a method call (on an event channel, {@code listen} and {@code cancel}
 * subscribe and unsubscribe), {@code broadcast ACTION [JSON-EXTRAS]} sends an intent as Android would,
 * {@code wait MS} lets queued work run. Prints each answer and each event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    static PrintStream out = System.out;
    static StandInServer server;
    private static final long ANSWER_TIMEOUT_MS = 15000;

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public static void main(String[] args) {
        System.setProperty("start.session", "true");
        org.junit.runner.Result result = JUnitCore.runClasses(StartSession.class);
        result.getFailures().forEach(f -> out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (!Boolean.getBoolean("start.session")) {
            return;
        }
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // One stand-in for the whole JVM: the app keeps the cloud's address in static state for the process's life.
        if (server == null) {
            // On the port of the partner login URL (a resource), when it is free, so that URL reaches it too.
            server = new StandInServer();
            try {
                server.startHttps(URI.create(app.getString(R.string.login_partner_name)).getPort());
            } catch (BindException e) {
                server.startHttps(0);
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.clientSslContext().getSocketFactory());
        // As in a new process: the dispatch settings keep the preferences of the first Application that made them.
        Field dispatchPrefs = Class.forName("app.network.DispatchPrefs").getDeclaredField("instance");
        dispatchPrefs.setAccessible(true);
        dispatchPrefs.set(null, null);
        app.getSharedPreferences("bd.connect", Context.MODE_PRIVATE).edit()
                .putString("dispatch_list", new JSONArray().put(server.getBaseUrl()).toString()).commit();
        out.println("stand-in cloud at " + server.getBaseUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        out.println("started " + activity.getClass().getName());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            try {
                if (parts[0].equals("wait")) {
                    pump(Long.parseLong(parts[1]), null);
                } else if (parts[0].equals("broadcast")) {
                    Intent intent = new Intent(parts[1]);
                    if (parts.length > 2) {
                        intent.putExtras(toBundle(new JSONObject(parts[2])));
                    }
                    app.sendBroadcast(intent);
                    pump(200, null);
                } else if (parts.length < 2) {
                    out.println("unknown line");
                } else {
                    Object args = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                    final boolean[] answered = {false};
                    MethodChannel.Result printer = new Printer(answered);
                    if (parts[1].equals("listen")) {
                        dart.listen(parts[0], args, new EventPrinter(parts[0]), printer);
                    } else if (parts[1].equals("cancel")) {
                        dart.cancel(parts[0], args, printer);
                    } else {
                        dart.send(parts[0], new MethodCall(parts[1], args), printer);
                    }
                    pump(ANSWER_TIMEOUT_MS, answered);
                    if (!answered[0]) {
                        out.println("no answer");
                    }
                }
            } catch (Exception e) {
                printFailure("failed: ", e);
            }
        }
        pump(200, null);
    }

    /** Runs the main looper and the services Android would start, until answered or the time is up. */
    private void pump(long ms, boolean[] answered) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (answered != null && answered[0]) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private void runServices() {
        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceType = (Class<? extends Service>) type;
                    controller = Robolectric.buildService(serviceType).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
                out.println("service started: " + type.getName() + " " + intent.getAction());
            } catch (Exception e) {
                printFailure("service failed: ", e);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (Shadows.shadowOf(services.get(type).get()).isStoppedBySelf()) {
                stop(type.getName());
            }
        }
    }

    private static void printFailure(String prefix, Throwable e) {
        out.println(prefix + e);
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            out.println("  caused by: " + cause);
        }
    }

    private void stop(String className) {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (type.getName().equals(className)) {
                services.remove(type).destroy();
                out.println("service stopped: " + className);
            }
        }
    }

    private static final class Printer implements MethodChannel.Result {
        private final boolean[] answered;

        Printer(boolean[] answered) {
            this.answered = answered;
        }

        @Override
        public void success(Object result) {
            out.println("success " + toJson(result));
            answered[0] = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            out.println("error " + errorCode + " " + errorMessage);
            answered[0] = true;
        }

        @Override
        public void notImplemented() {
            out.println("notImplemented");
            answered[0] = true;
        }
    }

    private static final class EventPrinter implements EventChannel.EventSink {
        private final String channel;

        EventPrinter(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            out.println("event " + channel + " " + toJson(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            out.println("event " + channel + " error " + errorCode + " " + errorMessage);
        }

        @Override
        public void endOfStream() {
            out.println("event " + channel + " end");
        }
    }

    /** JSON values as Flutter's standard codec hands them to the platform side: maps, lists and plain values. */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return JSONObject.quote((String) value);
        } else if (value instanceof byte[]) {
            return JSONObject.quote(Arrays.toString((byte[]) value));
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.quote(value.toString()) : wrapped.toString();
    }

    private static Bundle toBundle(JSONObject extras) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
