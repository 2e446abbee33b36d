/*
 * Collects JSON objects into two temporary files under a "scan" subdirectory of the app cache
 * directory, each file holding one JSON array written piece by piece. The static init must run
 * before any instance writes, since ensureScanDir reads cacheDir; it also empties the scan
 * directory of files left by earlier runs. An instance opens both files on its first writeEntry,
 * appends entries to the file chosen by request type 1 or 2, ends each array with closeArray, and
 * the text is read back through getFirstRequest and getSecondRequest.
 */
package com.lantavia.scanner.server;

import android.content.Context;

import app.storage.BdUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

class ScanCacheWriter {
    private static final String tag = "a";

    /**
     * True until an entry goes into the matching file; decides whether the next write starts the
     * array with "[" or continues it with ",".
     */
    private boolean firstIsEmpty;
    private boolean secondIsEmpty;
    private File firstFile;
    private File secondFile;
    private BufferedWriter firstWriter;
    private BufferedWriter secondWriter;

    ScanCacheWriter() {
        this.firstIsEmpty = true;
        this.secondIsEmpty = true;
        this.firstFile = null;
        this.secondFile = null;
        this.firstWriter = null;
        this.secondWriter = null;
    }

    /*
        Precondition: CacheDir is a valid directory (or was)
        Postcondition: scanDir holds a subdir of CacheDir.
    */
    private static File cacheDir;
    /**
     * Rebuilt from cacheDir on every ensureScanDir call.
     */
    private static File scanDir;

    private static synchronized void deleteStaleFiles() {
        if (null == cacheDir) {
            return;
        }

        // Deletes every file found directly in the scan directory; a null listing, as for an
        // unreadable directory, deletes nothing.
        File[] remnants = scanDir.listFiles();
        if (null == remnants) {
            return;
        }

        for (File f : remnants) {
            if (null != f) {
                f.delete();
            }
        }
    }

    private static void ensureScanDir() {
        String cdPath;
        try {
            // Canonical path when it resolves, absolute path otherwise; mkdirs leaves an existing
            // directory alone.
            cdPath = cacheDir.getCanonicalPath();
        } catch (IOException e) {
            cdPath = cacheDir.getAbsolutePath();
        }
        scanDir = new File(cdPath + "//scan");
        scanDir.mkdirs();
    }

    private boolean open() {
        try {
            ensureScanDir();
            // The previous pair is deleted before a new one is made, so an instance holds at most
            // two files; a null suffix gives names ending in ".tmp".
            deleteFiles();
            this.firstFile = File.createTempFile("scan", null, scanDir);
            this.secondFile = File.createTempFile("scan", null, scanDir);
            this.firstWriter = new BufferedWriter(new FileWriter(this.firstFile, true));
            this.secondWriter = new BufferedWriter(new FileWriter(this.secondFile, true));

            this.firstIsEmpty = true;
            this.secondIsEmpty = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static synchronized void init(Context context) {
        if (null == cacheDir) {
            // Only the first Context supplies cacheDir; later calls reuse it.
            cacheDir = context.getCacheDir();
        }
        ensureScanDir();
        deleteStaleFiles();
    }

    void reset() {
        // Drops the references without closing writers or deleting files; the next writeEntry
        // opens a new pair.
        this.firstWriter = null;
        this.secondWriter = null;
        this.firstFile = null;
        this.secondFile = null;
    }

    synchronized boolean closeArray(int reqType) {
        if ((null == this.firstWriter) || (null == this.secondWriter)) {
            return false;
        }

        // If either file was removed from disk, for instance by deleteStaleFiles, references are
        // dropped and the call fails.
        if (!this.firstFile.exists() || !this.secondFile.exists()) {
            reset();
            return false;
        }

        try {
            switch (reqType) {
                case 1:
                    // Closing flushes the buffer, so the file is complete only after this; the
                    // writer stays set, so a later writeEntry for this type fails with false. A
                    // file given no entries ends up holding just "]".
                    firstWriter.write("]");
                    firstWriter.close();
                    break;
                case 2:
                    secondWriter.write("]");
                    secondWriter.close();
                    break;
                default:
                    BdUtils.logError(tag, "Oops... this option doesn't exist. Check the code.");
                    break;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    void deleteFiles() {
        if (this.firstFile != null) {
            BdUtils.logInfo("CacheDir","LOG_GEO: AM STERS: " + this.firstFile.getName());
            this.firstFile.delete();
        }

        if (this.secondFile != null) {
            BdUtils.logInfo("CacheDir","LOG_GEO: AM STERS: " + this.secondFile.getName());
            this.secondFile.delete();
        }

        reset();
    }

    public File getFirstFile() {
        return this.firstFile;
    }

    public File getSecondFile() {
        return this.secondFile;
    }

    /**
     * Example: writing A then B with type 1 leaves "[A,B" in the first file, and closeArray(1)
     * makes it "[A,B]". An unknown type is logged yet still returns true.
     */
    synchronized boolean writeEntry(int reqType, JSONObject json) {
        if ((null == this.firstWriter) || (null == this.secondWriter)) {
            if (!open()) {
                return false;
            }
        }

        if (!this.firstFile.exists() || !this.secondFile.exists()) {
            reset();
            return false;
        }

        String s = json.toString();

        try {
            switch (reqType) {
                case 1:
                    if (firstIsEmpty) {
                        firstWriter.write("[" + s);
                        firstIsEmpty = false;
                    } else {
                        firstWriter.write("," + s);
                    }
                    break;
                case 2:
                    if (secondIsEmpty) {
                        secondWriter.write("[" + s);
                        secondIsEmpty = false;
                    } else {
                        secondWriter.write("," + s);
                    }
                    break;
                default:
                    BdUtils.logInfo(tag, "unknown request type, check the code.");
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Body of the first request: the whole content of the first cache file (a JSON array once
     * closeArray(1) ran); null when there is no file or it cannot be read.
     */
    public String getFirstRequest() {
        return readFile(this.firstFile);
    }

    /**
     * Body of the second request, read like getFirstRequest.
     */
    public String getSecondRequest() {
        return readFile(this.secondFile);
    }

    private static String readFile(File file) {
        // Null for a missing file or a read error; bytes are decoded as UTF-8.
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
