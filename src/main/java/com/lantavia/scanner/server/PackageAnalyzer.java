/*
 * Builds JSON descriptions of Android packages, either from an APK file on disk or from an
 * installed package's PackageInfo. Both paths give the same layout: an "m" object with version
 * code, version name, package name, an "a" object of activity, provider, receiver and service
 * arrays and a "u" permission array, plus an "h" object holding a hash and an "l" integer.
 * getFilePackageJson passes the archive's manifest to ApkManifestParser and falls back to
 * emptyPackageJson for archives with duplicate entry names. Failures come back as null, except a
 * null PackageInfo.
 */
package com.lantavia.scanner.server;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import app.storage.BdUtils;
import app.storage.HashUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PackageAnalyzer {

    /**
     * Placeholder with the full key layout but no manifest data: version code 0, name and package
     * set to the string "null", empty arrays, the hash of the file under "h", and "l" set to 1
     * where getInstalledPackageJson uses 0. Returns null if a put throws JSONException.
     */
    private static JSONObject emptyPackageJson(String path) {
        JSONObject ret = new JSONObject();
        JSONObject m = new JSONObject();
        JSONObject a = new JSONObject();
        JSONObject h = new JSONObject();

        JSONArray aa = new JSONArray();
        JSONArray ap = new JSONArray();
        JSONArray ar = new JSONArray();
        JSONArray as = new JSONArray();
        JSONArray au = new JSONArray();

        try {
            String fileHash = HashUtils.hashFile(path);

            h.putOpt("m", fileHash);

            m.putOpt("c", 0);
            m.putOpt("n", "null");
            m.putOpt("p", "null");
            a.putOpt("a", aa);
            a.putOpt("p", ap);
            a.putOpt("r", ar);
            a.putOpt("s", as);
            m.putOpt("a", a);
            m.putOpt("u", au);
            ret.putOpt("m", m);
            ret.putOpt("h", h);
            ret.putOpt("l", 1);
        } catch (JSONException e) {
            return null;
        }

        return ret;
    }

    static JSONObject getFilePackageJson(String path, String host, boolean validate) {
        ZipFile z_file = null;
        JSONObject ret = null;

        try {
            // Opened read-only and closed in the finally block whatever happens; errors from close
            // are ignored.
            z_file = new ZipFile(new File(path), ZipFile.OPEN_READ);
            ZipEntry me = z_file.getEntry("AndroidManifest.xml");
            // An archive without AndroidManifest.xml leaves ret null, so the caller gets null with
            // nothing logged.
            if (me != null) {
                InputStream is = z_file.getInputStream(me);
                ret = ApkManifestParser.parseManifest(path, is, host, false, validate);
            }
        } catch (FileNotFoundException e) {
            ret = null;
        } catch (ZipException e) {
            // Only a ZipException whose message contains "Duplicate entry name" yields the
            // placeholder; other zip errors are logged and give null, and one without a message
            // gives null silently.
            String msg = e.getMessage();
            if (msg != null) {
                if (msg.contains("Duplicate entry name")) {
                    ret = emptyPackageJson(path);
                } else {
                    BdUtils.logError(null, "ZipException in PackageAnalyzer - GetFilePackageMandHJSON : " + e.toString());
                    ret = null;
                }
            } else {
                ret = null;
            }
        } catch (Exception e) {
            // Any other failure, including one from the manifest parser, is logged and becomes
            // null.
            BdUtils.logError(null, "Error in PackageAnalyzer - GetFilePackageMandHJSON : " + e.toString());
            ret = null;
        } finally {
            if (z_file != null) {
                try {
                    z_file.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }


    /**
     * A null PackageInfo throws InvalidParameterException; a JSONException is logged and returns
     * null.
     */
    static JSONObject getInstalledPackageJson(PackageInfo pi, String sha256) {
        if (pi == null) throw new InvalidParameterException();

        JSONObject ret = null;

        JSONObject m = null;
        JSONObject a = null;
        JSONObject h = null;

        JSONArray aa = null;
        JSONArray ap = null;
        JSONArray ar = null;
        JSONArray as = null;
        JSONArray au = null;

        try {
            ret = new JSONObject();
            m = new JSONObject();
            m.put("c", pi.versionCode);
            // Falls back to the code as text, so versionCode 42 with no versionName gives "42".
            m.put("n", pi.versionName != null ? pi.versionName : pi.versionCode + "");
            m.put("p", pi.packageName);
            a = new JSONObject();
            // One list is reused per category: names are deduplicated with contains, copied into
            // that category's array, then cleared so the next category starts empty; dropping a
            // clear would leak names into the following array.
            LinkedList<String> list = new LinkedList<String>();

            aa = new JSONArray();
            if (pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    if (ai != null) {
                        String entry;
                        // An activity alias is recorded by its target activity. Names in the
                        // package are stored relative to it: in package com.example,
                        // com.example.Main becomes ".Main", while other names stay whole.
                        if (ai.targetActivity != null) {
                            entry = ai.targetActivity.startsWith(pi.packageName) ? ai.targetActivity.substring(pi.packageName.length()) : ai.targetActivity;
                        } else {
                            entry = ai.name.startsWith(pi.packageName) ? ai.name.substring(pi.packageName.length()) : ai.name;
                        }

                        if (!list.contains(entry)) {
                            list.add(entry);
                        }
                    }
                }
            }
            for (String s1 : list) {
                aa.put(s1);
            }
            list.clear();
            a.put("a", aa);

            ap = new JSONArray();
            if (pi.providers != null) {
                for (ProviderInfo providerInfo : pi.providers) {
                    if (providerInfo == null) {
                        continue;
                    }

                    // Same prefix stripping and deduplication as for activities.
                    String entry = providerInfo.name.startsWith(pi.packageName) ? providerInfo.name.substring(pi.packageName.length()) : providerInfo.name;
                    if (!list.contains(entry)) {
                        list.add(entry);
                    }
                }
            }
            for (String s1 : list) {
                ap.put(s1);
            }
            list.clear();
            a.put("p", ap);

            ar = new JSONArray();
            if (pi.receivers != null) {
                for (ActivityInfo activityInfo : pi.receivers) {
                    if (activityInfo != null) {
                        String h2 = activityInfo.name.startsWith(pi.packageName) ? activityInfo.name.substring(pi.packageName.length()) : activityInfo.name;
                        if (!list.contains(h2))
                            list.add(h2);
                    }
                }
            }
            for (String s : list) {
                ar.put(s);
            }
            list.clear();
            a.put("r", ar);

            as = new JSONArray();
            if (pi.services != null) {
                for (ServiceInfo i : pi.services) {
                    if (i != null) {
                        // Services follow the same rule as receivers above.
                        String h3 = i.name.startsWith(pi.packageName) ? i.name.substring(pi.packageName.length()) : i.name;
                        if (!list.contains(h3))
                            list.add(h3);
                    }
                }
            }
            for (String s : list) {
                as.put(s);
            }
            list.clear();
            a.put("s", as);
            m.put("a", a);

            au = new JSONArray();
            if (pi.requestedPermissions != null) {
                for (String i : pi.requestedPermissions) {
                    if (i != null) {
                        // Only android.permission. entries are kept, with the prefix removed, so
                        // android.permission.CAMERA becomes "CAMERA"; this list skips the contains
                        // check.
                        if (i.startsWith("android.permission.")) {
                            list.add(i.substring("android.permission.".length()));
                        }
                    }
                }
            }
            for (String s : list) {
                au.put(s);
            }
            list.clear();
            m.put("u", au);

            ret.put("m", m);

            h = new JSONObject();
            // putOpt skips a null value, so a null sha256 leaves "h" empty.
            h.putOpt("m", sha256);

            ret.put("h", h);

            ret.put("l", 0);

        } catch (JSONException e) {
            ret = null;
            BdUtils.logError(null, "Error in GetInstalledPackageMandHJSON: PackageAnalyzer");
        }

        return ret;
    }

}
