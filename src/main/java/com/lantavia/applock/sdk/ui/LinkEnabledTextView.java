package com.lantavia.applock.sdk.ui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose links open when tapped, but only while it is clickable.
 */
public class LinkEnabledTextView extends TextView {

    public LinkEnabledTextView(Context context) {
        this(context, null);
    }

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // setMovementMethod sets clickable again: change it only when it differs, or it recurses.
        if ((getMovementMethod() != null) != clickable) {
            setMovementMethod(clickable ? LinkMovementMethod.getInstance() : null);
        }
        setLinksClickable(clickable);
    }
}
