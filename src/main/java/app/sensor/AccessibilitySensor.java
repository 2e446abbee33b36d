/*
 * Ties one MessageEventListener to the shared AccessibilityMonitor while the sensor runs. onCreate
 * starts a new listener and registers it, and onDestroy unregisters it, stops it and drops it. The
 * messageListener field is the state both paths share. A second create with no destroy in between
 * is reported, and the old listener is released first.
 */
package app.sensor;

import accessibility.AccessibilityMonitor;
import social.MessageEventListener;
import core.AppContext;
import reporting.ErrorReporter;

public class AccessibilitySensor extends BaseSensor {

    private final AccessibilityMonitor listenerRegistry = AccessibilityMonitor.getInstance();

    private MessageEventListener messageListener = null;

    private static AccessibilitySensor instance;


    /**
     * Needs a non-null messageListener, since it calls stop on it directly.
     */
    private void releaseAccessibility() {
        listenerRegistry.unregisterListener2(messageListener);
        messageListener.stop();
        messageListener = null;

    }

    private AccessibilitySensor(boolean permitted) {
        super(permitted, new String[]{"ACCESSIBILITY"});
    }

    /**
     * Creates the shared instance lazily. needsPermission counts only on the first call; later
     * calls return the existing sensor unchanged.
     */
    public static synchronized AccessibilitySensor getInstance(boolean needsPermission) {
        if (instance == null) {
            instance = new AccessibilitySensor(needsPermission);
        }

        return instance;
    }



    private void registerAccessibility(AppContext context) {
        if (messageListener != null) {

            ErrorReporter.getInstance().report(new Exception("Tried to register accessibility service twice in a row"));
            releaseAccessibility();
        }
        messageListener = new MessageEventListener();
        messageListener.start(context);
        listenerRegistry.registerListener2(messageListener);
    }

    @Override
    public void onDestroy(AppContext context) {

        releaseAccessibility();

    }

    @Override
    public synchronized void onCreate(AppContext context) {

        registerAccessibility(context);
    }
}
