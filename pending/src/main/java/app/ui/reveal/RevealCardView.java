/*
 * Card view that routes drawing and opacity through a RevealHelper so it can play a circular
 * reveal, while the reveal settings are read and written through the helper. The helper calls back
 * into superDraw and superIsOpaque to reach the plain card behaviour.
 */
package app.ui.reveal;

import app.ui.circularreveal.RevealHelper;
import app.ui.circularreveal.RevealWidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.card.MaterialCardView;

public class RevealCardView extends MaterialCardView implements RevealWidget {
    /**
     * Created after the superclass constructor returns, so it is null during any overridden call
     * made from that constructor.
     */
    private final RevealHelper helper;

    public RevealCardView(Context context) {
        this(context, null);
    }

    public RevealCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache() {
        helper.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache() {
        helper.destroyCircularRevealCache();
    }

    /**
     * Lets the helper draw the card itself without going through the draw override below, which
     * would send the call back to the helper.
     */
    @Override
    public void superDraw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean superIsOpaque() {
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas) {
        // The helper is still null while the superclass constructor runs
        if (helper != null) {
            helper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    public Drawable getCircularRevealOverlayDrawable() {
        return helper.getCircularRevealOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return helper.getCircularRevealScrimColor();
    }

    @Override
    public RevealWidget.RevealInfo getRevealInfo() {
        return helper.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        // Same guard as draw: before the helper exists, the card's own opacity answer is used.
        if (helper != null) {
            return helper.isOpaque();
        }
        return super.isOpaque();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        helper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        helper.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(RevealWidget.RevealInfo revealInfo) {
        helper.setRevealInfo(revealInfo);
    }
}
