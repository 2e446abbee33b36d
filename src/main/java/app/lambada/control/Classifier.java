package app.lambada.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;

import app.lambada.DeviceMonitor;

/**
 * The behaviour classifier's side of the cloud requests: the version of the classification rules
 * sent with each request ("v"), the packages it leaves out (the app's own), and the pixel buffer
 * of an app icon for the engine's image hash.
 */
public class Classifier {
    private static final int VERSION = 1;

    public static int getVersion() {
        return VERSION;
    }

    public static int currentVersion() {
        return VERSION;
    }

    public static boolean isIgnoredPackage(String packageName) {
        return packageName == null || DeviceMonitor.getInstance().isOwnPackage(packageName);
    }

    public static boolean isIgnored(String packageName) {
        return isIgnoredPackage(packageName);
    }

    /**
     * ARGB pixels of the drawable, drawn at its own size; null when it has no size.
     */
    public static ByteBuffer toByteBuffer(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }
}
