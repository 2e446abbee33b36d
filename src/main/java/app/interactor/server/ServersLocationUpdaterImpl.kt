/*
 * Implements ServersLocationUpdater, keeping the injected ConnectionStore as a private dependency.
 */
package app.interactor.server

import app.repository.ConnectionStore

internal class ServersLocationUpdaterImpl(private val serversLocationRepository: ConnectionStore) :
    ServersLocationUpdater
