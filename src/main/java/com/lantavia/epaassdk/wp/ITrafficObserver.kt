/*
 * Callback contract that receives a ConnectionInfo describing incoming traffic.
 */
package com.lantavia.epaassdk.wp

interface ITrafficObserver {
    fun incomingTraffic(connectionInfo: ConnectionInfo)
}
