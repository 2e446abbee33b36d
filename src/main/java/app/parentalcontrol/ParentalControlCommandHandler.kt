package app.parentalcontrol

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.VpnService
import android.os.PowerManager
import app.connect.PdiBuilder
import app.events.EventBridge
import app.network.HttpClient
import com.lantavia.epaassdk.cloudcomm.ProfileApi
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.pcaas.PCAAS
import com.lantavia.epaassdk.pcaas.PCaaSCommandsDispatcher
import com.lantavia.epaassdk.pcaas.PCaaSError
import com.lantavia.epaassdk.pcaas.PermissionIdentifier
import fentarel.FentaRelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * The parental control (PCaaS) SDK's command executor: registered with [PCaaSCommandsDispatcher]
 * by the parental control CommandsReceiver, it answers the PCAAS commands. Profiles, the active
 * profile of this device and the PIN go to the profile cloud through [ProfileApi]; extra time and
 * the daily report to the parental control service; reporting turns web protection's traffic
 * observer to the parental request, whose blocked domains come back as PCAAS.EVT_DOMAIN_BLOCKED.
 * Requirement statuses are 1 when met and 0 when missing.
 */
object ParentalControlCommandHandler : PCaaSCommandsDispatcher.PCaaSCommandsListener {

    private const val SERVICE_PARENTAL_CONTROL = "connect/parental_control"
    private const val METHOD_REQUEST_EXTRA_TIME = "request_extra_time"
    private const val METHOD_DAILY_REPORT = "daily_report"
    private const val VPN_PERMISSION_REQUEST_CODE = 300
    private const val DEVICE_ADMIN_RECEIVER = "com.lantavia.antitheft.sdk.DeviceAdminStatusReceiver"

    private val profileApi = ProfileApi()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var reporting = false

    fun registerCommandsListener() {
        PCaaSCommandsDispatcher.registerListener(this)
    }

    override fun setEnableState(isEnabled: Boolean) {
        AppLogger.d("PCaaS setEnableState=$isEnabled ; reporting=$reporting")
        if (!isEnabled && reporting) {
            stopReporting()
        }
        EvroVioSettings.pCaaSState = isEnabled
    }

