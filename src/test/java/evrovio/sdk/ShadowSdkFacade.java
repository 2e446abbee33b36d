package evrovio.sdk;

import com.lantavia.epaassdk.core.Commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test side: keeps the commands the Flutter handlers' facades hand to the SDK (SdkFacade.dispatchCommand)
 * instead of sending them to SDKManagerImpl, whose subscription check no test passes. A test then hands a
 * kept command to its feature's dispatcher itself, behind the check. Needs instrumentedPackages "evrovio.sdk".
 */
@Implements(SdkFacade.class)
public class ShadowSdkFacade {

    public static final List<Commands> dispatched = new CopyOnWriteArrayList<>();

    @Implementation
    protected void dispatchCommand(Commands cmd) {
        dispatched.add(cmd);
    }
}
