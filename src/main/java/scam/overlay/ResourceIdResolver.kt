package scam.overlay

import android.annotation.SuppressLint
import android.content.Context

/**
 * Resolves the resources the app names in its overlay settings (a resource name and its def type)
 * to ids of this package.
 */
object ResourceIdResolver {

    /**
     * The id of the dialog theme style, or 0 when this package has no such resource; a themed
     * context built with 0 keeps the context's own theme.
     */
    @SuppressLint("DiscouragedApi")
    @JvmStatic
    fun getDialogThemeResId(
        context: Context,
        dialogThemeStyleResName: String,
        dialogThemeStyleResDefType: String,
    ): Int = context.resources.getIdentifier(
        dialogThemeStyleResName, dialogThemeStyleResDefType, context.packageName
    )
}
