// Stand-in for the device: Android's network-bound name lookup (InetAddress.getAllByNameOnNet) is
// not in the JVM, so android.net.Network.openConnection fails under Robolectric. This shadow of
// android.net.Network resolves names with the JVM's own lookup; the rest stays Robolectric's
// ShadowNetwork. Registered for every Robolectric run in src/test/resources/robolectric.properties.
package za.co.quavalia.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowDeviceNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
