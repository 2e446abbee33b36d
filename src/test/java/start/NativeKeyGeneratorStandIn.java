package start;

import android.content.Context;
import com.vallazo.nativencrkeyption.KeyGenerator;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native key generator library ("native-keygen", the JNI methods of
 * com.vallazo.nativencrkeyption.KeyGenerator), which no registry serves and which does not load on the JVM:
 * Robolectric runs KeyGenerator's Kotlin code (its package is instrumented in robolectric.properties, so its
 * System.loadLibrary is a no-op) and this shadow answers the native calls. The key is a random 32-byte secret
 * made once per app install and kept in the app's no-backup files, so what AesCrypto encrypts (the VPN
 * session's and credentials' stores) opens again on the same install.
 */
@Implements(KeyGenerator.class)
public class NativeKeyGeneratorStandIn {

    @Implementation
    protected byte[] generate(Context context) throws IOException {
        File file = new File(context.getNoBackupFilesDir(), "native-keygen.key");
        synchronized (NativeKeyGeneratorStandIn.class) {
            if (!file.exists()) {
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), secret);
            }
            return Files.readAllBytes(file.toPath());
        }
    }

    @Implementation
    protected int getError() {
        return 0;
    }

    @Implementation
    protected String getErrorString() {
        return "";
    }
}
