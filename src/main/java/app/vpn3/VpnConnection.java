/*
 * Contract for one connection: start it, stop it, and report an integer state.
 */
package app.vpn3;

public interface VpnConnection
{
	void connect();

	void disconnect();

	int getCurrentState();
}
