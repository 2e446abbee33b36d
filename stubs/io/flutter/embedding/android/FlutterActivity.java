// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity (no registry serves
// it). No Dart VM and no view: the activity makes its engine, lets the subclass configure it (register
// plugins), attaches the plugins to itself, passes activity and runtime permission results to them and destroys the engine with
// itself.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        if (!dartExecutor.isExecutingDart()) {
            dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.getActivityControlSurface().detachFromActivity();
        flutterEngine.destroy();
        flutterEngine = null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Where a subclass registers its plugins, as Flutter's generated registrant would. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}
}
