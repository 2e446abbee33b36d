/*
 * Watches a root directory and the mounted external storage volumes with FileEventObserver
 * instances, filters their raw inotify-style event masks, and forwards the surviving events to
 * FileMonitor as SystemEvent objects. startWatching2 first adds one observer per external volume
 * root and then a main observer on watchRoot; watchPath and stopWatchingPath manage additional
 * per-path observers kept in observersByPath. handleEvent drops directory events, repeated access
 * and modify events, unwatched event codes, and files whose extension is not in watchedExtensions.
 * Setup errors are logged and passed to the shared CrashReporter instead of being thrown.
 */
package app.filewatch;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import crash.CrashReporter;
import app.storage.BdUtils;
import app.scan.CallbackNotifier;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class FileEventWatcher {
    private static final String TAG = "c";
    private FileObserver fileObserver;
    /**
     * Holds extension keys such as ".jpg", in lower case with a leading dot, because that is the
     * form FileMonitor normalizes them to and the form handleEvent extracts.
     */
    private final CopyOnWriteArraySet<String> watchedExtensions = new CopyOnWriteArraySet<String>();
    /**
     * Holds library event codes produced by SystemEvent.mapToEventType, not raw FileObserver
     * masks.
     */
    private final CopyOnWriteArraySet<Integer> watchedEventTypes = new CopyOnWriteArraySet<Integer>();

    /**
     * Maps each relative path to the OR of all raw masks seen since that path's last CLOSE_WRITE
     * or CLOSE_NOWRITE. It is keyed by relative path only, so the same relative name under two
     * roots shares one entry.
     */
    private final HashMap<String, Integer> lastEventFlags = new HashMap<String, Integer>();
    private final String watchRoot;
    private final Context context;

    /**
     * Holds the observers for external roots and watchPath targets, keyed by the path they watch;
     * the main watchRoot observer is kept separately in fileObserver.
     */
    private final ConcurrentHashMap<String, FileObserver> observersByPath = new ConcurrentHashMap<String, FileObserver>();

    /**
     * Static, so a single reporter is shared by every watcher instance.
     */
    private static CrashReporter errorReporter;
    public FileEventWatcher(String watchRoot, Context context) {
        this.watchRoot = watchRoot;
        this.context = context;
    }

    void startWatching2() {
        try {

            BdUtils.logInfo(TAG, "started file observer");
            // External volumes are registered first; their failures are caught inside
            // watchExternalStorage, so the main observer below still starts.
            watchExternalStorage();
            fileObserver = new FileEventObserver(watchRoot) {
                @Override
                public void onFileEvent(int event, final String relativePath, final File file) {
                    super.onEvent(event, relativePath);
                    boolean mdidsReading = (event & FileObserver.CREATE) != 0;
                    handleEvent(event, mdidsReading, watchRoot, relativePath, file);

                }
            };
           fileObserver.startWatching();
        }catch (Exception e) {
            BdUtils.logInfo(TAG, Arrays.toString(e.getStackTrace()));
            CallbackNotifier.notifyError(errorReporter, e, "Exception at start checker");
        }
    }

    /**
     * Stops every existing observer whose key starts with path and then adds a fresh one. The
     * match is on the raw string, so watching "/a/b" also stops observers for "/a/b/c" and for
     * "/a/bc".
     */
    public void watchPath(String path) {
        // The keySet iterator of a ConcurrentHashMap tolerates removals made during iteration, so
        // stopWatchingPath can remove entries inside this loop.
        for (String p : observersByPath.keySet()) {
            if (!p.startsWith(path)) {
                continue;
            }
            stopWatchingPath(p);
        }
        // If creating the new observer fails, the error is reported rather than thrown, and the
        // observers removed above stay stopped.
        try {
            addPathObserver(path);
        }catch (Exception e) {
            BdUtils.logInfo(TAG, Arrays.toString(e.getStackTrace()));
           CallbackNotifier.notifyError(errorReporter, e, "");
        }
    }

    /**
     * For a path that was never watched, the lookup returns null and the remove call does nothing.
     */
    public void stopWatchingPath(String path) {
        FileObserver f = observersByPath.get(path);
        if (f != null) {
            f.stopWatching();
        }
        observersByPath.remove(path);
    }

    /**
     * Stops the main observer and every per-path observer and clears the map. The extension and
     * event sets are left unchanged, and FileMonitor replaces or discards the watcher after
     * calling this.
     */
    void stopAll() {
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
            for (FileObserver fileObserver : observersByPath.values()) {
                if (fileObserver == null) {
                    continue;
                }
                fileObserver.stopWatching();
            }
            observersByPath.clear();
    }

    void addExtension(String extension) {
        watchedExtensions.add(extension);
    }

    void addEventType(Integer type){
        watchedEventTypes.add(type);
    }

    void removeEventType(Integer type){
        watchedEventTypes.remove(type);
    }

    void removeExtension(String extension){
        watchedExtensions.remove(extension);
    }

    private void handleEvent(int event, final boolean isHidden, final String rootPath, final String path, final File file) {
        // Events on directories are ignored
        if ((event & 0x40000000) != 0) {
            return;
        }
        Integer lastEventType = lastEventFlags.get(path);
        if (lastEventType == null) {
            lastEventType = 0;
        }
        // The mask is recorded before the duplicate check, so a second identical MODIFY sees the
        // first one: MODIFY stores 0|MODIFY, and a repeat MODIFY finds (MODIFY & MODIFY) != 0 and
        // returns.
        lastEventFlags.put(path, lastEventType | event);
        if ( (event & (FileObserver.ACCESS | FileObserver.MODIFY)) != 0 && (lastEventType & event) != 0) {
            return;
        }
        // Exact comparison means only a pure close mask resets the path. The entry is cleared
        // before the event-type filter, so the reset happens even when close events are not
        // watched.
        if ((event == FileObserver.CLOSE_WRITE) || (event == FileObserver.CLOSE_NOWRITE)) {
            lastEventFlags.remove(path);
        }
        // mapToEventType matches exact single-bit values, so a mask that carries any extra bit
        // maps to -1 and is dropped here.
        int eventType = SystemEvent.mapToEventType(event);
        if (!watchedEventTypes.contains(eventType) || eventType == -1) {
            return;
        }
        String name = file.getName();
        boolean isHid = false;
        // The leading dot is stripped only for extension detection. For example, ".photo.JPG" is
        // hidden with extension ".jpg", while ".bashrc" becomes "bashrc", has no extension and is
        // dropped.
        if (name.startsWith(".")) {
            isHid = true;
            name = name.substring(1);
        }
        int extPosition = name.lastIndexOf(".");
        String extension;
        if(extPosition != -1) {
            extension = name.substring(extPosition).toLowerCase();
        } else {
            extension = "";
        }
        // An empty extension is never reported, even if FileMonitor registered "" as an extension,
        // because of the isEmpty check below.
        if (!watchedExtensions.contains(extension)){
            extension = "";
        }
        final boolean shouldNotfiy = !extension.isEmpty();
        if (!shouldNotfiy) {
            return;
        }
        final SystemEvent systemEvent = new SystemEvent(path, extension, eventType, isHid, rootPath);
        // Delivery is synchronous from this callback, and it runs under FileMonitor's read lock.
        FileMonitor.notifyListeners(systemEvent);
    }

    public static void setErrorReporter(CrashReporter crashReporter) {
        errorReporter = crashReporter;
        // Also forwards the reporter to FileEventObserver, so that the observers and the watcher
        // report through the same reporter.
        FileEventObserver.setErrorReporter(errorReporter);
    }

    /**
     * For each app-specific external files directory, walks up through its parents until a
     * parent's storage state is MEDIA_UNKNOWN and takes the last directory before it as the volume
     * root. For example, if "/storage" reports unknown, then
     * "/storage/card/Android/data/pkg/files" yields "/storage/card". Only mounted or read-only
     * roots are kept. A root that is a string prefix of watchRoot, either raw or after
     * canonicalization, is skipped because the main observer already covers it.
     */
    private HashSet<String> findExternalStorageRoots() {
        final HashSet<String> externalRoots = new HashSet<>();
        if (context == null) {
            return new HashSet<>();
        }
        final File[] files = context.getExternalFilesDirs(null);
        // getExternalFilesDirs can return null entries for volumes that are unavailable; the file
        // != null check leaves rootFile null so those entries are skipped.
        for (File file : files) {
            File rootFile = null;
            if (file != null) {
                File currentFile = file;
                do {
                    final File parent = currentFile.getParentFile();
                    if (parent == null) {
                        break;
                    }
                     String s = Environment.getExternalStorageState(parent);
                    if (s.equals(Environment.MEDIA_UNKNOWN)) {
                        rootFile = currentFile;
                        break;
                    }
                    currentFile = parent;
                } while (currentFile != null);
            }
            if (rootFile != null) {
                final  String s = Environment.getExternalStorageState(rootFile);
                if (s.equals(Environment.MEDIA_MOUNTED) || s.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    final String path = rootFile.getAbsolutePath();
                    if (!watchRoot.startsWith(path) && !isWatchRootWithin(path)) {
                        externalRoots.add(path);
                    }
                }
            }
        }
        return externalRoots;
    }

    private void watchExternalStorage() {
        try {
            HashSet<String> externalRoots = findExternalStorageRoots();
            for (String externalRoot : externalRoots ) {
                if (externalRoot == null) {
                    continue;
                }
            addPathObserver(externalRoot);
            }
        } catch (Exception e) {
            BdUtils.logInfo(TAG,  Arrays.toString(e.getStackTrace()));
            CallbackNotifier.notifyError(errorReporter, e, "");
        }
    }

    /**
     * Compares against the canonical path so that a watchRoot reached through a symbolic link
     * still matches its volume root. It returns false after reporting if canonicalization throws.
     */
    private boolean isWatchRootWithin(final String path) {
        try {
            File wr = new File(watchRoot);
            return wr.getCanonicalPath().startsWith(path);
        } catch(Exception e) {
            BdUtils.logInfo(TAG,  Arrays.toString(e.getStackTrace()));
            CallbackNotifier.notifyError(errorReporter, e, "");
            return false;
        }
    }

    /**
     * Starts an observer for the directory and stores it under that path so that stopWatchingPath
     * and stopAll can stop it; events from this observer carry the path as their rootPath.
     */
    private void addPathObserver(final String externalRoot) {
        final FileObserver f  = new FileEventObserver(externalRoot) {
            @Override
            public void onFileEvent(int event, final String relativePath, final File file) {
                super.onEvent(event, relativePath);
                boolean mdidsReading = (event & FileObserver.CREATE) != 0;
                handleEvent(event, mdidsReading, externalRoot, relativePath, file);
            }
        };
        f.startWatching();
        observersByPath.put(externalRoot, f);
    }
}
