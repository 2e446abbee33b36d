package app.interactor.server

/**
 * The server-list update step as the VPN feature graph hands it on.
 */
interface ServersLocationUpdater
