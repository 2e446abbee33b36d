package app.storage

/**
 * Keeps events as JSON files while the app's event sink is in the background and replays them
 * when it comes back to the foreground.
 */
interface JsonFilesManager {

    fun switchToBackground()

    fun switchToForeground()

    suspend fun handleStoredEvents(eventHandler: (String?) -> Unit, eventsStarted: () -> Unit)

    suspend fun sendEvent(
        filePrefix: String,
        eventId: String,
        jsonString: String,
        sessionTimestamp: Long,
        eventModelTimestampLabel: String
    )
}
