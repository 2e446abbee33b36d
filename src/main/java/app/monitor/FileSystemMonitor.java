/*
 * Reports file activity on external storage as LMB_FS_SDCARD events. start2 registers this monitor
 * with FileMonitor, which is given getEvents and getExtensions and calls onEvent. onEvent only
 * enqueues into FileEventProcessor, whose worker runs handleFileEvent to build the event and send
 * it. Type 800 events on .apk or .APK files are also remembered with their elapsed-realtime time
 * for getLastApkEvent.
 */
package app.monitor;

import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import accessibility.WindowHistory;
import core.AppContext;
import reporting.ErrorReporter;
import app.filewatch.FileEventListener;
import app.filewatch.FileMonitor;
import app.filewatch.SystemEvent;
import app.lambada.TaskQueue;
import event.Event2;
import event.EventKey;
import event.EventType;

public class FileSystemMonitor extends BaseMonitor implements FileEventListener {
    private static FileSystemMonitor instance;
    private static String[] permissions;
    private final FileEventProcessor fileProcessor;
    /**
     * Path and SystemClock.elapsedRealtime() of the latest matching APK event; null until one
     * arrives, and replaced by each later one.
     */
    private Pair<String, Long> lastApkEvent = null;
    private String mountPoint;

    private class FileEventProcessor extends TaskQueue<SystemEvent> {
        FileEventProcessor() {
            super(null, "FileSystemEventProcessor", false, 30000, 30);
        }

        @Override
        public void processItem(AppContext context, SystemEvent item) {
            FileSystemMonitor.this.handleFileEvent(item);
        }
    }

    static {
        // Below API level 30 the monitor needs READ_EXTERNAL_STORAGE, from 30 on
        // MANAGE_EXTERNAL_STORAGE; the array is passed to the base constructor.
        if (Build.VERSION.SDK_INT < 30)
            permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        else
            permissions = new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"};
    }

    private FileSystemMonitor() {
        super(new HashSet(Collections.singletonList(EventType.LMB_FS_SDCARD)), permissions);
        fileProcessor = new FileEventProcessor();
    }

    public static synchronized FileSystemMonitor getInstance() {
        if (instance == null)
            instance = new FileSystemMonitor();
        return instance;
    }

    private void handleFileEvent(SystemEvent event) {
        // Only the exact extensions .apk and .APK match; a mixed-case name such as .Apk does not.
        if (event.getEventType() == 800 && (".apk".equals(event.getExtension()) || ".APK".equals(event.getExtension()))) {
            this.lastApkEvent = new Pair(event.getPath(), SystemClock.elapsedRealtime());
        }
        // Every queued event is sent, whether or not it is an APK; mountPoint is null if start2
        // failed before reading it.
        sendEvent(new Event2(EventType.LMB_FS_SDCARD).put(EventKey.STRING_MOUNT_POINT, this.mountPoint)
                .put(EventKey.STRING_FILE_PATH, event.getPath()).put(EventKey.STRING_FILE_EXTENSION, event.getExtension())
                .put(EventKey.STRING_FOREGROUND_PACKAGE, WindowHistory.getInstance().getCurrentPackage())
                .put(EventKey.INTEGER_FILE_EVENT, event.getEventType()));
    }

    public Pair<String, Long> getLastApkEvent() {
        return this.lastApkEvent;
    }

    @Override
    public Set<Integer> getEvents() {
        // A new set is built, so adding 800 leaves DEFAULT_EVENT_TYPES unchanged.
        var ops = new HashSet<Integer>(FileEventListener.DEFAULT_EVENT_TYPES);
        ops.add(800);
        return ops;
    }

    @Override
    public List<String> getExtensions() {
        return Arrays.asList(".apk", ".APK", ".exe", ".dex", ".part", ".so");
    }

    @Override
    public void onEvent(SystemEvent event) {
        this.fileProcessor.enqueue(event);
    }

    @Override
    public void stop(AppContext context) {
        FileMonitor.removeListener(this);
        this.fileProcessor.stopWorker();
    }

    @Override
    public void start2(AppContext context) {
        // Failures are reported, not thrown, so start2 returns normally and refresh still marks
        // the monitor created.
        try {
            FileMonitor.addListener(this, context);
            this.mountPoint = FileMonitor.getExternalStoragePath();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }
}
