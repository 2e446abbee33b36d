package app.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import app.network.HttpClient;
import app.storage.BdUtils;

/**
 * Sends packed binary sub-requests to cloud servers over HTTP and maps each outcome to a
 * CloudResponse status code.
 */
public class CloudQueryClient {
    private static final String TAG = "a";

    /**
     * Builds "package/version (Android release; model/build id)"; returns null without a context,
     * and falls back to a fixed version string if the package lookup fails.
     */
    private static String buildUserAgent(Context context) {
        if (context == null) return null;
        final String apkName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(apkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BdUtils.logError(TAG, e.toString());
            version = "1.0_default_version";
        }
        String osVersion = "Android " + Build.VERSION.RELEASE;
        return apkName + "/" + version + " (" + osVersion + "; " + Build.MODEL + "/" + Build.ID + ")";
    }

    /**
     * Never assigned here, so getUserAgent returns the default server string instead.
     */
    private static String cachedUserAgent;

    public static String getUserAgent(Context context) {
        return cachedUserAgent != null ? cachedUserAgent : ServerDispatcher.getDefaultServer(context);
    }

    /**
     * The trailing NUL character is part of the returned value.
     */
    public static String getScannerVersion() {
        String version = "jose/scanner_v3";
        return version + "\0";
    }

    // synchronously queries the cloud with the binary data
    public static CloudResponse queryCloud(Context context, byte[][] binarySubRequests,
                                           byte[] metaInfo, String connectedServer) {
        // Same as queryCloudWithHeaders with no extra headers.
        return queryCloudWithHeaders(context, binarySubRequests, metaInfo, connectedServer, null);
    }

    // synchronously queries the cloud with the binary data with headers
    public static CloudResponse queryCloudWithHeaders(Context context, byte[][] binarySubRequests,
                                                      byte[] metaInfo, String connectedServer, List<Pair<String, String>> headers) {
        // The initial -101 response is returned only if packing throws; otherwise the last
        // attempt's response replaces it.
        BdUtils.logInfo(TAG, "queryCloud");
        // -101: unknown error
        CloudResponse response = new CloudResponse(-101,
                binarySubRequests.length, "Unable to pack binary request");
        // pack the binary sub requests into a single request
        byte[] binaryRequestData;
        try {
            BdUtils.logInfo(TAG, "packing " + binarySubRequests.length + " binary requests");
            binaryRequestData = RequestPacker.packBinaryRequests(metaInfo, binarySubRequests);
        } catch (IOException e) {
            BdUtils.logError(TAG, "Unable to pack binary request");
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return response;
        }

        // Passing an empty sub-request array packs to zero bytes and sends an empty body; the
        // response expects zero parts.
        final int nrRequests = binarySubRequests.length;
        // The refresh may do a blocking network call, so this method must not run on the main
        // thread.
        ServerDispatcher.refreshServerList(context);
        List<String> servers = ServerDispatcher.getServerList(context);
        // A connectedServer that isn't the first listed server replaces the whole list, leaving
        // one server to try. Throws if connectedServer is null.
        if (!connectedServer.equals(servers.get(0))) {
            servers.clear();
            servers.add(ServerDispatcher.normalizeServerUrl(context, connectedServer));
        }
        // Counts attempts across all servers: the first attempt sends 0, later ones 1, 2, 3...
        int previousRetries = -1;
        // two attempts per server
        for (String server : servers) {
            // Runs twice per server (retry -1 and 0). With three servers this makes up to six
            // attempts, sending retry counts 0 through 5. Only a 200 stops early; otherwise the
            // last failure is returned.
            for (int retry = -1; retry < 1; retry++) {
                response = sendRequest(context, server, binaryRequestData, nrRequests, ++previousRetries, headers);
                if (response.statusCode == 200) return response;
            }
        }
        return response;
    }

