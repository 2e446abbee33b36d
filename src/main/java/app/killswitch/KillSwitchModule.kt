package app.killswitch

import android.content.Context
import android.content.Intent
import android.net.VpnService
import app.killswitch.interactor.KillSwitchState
import app.killswitch.interactor.StopKillSwitchVpnResult
import app.killswitch.interactor.StopKillSwitchVpnUseCase
import app.killswitch.interactor.TurboToggleResult
import app.killswitch.request.KillSwitchRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/**
 * The kill switch as the VPN service drives it: its current state, turning it on or off, stopping
 * it (which also runs [onStop]) and the VPN permission it needs.
 */
class KillSwitchModule private constructor(
    private val context: Context,
    private val onStop: () -> Unit
) {

    fun interface StateReader {
        /** The current state; null while the module is not ready. */
        fun current(): Flow<KillSwitchState?>
    }

    fun interface ToggleUseCase {
        fun execute(): Flow<TurboToggleResult>
    }

    fun interface PermissionRequester {
        /** Emits whether the VPN permission is granted, asking the user first when requested. */
        fun requestPermission(request: KillSwitchRequest): Flow<Boolean>
    }

    private val state = MutableStateFlow<KillSwitchState>(KillSwitchState.KillSwitchDisabled)

    private fun isPermissionGranted() = VpnService.prepare(context) == null

    fun state(): StateReader = StateReader { state }

    fun toggle(): ToggleUseCase = ToggleUseCase {
        flow {
            if (!isPermissionGranted()) {
                emit(TurboToggleResult.PermissionDenied)
            } else {
                state.value = if (state.value == KillSwitchState.KillSwitchDisabled) {
                    KillSwitchState.KillSwitchEnabled
                } else {
                    KillSwitchState.KillSwitchDisabled
                }
                emit(TurboToggleResult.ToggleSucceeded)
            }
        }
    }

    fun stop(): StopKillSwitchVpnUseCase = object : StopKillSwitchVpnUseCase {
        override fun execute(): Flow<StopKillSwitchVpnResult> = flow {
            state.value = KillSwitchState.KillSwitchDisabled
            onStop()
            emit(StopKillSwitchVpnResult.StopVpnSucceeded)
        }
    }

    fun permission(): PermissionRequester = PermissionRequester { request ->
        flow {
            val intent = VpnService.prepare(context)
            if (intent != null && request.requestFromUser) {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            emit(isPermissionGranted())
        }
    }

    companion object {
        fun create(context: Context, onStop: () -> Unit): KillSwitchModule =
            KillSwitchModule(context.applicationContext, onStop)
    }
}
