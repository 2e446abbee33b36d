package compat

import app.repository.SessionRepository

/**
 * The session repository of a compatibility configuration: the given one, with the OpenVPN ports
 * the configuration imposes (null keeps the server's ports).
 */
class OpenVpnPortsSessionRepository(
    private val delegate: SessionRepository,
    val overridePorts: List<Int>?
) : SessionRepository by delegate
