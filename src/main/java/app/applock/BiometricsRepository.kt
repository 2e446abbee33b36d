package app.applock

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

internal class BiometricsRepository {
	/**
	 * Both values start at 0 and false until a setter runs.
	 */
	val failureCount = MutableLiveData(0)
	val enabled = MutableLiveData(false)

	fun setFailureCount(value: Int) {
		// On the main thread the value is set at once; from other threads postValue delivers it
		// later, and only the last value posted before delivery is seen.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			failureCount.value = value
		} else {
			failureCount.postValue(value)
		}
	}

	fun setEnabled(value: Boolean) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			enabled.value = value
		} else {
			enabled.postValue(value)
		}
	}

	/**
	 * Outcome of the last biometric attempt as the lock screen reads it: 0 none, 1 succeeded,
	 * 3 rejected.
	 */
	private val biometricStatus = MutableLiveData(0)
	private val promptVisible = MutableLiveData(false)

	fun biometricState(): LiveData<Int> = biometricStatus

	fun setBiometricState(value: Int) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			biometricStatus.value = value
		} else {
			biometricStatus.postValue(value)
		}
	}

	fun updateStatus(value: Int) = setBiometricState(value)

	/** True while the lock screen wants the biometric prompt; the prompt fragment follows it. */
	fun statusLiveData(): LiveData<Boolean> = enabled

	fun setBiometricsEnabled(value: Boolean) = setEnabled(value)

	fun setPromptVisible(value: Boolean) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			promptVisible.value = value
		} else {
			promptVisible.postValue(value)
		}
	}
}
