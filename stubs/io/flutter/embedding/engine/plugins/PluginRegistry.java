// Stand-in for the Flutter embedding's io.flutter.embedding.engine.plugins.PluginRegistry (no registry
// serves it): adds plugins to an engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine; a second plugin of the same class is ignored. */
    void add(FlutterPlugin plugin);
}
