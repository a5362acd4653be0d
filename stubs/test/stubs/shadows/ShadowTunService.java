// Stand-in for the device's socket protection: VpnService.protect keeps a socket off the tunnel,
// which the device grants to the VPN owner.
package stubs.shadows;

import android.net.VpnService;
import java.net.DatagramSocket;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0;
    }

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
