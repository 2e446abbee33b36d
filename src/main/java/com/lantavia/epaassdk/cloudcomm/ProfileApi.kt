/*
 * Wraps the profile and settings server calls as suspend functions. Each one runs on
 * Dispatchers.IO, builds a JSON request, sends it through a new HttpClient with a service path, a
 * method name and a pdi from PdiBuilder.getSpecificPdi(appId), and turns the reply into an
 * EvroVioResponse. Most calls check in the same order: a missing appId or null reply, then a
 * non-200 HTTP status, then result.status inside the JSON body, with server error codes mapped
 * through EvroVioError.getServerError and ServerError.unknownError as the fallback. createProfile
 * and updateProfile first upload an optional bitmap with ResourceUploader and send the returned id
 * as profile_pic_id; a picture URL is sent only when no bitmap is given. Nothing is kept between
 * calls.
 */
package com.lantavia.epaassdk.cloudcomm

import android.graphics.Bitmap

import app.connect.PdiBuilder

import app.network.HttpClient
import app.network.HttpResponse
import network.ResourceUploader

import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.pcaas.PCaaSError

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Has the same value that createProfile matches as a literal, where it becomes ServerError.Other
 * with this code.
 */
const val PROFILES_EXCEEDED_ERROR_CODE = 39120
/**
 * Has the same value that createProfile and updateProfile match as a literal, where it becomes
 * PCaaSError.InvalidName.
 */
const val INVALID_NAME_ERROR_CODE = 32601

internal class ProfileApi {
    companion object {
        private const val SERVICE_USER_INFO = "/connect/user_info"
        private const val SERVICE_SETTINGS = "/connect/settings"

        private const val METHOD_LIST = "profiles_list"

        private const val RESULT = "result"
        private const val PROFILES = "profiles"

        private const val PROFILE_FIELD_ID = "profile_id"

        /**
         * generateProfileInfoBasedOnJson reads first_name first and falls back to firstname when
         * the first key is absent.
         */
        private const val PROFILE_FIELD_NAME = "first_name"
        private const val PARENT_FIELD_NAME = "firstname"

        private const val PROFILE_FIELD_BIRTHDAY = "birthday"
        private const val PROFILE_FIELD_PIC_LINK = "profile_pic"
        private const val PROFILE_FIELD_PIC_ID = "profile_pic_id"
        private const val PROFILE_FIELD_IS_OWNER = "is_owner"

        private const val PROFILE_FIELD_TYPE = "type"
        private const val METHOD_CREATE_PROFILE = "profiles_create"
        private const val METHOD_UPDATE_PROFILE = "profiles_set"
        private const val METHOD_DELETE_PROFILE = "profiles_rm"

        private const val METHOD_GET_ACTIVE_PROFILE = "profile_get_active"
        private const val METHOD_SET_ACTIVE_PROFILE = "profile_set_active"
        /**
         * getProfile uses this method to fetch a single profile by id.
         */
        private const val METHOD_SET_ACTIVE_PROFILE_INFO = "profiles_get"

        private const val METHOD_GET_ONE = "get_one" //getting app settings- meant for getting the pin

        private const val DEVICE_ID = "device_id" // to send the device_id param
        private const val JKEY_IMAGE_ID = "id" // from the photo upload response

        private const val SETTING_NAME_KEY = "setting_name"
        /**
         * getLogoutConfirmationPin asks for this setting by name.
         */
        private const val SETTING_NAME_VALUE = "ncc_pin"

        private val TAG: String = ProfileApi::class.java.name
        private const val CONNECT_DESTINATION = "connect_destination"
        private const val STATUS = "status"
        private const val DATA = "data"
        private const val ERROR = "error"
        /**
         * The limit is in MiB and is compared against the bitmap's JPEG size at quality 100.
         */
        private const val MAX_IMAGE_SIZE_MB = 2
    }

    suspend fun getProfiles(): EvroVioResponse<*, *> =
        withContext(Dispatchers.IO) {
            // The list request has no body. A missing appId and a null reply both give
            // InvalidConfiguration.AppId.
            val serverResponse = HttpClient().send(SERVICE_USER_INFO, METHOD_LIST, null, PdiBuilder.getSpecificPdi(EvroVioProvider.appId ?: return@withContext EvroVioResponse.Error(
                EvroVioResponseError.InvalidConfiguration.AppId)) ) ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)

