package app.applock

import android.os.Looper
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
}
