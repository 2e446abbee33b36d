/*
 * Reads a compiled binary Android manifest from a stream and condenses it into a compact JSON
 * summary: version code and name, package, declared components, requested permissions, and
 * optionally process names, intent actions and warnings. parseManifest drives a BinaryXmlParser
 * through a pull loop in which event 2 is handled as a start tag, 3 as an end tag and 1 as end of
 * input. It keeps local state across events: the namespace prefixes bound to the Android URI,
 * whether the application element is open or closed, and the component currently being collected.
 * The static helpers turn each typed attribute into a string. containsValue keeps every output
 * array free of duplicates.
 */
package com.lantavia.scanner.server;

import android.util.Log;

import com.lantavia.scanner.server.BinaryXml.BinaryXmlParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

class ApkManifestParser {
    /**
     * Indexed by the low four bits of a dimension attribute's data; entries 0 to 5 carry a unit
     * name and entries 6 and 7 give an empty suffix.
     */
    private static final String[] UNIT_SUFFIXES = new String[]{"px", "dip", "sp", "pt", "in", "mm", "", ""};
    /**
     * Indexed like UNIT_SUFFIXES but for fraction attributes: index 0 appends "%", index 1 appends
     * "%p", and the rest append nothing.
     */
    private static final String[] FRACTION_SUFFIXES = new String[]{"%", "%p", "", "", "", "", "", ""};

    /**
     * Powers of two, from 2^-8 through 2^-15 and 2^-23 to 2^-31, selected by bits 4 and 5 of a
     * packed value to scale its mantissa.
     */
    private static final float[] RADIX_MULTIPLIERS = {
            0.00390625f, 3.0517578E-5f, 1.1920929E-7f, 4.656613E-10f
    };

    /**
     * Keeps the top 24 bits in place as the mantissa (the mask clears the low byte) and scales by
     * the multiplier picked from bits 4 and 5. For example, 0x00001001 selects multiplier 2^-8,
     * and 0x1000 = 4096 times 1/256 gives 16.0.
     */
    static float complexToFloat(int i) {
        return RADIX_MULTIPLIERS[(i >> 4) & 3] * ((float) (i & -256));
    }

    /**
     * Linear scan used to keep the output arrays free of duplicates; every put into permissions,
     * actions and the component lists goes through it first.
     */
    private static boolean containsValue(JSONArray array, Object value) {
        int i = 0;
        try {
            while (true) {
                int index = i;
                if (index >= array.length()) {
                    return false;
                }
                // Compares string forms, so the number 5 and the string "5" count as equal; value
                // must not be null.
                if (array.get(index).toString().equals(value.toString())) {
                    return true;
                }
                i = index + 1;
            }
        } catch (JSONException e) {
            // A failed read from the array is reported as "not present", so the caller adds the
            // value.
            return false;
        }
    }

