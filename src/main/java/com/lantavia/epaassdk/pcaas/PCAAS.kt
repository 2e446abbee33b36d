/*
 * Declares the commands and events exchanged with the parental-control module. Each nested CMD_
 * class is a PCAAS subclass that carries its request arguments and a typed callback. Each EVT_
 * class extends Events and carries only data. A command's callback is also passed up as
 * cmdCallback, so code that sees only PCAAS<*>, such as PCaaSCommandsDispatcher, can report a
 * failure without knowing the concrete command. The type argument T fixes the success payload, for
 * instance Boolean for CMD_PROFILE_INSTALLED and List<ProfileInfo> for CMD_GET_PROFILES.
 */
package com.lantavia.epaassdk.pcaas

import android.app.Activity
import android.graphics.Bitmap
import com.lantavia.epaassdk.cloudcomm.ProfileInfo
import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import org.json.JSONObject

/**
 * Base of every command. It is open so the nested commands can extend it, and generic so each
 * subclass binds cmdCallback to its own result type while the error type stays PCaaSError.
 */
open class PCAAS<T>(
    val cmdCallback: (EvroVioResponse<T, PCaaSError>) -> Unit
) : Commands() {

    /************************************ COMMANDS **************************************/
    class CMD_START(
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    class CMD_STOP(
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    class CMD_PROFILE_INSTALLED(
        val callback: (EvroVioResponse<Boolean, PCaaSError>) -> Unit
    ) : PCAAS<Boolean>(callback)

    /**
     * The command holds a reference to the Activity. If the dispatcher caches this command, that
     * reference lives as long as the cached entry.
     */
    class CMD_REQUEST_DEVICE_ADMIN(
        val activity: Activity,
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    class CMD_GET_DEVICE_ADMIN_STATE(
        val callback: (EvroVioResponse<Boolean, PCaaSError>) -> Unit
    ) : PCAAS<Boolean>(callback)

    class CMD_REQUEST_VPN_PERMISSION(
        val activity: Activity,
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    /**
     * Results use the same List<Pair<PermissionIdentifier, Int>> shape that
     * EVT_REQUIREMENTS_STATUS_UPDATED carries.
     */
    class CMD_GET_REQUIREMENTS_STATUS(
        val callback: (EvroVioResponse<List<Pair<PermissionIdentifier, Int>>, PCaaSError>) -> Unit
    ) : PCAAS<List<Pair<PermissionIdentifier, Int>>>(callback)

    class CMD_GET_MISSING_OPTIONAL_PERMISSIONS(
        val callback: (EvroVioResponse<List<PermissionIdentifier>, PCaaSError>) -> Unit
    ) : PCAAS<List<PermissionIdentifier>>(callback)

    class CMD_GET_PIN(
        val callback: (EvroVioResponse<String, PCaaSError>) -> Unit
    ) : PCAAS<String>(callback)

    /**
     * On success the callback receives the created ProfileInfo, unlike CMD_UPDATE_PROFILE, whose
     * callback only gets Unit.
     */
    class CMD_CREATE_PROFILE(
        val name: String,
        val birthdate: Long,
        val profileImageBitmap: Bitmap?,
        val callback: (EvroVioResponse<ProfileInfo, PCaaSError>) -> Unit
    ) : PCAAS<ProfileInfo>(callback)

    /**
     * Every field except profileId is nullable. Because the callback returns Unit, reading the
     * updated ProfileInfo takes a separate CMD_GET_PROFILE.
     */
    class CMD_UPDATE_PROFILE(
        val profileId: String,
        val name: String?,
        val birthday: Long?,
        val profileImageBitmap: Bitmap?,
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    class CMD_GET_PROFILE(
        val profileId: String,
        val callback: (EvroVioResponse<ProfileInfo, PCaaSError>) -> Unit
    ) : PCAAS<ProfileInfo>(callback)

    class CMD_GET_PROFILES(
        val callback: (EvroVioResponse<List<ProfileInfo>, PCaaSError>) -> Unit
    ) : PCAAS<List<ProfileInfo>>(callback)

    class CMD_GET_ACTIVE_PROFILE(
        val callback: (EvroVioResponse<ProfileInfo, PCaaSError>) -> Unit
    ) : PCAAS<ProfileInfo>(callback)

    class CMD_SET_ACTIVE_PROFILE(
        val profileId: String,
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    class CMD_DELETE_PROFILE(
        val profileId: String,
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    /**
     * The note defaults to an empty string. Since it comes before callback, a caller that omits it
     * passes callback by name or as a trailing lambda.
     */
    class CMD_REQUEST_EXTRA_TIME(
        val extraTime: Long,
        val note: String = "",
        val callback: (EvroVioResponse<JSONObject, PCaaSError>) -> Unit
    ) : PCAAS<JSONObject>(callback)

    class CMD_GET_PROFILE_DAILY_REPORT(
        val callback: (EvroVioResponse<JSONObject, PCaaSError>) -> Unit
    ) : PCAAS<JSONObject>(callback)

    /************************************ EVENTS **************************************/
    class EVT_DOMAIN_BLOCKED(
        val domain: String,
        val threats: List<String>,
        val categories: List<String>,
        val reason: Int,
        val extraData: String?
    ) : Events()

    /**
     * newProfileInfo is nullable, so handlers of this event must cope with having no profile
     * attached.
     */
    class EVT_ACTIVE_PROFILE_CHANGED(
        val newProfileInfo: ProfileInfo?
    ) : Events()

    class EVT_REQUIREMENTS_STATUS_UPDATED(
        val permissions: List<Pair<PermissionIdentifier, Int>>
    ) : Events()

    class EVT_GRANTED_TIME(
        val duration: Int
    ) : Events()

    class EVT_SCREEN_TIME(
        val eventType: EventType
    ) : Events()
}
