package app.killswitch

import android.content.Context
import android.content.Intent
import android.net.VpnService
import app.injection.ServiceModule
import app.injection.SystemServiceModule
import app.killswitch.interactor.KillSwitchState
import app.killswitch.interactor.KillSwitchState2
import app.killswitch.interactor.KillSwitchStateUseCase
import app.killswitch.interactor.StopKillSwitchVpnUseCase
import app.killswitch.interactor.TurboToggleResult
import app.killswitch.interactor.VpnConnector
import app.killswitch.request.KillSwitchRequest
import app.notification.factory.ServiceBindingFactory
import component.KillSwitchComponent
import di.ComponentHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import model.ConnectivityStatus
import repository.VpnPermissionRepository
import session.SessionHost

/**
 * The kill switch as the VPN service drives it: its current state, turning it on or off, stopping
 * its tunnel and the VPN permission it needs. Everything runs through [KillSwitchComponent], whose
 * services ([ComponentHolder]) inject themselves from the same graph; [onStop] runs when the
 * system revokes the kill switch's tunnel.
 */
class KillSwitchModule private constructor(
    private val context: Context,
    private val onStop: () -> Unit
) : SessionHost {

    fun interface StateReader {
        /** The current state; null while the kill switch is unavailable. */
        fun current(): Flow<KillSwitchState?>
    }

    fun interface ToggleUseCase {
        fun execute(): Flow<TurboToggleResult>
    }

    fun interface PermissionRequester {
        /** Emits whether the VPN permission is granted, asking the user first when requested. */
        fun requestPermission(request: KillSwitchRequest): Flow<Boolean>
    }

    override lateinit var vpnPermissionRepository: VpnPermissionRepository
    override lateinit var killSwitchStateUseCase: KillSwitchStateUseCase
    override lateinit var vpnConnector: VpnConnector
    override lateinit var stopKillSwitchVpnUseCase: StopKillSwitchVpnUseCase

    fun state(): StateReader = StateReader {
        vpnConnector.execute().map { state ->
            when (state) {
                KillSwitchState2.EnabledState -> KillSwitchState.KillSwitchEnabled
                KillSwitchState2.DisabledState -> KillSwitchState.KillSwitchDisabled
                KillSwitchState2.BlockedState -> KillSwitchState.KillSwitchPending
                KillSwitchState2.UnavailableState -> null
            }
        }
    }

    /** Pending (no stored VPN permission) is a denied permission; a failed start or stop fails. */
    fun toggle(): ToggleUseCase = ToggleUseCase {
        killSwitchStateUseCase.observe()
            .map { state ->
                if (state == KillSwitchState.KillSwitchPending) {
                    TurboToggleResult.PermissionDenied
                } else {
                    TurboToggleResult.ToggleSucceeded
                }
            }
            .catch { emit(TurboToggleResult.ToggleFailed) }
    }

    fun stop(): StopKillSwitchVpnUseCase = stopKillSwitchVpnUseCase

    /** The system's answer is stored, so the kill switch starts once the permission is granted. */
    fun permission(): PermissionRequester = PermissionRequester { request ->
        flow {
            val intent = VpnService.prepare(context)
            if (intent != null && request.requestFromUser) {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            val granted = intent == null
            vpnPermissionRepository.save(ConnectivityStatus(granted)).first()
            emit(granted)
        }
    }

    companion object {
        private var current: KillSwitchModule? = null

        fun create(
            context: Context,
            onStop: () -> Unit,
            notifications: ServiceBindingFactory
        ): KillSwitchModule {
            val component = KillSwitchComponent.builder()
                .appModule(SystemServiceModule(context))
                .networkModule(ServiceModule(notifications))
                .build()
            ComponentHolder.component = component
            return KillSwitchModule(context.applicationContext, onStop).also { module ->
                component.injectSession(module)
                current = module
            }
        }

        /** The kill switch's tunnel was revoked: the VPN side stops what it reports. */
        @JvmStatic
        fun onKillSwitchRevoked() {
            current?.onStop?.invoke()
        }
    }
}
