package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.cloud.CloudQueryClient;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.scan2.BackgroundTask;
import com.lantavia.scanner.server.DebugLog;
import com.lantavia.scanner.server.PackageEntry;
import app.scan2.ScanResult2;
import app.storage.BdUtils;
import app.storage.HashUtils;

import com.lantavia.scanner.Scanner;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchScanTask extends BackgroundTask<Void, Object, List<ScanResult2>>
{
    private final static String TAG = Scanner.class.getSimpleName();

    private final Context context;
    private BDScanService.ScanCallback listener;
    private String deviceId;
    private int scanMode;
    private List<String> pendingPackages = null;
    private int packageCount = -1;
    private int progressRate;
    private long lastProgressTime = 0l;
    private ScanCacheWriter cache;
    private PackageManager packageManager = null;

    private static void fillResult(JSONObject json, ScanResult2 result)
    {
        if ( result == null || json == null ) return;

        int returnCode = getStatusCode( json );
        switch ( returnCode )
        {
            case 0:
                //doNothing
                break;
            case 1:
            case 2:
            case 4:
            case 8:
                // Only these codes carry a status message; for any other code statusMessage is
                // left as it is.
                result.threatName = json.optString("status_message", null);
                break;
            default:
                //doNothing
                break;
        }
        result.resultCode = returnCode;
        result.shouldSend = json.optInt( "snd", 0 ) == 1;
    }

    /**
     * Read the server's status code and translate it; -307 if it is missing.
     */
    private static int getStatusCode(JSONObject json)
    {
        // -307 is also what handleResponse reports when a response cannot be parsed.
        int statusCode = -307;
        try
        {
            statusCode = ScanUtils.mapResultCode(json.getInt("status_code"));
        }
        catch ( JSONException ignore )
        {
        }
        return statusCode;
    }

    protected ArrayList<String> getUserInstalledPackages ()
    {
        ArrayList<String> packages = new ArrayList<>();
        List<ApplicationInfo> installedApps;
        installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app: installedApps) {
            // FLAG_SYSTEM has the value 1, so comparing the masked value with 1 is the same as
            // comparing with FLAG_SYSTEM.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }
            packages.add(app.packageName);
        }
        return packages;

    }

    BatchScanTask( Context context_, ScanRequest request, BDScanService.ScanCallback listener_ )
    {
        context = context_;
        listener = listener_;
        scanMode = request.scanType;
        packageManager = context.getPackageManager();
        pendingPackages = new ArrayList<>();
        ArrayList<String> target;
        target = request.target;
        if (target != null) {
            pendingPackages.addAll( target );
        }
        progressRate = 5;
        cache = new ScanCacheWriter();
        deviceId = BdUtils.getDeviceId( context, Boolean.TRUE ).toLowerCase( Locale.ENGLISH );
        if (BdUtils.DEBUG)
            DebugLog.init(context);
    }

    @Override
    protected List<ScanResult2> doInBackground( Void... params )
    {
        List<ScanResult2> failedResult;
        List<ScanResult2> scanResult = null;

        // storage scan while the storage mount state is 3
        if (scanMode == 4 &&
                (com.lantavia.scanner.ScanUtils.getStorageMountState() == 3))  {
            failedResult = new ArrayList<>();
            ScanResult2 result = new ScanResult2();
            result.resultCode = -310;

            failedResult.add(result);

            return failedResult;
        }

        switch (scanMode) {
            // installed user packages
            case 3:
                pendingPackages.addAll(getUserInstalledPackages());
                break;
            // installed user packages and storage
            case 5:
                pendingPackages.addAll(getUserInstalledPackages());
                if ( com.lantavia.scanner.ScanUtils.hasStoragePermission( context ) )
                    pendingPackages.addAll(com.lantavia.scanner.ScanUtils.getExternalStoragePaths());
                else {
                    BdUtils.PermissionBroadcaster.broadcastPermissionStatus(context, android.Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                }
                break;
            // storage
            case 4:
                if ( com.lantavia.scanner.ScanUtils.hasStoragePermission( context ) )
                    pendingPackages.addAll(com.lantavia.scanner.ScanUtils.getExternalStoragePaths());
                else {
                    scanResult = new ArrayList<>();
                    BdUtils.PermissionBroadcaster.broadcastPermissionStatus(context, android.Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                    ScanResult2 sr2 = new ScanResult2();
                    sr2.resultCode = -318;

                    scanResult.add(sr2);

                    return scanResult;
                }
                break;
        }

        // Any other scan mode scans only the targets given in the request.
        scanResult = scanPackages( pendingPackages );

        return scanResult;
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        if (progress == null || listener == null) {
            return;
        }

        int code = (int) progress[0];
        String packageID = (String) progress[1];

        // count of all packages
        int packages = Math.max(packageCount == -1 ? 1 : packageCount, 1);

        // count of packages in one batch
        final int packagesPerBatch = 300;

        // current scanning progress on bar
        float itemProgress = (float)progress[2];

        // current batch
        int batch = (int) progress[3];

        // count of batches
        int batches = (int) Math.ceil(packages / ((float)packagesPerBatch));

        // total progress regarding all batches
        int totalProgress = Math.round((itemProgress + batch) / ((float)batches) * 100.0f);

        BdUtils.logInfo("scan progress", "packages=" + packages +
                ", batch=" + batch + "/" + batches +
                ", total=" + totalProgress);

        // index of first package in current batch
        int startIndex = (batch != 0 ? batch - 1 : 0) * packagesPerBatch;

        // index of current package
        int currentIndex = startIndex + (int) (itemProgress * (packages % packagesPerBatch));

        listener.setScanCounts( currentIndex, packages );

        // progress of code 3 is always reported, other codes at most progressRate times per second
        if ( code != 3 && progressRate != 0 )
        {
            long now = org.joda.time.DateTimeUtils.currentTimeMillis();
            // With progressRate 5 the gap is 1000 / 5 = 200 ms; a progressRate of 0 skips this
            // branch, so every update is sent.
            if ( now - lastProgressTime >= 1000 / progressRate )
            {
                listener.onProgress( code, packageID, totalProgress );
                lastProgressTime = now;
            }
        }
        else
        {
            listener.onProgress( code, packageID, totalProgress );
        }
    }

    @Override
    protected void onPostExecute( List<ScanResult2> result )
    {
        if ( !isCancelled() && listener != null )
        {
            // The copy passes the listener its own list; it expects result to be non-null, which
            // holds because a null result only comes from a cancel, and isCancelled() is checked
            // first.
            ArrayList<ScanResult2> deliveryResult = new ArrayList<>( result );
            listener.onResultsReady( deliveryResult );
        }

        if (BdUtils.DEBUG) {
            if (result != null) {
                Calendar timestamp = Calendar.getInstance();
                String dateStr = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(timestamp.getTime());
                for (ScanResult2 sr : result) {
                    String statusMsg = sr.threatName;
                    if (statusMsg == null) {
                        if (sr.resultCode == 0)
                            statusMsg = "clean";
                        else
                            statusMsg = "none";
                    }
                    DebugLog.write(dateStr + "\t" +
                            ((sr.md5 == null || sr.md5.equals(
                                    "digesterror") ? "\t-N/A-\t" : sr.md5)) + "\t" +
                            statusMsg + "(" +
                            ScanUtils.describeError(sr.resultCode) + ")\t" +
                            sr.packageName);
                }
            }
            DebugLog.write("STOP");
        }

        BdUtils.logInfo("LOG_JOHNNY", "AM TERMINAT");
        // Unlike the block above, this call does not check the listener for null.
        listener.onFinished();
    }

    @Override
    protected void onCancelled()
    {
        if ( listener != null ) {
            ArrayList<ScanResult2> result = new ArrayList<>();
            ScanResult2 cancelScan = new ScanResult2();
            cancelScan.resultCode = -308;
            result.add(cancelScan);
            listener.onResultsReady(result);
            listener.onFinished();
        }
    }

    /**
     * Extract package information for the specified list of package names.
     */
    @SuppressLint("InlinedApi")
    private List<PackageEntry> buildPackageEntries(List<String> packageList) {
        List<PackageEntry> packageEntryList = new ArrayList<>();
        List<File> diskFileList = new ArrayList<>();

        for (int i = 0; i < packageList.size(); ++i) {
            // check if we need to exit early because the task was canceled
            if (isCancelled()) {
                return null;
            }

            // get the name or path of the package
            String packageNameOrPath = packageList.get(i);

            PackageEntry packageEntry = new PackageEntry();

            // check if this is a package name or a filesystem path
            // name candidates are treated as package names
            // path candidates are treated as file system paths
            if (packageNameOrPath.contains(File.separator)) {
                if (!com.lantavia.scanner.ScanUtils.hasStoragePermission(context)) {
                    BdUtils.PermissionBroadcaster.broadcastPermissionStatus(context, android.Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                }

                // this is a path of an APK file
                packageEntry.installed = false;

                // check if path exists
                File fileCandidate = new File(packageNameOrPath);

                if (!fileCandidate.exists()) {
                    // file not found
                    packageEntry.statusCode = -305;
                    packageEntry.name = packageNameOrPath;
                } else {
                    if (!fileCandidate.isFile()) {
                        // path points to a directory
                        diskFileList.add(fileCandidate);
                        // Skipping the add also skips ++packageCount, so directories never count
                        // as packages themselves; only the APKs found inside them do.
                        continue;
                    } else {
                        // path points to a file
                        if (!fileCandidate.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                            // skip non-APK file
                            continue;
                        }

                        // APK file selected by path
                        packageEntry.name = packageNameOrPath;
                        packageEntry.apkPath = fileCandidate.getPath();
                    }
                }
            } else {
                // this is a package name
                publishProgress(1, packageNameOrPath, -1.0F, 0);

                // installed package selected by name
                packageEntry.installed = true;
                packageEntry.name = packageNameOrPath;

                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(packageNameOrPath, 0);

                    if (pi == null) {
                        packageEntry.statusCode = -301;
                    } else {
                        packageEntry.apkPath = pi.applicationInfo.sourceDir;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    packageEntry.statusCode = -301;
                }
            }

            packageEntryList.add(packageEntry);
            // packageCount starts at -1, so after n entries it holds n - 1; onProgressUpdate
            // treats -1 as 1 and clamps to at least 1, so a single entry still yields a divisor of
            // 1.
            ++packageCount;
        }

        List<String> diskApkPaths = findApkFiles(diskFileList.toArray(new File[diskFileList.size()]));

        for ( int i = 0; diskApkPaths != null && i < diskApkPaths.size(); ++i )
        {
            // check if we need to exit early because the task was canceled
            if ( isCancelled() )
            {
                return null;
            }

            // get the APK path
            String path = diskApkPaths.get( i );

            PackageEntry packageEntry = new PackageEntry();
            packageEntry.installed = false;
            packageEntry.name = path;
            packageEntry.apkPath = path;
            packageEntryList.add(packageEntry);
            ++packageCount;
        }

        return packageEntryList;
    }

    private List<String> findApkFiles( File[] path )
    {
        if ( path == null )
        {
            return null;
        }

        HashSet<String> apkFiles = new HashSet<>();
        HashSet<String> visitedDirectoryPaths = new HashSet<>();
        Stack<String> pathsToVisit = new Stack<>();

        // Paths whose canonical form cannot be resolved are logged and skipped; the rest of the
        // list is still searched.
        for ( File file : path )
        {
            try
            {
                // Canonical paths make links and relative forms collapse to one key, so a
                // directory reached twice is searched only once.
                pathsToVisit.add( file.getCanonicalPath() );
            }
            catch ( IOException exception )
            {
                BdUtils.logError( TAG, "ScanSDK - Scanner - GetAPKsFromDir: " + exception.toString() );
            }
        }

        // start the recursion
        while ( !pathsToVisit.empty() )
        {
            if ( isCancelled() )
            {
                return null;
            }

            // get the top of the stack of paths to visit
            String currentPath = pathsToVisit.pop();
            visitedDirectoryPaths.add( currentPath );

            File file = new File( currentPath );
            if ( !file.exists() )
            {
                continue;
            }

            // get all children of current file/directory
            File[] children = file.listFiles();
            if ( children == null )
            {
                continue;
            }

            // handle all children
            for ( File child : children )
            {
                try
                {
                    String childPath = child.getCanonicalPath();

                    // we don't scan links to the virtualized sdcard
                    if ( childPath.startsWith( "/storage/emulated/legacy" ) )
                    {
                        continue;
                    }

                    // update progress
                    publishProgress(1, childPath, -1.0F, 0);

                    File childFile = new File(childPath);

                    // check if we need to exit early because the task was canceled
                    if ( isCancelled() )
                    {
                        return null;
                    }

                    if ( !childFile.exists() )
                    {
                        continue;
                    }

                    if ( childFile.isDirectory() )
                    {
                        // if the file is a directory then record it for later visitation
                        if ( !visitedDirectoryPaths.contains( childPath ) && !pathsToVisit.contains( childPath ) )
                        {
                            pathsToVisit.push( childPath );
                        }
                    }
                    else
                    {
                        // if the file is an APK then record it for processing
                        String fileName = childFile.getName().toLowerCase( Locale.ENGLISH );
                        if ( fileName.endsWith( ".apk" ) )
                        {
                            if ( childFile.exists() )
                            {
                                apkFiles.add( childPath );
                            }
                        }
                    }
                }
                catch ( IOException exception )
                {
                    BdUtils.logError( TAG, "ScanSDK - Scanner - GetAPKsFromDir: " + exception.toString() );
                }
            }
        }

        // A HashSet drops duplicate APK paths, so the order of the returned list is not defined.
        return new ArrayList<>( apkFiles );
    }

    /**
     * Cache all packages (and their contents) for use in the first scan request. Returns an error
     * code if the task was canceled or the cache could not be written, -1 if no package was
     * cached, otherwise 0.
     */
    private int cacheFirstRequest(ArrayList<ScanResult2> failedScans, ArrayList<PackageEntry> packageEntries, ScanCacheWriter cache, int batchIndex) {
        // note that the loop below can modify failedScans
        // if a package fails digest verification
        int packagesToScan = packageEntries.size();
        int processedCount = 0;

        for (int i = 0; i < packagesToScan; ++i) {
            // check if we need to exit early because the task was canceled
            if (isCancelled()) {
                return -308;
            }

            PackageEntry packageEntry = packageEntries.get(i);
            ScanResult2 failedScan = new ScanResult2();
            failedScan.packageName = packageEntry.name;
            publishProgress(2,
                    packageEntry.name,
                    ((float) i / (float) packagesToScan * 0.7F),
                    batchIndex);

            // compute digest
            packageEntry.digest = HashUtils.hashFile(packageEntry.apkPath);

            // A digest error on an installed package is not treated as a failure here; the entry
            // is still cached with the error digest.
            if (!packageEntry.installed && packageEntry.digest.equals("digesterror")) {

                // the package digest cannot be computed
                int mountState = com.lantavia.scanner.ScanUtils.getStorageMountState();
                if (mountState == 3) {
                    failedScan.resultCode = -310;
                } else {
                    failedScan.resultCode = -303;
                }

                BdUtils.logInfo("LOG_JOHNNY", failedScan.toString());

                // mark as not cacheable
                packageEntry.statusCode = failedScan.resultCode;

                failedScans.add(failedScan);
                // Nulling keeps index i aligned with the loop bound packagesToScan taken before
                // the loop; removeNulls below then drops the failed entries from the batch.
                packageEntries.set(i, null);
            } else {
                // write the computed digest in cache for use in next request
                if (!cache.writeEntry(1,
                        ScanUtils.wrapRequest(buildRequestJson(context, packageEntry)))) {
                    BdUtils.logError(TAG, "cache write error on first request");
                    return -312;
                }

                ++processedCount;
            }
        }

        // some packages failed digest verification
        // remove the failed packages from current batch
        removeNulls(packageEntries);

        // no packages in current batch
        if (processedCount <= 0) {
            // -1 is not an error code; scanBatch reads it as "nothing left in this batch".
            return -1; // actually means "go to next batch"
        }

        // Request 1 is closed only when at least one entry was written.
        if (!cache.closeArray(1)) {
            BdUtils.logError(TAG, "cache write error on closing first request");
            return -312;
        }

        return 0;
    }

    /**
     * Cache the information for all packages waiting for the second scan request. Returns
     * an error code if it fails, -1 if no package was cached, else 0.
     */
    private int cacheSecondRequest( ArrayList<ScanResult2> failedScans, ArrayList<PackageEntry> packageEntryList, ScanCacheWriter cache, int batchIndex )
    {
        int packagesToScan = packageEntryList.size();
        int processedPackages = 0;

        for ( int i = 0; i < packagesToScan; ++i )
        {
            // check if we need to exit early because the task was canceled
            if ( isCancelled() )
            {
                return -308;
            }

            PackageEntry packageEntry = packageEntryList.get( i );

            // only entries the first answer marked with 100 go into the second request
            if ( 100 != packageEntry.statusCode )
            {
                continue;
            }

            publishProgress( 3, null,
                    i * 0.1F / packagesToScan + 0.8F,
                    batchIndex );

            if ( attachCachedResult( packageEntry ) )
            {
                if ( !cache.writeEntry( 2, ScanUtils.wrapRequest( packageEntry.info ) ) )
                {
                    BdUtils.logError( TAG, "cache write error on second request" );

                    // write error
                    return -312;
                }

                ++processedPackages;
            }
            else {
                ScanResult2 failedResult = new ScanResult2();
                failedResult.packageName = packageEntry.name;
                failedResult.resultCode = -303;
                failedResult.md5 = packageEntry.digest;
                failedScans.add(failedResult);
                // Same rule as in cacheFirstRequest: null the slot during the loop and compact
                // afterwards, so later indexes stay valid.
                packageEntryList.set(i, null);
            }
        }

        // remove the failed packages from current batch
        removeNulls( packageEntryList );

        // only send second batch if at least one package is scanned
        if ( processedPackages <= 0 )
        {
            // cache contains no package for the second request
            return -1;
        }

        if ( !cache.closeArray( 2 ) )
        {
            BdUtils.logError( TAG, "cache write error on closing second request" );

            // write error
            return -312;
        }

        return 0;
    }

    /**
     * Convert the specified HTTP answer to scan results.
     */
    private ArrayList<ScanResult2> handleResponse(HttpResponse response, ArrayList<ScanResult2> failedScans, ArrayList<PackageEntry> packageEntryList) {
        if (response != null) {
            // check status code
            int statusCode = response.getStatusCode();

            // Any status other than 200 is passed on as the result code of every pending entry.
            if (HttpURLConnection.HTTP_OK != statusCode) {
                failPending(failedScans, packageEntryList, statusCode);

                return failedScans;
            }

            // parse answer
            int returnStatusCode;

            if (isCancelled()) {
                returnStatusCode = -308;
            } else {
                // let the cloud scanner module parse the server's
                // answer and handle the result
                if (!parseResponse(response.getPlainTextResponse(), failedScans, packageEntryList)) {
                    returnStatusCode = -307;
                } else {
                    // A null return means the answer was parsed; entries marked 100 stay in the
                    // list for the second request.
                    return null;
                }
            }

            failPending(failedScans, packageEntryList, returnStatusCode);

            return failedScans;
        }

        return null;
    }

    /**
     * Parse the scan request response and update the pending entries as follows:
     * - finished requests are delivered to the listener (and removed from list)
     * - entries answered with 255 are reported as failed (and removed from list)
     * - entries answered with 100 stay in the list with that status
     */
    private boolean parseResponse(String response, ArrayList<ScanResult2> failedScans, ArrayList<PackageEntry> packageEntryList)
    {
        boolean success = false;

        try
        {
            // parse the entire batch result
            JSONArray jsonResultAnswer = new JSONArray(response);
            for (int i = 0; i < jsonResultAnswer.length(); ++i) {

                JSONObject jsonResponse = jsonResultAnswer.getJSONObject(i);
                int statusCode = jsonResponse.getInt("status_code");

                // check if this entry stays pending
                boolean resend = (100 == statusCode)
                        || (255 == statusCode);

                if (resend)
                {
                    PackageEntry entry;

                    if (255 == statusCode) {
                        // An entry answered with 255 is reported as failed and its slot is nulled,
                        // so cacheSecondRequest only sees entries answered with 100.
                        ScanResult2 sr = new ScanResult2();
                        // Entries are matched to answers by position, so the server answer must
                        // list results in the same order as the packages sent; an answer longer
                        // than the list throws IndexOutOfBoundsException, which is not caught
                        // here.
                        PackageEntry pending = packageEntryList.get( i );
                        sr.packageName = pending.name;
                        sr.md5 = pending.digest;
                        sr.resultCode = -307;
                        failedScans.add(sr);
                        packageEntryList.set( i, null );
                        continue;
                    }

                    entry = packageEntryList.get( i );
                    entry.statusCode = statusCode;
                }
                else {
                    // handle the answer by parsing it together with the
                    // information cached in the server and return the result
                    // in the out vector of results
                    ScanResult2 sr = new ScanResult2();
                    // The slot is nulled rather than removed so the indexes of the remaining
                    // answers still line up with the list; removeNulls compacts it only after the
                    // loop.
                    PackageEntry packageEntry = packageEntryList.set(i, null);
                    sr.packageName = packageEntry.name;
                    sr.md5 = packageEntry.digest;

                    fillResult(jsonResponse, sr);

                    listener.onResult(sr);
                    BdUtils.logInfo("LOG_JOHNNY", sr.toString());
                    failedScans.add(sr);
                }
            }

            // remove the entries whose results were delivered
            removeNulls( packageEntryList );

            success = true;
        }
        catch ( JSONException exception )
        {
            String errorMessage = "ScanSDK - Scanner - ParseRequestAnswer: " +
                    Log.getStackTraceString(exception);

            BdUtils.logError(TAG, errorMessage);

            success = false;
        }

        return success;
    }

    /**
     * Mark the specified array as failed with the given error code and clear it.
     */
    private static void failPending(ArrayList<ScanResult2> failedScans, ArrayList<PackageEntry> packageEntryList, int errorCode) {
        for (PackageEntry packageEntry : packageEntryList) {
            if (packageEntry != null) {
                ScanResult2 failedResult = new ScanResult2();
                failedResult.packageName = packageEntry.name;
                failedResult.md5 = packageEntry.digest;
                failedResult.resultCode = errorCode;
                BdUtils.logInfo("LOG_JOHNNY", failedResult.toString());
                failedScans.add(failedResult);
            }
        }

        // Clearing the list makes a later cacheSecondRequest on it return -1.
        packageEntryList.clear();
    }

    /**
     * Remove all null items from the specified list.
     */
    private static void removeNulls( ArrayList<PackageEntry> array )
    {
        Iterator<PackageEntry> iterator = array.iterator();
        while ( iterator.hasNext() )
        {
            PackageEntry item = iterator.next();
            if ( null == item )
            {
                iterator.remove();
            }
        }
    }

    /**
     * Update package info with information from the local JSON cache.
     */
    @SuppressLint("WrongConstant")
    private boolean attachCachedResult(PackageEntry packageEntry) {
        boolean success = false;
        PackageManager pm = context.getPackageManager();
        if (packageEntry != null) {
            try {
                packageEntry.info = PackageAnalyzer.getFilePackageJson(packageEntry.apkPath, packageEntry.digest, packageEntry.installed);
                if (packageEntry.info == null && packageEntry.installed) {
                    packageEntry.info = PackageAnalyzer.getInstalledPackageJson(context.getPackageManager().getPackageInfo(packageEntry.name, PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_ACTIVITIES), packageEntry.digest);
                }

                if (packageEntry.info != null) {
                    if (packageEntry.installed) {
                        // An installed package needs an APK path to build the second request;
                        // without one it is reported as -303.
                        if (packageEntry.apkPath == null) {
                            return false;
                        }
                    }

                    if (BdUtils.isDebugEnabled()) {
                        packageEntry.info.put("_benchmarking", 1);
                    }

                    // These fields go into the info of the second request the same way
                    // buildRequestJson puts them into the first.
                    packageEntry.info.put("d", deviceId);

                    packageEntry.info.put("v", 200);

                    if (packageEntry.installed) {
                        packageEntry.info.putOpt("is", BdUtils.getInstallerPackageName(context, packageEntry.name));

                        packageEntry.info.putOpt("it", ScanUtils.getFirstInstallTime(pm, packageEntry.name));

                        packageEntry.info.putOpt("ut", ScanUtils.getLastUpdateTime(pm, packageEntry.name));
                    }

                    packageEntry.info.putOpt("c", packageEntry.signatures);

                    success = true;
                }
            }
            catch ( JSONException exception )
            {
                BdUtils.logError( TAG, "Exception ERROR: " + Log.getStackTraceString(exception));
                success = false;
            } catch (PackageManager.NameNotFoundException e) {
                BdUtils.logError( TAG, "Exception ERROR: " + Log.getStackTraceString(e));
                success = false;
            }
        }

        return success;
    }

    /**
     * Build the first request JSON object for a package. The JSON format
     * is: { v: 200, d : deviceid, h : digest, l : location, c : signature hashes }
     * plus installer and install/update times for installed packages.
     */
    private JSONObject buildRequestJson(Context context, PackageEntry packageEntry) {
        JSONObject json = new JSONObject();
        PackageManager pm = context.getPackageManager();

        try
        {
            if (BdUtils.isDebugEnabled())
                json.put("_benchmarking", 1);

            json.put("v", 200);

            json.put("d", deviceId);

            json.put("h", packageEntry.digest);

            if ( packageEntry.installed )
            {
                json.put("l", 0);

                json.putOpt("is", BdUtils.getInstallerPackageName(context, packageEntry.name));

                json.putOpt("it", ScanUtils.getFirstInstallTime(pm, packageEntry.name));

                json.putOpt("ut", ScanUtils.getLastUpdateTime(pm, packageEntry.name));
            }
            else {
                // Entries found by path get location 1, or 2 in scan mode 7; installed packages
                // always get 0.
                if (scanMode == 7) {
                    json.put("l", 2);
                } else
                    json.put("l", 1);
            }
            // The signatures are kept on the entry so attachCachedResult can add the same "c"
            // field to the second request.
            packageEntry.signatures = ScanUtils.getSignatureHashes(packageEntry.apkPath);

            json.putOpt("c", packageEntry.signatures);
        }
        catch ( JSONException ignore )
        {
        }
        return json;
    }

    /**
     * Scan the specified batch of files (usually a part of the scan list).
     *
     * @return Null to go on with the next batch, else the results to return.
     */
    private ArrayList<ScanResult2> scanBatch(ArrayList<ScanResult2> failedScans, ArrayList<PackageEntry> currentBatch, int batchIndex) {
        int processingResult;

        ScanCacheWriter cacheWriter = this.cache;

        processingResult = cacheFirstRequest(failedScans, currentBatch, cacheWriter, batchIndex);

        // -1 means every entry in this batch failed digest computation; those failures are already
        // in failedScans, so the scan moves on to the next batch.
        if (-1 == processingResult) {
            return null;
        } else if (0 != processingResult) {
            // write error
            failPending(failedScans, currentBatch, processingResult);

            return failedScans;
        }

        if (isCancelled()) {
            failPending(failedScans, currentBatch, -308);

            return failedScans;
        }

        // Caching takes up to 0.7 of a batch's progress, the first request reaches 0.7, the second
        // stage 0.8 to 0.9.
        publishProgress(3, null, 0.7F, batchIndex);

        HttpClient httpClient = new HttpClient();
        String userAgent = CloudQueryClient.getUserAgent( context );
        httpClient.setUserAgent( userAgent );

        HttpResponse response = httpClient.post(null, cacheWriter.getFirstRequest(), "application/x-multi-json");
        // The return value is ignored; on an HTTP or parse failure failPending has already moved
        // every pending entry into failedScans and cleared the batch, so cacheSecondRequest finds
        // nothing and returns -1.
        handleResponse(response, failedScans, currentBatch);

        processingResult = cacheSecondRequest( failedScans, currentBatch, cacheWriter, batchIndex );

        if (-1 == processingResult) {
            // -1 means no entry needs a second request, which is the normal end of a batch, not an
            // error.
            return null;
        } else if (0 != processingResult) {
            // write error
            failPending(failedScans, currentBatch, processingResult);

            return failedScans;
        }

        // report progress, approximated
        publishProgress(3, null, 0.90000004F, batchIndex);

        response = httpClient.post(null, cacheWriter.getSecondRequest(), "application/x-multi-json");
        // The outcome of the second request is ignored for the same reason; failures are already
        // in failedScans and the method always moves on to the next batch.
        handleResponse(response, failedScans, currentBatch);
        return null;
    }

    /**
     * Scan the list of provided installed package names by splitting it in batches.
     */
    private ArrayList<ScanResult2> scanPackages(List<String> packages) {
        ArrayList<ScanResult2> failedScans = new ArrayList<>();

        List<PackageEntry> allPackages = buildPackageEntries(packages);
        // A null list means the scan was canceled; doInBackground then returns null and
        // onCancelled reports -308.
        if ( allPackages == null )
        {
            // null means that scan was canceled
            // there is no need to return an error code
            return null;
        }

        // no packages to scan
        if (allPackages.isEmpty()) {
            ScanResult2 cleanResult = new ScanResult2();
            cleanResult.resultCode = 0;
            cleanResult.packageName = null;
            cleanResult.threatName = null;
            BdUtils.logInfo("LOG_JOHNNY", cleanResult.toString());
            failedScans.add(cleanResult);
            return failedScans;
        }

        Iterator<PackageEntry> iterator = allPackages.iterator();
        while (iterator.hasNext()) {

            PackageEntry packageEntry = iterator.next();

            // Entries that buildPackageEntries marked with an error (-305 file not found, -301
            // package not found) are reported right away and never sent to the server.
            if (packageEntry.statusCode != 0) {
                iterator.remove();
                ScanResult2 failedScan = new ScanResult2();
                failedScan.packageName = packageEntry.name;
                failedScan.resultCode = packageEntry.statusCode;
                BdUtils.logInfo("LOG_JOHNNY", failedScan.toString());
                failedScans.add(failedScan);
            }
        }

        // check if there is network connectivity
        boolean networkAvailable = BdUtils.isNetworkAvailable( context );

        if ( !networkAvailable )
        {
            Iterator<PackageEntry> it = allPackages.iterator();
            while ( it.hasNext() )
            {
                PackageEntry entry = it.next();

                // remove from list
                it.remove();

                // add to results array
                ScanResult2 failedScan = new ScanResult2();
                failedScan.packageName = entry.name;
                failedScan.resultCode = -102;
                BdUtils.logInfo("LOG_JOHNNY", failedScan.toString());
                failedScans.add(failedScan);
            }
            return failedScans;
        }
        else {
            // adding is done in "batches": in each request go no more than 300 packages
            ArrayList<PackageEntry> currentBatch = new ArrayList<>();
            int maxEntriesPerCache = 300;
            int currentPackage = 0;
            int batchIndex = 0;
            ArrayList<ScanResult2> internalResult;
            while (currentPackage < allPackages.size()) {
                currentBatch.clear();

                // Each batch takes at most 300 entries; for example, 650 entries give batches of
                // 300, 300 and 50 with batchIndex 0, 1 and 2.
                for (int i = 0; i < maxEntriesPerCache && currentPackage < allPackages.size(); ++i, ++currentPackage) {
                    currentBatch.add(allPackages.get(currentPackage));
                }

                // perform scanning on current list
                internalResult = scanBatch(failedScans, currentBatch, batchIndex);

                ++batchIndex;

                // The writer is shared by all batches, so it must be reset before the next batch
                // writes into requests 1 and 2.
                cache.reset();

                // a non-null result ends the scan
                if (internalResult != null) {
                    return internalResult;
                }
            }
        }

        // A cancel during the last batch yields null, so onCancelled reports the cancel instead of
        // partial results.
        return isCancelled() ? null : failedScans;
    }
}
