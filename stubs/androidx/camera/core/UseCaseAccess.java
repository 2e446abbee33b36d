// Part of the CameraX stand-in (see UseCase): lets the stand-in provider mark use cases bound.
package androidx.camera.core;

public final class UseCaseAccess {
    private UseCaseAccess() {}

    public static void setBound(UseCase useCase, boolean bound) {
        useCase.setBound(bound);
    }
}
