/*
 * Stand-in for the backends the app calls over HTTP: the connect cloud (login, account,
 * subscription, push, ping; see ConnectCloud), the account privacy cloud (connect/overflow; see
 * AccountPrivacyCloud), the parental control cloud (profiles, PIN, extra time; see
 * ParentalControlCloud), the analytics events endpoint (see KarmaCloud), the scan cloud (see ScanCloud), web protection's security-center stats
 * (connect/seccenter) and its DNS server config (strongdns/config; see WebProtectionCloud), scam alert's URL-check cloud (lambada_*; see
 * ScamAlertCloud) and the app cloud's VPN calls (connect/vpn; see VpnCloud). Plain JDK com.sun.net.httpserver on 127.0.0.1 with
 * state kept in memory. Not part of the product: used by the start command and the tests.
 *
 * start(port) serves plain HTTP; startHttps(port) serves HTTPS with the self-signed test
 * certificate standin-cert.pem (127.0.0.1 / localhost), which clientSslContext() trusts, for
 * callers that open HttpsURLConnection (app.network.ServerRequester casts to it), and trustByDefault() puts
 * in the JVM's default trust store, for OkHttp's clients.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class StandInServer {

    private static final String RESOURCE_DIR = "standin/server/";
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    private HttpServer server;
    private ExecutorService executor;
    private ConnectCloud connectCloud;
    private ScanCloud scanCloud;
    private AccountPrivacyCloud accountPrivacyCloud;
    private ParentalControlCloud parentalControlCloud;
    private final WebProtectionCloud webProtectionCloud = new WebProtectionCloud();
    private VpnCloud vpnCloud;
    private ScamAlertCloud scamAlertCloud;
    private LambadaCloud lambadaCloud;
    private final KarmaCloud karmaCloud = new KarmaCloud();
    private final KatastifCloud katastifCloud = new KatastifCloud();
    private boolean https;

    /** Starts plain HTTP on 127.0.0.1; port 0 picks a free port (see getPort()). */
    public synchronized void start(int port) throws IOException {
        startServer(port, false);
    }

    /** Starts HTTPS on 127.0.0.1 with the test certificate; port 0 picks a free port. */
    public synchronized void startHttps(int port) throws IOException {
        startServer(port, true);
    }

    private void startServer(int port, boolean useHttps) throws IOException {
        if (server != null) {
            throw new IllegalStateException("stand-in server already started on port " + getPort());
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        HttpServer created;
        if (useHttps) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
            created = httpsServer;
        } else {
            created = HttpServer.create(address, 0);
        }
        connectCloud = new ConnectCloud(readResource("connect-users.json", "standin.connect.users"));
        scanCloud = new ScanCloud(readResource("scan-known-bad.json", "standin.scan.knownbad"));
        accountPrivacyCloud = new AccountPrivacyCloud(readResource("privacy-breaches.json", "standin.privacy.breaches"));
        parentalControlCloud = new ParentalControlCloud(connectCloud);
        scamAlertCloud = new ScamAlertCloud(readResource("urlcheck-known-bad.json", "standin.urlcheck.knownbad"));
        vpnCloud = new VpnCloud(readResource("vpn-servers.json", "standin.vpn.servers"));
        lambadaCloud = new LambadaCloud(readResource("lambada-cloud.json", "standin.lambada"));
        created.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        created.setExecutor(executor);
        created.start();
        server = created;
        https = useHttps;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Scam alert's URL-check cloud. */
    public ScamAlertCloud getScamAlertCloud() {
        return scamAlertCloud;
    }

    /** The behaviour-monitoring cloud (control stage, behaviour scans). */
    public LambadaCloud getLambadaCloud() {
        return lambadaCloud;
    }

    /** Web protection's security-center cloud (record the domains it blocked there). */
    public WebProtectionCloud getWebProtectionCloud() {
        return webProtectionCloud;
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("stand-in server not started");
        }
        return server.getAddress().getPort();
    }

    /** The connect cloud, for reading what devices completed and reported. */
    public ConnectCloud getConnectCloud() {
        return connectCloud;
    }

    /** The analytics events endpoint, for reading what it received. */
    public KarmaCloud getKarmaCloud() {
        return karmaCloud;
    }

    /** Base URL the app's servers list / base URL setting must hold, e.g. "http://127.0.0.1:PORT/". */
    public synchronized String getBaseUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject answer;
            // Paths such as "//connect/user_info" (a service named with a leading slash) are
            // taken as "connect/user_info".
            String route = path.replaceAll("/+", "/");
            if (route.startsWith("/")) {
                route = route.substring(1);
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null && !route.startsWith("katastif/")
                    && (contentType.startsWith("application/octet-stream") || contentType.startsWith("application/x-multi-json"))) {
                // the scan cloud (see ScanCloud)
                byte[] scanOut = contentType.startsWith("application/octet-stream")
                        ? scanCloud.handleBinary(body)
                        : scanCloud.handleBatch(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", contentType.startsWith("application/octet-stream")
                        ? "application/octet-stream" : "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, scanOut.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(scanOut);
                }
                return;
            }
            if (LambadaCloud.owns(route)) {
                // the behaviour-monitoring cloud (see LambadaCloud)
                byte[] out = lambadaCloud.handle(route, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
                return;
            }
            if (route.startsWith("lambada_")) {
                // scam alert's URL-check cloud (see ScamAlertCloud); a clean link gets an empty answer
                byte[] urlOut = scamAlertCloud.handle(route, new String(body, StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, urlOut.length == 0 ? -1 : urlOut.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(urlOut);
                }
                return;
            }
            if (route.startsWith("v3/") || route.equals("generate")) {
                // the VPN REST API (see VpnCloud.handleApi), with its own HTTP status codes; WireGuard's
                // "generate" sits at the root of its host
                String query = exchange.getRequestURI().getQuery();
                String remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();
                VpnCloud.ApiAnswer api = route.equals("v3/ipgeo") && query != null && query.contains("client_id=")
                        ? vpnCloud.ipGeo(remoteIp)
                        : vpnCloud.handleApi(exchange.getRequestMethod(), route.replaceFirst("^v3/", ""),
                        exchange.getRequestHeaders().getFirst("Authorization"), new String(body, StandardCharsets.UTF_8),
                        remoteIp);
                byte[] apiOut = api.body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(api.status, apiOut.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(apiOut);
                }
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answer = ConnectCloud.error(null, ConnectCloud.METHOD_NOT_FOUND,
                        "Method not found: " + exchange.getRequestMethod() + " " + path);
            } else if (route.startsWith("katastif/")) {
                answer = katastifCloud.handle(route, body, getBaseUrl());
            } else if (route.equals("connect/overflow")) {
                answer = accountPrivacyCloud.handle(new String(body, StandardCharsets.UTF_8));
            } else if (route.equals("karma") || route.startsWith("karma/")) {
                answer = karmaCloud.handle(exchange.getRequestHeaders().getFirst("x-api-key"),
                        new String(body, StandardCharsets.UTF_8));
            } else if (parentalControlCloud.owns(route, body)) {
                answer = parentalControlCloud.handle(route, new String(body, StandardCharsets.UTF_8));
            } else if (route.equals("strongdns/config")) {
                answer = webProtectionCloud.strongDnsConfig();
            } else if (route.equals("connect/seccenter")) {
                answer = webProtectionCloud.handle(new String(body, StandardCharsets.UTF_8));
            } else if (route.startsWith("connect/vpn/")) {
                answer = vpnCloud.handle(route.substring("connect/vpn/".length()), new String(body, StandardCharsets.UTF_8));
            } else if (route.startsWith("connect/")) {
                answer = connectCloud.handle(route.substring("connect/".length()),
                        new String(body, StandardCharsets.UTF_8));
            } else if (route.equals("partner/login")) {
                answer = connectCloud.partnerLogin(new String(body, StandardCharsets.UTF_8));
            } else {
                answer = ConnectCloud.error(null, ConnectCloud.METHOD_NOT_FOUND, "Method not found: " + path);
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            byte[] out = ConnectCloud.error(null, -32603, "Internal error: " + e).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    /** SSLContext that trusts the stand-in's test certificate (for HttpsURLConnection.setDefaultSSLSocketFactory). */
    public static SSLContext clientSslContext() {
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("standin", readCertificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the stand-in client SSL context", e);
        }
    }

    /**
     * Makes the JVM's default trust store (javax.net.ssl.trustStore) a file holding only the test certificate,
     * for the clients that build their trust from it rather than from HttpsURLConnection's factory (OkHttp's).
     */
    public static void trustByDefault() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", readCertificate());
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, KEY_PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(KEY_PASSWORD));
        } catch (Exception e) {
            throw new IllegalStateException("cannot write the stand-in trust store", e);
        }
    }

    private static SSLContext serverSslContext() throws IOException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pemBody(
                    new String(readResource("standin-key.pem", null), StandardCharsets.US_ASCII))));
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("standin", key, KEY_PASSWORD, new Certificate[]{readCertificate()});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot build the stand-in server SSL context", e);
        }
    }

    private static Certificate readCertificate() throws Exception {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(readResource("standin-cert.pem", null)));
    }

    private static byte[] pemBody(String pem) {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }

    /**
     * Reads a data file of the stand-in: from the file named by the system property when set,
     * else from the classpath (standin/server/NAME), else from stubs/standin/server/NAME under the
     * working directory (the project root when run through Maven).
     */
    static byte[] readResource(String name, String property) throws IOException {
        String override = property != null ? System.getProperty(property) : null;
        if (override != null && !override.isEmpty()) {
            try (InputStream in = new FileInputStream(override)) {
                return readAll(in);
            }
        }
        InputStream in = StandInServer.class.getClassLoader() != null
                ? StandInServer.class.getClassLoader().getResourceAsStream(RESOURCE_DIR + name) : null;
        if (in == null) {
            File file = new File(System.getProperty("user.dir"), "stubs/" + RESOURCE_DIR + name);
            if (!file.isFile()) {
                throw new IOException("stand-in data file not found: " + name);
            }
            in = new FileInputStream(file);
        }
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in alone: java standin.server.StandInServer [port] [https]. */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        if (args.length > 1 && "https".equals(args[1])) {
            s.startHttps(port);
        } else {
            s.start(port);
        }
        System.out.println("stand-in server at " + s.getBaseUrl());
        Thread.currentThread().join();
    }
}
