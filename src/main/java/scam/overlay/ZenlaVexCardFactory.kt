/*
 * Builds the scam-alert card view: it inflates the card layout, paints a rounded background, then
 * fills in the title, source app, link, up to four advice lines and two buttons from the caller's
 * strings and the overlay theme colours. createView is the only entry point. Each private binder
 * looks up its own views in the freshly inflated card, so the binders do not depend on each
 * other's order. Every colour is a theme string passed through parseColor, so a malformed colour
 * string makes createView throw before the card is returned.
 */
package scam.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color.parseColor
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources2.LayoutIds
import app.res.ViewIds
import com.lantavia.evrovio.model.settings.feature.scam_alert.ZenlaVexUrlAlertOverlaySettings

object ZenlaVexCardFactory {

    /**
     * Returns a new view that is not attached to any parent, and the caller decides where to
     * attach it; the two listeners are invoked from the buttons' own click handlers.
     */
    @SuppressLint("DiscouragedApi", "InflateParams")
    fun createView(
        context: Context,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        link: String,
        sourceAppName: String,
        sourceAppIcon: Drawable?,
        scamTypeIconId: Int,
        scamTypeAwareTitle: String,
        scamTypeAwareAdviceItems: List<String>,
        positiveButtonClickListener: View.OnClickListener,
        negativeButtonClickListener: View.OnClickListener
    ): View {
        val layoutInflater = LayoutInflater.from(context)
        // Inflating with a null parent means the root's layout_ attributes are not applied, so the
        // caller's layout params decide the card's size.
        val cardView = layoutInflater.inflate(LayoutIds.zenlaVexCard, null)

        // This drawable replaces any background set in the layout; the 8f radius is in pixels and
        // is not scaled by screen density.
        val backgroundDrawable = GradientDrawable().apply {
            setColor(parseColor(overlaySettings.themeSettings.backgroundColor))
            cornerRadius = 8f
        }
        cardView.background = backgroundDrawable

        bindTitle(cardView, overlaySettings, scamTypeAwareTitle, scamTypeIconId)
        bindSourceApp(cardView, overlaySettings, link, sourceAppName, sourceAppIcon)
        bindAdviceSection(cardView, overlaySettings, scamTypeAwareAdviceItems)
        bindPositiveButton(cardView, overlaySettings, positiveButtonClickListener)
        bindNegativeButton(cardView, overlaySettings, negativeButtonClickListener)

        return cardView
    }

    private fun bindTitle(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        scamTypeAwareTitle: String,
        scamTypeIconId: Int
    ) {
        cardView.findViewById<ImageView>(ViewIds.scamTypeIcon).setImageResource(scamTypeIconId)
        cardView.findViewById<TextView>(ViewIds.title).apply {
            setTextColor(parseColor(overlaySettings.themeSettings.titleColor))
            text = scamTypeAwareTitle
        }
        cardView.findViewById<TextView>(ViewIds.appName).apply {
            setTextColor(parseColor(overlaySettings.themeSettings.appNameColor))
            // The header shows the alerting app's name from settings, while the source app's name
            // is bound separately in bindSourceApp.
            text = overlaySettings.appName
        }
    }

    private fun bindSourceApp(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        link: String,
        sourceAppName: String,
        sourceAppIcon: Drawable?
    ) {
        // A null icon clears the image instead of leaving whatever drawable the layout set.
        cardView.findViewById<ImageView>(ViewIds.sourceAppIcon).setImageDrawable(sourceAppIcon)
        cardView.findViewById<TextView>(ViewIds.sourceAppName).apply {
            setTextColor(parseColor(overlaySettings.themeSettings.sourceAppNameColor))
            text = sourceAppName
        }
        cardView.findViewById<TextView>(ViewIds.link).apply {
            setTextColor(parseColor(overlaySettings.themeSettings.linkColor))
            text = link
        }
    }

