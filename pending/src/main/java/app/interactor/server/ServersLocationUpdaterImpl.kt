package app.interactor.server

import repository.ConnectionStore

/**
 * Holds the repository without using it in any member.
 */
internal class ServersLocationUpdaterImpl(private val serversLocationRepository: ConnectionStore) :
    ServersLocationUpdater
