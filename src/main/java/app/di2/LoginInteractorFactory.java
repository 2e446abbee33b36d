package app.di2;

import app.account.LoginDomainInteractor;
import app.account.UpdateResultSource;
import app.login.LoginContract;

/** Supplies the {@link LoginContract} built by {@link AppModule#provideUpdateExternalConfigInteractor}. */
public final class LoginInteractorFactory {

  private LoginInteractorFactory() {
  }

  public static LoginContract provide(AppModule module,
      LoginDomainInteractor loginDomainInteractor,
      UpdateResultSource updateResultSource) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideUpdateExternalConfigInteractor(loginDomainInteractor, updateResultSource));
  }
}
