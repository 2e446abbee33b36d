package app.rentevik;

import io.flutter.plugin.common.EventChannel;

/**
 * Each callback gets the bare package name and a sink that was passed to register.
 */
public interface PackageListener {
    void onChanged(String pkgName, EventChannel.EventSink eventSink);
    void onRemoved(String pkgName, EventChannel.EventSink eventSink);
    void onAdded(String pkgName, EventChannel.EventSink eventSink);
    void onReplaced(String pkgName, EventChannel.EventSink eventSink);
}
