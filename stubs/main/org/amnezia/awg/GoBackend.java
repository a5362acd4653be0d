// Stand-in for the AmneziaWG backend (org.amnezia.awg.GoBackend, wireguard-go inside): keeps one
// tunnel per handle with the UAPI text it was given. Instead of a WireGuard handshake it sends a
// datagram to the peer endpoint; once the endpoint answers, the config reports a handshake time.
package org.amnezia.awg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles count up from 1 under the class lock, and each tunnel's daemon thread resends every 250
 * ms until the peer answers or the socket is closed.
 */
public final class GoBackend {
    private static final class Tunnel {
        final String uapi;
        final DatagramSocket socket;
        volatile long handshakeSec;

        Tunnel(String uapi, DatagramSocket socket) {
            this.uapi = uapi;
            this.socket = socket;
        }
    }

    private static final Map<Integer, Tunnel> tunnels = new HashMap<>();
    private static int next = 1;

    private GoBackend() {}

    /**
     * tunFd is ignored and ifName only names the thread, whereas the real engine moves packets
     * through the TUN descriptor.
     */
    public static synchronized int awgTurnOn(String ifName, int tunFd, String uapi) {
        String endpoint = null;
        for (String line : uapi.split("\n")) {
            if (line.startsWith("endpoint=")) endpoint = line.substring(9);
        }
        if (endpoint == null) return -1;
        try {
            int colon = endpoint.lastIndexOf(':');
            InetSocketAddress peer = new InetSocketAddress(
                    endpoint.substring(0, colon).replace("[", "").replace("]", ""),
                    Integer.parseInt(endpoint.substring(colon + 1)));
            Tunnel tunnel = new Tunnel(uapi, new DatagramSocket());
            int handle = next++;
            tunnels.put(handle, tunnel);
            Thread t = new Thread(() -> handshake(tunnel, peer), "awg-" + ifName);
            t.setDaemon(true);
            t.start();
            return handle;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void handshake(Tunnel tunnel, InetSocketAddress peer) {
        byte[] hello = {1, 0, 0, 0};
        try {
            tunnel.socket.setSoTimeout(250);
            while (!tunnel.socket.isClosed() && tunnel.handshakeSec == 0) {
                tunnel.socket.send(new DatagramPacket(hello, hello.length, peer));
                try {
                    tunnel.socket.receive(new DatagramPacket(new byte[64], 64));
                    tunnel.handshakeSec = System.currentTimeMillis() / 1000;
                } catch (java.net.SocketTimeoutException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static synchronized void awgTurnOff(int handle) {
        Tunnel tunnel = tunnels.remove(handle);
        if (tunnel != null) tunnel.socket.close();
    }

    /** The engine's UDP socket, identified by its local port. */
    public static synchronized int awgGetSocketV4(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        return tunnel == null ? -1 : tunnel.socket.getLocalPort();
    }

    /**
     * Always -1 here, where the real engine returns its IPv6 UDP socket's descriptor when it has
     * one.
     */
    public static synchronized int awgGetSocketV6(int handle) {
        return -1;
    }

    public static synchronized String awgGetConfig(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        if (tunnel == null) return null;
        return tunnel.uapi + "last_handshake_time_sec=" + tunnel.handshakeSec + "\nlast_handshake_time_nsec=0\n";
    }
}
