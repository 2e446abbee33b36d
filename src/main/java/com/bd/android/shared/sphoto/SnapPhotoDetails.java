package com.bd.android.shared.sphoto;

import java.io.File;

/**
 * One intruder photo as the features hand it on: file name, file, time taken, package of the
 * locked app (null for a device unlock) and its label. The app lock reads the fields by their
 * record names, the anti-theft by name/path/location/source.
 */
public class SnapPhotoDetails {
    private final String fileName;
    private final File file;
    private final long timestamp;
    private final String packageName;
    private final String appName;

    public SnapPhotoDetails(String fileName, File file, long timestamp, String packageName, String appName) {
        this.fileName = fileName;
        this.file = file;
        this.timestamp = timestamp;
        this.packageName = packageName;
        this.appName = appName;
    }

    public String getFileName() { return fileName; }

    public File getFile() { return file; }

    public long getTimestamp() { return timestamp; }

    public String getPackageName() { return packageName; }

    public String getAppName() { return appName; }

    public String getName() { return fileName; }

    public File getPath() { return file; }

    public String getLocation() { return packageName; }

    public String getSource() { return appName; }
}
