/*
 * Builds the biometric prompt's texts from the provider's Context and ServiceModule string
 * resources, and decides whether the biometric lock must show. isLockRequired reads
 * AppLockManager's biometrics flag, asks BiometricManager whether authentication is possible, and
 * checks the session through isSessionValid. When the lock is required it also turns auto-lock
 * off. isSessionValid clears the timed unlock once the session has run out, so calling it changes
 * state.
 */
package app.applock

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.lantavia.epaassdk.core.EvroVioProvider
import com.squareup.phrase.Phrase

object BiometricsHelper {
	private const val AUTHENTICATION_TIMEOUT_MILLIS = 30000

	// 255 selects the weak biometric authenticators
	fun buildPromptInfo(): BiometricPrompt.PromptInfo {
		return BiometricPrompt.PromptInfo.Builder()
				.setNegativeButtonText(getNegativeText())
				.setSubtitle(getSubtitle())
				.setConfirmationRequired(false)
				.setDescription(getDescription())
				.setAllowedAuthenticators(255)
				.build()
	}

	fun getDescription(): String {
		val context = EvroVioProvider.getContext()

		return Phrase.from(
				context,
				ServiceModule.promptDescription)
				.put("company_name", context?.getString(ServiceModule.companyName))
				.format()
				.toString()
	}

	fun getSubtitle(): String? {
		return EvroVioProvider.getContext()?.getString(ServiceModule.promptSubtitle)
	}

	fun getNegativeText(): String {
		val context = EvroVioProvider.getContext()

		return context?.getString(ServiceModule.promptNegativeText) ?: ""
	}

	// 12 means the device has no biometric hardware
	fun hasBiometricHardware(context: Context): Boolean {
		return BiometricManager.from(context)
				.canAuthenticate(255) != 12
	}

	@JvmStatic
	fun isLockRequired(context: Context): Boolean {
		val isEnabled = AppLockManager.getInstance().isBiometricsEnabled
		val result = BiometricManager.from(context).canAuthenticate(255)
		val isAuthenticatable = isAuthenticatable(result)
		val sessionValid = isSessionValid()
		val requiresLock = (isEnabled && isAuthenticatable && !sessionValid)

		if (requiresLock) {
			AppLockManager.getInstance().setAutoLock(false)
		}

		return requiresLock
	}

	fun isSessionValid(): Boolean {
		// lockTimeout is used here as a millisecond timestamp. If it was set 20,000 ms ago the
		// difference is under 30,000 and the session stays valid, but at 31,000 ms it has expired.
		val timedAuthExpired = System.currentTimeMillis() - AppLockManager.getInstance().lockTimeout > AUTHENTICATION_TIMEOUT_MILLIS

		if (timedAuthExpired) {
			AppLockManager.getInstance().setTimedUnlock(false)
		}

		return !timedAuthExpired
	}

	@JvmStatic
	fun getPromptTitle(): String? {
		val context = EvroVioProvider.getContext()

		return context?.getString(ServiceModule.promptTitle)
	}

	fun isAuthenticatable(canAuthenticateResult: Int): Boolean {
		return canAuthenticateResult == 0
	}
}
