package injection;

import javax.inject.Provider;

/** Makes a provider answer the instance it built first on every later call. */
public final class ProviderMemoizer {

  private ProviderMemoizer() {
  }

  public static <T> Provider<T> memoize(Provider<T> provider) {
    return dagger.internal.DoubleCheck.provider(provider);
  }
}
