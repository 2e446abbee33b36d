// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (no registry serves it).
// No Dart VM: a plain object holding its messenger (the DartExecutor) and its plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.HashSet;
import java.util.Set;

public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private final Set<EngineLifecycleListener> engineLifecycleListeners = new HashSet<>();

    public FlutterEngine(Context context) {
        this.dartExecutor = new DartExecutor();
        this.pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** The plugins of this engine. */
    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** Attaches the plugins to an activity and passes its results on. */
    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.add(listener);
    }

    public void removeEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.remove(listener);
    }

    /** Tells the lifecycle listeners, detaches every plugin and stops the executor. */
    public void destroy() {
        for (EngineLifecycleListener listener : new HashSet<>(engineLifecycleListeners)) {
            listener.onEngineWillDestroy();
        }
        pluginRegistry.destroy();
        dartExecutor.onDetachedFromJNI();
    }

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        default void onEngineWillDestroy() {}
    }
}
