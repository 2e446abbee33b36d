package app.di2;

import app.account.LoginDomainInteractor;
import app.account.UpdateResultSource;
import app.login.LoginInteractor;

/** Supplies the {@link LoginInteractor} built by {@link AppModule#provideUpdateExternalConfigInteractor}. */
public final class LoginInteractorFactory {

  private LoginInteractorFactory() {
  }

  public static LoginInteractor provide(AppModule module,
      LoginDomainInteractor loginDomainInteractor,
      UpdateResultSource updateResultSource) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(
        module.provideUpdateExternalConfigInteractor(loginDomainInteractor, updateResultSource));
  }
}
