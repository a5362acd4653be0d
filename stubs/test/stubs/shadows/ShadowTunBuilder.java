// Stand-in for the device's tun interface behind VpnService.Builder: records the address, routes,
// DNS and MTU the app asks for, and establish() hands back a descriptor of a temporary file.
package stubs.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder realObject;

    /** What the last established interface was built with. */
    public static volatile List<String> lastRoutes = new ArrayList<>();
    public static volatile List<String> lastAddresses = new ArrayList<>();
    public static volatile List<String> lastDns = new ArrayList<>();

    private final List<String> routes = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();
    private final List<String> dns = new ArrayList<>();

    /**
     * No checks here, unlike Android, which throws IllegalArgumentException for a bad address or
     * prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return realObject;
    }

    /**
     * The MTU is ignored here, while Android's Builder applies it to the interface.
     */
    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        return realObject;
    }

    /**
     * Gives a temporary file's descriptor on every call, whereas Android returns null when the app
     * is not prepared as the VPN.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        lastRoutes = new ArrayList<>(routes);
        lastAddresses = new ArrayList<>(addresses);
        lastDns = new ArrayList<>(dns);
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
