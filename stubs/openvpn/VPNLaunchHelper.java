package openvpn;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for OpenVPN for Android's {@code VPNLaunchHelper}: where the OpenVPN binary and its config live and the
 * command line it is started with.
 */
public final class VPNLaunchHelper {
    private VPNLaunchHelper() {
    }

    public static String getConfigFilePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "android.conf";
    }

    public static String[] buildOpenvpnArgv(Context context) {
        String binary = context.getApplicationInfo().nativeLibraryDir + File.separator + "libovpnexec.so";
        return new String[]{binary, "--config", getConfigFilePath(context)};
    }
}
