package app.login

/**
 * Contract of the VPN account's token refresh interactor; the account facade only holds it (the
 * engine's graph binds it in app.di2.AppModule).
 */
interface RefreshTokenInteractor
