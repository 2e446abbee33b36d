package screen

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView

/**
 * Shows a package's icon on the lock screen (hidden when the package is unknown).
 */
object ScreenProtection {
    @JvmStatic
    fun applyProtection(context: Context, packageName: String?, view: ImageView?) {
        if (view == null) return
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (packageName == null) {
            view.visibility = View.INVISIBLE
            return
        }
        try {
            view.setImageDrawable(context.packageManager.getApplicationIcon(packageName))
            view.visibility = View.VISIBLE
        } catch (e: PackageManager.NameNotFoundException) {
            view.visibility = View.INVISIBLE
        }
    }
}
