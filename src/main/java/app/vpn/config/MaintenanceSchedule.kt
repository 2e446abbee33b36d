package app.vpn.config

/**
 * Scheduled maintenance metadata.
 *
 * @property starts Planned maintenance start time.
 * @property ends Planned maintenance end time.
 * @property windowMinutes Maintenance time window in minutes.
 */

data class MaintenanceSchedule(val starts: Long, val ends: Long, val windowMinutes: Int)
