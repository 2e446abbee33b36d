/*
 * Turns anti-theft alarm events into an overlay alert, optionally with an alarm sound. handleEvent
 * filters events by class name, then handleOnAlarmReceivedAction parses the event under a mutex
 * and reads the overlay settings, and showAlert builds and shows the dialog. alertShown and
 * alertDialog are shared state: both are set when an alert is shown and cleared by the callback
 * given to createBuilder, so this handler shows at most one alert at a time.
 */
package eventhandler

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.notifications.OverlayDialogFactory
import app.platform.Logger
import app.platform.canDrawOverlays
import app.platform.PluginTag
import app.settings.FeatureSettingsRepository
import antimalware2.AntitheftManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.settings.feature.antitheft.AntiTheftAlertAlarmOverlaySettings
import com.lantavia.epaassdk.antitheft.ANTITHEFT
import com.lantavia.epaassdk.core.AntitheftError
import com.lantavia.epaassdk.core.EvroVioResponse
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import scam.overlay.AntiTheftAlertOverlay

internal class AntiTheftEventHandler(
        private val context: Context,
        private val moshi: Moshi,
        private val featuresSettingsService: FeatureSettingsRepository,
        private val evrovioOverlaysManager: OverlayDialogFactory,
        private val antiTheftService: AntitheftManager
) : EventHandler {

    /**
     * Blocks a second alert while one is shown; it is reset only in the callback given to
     * createBuilder.
     */
    private var alertShown = false
    private val mutex = Mutex()
    private var alertDialog: AlertDialog? = null // keep a reference to automatically close the dialog when any button is pressed

    override suspend fun handleEvent(
            eventId: String,
            eventModelJson: String,
            inForeground: Boolean,
            eventEmitter: (suspendEvent: EventContainerModel, suspendInForeground: Boolean) -> Unit) {

        if (eventId == ANTITHEFT.EVT_ALARM_RECEIVED::class.java.name) {
            handleOnAlarmReceivedAction(eventModelJson)
        }

    }

    private suspend fun handleOnAlarmReceivedAction(eventModelJson: String) {

        // The mutex keeps concurrent alarm events from racing on alertShown and alertDialog.
        mutex.withLock {
            try {
                val eventModel = moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                        ?: return
                // A payload of another event type throws here, and the catch below logs it.
                val event = eventModel.event as ANTITHEFT.EVT_ALARM_RECEIVED


                // fetch the feature settings for this feature
                val AntiTheftAlertAlarmOverlaySettings = featuresSettingsService.getAntiTheftAlertAlarmOverlaySettings()
                // Without overlay settings the alarm is dropped, with no alert and no sound.
                if (AntiTheftAlertAlarmOverlaySettings != null) {
                    showAlert(event.message, event.playSound, AntiTheftAlertAlarmOverlaySettings)
                }

            } catch (e: Throwable) {
                Logger.error("${PluginTag.getTag()} handleOnAlarmReceivedAction", "failed", e)

            }
        }
    }


    @SuppressLint("DiscouragedApi")
    fun showAlert(message: String?, playSound: Boolean, overlaySettings: AntiTheftAlertAlarmOverlaySettings) {
        // Without overlay permission nothing is shown and no sound starts.
        if (!canDrawOverlays(context)) {
            return
        }

        if (alertShown) {
            return
        }

        // Pressing a button in the view only dismisses the dialog; cleanup happens in the
        // builder's callback.
        val alertView = AntiTheftAlertOverlay.createAlertView(context, message, playSound, overlaySettings) {
            alertDialog?.dismiss()
        }

        // Stops the sound only if it was started, then clears the state so a later alarm can show
        // a new alert.
        val builder = evrovioOverlaysManager.createBuilder(alertView, overlaySettings.commonThemeSettings) {
            if (playSound) {
                antiTheftService.stopAlertSound(StopAlertSoundCallback)
            }
            alertShown = false
            alertDialog = null
        }
        alertDialog = evrovioOverlaysManager.configureDialog(builder)

        if (playSound) {
            antiTheftService.startAlertSound(StartAlertSoundCallback)
        }

        alertDialog?.show()
        alertShown = true
    }

    /**
     * Sound start and stop results are only checked for errors, which are logged at debug level.
     */
    private object StartAlertSoundCallback : Function1<EvroVioResponse<Unit, AntitheftError>, Unit> {
        override fun invoke(response: EvroVioResponse<Unit, AntitheftError>) {
            if (response is EvroVioResponse.Error) {
                Logger.debug("${PluginTag.getTag()} startAlertSound",  response.error.message)
            }
        }
    }

    private object StopAlertSoundCallback : Function1<EvroVioResponse<Unit, AntitheftError>, Unit> {
        override fun invoke(response: EvroVioResponse<Unit, AntitheftError>) {
            if (response is EvroVioResponse.Error) {
                Logger.debug("${PluginTag.getTag()} stopAlertSound",  response.error.message)

            }
        }
    }
}
