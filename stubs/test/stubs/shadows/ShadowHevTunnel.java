// Stand-in for hev-socks5-tunnel (libhev-socks5-tunnel, libgfitun): nativeRun holds the tun
// bridge until nativeQuit, as the native loop does. While it runs, the app's own http/https
// connections go to the SOCKS server its YAML names, as the tun carries them on a phone
// (loopback stays local there); the previous ProxySelector comes back when the loop ends.
package stubs.shadows;

import com.dravefen.connect.vpn.HevTunnel;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HevTunnel.class, isInAndroidSdk = false)
public class ShadowHevTunnel {
    private static final Semaphore quit = new Semaphore(0);
    private static final Pattern PORT = Pattern.compile("port:\\s*(\\d+)");
    private static final Pattern ADDRESS = Pattern.compile("address:\\s*(\\S+)");
    private static volatile String config;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static int nativeRun(String yaml, int tunFd) throws InterruptedException {
        if (tunFd < 0) return -1;
        quit.drainPermits();
        int section = yaml.indexOf("socks5:");
        Matcher port = PORT.matcher(yaml);
        Matcher address = ADDRESS.matcher(yaml);
        // A bridge that takes over from one still ending keeps the selector from before both.
        ProxySelector current = ProxySelector.getDefault();
        ProxySelector previous = current instanceof Tun ? ((Tun) current).previous : current;
        Tun mine = null;
        if (section >= 0 && port.find(section) && address.find(section)) {
            mine = new Tun(new InetSocketAddress(address.group(1), Integer.parseInt(port.group(1))), previous);
            ProxySelector.setDefault(mine);
        }
        config = yaml;
        try {
            quit.acquire();
        } finally {
            config = null;
            if (mine != null && ProxySelector.getDefault() == mine) ProxySelector.setDefault(previous);
        }
        return 0;
    }

    @Implementation
    protected static void nativeQuit() {
        quit.release();
    }

    /** The YAML of the running bridge, or null. */
    public static String runningConfig() {
        return config;
    }

    /** http and https to hosts off this machine go through the tun's SOCKS server; the rest as before. */
    private static final class Tun extends ProxySelector {
        private final Proxy socks;
        private final ProxySelector previous;

        Tun(SocketAddress server, ProxySelector previous) {
            socks = new Proxy(Proxy.Type.SOCKS, server);
            this.previous = previous;
        }

        @Override
        public List<Proxy> select(URI uri) {
            String scheme = String.valueOf(uri.getScheme()).toLowerCase();
            if ((scheme.equals("http") || scheme.equals("https")) && !local(uri.getHost())) return Collections.singletonList(socks);
            return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }

        private static boolean local(String host) {
            if (host == null || host.equals("localhost")) return true;
            if (!host.matches("[0-9.]+|\\[?[0-9a-fA-F:]+]?")) return false;
            try {
                return InetAddress.getByName(host).isLoopbackAddress();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
    }
}
