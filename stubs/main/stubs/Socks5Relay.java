// Part of the stand-ins (see README): a SOCKS5 listener on loopback that carries each CONNECT
// either straight to its destination or through an upstream SOCKS5 server. The Xray and Sollalia
// stand-ins use it for the local inbounds the app probes. Outside hosts that have a stand-in on
// this machine are reached at its place (see place); with a gate, a CONNECT is carried only while
// the gate (the engine's server) accepts a TCP connection.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Socks5Relay implements AutoCloseable {
    private static final Map<String, InetSocketAddress> places = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final InetSocketAddress upstream;
    private final InetSocketAddress gate;
    private final Thread accept;

    /** Outside host:port that a stand-in on this machine plays, at the address it listens on. */
    public static void place(String host, int port, InetSocketAddress at) {
        places.put(host + ":" + port, at);
    }

    /** Listens on host:port (0 picks a free port); upstream null connects directly. */
    public Socks5Relay(String host, int port, InetSocketAddress upstream) throws IOException {
        this(host, port, upstream, null);
    }

    /** As above; a CONNECT is carried only while gate (null: always) accepts a TCP connection. */
    public Socks5Relay(String host, int port, InetSocketAddress upstream, InetSocketAddress gate) throws IOException {
        this.upstream = upstream;
        this.gate = gate;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        accept = new Thread(this::acceptLoop, "socks5-relay-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
            // The port is free only once the accept call has returned.
            accept.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "socks5-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[] {5, 0});
            out.flush();
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 1) return;
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host;
            if (type == 1) {
                byte[] a = new byte[4];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                return;
            }
            int port = in.readUnsignedShort();
            Socket remote;
            try {
                if (gate != null) direct(gate.getHostString(), gate.getPort()).close();
                remote = upstream == null ? direct(host, port) : viaUpstream(host, port);
            } catch (IOException e) {
                out.write(new byte[] {5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket r = remote) {
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                Thread up = pipe(c.getInputStream(), r.getOutputStream());
                pipe(r.getInputStream(), out).join();
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static Socket direct(String host, int port) throws IOException {
        InetSocketAddress at = places.get(host + ":" + port);
        Socket s = new Socket();
        s.connect(at != null ? at : new InetSocketAddress(host, port), 5000);
        return s;
    }

    private Socket viaUpstream(String host, int port) throws IOException {
        Socket s = direct(upstream.getHostString(), upstream.getPort());
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        out.write(new byte[] {5, 1, 0});
        byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) throw new IOException("upstream refused");
        out.write(new byte[] {5, 1, 0, 3, (byte) name.length});
        out.write(name);
        out.write(new byte[] {(byte) (port >> 8), (byte) port});
        byte[] reply = new byte[10];
        in.readFully(reply);
        if (reply[1] != 0) throw new IOException("upstream could not connect");
        return s;
    }

    private static Thread pipe(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = from.read(buf)) >= 0; ) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    to.close();
                } catch (IOException ignored) {
                }
            }
        }, "socks5-pipe");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
