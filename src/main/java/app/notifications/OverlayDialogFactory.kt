package app.notifications

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.lantavia.evrovio.model.settings.common.OverlayThemeSettings
import scam.overlay.ResourceIdResolver

class OverlayDialogFactory(private val context: Context) {

    private fun dispatchDismiss(
        onDismissListener: DialogInterface.OnDismissListener,
        dialogInterface: DialogInterface
    ) {
        onDismissListener.onDismiss(dialogInterface)
    }

    fun createBuilder(
        contentView: View,
        overlayThemeSettings: OverlayThemeSettings,
        onDismissListener: DialogInterface.OnDismissListener
    ): AlertDialog.Builder {
        val dialogThemeStyleId = ResourceIdResolver.getDialogThemeResId(
            context = context,
            dialogThemeStyleResName = overlayThemeSettings.appCompatDialogThemeStyleResName,
            dialogThemeStyleResDefType = overlayThemeSettings.appCompatDialogThemeStyleResDefType
        )
        // The resolved theme id is applied through a themed context so the dialog picks up the
        // configured AppCompat style.
        val alertDialogBuilder =
            AlertDialog.Builder(ContextThemeWrapper(context, dialogThemeStyleId))
        alertDialogBuilder.setView(contentView)
        alertDialogBuilder.setOnDismissListener { dialog -> dispatchDismiss(onDismissListener, dialog) }
        return alertDialogBuilder
    }

    fun configureDialog(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()

        // If the dialog has no window, it is returned without the transparent background or
        // overlay type.
        dialog.window?.apply {
            setClipToOutline(true)
            setBackgroundDrawableResource(android.R.color.transparent)
        } ?: return dialog
        // From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        val windowType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT

        dialog.window?.setType(windowType)

        return dialog
    }
}
