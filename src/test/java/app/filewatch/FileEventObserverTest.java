package app.filewatch;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileEventObserverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDirectoryMadeWhereAWatchedOneWasMovedAwayIsWatchedAnew() throws Exception {
        File root = folder.getRoot();
        File sub = new File(root, "sub");
        File inner = new File(sub, "inner");
        assertTrue(inner.mkdirs());
        FileEventObserver observer = new FileEventObserver(root.getAbsolutePath()) {
            @Override
            public void onFileEvent(int event, String path, File file) {
            }
        };
        observer.startWatching();
        Map<String, FileObserver> observers = ReflectionHelpers.getField(observer, "observers");
        FileObserver oldSub = observers.get(sub.getAbsolutePath());
        FileObserver oldInner = observers.get(inner.getAbsolutePath());

        assertTrue(sub.renameTo(new File(root, "moved")));
        assertTrue(inner.mkdirs());
        FileObserver rootObserver = observers.get(root.getAbsolutePath());
        rootObserver.onEvent(FileObserver.MOVED_FROM, "sub");
        rootObserver.onEvent(FileObserver.MOVED_TO, "moved");
        rootObserver.onEvent(FileObserver.CREATE, "sub");

        assertNotSame(oldSub, observers.get(sub.getAbsolutePath()));
        assertNotSame(oldInner, observers.get(inner.getAbsolutePath()));
        observer.stopWatching();
    }
}
