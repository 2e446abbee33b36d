package app.injection;

import dagger.internal.Preconditions;
import androidx.datastore.core.DataStore;

import android.app.Application;

import com.velvivia.killswitch.data.VpnPermissionProto;

import javax.inject.Provider;

/**
 * Supplies the DataStore of VpnPermissionProto by passing the Application to
 * ConnectivityModule.provideVpnPermission. get() resolves applicationProvider on each call and
 * forwards it to the static method. The Application type taken matches ApplicationFactory's
 * output, and the store produced is the type ClientFactory consumes.
 */
public final class VpnPermissionFactory implements Provider<DataStore<VpnPermissionProto>> {
  private final ConnectivityModule moduleA;

  private final Provider<Application> applicationProvider;

  public VpnPermissionFactory(
      ConnectivityModule moduleA,
      Provider<Application> applicationProvider) {
    this.moduleA = moduleA;
    this.applicationProvider = applicationProvider;
  }

  public static VpnPermissionFactory create(
      ConnectivityModule moduleA,
      Provider<Application> applicationProvider) {
    return new VpnPermissionFactory(moduleA, applicationProvider);
  }

  /**
   * The module's result is returned through Preconditions.checkNotNullFromProvides rather than directly.
   */
  public static DataStore<VpnPermissionProto> provideVpnPermission(
      ConnectivityModule instance, Application application) {
    return Preconditions.checkNotNullFromProvides(
        instance.provideVpnPermission(application));
  }

  @Override
  public DataStore<VpnPermissionProto> get() {
    // Whether every call yields the same store is up to the module and the Application provider,
    // since nothing is cached here.
    return provideVpnPermission(moduleA, applicationProvider.get());
  }
}
