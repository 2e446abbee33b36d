package app.scan2;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One scanned item as the scan engines report it: the package name or file path that was scanned,
 * the result code (0 clean, 1 infected, 2 aggressive adware, 4 adware, 8 PUA, negative codes are
 * errors), the threat name, the md5 of the scanned file and the flags the engines set on it.
 * Travels between processes and in broadcasts as a Serializable.
 */
public class ScanResult2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public String packageName;
    /** path of the scanned file, or the package name when a package was scanned */
    public String path;
    /** APK location of a scanned package, when the engine knows it */
    public String sourceDir;
    public int resultCode;
    public String threatName;
    public String md5;
    /** engine message that goes with the verdict */
    public String message;
    /** the cloud asks for the file to be uploaded */
    public boolean shouldSend;
    /** the result is sent to the client one by one while the scan runs */
    public boolean reportable;
    public boolean hasSplits;
    public boolean tromf;
    public String bdId;
    /** extra information sent with the scan request; not kept when the result is serialized */
    public transient JSONObject extraInfo;

    public String getFilePath() {
        return path;
    }

    @Override
    public String toString() {
        return "ScanResult2{" +
                "packageName=" + packageName +
                ", path=" + path +
                ", resultCode=" + resultCode +
                ", threatName=" + threatName +
                ", md5=" + md5 +
                ", message=" + message +
                '}';
    }
}
