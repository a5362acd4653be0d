// Stand-in for the outside hosts of the traffic checks (www.gstatic.com, www.google.com,
// cloudflare.com, captive.apple.com on port 443): one HTTPS server on loopback with a certificate
// for those names (probe-hosts.p12, which the runs also take as the phone's trust store). Each
// request gets a real HTTP answer: 204 for generate_204, 200 otherwise. The SOCKS relays of the
// engine stand-ins reach the names' port 443 here.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ProbeHosts implements AutoCloseable {
    private static final String[] NAMES = {"www.gstatic.com", "www.google.com", "cloudflare.com", "captive.apple.com"};
    private final HttpsServer https;

    public ProbeHosts(Path keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/generate_204") ? 204 : 200, -1);
            exchange.close();
        });
        https.start();
        for (String name : NAMES) Socks5Relay.place(name, 443, https.getAddress());
    }

    @Override
    public void close() {
        https.stop(0);
    }
}
