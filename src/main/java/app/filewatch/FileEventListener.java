/*
 * Contract for file-change listeners: each listener names the extensions and event codes it wants
 * and receives the matching SystemEvent objects.
 */
package app.filewatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public interface FileEventListener {
    // Create, moved-to and close-write events
    public static Set<Integer> DEFAULT_EVENT_TYPES = new HashSet<Integer>(
            Arrays.asList(100, 500, 700));

    void onEvent(SystemEvent event);

    /**
     * If this collection is empty, FileMonitor.addListener returns without registering the
     * listener.
     */
    Collection<String> getExtensions() ;

    default Collection<Integer> getEvents(){
        return DEFAULT_EVENT_TYPES;
    }

    /**
     * When this returns false, FileMonitor skips this listener for events on files whose names
     * start with a dot.
     */
    default boolean acceptsHidden() { return true;}

}
