/*
 * Hosts the scanning engine as a bound service: onBind returns scanBinder, whose methods forward
 * to private helpers that run the SDK or load icons through the package manager and hash them. The
 * running flag is set at the end of onCreate and cleared at the start of onDestroy, and each
 * hashing and parsing helper returns null outside that window. A client-registered ScanCallback
 * hears of SDK failures, after which the process exits, and of teardown.
 */
package com.lantavia.lambada.scanner.falx;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.RemoteException;

import com.lantavia.antimalware.falx.BDAVSDK;

import app.lambada.control.Classifier;
import app.scan.ScanPayload;
import core.AppInitializer;
import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;

import java.nio.ByteBuffer;

public class FalxScanService extends Service {

    /**
     * Set from a binder thread through setCallback and null until a client registers one; while it
     * is null, error and teardown notices are skipped.
     */
    private ScanCallback callback;
    private final Logger logger = Logger.getInstance();
    private final String tag = logger.getTag(FalxScanService.class);
    private BDAVSDK sdk;
    private PackageManager packageManager;
    private final ErrorReporter errorReporter = ErrorReporter.getInstance();
    /**
     * Volatile because binder calls read it on threads other than the lifecycle methods that write
     * it.
     */
    private volatile boolean running = false;

    /**
     * Returns null when the service is stopped or the package manager does not know the component;
     * otherwise it hashes the activity's icon.
     */
    private String getActivityIconHash(final String packageName,
                                       final String activityClassName) {
        if (!running)
            return null;
        final ComponentName componentName = new ComponentName(packageName,
                activityClassName);
        try {
            final Drawable icon = packageManager
                    .getActivityIcon(componentName);
            return getDrawableHash(icon);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String getAppIconHash(final String packageName) {
        if (!running)
            return null;
        try {
            final PackageItemInfo applicationInfo = packageManager
                    .getApplicationInfo(packageName, 0);
            final Drawable appIcon = applicationInfo.loadIcon(packageManager);
            if (appIcon == null) {
                return null;
            }
            return getDrawableHash(appIcon);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String getDrawableHash(final Drawable drawable) {
        if (!running)
            return null;
        // A null buffer means the drawable could not be converted, and the client gets a null
        // hash.
        final ByteBuffer imageBuffer = Classifier.toByteBuffer(drawable);
        if (imageBuffer == null) {
            return null;
        }
        // The SDK receives a read-only view that shares the buffer's content, so it cannot write
        // into it.
        final String hash = computeImageHash(imageBuffer.asReadOnlyBuffer());

        return hash;
    }

    private String computeImageHash(final ByteBuffer buffer) {
        if (!running)
            return null;
        String hash = null;
        try {
            hash = this.sdk.imageHash(buffer);
        } catch (Exception e) {
            // Any SDK exception goes to handleFatalError, which exits the process, so a null
            // returned here comes from the running check or from the SDK itself.
            handleFatalError(e);
        }
        return hash;
    }

    private String computeImageHashFromBytes(final byte[] bytes) {
        if (!running)
            return null;
        // Copies the caller's bytes into a direct buffer sized exactly to them; for example, 4096
        // bytes allocates 4096.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        final String hash = this.computeImageHash(buffer);

        return hash;
    }

    /**
     * Synchronized so that two binder threads failing at once notify and report one after the
     * other. The client's onError handler marks its connection errored and drops its interface,
     * and then System.exit ends this process.
     */
    private synchronized void handleFatalError(final Exception e) {
        if (null != this.callback) {
            try {
                this.callback.onError(e.getMessage());
            } catch (RemoteException e1) {
                errorReporter.report(e1);
            }
        }
        this.errorReporter.report(e);
        System.exit(0);
    }

    private ScanPayload parseApk(final String apkPath,
                                 final String packageName) {
        if (!running)
            return null;
        ScanPayload scanPayload = null;
        try {
            scanPayload = this.sdk.parseApk(apkPath);
        } catch (Exception e) {
            handleFatalError(e);
        }

        return scanPayload;
    }

    /**
     * Binder entry points, run on binder threads of this process. The hashing and parsing calls
     * delegate to the outer helpers, which check running, while getVersion and setCallback answer
     * at any time.
     */
    private final ScanInterface.ScanInterfaceStub scanBinder = new ScanInterface.ScanInterfaceStub() {

        @Override
        public ScanPayload parseApk(final String apkPath,
                                    final String packageName) {
            return FalxScanService.this.parseApk(apkPath, packageName);
        }

        @Override
        public String getVersion() {
            return BDAVSDK.getVersion();
        }

        @Override
        public void setCallback(final ScanCallback callback) {
            // Replaces any earlier callback, so only the latest registration receives notices.
            FalxScanService.this.callback = callback;
        }

        @Override
        public String getActivityIconHash(final String packageName,
                                          final String activityClassName) {
            return FalxScanService.this.getActivityIconHash(packageName,
                    activityClassName);
        }

        @Override
        public String getImageHash(byte[] imageBytes) {
            return FalxScanService.this.computeImageHashFromBytes(imageBytes);
        }

        @Override
        public String getAppIconHash(final String packageName) {
            return FalxScanService.this.getAppIconHash(packageName);
        }

    };

    @Override
    public IBinder onBind(final Intent intent) {
        logger.debug(tag, "onBind");

        return this.scanBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug(tag, "onCreate");

        // Called before AppContext.getInstance() is read for the SDK and the package manager
        // below.
        AppInitializer.initialize(this);

        this.sdk = new BDAVSDK(AppContext.getInstance());
        this.packageManager = AppContext.getInstance().getPackageManager();
        // Set last so that helpers see running only once sdk and packageManager are assigned.
        this.running = true;

        logger.info(tag, "Falx version: " + this.sdk.getBDCoreVersion());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug(tag, "onDestroy");

        // Cleared before the fields are nulled, so helpers entering afterwards return early.
        this.running = false;
        this.sdk = null;
        this.packageManager = null;
        if (null != this.callback) {
            try {
                // Lets the client reset its connection and, if it still wants the service, bind
                // again.
                this.callback.onServiceDestroyed();
            } catch (RemoteException e) {
                errorReporter.report(e);
            }
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        logger.debug(tag, "onUnbind");

        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }
}
