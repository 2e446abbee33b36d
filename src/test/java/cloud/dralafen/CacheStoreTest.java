package cloud.dralafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    public void packagesWithTheSameDexMd5KeepTheirRows() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo beta = new PackageInfo();
        beta.packageName = "com.example.beta";
        shadowOf(app.getPackageManager()).installPackage(beta);
        CacheStore store = new CacheStore(AppContext.init(app));

        store.insert(app.getPackageName(), "md5-a", "dex-md5", null, 0, 1, 3600);
        store.insert("com.example.beta", "md5-b", "dex-md5", null, 0, 1, 3600);

        assertEquals(2, store.loadAll().size());
    }
}
