package app.lambada;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Enqueues the monitoring's periodic workers as unique work: the first run after initialDelay,
 * then every period. Work already queued under the name is kept unless its period changed from
 * previousPeriod or replace is asked.
 */
public class PeriodicWorkHelper {

    public static void enqueueUniqueWork(WorkManager workManager, Class<? extends ListenableWorker> worker,
                                         String uniqueName, long initialDelayMillis, long periodMillis,
                                         long previousPeriodMillis, boolean requiresNetwork, boolean replace) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, periodMillis, TimeUnit.MILLISECONDS)
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        ExistingPeriodicWorkPolicy policy = replace || periodMillis != previousPeriodMillis
                ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP;
        workManager.enqueueUniquePeriodicWork(uniqueName, policy, request);
    }

    /**
     * Same as enqueueUniqueWork, without a network constraint.
     */
    public static void enqueueWorkOptionalNetwork(WorkManager workManager, Class<? extends ListenableWorker> worker,
                                                  String uniqueName, long initialDelayMillis, long periodMillis,
                                                  long previousPeriodMillis, boolean replace) {
        enqueueUniqueWork(workManager, worker, uniqueName, initialDelayMillis, periodMillis, previousPeriodMillis,
                false, replace);
    }

    /**
     * Unique periodic work without constraints, replaced only when its interval changed from
     * scheduledIntervalMs (0: never scheduled).
     */
    public static void enqueueWork(WorkManager workManager, Class<? extends ListenableWorker> worker, String name,
                                   long initialDelayMs, long intervalMs, long scheduledIntervalMs) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, intervalMs, TimeUnit.MILLISECONDS)
                .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueueUniquePeriodicWork(name, intervalMs != scheduledIntervalMs
                ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
