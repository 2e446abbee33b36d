/*
 * Three ZenlaVex service states, with ENABLED separate from RUNNING.
 */
package com.lantavia.epaassdk.zenlavex

enum class ZenlaVexServiceStatus {
    RUNNING,
    NOT_RUNNING,
    ENABLED
}
