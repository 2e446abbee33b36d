package app.scan2;

import android.os.AsyncTask;

/**
 * Base of the scan tasks that run in the scan services: work in the background on an executor,
 * progress and result delivered on the main thread, cancellable (android.os.AsyncTask).
 */
@SuppressWarnings("deprecation")
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
