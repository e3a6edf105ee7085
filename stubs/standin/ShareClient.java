// Stand-in for another client of the app on the LAN, for background sharing: on 127.0.0.2:18888 it
// answers SHARE with ONLINE, receives a picture the app shares, and can share a picture to the app (17880).
package standin;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.*;

public class ShareClient {
    public static final String IP = "127.0.0.2";
    public static final int PORT = 18888, APP_PORT = 17880, CHUNK = 4093;

    private final String ip;
    private final int port;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private DatagramSocket sock;
    private Thread loop;
    private ByteArrayOutputStream file;
    private String[] offer; // SHARE_FILE*<name>*<bytes>*<mode>*<room id>
    private String receivedName;
    private int lastJo, mode, roomId;
    private byte[] received;

    public ShareClient() { this(IP, PORT); }

    public ShareClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void start() throws IOException {
        sock = Wire.udp(ip, port);
        loop = Wire.thread("share", this::receive);
    }

    public void close() { Wire.stop(sock, loop); }

    /** The last picture received whole: its name, bytes, share mode (0 background, 1 room) and room id. */
    public synchronized String receivedName() { return receivedName; }
    public synchronized byte[] received() { return received; }
    public synchronized int receivedMode() { return mode; }
    public synchronized int receivedRoomId() { return roomId; }

    private void receive() {
        byte[] b = new byte[4096];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                sock.receive(p);
                String answer = handle(b, p.getLength());
                if (answer != null) Wire.send(sock, p.getSocketAddress(), answer);
                if ("GOOD".equals(answer)) System.out.println("received " + receivedName() + ", " + received().length + " bytes");
            } catch (IOException | RuntimeException e) {
                if (!sock.isClosed()) System.err.println("share: " + e);
            }
        }
    }

    /** Answers the app's messages as ShareFile does; the app's own answers go to the queue. */
    private synchronized String handle(byte[] b, int n) {
        if (n >= 3 && b[0] == 0x11 && b[1] == 0x11) {
            // a chunk: 0x11 0x11, a byte that flips 0/1 per new chunk, then data; a resent chunk is only answered
            if (file != null && b[2] != lastJo) {
                lastJo = b[2];
                file.write(b, 3, n - 3);
            }
            return "OK";
        }
        String m = new String(b, 0, n, Wire.GB).trim();
        String[] f = m.split("\\*");
        if (m.equals("SHARE")) return "ONLINE";
        if (f[0].equals("SHARE_FILE") && f.length == 5) {
            offer = f;
            file = new ByteArrayOutputStream();
            lastJo = 1;
            return "OK";
        }
        if (m.equals("SHARE_FINISH")) {
            boolean whole = file != null && file.size() == Long.parseLong(offer[2]);
            if (whole) {
                receivedName = offer[1];
                received = file.toByteArray();
                mode = Integer.parseInt(offer[3]);
                roomId = Integer.parseInt(offer[4]);
            }
            file = null;
            return whole ? "GOOD" : "ERROR";
        }
        replies.add(m);
        return null;
    }

    /** Shares a picture to the app as ShareFile.BeginSend does; true when the app answers GOOD. */
    public boolean shareTo(String appIp, int appPort, String name, byte[] data, int mode, int roomId)
            throws IOException, InterruptedException {
        InetSocketAddress app = new InetSocketAddress(appIp, appPort);
        replies.clear();
        Wire.send(sock, app, "SHARE_FILE*" + name + "*" + data.length + "*" + mode + "*" + roomId);
        if (!"OK".equals(replies.poll(2, TimeUnit.SECONDS))) return false;
        int jo = 0;
        for (int off = 0; off < data.length; off += CHUNK, jo ^= 1) {
            int n = Math.min(CHUNK, data.length - off);
            byte[] chunk = new byte[n + 3];
            chunk[0] = chunk[1] = 0x11;
            chunk[2] = (byte) jo;
            System.arraycopy(data, off, chunk, 3, n);
            boolean ok = false;
            for (int tries = 0; tries < 5 && !ok; tries++) {
                sock.send(new DatagramPacket(chunk, chunk.length, app));
                ok = "OK".equals(replies.poll(1, TimeUnit.SECONDS));
            }
            if (!ok) return false;
        }
        Wire.send(sock, app, "SHARE_FINISH");
        return "GOOD".equals(replies.poll(3, TimeUnit.SECONDS));
    }

    /** java standin.ShareClient [appIp [picture]]: shares the picture if given, then keeps answering. */
    public static void main(String[] args) throws Exception {
        ShareClient c = new ShareClient();
        c.start();
        System.out.println("share client on " + IP + ":" + PORT);
        if (args.length > 1) {
            Path pic = Paths.get(args[1]);
            System.out.println("shared: " + c.shareTo(args[0], APP_PORT, pic.getFileName().toString(), Files.readAllBytes(pic), 0, 0));
        }
        Thread.currentThread().join();
    }
}
