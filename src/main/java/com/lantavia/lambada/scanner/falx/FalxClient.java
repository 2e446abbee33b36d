package com.lantavia.lambada.scanner.falx;

import android.content.pm.ActivityInfo;
import android.os.DeadObjectException;
import android.os.RemoteException;

import app.scan.ScanPayload;
import cloud.dralafen.CloudLookupException;
import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;

import java.util.Locale;

/**
 * Process-wide entry point to the Falx scan service. All calls go through callService, which
 * returns null on any failure except an unparsable APK.
 */
public class FalxClient {
    private final Logger logger = Logger.getInstance();
    private final String tag = logger.getTag(FalxClient.class);
    private final ErrorReporter errorReporter = ErrorReporter.getInstance();
    private final FalxConnection connection = new FalxConnection(logger,
            this.errorReporter);
    /**
     * Makes sure the "not started" state is reported only once per process, not on every call.
     */
    private volatile boolean notifiedUnavailable = true;

    private static FalxClient instance;

    /**
     * Get the instance of the client.
     *
     * @return The instance.
     */
    public static synchronized FalxClient getInstance() {
        if (instance == null) {
            instance = new FalxClient();
        }

        return instance;
    }

    /**
     * Bind the client to the scan service.
     *
     * @param context The application context.
     */
    public void bind(final AppContext context) {
        this.connection.bind(context);
    }

    /**
     * Call a method from the scan service.
     *
     * @param methodId The method id.
     * @param param1   The first parameter.
     * @param param2   The second parameter.
     * @return The result or null if there was an error.
     * @throws CloudLookupException If the method is {@link Methods#PARSE_APK} and the falx service can't parse the apk.
     */
    Object callService(final int methodId, final Object param1,
                       final Object param2) throws CloudLookupException {
        // Calls made before bind() fail fast, without waiting for a connection.
        if (!this.connection.isBindRequested()) {
            logger
                    .error(
                            this.tag,
                            String.format(
                                    Locale.UK,
                                    "Tried calling method %s the service was not started",
                                    methodId == Methods.PARSE_APK ? "parseApk"
                                            : "calculateImageHash"));
            // Reports only the first such call; later ones are just logged.
            if (this.notifiedUnavailable) {
                errorReporter
                        .report(new IllegalStateException());
                this.notifiedUnavailable = false;
            }

            return null;
        }

        // One retry, meant for the case where the service crashed and has since been rebound.
        final int maxNumberOfAttempts = 2;

        for (int i = 0; i < maxNumberOfAttempts; ++i) {
            // Called again on each attempt so the retry waits for the new connection after a
            // crash.
            ScanInterface scanInterface = connection.acquireScanInterface();
            if (null == scanInterface) {
                return null;
            }
            try {
                switch (methodId) {
                    case Methods.PARSE_APK:
                        final String apkPath = (String) param1;
                        final String packageName = (String) param2;
                        final ScanPayload scanPayload = scanInterface.parseApk(apkPath,
                                packageName);
                        // Only parseApk turns a null result into an exception; the hash methods
                        // pass null through unchanged.
                        if (scanPayload == null) {
                            throw new CloudLookupException(AppContext.getInstance(), apkPath, packageName);
                        }
                        return scanPayload;
                    case Methods.CALCULATE_IMAGE_HASH:
                        final byte[] imageBytes = (byte[]) param1;
                        final String imageHash = scanInterface.getImageHash(imageBytes);
                        return imageHash;
                    case Methods.CALCULATE_APP_ICON_HASH:
                        final String packageNameAppIcon = (String) param1;
                        final String appIconHash = scanInterface.getAppIconHash(packageNameAppIcon);
                        return appIconHash;
                    case Methods.CALCULATE_ACTIVITY_ICON_HASH:
                        final String packageNameActivityIcon = (String) param1;
                        final String activityClassName = (String) param2;
                        final String activityIconHash = scanInterface.getActivityIconHash(packageNameActivityIcon,
                                activityClassName);
                        return activityIconHash;
                }
            } catch (final RemoteException e) {
                // Retries only when the remote process died and the service had reported its error
                // first, and only on the first attempt (i < 1). Any other RemoteException ends the
                // call with null.
                if ((e instanceof DeadObjectException)
                        && this.connection.hasError() && i < 1) {
                    this.logger
                            .info(this.tag,
                                    String
                                            .format(
                                                    Locale.UK,
                                                    "Tried calling method %s but service was crashed, retrying...",
                                                    methodId == Methods.PARSE_APK ? "parseApk"
                                                            : "calculateImageHash"));
                } else {
                    this.errorReporter.report(e);

                    return null;
                }
            }
        }

        // Reached only when an unknown methodId falls through both attempts, or when the retry
        // also fails with DeadObjectException.
        return null;
    }

    /**
     * Get the hash of an activity icon.
     *
     * @param packageName The package name of the application containing the activity.
     * @param activity    The activity info.
     * @return The hash of the activity icon.
     */
    public String getActivityIconHash(final String packageName, final ActivityInfo activity) {
        try {
            return (String) this.callService(Methods.CALCULATE_ACTIVITY_ICON_HASH,
                    packageName,
                    activity.name);
        } catch (final CloudLookupException e) {
            return null; // This should not be thrown for this method, just a safety check.
        }
    }

    /**
     * Get the hash of an apps icon.
     *
     * @param packageName The package name of the application.
     * @return The hash of the apps icon.
     */
    public String getAppIconHash(final String packageName) {
        try {
            return (String) this.callService(Methods.CALCULATE_APP_ICON_HASH,
                    packageName, null);
        } catch (final CloudLookupException e) {
            return null; // This should not be thrown for this method, just a safety check
        }
    }

    /**
     * The version of the client.
     *
     * @return The version.
     */
    public String getVersion() {
        return this.connection.getVersion();
    }

    /**
     * Scan the apk for distributor information.
     *
     * @param apkPath     Path to the apk
     * @param packageName Package name of the package to be scanned
     * @return Object containing scan information
     * @throws CloudLookupException If the falx service can't parse the apk.
     */
    public ScanPayload parseApk(final String apkPath, final String packageName)
            throws CloudLookupException {
        // The result is null without an exception when the service is unavailable or a remote call
        // fails.
        return (ScanPayload) this.callService(
                Methods.PARSE_APK, apkPath, packageName);
    }

    /**
     * Unbind from the scan service and kill it.
     *
     * @param context The application context.
     */
    public void unbind(final AppContext context) {
        this.connection.unbind(context);
    }

    private FalxClient() {

    }

    /** Method ids used by {@link #callService}. */
    private static final class Methods {
        /**
         * These ids are local to callService and are separate from the Binder transaction codes.
         */
        static final int PARSE_APK = 1;
        static final int CALCULATE_IMAGE_HASH = 2;
        static final int CALCULATE_APP_ICON_HASH = 3;
        static final int CALCULATE_ACTIVITY_ICON_HASH = 4;
    }
}
