package com.lantavia.scanner.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One item of a legacy batch scan: the package name (or file path) being scanned, the APK file it
 * stands for, whether it is an installed package, its digest, its signature hashes, the request
 * information built for the cloud and the status the cloud or the scan gave it so far.
 */
class PackageEntry {
    String name;
    String apkPath;
    boolean installed;
    String digest;
    JSONArray signatures;
    JSONObject info;
    int statusCode;
}
