// Stand-in for the cloud relay (UDP 8621), a server that commands other machines: answers
// LT*CONNECT*<hostid>*<code>*LT with the gateway's address and passes T*<data>*<ip>*<port>*<hostid>*T
// packets' data to that gateway, sending the gateway's replies back to the app.
package standin;

import java.io.IOException;
import java.net.*;
import java.util.*;

public class Relay {
    public static final int PORT = 8621;

    private final int port;
    private final Map<String, Host> hosts = new HashMap<>();
    private final List<String> passed = Collections.synchronizedList(new ArrayList<>());
    private DatagramSocket sock;
    private Thread loop;

    /** A known gateway: where data goes, the address told to the app, and the app's last address. */
    private static class Host {
        InetSocketAddress gateway;
        String shownIp;
        int shownPort;
        DatagramSocket link;
        Thread loop;
        volatile SocketAddress app;
    }

    public Relay(int port) { this.port = port; }
    public Relay() { this(PORT); }

    /** Registers a gateway; the app is told this same address. */
    public void addHost(String hostId, String ip, int port) throws IOException { addHost(hostId, ip, port, ip, port); }

    /** Registers a gateway but tells the app another address (where nothing answers, to force relayed mode). */
    public synchronized void addHost(String hostId, String ip, int port, String shownIp, int shownPort) throws IOException {
        Host h = new Host();
        h.gateway = new InetSocketAddress(ip, port);
        h.shownIp = shownIp;
        h.shownPort = shownPort;
        h.link = Wire.udp(Wire.LOOPBACK, 0);
        hosts.put(hostId, h);
        h.loop = Wire.thread("relay-link", () -> back(h));
    }

    public void start() throws IOException {
        sock = Wire.udp(Wire.LOOPBACK, port);
        loop = Wire.thread("relay", this::receive);
    }

    public void close() {
        Wire.stop(sock, loop);
        List<Host> all;
        synchronized (this) {
            all = new ArrayList<>(hosts.values());
        }
        for (Host h : all) Wire.stop(h.link, h.loop);
    }

    /** The data of each T*...*T packet passed on, in order. */
    public List<String> passed() { return new ArrayList<>(passed); }

    private void receive() {
        byte[] buf = new byte[4096];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String m = Wire.text(p);
                Gateway.log("relay < " + m);
                String[] f = m.split("\\*");
                Host h;
                synchronized (this) {
                    h = f.length >= 3 ? hosts.get(f[f[0].equals("LT") ? 2 : f.length - 2]) : null;
                }
                if (h == null) {
                    System.err.println("relay: no gateway for " + m);
                } else if (f[0].equals("LT") && f[1].equals("CONNECT") && f[f.length - 1].equals("LT")) {
                    h.app = p.getSocketAddress();
                    Wire.send(sock, h.app, "LT*HOST*" + h.shownIp + "*" + h.shownPort + "*LT");
                } else if (f[0].equals("T") && f[f.length - 1].equals("T") && f.length >= 6) {
                    // T*<data>*<ip>*<port>*<hostid>*T: the data may itself hold '*', so cut from both ends
                    String data = String.join("*", Arrays.copyOfRange(f, 1, f.length - 4));
                    h.app = p.getSocketAddress();
                    passed.add(data);
                    Wire.send(h.link, h.gateway, data);
                }
            } catch (IOException | RuntimeException e) {
                if (!sock.isClosed()) System.err.println("relay: " + e);
            }
        }
    }

    /** Whatever the gateway sends to the relay goes back to the app unchanged. */
    private void back(Host h) {
        byte[] buf = new byte[4096];
        while (!h.link.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                h.link.receive(p);
                if (sock != null) Wire.send(sock, h.app, Wire.text(p));
            } catch (IOException e) {
                if (!h.link.isClosed()) System.err.println("relay: " + e);
            }
        }
    }

    /** java standin.Relay <hostId> <gatewayIp> <gatewayPort> [relayPort] */
    public static void main(String[] args) throws Exception {
        Relay r = new Relay(args.length > 3 ? Integer.parseInt(args[3]) : PORT);
        r.addHost(args.length > 0 ? args[0] : Gateway.HOST_ID, args.length > 1 ? args[1] : Wire.LOOPBACK,
                args.length > 2 ? Integer.parseInt(args[2]) : 8888);
        r.start();
        System.out.println("relay on 127.0.0.1:" + r.port);
        Thread.currentThread().join();
    }
}
