package app.interactor.user

/**
 * Contract of the VPN account's CreateAccountInteractor; the account facade only holds it (the engine's graph binds
 * it in app.di2.AppModule).
 */
interface CreateAccountInteractor
