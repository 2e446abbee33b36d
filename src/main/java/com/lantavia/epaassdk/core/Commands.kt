package com.lantavia.epaassdk.core

import logging.AppLogger

/**
 * Base of the command classes each SDK module receives (ANTITHEFT, VPN, APP_LOCK, ...); the
 * dispatchers accept any subclass and route it by type.
 */
open class Commands {

    /**
     * Logs the response this command is answered with, named by the command class.
     */
    fun log(response: EvroVioResponse<*, *>) {
        AppLogger.log("${javaClass.simpleName} response: $response")
    }
}
