package camerastate

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * State of the intruder camera as the lock screen reports it: -1 idle, 0 after a wrong PIN,
 * 1 after the right one. Observers (the camera preview) follow [state].
 */
object CameraStateNotifier {
    private val cameraState = MutableLiveData(-1)

    @JvmStatic
    val state: LiveData<Int>
        get() = cameraState

    @JvmStatic
    fun setCameraState(value: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cameraState.value = value
        } else {
            cameraState.postValue(value)
        }
    }
}
