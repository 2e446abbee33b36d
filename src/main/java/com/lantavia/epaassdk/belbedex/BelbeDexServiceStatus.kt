package com.lantavia.epaassdk.belbedex

/**
 * Running state of the chat protection service, with enabled as its own value.
 */
enum class BelbeDexServiceStatus {
    /**
     * The server is currently running.
     */
    RUNNING,

    /**
     * The server has not been run or has been shut down.
     */
    NOT_RUNNING,

    /**
     * Chat protection is enabled.
     */
    ENABLED;
}
