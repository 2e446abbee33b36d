/*
 * Static helpers for the scanner. They find the storage roots to scan from /proc/mounts, look up
 * installed packages and their APK paths, and check storage permission, battery, network and mount
 * state. They also build the foreground notification and keep scan results on disk. Results are
 * stored per request as a serialized list under scanresults/scan_<requestId> in the app's files
 * dir: saveScanResults writes that file, loadScanResults reads and then deletes it, and
 * clearScanResults empties the directory.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import scansdk.BoolIds;
import app.res.DrawableIds;
import app.scan2.ScanResult2;
import app.storage.BdUtils;
import app.storage.HashUtils;
import notification.NotificationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class ScanUtils {
    private static final String logTag = "l";

    public static void clearScanResults(Context context) {
        // This is the same directory that saveScanResults and loadScanResults use; only the files
        // directly inside it are deleted, and the directory itself stays.
        String dirPath = context.getFilesDir().getPath() + File.separator + "scanresults";
        File rootDir = new File(dirPath);
        if (!rootDir.exists()) {
            return;
        }

        // listFiles returns null when the path is not a readable directory, so it is checked
        // before the loop; a failed delete is ignored.
        if (rootDir.listFiles() != null) {
            for (File file : rootDir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     *
     * @return Collection<String> Set of drives that can be scanned
     */
    @SuppressLint("SdCardPath")
    public static Collection<String> getExternalStoragePaths()
    {
        // A set, so a mount point listed twice, or one equal to the primary external path, is
        // returned only once.
        Collection<String> mp = new HashSet<>();

        // The primary external storage path is always included, even when /proc/mounts cannot be
        // read.
        mp.add( Environment.getExternalStorageDirectory().getPath() );

        List<String> mountPointAcceptedSystemTypes = Arrays.asList( "vfat", "exfat", "sdcardfs", "fuse", "ntfs", "fat32", "ext3", "ext4", "esdfs" );
        List<String> mountPointBlockedSystemTypes = Arrays.asList( "tmpfs" );
        String[] mountPointAcceptedPrefixes = { "/mnt", "/Removable", "/storage" };
        String[] mountPointBlockedPrefixes = { "/mnt/secure", "/mnt/shell", "/mnt/asec", "/mnt/obb", "/mnt/media_rw/extSdCard", "/mnt/media_rw/sdcard", "/storage/emulated" };
        String[] devicePrefixes = { "/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};

        try (BufferedReader br = new BufferedReader( new FileReader( "/proc/mounts" ) ))
        {
            for (String line = br.readLine(); line != null; line = br.readLine() )
            {
                // Each /proc/mounts line is space separated as device, mount point, file system
                // type, then options; only the first three fields are read.
                StringTokenizer st = new StringTokenizer( line, " " );
                String device = st.nextToken();
                String mountPoint = st.nextToken();
                String type = st.nextToken();

                /* Single out drives we don't need to worry about */
                if ( mp.contains( mountPoint ) )
                {
                    continue;
                }

                // The blocked tests run before the accepted ones, so /storage/emulated is dropped
                // even though /storage is an accepted prefix, and any tmpfs mount is dropped
                // whatever its path.
                if ( mountPointBlockedSystemTypes.contains( type ))
                {
                    continue;
                }

                if (startsWithAny(mountPointBlockedPrefixes, mountPoint) )
                {
                    continue;
                }

                // The device must start with one of devicePrefixes. For example, the line
                // "/dev/fuse /storage/1A2B-3C4D fuse" passes here, and since fuse is an accepted
                // type it is added if the folder exists.
                if (!startsWithAny(devicePrefixes, device ))
                {
                    continue;
                }

                /* Validate the mount */
                if ( mountPointAcceptedSystemTypes.contains( type ) || startsWithAny(mountPointAcceptedPrefixes, mountPoint) )
                {
                    // Either the type or the prefix may match, not both; the existence check drops
                    // listed mount points that do not exist as seen by this process.
                    File the_folder = new File( mountPoint );
                    if ( the_folder.exists() )
                    {
                        mp.add( the_folder.getPath() );
                    }
                }
            }
        } catch ( IOException ex )
        {
        }

        /* this set contains topmost mount dirs */
        return mp;
    }

    public static String getApkSourceDir(Context context, String packageName){
        // Returns the installed APK file path, or null when findPackageInfo gives nothing;
        // findPackageInfo already rejects a null applicationInfo, so it is read here without
        // another check.
        PackageInfo packageInfo = findPackageInfo(context, packageName);
        if (packageInfo != null){
            return packageInfo.applicationInfo.sourceDir;
        }
        return null;
    }

    public static int getStorageMountState()
    {
        // Maps the primary external storage state to 2 when mounted read-write, to 1 when mounted
        // read-only, and to 3 for every other state.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            return 2;
        }
        if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return 1;
        }
        return 3;
    }

    public static PackageInfo findPackageInfo(Context context, String packageName) {
        // Returns null instead of throwing for null inputs, a missing package manager, an unknown
        // package, or a package without applicationInfo; only the unknown-package case is logged.
        if(context == null || packageName == null) return null;
        try {
            PackageManager pm = context.getPackageManager();
            if(pm == null) return null;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return packageInfo != null && packageInfo.applicationInfo != null ?
                    packageInfo : null;
        } catch (PackageManager.NameNotFoundException e) {
            BdUtils.logError(logTag, "getApkPathFromPackageName(..) - " + Log.getStackTraceString(e));
            return null;
        }
    }

    public static NotificationCompat.Builder buildForegroundNotification(Context context) {
        // The small icon id is 0 when the showNotificationIcon boolean resource is false.
        int iconId = context.getResources().getBoolean(BoolIds.showNotificationIcon) ? DrawableIds.notificationIcon : 0;
        String notificationLaunchSource = "permanent_foreground_notification";
        Intent scanResolverActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        scanResolverActivityIntent.putExtra("source", notificationLaunchSource);
        // The request code is derived from the fixed source string, so every call targets the same
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras instead of creating another
        // one.
        int pendingIntentId = HashUtils.javaStringHash(notificationLaunchSource);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, scanResolverActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = NotificationHelper.createForegroundNotification(context, iconId);
        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder;
    }

    public static boolean hasStoragePermission(Context context) {
        // Before Android 11 both the read and the write runtime permissions are required; from
        // Android 11 on, only all-files access counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return Environment.isExternalStorageManager();
    }


    public static boolean isPackageInstalled(Context context, final String packageName){
        // Unlike findPackageInfo, this does not require applicationInfo and does not log a missing
        // package.
        if (context == null || packageName == null) return false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    static boolean hasEnoughBattery(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // Intent without keeping a receiver; a null result counts as not enough battery.
        Intent batteryStatus = ContextCompat.registerReceiver(context, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        if(batteryStatus == null) {
            return false;
        }

        int rawlevel = batteryStatus.getIntExtra("level", -1);
        int scale = batteryStatus.getIntExtra("scale", -1);

        BdUtils.logInfo("KATASTIF" , "BATTERY LEVEl: rawlevel:" + rawlevel + " scale: " + scale);

        // The level must be strictly above half of scale. With scale 100 the threshold is 50, so
        // level 50 gives false and 51 gives true. If both extras are missing, the threshold is
        // (-1*50)/100 = 0 by integer division, so level -1 gives false.
        if (rawlevel <= (scale * 50) / 100)
        {
            return false;
        }

        return true;
    }

    public static boolean isUnmeteredNetwork(Context context){
        if(context == null) return false;
        // Without the connectivity service the answer is false; otherwise it is true only when the
        // active network is not reported as metered.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) return false;

        return !connectivityManager.isActiveNetworkMetered();
    }

    public static ArrayList<ScanResult2> loadScanResults(Context context, int requestId) {
        String dirPath = context.getFilesDir().getPath() + File.separator + "scanresults";
        File rootDir = new File(dirPath);
        if (!rootDir.exists()) {
            return new ArrayList<>();
        }

        // Uses the same name pattern as saveScanResults, so request 7 reads scanresults/scan_7.
        File file = new File(rootDir, String.format("scan_%s", requestId));
        if (!file.exists()) {
            return new ArrayList<>();
        }

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // The file is deleted only after a successful read, so each saved list is handed out
            // once; a failed read leaves the file in place and returns an empty list.
            ArrayList<ScanResult2> value = (ArrayList<ScanResult2>) ois.readObject();
            file.delete();
            return value;
        } catch (IOException ex) {
            return new ArrayList<>();
        } catch (ClassNotFoundException ex) {
            if (BdUtils.isDebugEnabled()) {
                ex.printStackTrace();
            }
            return new ArrayList<>();
        }
    }


    /**
     * Used for both the accepted and the blocked lists, despite the parameter name; it returns
     * true if mountPoint starts with any entry and false for an empty array.
     */
    private static boolean startsWithAny(String[] mountPointAcceptedPrefixes, String mountPoint) {
        for (String prefix : mountPointAcceptedPrefixes) {
            if (mountPoint.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Save scan results to the files directory so they can be retrieved upon operation complete.
     */
    public static void saveScanResults(Context context, int requestId, ArrayList<ScanResult2> scanResults) {
        // The directory is created on the first save; if mkdirs fails, opening the stream below
        // throws an IOException.
        String dirPath = context.getFilesDir().getPath() + File.separator + "scanresults";
        File rootDir = new File(dirPath);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File file = new File(rootDir, String.format("scan_%s", requestId));
        // Overwrites any earlier file for the same requestId. Write errors are only printed when
        // debug is enabled, so loadScanResults then finds no file, or a broken one, and returns an
        // empty list.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(scanResults);
        } catch (IOException ex) {
            if (BdUtils.isDebugEnabled()) {
                ex.printStackTrace();
            }
        }
    }
}
