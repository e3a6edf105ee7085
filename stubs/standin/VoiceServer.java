// Small working replacement for the voice server (TCP 8001): keeps the voice records uploaded per
// host (DOWN*<hostid>*<bytes>) and returns them on download (UP*<hostid>).
package standin;

import java.io.*;
import java.net.*;
import java.util.*;

public class VoiceServer {
    public static final int PORT = 8001;

    private final int port;
    private final Map<String, String> heads = new HashMap<>(), records = new HashMap<>();
    private ServerSocket server;
    private Thread loop;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());

    public VoiceServer(int port) { this.port = port; }
    public VoiceServer() { this(PORT); }

    public void start() throws IOException {
        server = Wire.tcp(port);
        loop = Wire.thread("voice", () -> Wire.accept(server, open, "voice", this::serve));
    }

    public void close() {
        Wire.stop(server, loop);
        synchronized (open) {
            open.forEach(Wire::close);
            open.clear();
        }
    }

    /** The records kept for a host ("" if none), without the mode@address@user@ head. */
    public synchronized String records(String hostId) { return records.getOrDefault(hostId, ""); }
    /** The mode@address@user@ head of the last upload for a host, or null. */
    public synchronized String head(String hostId) { return heads.get(hostId); }
    public synchronized void setRecords(String hostId, String text) { records.put(hostId, text); }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String first = Wire.readText(in);
            String[] f = first == null ? new String[0] : first.trim().split("\\*");
            if (f.length == 3 && f[0].equals("DOWN")) upload(f[1], Integer.parseInt(f[2]), in, out);
            if (f.length == 2 && f[0].equals("UP")) download(f[1], in, out);
        } catch (IOException | RuntimeException e) {
            if (open.contains(s)) System.err.println("voice: " + e);
        } finally {
            open.remove(s);
        }
    }

    /** DOWN_READY, then 0x11 packets each answered OK until DOWN_FINISH; DOWN_GOOD if the bytes add up. */
    private void upload(String host, int total, InputStream in, OutputStream out) throws IOException {
        Wire.write(out, "DOWN_READY");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (byte[] b; (b = Wire.read(in)) != null; ) {
            if (Wire.isPacket(b)) {
                got.write(b, 3, b.length - 3);
                Wire.write(out, "OK");
            } else if (new String(b, Wire.GB).equals("DOWN_FINISH")) {
                if (got.size() != total) {
                    Wire.write(out, "DOWN_ERROR");
                    return;
                }
                String text = got.toString(Wire.GB);
                String[] part = text.split("@", 4);
                String rest = part.length == 4 ? part[3] : text;
                synchronized (this) {
                    heads.put(host, text.substring(0, text.length() - rest.length()));
                    records.put(host, rest);
                }
                Wire.write(out, "DOWN_GOOD");
                return;
            } else {
                return;
            }
        }
    }

    /** UP_READY*<bytes>, the app's UPGO, 0x11 packets each answered OK, DOWN_FINISH, the app's DOWN_GOOD. */
    private void download(String host, InputStream in, OutputStream out) throws IOException {
        byte[] data = records(host).getBytes(Wire.GB);
        Wire.write(out, "UP_READY*" + data.length);
        if (!"UPGO".equals(Wire.readText(in))) return;
        if (!Wire.sendPackets(in, out, data, 1021)) return;
        Wire.write(out, "DOWN_FINISH");
        Wire.readText(in);
    }

    /** java standin.VoiceServer [port] */
    public static void main(String[] args) throws Exception {
        VoiceServer v = new VoiceServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        v.start();
        System.out.println("voice server on 127.0.0.1:" + v.port);
        Thread.currentThread().join();
    }
}