    /**
     * Returns the summary object with the parsed manifest, a header holding the given hash, and a
     * flag that is 0 when suppressLFlag is set and 1 otherwise. extendedInfo additionally records
     * application name and process, component actions and processes, non-platform permissions and
     * warnings. Throws when the manifest lacks required data or the stream is malformed, returns
     * an empty object on IOException, and returns null on any other Throwable.
     */
    static JSONObject parseManifest(String fileName, InputStream inputStream, String hash, boolean extendedInfo,
            boolean suppressLFlag) throws Exception {
        // Namespace prefixes bound to the Android schema URI on the manifest element; attributes
        // with one of these prefixes are treated as the Android-namespaced ones.
        ArrayList<String> androidPrefixes = new ArrayList<>();
        // component, actions and processes collect data for the one component currently open; they
        // are stored and replaced with new objects when its end tag arrives.
        JSONObject component = new JSONObject();
        JSONArray actions = new JSONArray();
        JSONArray processes = new JSONArray();
        // Filled only when the end of input is reached, so every earlier exit leaves it empty.
        JSONObject result = new JSONObject();
        JSONObject manifestInfo = new JSONObject();
        JSONObject applicationInfo = new JSONObject();
        JSONObject header = new JSONObject();
        JSONArray activities = new JSONArray();
        JSONArray providers = new JSONArray();
        JSONArray receivers = new JSONArray();
        JSONArray services = new JSONArray();
        JSONArray permissions = new JSONArray();
        JSONArray otherPermissions = new JSONArray();
        BinaryXmlParser binaryXmlParser = new BinaryXmlParser();
        // Receives "c" for each component without an Android-namespaced name and "p" for each
        // unexpected uses-permission attribute; it is output only in extended mode.
        JSONArray warnings = new JSONArray();
        try {
            binaryXmlParser.open(inputStream);
            // Both stay 0 when there is no uses-sdk element, which triggers the permission
            // defaults at the end.
            int minSdkVersion = 0;
            // Name of the component tag being collected, or null between components;
            // nestedComponent marks that a second component start arrived while one was still
            // open.
            String currentComponent = null;
            boolean nestedComponent = false;
            String packageName = null;
            boolean inApplication = false;
            int targetSdkVersion = 0;
            // Once the depth-2 application element has closed, later application and component
            // tags are ignored.
            boolean applicationClosed = false;
            while (true) {
                // Stays true only if next() throws, so a failed read is treated as a finished
                // document.
                boolean finished = true;
                int event;
                try {
                    event = binaryXmlParser.next();
                    finished = false;
                } catch (Exception e) {
                    // Any read failure is mapped to the end event, with finished still true.
                    event = 1;
                }
                if (event == 1) {
                    // Read once more past the end: EOF or another end event finishes, any other event is processed
                    try {
                        event = binaryXmlParser.next();
                    } catch (EOFException e) {
                        finished = true;
                    } catch (Exception e) {
                        throw new Exception("Malformed file: " + e.getMessage());
                    }
                    // A second end event also finishes; any other event leaves finished false and
                    // falls through to the start and end tag handling below.
                    if (!finished && event == 1) {
                        finished = true;
                    }
                    // The manifest start tag always sets both keys (through its fallbacks), so
                    // this fails only when no depth-1 manifest element was seen.
                    if (!manifestInfo.has("c") || !manifestInfo.has("n")) {
                        throw new Exception("Malformed file: " + fileName);
                    }
                    if (finished) {
                        // Adds two permissions when neither SDK level reaches 4. Examples: no
                        // uses-sdk gives 0 and 0; minSdkVersion 3 with no target makes target 3.
                        // Both cases add them.
                        if (minSdkVersion < 4 && targetSdkVersion < 4) {
                            if (!containsValue(permissions, "WRITE_EXTERNAL_STORAGE")) {
                                permissions.put("WRITE_EXTERNAL_STORAGE");
                            }
                            if (!containsValue(permissions, "READ_PHONE_STATE")) {
                                permissions.put("READ_PHONE_STATE");
                            }
                        }
                        // The per-kind component lists are attached only here, so they appear in
                        // the output only when parsing finishes normally.
                        applicationInfo.putOpt("a", activities);
                        applicationInfo.putOpt("p", providers);
                        applicationInfo.putOpt("r", receivers);
                        applicationInfo.putOpt("s", services);
                        manifestInfo.putOpt("a", applicationInfo);
                        manifestInfo.putOpt("u", permissions);
                        if (extendedInfo) {
                            manifestInfo.putOpt("usesPermissionsOther", otherPermissions);
                        }
                        header.putOpt("m", hash);
                        result.putOpt("m", manifestInfo);
                        result.putOpt("h", header);
                        result.putOpt("l", suppressLFlag ? 0 : 1);
                        if (extendedInfo) {
                            result.putOpt("w", warnings);
                        }
                        // Leaves the loop for the normal close-and-return path at the bottom.
                        break;
                    }
                }
                // Start tags are matched by name and depth: manifest at 1; application,
                // uses-permission and uses-sdk at 2; components at 3; actions at 5.
                if (event == 2) {
                    String name = binaryXmlParser.getName();
                    int depth = binaryXmlParser.getDepth();
                    // A second application element is still handled while the first is open, but
                    // not after it has closed.
                    if (name.equals("application") && depth == 2 && !applicationClosed) {
                        if (!extendedInfo) {
                            inApplication = true;
                            continue;
                        }
                        String applicationName = null;
                        JSONArray applicationProcesses = new JSONArray();
                        // The name and process keys are rewritten after every attribute, so the
                        // final values reflect all attributes seen. A missing name is stored as
                        // the string "null".
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            if (attributeName.equals("name")) {
                                applicationName = formatAttributeValue(binaryXmlParser, index);
                            }
                            if (attributeName.equals("process")) {
                                applicationProcesses.put(formatAttributeValue(binaryXmlParser, index));
                            }
                            if (applicationName == null) {
                                applicationInfo.putOpt("name", "null");
                            } else {
                                applicationInfo.putOpt("name", applicationName);
                            }
                            applicationInfo.putOpt("process", applicationProcesses);
                        }
                        inApplication = true;
                    }
                    if (name.equals("manifest") && depth == 1) {
                        // The namespace counts at depth-1 and at depth bound the declarations made
                        // on the manifest element itself.
                        int namespaceIndex = binaryXmlParser.getNamespaceCount(binaryXmlParser.getDepth() - 1);
                        int namespaceEnd = binaryXmlParser.getNamespaceCount(binaryXmlParser.getDepth());
                        String androidPrefix = null;
                        for (; namespaceIndex < namespaceEnd; namespaceIndex++) {
                            String namespaceUri = binaryXmlParser.getNamespaceUri(namespaceIndex);
                            if (namespaceUri != null && namespaceUri.equals("http://schemas.android.com/apk/res/android")) {
                                androidPrefix = binaryXmlParser.getNamespacePrefix(namespaceIndex);
                                if (androidPrefix != null && !androidPrefix.equals("")) {
                                    androidPrefixes.add(androidPrefix);
                                }
                            }
                        }
                        // Only the last matching prefix is checked here. If no declaration bound
                        // the Android URI to a non-empty prefix, "android" is assumed.
                        if (androidPrefix == null || androidPrefix.equals("")) {
                            androidPrefixes.add("android");
                        }
                        // Sentinel meaning "versionCode attribute not seen", which is different
                        // from a present but unparsable value, stored as 0.
                        int versionCode = Integer.MIN_VALUE;
                        String firstStringValue = null;
                        int foundCount = 0;
                        String versionName = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            // The first plain string attribute, skipping package and sharedUserId,
                            // serves as a version-name fallback.
                            if (firstStringValue == null) {
                                firstStringValue = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            if (attributeName.equals("versionCode")) {
                                versionCode = 0;
                                try {
                                    // Parses the formatted text, so integer-typed and string-typed
                                    // values both work; references or floats fail and leave 0.
                                    versionCode = Integer.parseInt(formatAttributeValue(binaryXmlParser, index));
                                } catch (Exception e) {
                                    // unreadable version code stays 0
                                }
                                manifestInfo.putOpt("c", versionCode);
                                foundCount++;
                            }
                            if (attributeName.equals("versionName")) {
                                versionName = formatAttributeValue(binaryXmlParser, index);
                                manifestInfo.putOpt("n", versionName);
                                foundCount++;
                            }
                            if (attributeName.equals("package")) {
                                packageName = formatAttributeValue(binaryXmlParser, index);
                                manifestInfo.putOpt("p", packageName);
                                foundCount++;
                            }
                            // Stops once all three attributes were found, so later attributes are
                            // not scanned for the fallback string.
                            if (foundCount == 3) {
                                break;
                            }
                        }
                        if (versionCode == Integer.MIN_VALUE) {
                            manifestInfo.putOpt("c", 0);
                            versionCode = 0;
                        }
                        // Without versionName, the first string value is used unless the code is 0
                        // or no string exists. For example, code 12 with no string attributes
                        // gives "12", and code 0 always gives "0".
                        if (versionName == null) {
                            if (versionCode == 0 || firstStringValue == null) {
                                firstStringValue = Integer.toString(versionCode);
                            }
                            manifestInfo.putOpt("n", firstStringValue);
                        }
                    }
                    // An alias is recorded under its targetActivity rather than its own name,
                    // collects no process values, and ends up in the activities list.
                    if (name.equals("activity-alias") && depth == 3 && !applicationClosed) {
                        // Components outside an open application element are ignored.
                        if (!inApplication) {
                            continue;
                        }
                        // The inner component is skipped entirely; its attributes and actions are
                        // not collected.
                        if (currentComponent != null) {
                            nestedComponent = true;
                            continue;
                        }
                        boolean androidNameFound = false;
                        String componentName = null;
                        String plainName = null;
                        String androidName = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            if (componentName == null) {
                                componentName = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            String attributePrefix = binaryXmlParser.getAttributePrefix(index);
                            // Only the first Android-prefixed targetActivity counts; an unprefixed
                            // one is kept as plainName and may be replaced by a later unprefixed
                            // one.
                            if (attributeName != null && attributeName.equals("targetActivity") && !androidNameFound) {
                                if (!androidPrefixes.contains(attributePrefix)) {
                                    plainName = formatAttributeValue(binaryXmlParser, index);
                                } else {
                                    androidName = formatAttributeValue(binaryXmlParser, index);
                                    androidNameFound = true;
                                }
                            }
                        }
                        if (!androidNameFound) {
                            // no namespaced name: fall back to the plain one or the first string value
                            warnings.put("c");
                            // Uses the unprefixed value when one exists, otherwise keeps the first
                            // string attribute. If both are absent, the name stays null and the
                            // check below throws.
                            if (plainName != null || componentName == null) {
                                componentName = plainName;
                            }
                        } else {
                            componentName = androidName;
                        }
                        // Strips the package read from the manifest tag and makes bare names
                        // relative. With package "com.example.app", "com.example.app.Main" becomes
                        // ".Main", "Main" becomes ".Main", and "org.other.X" stays unchanged.
                        if (componentName != null) {
                            if (componentName.startsWith(packageName)) {
                                componentName = componentName.substring(packageName.length());
                            } else if (!componentName.contains(".")) {
                                componentName = "." + componentName;
                            }
                            component.put("name", componentName);
                        }
                        if (!component.has("name")) {
                            throw new Exception("Malformed file: activity-alias without NAME");
                        }
                        // From here until the matching end tag, depth-5 actions are attributed to
                        // this component.
                        currentComponent = name;
                    }
                    // Same name resolution as the alias branch, but reading the name attribute
                    // and, in extended mode, its process values.
                    if (name.equals("activity") && depth == 3 && !applicationClosed) {
                        if (!inApplication) {
                            continue;
                        }
                        if (currentComponent != null) {
                            nestedComponent = true;
                            continue;
                        }
                        boolean androidNameFound = false;
                        String componentName = null;
                        String plainName = null;
                        String androidName = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            if (componentName == null) {
                                componentName = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            String attributePrefix = binaryXmlParser.getAttributePrefix(index);
                            if (attributeName != null) {
                                if (attributeName.equals("name") && !androidNameFound) {
                                    if (!androidPrefixes.contains(attributePrefix)) {
                                        plainName = formatAttributeValue(binaryXmlParser, index);
                                        // The unprefixed name needs no process check, so the rest
                                        // of this iteration is skipped.
                                        continue;
                                    }
                                    androidName = formatAttributeValue(binaryXmlParser, index);
                                    androidNameFound = true;
                                }
                                // Process values accumulate in the shared processes array until
                                // this component's end tag.
                                if (extendedInfo && attributeName.equals("process")) {
                                    processes.put(formatAttributeValue(binaryXmlParser, index));
                                }
                            }
                        }
                        if (!androidNameFound) {
                            warnings.put("c");
                            if (plainName != null || componentName == null) {
                                componentName = plainName;
                            }
                        } else {
                            componentName = androidName;
                        }
                        if (componentName != null) {
                            if (componentName.startsWith(packageName)) {
                                componentName = componentName.substring(packageName.length());
                            } else if (!componentName.contains(".")) {
                                componentName = "." + componentName;
                            }
                            component.put("name", componentName);
                        }
                        if (!component.has("name")) {
                            throw new Exception("Malformed file: activity without NAME");
                        }
                        currentComponent = name;
                    }
                    // Identical to the activity handling apart from the tag name and error text.
                    if (name.equals("service") && depth == 3 && !applicationClosed) {
                        if (!inApplication) {
                            continue;
                        }
                        if (currentComponent != null) {
                            nestedComponent = true;
                            continue;
                        }
                        boolean androidNameFound = false;
                        String componentName = null;
                        String plainName = null;
                        String androidName = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            if (componentName == null) {
                                componentName = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            String attributePrefix = binaryXmlParser.getAttributePrefix(index);
                            if (attributeName != null) {
                                if (attributeName.equals("name") && !androidNameFound) {
                                    if (!androidPrefixes.contains(attributePrefix)) {
                                        plainName = formatAttributeValue(binaryXmlParser, index);
                                        continue;
                                    }
                                    androidName = formatAttributeValue(binaryXmlParser, index);
                                    androidNameFound = true;
                                }
                                if (extendedInfo && attributeName.equals("process")) {
                                    processes.put(formatAttributeValue(binaryXmlParser, index));
                                }
                            }
                        }
                        if (!androidNameFound) {
                            warnings.put("c");
                            if (plainName != null || componentName == null) {
                                componentName = plainName;
                            }
                        } else {
                            componentName = androidName;
                        }
                        if (componentName != null) {
                            if (componentName.startsWith(packageName)) {
                                componentName = componentName.substring(packageName.length());
                            } else if (!componentName.contains(".")) {
                                componentName = "." + componentName;
                            }
                            component.put("name", componentName);
                        }
                        if (!component.has("name")) {
                            throw new Exception("Malformed file: service without NAME");
                        }
                        currentComponent = name;
                    }
                    // Identical to the activity handling apart from the tag name and error text.
                    if (name.equals("receiver") && depth == 3 && !applicationClosed) {
                        if (!inApplication) {
                            continue;
                        }
                        if (currentComponent != null) {
                            nestedComponent = true;
                            continue;
                        }
                        boolean androidNameFound = false;
                        String componentName = null;
                        String plainName = null;
                        String androidName = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            if (componentName == null) {
                                componentName = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            String attributePrefix = binaryXmlParser.getAttributePrefix(index);
                            if (attributeName != null) {
                                if (attributeName.equals("name") && !androidNameFound) {
                                    if (!androidPrefixes.contains(attributePrefix)) {
                                        plainName = formatAttributeValue(binaryXmlParser, index);
                                        continue;
                                    }
                                    androidName = formatAttributeValue(binaryXmlParser, index);
                                    androidNameFound = true;
                                }
                                if (extendedInfo && attributeName.equals("process")) {
                                    processes.put(formatAttributeValue(binaryXmlParser, index));
                                }
                            }
                        }
                        if (!androidNameFound) {
                            warnings.put("c");
                            if (plainName != null || componentName == null) {
                                componentName = plainName;
                            }
                        } else {
                            componentName = androidName;
                        }
                        if (componentName != null) {
                            if (componentName.startsWith(packageName)) {
                                componentName = componentName.substring(packageName.length());
                            } else if (!componentName.contains(".")) {
                                componentName = "." + componentName;
                            }
                            component.put("name", componentName);
                        }
                        if (!component.has("name")) {
                            throw new Exception("Malformed file: receiver without NAME");
                        }
                        currentComponent = name;
                    }
                    // Identical to the activity handling, but providers never collect actions
                    // because the action branch excludes them.
                    if (name.equals("provider") && depth == 3 && !applicationClosed) {
                        if (!inApplication) {
                            continue;
                        }
                        if (currentComponent != null) {
                            nestedComponent = true;
                            continue;
                        }
                        boolean androidNameFound = false;
                        String componentName = null;
                        String plainName = null;
                        String androidName = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            if (componentName == null) {
                                componentName = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            String attributePrefix = binaryXmlParser.getAttributePrefix(index);
                            if (attributeName != null) {
                                if (attributeName.equals("name") && !androidNameFound) {
                                    if (!androidPrefixes.contains(attributePrefix)) {
                                        plainName = formatAttributeValue(binaryXmlParser, index);
                                        continue;
                                    }
                                    androidName = formatAttributeValue(binaryXmlParser, index);
                                    androidNameFound = true;
                                }
                                if (extendedInfo && attributeName.equals("process")) {
                                    processes.put(formatAttributeValue(binaryXmlParser, index));
                                }
                            }
                        }
                        if (!androidNameFound) {
                            warnings.put("c");
                            if (plainName != null || componentName == null) {
                                componentName = plainName;
                            }
                        } else {
                            componentName = androidName;
                        }
                        if (componentName != null) {
                            if (componentName.startsWith(packageName)) {
                                componentName = componentName.substring(packageName.length());
                            } else if (!componentName.contains(".")) {
                                componentName = "." + componentName;
                            }
                            component.put("name", componentName);
                        }
                        if (!component.has("name")) {
                            throw new Exception("Malformed file: provider without NAME");
                        }
                        currentComponent = name;
                    }
                    // Permissions are read at depth 2 whether or not the application element has
                    // closed.
                    if (name.equals("uses-permission") && depth == 2) {
                        String permissionName = null;
                        String firstStringValue = null;
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            if (firstStringValue == null) {
                                firstStringValue = getAttributeStringValue(binaryXmlParser, index);
                            }
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            String attributePrefix = binaryXmlParser.getAttributePrefix(index);
                            // Each attribute other than an Android-prefixed name adds one "p"
                            // warning, so a tag with three extra attributes adds three.
                            if (attributeName.equals("name") && androidPrefixes.contains(attributePrefix)) {
                                permissionName = formatAttributeValue(binaryXmlParser, index);
                            } else {
                                warnings.put("p");
                            }
                        }
                        // Falls back to the first string attribute when no Android-prefixed name
                        // exists.
                        if (permissionName == null && firstStringValue != null) {
                            permissionName = firstStringValue;
                        }
                        if (permissionName != null) {
                            // 19 is the length of "android.permission.", so
                            // "android.permission.CAMERA" is stored as "CAMERA".
                            if (permissionName.startsWith("android.permission.")) {
                                String shortName = permissionName.substring(19);
                                if (!containsValue(permissions, shortName)) {
                                    permissions.put(shortName);
                                }
                            } else if (extendedInfo) {
                                if (!containsValue(otherPermissions, permissionName)) {
                                    otherPermissions.put(permissionName);
                                }
                            }
                        }
                    }
                    // Values from the last uses-sdk element seen win.
                    if (name.equals("uses-sdk") && depth == 2) {
                        for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                            String attributeName = binaryXmlParser.getAttributeName(index);
                            if (attributeName.equals("minSdkVersion")) {
                                String value = formatAttributeValue(binaryXmlParser, index);
                                // A present but unreadable minSdkVersion counts as 1, still below
                                // the threshold of 4 used at the end.
                                minSdkVersion = 1;
                                try {
                                    minSdkVersion = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    // unreadable value stays 1
                                }
                            }
                            if (attributeName.equals("targetSdkVersion")) {
                                String value = formatAttributeValue(binaryXmlParser, index);
                                try {
                                    targetSdkVersion = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    // A bad target is logged and leaves the previous value, which
                                    // may then default to minSdkVersion below.
                                    BdUtils.logError(null, "ScanSDK - ScanSDFile - getApkInfo: " + e.toString());
                                }
                            }
                        }
                        // A missing target inherits the minimum, so one old minSdkVersion alone
                        // can trigger the permission defaults.
                        if (targetSdkVersion == 0) {
                            targetSdkVersion = minSdkVersion;
                        }
                    }
                    // Depth 5 matches an action inside an intent filter of a depth-3 component.
                    if (name.equals("action") && depth == 5) {
                        if (extendedInfo && currentComponent != null && !nestedComponent) {
                            // Actions under providers are ignored.
                            if (!currentComponent.equals("service") && !currentComponent.equals("receiver")
                                    && !currentComponent.equals("activity") && !currentComponent.equals("activity-alias")) {
                                continue;
                            }
                            String firstStringValue = null;
                            for (int index = 0; index != binaryXmlParser.getAttributeCount(); index++) {
                                if (firstStringValue == null) {
                                    firstStringValue = getAttributeStringValue(binaryXmlParser, index);
                                }
                                if (binaryXmlParser.getAttributeName(index).equals("name")) {
                                    String actionName = formatAttributeValue(binaryXmlParser, index);
                                    if (!containsValue(actions, actionName)) {
                                        actions.put(actionName);
                                    }
                                }
                            }
                            // The first string attribute is also recorded; when it is the name
                            // itself, the duplicate check stops a second copy.
                            if (firstStringValue != null && !containsValue(actions, firstStringValue)) {
                                actions.put(firstStringValue);
                            }
                        }
                    }
                } else if (event == 3) {
                    String name = binaryXmlParser.getName();
                    // The depth check makes only the top-level application end count.
                    if (name.equals("application") && !applicationClosed) {
                        if (binaryXmlParser.getDepth() == 2) {
                            applicationClosed = true;
                            inApplication = false;
                        }
                    }
                    if (name.equals("activity") || name.equals("activity-alias") || name.equals("service")
                            || name.equals("provider") || name.equals("receiver")) {
                        // end of a component that was skipped as nested
                        if (binaryXmlParser.getDepth() == 3 && nestedComponent) {
                            nestedComponent = false;
                            continue;
                        }
                    }
                    // Matches on tag name only, so any end tag whose name equals the open
                    // component's name finishes it.
                    if (name.equals(currentComponent)) {
                        if (extendedInfo) {
                            component.put("actions", actions);
                            component.put("process", processes);
                        }
                        // Aliases and activities share one list, deduplicated by normalized name.
                        if ((currentComponent.equals("activity") || currentComponent.equals("activity-alias"))
                                && !containsValue(activities, component.getString("name"))) {
                            activities.put(component.getString("name"));
                        }
                        if (currentComponent.equals("receiver") && !containsValue(receivers, component.getString("name"))) {
                            receivers.put(component.getString("name"));
                        }
                        if (currentComponent.equals("service") && !containsValue(services, component.getString("name"))) {
                            services.put(component.getString("name"));
                        }
                        if (currentComponent.equals("provider") && !containsValue(providers, component.getString("name"))) {
                            providers.put(component.getString("name"));
                        }
                        // Fresh objects are used because the old ones are now referenced from the
                        // output.
                        actions = new JSONArray();
                        component = new JSONObject();
                        processes = new JSONArray();
                        currentComponent = null;
                    }
                }
            }
        } catch (IOException e) {
            try {
                BdUtils.logError(ApkManifestParser.class.getSimpleName(), "IOException: " + Log.getStackTraceString(e));
            } finally {
                binaryXmlParser.close();
            }
            return result;
        } catch (Exception e) {
            binaryXmlParser.close();
            throw e;
        } catch (Throwable t) {
            // errors yield no result
            binaryXmlParser.close();
            return null;
        }
        // Reached only after the break on normal completion.
        binaryXmlParser.close();
        return result;
    }

    /**
     * Returns the raw text of a string-typed attribute, or null for other types and for the
     * package and sharedUserId attributes, so those are never used as fallback names or versions.
     */
    private static String getAttributeStringValue(BinaryXmlParser binaryXmlParser, int index) {

        int type = binaryXmlParser.getAttributeType(index);
        String attributeName = binaryXmlParser.getAttributeName(index);

        if (type == 3 && !attributeName.equals("package") && !attributeName.equals("sharedUserId")) {

            return binaryXmlParser.getAttributeValue(index);

        } else {

            return null;
        }
    }

    /**
     * Turns one attribute into text according to its type code; strings, references, floats,
     * booleans, dimensions, fractions, colors and integers each get their own format.
     */
    private static String formatAttributeValue(BinaryXmlParser binaryXmlParser, int index) {

        int type = binaryXmlParser.getAttributeType(index);
        int data = binaryXmlParser.getAttributeData(index);

        if (type == 3) {

            return binaryXmlParser.getAttributeValue(index);

        } else if (type == 2) {

            // Written as "?" plus the eight-digit hex id, with an "android:" marker for ids whose
            // top byte is 1.
            return String.format("?%s%08X", getResourcePrefix(data), data);

        } else if (type == 1) {

            // Written as "@" plus the hex id. For example, 0x7F040001 gives "@7F040001", and
            // 0x01020000 gives "@android:01020000".
            return String.format("@%s%08X", getResourcePrefix(data), data);

        } else if (type == 4) {

            // The 32 data bits are reinterpreted as an IEEE float, not converted numerically.
            return String.valueOf(Float.intBitsToFloat(data));

        } else if (type == 18) {

            // Any non-zero data reads as true.
            return data != 0 ? "true" : "false";

        } else if (type == 5) {

            // Appends the unit chosen by the low four bits. For example, 0x00001001 gives
            // "16.0dip".
            return Float.toString(complexToFloat(data)) + UNIT_SUFFIXES[data & 15];

        } else if (type == 6) {

            return Float.toString(complexToFloat(data)) + FRACTION_SUFFIXES[data & 15];

        } else if (type >= 28 && type <= 31) {

            // Checked before the wider 16 to 31 range, so types 28 to 31 are printed as
            // "#AARRGGBB"-style hex rather than decimal.
            return String.format("#%08X", data);

        } else if (type >= 16 && type <= 31) {

            // Remaining types in this range, 16 and 17 and 19 to 27, are printed as signed
            // decimal.
            return String.valueOf(data);

        } else {

            // Unknown types keep both the data and the type code visible in the text.
            return String.format("<0x%X, type 0x%02X>", data, type);
        }
    }

    private static String getResourcePrefix(int resourceId) {

        // The unsigned shift isolates the top byte, so only ids beginning with 0x01 are marked as
        // "android:".
        if (resourceId >>> 24 == 1) {

            return "android:";

        } else {

            return "";
        }
    }
}
