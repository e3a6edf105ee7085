// Shared helpers for the stand-ins (not a stand-in itself): loopback sockets with SO_REUSEADDR,
// GB2312 text, one message per UDP packet or TCP write, and the 0x11 0x11 0x11 data packets.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;

final class Wire {
    static final Charset GB = Charset.forName("GB2312");
    static final String LOOPBACK = "127.0.0.1";

    private Wire() {
    }

    static DatagramSocket udp(String ip, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(ip, port));
        return s;
    }

    static ServerSocket tcp(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(LOOPBACK, port));
        return s;
    }

    static void send(DatagramSocket s, SocketAddress to, String text) {
        if (to == null) return;
        byte[] b = text.getBytes(GB);
        try {
            s.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            System.err.println("send failed: " + e);
        }
    }

    /** Accepts connections until the server closes, each kept in open and served on a thread of its own. */
    static void accept(ServerSocket server, java.util.Set<Socket> open, String name, java.util.function.Consumer<Socket> serve) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                thread(name + "-conn", () -> serve.accept(s));
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println(name + " tcp: " + e);
            }
        }
    }

    static String text(DatagramPacket p) { return new String(p.getData(), 0, p.getLength(), GB).trim(); }

    /** One read is one message, as the app reads them; null when the peer has closed. */
    static byte[] read(InputStream in) throws IOException {
        byte[] b = new byte[8192];
        int n = in.read(b);
        if (n < 0) return null;
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }

    static String readText(InputStream in) throws IOException {
        byte[] b = read(in);
        return b == null ? null : new String(b, GB);
    }

    static void write(OutputStream out, String text) throws IOException { write(out, text.getBytes(GB)); }

    static void write(OutputStream out, byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    static boolean isPacket(byte[] b) {
        return b != null && b.length >= 3 && b[0] == 0x11 && b[1] == 0x11 && b[2] == 0x11;
    }

    /** A data packet: 0x11 0x11 0x11, then n bytes of data from off. */
    static byte[] packet(byte[] data, int off, int n) {
        byte[] p = new byte[n + 3];
        p[0] = p[1] = p[2] = 0x11;
        System.arraycopy(data, off, p, 3, n);
        return p;
    }

    /** Sends data in packets of at most size bytes, each answered OK; false if one is not. */
    static boolean sendPackets(InputStream in, OutputStream out, byte[] data, int size) throws IOException {
        for (int off = 0; off < data.length; off += size) {
            write(out, packet(data, off, Math.min(size, data.length - off)));
            if (!"OK".equals(readText(in))) return false;
        }
        return true;
    }

    /** Waits (up to 5 s) for the app to close its end, ignoring anything it still sends. */
    static void drain(Socket s) throws IOException {
        s.setSoTimeout(5000);
        try {
            while (read(s.getInputStream()) != null) {
            }
        } catch (SocketTimeoutException e) {
            // the app kept the connection open; close it from here
        }
    }

    static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Closes a socket and waits for the thread blocked on it, so that its port is free at once. */
    static void stop(Closeable c, Thread t) {
        close(c);
        try {
            if (t != null) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