            if(serverResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val response = serverResponse.json ?: JSONObject()
            // A missing result or profiles key is treated as an empty array, which falls through
            // to the error mapping below.
            val profiles: JSONArray? = try {
                response.getJSONObject(RESULT).getJSONArray(PROFILES)
            } catch (e: JSONException) {
                JSONArray()
            }

            // A non-empty array always gives Success, even when no entry parses, in which case the
            // list is empty. Entries that are not JSONObjects come back as null and are skipped.
            if(profiles != null && profiles.length() > 0) {
                val profilesList: MutableList<ProfileInfo> = ArrayList()
                for(index in 0 until profiles.length()) {
                    try {
                        val profileObj = profiles[index] as? JSONObject
                        val parsedProfile = generateProfileInfoBasedOnJson(profileObj)
                        parsedProfile?.let {
                            profilesList.add(it)
                        }
                    } catch (e: JSONException) {
                        continue
                    }
                }
                return@withContext EvroVioResponse.Success(profilesList)
            }
            // An empty or missing profiles array ends here as an error, not as an empty Success:
            // errorCode is mapped if known, otherwise unknownError is returned.
            val serverError = EvroVioError.getServerError(serverResponse.errorCode)
            serverError?.let {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(it))
            }
            return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        }

    suspend fun createProfile(name: String, birthdate: Long, profileImageBitmap: Bitmap?, profileImageUrl: String?): EvroVioResponse<ProfileInfo, out PCaaSError> =
        withContext(Dispatchers.IO) {
            // The size check runs before any upload or request, so an oversized bitmap costs no
            // network call.
            if (profileImageBitmap != null && isProfileImageTooLarge(profileImageBitmap)) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.ProfileImageTooLarge))
            }

            val request = JSONObject()
            request.put(PROFILE_FIELD_NAME, name)
            request.put(PROFILE_FIELD_BIRTHDAY, birthdate)
            // Every profile made here is sent with type "child".
            request.put(PROFILE_FIELD_TYPE, "child")

            // A bitmap takes precedence over a URL. If the upload gives no id, the profile is
            // still created, just without a picture.
            if (profileImageBitmap != null) {
                EvroVioProvider.appId?.let {
                    val imageId = getIdFromUploadResult(ResourceUploader.upload("connect-resources", profileImageBitmap, PdiBuilder.getSpecificPdi(it)))
                    if (imageId != null) {
                        request.put(PROFILE_FIELD_PIC_ID, imageId)
                    }
                }
            } else if (profileImageUrl != null) {
                request.put(PROFILE_FIELD_PIC_LINK, profileImageUrl)
            }

            // When appId is null, the upload above was skipped and the call stops here with AppId.
            val pdi = EvroVioProvider.appId?.let { PdiBuilder.getSpecificPdi(it) } ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)

            val serverResponse = HttpClient().send(SERVICE_USER_INFO, METHOD_CREATE_PROFILE, request, pdi)
                    ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))

            if(serverResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val jsonResponse = serverResponse.json ?: JSONObject()
            // Success requires result.profile_id. The returned ProfileInfo holds only the id, name
            // and birthdate, not the picture.
            return@withContext try {
                val id = jsonResponse.getJSONObject(RESULT).getString(PROFILE_FIELD_ID)
                EvroVioResponse.Success(ProfileInfo(id, name, birthdate))
            } catch (e: Exception) {
                // Any failure to read result.profile_id, including a missing result, is mapped
                // from errorCode in place of the body.
                when (val code = serverResponse.errorCode) {
                    32601 -> EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.InvalidName)) // error code 32601 is treated as an invalid name
                    39120 -> EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(code)))
                    else -> {
                        val serverError = EvroVioError.getServerError(serverResponse.errorCode)
                        serverError?.let {
                            EvroVioResponse.Error(EvroVioResponseError.Server(it))
                        } ?: EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                    }
                }
            }
        }

    suspend fun getProfile(profileId: String): EvroVioResponse<ProfileInfo, out PCaaSError> =
        withContext(Dispatchers.IO) {
            // An empty id is rejected locally as ProfileNotFound, with no request sent.
            if (profileId.isEmpty()) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.ProfileNotFound))
            }
            // The request targets this device through connect_destination.device_id.
            val connectDestination = JSONObject()
            connectDestination.put(DEVICE_ID, EvroVioProvider.deviceId)
            val request = JSONObject()
            request.put(CONNECT_DESTINATION, connectDestination)
            request.put(PROFILE_FIELD_ID, profileId)

            val serverResponse: HttpResponse? = EvroVioProvider.appId?.let {
                HttpClient().send(SERVICE_USER_INFO, METHOD_SET_ACTIVE_PROFILE_INFO, request, PdiBuilder.getSpecificPdi(it))
            }

            if(serverResponse == null) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
            }

            if(serverResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val jsonResponse = serverResponse.json ?: JSONObject()
            // A missing result or status maps errorCode when it is known, otherwise unknownError.
            val returnCode = try {
                jsonResponse.getJSONObject(RESULT).getInt(STATUS)
            }catch(e: JSONException) {
                val serverError = EvroVioError.getServerError(serverResponse.errorCode)
                serverError?.let {
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(it))
                }
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }
            // A non-zero status with data "Profile not found!" becomes ProfileNotFound. Any other
            // status, including one whose data is missing (caught below), becomes Other(status),
            // for example status 3 gives Other(3).
            if(returnCode != 0) {
                try {
                    if(jsonResponse.getJSONObject(RESULT).getString(DATA) == "Profile not found!"){
                        return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.ProfileNotFound))
                    }
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(returnCode)))
                } catch (_: JSONException) {}
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(returnCode)))
            }

            return@withContext try {
                // With status 0, the result object itself is parsed as the profile.
                val info = generateProfileInfoBasedOnJson(jsonResponse.getJSONObject(RESULT))
                info?.let {
                    EvroVioResponse.Success(it)
                } ?: EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            } catch (e: JSONException){
                EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }
        }

    suspend fun getLogoutConfirmationPin(): EvroVioResponse<String, out PCaaSError> =
        withContext(Dispatchers.IO) {
            var errorMsg = ""
            var logoutPin = ""
            val serverResponse: HttpResponse? = EvroVioProvider.appId?.let {
                val jsonRequest = JSONObject()
                jsonRequest.put(SETTING_NAME_KEY, SETTING_NAME_VALUE)

                // For this call only, the pdi carries device_id "all" in place of a single device.
                HttpClient().send(SERVICE_SETTINGS, METHOD_GET_ONE, jsonRequest, PdiBuilder.getSpecificPdi(it).also { builder ->
                    builder.put(DEVICE_ID, "all")
                })
            }

            if(serverResponse == null) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
            }

            if(serverResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val jsonResponse = serverResponse.json ?: JSONObject()
            try {
                // error.data and result are read separately, and a missing key leaves the value as
                // an empty string.
                errorMsg = jsonResponse.getJSONObject(ERROR).getString(DATA)
            } catch (_: JSONException) { }

            try {
                logoutPin = jsonResponse.getString(RESULT)
            } catch (_: JSONException) { }
            // a pin that was never set comes back with the error data "Could not find setting"
            return@withContext if(errorMsg.isNotEmpty() && errorMsg == "Could not find setting") {
                EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.PinNotSet))
            } else if(logoutPin.isNotEmpty()) {
                EvroVioResponse.Success(logoutPin)
            } else {
                EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.PinNotSet))
            }
        }

    suspend fun getActiveProfile(): EvroVioResponse<String, out PCaaSError> =
        withContext(Dispatchers.IO) {
            val connectDestination = JSONObject()
            connectDestination.put(DEVICE_ID, EvroVioProvider.deviceId)
            val request = JSONObject()
            request.put(CONNECT_DESTINATION, connectDestination)

            val serverResponse: HttpResponse? = EvroVioProvider.appId?.let {
                HttpClient().send(SERVICE_USER_INFO, METHOD_GET_ACTIVE_PROFILE, request, PdiBuilder.getSpecificPdi(it))
            }

            if(serverResponse == null) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
            }

            if(serverResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val jsonResponse = serverResponse.json ?: JSONObject()
            // This follows the same status handling as getProfile.
            val returnCode  = try {
                jsonResponse.getJSONObject(RESULT).getInt(STATUS)
            }catch (e: JSONException) {
                val serverError = EvroVioError.getServerError(serverResponse.errorCode)
                serverError?.let {
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(it))
                }
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }

            if(returnCode != 0 ) {
                try {
                    // Data "No active profile" becomes NoActiveProfile. Other non-zero statuses
                    // become Other(status).
                    if(jsonResponse.getJSONObject(RESULT).getString(DATA) == "No active profile") {
                        return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.NoActiveProfile))
                    }
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(returnCode)))
                } catch (_: JSONException) {}
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(returnCode)))
            }

            // optString returns an empty string when profile_id is missing, so that case reaches
            // the unknownError branch below.
            val profileId = try {
                (jsonResponse.getJSONObject(RESULT)).optString(PROFILE_FIELD_ID)
            } catch (e: JSONException) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }

            return@withContext if(profileId.isNotEmpty()) EvroVioResponse.Success(profileId)
            else EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
        }

    suspend fun setActiveProfile(profileId: String): EvroVioResponse<Unit, out PCaaSError> =
        withContext(Dispatchers.IO) {
            val connectDestination = JSONObject()
            connectDestination.put(DEVICE_ID, EvroVioProvider.deviceId)
            val request = JSONObject()
            request.put(CONNECT_DESTINATION, connectDestination)
            request.put(PROFILE_FIELD_ID, profileId)

            val serverResponse: HttpResponse? = EvroVioProvider.appId?.let {
                HttpClient().send(SERVICE_USER_INFO, METHOD_SET_ACTIVE_PROFILE, request, PdiBuilder.getSpecificPdi(it))
            }

            if(serverResponse == null) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
            }

            if(serverResponse.statusCode != 200) {
                 return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val jsonResponse = serverResponse.json ?: JSONObject()
            // A missing result or status maps errorCode, falling back to unknownError.
            val returnCode = try {
                jsonResponse.getJSONObject(RESULT).getInt(STATUS)
            } catch (e: JSONException){
                val serverError = EvroVioError.getServerError(serverResponse.errorCode)
                serverError?.let {
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(it))
                }
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
            }

            if(returnCode != 0) {
                // result is known to exist here, because status was read from it. This branch
                // checks the "message" key, not "data" as in getProfile.
                if(jsonResponse.getJSONObject(RESULT).optString("message") == "Profile not found") {
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.ProfileNotFound))
                }
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.Other(returnCode)))
            }
            return@withContext EvroVioResponse.Success(Unit)
        }

    suspend fun updateProfile(profileId: String, name: String?, birthday: Long?, profileImageBitmap: Bitmap?, profileImageUrl: String?): EvroVioResponse<Unit, out PCaaSError> =
        withContext(Dispatchers.IO) {

            // At least one field must be given. An update with all four null is rejected before
            // any request.
            if(name == null && birthday == null && profileImageBitmap == null && profileImageUrl == null) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidParameters)
            }

            // The oversized-image check runs before anything is uploaded.
            if (profileImageBitmap != null && isProfileImageTooLarge(profileImageBitmap)) {
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.ProfileImageTooLarge))
            }

            val json = JSONObject()
            json.put(PROFILE_FIELD_ID, profileId)
            // putOpt leaves out null values, so only the fields that were given are sent.
            json.putOpt(PROFILE_FIELD_NAME, name)
            json.putOpt(PROFILE_FIELD_BIRTHDAY, birthday)

            if(profileImageBitmap != null) {
                EvroVioProvider.appId?.let {
                    val uploadResp = ResourceUploader.upload("connect-resources", profileImageBitmap, PdiBuilder.getSpecificPdi(it))
                    val imageId = getIdFromUploadResult(uploadResp)
                    if (imageId != null) {
                        json.put(PROFILE_FIELD_PIC_ID, imageId)
                    } else if(name == null && birthday == null) {
                        return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(uploadResp.statusCode))
                    }
                }
            } else if(profileImageUrl != null) {
                json.put(PROFILE_FIELD_PIC_LINK, profileImageUrl)
            }

            val pdi = EvroVioProvider.appId?.let {PdiBuilder.getSpecificPdi(it) } ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)

            val serverResponse = HttpClient().send(SERVICE_USER_INFO, METHOD_UPDATE_PROFILE, json, pdi) ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))

            if(serverResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(serverResponse.statusCode))
            }

            val jsonResponse = serverResponse.json ?: JSONObject()
            try {
                // A non-zero status maps errorCode. The returns inside try are not exceptions, so
                // the catch below does not see them.
                if (jsonResponse.getJSONObject(RESULT).getInt(STATUS) != 0) {
                    val serverError = EvroVioError.getServerError(serverResponse.errorCode)
                    serverError?.let {
                        return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(it))
                    }
                    return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                }
            } catch (e: Exception) {
                // A missing result or status reaches this catch: errorCode 32601 becomes
                // InvalidName, and any other code goes through the server error lookup.
                when (serverResponse.errorCode) {
                    32601 -> return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.InvalidName)) // error code 32601 is treated as an invalid name
                    else -> {
                        val serverError = EvroVioError.getServerError(serverResponse.errorCode)
                        serverError?.let {
                            return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(it))
                        } ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                    }
                }
            }

            return@withContext EvroVioResponse.Success(Unit)
        }

    suspend fun deleteProfile(profileId: String): EvroVioResponse<Unit, out PCaaSError> =
        withContext(Dispatchers.IO) {
            // An empty id is rejected locally as ProfileNotFound.
            if (profileId.isEmpty()) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Feature(PCaaSError.ProfileNotFound))
            }

            val json = JSONObject()
            json.put(PROFILE_FIELD_ID, profileId)

            val pdi = EvroVioProvider.appId?.let {PdiBuilder.getSpecificPdi(it) } ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)

            val httpResponse = HttpClient().send(SERVICE_USER_INFO, METHOD_DELETE_PROFILE, json, pdi) ?: return@withContext EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))

            // Only the HTTP status is checked; the body's result.status is not read.
            if(httpResponse.statusCode != 200) {
                return@withContext EvroVioResponse.Error(EvroVioResponseError.Http(httpResponse.statusCode))
            }

            return@withContext EvroVioResponse.Success(Unit)
        }

    /**
     * Null input gives null. Missing fields take defaults: isOwner false, type "user", id "",
     * birthday -1 and picture "", while name is null only when neither name key exists.
     */
    private fun generateProfileInfoBasedOnJson(jsonSource: JSONObject?): ProfileInfo? {
        jsonSource?.let {
            // the get(JSONChild) methods in JSONObject can raise an exception if the attribute is not found
            // the optString returns an empty string instead.
            val isOwner = it.optBoolean(PROFILE_FIELD_IS_OWNER, false)
            val acctType = it.optString(PROFILE_FIELD_TYPE, "user")
            val profileUID = it.optString(PROFILE_FIELD_ID)

            val name = if (it.has(PROFILE_FIELD_NAME)) {
                it.optString(PROFILE_FIELD_NAME)
            } else if (it.has(PARENT_FIELD_NAME)) {
                it.optString(PARENT_FIELD_NAME)
            } else {
                null
            }
            val birthday = it.optLong(PROFILE_FIELD_BIRTHDAY, -1)
            val picLink = it.optString(PROFILE_FIELD_PIC_LINK)
            return ProfileInfo(
                profileId = profileUID,
                name = name,
                birthday = birthday,
                imageUrl = picLink,
                type = acctType,
                isOwner = isOwner
            )
        }
        return null
    }



    /**
     * An id is returned only for a 200 reply with a non-empty "id"; any other outcome gives null.
     */
    private fun getIdFromUploadResult(response: HttpResponse): String? {
        if(response.statusCode == 200) {
            val uploadJson = response.json
            val imageId = uploadJson?.optString(JKEY_IMAGE_ID, "")
            if(imageId?.isNotEmpty() == true) {
                return imageId
            }
        }

        return null
    }

    /**
     * The whole bitmap is compressed into memory just to measure it. For example, 2,200,000 bytes
     * / 1,048,576 ≈ 2.10, which is over 2 and so too large, while exactly 2 MiB still passes.
     */
    private fun isProfileImageTooLarge(image: Bitmap): Boolean {
        val stream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val bytes = stream.toByteArray().size
        val megabytes: Double = bytes.toDouble() / (1024*1024)
        return megabytes > MAX_IMAGE_SIZE_MB
    }

}
