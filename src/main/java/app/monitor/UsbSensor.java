/*
 * Reports USB device, accessory and port-state broadcasts as events. start opens the
 * SharedPreferences that hold the last reported state and registers a receiver on a dedicated
 * handler thread; stop unregisters it and quits the looper. Device and accessory broadcasts are
 * forwarded straight away, while USB_STATE broadcasts are reduced to a set of boolean flags and
 * reported only when they change, with a 2000 ms debounce against a quick flip of the configured
 * flag.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import core.AppContext;
import reporting.ErrorReporter;
import core.AppInitializer;
import app.platform.Logger;
import event.Event2;
import event.EventKey;
import event.EventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UsbSensor extends BaseMonitor {
    /**
     * The boolean extras copied from a USB_STATE broadcast; any other extra is ignored.
     */
    final Set<EventKey> usbStateKeys;
    private final ErrorReporter crashReporter;
    private final Logger logger;
    private final String tag;
    private final long usbDebounceMs;
    private SharedPreferences preferences;
    private UsbReceiver usbReceiver;
    private Looper looper;
    /**
     * The last reported state with its configured flag inverted, used to drop a quick configured
     * toggle; null when the last reported state had no configured extra.
     */
    private Event2 lastConfigState;
    private static UsbSensor instance;

    public static synchronized UsbSensor getInstance() {
        if (instance == null) {
            instance = new UsbSensor();
        }

        return instance;
    }

    private UsbSensor() {
        super(new HashSet<>(Arrays.asList(new EventType[]{EventType.LMB_USB_DEVICE, EventType.LMB_USB_ACCESSORY, EventType.LMB_USB_STATE})));
        this.lastConfigState = null;
        // Window in milliseconds within which a state matching lastConfigState is suppressed.
        this.usbDebounceMs = 2000L;
        this.crashReporter = ErrorReporter.getInstance();
        this.logger = Logger.getInstance();
        this.tag = this.logger.getTag(this);
        this.usbStateKeys = new HashSet(Arrays.asList(new EventKey[]{EventKey.BOOLEAN_USB_HOST_CONNECTED, EventKey.BOOLEAN_USB_CONNECTED, EventKey.BOOLEAN_USB_UNLOCKED, EventKey.BOOLEAN_USB_CONFIGURED, EventKey.BOOLEAN_USB_CONFIG_CHANGED, EventKey.BOOLEAN_USB_ADB, EventKey.BOOLEAN_USB_MTP, EventKey.BOOLEAN_USB_CONN_GADGET, EventKey.BOOLEAN_USB_ACCESSORY, EventKey.BOOLEAN_USB_AUDIO_SOURCE, EventKey.BOOLEAN_USB_RNDIS, EventKey.BOOLEAN_USB_PTP, EventKey.BOOLEAN_USB_NCM, EventKey.BOOLEAN_USB_MIDI}));
    }

    @Override
    public void stop(AppContext context) {
        try {
            context.unregisterReceiver(this.usbReceiver);
        } catch (Exception e) {
            this.logger.d(this.tag, "Failed unregistering usbReceiver: " + e.getMessage());
            this.crashReporter.report(e);
        }

        this.usbReceiver = null;
        if (this.looper != null) {
            this.looper.quit();
        }

        this.looper = null;
    }

    @Override
    public synchronized void start(AppContext context) {
        // The USB_STATE hash stored in these preferences outlives the receiver, so a state
        // identical to the last one reported is not resent after a restart.
        this.preferences = context.getPreferences("LAMBADA_USB_STATE_SHARED_PREFERENCES");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_STATE");
        this.usbReceiver = new UsbReceiver();
        HandlerThread handlerThread = new HandlerThread("LAMBADA_UNTRUSTED_WIFI_SENSOR_HANDLER_THREAD");
        handlerThread.start();
        this.looper = handlerThread.getLooper();
        Handler handler = new Handler(this.looper);
        context.registerReceiverOnHandler(this.usbReceiver, filter, (String) null, handler);
    }

    private class UsbReceiver extends BroadcastReceiver {
        private UsbReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppInitializer.ensureInitialized(context);
            AppContext appContext = AppContext.getInstance();
            String action = intent.getAction();
            String productName;
            UsbDevice usb;
            String manufacturer;
            int i;
            // The nested checks send device attach and detach to the outer else, accessory attach
            // and detach to the middle else, and USB_STATE to the innermost branch; any other
            // action does nothing.
            if (!"android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action) && !"android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                if (!"android.hardware.usb.action.USB_ACCESSORY_ATTACHED".equals(action) && !"android.hardware.usb.action.USB_ACCESSORY_DETACHED".equals(action)) {
                    if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                        Event2 eBuilder = new Event2(EventType.LMB_USB_STATE);
                        BaseBundle extras = intent.getExtras();
                        // Without extras there are no flags to read, so the broadcast is dropped.
                        if (extras == null) {
                            return;
                        }

                        Iterator<EventKey> keyIterator = UsbSensor.this.usbStateKeys.iterator();

                        while (keyIterator.hasNext()) {
                            EventKey key = keyIterator.next();
                            Boolean value;

                            // A key whose extra is missing is skipped; an extra that is not a
                            // Boolean throws on the cast, is reported and skipped, so the event
                            // holds only flags present as Boolean values.
                            try {
                                value = (Boolean) extras.get(key.getKey());
                                if (value == null) {
                                    continue;
                                }
                            } catch (Exception e) {
                                UsbSensor.this.crashReporter.report(e);
                                continue;
                            }

                            eBuilder.put2(key, value);
                        }

                        // The state is sent when its hash differs from the stored one (0 if none
                        // yet), unless lastConfigState exists, lies within usbDebounceMs and
                        // isSameAs matches. Example: configured=true is reported, then within 2000
                        // ms the same flags arrive with configured=false; the hash differs, but
                        // the state matches lastConfigState, so nothing is sent.
                        int usbStateHashcode = eBuilder.hashCode();
                        // With no preferences, every USB_STATE is sent and no hash or debounce
                        // state is kept.
                        if (UsbSensor.this.preferences == null) {
                            UsbSensor.this.sendEvent(eBuilder);
                        } else if (usbStateHashcode != UsbSensor.this.preferences.getInt("USB_STATE", 0) && (UsbSensor.this.lastConfigState == null || !UsbSensor.this.lastConfigState.isWithinWindow(eBuilder, UsbSensor.this.usbDebounceMs) || !eBuilder.isSameAs(appContext, UsbSensor.this.lastConfigState))) {
                            // Only states that differ from the last stored one are reported
                            UsbSensor.this.sendEvent(eBuilder);
                            // Stored only for states that were sent, so suppressed states never
                            // replace the hash.
                            UsbSensor.this.preferences.edit().putInt("USB_STATE", usbStateHashcode).apply();
                            String configStateKey = EventKey.BOOLEAN_USB_CONFIGURED.getKey();
                            if (extras.keySet().contains(configStateKey)) {
                                // Keeps the state with the configured flag inverted, so that the
                                // opposite value arriving next within the window is caught by the
                                // check above.
                                UsbSensor.this.lastConfigState = eBuilder.put2(EventKey.BOOLEAN_USB_CONFIGURED, !extras.getBoolean(configStateKey));
                            } else {
                                UsbSensor.this.lastConfigState = null;
                            }
                        }
                    }
                } else {
                    // The accessory's manufacturer and model are sent under the manufacturer and
                    // model keys together with the action; an intent without an accessory extra is
                    // ignored.
                    UsbAccessory accessory = intent.getParcelableExtra("accessory");
                    if (accessory != null) {
                        productName = accessory.getManufacturer();
                        manufacturer = accessory.getModel();
                        UsbSensor.this.sendEvent((new Event2(EventType.LMB_USB_ACCESSORY)).put2(EventKey.STRING_ACTION, action).put2(EventKey.STRING_USB_MANUFACTURER, productName).put2(EventKey.STRING_USB_MODEL, manufacturer));
                    }
                }
            } else {
                usb = intent.getParcelableExtra("device");
                if (usb != null) {
                    manufacturer = usb.getManufacturerName();
                    productName = usb.getProductName();
                    int interfaceCount = usb.getInterfaceCount();

                    // One device event is sent per interface, each carrying that interface's
                    // class; a device with zero interfaces, or an intent without the device extra,
                    // sends nothing.
                    for (i = 0; i < interfaceCount; ++i) {
                        int interfaceType = usb.getInterface(i).getInterfaceClass();
                        UsbSensor.this.sendEvent((new Event2(EventType.LMB_USB_DEVICE)).put2(EventKey.INTEGER_USB_INTERFACE_CLASS, interfaceType).put2(EventKey.STRING_ACTION, action).put2(EventKey.STRING_USB_MANUFACTURER, manufacturer).put2(EventKey.STRING_USB_MODEL, productName));
                    }
                }
            }

        }
    }
}
