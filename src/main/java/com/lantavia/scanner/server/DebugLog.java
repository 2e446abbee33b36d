package com.lantavia.scanner.server;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug-build log of the legacy scans: one line per scanned item, appended to scan_debug.log in
 * the app's files folder. Does nothing before init.
 */
class DebugLog {
    private static File logFile;

    private DebugLog() {
    }

    static synchronized void init(Context context) {
        if (logFile == null && context != null) {
            logFile = new File(context.getFilesDir(), "scan_debug.log");
        }
    }

    static synchronized void write(String line) {
        if (logFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(line);
            writer.write("\n");
        } catch (IOException ignored) {
        }
    }
}
