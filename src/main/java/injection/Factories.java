package injection;

/** The checks the hand-written component builders make on the modules they are given. */
public final class Factories {

  private Factories() {
  }

  public static <T> T requireNonNull(T module) {
    return dagger.internal.Preconditions.checkNotNull(module);
  }

  /** Fails the build of a component when a module without a default was not set. */
  public static <T> void requireModule(T module, Class<T> moduleClass) {
    dagger.internal.Preconditions.checkBuilderRequirement(module, moduleClass);
  }
}
