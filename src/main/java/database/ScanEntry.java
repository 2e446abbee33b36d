package database;

/**
 * One file waiting in LocalDatabase to be uploaded for analysis: the APK or file path, its type
 * (0 an installed package, 1 a file on storage) and the package it belongs to.
 */
public class ScanEntry {
    private final String path;
    private final int type;
    private final String packageName;

    public ScanEntry(String path, int type, String packageName) {
        this.path = path;
        this.type = type;
        this.packageName = packageName;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    /**
     * The key of the entry: the package name of an installed package, else the file path.
     */
    public String getPackageName() {
        return packageName != null ? packageName : path;
    }

    /**
     * Bundle id sent with the upload: the package name, null for a plain file.
     */
    public String getBundleId() {
        return packageName;
    }
}
