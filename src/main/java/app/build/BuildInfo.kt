package app.build

import android.content.pm.ApplicationInfo
import com.lantavia.epaassdk.core.EvroVioProvider

/**
 * Facts about the running build.
 */
object BuildInfo {

    /**
     * True when the app is built debuggable (the manifest's android:debuggable).
     */
    fun isDebugBuild(): Boolean =
        EvroVioProvider.getContext()?.applicationInfo?.let {
            it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } == true
}
