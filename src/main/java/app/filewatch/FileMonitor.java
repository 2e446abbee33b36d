/*
 * Process-wide static registry that connects FileEventListener objects to one shared
 * FileEventWatcher. addListener creates and starts the watcher on first use and indexes the
 * listener by normalized extension and by event code, pushing those keys into the watcher's filter
 * sets. removeListener undoes this and tears the watcher down once no extension keys remain. The
 * watcher calls notifyListeners for each filtered event, which dispatches to listeners registered
 * for both the event's extension and its code. observerLock serializes creating, restarting and
 * clearing the watcher, while listenersLock keeps dispatch out while the maps change.
 */
package app.filewatch;

import android.content.Context;
import android.os.Environment;
import crash.CrashReporter;
import app.storage.BdUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileMonitor {
    private static final String TAG = "a";

    private static final ReentrantReadWriteLock listenersLock = new ReentrantReadWriteLock();
    private static final ReentrantLock observerLock = new ReentrantLock();
    private static FileEventWatcher observer;
    private static Context appContext;
    /**
     * Computed once when the class loads and stays null if canonicalization throws; every watcher
     * is rooted here.
     */
    private static String externalStoragePath;

    /**
     * Keys are normalized extensions such as ".png"; each value is the set of listeners registered
     * for that extension.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArraySet<FileEventListener>> listenersByPath = new ConcurrentHashMap<>();
    /**
     * Keys are event codes in the form mapToEventType returns; notifyListeners checks these as a
     * second filter after the extension.
     */
    private static final ConcurrentHashMap<Integer, CopyOnWriteArraySet<FileEventListener>> listenersByEventType = new ConcurrentHashMap<>();

    static {
        try {
            externalStoragePath = Environment.getExternalStorageDirectory().getCanonicalFile().getAbsolutePath();
        } catch (IOException e) {
            BdUtils.logInfo(TAG, Arrays.toString(e.getStackTrace()));
        }
    }

    private static CrashReporter errorReporter;


    public static String getExternalStoragePath() {
        return externalStoragePath;
    }

    public static void setErrorReporter(CrashReporter crashReporter) {
        errorReporter = crashReporter;
        FileEventWatcher.setErrorReporter(errorReporter);
    }

    /**
     * The first non-null context fixes appContext for the life of the process. If a watcher
     * already exists, it was built without a context and so without external volumes, and
     * restartObservers rebuilds it now that volumes can be found. A listener with no extensions or
     * no events is ignored, but its context is still kept.
     */
    public static void addListener(final FileEventListener listener, final Context context) {
        boolean newContext = false;
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
            newContext = true;
        }
        final Collection<String> extensions = listener.getExtensions();
        final Collection<Integer> eventTypes = listener.getEvents();
        if (extensions.size() == 0 || eventTypes.size() == 0) {
            return;
        }
        observerLock.lock();
        try {
            // The watcher starts before this listener's keys are registered, so events that arrive
            // in between are filtered against the earlier sets.
            if (observer == null) {
                observer = new FileEventWatcher(externalStoragePath, appContext);
                observer.startWatching2();
            } else if (newContext) {
                restartObservers();
            }
            registerExtensions(listener, extensions);
            registerEventTypes(listener, eventTypes);
        } finally {
            observerLock.unlock();
        }
    }

    public static void startWatchingPath(String path) {
        // Reading the field once into a local keeps a concurrent removeListener from nulling it
        // between the check and the call; before the first listener this does nothing.
        FileEventWatcher current = observer;
        if (current != null) {
            current.watchPath(path);
        }
    }

    public static void stopWatchingPath(String path) {
        FileEventWatcher current = observer;
        if (current != null) {
            current.stopWatchingPath(path);
        }
    }

    public static void removeListener(final FileEventListener listener) {
        // Takes observerLock before the write lock, the same order addListener uses through
        // putListener; keeping this order avoids a lock-order deadlock.
        observerLock.lock();
        listenersLock.writeLock().lock();
        try {
            if (observer == null) {
                return;
            }
            removeListenerFromMap(listener, listenersByPath);
            removeListenerFromMap(listener, listenersByEventType);
            // Teardown depends only on the extension map: once no listener holds any extension,
            // the watcher is stopped and dropped, and the next addListener builds a new one.
            if (listenersByPath.isEmpty()) {
                observer.stopAll();
                observer = null;
            }
        } finally {
            listenersLock.writeLock().unlock();
            observerLock.unlock();
        }
    }


    /**
     * Called after the extension has already matched, so only the hidden-file rule and the
     * event-code registration remain to be checked.
     */
    private static boolean matchesListener(int eventType, final FileEventListener listener, boolean isHidden) {
        if (isHidden && !listener.acceptsHidden()) {
            return false;
        }
        CopyOnWriteArraySet<FileEventListener> listeners = listenersByEventType.get(eventType);
        if (listeners == null || listeners.size() == 0 ) {
            return false;
        }
        return listeners.contains(listener);
    }

    static void notifyListeners(final SystemEvent event) {
        final String extension = event.getExtension();
        int eventType = event.getEventType();
        boolean isHidden = event.isHidden();
        if (extension == null) {
            return;
        }
        // Listeners run while the read lock is held, and ReentrantReadWriteLock cannot upgrade a
        // read lock to a write lock, so onEvent must not call addListener or removeListener on the
        // same thread.
        listenersLock.readLock().lock();
        try {
            CopyOnWriteArraySet<FileEventListener> listeners = listenersByPath.get(extension);
            if (listeners == null || listeners.size() == 0) {
                BdUtils.logInfo(TAG, String.format(" There are no listeners for %s extension", extension));
                return;
            }
            for (FileEventListener listener : listeners) {
                if (!matchesListener(eventType, listener, isHidden)) {
                    continue;
                }
                listener.onEvent(event);
            }
        } finally {
            listenersLock.readLock().unlock();
        }
    }

    private static void registerEventTypes(final FileEventListener listener, final Collection<Integer> eventTypes) {
        for (Integer eventType : eventTypes) {
            observer.addEventType(eventType);
            putListener(eventType, listener, listenersByEventType);
        }
    }

    private static void registerExtensions(final FileEventListener listener, final Collection<String> extensions) {
        for (String extension : extensions) {
            if (extension == null) {
                continue;
            }
            // Normalization makes "JPG" and ".Jpg" both become ".jpg", which matches the
            // lower-case, dotted form handleEvent produces.
            String normalized = normalizeExtension(extension);
            observer.addExtension(normalized);
            putListener(normalized, listener, listenersByPath);
        }
    }

    /**
     * The write lock makes get-then-put atomic, so two registrations for the same key cannot each
     * create their own set and lose one listener.
     */
    private static <T> void putListener(T o, final FileEventListener listener,
                                        final ConcurrentHashMap<T, CopyOnWriteArraySet<FileEventListener>> map) {
        listenersLock.writeLock().lock();
        try {
            CopyOnWriteArraySet<FileEventListener> listenerSet = map.get(o);
            if (listenerSet == null || listenerSet.size() == 0) {
                listenerSet = new CopyOnWriteArraySet<>();
                listenerSet.add(listener);
                map.put(o, listenerSet);
            } else {
                listenerSet.add(listener);
            }
        } finally {
            listenersLock.writeLock().unlock();
        }
    }
    /**
     * Callers must hold the write lock. A set left empty is removed from the map, and its key is
     * removed from the watcher's filter; the key's type selects the filter, with Integer meaning
     * event codes and anything else meaning extensions.
     */
    private static <T> void removeListenerFromMap(FileEventListener listener, ConcurrentHashMap<T, CopyOnWriteArraySet<FileEventListener>> map) {
        for (Map.Entry<T, CopyOnWriteArraySet<FileEventListener>> entry : map.entrySet()) {
            CopyOnWriteArraySet<FileEventListener> listenerSet = entry.getValue();
            listenerSet.remove(listener);
            if (listenerSet.size() == 0) {
                T key = entry.getKey();
                if (key instanceof Integer) {
                    observer.removeEventType((Integer) key);
                } else {
                    observer.removeExtension((String) key);
                }
                map.remove(key);
            }
        }
    }

    /**
     * Lower-cases the extension and adds a missing leading dot, so "png" becomes ".png"; an empty
     * string stays empty.
     */
    private static String normalizeExtension(String extension){
        extension = extension.toLowerCase();
        if (extension.length() != 0 && extension.charAt(0) != '.') {
            extension = String.format(".%s", extension);
        }
        return extension;
    }

    /**
     * Builds a fresh watcher and loads its filter sets from the current map keys before starting
     * it. It does nothing until a context is known. ReentrantLock is reentrant, so addListener can
     * call this while already holding observerLock.
     */
    public static void restartObservers(){
        if (appContext == null) {
            return;
        }
        observerLock.lock();
        try{
            if (observer != null) {
                observer.stopAll();
            }
            observer = new FileEventWatcher(externalStoragePath, appContext);
            for (String extension : listenersByPath.keySet()) {
                observer.addExtension(extension);
            }
            for (Integer integer : listenersByEventType.keySet()) {
                observer.addEventType(integer);
            }
            observer.startWatching2();
        }finally {
            observerLock.unlock();
        }
    }
}