    /**
     * Negative status codes report client-side failures: -101 I/O or other, -102 bad URL or host,
     * -103 timeout, -105 TLS handshake, -108 incomplete body, -109 empty body.
     */
    private static CloudResponse sendRequest(Context context, String server, byte[] binaryRequestData, int nrRequests, int retries, List<Pair<String, String>> headers) {
        BdUtils.logInfo(TAG, "querying " + server + " totalRetries: " + retries);
        byte[] readBuffer = new byte[8192];

        HttpURLConnection connection;
        try {
            URL url = new URL(server);
            BdUtils.logInfo(TAG, "opening connection");
            connection = (HttpURLConnection) url.openConnection();
            BdUtils.logInfo(TAG, "opened");
        } catch (MalformedURLException | UnknownHostException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-102, nrRequests,
                    "malformed / unknown host cloud URL: " + server);
        } catch (SSLHandshakeException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-105, nrRequests,
                    "SSLHandshakeException when opening connection to " + server);
        } catch (IOException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-101, nrRequests,
                    "IO exception when opening connection to " + server);
        }

        int bytesReceived = 0;
        ByteArrayOutputStream responseStream = null;

        try {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            final String clientId = HttpClient.getClientId();
            if (!TextUtils.isEmpty(clientId)) {
                connection.setRequestProperty("X-Nimbus-ClientId", clientId);
            }

            final String uuid = HttpClient.getUuid();
            if (!TextUtils.isEmpty(uuid)) {
                connection.setRequestProperty("X-Nimbus-UUID", uuid);
            }

            String userAgent = buildUserAgent(context);
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setRequestProperty("Content-type", "application/octet-stream");

            // Set retry header only on retries
            if (retries > 0) {
                BdUtils.logInfo(TAG, "set x-scan-retry = " + retries);
                connection.setRequestProperty("x-scan-retry", Integer.toString(retries));
            }

            // Extra headers are applied last, so they override the default headers with the same
            // name.
            if (headers != null) {
                // Add extra headers
                for (Pair<String, String> header : headers) {
                    connection.setRequestProperty(header.first, header.second);
                }
            }

            // The length is fixed up front, so exactly binaryRequestData.length bytes must be
            // written before the stream is closed.
            connection.setFixedLengthStreamingMode(binaryRequestData.length);
            connection.setConnectTimeout(30000); // defaults to 0 (never timeout)
            connection.setReadTimeout(30000);

            BdUtils.logInfo(TAG, "getting output stream");
            OutputStream outStream = connection.getOutputStream();


            BdUtils.logInfo(TAG, "writing to output");
            outStream.write(binaryRequestData);
            outStream.close();
            BdUtils.logInfo(TAG, "serverWrite " + binaryRequestData.length + " bytes");

            BdUtils.logInfo(TAG, "getting response");
            // Returns -1 when the server gives no length. Math.max keeps the buffer's initial size
            // non-negative.
            int contentLength = connection.getContentLength();
            int statusCode;
            BdUtils.logInfo(TAG, "response content length: " + contentLength);
            responseStream = new ByteArrayOutputStream(Math.max(contentLength, 0));
            statusCode = connection.getResponseCode();
            BdUtils.logInfo(TAG, "Server status code " + statusCode);
            // Every non-4xx/5xx code, including redirects and other 2xx codes, is read as a body
            // and reported as 200 on success.
            if (statusCode < 400 || statusCode > 599) {
                BdUtils.logInfo(TAG, "http " + statusCode + ", getting response");
                // A body without a declared length, such as a chunked one, is treated as no data
                // (-109) even if the server sent bytes.
                if (contentLength > 0) {
                    // Get input stream

                    BdUtils.logInfo(TAG, "getting input stream");
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    BdUtils.logInfo(TAG, "got input stream");

                    int readLength;
                    while ((readLength = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                        responseStream.write(readBuffer, 0, readLength);
                        bytesReceived += readLength;
                    }
                    inputStream.close();
                    // Any mismatch, short or long, is reported as -108.
                    if (bytesReceived == contentLength) {
                        BdUtils.logInfo(TAG, "server sent me " + contentLength + " bytes");
                    } else {
                        BdUtils.logInfo(TAG, "SERVER RESPONSE INCOMPLETE");
                        // -108: incomplete response
                        return new CloudResponse(-108,
                                null, nrRequests, "SERVER RESPONSE INCOMPLETE",
                                binaryRequestData.length, bytesReceived);
                    }

                } else {
                    // -109: no response data
                    return new CloudResponse(-109,
                            null, nrRequests, "response length is " + contentLength,
                            binaryRequestData.length, 0);
                }
            } else {
                // Read error stream
                InputStream errorStream = new BufferedInputStream(connection.getErrorStream());
                int readLength;
                // Stops reading once about 10 KiB is buffered; the limit is checked before each
                // read, so one more 8192-byte chunk can push it past.
                while (bytesReceived < 10240 &&
                        (readLength = errorStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                    bytesReceived += readLength;
                    responseStream.write(readBuffer, 0, readLength);
                }
                errorStream.close();
                responseStream.close();
                return new CloudResponse(statusCode, null, nrRequests,
                        "invalid server response(HTTP " + statusCode + ") : " +
                                Arrays.toString(responseStream.toByteArray()),
                        binaryRequestData.length, 0);
            }

        } catch (MalformedURLException | UnknownHostException e) {
            BdUtils.logError(TAG, "MalformedURLException / UnknownHostException: " + e.getMessage());
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-102, nrRequests,
                    "MalformedURLException/UnknownHostException: " + e.getMessage());
        } catch (SSLHandshakeException e) {
            BdUtils.logError(TAG, "SSLHandshakeException: " + e.getMessage());
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-105, nrRequests,
                    "SSLHandshakeException: " + e.getMessage());
        } catch (SocketTimeoutException e) {
            BdUtils.logError(TAG, "SocketTimeoutException: " + e.getMessage());
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-103, nrRequests,
                    "SocketTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            BdUtils.logError(TAG, "IOException: " + e.getMessage());
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-101, nrRequests,
                    "IO error: " + e.getMessage());
        } catch (Exception e) {
            BdUtils.logError(TAG, "Exception while getting response: " + e.getMessage());
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return new CloudResponse(-101, nrRequests,
                    "Exception while getting response: " + e.getMessage());
        } finally {
            connection.disconnect();
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    BdUtils.logError(TAG, Log.getStackTraceString(e));
                }
            }
        }

        // Reached only through the success branch; every other path returns earlier. Reading a
        // closed ByteArrayOutputStream still works.
        return new CloudResponse(200, responseStream.toByteArray(),
                nrRequests, null, binaryRequestData.length, responseStream.size());
    }
}
