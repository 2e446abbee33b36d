package lockscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import applock.R;

import com.lantavia.applock.sdk.ui.AppLockScreen;

/**
 * Holds the lock screen's views while they are on screen (in the overlay window or the hybrid
 * activity). Attaching it binds the lock screen to its views; detaching releases them. An active
 * container is the one the user types in (it may also ask for biometrics).
 */
public class LockContainer extends FrameLayout {

    private final AppLockScreen lockScreen;
    private final View contentView;
    private final boolean active;

    public LockContainer(Context context, AppLockScreen lockScreen, boolean active) {
        super(context);
        this.lockScreen = lockScreen;
        this.active = active;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.applock_screen, this, false);
        addView(contentView);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lockScreen.attachContainer(this);
        contentView.requestFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        lockScreen.onContainerDetached(this);
        super.onDetachedFromWindow();
    }
}
