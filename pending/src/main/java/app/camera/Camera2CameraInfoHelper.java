package app.camera;

import android.hardware.camera2.CameraCharacteristics;

import androidx.annotation.NonNull;
import androidx.camera.camera2.internal.O_2;

import java.util.Map;

import camera.InternalCameraInfo;
import cameraapi.CameraDeviceInfo;
import checks.ArgumentChecks;

/** Gives access to the Camera2 information behind a {@link CameraDeviceInfo}. */
public final class Camera2CameraInfoHelper {

    private final O_2 camera2Info;

    public Camera2CameraInfoHelper(O_2 camera2Info) {
        this.camera2Info = camera2Info;
    }

    /** Create from a {@link CameraDeviceInfo}. */
    public static Camera2CameraInfoHelper from(@NonNull CameraDeviceInfo cameraInfo) {
        InternalCameraInfo camera2CameraInfo = ((InternalCameraInfo) cameraInfo).getImplementation();
        ArgumentChecks.checkArgument(
                camera2CameraInfo instanceof O_2,
                "CameraInfo doesn't contain Camera2 implementation.");
        return ((O_2) camera2CameraInfo).l();
    }

    /** Returns the {@link CameraCharacteristics} map of the underlying Camera2 information. */
    @NonNull
    public Map<String, CameraCharacteristics> getCameraCharacteristicsMap() {
        return camera2Info.n();
    }

    /** Gets the underlying Camera2 Camera ID. */
    @NonNull
    public String getCameraId() {
        return camera2Info.b();
    }
}
