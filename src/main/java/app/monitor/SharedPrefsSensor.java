/*
 * Base for sensors that recompute state in update and persist it in one shared preferences file
 * under a subclass-specific key. start2 binds the context and resolver, loads the preferences, and
 * runs update once with firstRun true. After that, update runs with false, and markNotRecreatable
 * triggers further updates only once the first start has completed.
 */
package app.monitor;

import android.content.ContentResolver;
import android.content.SharedPreferences;

import java.util.Set;

import core.AppContext;
import reporting.ErrorReporter;
import event.EventType;

public abstract class SharedPrefsSensor extends BaseMonitor
{
   private ContentResolver resolver;
   private AppContext context;
   /**
    * Starts true and is set false after the first start2, so later starts and markNotRecreatable
    * pass false.
    */
   private volatile boolean firstRun = true;
   private final String prefKey;
   private SharedPreferences prefs;

   protected SharedPrefsSensor(Set<EventType> eventTypes, String key)
   {
      super(eventTypes);
      this.prefKey = key;
   }

   private void loadPrefs()
   {
      if (prefs == null)
      {
         // All subclasses share this one file and are kept apart by prefKey.
         prefs = context.getSharedPrefs("LAMBADA_SPECIAL_PERMS_SHARED_PREFERENCES");
      }
   }

   /**
    * Skips the call if the monitor is not running; exceptions from update are reported instead of
    * propagating.
    */
   private void runUpdate(boolean params)
   {
      if (!isRunning())
      {
         return;
      }

      try
      {
         update(params);
      }
      catch (Exception e)
      {
         ErrorReporter.getInstance().report(e);
      }
   }

   /**
    * Ignored until start2 has completed once; after that it reruns update with false.
    */
   @Override
   public synchronized void markNotRecreatable()
   {
      if (firstRun)
      {
         return;
      }

      runUpdate(false);
   }

   abstract void update(boolean params);

   ContentResolver getResolver()
   {
      return resolver;
   }

   AppContext getContext()
   {
      // Falls back to the AppContext singleton before start2 has stored a context.
      return (context == null) ? AppContext.getInstance() : context;
   }

   SharedPreferences getPrefs()
   {
      return prefs;
   }

   /**
    * Only String and Set values are written; null is ignored, and other types produce an apply
    * with no change. The preferences must already be loaded by start2.
    */
   protected void savePref(Object data)
   {
      if (data == null)
      {
         return;
      }

      SharedPreferences.Editor editor = prefs.edit();
      if (data instanceof String)
      {
         editor.putString(prefKey, data.toString());
      }
      else if (data instanceof Set<?>)
      {
         //noinspection unchecked
         editor.putStringSet(prefKey, (Set<String>) data);
      }
      editor.apply();
   }

   @Override
   public void stop(AppContext context1)
   {
      // Only the resolver is dropped; the context, preferences and firstRun keep their values for
      // the next start.
      resolver = null;
   }

   @Override
   public void start2(AppContext context1)
   {
      this.context = context1;
      resolver = context1.getContentResolver();
      loadPrefs();

      runUpdate(firstRun);

      // Cleared after the first update, so that update alone receives true.
      firstRun = false;
   }
}
