package app.rentevik;

import Ia.c_2;

/**
 * Each callback gets the bare package name and a sink that was passed to register.
 */
public interface PackageListener {
    void onChanged(String pkgName, c_2.b_2 eventSink);
    void onRemoved(String pkgName, c_2.b_2 eventSink);
    void onAdded(String pkgName, c_2.b_2 eventSink);
    void onReplaced(String pkgName, c_2.b_2 eventSink);
}