    private fun bindAdviceSection(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        scamTypeAwareAdviceItems: List<String>
    ) {
        cardView.findViewById<TextView>(ViewIds.adviceSectionLabel).apply {
            setTextColor(parseColor(overlaySettings.themeSettings.adviceSectionLabelColor))
        }
        // The colour is parsed once up front, so a malformed advice colour throws even when the
        // list is empty and no advice line is shown.
        val adviceColor = parseColor(overlaySettings.themeSettings.adviceMessagesItemsColor)

        // Four fixed slots map to list indices 0 to 3, and items past the fourth are dropped. For
        // a list of two, the first two lines are filled and the third and fourth lines are hidden
        // along with their info icons.
        cardView.findViewById<TextView>(ViewIds.firstAdvice).apply {
            if (scamTypeAwareAdviceItems.isNotEmpty()) {
                setTextColor(adviceColor)
                text = scamTypeAwareAdviceItems[0]
            } else {
                // GONE rather than INVISIBLE, so the hidden line and its icon take no space;
                // filled slots keep the visibility the inflated layout gives them.
                visibility = View.GONE
                cardView.findViewById<View>(ViewIds.firstAdviceInfoIcon).visibility = View.GONE
            }
        }
        cardView.findViewById<TextView>(ViewIds.secondAdvice).apply {
            if (scamTypeAwareAdviceItems.size > 1) {
                setTextColor(adviceColor)
                text = scamTypeAwareAdviceItems[1]
            } else {
                visibility = View.GONE
                cardView.findViewById<View>(ViewIds.secondAdviceInfoIcon).visibility = View.GONE
            }
        }
        cardView.findViewById<TextView>(ViewIds.thirdAdvice).apply {
            if (scamTypeAwareAdviceItems.size > 2) {
                setTextColor(adviceColor)
                text = scamTypeAwareAdviceItems[2]
            } else {
                visibility = View.GONE
                cardView.findViewById<View>(ViewIds.thirdAdviceInfoIcon).visibility = View.GONE
            }
        }
        cardView.findViewById<TextView>(ViewIds.fourthAdvice).apply {
            if (scamTypeAwareAdviceItems.size > 3) {
                setTextColor(adviceColor)
                text = scamTypeAwareAdviceItems[3]
            } else {
                visibility = View.GONE
                cardView.findViewById<View>(ViewIds.fourthAdviceInfoIcon).visibility = View.GONE
            }
        }
    }

    private fun bindPositiveButton(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        positiveButtonClickListener: View.OnClickListener
    ) {
        cardView.findViewById<TextView>(ViewIds.positiveButton).apply {
            // Each button gets a fresh drawable so its rounded fill can carry its own colour; the
            // radius matches the card's 8 px corners.
            val drawable = GradientDrawable().apply {
                setColor(parseColor(overlaySettings.themeSettings.positiveButtonBackgroundColor))
                cornerRadius = 8f
            }
            background = drawable
            setTextColor(parseColor(overlaySettings.themeSettings.positiveButtonTextColor))
            // The lambda forwards the clicked view to the caller's listener.
            setOnClickListener { positiveButtonClickListener.onClick(it) }
        }
    }

    private fun bindNegativeButton(
        cardView: View,
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        negativeButtonClickListener: View.OnClickListener
    ) {
        cardView.findViewById<TextView>(ViewIds.negativeButton).apply {
            val drawable = GradientDrawable().apply {
                setColor(parseColor(overlaySettings.themeSettings.negativeButtonBackgroundColor))
                cornerRadius = 8f
                // Unlike the positive button, this one also gets a 2 px outline in the stroke
                // colour.
                setStroke(2, parseColor(overlaySettings.themeSettings.negativeButtonStrokeColor))
            }
            background = drawable
            setTextColor(parseColor(overlaySettings.themeSettings.negativeButtonTextColor))
            setOnClickListener { negativeButtonClickListener.onClick(it) }
        }
    }
}
