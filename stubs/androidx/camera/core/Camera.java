// Stand-in for CameraX's androidx.camera.core.Camera (androidx.camera:camera-core; no registry here
// serves it): the handle a provider returns for a bound camera.
package androidx.camera.core;

public interface Camera {
}
