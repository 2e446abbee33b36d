package backgroundservice.startmanager

import android.content.Intent

/**
 * Offline start of the background service (after boot): rebuilds the last start intent, the
 * feature settings and the SDK initialization without a Flutter engine. The service calls the
 * boot-named steps, each of which is one of the start manager's steps.
 */
internal interface BootHandler {
    fun getSettingsIntent(): Intent?

    @Throws(ClassNotFoundException::class)
    fun startBackgroundService()

    suspend fun restoreLastAppServiceStartFeaturesSettings()

    suspend fun initializeSdk()

    fun getBootIntent(): Intent? = getSettingsIntent()

    fun markBootHandled() = startBackgroundService()

    suspend fun waitForBootPrepared() = restoreLastAppServiceStartFeaturesSettings()

    suspend fun awaitBootReady() = initializeSdk()
}
