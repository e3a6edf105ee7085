// Stand-in for the host-check server (UDP 54321), a licence server: it always refuses,
// answering PROOF*AD*<hostid>*<code> with SVRPROOF*ERR*<hostid>.
package standin;

import java.io.IOException;
import java.net.*;

public class HostCheck {
    public static final int PORT = 54321;

    private final int port;
    private DatagramSocket sock;
    private Thread loop;
    private volatile int refused;
    private volatile String lastHostId;

    public HostCheck(int port) { this.port = port; }
    public HostCheck() { this(PORT); }

    public void start() throws IOException {
        sock = Wire.udp(Wire.LOOPBACK, port);
        loop = Wire.thread("hostcheck", this::receive);
    }

    public void close() { Wire.stop(sock, loop); }

    /** How many checks were refused, and the host id of the last one. */
    public int refused() { return refused; }
    public String lastHostId() { return lastHostId; }

    private void receive() {
        byte[] buf = new byte[1024];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String[] f = Wire.text(p).split("\\*");
                if (f.length >= 3 && f[0].equals("PROOF")) {
                    lastHostId = f[2];
                    refused++;
                    Wire.send(sock, p.getSocketAddress(), "SVRPROOF*ERR*" + f[2]);
                }
            } catch (IOException e) {
                if (!sock.isClosed()) System.err.println("hostcheck: " + e);
            }
        }
    }

    /** java standin.HostCheck [port] */
    public static void main(String[] args) throws Exception {
        HostCheck h = new HostCheck(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        h.start();
        System.out.println("host check (always refuses) on 127.0.0.1:" + h.port);
        Thread.currentThread().join();
    }
}
