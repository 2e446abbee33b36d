package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.storage.LicenseManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HttpClient against a small HTTPS server on 127.0.0.1 (the requester speaks HTTPS only), named
 * to the client through the dispatch list of its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpsServer server;
    private final AtomicReference<String> lastBody = new AtomicReference<>();
    private final AtomicReference<String> lastClientId = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpClientTest.class.getResourceAsStream("localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/connect/login", exchange ->
                answer(exchange, 200, "{\"result\":{\"user_token\":\"tok-1\"}}"));
        server.createContext("/connect/broken", exchange ->
                answer(exchange, 500, "server failure"));
        server.createContext("/connect/denied", exchange ->
                answer(exchange, 200, "{\"error\":{\"code\":-4002,\"message\":\"wrong credentials\"}}"));
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        String url = "https://127.0.0.1:" + server.getAddress().getPort();
        HttpClient.initialize(context, "client-42");
        DispatchPrefs.init(context).setDispatchList(new CopyOnWriteArrayList<>(Collections.singletonList(url)));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, int code, String body) throws java.io.IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(request);
        lastBody.set(request.toString(StandardCharsets.UTF_8.name()));
        lastClientId.set(exchange.getRequestHeaders().getFirst("X-Nimbus-ClientId"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void requestPostsJsonRpcAndReadsResult() throws Exception {
        JSONObject source = new JSONObject().put("app_id", "app-1");
        HttpResponse response = new HttpClient().request("connect/login", "connect",
                new JSONObject().put("partner_id", "p"), source);

        assertEquals(200, response.getStatusCode());
        assertNull(response.getError());
        assertEquals("tok-1", response.getResult().optString("user_token"));
        JSONObject sent = new JSONObject(lastBody.get());
        assertEquals("connect", sent.getString("method"));
        assertEquals("p", sent.getJSONObject("params").getString("partner_id"));
        assertEquals("app-1", sent.getJSONObject("params").getJSONObject("connect_source").getString("app_id"));
        assertEquals("client-42", lastClientId.get());
    }

    /** A key LicenseManager does not take leaves it none to hand on: the client id set before stays. */
    @Test
    public void licenceKeyNotTakenKeepsTheClientId() throws Exception {
        LicenseManager.init(RuntimeEnvironment.getApplication(), "nimbus", true, 0, null);
        new HttpClient().send("connect/login", "connect", null, null);
        assertEquals("client-42", lastClientId.get());
    }

    @Test
    public void httpErrorCodeReachesTheAsyncCallback() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<HttpResponse> result = new AtomicReference<>();
        new HttpClient().postAsync("connect/broken", "check", null, null, response -> {
            result.set(response);
            done.countDown();
        });

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(500, result.get().getStatusCode());
        assertEquals(500, result.get().getErrorCode());
        assertEquals("server failure", result.get().getErrorMessage());
    }

    @Test
    public void cloudErrorInOkAnswerGivesItsCode() throws Exception {
        HttpResponse response = new HttpClient().send("connect/denied", "connect", null, null);

        assertEquals(200, response.getStatusCode());
        assertNull(response.getResult());
        assertNotNull(response.getError());
        assertEquals(-4002, response.getErrorCode());
        assertEquals("wrong credentials", response.getErrorMessage());
    }
}
