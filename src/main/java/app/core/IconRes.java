package app.core;

import com.lantavia.evrovio.R;

/**
 * Drawable resources of the foreground notification.
 */
public final class IconRes {
    public static int foregroundIcon = R.drawable.ic_foreground;
}
