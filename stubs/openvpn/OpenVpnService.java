package openvpn;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import connection.BaseNetworkChangeHandler;
import profiles.VpnProfile;

/**
 * Stand-in for OpenVPN for Android's {@code OpenVPNService} (the OpenVPN process itself is native). A start command
 * carrying a profile ("PKG.profile", or "PKG.profileUUID" of a known profile) runs the tunnel on its own thread:
 * it reads the config the client wrote ({@link VPNLaunchHelper#getConfigFilePath}), which must name a "remote",
 * sets up its management ({@link #onSetManagement}), reports the states OpenVPN goes through (CONNECTING, WAIT,
 * AUTH, GET_CONFIG, ASSIGN_IP, ADD_ROUTES, CONNECTED) on {@link VpnStatus}, and configures the interface
 * ({@link #onInterfaceConfigured}). The management stops it (NOPROCESS), reconnects, pauses and resumes it. No
 * packets are moved. A bind with action START_SERVICE gets the internal binder ({@link IOpenVpnBinder}).
 */
public class OpenVpnService extends android.net.VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    protected VpnProfile profile;
    protected BaseNetworkChangeHandler networkHandler;
    protected OpenVpnManagement serviceController;

    private volatile String localIp;
    private volatile int mtu;

    private final IBinder internalBinder = new InternalBinder();

    private class InternalBinder extends Binder implements IOpenVpnBinder {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            OpenVpnManagement management = serviceController;
            return management != null && management.disconnect(replaceConnection);
        }
    }

    private class Management implements OpenVpnManagement {
        private volatile boolean running = true;

        @Override
        public boolean disconnect(boolean replaceConnection) {
            if (!running) return false;
            running = false;
            if (!replaceConnection) {
                VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                stopForeground(true);
                stopSelf();
            }
            return true;
        }

        @Override
        public void reconnect() {
            if (!running) return;
            state("RECONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            state("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        }

        @Override
        public void pause(PauseReason reason) {
            if (running) state(reason == PauseReason.NO_NETWORK ? "NONETWORK" : "USER_VPN_PAUSED", ConnectionStatus.LEVEL_VPNPAUSED);
        }

        @Override
        public void resume() {
            if (running) state("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        }

        @Override
        public void networkChange(boolean sameNetwork) {
            if (running && !sameNetwork) reconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return internalBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String pkg = getPackageName();
        VpnProfile started = (VpnProfile) intent.getSerializableExtra(pkg + ".profile");
        if (started == null && intent.hasExtra(pkg + ".profileUUID")) {
            started = ProfileManager.get(this, intent.getStringExtra(pkg + ".profileUUID"));
        }
        if (started == null) {
            VpnStatus.logInfo("OpenVPN service started without a profile");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        profile = started;
        ProfileManager.setConnectedVpnProfile(this, started);
        new Thread(this::runOpenVpn, "OpenVPNProcessThread").start();
        return START_STICKY;
    }

    /** Runs the tunnel again with the current profile. */
    protected void restartVpn() {
        if (profile != null) runOpenVpn();
    }

    private void runOpenVpn() {
        state("VPN_GENERATE_CONFIG", ConnectionStatus.LEVEL_START);
        String remote = null;
        File config = new File(VPNLaunchHelper.getConfigFilePath(this));
        try (BufferedReader reader = new BufferedReader(new FileReader(config))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("remote ")) remote = line.substring(7).trim();
            }
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        if (remote == null) {
            VpnStatus.logInfo("No remote in " + config);
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        Management management = new Management();
        serviceController = management;
        onSetManagement(management);
        VpnStatus.logInfo("Connecting to " + remote);
        state("CONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("WAIT", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("AUTH", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        state("GET_CONFIG", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        state("ASSIGN_IP", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        onInterfaceConfigured("10.8.0.2", "255.255.255.0", 1500, "subnet");
        state("ADD_ROUTES", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        if (management.running) state("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
    }

    private void state(String state, ConnectionStatus level) {
        VpnStatus.updateStateString(state, "", 0, level);
        showStatusNotification(state, state, "openvpn_bg", System.currentTimeMillis(), level);
    }

    /** Watches the device's network for the management. */
    protected void onSetManagement(OpenVpnManagement management) {
        networkHandler = new BaseNetworkChangeHandler(management);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(networkHandler, filter);
        ServiceHelper.track(networkHandler);
        networkHandler.attach(this);
    }

    /** The tunnel interface's address, netmask, MTU and topology as the server pushed them. */
    protected void onInterfaceConfigured(String local, String netmask, int mtu, String mode) {
        this.localIp = local;
        this.mtu = mtu;
    }

    public int getMtu() {
        return mtu;
    }

    public String getLocalIp() {
        return localIp;
    }

    protected void showStatusNotification(String msg, String tickerText, String channel, long when, ConnectionStatus status) {
    }

    @Override
    public void onRevoke() {
        OpenVpnManagement management = serviceController;
        if (management != null) management.disconnect(false);
    }

    @Override
    public void onDestroy() {
        BaseNetworkChangeHandler handler = networkHandler;
        if (handler != null) {
            ServiceHelper.untrack(handler);
            try {
                unregisterReceiver(handler);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
            networkHandler = null;
        }
        super.onDestroy();
    }
}
