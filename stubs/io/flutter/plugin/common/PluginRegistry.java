// Stand-in for the Flutter embedding's io.flutter.plugin.common.PluginRegistry (no registry serves it):
// only the activity-result and permission-result listeners the code implements.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    /** Gets the activity results; answers true when it consumed the result. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Gets the results of runtime permission requests; answers true when it consumed the result. */
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
