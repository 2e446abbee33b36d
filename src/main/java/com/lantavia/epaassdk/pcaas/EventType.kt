/*
 * Closed set of events; every case except DTL_EXPIRED carries data, and DTL_EXPIRED is a single
 * data object instance.
 */
package com.lantavia.epaassdk.pcaas

sealed class EventType {

    class BLOCKED_ALL_TRAFFIC(val state: Boolean) : EventType()

    class ROUTINE_STARTED(
        val routineType: RoutineType,
        val startTime: Int,
        val endTime: Int
    ) : EventType()

    class ROUTINE_ENDED(val routineType: RoutineType) : EventType()

    class DTL_ABOUT_TO_EXPIRE(val timeLeft: Int) : EventType()

    data object DTL_EXPIRED : EventType()

}
