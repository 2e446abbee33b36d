package app.filewatch;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import crash.CrashReporter;

/**
 * A FileObserver over a whole directory tree: one inner observer per directory, created when
 * watching starts and whenever a directory appears, dropped with those below it when it is deleted
 * or moved away. Every event reaches onFileEvent with the absolute path of the file it names and
 * that file; onEvent is only the plain per-event hook.
 */
public abstract class FileEventObserver extends FileObserver {

    private static final int MASK = FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
            | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.DELETE_SELF;
    private static CrashReporter errorReporter;

    private final String root;
    private final Map<String, FileObserver> observers = new HashMap<>();

    public FileEventObserver(String root) {
        super(root, MASK);
        this.root = root;
    }

    public static void setErrorReporter(CrashReporter reporter) {
        errorReporter = reporter;
    }

    public abstract void onFileEvent(int event, String path, File file);

    @Override
    public void onEvent(int event, String path) {
    }

    @Override
    public synchronized void startWatching() {
        addTree(new File(root));
    }

    @Override
    public synchronized void stopWatching() {
        for (FileObserver observer : observers.values()) {
            observer.stopWatching();
        }
        observers.clear();
    }

    private synchronized void addTree(File dir) {
        if (dir == null || !dir.isDirectory() || observers.containsKey(dir.getAbsolutePath())) {
            return;
        }
        try {
            FileObserver observer = new DirObserver(dir);
            observers.put(dir.getAbsolutePath(), observer);
            observer.startWatching();
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && !child.getName().startsWith(".")) {
                        addTree(child);
                    }
                }
            }
        } catch (Exception e) {
            if (errorReporter != null) {
                errorReporter.report(e);
            }
        }
    }

    private synchronized void removeDir(File dir) {
        String path = dir.getAbsolutePath();
        Iterator<Map.Entry<String, FileObserver>> iterator = observers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FileObserver> entry = iterator.next();
            if (entry.getKey().equals(path) || entry.getKey().startsWith(path + File.separator)) {
                entry.getValue().stopWatching();
                iterator.remove();
            }
        }
    }

    private class DirObserver extends FileObserver {
        private final File dir;

        DirObserver(File dir) {
            super(dir.getAbsolutePath(), MASK);
            this.dir = dir;
        }

        @Override
        public void onEvent(int event, String path) {
            try {
                File file = path == null ? dir : new File(dir, path);
                if ((event & FileObserver.DELETE_SELF) != 0) {
                    removeDir(dir);
                } else if ((event & FileObserver.MOVED_FROM) != 0) {
                    removeDir(file);
                } else if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0 && file.isDirectory()) {
                    addTree(file);
                }
                onFileEvent(event & FileObserver.ALL_EVENTS, file.getAbsolutePath(), file);
            } catch (Exception e) {
                if (errorReporter != null) {
                    errorReporter.report(e);
                }
            }
        }
    }
}
