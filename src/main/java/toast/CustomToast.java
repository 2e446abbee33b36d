package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast the shared utilities show, either with a custom view set by the caller or as a plain text toast.
 */
public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    public static CustomToast makeText(Context context, CharSequence text, int duration) {
        CustomToast toast = new CustomToast(context);
        // Before system-rendered text toasts, setText needs the view that Toast.makeText inflates.
        toast.setView(Toast.makeText(context, text, duration).getView());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
