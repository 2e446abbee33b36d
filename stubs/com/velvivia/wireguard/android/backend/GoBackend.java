package com.velvivia.wireguard.android.backend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import config.Config;

/**
 * Stand-in for WireGuard's {@code GoBackend} (wireguard-android; the userspace tunnel itself is Go, native). It keeps
 * the backend's rules: one tunnel up at a time, TOGGLE flips the state, UP needs a config and the user's VPN consent
 * ({@link android.net.VpnService#prepare}) and starts the app's VPN service (the manifest's subclass of
 * {@link VpnService}); each change is reported to the tunnel's {@link Tunnel#onStateChange}. No packets are moved.
 */
public class GoBackend {
    /** Completed by the VPN service once Android has created it. */
    protected static CompletableFuture<android.net.VpnService> vpnService = new CompletableFuture<>();

    private static GoBackend owner;

    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;

    public GoBackend(Context context) {
        this.context = context;
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State originalState = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) {
            state = originalState == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == originalState && tunnel == currentTunnel && config == currentConfig) {
            return originalState;
        }
        if (state == Tunnel.State.UP) {
            if (config == null) {
                throw new WireGuardBackendException(WireGuardBackendException.Reason.TUNNEL_MISSING_CONFIG);
            }
            if (android.net.VpnService.prepare(context) != null) {
                throw new WireGuardBackendException(WireGuardBackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            Tunnel previous = currentTunnel;
            if (previous != null && previous != tunnel) {
                currentTunnel = null;
                currentConfig = null;
                previous.onStateChange(Tunnel.State.DOWN);
            }
            owner = this;
            if (!vpnService.isDone()) {
                startVpnService();
            }
            currentTunnel = tunnel;
            currentConfig = config;
        } else if (tunnel == currentTunnel) {
            currentTunnel = null;
            currentConfig = null;
        } else {
            return originalState;
        }
        tunnel.onStateChange(state);
        return getState(tunnel);
    }

    private void startVpnService() {
        Intent intent = new Intent(android.net.VpnService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        ComponentName component = new ComponentName(context, VpnService.class);
        for (ResolveInfo info : services) {
            try {
                if (VpnService.class.isAssignableFrom(Class.forName(info.serviceInfo.name))) {
                    component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                    break;
                }
            } catch (ClassNotFoundException ignored) {
                // another app component with the same action
            }
        }
        context.startService(new Intent().setComponent(component));
    }

    /**
     * The VPN service the tunnel runs in.
     */
    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            vpnService.complete(this);
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            GoBackend backend = owner;
            if (backend != null && backend.currentTunnel != null) {
                Tunnel tunnel = backend.currentTunnel;
                backend.currentTunnel = null;
                backend.currentConfig = null;
                tunnel.onStateChange(Tunnel.State.DOWN);
            }
            vpnService = new CompletableFuture<>();
            super.onDestroy();
        }
    }
}
