// Stand-in for the Xray wrapper (gomobile binding renreNo, Xray-core inside): the same JSON
// request/response API for the methods the app calls. runXrayFromJson checks the config and opens
// its SOCKS inbounds as SOCKS5 relays on loopback (through the config's SOCKS outbound when it has
// one, else straight to the destination), which carry traffic only while the server of the first
// proxy outbound accepts a TCP connection, as Xray carries nothing when its server is down;
// testXray checks geosite categories against the data directory's geosite.dat. No Xray protocol
// (VLESS, VMess, ...) is spoken.
package renreNo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.Socks5Relay;

public final class RenreNo {
    private static String datDir;
    private static String runningConfig;
    private static final List<Socks5Relay> inbounds = new ArrayList<>();
    private static DialerController dialer;
    private static String dns;

    private RenreNo() {}

    public static void touch() {}

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        dialer = controller;
        dns = server;
    }

    /** The config the engine runs now, or null. */
    public static synchronized String runningConfig() {
        return runningConfig;
    }

    public static synchronized String invoke(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject payload = request.optJSONObject("payload");
            switch (request.optString("method")) {
                case "setDatDir":
                    datDir = payload.getString("datDir");
                    break;
                case "runXrayFromJson":
                    run(payload.getString("configJSON"));
                    break;
                case "stopXray":
                    stop();
                    break;
                case "testXray":
                    check(new JSONObject(new String(Files.readAllBytes(Paths.get(payload.getString("configPath"))), "UTF-8")));
                    break;
                default:
                    throw new IllegalArgumentException("unknown method " + request.optString("method"));
            }
            return "{\"success\":true}";
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    private static void run(String configJson) throws Exception {
        JSONObject config = new JSONObject(configJson);
        check(config);
        stop();
        InetSocketAddress upstream = null;
        InetSocketAddress gate = null;
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject o = outbounds.getJSONObject(i);
            String protocol = o.optString("protocol");
            if (protocol.equals("freedom") || protocol.equals("blackhole") || protocol.equals("dns")) continue;
            // The server: settings.vnext[0] (VLESS, VMess), settings.servers[0] (Trojan,
            // Shadowsocks, SOCKS), or settings itself in the flat form.
            JSONObject settings = o.optJSONObject("settings");
            JSONArray servers = settings == null ? null : settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject server = servers != null ? servers.optJSONObject(0) : settings;
            if (server == null || !server.has("address")) break;
            // A SOCKS server is the upstream itself, which fails the CONNECT when it is down.
            InetSocketAddress address = new InetSocketAddress(server.getString("address"), server.getInt("port"));
            if (protocol.equals("socks")) upstream = address;
            else gate = address;
            break;
        }
        JSONArray in = config.optJSONArray("inbounds");
        try {
            for (int i = 0; in != null && i < in.length(); i++) {
                JSONObject inbound = in.getJSONObject(i);
                if (!inbound.optString("protocol").equals("socks")) continue;
                inbounds.add(new Socks5Relay(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port"), upstream, gate));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        runningConfig = configJson;
    }

    private static void stop() {
        for (Socks5Relay relay : inbounds) relay.close();
        inbounds.clear();
        runningConfig = null;
    }

    /** What Xray refuses at start: no outbounds, or a geosite category the data file lacks. */
    private static void check(JSONObject config) throws Exception {
        if (config.optJSONArray("outbounds") == null) throw new IllegalArgumentException("no outbounds");
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONArray domains = rules.getJSONObject(i).optJSONArray("domain");
            for (int j = 0; domains != null && j < domains.length(); j++) {
                String d = domains.getString(j);
                if (d.startsWith("geosite:") && !categories().contains(d.substring(8).toUpperCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("code not found in geosite.dat: " + d.substring(8));
                }
            }
        }
    }

    /** Category codes of geosite.dat (protobuf: GeoSiteList.entry = 1, GeoSite.country_code = 1). */
    private static Set<String> categories() throws IOException {
        if (datDir == null) throw new IOException("data directory not set");
        byte[] b = Files.readAllBytes(Paths.get(datDir, "geosite.dat"));
        Set<String> codes = new HashSet<>();
        int[] pos = {0};
        while (pos[0] < b.length) {
            int key = varint(b, pos);
            int len = varint(b, pos);
            int end = pos[0] + len;
            if (key == (1 << 3 | 2)) {
                int[] p = {pos[0]};
                if (varint(b, p) == (1 << 3 | 2)) {
                    int n = varint(b, p);
                    codes.add(new String(b, p[0], n, "UTF-8").toUpperCase(Locale.ROOT));
                }
            }
            pos[0] = end;
        }
        return codes;
    }

    private static int varint(byte[] b, int[] pos) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int x = b[pos[0]++];
            value |= (x & 0x7f) << shift;
            if ((x & 0x80) == 0) return value;
        }
    }
}
