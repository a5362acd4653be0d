// Part of the stand-ins (see README): listeners on loopback in the places of the outside hosts
// the test data names, so latency probes, the reserve's handshake and its traffic check reach
// something real. TCP listeners accept and close; the UDP one answers every datagram.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class Loopback implements AutoCloseable {
    private final List<AutoCloseable> open = new ArrayList<>();

    /** A TCP listener on 127.0.0.1:port (0 picks one); returns its port. */
    public int tcp(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        open.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** A UDP peer on 127.0.0.1:port that answers each datagram, as a WireGuard peer answers a handshake. */
    public int udpEcho(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        open.add(socket);
        daemon(() -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    socket.send(new DatagramPacket(new byte[] {2, 0, 0, 0}, 4, p.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return socket.getLocalPort();
    }

    private static void daemon(Runnable body) {
        Thread t = new Thread(body, "loopback");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable c : open) c.close();
        open.clear();
    }
}
