/*
 * Caches one Key per package name in a static concurrent map, so all callers in the process share
 * the key built on the first call. The key wraps the app's versionCode as text, so disk entries
 * written under another version code do not match.
 */
package app.cache;

import com.bumptech.glide.load.Key;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Generates and caches an object key that can be used to invalidate disk cache entries based on the
 * version of the app.
 */
public final class SignatureFactory {

  private static final ConcurrentMap<String, Key> cache = new ConcurrentHashMap<>();

  private static PackageInfo loadPackageInfo(Context context) {
    try {
      PackageManager packageManager = context.getPackageManager();
      return packageManager.getPackageInfo(context.getPackageName(), 0 /*flags*/);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
      return null;
    }
  }

  private static String versionOf(PackageInfo info) {
    // Without package info a random UUID is used, so the key differs in every process run and no
    // earlier disk entry matches.
    return info != null ? String.valueOf(info.versionCode) : UUID.randomUUID().toString();
  }

  public static Key getSignature(Context context) {
    String packageName = context.getPackageName();
    Key result = cache.get(packageName);

    if (result == null) {
      result = createSignature(context);
      // putIfAbsent settles a race between threads that both built a key: the first one stored is
      // returned to every caller.
      Key alreadyInCache = cache.putIfAbsent(packageName, result);


      if (alreadyInCache != null) {
        result = alreadyInCache;
      }
    }

    return result;
  }

  private static Key createSignature(Context context) {
    PackageInfo packageInfo = loadPackageInfo(context);
    String versionCode = versionOf(packageInfo);

    return new ObjectKey(versionCode);
  }
}
