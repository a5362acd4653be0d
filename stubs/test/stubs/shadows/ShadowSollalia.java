// Stand-in for Sollalia's native client (libgojni via gomobile): start opens a SOCKS5 listener on
// loopback that carries connections straight to their destination and returns its address;
// stop closes it; isRunning reports it.
package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import sollalia.Sollalia;
import stubs.Socks5Relay;

@Implements(value = Sollalia.class, isInAndroidSdk = false)
public class ShadowSollalia {
    private static Socks5Relay relay;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static synchronized String start(String key, String servers, String transport, String strategy, String listen) throws Exception {
        if (key == null || key.isEmpty()) throw new Exception("no key");
        if (servers == null || servers.isEmpty()) throw new Exception("no servers");
        if (relay != null) relay.close();
        int colon = listen.lastIndexOf(':');
        relay = new Socks5Relay(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1)), null);
        return listen.substring(0, colon) + ":" + relay.port();
    }

    @Implementation
    protected static synchronized void stop() {
        if (relay != null) relay.close();
        relay = null;
    }

    @Implementation
    protected static synchronized boolean isRunning() {
        return relay != null;
    }
}
