/*
 * Exposes the app-lock features as static calls that each return an EvroVioResponse, either
 * Success with a value or Error with a typed reason. A PIN is validated and then stored through
 * NetworkUtils. The trusted-Wi-Fi calls all start from getCurrentWifiInfo, which reads the
 * provider's Context and the connected network and returns an SSID/BSSID pair or an error. The
 * biometrics calls check the Context and the hardware before touching AppLockManager. The
 * snap-photo calls go through the PhotoManager singleton under the APPLOCK protection type, and
 * the object itself holds no fields.
 */
package app.applock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import app.storage.BdUtils
import app.storage.NetworkUtils
import androidx.core.content.ContextCompat
import com.bd.android.shared.sphoto.PhotoManager
import com.lantavia.epaassdk.core.AppLockError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.PhotoDetails
import java.util.regex.Pattern

object AppLockApi {
	@JvmStatic
	fun setPin(newPIN: String?): EvroVioResponse<Unit, AppLockError.PINError> {
		// Trimming comes first, so " 1234 " counts as four characters, while a null input stays
		// null and fails the next check.
		val pin = newPIN?.trim()

		if (pin.isNullOrEmpty()) {
			return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.PINError.PINIsNullOrEmpty))
		}

		// After trimming, the accepted length is 4 to 8 inclusive: "123" is too short and
		// "123456789" is too long.
		if (pin.length < 4) {
			return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.PINError.PINTooShort))
		}

		if (pin.length > 8) {
			return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.PINError.PINTooLong))
		}

		// The checks run in order, so "ab" reports PINTooShort rather than PINContainsLetters.
		// Here matches() needs the whole string to be \d, which without the Unicode flag means
		// ASCII 0-9 only, so "12-4" also reports PINContainsLetters.
		val pattern = Pattern.compile("(?i)\\d+")

		if (!pattern.matcher(pin).matches()) {
			return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.PINError.PINContainsLetters))
		}

		// This is reached only when every check above has passed.
		NetworkUtils.setAppPassword(pin)
		return EvroVioResponse.Success(Unit)
	}

	@JvmStatic
	fun getCurrentWifiSsid(): EvroVioResponse<String, AppLockError.WifiError> {
		val (wifiSsid, _, error) = getCurrentWifiInfo()

		if (error != null) {
			return EvroVioResponse.Error(error)
		}

		// The !! relies on getCurrentWifiInfo giving a non-null SSID whenever its error is null,
		// since cleanSsid never returns null.
		return EvroVioResponse.Success(wifiSsid!!)
	}

	@JvmStatic
	fun addTrustedWifi(appLockManager: AppLockManager): EvroVioResponse<Unit, AppLockError.WifiError> {
		val (wifiSsid, wifiBssid, error) = getCurrentWifiInfo()

		if (error != null) {
			return EvroVioResponse.Error(error)
		}
		appLockManager.logUnlockAttempt(wifiSsid, wifiBssid, System.currentTimeMillis(), null)

		return EvroVioResponse.Success(Unit)
	}

	@JvmStatic
	fun removeTrustedWifi(appLockManager: AppLockManager): EvroVioResponse<Unit, AppLockError.WifiError> {
		val (wifiSsid, wifiBssid, error) = getCurrentWifiInfo()

		if (error != null) {
			return EvroVioResponse.Error(error)
		}

		// removeTrustedWifi takes the BSSID first, which is the reverse of the order isTrustedWifi
		// uses.
		appLockManager.removeTrustedWifi(wifiBssid, wifiSsid)
		return EvroVioResponse.Success(Unit)
	}

	@JvmStatic
	fun isCurrentWifiTrusted(appLockManager: AppLockManager): EvroVioResponse<Boolean, AppLockError.WifiError> {
		val (wifiSsid, wifiBssid, error) = getCurrentWifiInfo()

		if (error != null) {
			return EvroVioResponse.Error(error)
		}

		// Even on success the BSSID may be null, because it comes straight from WifiInfo.
		return EvroVioResponse.Success(appLockManager.isTrustedWifi(wifiSsid, wifiBssid))
	}

	@JvmStatic
	fun setBiometricsEnabled(appLockManager: AppLockManager, enabled: Boolean): EvroVioResponse<Unit, AppLockError.BiometricsError> {
		val context = EvroVioProvider.getContext()

		if (context == null) {
			return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
		}

		// Any canAuthenticate result other than the no-hardware code passes, so passing does not
		// mean a biometric prompt can succeed now.
		if (!BiometricsHelper.hasBiometricHardware(context)) {
			return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.BiometricsError.HardwareNotAvailable))
		}

		// The enabled flag is passed to setBiometricsEnabled after the hardware check; nothing else
		// in this method uses it.
		appLockManager.setBiometricsEnabled(enabled)

		return EvroVioResponse.Success(Unit)
	}

	@JvmStatic
	fun isBiometricsAvailable(appLockManager: AppLockManager): EvroVioResponse<Boolean, AppLockError.BiometricsError> {
		val context = EvroVioProvider.getContext()

		if (context == null) {
			return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
		}

		if (!BiometricsHelper.hasBiometricHardware(context)) {
			return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.BiometricsError.HardwareNotAvailable))
		}

		// This returns the stored enabled flag, not whether authentication is currently possible.
		return EvroVioResponse.Success(appLockManager.isBiometricsEnabled)
	}

	@JvmStatic
	fun setSnapPhotoEnabled(enabled: Boolean): EvroVioResponse<Unit, AppLockError.SnapPhotoError> {
		// A result of 2 maps to HardwareNotAvailable and 3 to MissingCameraPermission. Any other
		// value is reported as Success.
		when (PhotoManager.getInstance().setProtectionEnabled(PhotoManager.ProtectionType.APPLOCK, enabled)) {
			2 -> {
				return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.SnapPhotoError.HardwareNotAvailable))
			}
			3 -> {
				return EvroVioResponse.Error(EvroVioResponseError.Feature(AppLockError.SnapPhotoError.MissingCameraPermission))
			}
		}

		return EvroVioResponse.Success(Unit)
	}

	@JvmStatic
	fun getSnapPhotos(): EvroVioResponse<List<PhotoDetails>, AppLockError.SnapPhotoError> {
		val snapPhotos = PhotoManager.getInstance().getPhotos(PhotoManager.ProtectionType.APPLOCK)
		val photosToBeSent = ArrayList<PhotoDetails>()

		// Each photo is copied into a PhotoDetails in the order PhotoManager returns it. With no
		// photos the result is Success with an empty list.
		for (snapPhoto in snapPhotos) {
			photosToBeSent.add(
				PhotoDetails(
					snapPhoto.fileName,
					snapPhoto.file,
					snapPhoto.timestamp,
					snapPhoto.packageName,
					snapPhoto.appName
				)
			)
		}

		return EvroVioResponse.Success(photosToBeSent)
	}

	@JvmStatic
	fun saveSnapPhoto(fileName: String): EvroVioResponse<Unit, AppLockError.SnapPhotoError> {
		PhotoManager.getInstance().deletePhoto(PhotoManager.ProtectionType.APPLOCK, fileName)
		return EvroVioResponse.Success(Unit)
	}

	//region Utils
	@JvmStatic
	fun getCurrentWifiInfo(): Triple<String?, String?, EvroVioResponseError<AppLockError.WifiError>?> {
		val context = EvroVioProvider.getContext()

		// The checks run in a fixed order and the first one that fails returns. Whenever the error
		// is set, both SSID and BSSID are null.
		if (context == null) {
			return Triple(null, null, EvroVioResponseError.InvalidConfiguration.Context)
		}

		if (!NetworkUtils.isWifiConnected(context)) {
			return Triple(null, null, EvroVioResponseError.Feature(AppLockError.WifiError.NoWifiConnection))
		}

		val wifiManager = context.applicationContext.getSystemService(
			Context.WIFI_SERVICE
		) as WifiManager?

		if (wifiManager == null) {
			return Triple(null, null, EvroVioResponseError.Feature(AppLockError.WifiError.WifiServiceNotAvailable))
		}

		// Both coarse and fine location must be granted, as checked in hasLocationPermission.
		if (!hasLocationPermission(context)) {
			return Triple(null, null, EvroVioResponseError.Feature(AppLockError.WifiError.MissingLocationPermissions))
		}

		// A null connectionInfo is reported the same way as having no Wi-Fi connection.
		val wifiInfo: WifiInfo = wifiManager.connectionInfo ?: return Triple(
			null,
			null,
			EvroVioResponseError.Feature(AppLockError.WifiError.NoWifiConnection)
		)

		return Triple(cleanSsid(wifiInfo.ssid), wifiInfo.bssid, null)
	}

	@JvmStatic
	private fun hasLocationPermission(context: Context): Boolean {
		// Coarse location is checked first. If it is denied, fine location is never checked.
		if (ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_COARSE_LOCATION
			) != PackageManager.PERMISSION_GRANTED
		) {
			return false
		}

		return ContextCompat.checkSelfPermission(
			context,
			Manifest.permission.ACCESS_FINE_LOCATION
		) == PackageManager.PERMISSION_GRANTED
	}

	/**
	 * SSID are usually returned with double quotation marks around them.
	 * "Example SSID" -&gt; Example SSID
	 * This string method removes a leading and a trailing quotation mark.
	 */
	@JvmStatic
	fun cleanSsid(ssid: String?): String {
		// A null SSID becomes an empty string, so callers always receive a non-null value.
		if (ssid == null) {
			return ""
		}

		val sb = StringBuilder(ssid)

		if (sb[sb.lastIndex] == '"') {
			sb.deleteCharAt(sb.lastIndex)
		}

		if (sb[0] == '"') {
			sb.deleteCharAt(0)
		}

		return sb.toString()
	}
	//endregion
}
