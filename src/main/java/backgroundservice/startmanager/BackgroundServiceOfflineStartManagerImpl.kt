/*
 * Carries out the offline startup steps for the background service, with ServiceSettingsStore as
 * the shared source of every call, intent, class and saved setting. The SDK initialize call is
 * built from the store and handed to the call handler, and its outcome is only logged. The service
 * activity class is copied into ActivityHolder. On restore, every saved feature setting is read
 * from the store and pushed into FeatureSettingsRepository with the service-restore flag, and all
 * of these updates run concurrently.
 */
package backgroundservice.startmanager

import android.content.Intent
import app.bridge.ActivityCallHandler2
import app.evrovio.ActivityHolder
import app.evrovio.ServiceSettingsStore
import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import app.settings.FeatureSettingsRepository
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starter for Offline app startup process that includes SDK background work */
internal class BackgroundServiceOfflineStartManagerImpl(
    private val evrovioCommonRepository: ActivityCallHandler2,
    private val settingsStoreManager: ServiceSettingsStore,
    private val featuresSettingsService: FeatureSettingsRepository,
    private val serviceCoroutineScope: ScopeHolder
) : BootHandler {

    /**
     * Reports the initialize result only through the log, so initializeSdk's caller never learns
     * whether the SDK actually came up.
     */
    private class SdkInitCallback : MethodChannel.Result {
        override fun success(result: Any?) {
            Logger.info(PluginTag.getTag(), "Offline - SDK Initialization successful")
        }

        /**
         * Logs the error code, message and details in a single entry. No exception is thrown, so
         * startup is not interrupted.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Logger.error(PluginTag.getTag(), "Offline - SDK Initialization error code: $errorCode, message: $errorMessage, details: $errorDetails")
        }

        /**
         * The not-implemented case writes no log entry, so it can't be told apart from a silent
         * call.
         */
        override fun notImplemented() {
            // No-op
        }
    }

    override suspend fun initializeSdk() {
        val methodCall = settingsStoreManager.buildInitializeCall()

        // The Boolean result says whether any handler took the call, which is separate from
        // whether initialization succeeded. externalScope ties the call's work to the service
        // coroutine scope rather than the caller's.
        val isHandled = evrovioCommonRepository.resolveMethodCall(
            methodCall,
            SdkInitCallback(),
            null,
            false,
            externalScope = serviceCoroutineScope
        )

        // An unhandled call is logged and then ignored, so initializeSdk still returns normally.
        if (!isHandled) {
            Logger.error(PluginTag.getTag(), "Offline - SDK Initialization error - Failed to handled method: ${methodCall.method}")
        }
    }

    /**
     * The store's intent is passed through unchanged, and the nullable return type lets callers
     * receive null.
     */
    override fun getSettingsIntent(): Intent? {
        return settingsStoreManager.createServiceIntent()
    }

    /**
     * Declares ClassNotFoundException for Java callers, since resolving the activity class from
     * the store can fail at run time.
     */
    @Throws(ClassNotFoundException::class)
    override fun startBackgroundService() {
        // Nothing is started here. The only effect is assigning ActivityHolder's static
        // activityClass, which every later reader of that holder will see.
        ActivityHolder.activityClass = settingsStoreManager.getServiceActivityClass()
    }

    override suspend fun restoreLastAppServiceStartFeaturesSettings() {
        // All launches are children of this withContext block, so the method returns only after
        // every update finishes. If one update throws, its siblings are cancelled and the
        // exception propagates to the caller.
        withContext(Dispatchers.Default) {
            // Each launch reads one setting and returns early when it is null, so a missing
            // setting is skipped without affecting the others. For example, if
            // getAntiTheftFeatureSettings() returns null, updateAntiTheftSettings is never called,
            // while the VPN updates still run.
            listOf(
                launch { featuresSettingsService.updateFentaRelSettings(settingsStoreManager.getFentaRelFeatureSettings() ?: return@launch, true) },
                launch {
                    // Each antimalware setting is restored independently of the others
                    settingsStoreManager.getAntimalwareAutoScanOverlaySettings()?.let {
                        // These five updates run one after another inside a single coroutine. A
                        // null setting skips only its own update, but an exception stops the
                        // updates that follow it in this block.
                        featuresSettingsService.updateAntimalwareAutoScanOverlay(
                            it,
                            isFromServiceRestore = true
                        )
                    }
                    settingsStoreManager.getAntimalwareAutoScanToastsSettings()?.let {
                        featuresSettingsService.updateAntimalwareAutoScanToasts(
                            it,
                            isFromServiceRestore = true
                        )
                    }
                    settingsStoreManager.getAntimalwareManualScanStatesNotificationSettings()?.let {
                        featuresSettingsService.updateAntimalwareManualScanStates(
                            it,
                            isFromServiceRestore = true
                        )
                    }
                    settingsStoreManager.getAntimalwareThreatsNamesSettings()?.let {
                        featuresSettingsService.updateAntimalwareThreatsNames(
                            it,
                            isFromServiceRestore = true
                        )
                    }
                    settingsStoreManager.getAntimalwareThreatsDetectedNotificationsSettings()?.let {
                        featuresSettingsService.updateAntimalwareThreatsDetectedNotifications(
                            it,
                            isFromServiceRestore = true
                        )
                    }
                },
                launch {
                    // Anti-theft settings are passed by named argument with isFromServiceRestore
                    // set to true, the same flag used by the other restore updates.
                    featuresSettingsService.updateAntiTheftSettings(
                        settingsStoreManager.getAntiTheftFeatureSettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateAskForMoreTimeNotifications(
                        settingsStoreManager.getAskForMoreTimeNotificationSettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updatePelriDorEventOverlay(
                        settingsStoreManager.getPelriDorEventOverlaySettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateAccountPrivacySettings(
                        settingsStoreManager.getScanCompletedNotificationSettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateZenlaVexUrlAlertNotifications(
                        settingsStoreManager.getZenlaVexThreatUrlNotificationSettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateZenlaVexUrlAlertOverlay(
                        settingsStoreManager.getZenlaVexThreatUrlAlertOverlaySettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateVpnUnsecuredWifiProtection(
                        settingsStoreManager.getVpnUnsecuredWifiProtectionState() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    // Draft, active and default VPN options are restored in separate coroutines,
                    // so no order between them is guaranteed. Any update that depends on another
                    // having run first would race.
                    featuresSettingsService.updateVpnDraftConnectionOptions(
                        settingsStoreManager.getVpnDraftConnectionOptions() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateVpnActiveConnectionOptions(
                        settingsStoreManager.getVpnActiveConnectionOptions() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    featuresSettingsService.updateVpnDefaultConnectionOptions(
                        settingsStoreManager.getVpnDefaultConnectionOptions() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
                launch {
                    // VPN notification settings are restored in their own launch, following the
                    // same skip-if-null rule as the other settings.
                    featuresSettingsService.updateVpnNotifications(
                        settingsStoreManager.getVpnNotificationSettings() ?: return@launch,
                        isFromServiceRestore = true
                    )
                },
            ).joinAll()
        }
    }
}
