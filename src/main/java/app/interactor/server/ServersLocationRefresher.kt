package app.interactor.server

/**
 * The server-list refresh step as the VPN feature graph hands it on.
 */
interface ServersLocationRefresher
