package app.camera;

import android.hardware.camera2.CameraCharacteristics;

import androidx.annotation.NonNull;
import androidx.camera.camera2.internal.Camera2CameraInfoImpl;

import java.util.Map;

import camera.InternalCameraInfo;
import cameraapi.CameraDeviceInfo;
import checks.ArgumentChecks;

/** Gives access to the Camera2 information behind a {@link CameraDeviceInfo}. */
public final class Camera2CameraInfoHelper {

    private final Camera2CameraInfoImpl camera2Info;

    public Camera2CameraInfoHelper(Camera2CameraInfoImpl camera2Info) {
        this.camera2Info = camera2Info;
    }

    /** Create from a {@link CameraDeviceInfo}. */
    public static Camera2CameraInfoHelper from(@NonNull CameraDeviceInfo cameraInfo) {
        InternalCameraInfo camera2CameraInfo = ((InternalCameraInfo) cameraInfo).getImplementation();
        ArgumentChecks.checkArgument(
                camera2CameraInfo instanceof Camera2CameraInfoImpl,
                "CameraInfo doesn't contain Camera2 implementation.");
        return new Camera2CameraInfoHelper((Camera2CameraInfoImpl) camera2CameraInfo);
    }

    /** Returns the {@link CameraCharacteristics} map of the underlying Camera2 information. */
    @NonNull
    public Map<String, CameraCharacteristics> getCameraCharacteristicsMap() {
        return camera2Info.getCameraCharacteristicsMap();
    }

    /** Gets the underlying Camera2 Camera ID. */
    @NonNull
    public String getCameraId() {
        return camera2Info.getCameraId();
    }
}
