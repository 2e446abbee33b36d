package app.connect.result

/**
 * The protocol-reset source the VPN state monitor is built over (ListenResetStateSource over the
 * reset gateway); its users call no member of it.
 */
interface StateSource
