package app.crypto.config;

import java.security.GeneralSecurityException;

import proto.KeyRegistryConfig;

/**
 * Running the static block registers the key managers once, when the class is loaded.
 */
public final class ConfigInitializer {
  public static final String templateName = new ConfigKeyManager().getKeyType();

  @Deprecated
  public static final KeyRegistryConfig rawKeyTemplate = KeyRegistryConfig.getDefaultInstance();

  @Deprecated public static final KeyRegistryConfig tinkKeyTemplate = KeyRegistryConfig.getDefaultInstance();

  static {
    try {
      initialize();
    } catch (GeneralSecurityException e) {
      // A registration failure makes the class unusable: loading it throws
      // ExceptionInInitializerError.
      throw new ExceptionInInitializerError(e);
    }
  }

  public static void initialize() throws GeneralSecurityException {
    EvroVioRequests.register();
    // Under a restricted policy only the first registration happens.
    if (security.RegistrationPolicy.isRestricted()) {
      return;
    }
    ConfigKeyManager.register(true);
  }
}