    override fun onSendCommand(command: PCAAS<*>) {
        when (command) {
            is PCAAS.CMD_GET_PROFILES -> answer(command.callback) { profileApi.getProfiles() }
            is PCAAS.CMD_GET_PROFILE -> answer(command.callback) { profileApi.getProfile(command.profileId) }
            is PCAAS.CMD_CREATE_PROFILE -> answer(command.callback) {
                profileApi.createProfile(command.name, command.birthdate, command.profileImageBitmap, null)
            }
            is PCAAS.CMD_UPDATE_PROFILE -> answer(command.callback) {
                profileApi.updateProfile(command.profileId, command.name, command.birthday, command.profileImageBitmap, null)
            }
            is PCAAS.CMD_DELETE_PROFILE -> answer(command.callback) { profileApi.deleteProfile(command.profileId) }
            is PCAAS.CMD_GET_ACTIVE_PROFILE -> answer(command.callback) {
                when (val active = profileApi.getActiveProfile()) {
                    is EvroVioResponse.Success -> profileApi.getProfile(active.response)
                    is EvroVioResponse.Error -> active
                }
            }
            is PCAAS.CMD_SET_ACTIVE_PROFILE -> answer(command.callback) {
                val set = profileApi.setActiveProfile(command.profileId)
                if (set is EvroVioResponse.Success) {
                    val info = profileApi.getProfile(command.profileId)
                    EventBridge.dispatchEvent(
                        PCAAS.EVT_ACTIVE_PROFILE_CHANGED((info as? EvroVioResponse.Success)?.response)
                    )
                }
                set
            }
            is PCAAS.CMD_GET_PIN -> answer(command.callback) { profileApi.getLogoutConfirmationPin() }
            is PCAAS.CMD_REQUEST_EXTRA_TIME -> answer(command.callback) {
                activeProfileRequest(METHOD_REQUEST_EXTRA_TIME) {
                    put("extra_time", command.extraTime)
                    put("note", command.note)
                }
            }
            is PCAAS.CMD_GET_PROFILE_DAILY_REPORT -> answer(command.callback) {
                activeProfileRequest(METHOD_DAILY_REPORT) {}
            }
            is PCAAS.CMD_START -> reply(command.callback, startReporting())
            is PCAAS.CMD_STOP -> {
                stopReporting()
                reply(command.callback, EvroVioResponse.Success(Unit))
            }
            is PCAAS.CMD_PROFILE_INSTALLED -> reply(command.callback, EvroVioResponse.Success(isVpnPermissionGranted()))
            is PCAAS.CMD_REQUEST_VPN_PERMISSION -> {
                val intent = EvroVioProvider.context?.let { VpnService.prepare(it) }
                if (intent == null) {
                    reply(command.callback, EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.AlreadyGranted)))
                } else {
                    command.activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
                    reply(command.callback, EvroVioResponse.Success(Unit))
                }
            }
            is PCAAS.CMD_GET_DEVICE_ADMIN_STATE -> reply(command.callback, EvroVioResponse.Success(isDeviceAdmin()))
            is PCAAS.CMD_REQUEST_DEVICE_ADMIN -> {
                if (isDeviceAdmin()) {
                    reply(command.callback, EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.AlreadyGranted)))
                } else {
                    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(command.activity, DEVICE_ADMIN_RECEIVER))
                    command.activity.startActivity(intent)
                    reply(command.callback, EvroVioResponse.Success(Unit))
                }
            }
            is PCAAS.CMD_GET_REQUIREMENTS_STATUS -> reply(command.callback, EvroVioResponse.Success(requirementsStatus()))
            is PCAAS.CMD_GET_MISSING_OPTIONAL_PERMISSIONS -> reply(
                command.callback,
                EvroVioResponse.Success(requirementsStatus().filter { it.first != PermissionIdentifier.VPN && it.second == 0 }.map { it.first })
            )
            else -> AppLogger.e("PCaaS command not handled: $command")
        }
    }

    private fun <T> reply(callback: (EvroVioResponse<T, PCaaSError>) -> Unit, response: EvroVioResponse<T, PCaaSError>) {
        (response as? EvroVioResponse.Error)?.let { AppLogger.e("PCaaS error: ${it.error.message}") }
        callback(response)
    }

    /** Runs the cloud call off the main thread and answers on it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> answer(callback: (EvroVioResponse<T, PCaaSError>) -> Unit, call: suspend () -> EvroVioResponse<*, *>) {
        scope.launch {
            val response = call() as EvroVioResponse<T, PCaaSError>
            withContext(Dispatchers.Main) { reply(callback, response) }
        }
    }

    /**
     * A request about this device's active profile to the parental control service; the answer is
     * its "result" object.
     */
    private suspend fun activeProfileRequest(method: String, fill: JSONObject.() -> Unit): EvroVioResponse<JSONObject, PCaaSError> {
        val profileId = when (val active = profileApi.getActiveProfile()) {
            is EvroVioResponse.Success -> active.response
            is EvroVioResponse.Error -> return active
        }
        val pdi = EvroVioProvider.appId?.let { PdiBuilder.getSpecificPdi(it) }
            ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        val params = JSONObject()
            .put("profile_id", profileId)
            .put("connect_destination", JSONObject().put("device_id", EvroVioProvider.deviceId))
        params.fill()
        val response = HttpClient().send(SERVICE_PARENTAL_CONTROL, method, params, pdi)
            ?: return EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        if (response.statusCode != 200) {
            return EvroVioResponse.Error(EvroVioResponseError.Http(response.statusCode))
        }
        return try {
            EvroVioResponse.Success(response.json.getJSONObject("result"))
        } catch (e: Exception) {
            val serverError = EvroVioError.getServerError(response.errorCode) ?: ServerError.unknownError
            EvroVioResponse.Error(EvroVioResponseError.Server(serverError))
        }
    }

    private fun startReporting(): EvroVioResponse<Unit, PCaaSError> {
        if (reporting) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.AlreadyStarted))
        }
        if (!isVpnPermissionGranted()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.NoVpnPermission))
        }
        val metadata = try {
            JSONObject().put("device_id", EvroVioProvider.deviceId).toString()
        } catch (e: JSONException) {
            null
        }
        FentaRelManager.configureTrafficObserver(
            enable = true,
            featureRequest = true,
            productId = EvroVioProvider.appId,
            metadata = metadata
        )
        FentaRelManager.registerDomainBlockedEvent()
        reporting = true
        return EvroVioResponse.Success(Unit)
    }

    private fun stopReporting() {
        FentaRelManager.unregisterDomainBlockedEvent()
        FentaRelManager.configureTrafficObserver(false)
        reporting = false
    }

    private fun isVpnPermissionGranted(): Boolean =
        EvroVioProvider.context?.let { VpnService.prepare(it) == null } ?: false

    private fun isDeviceAdmin(): Boolean {
        val context = EvroVioProvider.context ?: return false
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return false
        return dpm.activeAdmins?.any { it.packageName == context.packageName } == true
    }

    private fun requirementsStatus(): List<Pair<PermissionIdentifier, Int>> {
        val context = EvroVioProvider.context
        fun status(met: Boolean) = if (met) 1 else 0
        val location = context?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val background = (context?.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
        val locationOn = (context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.isLocationEnabled == true
        return listOf(
            PermissionIdentifier.Location to status(location),
            PermissionIdentifier.VPN to status(isVpnPermissionGranted()),
            PermissionIdentifier.Background to status(background),
            PermissionIdentifier.LocationCapability to status(locationOn),
            PermissionIdentifier.DeviceAdmin to status(isDeviceAdmin())
        )
    }
}
