// Stand-in for hev-socks5-tunnel (libhev-socks5-tunnel, libgfitun): nativeRun holds the tun
// bridge until nativeQuit, as the native loop does.
package stubs.shadows;

import com.dravefen.connect.vpn.HevTunnel;
import java.util.concurrent.Semaphore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HevTunnel.class, isInAndroidSdk = false)
public class ShadowHevTunnel {
    private static final Semaphore quit = new Semaphore(0);
    private static volatile String config;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static int nativeRun(String yaml, int tunFd) throws InterruptedException {
        if (tunFd < 0) return -1;
        quit.drainPermits();
        config = yaml;
        quit.acquire();
        config = null;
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
}
