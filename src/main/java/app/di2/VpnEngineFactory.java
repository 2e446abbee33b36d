/*
 * Assembles the AccountRepository from eleven account and login collaborators through
 * VpnFeatureModule.provideAccountManager. Each field holds a provider for one collaborator. get()
 * resolves them all, left to right in the order of the module call, then goes through the static
 * provide, which throws NullPointerException if the module returns null. Nothing is cached here,
 * so each get() obtains the whole set of inputs again unless the providers themselves share
 * instances.
 */
package app.di2;

import app.account.UpdateResultSource;
import dagger.internal.Preconditions;
import app.interactor.user.AccountMetadataWriter;
import app.interactor.user.ClearAccountMetadataInteractor;
import app.interactor.user.CreateAccountInteractor;
import app.interactor.user.GetAccountMetadataInteractor;
import app.interactor.user.GetUserSessionInteractor;
import app.interactor.user.ImportUserSessionInteractor;
import app.interactor.user.UserAccountSource;
import app.login.LoginContract;
import app.login.LoginWithRefreshTokenInteractor;
import app.login.LogoutInteractorContract;
import app.login.RefreshTokenInteractor;
import account.AccountRepository;

import javax.inject.Provider;

public final class VpnEngineFactory implements Provider<AccountRepository> {
  private final VpnFeatureModule module;

  /**
   * Supplies the LoginContract, the first of the eleven module arguments.
   */
  private final Provider<LoginContract> login;

  /**
   * Supplies the LogoutInteractorContract.
   */
  private final Provider<LogoutInteractorContract> logout;

  private final Provider<GetUserSessionInteractor> getUserSession;

  /**
   * Supplies the RefreshTokenInteractor; ConfigStoreFactory in this package is one Provider of
   * that type, built from a TokenRefresher and an UpdateResultSource.
   */
  private final Provider<RefreshTokenInteractor> refreshToken;

  /**
   * Supplies the UserAccountSource, the fifth module argument.
   */
  private final Provider<UserAccountSource> userAccount;

  private final Provider<ImportUserSessionInteractor> importUserSession;

  private final Provider<CreateAccountInteractor> createAccount;

  /**
   * Supplies the interactor that logs in with a refresh token, which is separate from the plain
   * refreshToken provider.
   */
  private final Provider<LoginWithRefreshTokenInteractor> loginWithRefreshToken;

  private final Provider<GetAccountMetadataInteractor> getAccountMetadata;

  private final Provider<ClearAccountMetadataInteractor> clearAccountMetadata;

  /**
   * Supplies the AccountMetadataWriter, the last module argument; it sits beside the get and clear
   * metadata interactors.
   */
  private final Provider<AccountMetadataWriter> accountMetadataWriter;

  /**
   * Only stores the providers, and none of them is called until get() runs.
   */
  public VpnEngineFactory(VpnFeatureModule module, Provider<LoginContract> login,
      Provider<LogoutInteractorContract> logout, Provider<GetUserSessionInteractor> getUserSession,
      Provider<RefreshTokenInteractor> refreshToken, Provider<UserAccountSource> userAccount,
      Provider<ImportUserSessionInteractor> importUserSession,
      Provider<CreateAccountInteractor> createAccount,
      Provider<LoginWithRefreshTokenInteractor> loginWithRefreshToken,
      Provider<GetAccountMetadataInteractor> getAccountMetadata,
      Provider<ClearAccountMetadataInteractor> clearAccountMetadata,
      Provider<AccountMetadataWriter> accountMetadataWriter) {
    this.module = module;
    this.login = login;
    this.logout = logout;
    this.getUserSession = getUserSession;
    this.refreshToken = refreshToken;
    this.userAccount = userAccount;
    this.importUserSession = importUserSession;
    this.createAccount = createAccount;
    this.loginWithRefreshToken = loginWithRefreshToken;
    this.getAccountMetadata = getAccountMetadata;
    this.clearAccountMetadata = clearAccountMetadata;
    this.accountMetadataWriter = accountMetadataWriter;
  }

  public static AccountRepository provide(VpnFeatureModule module, LoginContract login,
      LogoutInteractorContract logout, GetUserSessionInteractor getUserSession,
      RefreshTokenInteractor refreshToken, UserAccountSource userAccount,
      ImportUserSessionInteractor importUserSession, CreateAccountInteractor createAccount,
      LoginWithRefreshTokenInteractor loginWithRefreshToken,
      GetAccountMetadataInteractor getAccountMetadata,
      ClearAccountMetadataInteractor clearAccountMetadata,
      AccountMetadataWriter accountMetadataWriter) {
    // Each argument is forwarded in parameter order, and a null result becomes a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(module.provideAccountManager(
            login, logout, getUserSession, refreshToken, userAccount, importUserSession, createAccount,
            loginWithRefreshToken, getAccountMetadata, clearAccountMetadata, accountMetadataWriter));
  }

  @Override
  public AccountRepository get() {
    // Makes eleven provider calls per get(), evaluated left to right. If any of them throws, the
    // later providers and the module are never reached.
    return provide(module, login.get(), logout.get(), getUserSession.get(), refreshToken.get(),
        userAccount.get(), importUserSession.get(), createAccount.get(),
        loginWithRefreshToken.get(), getAccountMetadata.get(), clearAccountMetadata.get(),
        accountMetadataWriter.get());
  }
}
