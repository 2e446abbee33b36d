/*
 * Immutable record of one filtered file event: relative path, lower-case dotted extension, library
 * event code, hidden flag and the root of the observer that saw it. mapToEventType translates
 * single FileObserver mask bits into the codes that listeners register for.
 */
package app.filewatch;

import android.os.FileObserver;

public class SystemEvent {
    private final String path;
    private final String extension;
    private final int eventType;
    private final boolean hidden;
    private final String rootPath;

    protected SystemEvent(String path, String extension, int eventType, boolean isHidden, String rootPath) {
        this.path = path;
        this.extension = extension;
        this.eventType = eventType;
        this.hidden = isHidden;
        this.rootPath = rootPath;
    }
    /**
     * Matches exact single-bit constants only, so a combined mask or an unlisted bit returns -1,
     * which handleEvent drops. For example, CLOSE_WRITE maps to 700, one of the default listener
     * codes, while ATTRIB maps to 0.
     */
    static int mapToEventType(int type) {
        switch (type) {
            case FileObserver.MODIFY:
                return 200;
            case FileObserver.ATTRIB:
                return 0;
            case FileObserver.CLOSE_WRITE:
                return 700;
            case FileObserver.CLOSE_NOWRITE:
                return 600;
            case FileObserver.OPEN:
                return 800;
            case FileObserver.MOVED_FROM:
                return 400;
            case FileObserver.MOVED_TO:
                return 500;
            case FileObserver.CREATE:
                return 100;
            case FileObserver.DELETE:
                return 900;
            case FileObserver.MOVE_SELF:
                return 300;
            default:
                return -1;
        }
    }

    public int getEventType(){
        return eventType;
    }

    public String getExtension() {
        return extension;
    }

    public String getPath() {
        return path;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The hidden flag and the root path are not included in this text.
     */
    @Override
    public String toString() {
        return "BDFileSystemEvent{" +
                "eventType=" + eventType +
                ", path=" + path +
                ", extension=" + extension +
                '}';
    }
}
