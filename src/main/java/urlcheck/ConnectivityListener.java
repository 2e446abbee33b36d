package urlcheck;

import core.AppContext;
import reporting.ErrorReporter;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;

/**
 * Registers itself with ConnectivityManager in the constructor, so the platform callback keeps the
 * instance reachable rather than any field.
 */
class ConnectivityListener extends ConnectivityManager.NetworkCallback {

	private final UrlChecker urlChecker;

	private ConnectivityListener(AppContext context, UrlChecker urlChecker) {
		this.urlChecker = urlChecker;

		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		ConnectivityManager cm = context.getConnectivityManager();
		try {
			// If registration fails, the error is reported and onAvailable is never called.
			cm.registerNetworkCallback(builder.build(), this);
		} catch (IllegalArgumentException | SecurityException e) {
			ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * The new instance is not stored; the registration made in the constructor holds it.
	 */
	static void register(AppContext context, UrlChecker urlChecker) {
		new ConnectivityListener(context, urlChecker);
	}

	@Override
	public void onAvailable(Network network) {
		//Flush the pending checks shortly after a network becomes available
		Handler handler = new Handler();
		handler.postDelayed(new Thread() {
			@Override
			public void run() {
				urlChecker.flushPending();
			}
		}, 3000); //milliseconds
	}
}
