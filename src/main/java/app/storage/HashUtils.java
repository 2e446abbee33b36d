/*
 * Computes message digests of strings and files, plus a 31-based rolling integer hash of a string.
 * hash and hashFile pass a fixed algorithm name to digest and digestFile, which format the digest
 * bytes as a number padded to twice the digest length. Failures are logged and turned into marker
 * return values, so none of these methods throws on a digest or I/O error.
 */
package app.storage;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class HashUtils {

    public static String hash(String message) {
        return digest("", message, false);
    }

    private static String digestFile(String algorithm, String fileNameName) {
        InputStream inputStream = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[4096];
            File file = new File(fileNameName);
            inputStream = new FileInputStream(file);

            int numRead;
            // read returns -1 at end of file, and with a 4096-byte buffer it never returns 0, so
            // the loop ends only at end of file.
            do {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    messageDigest.update(buffer, 0, numRead);
                }
            } while (numRead > 0);

            String formatStr = "%0" + (messageDigest.getDigestLength() * 2) + "";
            // Passing signum 1 to BigInteger makes the digest bytes a non-negative number even
            // when the first byte has its high bit set.
            String result = String.format(formatStr, new BigInteger(1, messageDigest.digest()));
            return result;
        } catch (NoSuchAlgorithmException | IOException e) {
            BdUtils.logError("BdCloudWrapper", "Error file_digest in BDHashing for Alghoritm: "+algorithm+" error: "+e.toString());
            // On failure the caller gets the fixed text digesterror instead of an exception, and
            // the finally block still closes any stream that was opened.
            return "digesterror";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    BdUtils.logError("BdCloudWrapper", "IOException: "+ Log.getStackTraceString(e));
                }
            }
        }
    }

    public static String hashFile(String fileName) {
        return digestFile("", fileName);
    }

    public static int javaStringHash(String str) {
        int hash = 0;

        for(int i = 0; i < str.length(); ++i) {
            // (hash << 5) - hash equals hash * 31, and int overflow wraps around; for "ab" the
            // steps are 97, then 97*31 + 98 = 3105, which matches String.hashCode. An empty string
            // gives 0.
            hash = str.charAt(i) + ((hash << 5) - hash);
        }

        return hash;
    }

    public static String digest(String algorithm, String message, boolean hexHash) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(message.getBytes("UTF-8"));
            // The width is twice the digest byte count, so a 32-byte digest gives a width of 64.
            String formatStr = "%0" + (messageDigest.getDigestLength() * 2) + "";
            String result = String.format(formatStr, new BigInteger(1, messageDigest.digest()));
            if (hexHash) {
                // Locale.ENGLISH keeps uppercasing the same on every device, independent of
                // locale-specific case rules such as Turkish.
                String result1 = result.toUpperCase(Locale.ENGLISH);
                return result1;
            } else {
                return result;
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            BdUtils.logError("BdCloudWrapper", "Error make_hash in BDHashing for Alghoritm: "+algorithm+" error: "+Log.getStackTraceString(e));
            // An unknown algorithm or encoding is logged and returns an empty string instead of
            // throwing.
            return "";
        }
    }
}
