/*
 * Owns at most one VpnConnection at a time, with NOOP_CONNECTION meaning none. connect() first
 * tries to drop the current connection. If that worked, it builds a new one from the factory and
 * runs its connect() on the background executor. Otherwise it saves the factory, and
 * notifyStatsChanged starts it once the current connection reports state 0. Events from the
 * connection are posted to the main thread and handed to the dispatcher.
 */
package app.vpn3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import obtatec.VpnConnectionFactory;
import network.ConnectivityMonitor;
import network.VpnOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VpnManagerImpl implements VpnManager2
{
    /**
     * With core size 0 and an unbounded queue, tasks run one at a time in submission order on a
     * single thread that exits after 60 idle seconds. The executor is shared by all instances.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static final VpnConnection NOOP_CONNECTION = new NoopVpnConnection();

    private final Context context;
    private final Handler mainHandler;
    private final VpnOptions connectivityMonitor;
    private final VpnEventDispatcher dispatcher;

    private VpnConnection connection;
    /**
     * Set when connect() finds a connection still active. A later connect() replaces it, so the
     * newest request wins.
     */
    private VpnConnectionFactory pendingFactory = null;

    public VpnManagerImpl(Context context)
    {
        // Holding the application context keeps the passed-in component from being retained.
        this.context = context.getApplicationContext();

        mainHandler = new Handler(Looper.getMainLooper());
        dispatcher = new VpnEventDispatcherImpl();
        connection = NOOP_CONNECTION;
        ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
        // Null when no ConnectivityManager is available, and passed to the factory as is.
        connectivityMonitor = connectivityManager != null ? new ConnectivityMonitor(connectivityManager) : null;
    }

    @Override
    public void addListener(VpnEventListener vpnEventListener)
    {
        dispatcher.addListener(vpnEventListener);
    }

    @Override
    public void setProtocolListener(VpnProtocolListener protocolListener)
    {
        dispatcher.setProtocolListener(protocolListener);
    }

    @Override
    public void notifyStatsChanged(int error, int errorType)
    {
        StatsChangedRunnable statsChangedRunnable = new StatsChangedRunnable(dispatcher, error, errorType);
        mainHandler.post(statsChangedRunnable);

        // Once idle, start the connection that was requested while another one was still active
        if (connection.getCurrentState() == 0 && pendingFactory != null)
        {
            connect(pendingFactory);
            pendingFactory = null;
        }
    }

    @Override
    public void connect(VpnConnectionFactory<? extends VpnConnection> connectionFactory)
    {
        // For example, if the current connection is in state 0, disconnect() swaps in
        // NOOP_CONNECTION and a new one is built. In any other state except 3, it stays and the
        // factory waits in pendingFactory.
        disconnect();

        if (connection == NOOP_CONNECTION)
        {
            // Passes this manager as the dispatcher, so the connection's notify calls come back
            // here and are posted to the main thread.
            connection = connectionFactory.createVpnConnection(context, this, connectivityMonitor);
            ConnectRunnable connectRunnable = new ConnectRunnable(this.connection);
            getExecutor().execute(connectRunnable);
        }
        else
        {
            pendingFactory = connectionFactory;
        }
    }

    @Override
    public void disconnect()
    {
        // Only state 0 or 3 lets the manager drop the connection at once. Any other state asks the
        // connection to disconnect and keeps it.
        if (connection.getCurrentState() == 0 || connection.getCurrentState() == 3)
        {
            if (connection != NOOP_CONNECTION)
            {
                connection = NOOP_CONNECTION;
            }
        }
        else
        {
            connection.disconnect();
        }
    }

    @Override
    public void notifyStateChanged(VpnLog vpnConnectionLog)
    {
        VpnStateUpdater vpnStateUpdater = new VpnStateUpdater(dispatcher, vpnConnectionLog);
        mainHandler.post(vpnStateUpdater);
    }

    @Override
    public void notifyDataTransferred(DataTransferredInfo dataTransferredInfo)
    {
        DataTransferredNotifier dataTransferredNotifier = new DataTransferredNotifier(dispatcher, dataTransferredInfo);
        mainHandler.post(dataTransferredNotifier);
    }

    public ExecutorService getExecutor()
    {
        return EXECUTOR;
    }

    @Override
    public int getCurrentState()
    {
        return connection.getCurrentState();
    }
}
