/*
 * Helpers for the scanner: turning engine result codes into status codes and status codes into
 * text, wrapping request data in a JSON envelope, hashing an APK's signature blocks, and reading
 * install times from PackageManager. mapResultCode and describeError fit together, so a mapped
 * code such as 4 reads as "adware".
 */
package com.lantavia.scanner.server;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.storage.BdUtils;

import com.lantavia.antimalware.falx.BDAVHash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanUtils {

    /**
     * Codes 0 to 2 pass through, 3 becomes 4, 4 becomes 8 and 255 becomes -307; any other value
     * falls through to 0. An engine result of 3 thus yields 4, which describeError renders as
     * "adware".
     */
    public static int mapResultCode(int sourceCode) {
        int sts = 0;

        switch (sourceCode) {
            case 0:
                sts = 0;
                break;
            case 1:
                sts = 1;
                break;
            case 2:
                sts = 2;
                break;
            case 3:
                sts = 4;
                break;
            case 4:
                sts = 8;
                break;
            case 255:
                sts = -307;
                break;
        }
        return sts;
    }

    static JSONObject wrapRequest(JSONObject data) {
        // A JSONException is ignored, leaving the envelope with the keys already set.
        JSONObject ret = new JSONObject();

        try {
            ret.put("service", "jose/scanner_v2");
            ret.put("type", "application/json");
            ret.put("transfer-encoding", "utf-8");
            ret.put("data", data);
        } catch (JSONException e) {
        }

        return ret;
    }

    static JSONArray getSignatureHashes(String packageFilename) {
        JSONArray ret = new JSONArray();
        ZipFile z_file = null;
        String s = null;
        try {
            z_file = new ZipFile(new File(packageFilename), ZipFile.OPEN_READ);
            // Every entry is visited; only files under META-INF/ whose upper-cased name ends in
            // .RSA, .DSA or .EC are hashed, so META-INF/cert.rsa counts and META-INF/MANIFEST.MF
            // does not.
            Enumeration<? extends ZipEntry> entries = z_file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry != null) {
                    if (entry.isDirectory())
                        continue;
                    String name = entry.getName();
                    if (name == null) continue;
                    if (!name.startsWith("META-INF/")) continue;
                    // Locale.ENGLISH keeps upper-casing independent of the device locale.
                    s = name.toUpperCase(Locale.ENGLISH);
                    if (!(s.endsWith(".RSA") ||
                            s.endsWith(".DSA") ||
                            s.endsWith(".EC")))
                        continue;

                    InputStream stream = z_file.getInputStream(entry);
                    byte[] hashable = readFully(stream);
                    try {
                        stream.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    // A null hash skips the entry, so the array can be shorter than the number of
                    // signature files.
                    String hash = BDAVHash.getCertifSHA1(hashable);
                    if (hash == null)
                        continue;
                    ret.put(hash);
                    BdUtils.logInfo("LOG_GEO", "LOG_GEO " + packageFilename + " : Signature SHA1 for " + name + " : " + hash);
                }

            }
        } catch (Exception e) {
            // Any exception ends the walk; hashes gathered so far are still returned, and an
            // unreadable archive gives an empty array.
            BdUtils.logError("Scanner", "LOG_GEO: Error in getHashSignature for " + s + " : " + e);
        } finally {
            if (z_file != null) {

                try {
                    z_file.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * 0 when no PackageManager is given or the package is not installed.
     */
    static long getFirstInstallTime(PackageManager pm, String pn) {
        if (pm == null) {
            return 0;
        }

        try {
            PackageInfo pi = pm.getPackageInfo(pn, 0);
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Same fallback to 0 as getFirstInstallTime.
     */
    static long getLastUpdateTime(PackageManager pm, String pn) {
        if (pm == null) {
            return 0;
        }

        try {
            PackageInfo pi = pm.getPackageInfo(pn, 0);
            return pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Known codes get named statuses; otherwise 400 to 599 read as HTTP errors, so 404 gives "HTTP
     * err: 404", and anything else is its plain number.
     */
    static String describeError(int errCode) {
        String sts;
        switch (errCode) {
            case 0:
                sts = "clean";
                break;
            case 1:
                sts = "malware";
                break;
            case 2:
                sts = "aggressive adware";
                break;
            case 4:
                sts = "adware";
                break;
            case 8:
                sts = "pua";
                break;
            case -310:
                sts = "storage unavailable: " + errCode;
                break;
            case -305:
            case -304:
            case -301:
                sts = "file or path error: " + errCode;
                break;
            case -103:
                sts = "network error: socket timeout: " + errCode;
                break;
            case -104:
                sts = "network error: connection timeout: " + errCode;
                break;
            case -102:
                sts = "network error: unknown host: " + errCode;
                break;
            case -101:
                sts = "network error: unknown problem: " + errCode;
                break;
            case -109:
                sts = "network error: blank response: " + errCode;
                break;
            case -108:
            case -307:
                sts = "malformed response: " + errCode;
                break;
            case -106:
            case -309:
            case -300:
                sts = "illegal state: " + errCode;
                break;
            case -306:
            case -303:
            case -302:
                sts = "can not parse: " + errCode;
                break;
            case -312:
                sts = "cache write error: " + errCode;
                break;
            case -308:
                sts = "scan stopped: " + errCode;
                break;
            default:
                if (errCode >= 400 && errCode <= 599) {
                    sts = "HTTP err: " + errCode;
                } else sts = Integer.toString(errCode);
                break;
        }

        return sts;
    }

    /**
     * Copies in chunks until read returns -1; the caller closes the stream.
     */
    private static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        byte[] data = new byte[8092];

        while ((read = stream.read(data)) != -1)
            baos.write(data, 0, read);

        return baos.toByteArray();
    }
}
