package metadata;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import core.AppContext;

/**
 * Label and icon of installed apps, read from the package manager once per package.
 */
public class AppMetadataStore {
    private static AppMetadataStore instance;
    private final Map<String, AppMetadata> cache = new ConcurrentHashMap<>();

    public static synchronized AppMetadataStore getInstance() {
        if (instance == null) {
            instance = new AppMetadataStore();
        }
        return instance;
    }

    /**
     * Null when the package is not installed.
     */
    public AppMetadata find(String packageName) {
        AppMetadata known = cache.get(packageName);
        if (known != null) {
            return known;
        }
        AppContext context = AppContext.getInstance();
        if (context == null) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            AppMetadata metadata = new AppMetadata(String.valueOf(pm.getApplicationLabel(info)),
                    encode(pm.getApplicationIcon(info)));
            cache.put(packageName, metadata);
            return metadata;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String encode(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
