// Stand-in for CameraX's androidx.camera.core.UseCase (androidx.camera:camera-core; no registry here
// serves it): the base type of what a camera provider binds.
package androidx.camera.core;

public abstract class UseCase {
    private boolean bound;

    void setBound(boolean bound) {
        this.bound = bound;
    }

    boolean isBound() {
        return bound;
    }
}
