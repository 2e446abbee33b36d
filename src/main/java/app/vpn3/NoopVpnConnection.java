/*
 * Placeholder connection that does nothing and always reports state 0.
 */
package app.vpn3;

class NoopVpnConnection implements VpnConnection {
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public int getCurrentState() {
        return 0;
    }
}
