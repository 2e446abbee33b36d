/*
 * Keeps a persisted set of excepted URLs, shared through one lazily created instance. URLs are
 * normalized before every lookup or change, a read-write lock guards the set, and each change
 * rewrites the whole set to the "LMB_URL_ALERT_EXCEPTIONS" preferences.
 */
package url.exception;

import android.content.SharedPreferences;

import core.AppContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UrlExceptions {
    private static UrlExceptions instance;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final SharedPreferences preferences;
    private final HashSet<String> exceptedUrls;

    private UrlExceptions(AppContext appContext) {
        this.preferences = appContext.getPreferences("LMB_URL_ALERT_EXCEPTIONS");
        // The stored set is copied into a new HashSet, so the set returned by getStringSet is
        // never modified in place.
        this.exceptedUrls = new HashSet<>(this.preferences.getStringSet("EXCEPTED_URLS", new HashSet<>()));
    }

    /**
     * The first AppContext passed in decides which preferences are used; later arguments are
     * ignored.
     */
    public static synchronized UrlExceptions getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new UrlExceptions(appContext);
        }
        return instance;
    }

    private String normalizeUrl(String str) {
        if (str.startsWith("http://")) {
            str = str.substring("http://".length());
        } else if (str.startsWith("https://")) {
            str = str.substring("https://".length());
        }
        if (str.startsWith("www.")) {
            str = str.substring("www.".length());
        }
        if (str.endsWith("/")) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Callers hold the write lock, so the set cannot change while it is handed to the editor.
     */
    private void saveExceptions() {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putStringSet("EXCEPTED_URLS", this.exceptedUrls);
        edit.apply();
    }

    public void addException(String str) {
        String normalized = normalizeUrl(str);
        // A URL that is already present returns without rewriting preferences; the check releases
        // its read lock before the write lock is taken, because a ReentrantReadWriteLock cannot
        // upgrade a read lock to a write lock.
        if (isExcepted(normalized)) {
            return;
        }
        this.lock.writeLock().lock();
        try {
            this.exceptedUrls.add(normalized);
            saveExceptions();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void clearExceptions() {
        this.lock.writeLock().lock();
        try {
            this.exceptedUrls.clear();
            saveExceptions();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public List<String> getExceptions() {
        this.lock.readLock().lock();
        try {
            // A copy is returned, so callers can iterate it outside the lock.
            return new ArrayList<>(this.exceptedUrls);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public boolean isExcepted(String str) {
        String normalized = normalizeUrl(str);
        this.lock.readLock().lock();
        try {
            return this.exceptedUrls.contains(normalized);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void removeException(String str) {
        String normalized = normalizeUrl(str);
        // A URL that is not present returns early, skipping the write lock and the preference
        // rewrite.
        if (!isExcepted(normalized)) {
            return;
        }
        this.lock.writeLock().lock();
        try {
            this.exceptedUrls.remove(normalized);
            saveExceptions();
        } finally {
            this.lock.writeLock().unlock();
        }
    }
}
