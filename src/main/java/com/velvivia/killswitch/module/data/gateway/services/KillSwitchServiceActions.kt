package com.velvivia.killswitch.module.data.gateway.services

/** The actions the kill switch's gateways start its services with. */
const val START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION = "START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION"
const val STOP_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION = "STOP_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION"
const val START_KILL_SWITCH_SERVICE_ACTION = "START_KILL_SWITCH_SERVICE_ACTION"
const val STOP_KILL_SWITCH_SERVICE_ACTION = "STOP_KILL_SWITCH_SERVICE_ACTION"

/** The kill switch tunnel's address, which the connectivity gateway recognises it by. */
const val KILL_SWITCH_ADDRESS = "10.0.0.2"
