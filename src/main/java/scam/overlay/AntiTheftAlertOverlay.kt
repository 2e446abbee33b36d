package scam.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color.parseColor
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lantavia.evrovio.model.settings.feature.antitheft.AntiTheftAlertAlarmOverlaySettings

/**
 * Builds the view of the anti-theft alarm overlay from the alarm's message and the overlay
 * settings: title with its icon, the message, and one button that calls onButtonPressed. While the
 * alarm sound plays the stop-alert text and button are shown, else the OK button.
 */
object AntiTheftAlertOverlay {

    @SuppressLint("DiscouragedApi")
    fun createAlertView(
        context: Context,
        message: String?,
        playSound: Boolean,
        overlaySettings: AntiTheftAlertAlarmOverlaySettings,
        onButtonPressed: () -> Unit
    ): View {
        val theme = overlaySettings.themeSettings
        val padding = (16 * context.resources.displayMetrics.density).toInt()

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(parseColor(theme.backgroundColor))
                cornerRadius = 8f
            }
        }

        val titleRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val iconId = context.resources.getIdentifier(theme.titleIconResName, theme.titleIconResDefType, context.packageName)
        if (iconId != 0) {
            titleRow.addView(ImageView(context).apply {
                setImageResource(iconId)
                setPadding(0, 0, padding / 2, 0)
            })
        }
        titleRow.addView(TextView(context).apply {
            text = overlaySettings.title
            textSize = 18f
            setTextColor(parseColor(theme.titlesColor))
        })
        root.addView(titleRow)

        if (!message.isNullOrEmpty()) {
            root.addView(messageView(context, message, theme.messagesColor, padding))
        }
        if (playSound) {
            root.addView(messageView(context, overlaySettings.messageStopAlert, theme.messagesColor, padding))
        }

        root.addView(TextView(context).apply {
            text = if (playSound) overlaySettings.positiveStopButtonText else overlaySettings.positiveOkButtonText
            gravity = Gravity.CENTER
            setPadding(padding, padding / 2, padding, padding / 2)
            setTextColor(parseColor(theme.positiveButtonTextColor))
            background = GradientDrawable().apply {
                setColor(parseColor(theme.positiveButtonBackgroundColor))
                cornerRadius = 8f
            }
            setOnClickListener { onButtonPressed() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = padding })

        return root
    }

    private fun messageView(context: Context, text: String, color: String, padding: Int) =
        TextView(context).apply {
            this.text = text
            setTextColor(parseColor(color))
            setPadding(0, padding / 2, 0, 0)
        }
}
