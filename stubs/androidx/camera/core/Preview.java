// Stand-in for CameraX's androidx.camera.core.Preview (androidx.camera:camera-core; no registry here
// serves it): only the SurfaceProvider type that PreviewView hands out.
package androidx.camera.core;

public final class Preview {
    private Preview() {}

    /** Gives the preview a surface to draw on. */
    public interface SurfaceProvider {
    }
}
