// Stand-in for the home gateway, a LAN device: login, heartbeat, commands and states on UDP LanPort,
// search on UDP 28889, table update and upload on TCP 28888, all from data and states of its own.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

public class Gateway {
    public static final String HOST_ID = "LT20240501001", TITLE = "我的家", REMARK = "客厅网关";
    public static final int SEARCH_PORT = 28889, TCP_PORT = 28888;
    // action ids of its data
    public static final int LAMP = 1, SPOT = 2, SOCKET = 3, DIMMER = 4, CLIMATE = 10, CLIMATE_ON = 28,
            CLIMATE_OFF = 29, LOCK = 30, DOOR_LIGHT = 31, SENSOR_POLL = 34, TV_OFF = 41;
    static final String LETTERS = "ASTLC", DOORBELL = "a1b2";
    public static boolean verbose;

    private final int lanPort, searchPort, tcpPort;
    private final String hostId;
    private final String[] tables = new String[5];
    private final int[] versions = {3, 2, 2, 1, 1};
    private final TreeMap<Integer, String[]> actions = new TreeMap<>();
    private final boolean[] switches = new boolean[256];
    private final Map<Integer, Integer> sliders = new TreeMap<>(), checkIds = new TreeMap<>();
    private final Map<Integer, Boolean> timers = new TreeMap<>(), linkages = new TreeMap<>();
    private boolean armed, climateOn;
    private int climateTarget = 24;
    private double temperature = 25.0, humidity = 60.0;
    private long appTime = -1;
    private volatile SocketAddress app;
    private DatagramSocket lan, search;
    private ServerSocket tcp;
    private Thread[] loops;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());

    public Gateway(int lanPort) { this(lanPort, HOST_ID, SEARCH_PORT, TCP_PORT); }

    public Gateway(int lanPort, String hostId, int searchPort, int tcpPort) {
        this.lanPort = lanPort;
        this.hostId = hostId;
        this.searchPort = searchPort;
        this.tcpPort = tcpPort;
        // floors @ rooms @ devices @ actions @ cameras @ (unused) @ Fedback485 rules @ host list
        tables[0] = String.join("@", "1*一楼#2*二楼#",
                "1*1*客厅*r5.png#2*1*主卧*r7.png#3*2*书房*r4.png#4*2*浴室*r1.png#",
                "1*1*灯光*lamp.png*1#2*1*空调*ac.png*2#3*2*门禁*qj_roomlock.png*1#4*3*温湿度*hm.png*1#5*3*电视*tv.png*2#",
                actionTable(), "1*客厅摄像头*CAM000001*admin*123456#2*云摄像头*YS*demo*demo#", "0",
                "1*010304*温湿度*数值显示*4*2_4_2_7_0_10_0*0#2*" + DOORBELL + "*有人按门铃*提示框*3*0_1_1_2_0_1_0*0#"
                        + "3*0201*门灯*开关状态*3*0_3_1_3_0_1_0*0#",
                "1*" + REMARK + "*" + hostId + "*127.0.0.1*" + lanPort + "#2*车库网关*LT20240501002*127.0.0.1*" + (lanPort + 1) + "#");
        tables[1] = "1*回家模式*15*$A1_1$A2_1$STA2$H4_32*qj_room.png*1#2*离家模式*15*$A1_0$A2_0$A3_0$AF1*qj_roomlock.png*2#"
                + "3*影院模式*15*$A1_0$A2_0$A40_2*qj_movie2.png*3#4*安防模式*15*$AF1*qj_af.png*4#";
        tables[2] = "1*1111100*07:30*1*1#2*0000011*09:00*3*0#3*1111111*22:00*2*1#";
        tables[3] = "1*1*2*1*af_hw1.png*1*红外探测#2*2*4*0*af_mc.png*1*门磁#3*3*B1*0*af_mc.png*0*门铃#";
        tables[4] = account("admin", "admin", 1, 1, "") + account("guest", "guest", 0, 2, "TI-D5");
        for (String r : records(tables[0].split("@")[3])) actions.put(num(r.split("\\*")[0]), r.split("\\*", -1));
        loadStates(2);
        loadStates(3);
    }

    private static String actionTable() {
        StringBuilder t = new StringBuilder();
        t.append(act(LAMP, 1, "吊灯", 60, 60, 96, 93, "lamp_ony.png", 0, "D433", "D42E8B01", "0001", "N"));
        t.append(act(SPOT, 1, "筒灯", 240, 60, 96, 93, "lamp_ony.png", 0, "D433", "D42E8B02", "0002", "N"));
        t.append(act(SOCKET, 1, "插座", 60, 220, 91, 91, "cz_on.png", 0, "D485", "0102", "0003", "N"));
        t.append(act(DIMMER, 1, "调光", 40, 400, 300, 40, "", 0, "433", "0", "0011", "HS"));
        t.append(act(CLIMATE, 2, "空调", 30, 8, 350, 170, "", 1, "0", "0", "24", "M"));
        for (int k = 0; k <= 16; k++) // slots for 16..32℃, spbox S<id of the climate box>
            t.append(act(11 + k, 2, (16 + k) + "℃", 0, 0, 0, 0, "", 1, "HWA3", "43E10B01", String.format("%04X", 0x40 + k), "S" + CLIMATE));
        t.append(act(CLIMATE_ON, 2, "开机", 30, 200, 91, 86, "open_f.png", 0, "HWA3", "43E10B01", "0031", "N"));
        t.append(act(CLIMATE_OFF, 2, "关机", 240, 200, 91, 86, "close_f.png", 0, "HWA3", "43E10B01", "0032", "N"));
        t.append(act(LOCK, 3, "开锁", 150, 100, 125, 105, "open_y.png", 0, "L433", "12345678", "0040", "N"));
        t.append(act(DOOR_LIGHT, 3, "门灯", 150, 260, 96, 93, "lamp_ony.png", 0, "SHOW", "0", "0041", "N"));
        t.append(act(32, 4, "温度", 60, 80, 120, 100, "hm.png", 1, "SHOW", "0", "0042", "N"));
        t.append(act(33, 4, "湿度", 240, 80, 120, 100, "hm.png", 1, "SHOW", "0", "0043", "N"));
        t.append(act(SENSOR_POLL, 4, "刷新", 150, 260, 56, 53, "bt_f.png", 1, "S485", "10", "0044", "N"));
        t.append(act(40, 5, "开机", 60, 60, 91, 86, "open_f.png", 0, "HWA3", "43E10B02", "0011", "N"));
        t.append(act(TV_OFF, 5, "关机?", 240, 60, 91, 86, "close_f.png", 0, "HWA3", "43E10B02", "0012", "N"));
        t.append(act(42, 5, "音量+", 60, 200, 71, 66, "sp_add.png", 0, "HWA3", "43E10B02", "0032", "N"));
        t.append(act(43, 5, "音量-", 240, 200, 71, 66, "sp_dec.png", 0, "HWA3", "43E10B02", "0031", "N"));
        return t.toString();
    }

    /** One action record: the 19 fields of tb_action, the landscape place equal to the portrait one. */
    private static String act(int id, int dev, String name, int l, int t, int w, int h, String pic, int align,
                              String rf, String addr, String data, String box) {
        String place = l + "*" + t + "*" + w + "*" + h;
        return id + "*" + dev + "*" + name + "*" + place + "*" + pic + "*12*" + align + "*0*" + rf + "*" + addr + "*"
                + data + "*" + box + "*" + place + "#";
    }

    private static String account(String name, String psw, int right, int id, String rstr) {
        return encryp(name, 2) + "*" + encryp(psw, 4) + "*" + right + "*" + id + "*" + name + "*" + psw + "*" + rstr + "#";
    }

    public void start() throws IOException {
        lan = Wire.udp(Wire.LOOPBACK, lanPort);
        search = Wire.udp(Wire.LOOPBACK, searchPort);
        tcp = Wire.tcp(tcpPort);
        loops = new Thread[] {Wire.thread("gateway-lan", () -> receive(lan)),
                Wire.thread("gateway-search", () -> receive(search)), Wire.thread("gateway-tcp", () -> Wire.accept(tcp, open, "gateway", this::serve))};
    }

    public void close() {
        if (loops == null) return;
        Wire.stop(lan, loops[0]);
        Wire.stop(search, loops[1]);
        Wire.stop(tcp, loops[2]);
        synchronized (open) {
            open.forEach(Wire::close);
            open.clear();
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[4096];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String m = Wire.text(p);
                log("< " + m);
                if (s == lan) {
                    app = p.getSocketAddress();
                    handle(m);
                } else if (m.equals("SEARCH")) {
                    send(s, p.getSocketAddress(), "127.0.0.1*" + lanPort + "*" + hostId + "*127.0.0.1*127.0.0.1*" + REMARK);
                } else if (m.equals("LANIP_" + hostId)) {
                    send(s, p.getSocketAddress(), "YESME_" + TITLE);
                }
            } catch (IOException | RuntimeException e) {
                if (!s.isClosed()) System.err.println("gateway: " + e);
            }
        }
    }

    private synchronized void handle(String m) {
        String[] p = m.split("_");
        if (m.equals("LANCONNECT")) send("LA/" + versionSum() + "/" + hostId);
        else if (m.startsWith("ACCOUNT_")) send(proof(p));
        else if (m.equals("lan") || m.equals("wlan")) send("hello");
        else if (m.equals("SYS_SW_STATUS")) send(sws());
        else if (m.startsWith("SA_") && p.length == 3) action(p);
        else if (m.startsWith("STUDY_")) send(m + "_OK");
        else if (m.startsWith("SS_") && p.length == 3) scene(p[1]);
        else if (m.startsWith("HSGET_") && p.length == 3) {
            for (String[] a : actions.values())
                if (a[14].equals("HS") && hsType(a).equals(p[1]) && pad4(a[13]).equals(p[2])) send(hs(a));
        } else if (m.startsWith("HS_") && p.length == 3 && isSlider(num(p[1]))) {
            sliders.put(num(p[1]), Integer.parseInt(p[2], 16));
            send(hs(actions.get(num(p[1]))));
        } else if (m.equals("TIME_STATUS")) send("TIMES_" + hex(bits(timers, null), 16));
        else if (m.equals("AF_STATUS")) send("AFS_" + hex(bits(linkages, checkIds), 16));
        else if ((m.startsWith("ST_") || m.startsWith("SL_")) && p.length == 3) {
            Map<Integer, Boolean> states = m.startsWith("ST_") ? timers : linkages;
            if (states.containsKey(num(p[1]))) states.put(num(p[1]), p[2].endsWith("1"));
            send(m);
        } else if (m.equals("AF_OPEN") || m.equals("AF_CLOSE")) {
            armed = m.equals("AF_OPEN");
            send(m);
        } else if (m.matches("[0-9a-fA-F]{1,15}")) appTime = Long.parseLong(m, 16); // the GET_UNIXTIME answer
    }

    private String proof(String[] p) {
        for (String r : records(tables[4])) {
            String[] f = r.split("\\*");
            if (p.length == 3 && f[0].equals(p[1]) && f[1].equals(p[2])) return "PROOF_OK_" + f[2];
        }
        return "PROOF_ERR_0";
    }

    private void action(String[] p) {
        String[] a = actions.get(num(p[1]));
        if (a == null) return;
        if (isSwitch(a) && (p[2].equals("ON") || p[2].equals("OF"))) {
            switches[sw(a)] = p[2].equals("ON");
            send(sws());
            return;
        }
        send("SA_" + p[1] + "_OK");
        int id = num(a[0]);
        if (a[14].equals("S" + CLIMATE)) climateTarget = 16 + actions.headMap(id).values().stream().filter(b -> b[14].equals(a[14])).toList().size();
        if (id == CLIMATE_ON || id == CLIMATE_OFF) climateOn = id == CLIMATE_ON;
        if (a[11].equals("S485")) send(sensorReading());
    }

    /** Runs a scene: A<id>_1 / A<id>_0 set a switch, H<id>_<hex> a slider, AF1 / AF0 arm or disarm. */
    private void scene(String id4) {
        String scene = null;
        for (String r : records(tables[1])) if (num(r.split("\\*")[0]) == num(id4)) scene = r;
        if (scene == null) return;
        for (String item : scene.split("\\*")[3].split("\\$")) {
            String[] q = item.length() > 1 ? item.substring(1).split("_") : new String[0];
            String[] a = q.length == 2 ? actions.get(num(q[0])) : null;
            if (item.equals("AF1") || item.equals("AF0")) armed = item.equals("AF1");
            else if (a != null && item.startsWith("H") && isSlider(num(q[0]))) sliders.put(num(q[0]), Integer.parseInt(q[1], 16));
            else if (a != null && item.startsWith("A") && isSwitch(a) && !q[1].equals("2")) switches[sw(a)] = q[1].equals("1");
        }
        send("SS_" + id4 + "_OK");
        send(sws());
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String first = Wire.readText(in);
            log("tcp < " + first);
            if (first != null && first.startsWith("UPDATE/")) update(first, in, out);
            if (first != null && first.startsWith("FILE_DOWN/")) upload(first, in, out);
            Wire.drain(s);
        } catch (IOException | RuntimeException e) {
            if (open.contains(s)) System.err.println("gateway tcp: " + e);
        } finally {
            open.remove(s);
        }
    }

    /** Sends each table whose version differs from the app's, then NEWEST. */
    private void update(String first, InputStream in, OutputStream out) throws IOException {
        String[] have = first.substring(7).split("\\*");
        for (int i = 0; i < 5; i++) {
            String ver = String.format("%c%05d", LETTERS.charAt(i), version(LETTERS.charAt(i)));
            if (i < have.length && have[i].trim().equals(ver)) continue;
            Wire.write(out, "UPDATE*" + ver);
            if (!("READY*" + i).equals(Wire.readText(in))) return;
            if (!Wire.sendPackets(in, out, table(LETTERS.charAt(i)).getBytes(Wire.GB), 1024)) return;
            Wire.write(out, "UPDATE_FINISH");
            if (!"UPDATE_GOOD".equals(Wire.readText(in))) return;
            log("tcp > table " + ver);
        }
        Wire.write(out, "NEWEST");
    }

    /** Keeps an uploaded scene (S) or timer (T) table, sent in 256-byte chunks, and raises its version. */
    private void upload(String first, InputStream in, OutputStream out) throws IOException {
        String[] p = first.trim().split("/");
        int total = Integer.parseInt(p[1]), i = LETTERS.indexOf(p[2]);
        if (i != 1 && i != 2) return;
        Wire.write(out, "DOWN_READY");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (byte[] b; got.size() < total; got.write(b)) {
            if ((b = Wire.read(in)) == null) return;
            if ((got.size() + b.length) % 256 == 0 || got.size() + b.length >= total) Wire.write(out, "OK");
        }
        String fin = Wire.readText(in);
        if (fin == null || !fin.startsWith("FILE_FINISH")) return;
        if (got.size() != total) {
            Wire.write(out, "DOWN_ERROR");
            return;
        }
        synchronized (this) {
            tables[i] = got.toString(Wire.GB);
            versions[i]++;
            loadStates(i);
            Wire.write(out, String.format("FINISH/%c%05d", LETTERS.charAt(i), versions[i]));
        }
        log("tcp < table " + LETTERS.charAt(i) + versions[i] + ": " + tables[i]);
    }

    /** Timer states (field 4 of a timer), linkage states (field 3) and check ids (field 1) from the tables. */
    private void loadStates(int i) {
        if (i == 2) timers.clear();
        for (String r : records(tables[i])) {
            String[] f = r.split("\\*", -1);
            if (i == 2 && f.length > 4) timers.put(num(f[0]), f[4].trim().equals("1"));
            if (i == 3 && f.length > 3) {
                linkages.put(num(f[0]), f[3].trim().equals("1"));
                checkIds.put(num(f[0]), num(f[1]));
            }
        }
    }

    private static List<String> records(String table) {
        List<String> r = new ArrayList<>();
        for (String s : table.split("#")) if (s.contains("*")) r.add(s.trim());
        return r;
    }

    /** Flags by timer id, or armed (bit 0) and linkage states by check id. */
    private boolean[] bits(Map<Integer, Boolean> states, Map<Integer, Integer> index) {
        boolean[] on = new boolean[128];
        on[0] = index != null && armed;
        states.forEach((id, v) -> {
            int n = index == null ? id : index.get(id);
            if (v && n >= 0 && n < 128) on[n] = true;
        });
        return on;
    }

    /** Flag n in bit n%8 of byte n/8, in lower-case hex (to the app an upper-case "AF" means a linkage report). */
    private static String hex(boolean[] on, int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            int v = 0;
            for (int j = 0; j < 8; j++) if (on[i * 8 + j]) v |= 1 << j;
            b.append(String.format("%02x", v));
        }
        return b.toString();
    }

    private String sws() { return "SWS_" + hex(switches, 32); }

    private String hs(String[] a) {
        int v = sliders.getOrDefault(num(a[0]), 0);
        return "HS_" + hsType(a) + "_" + a[13] + "_" + (v > 0 ? "01" : "00") + String.format("%02x", v);
    }

    private String sensorReading() {
        return String.format("S485_010304%04x%04x", Math.round(temperature * 10), Math.round(humidity * 10));
    }

    private static String hsType(String[] a) { return "" + num(a[12].length() == 6 ? a[12].substring(4) : a[12]); }
    private static String pad4(String s) { return s.length() >= 4 ? s : "0000".substring(s.length()) + s; }
    private boolean isSlider(int id) { return actions.containsKey(id) && actions.get(id)[14].equals("HS"); }
    private static boolean isSwitch(String[] a) { return a[11].equals("D433") || a[11].equals("D485"); }
    private static int sw(String[] a) { return Integer.parseInt(a[13], 16) - 1; }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void send(String text) { send(lan, app, text); }

    private static void send(DatagramSocket s, SocketAddress to, String text) {
        log("> " + text);
        Wire.send(s, to, text);
    }

    static void log(String s) { if (verbose) System.out.println(s); }

    // Reports it sends by itself, to the address the app last talked from.
    public synchronized void report(String text) { send(text); }
    public void ringDoorbell() { report("T433_" + DOORBELL.toUpperCase()); }
    public void reportDoorLight(boolean on) { report("S485_0201" + (on ? "01" : "00")); }
    public void alarm(String text) { report("ALARM_" + text); }
    /** Asks the app for its clock; its hex answer is kept as appTime(). */
    public void askTime() { report("GET_UNIXTIME"); }
    public synchronized void reportSensor() { send(sensorReading()); }

    /** LOCK_ and the lock's address in reversed byte order, as ShowLockOpen reads it. */
    public synchronized void openLock() {
        String a = actions.get(LOCK)[12];
        send("LOCK_" + a.substring(6, 8) + a.substring(4, 6) + a.substring(2, 4) + a.substring(0, 2));
    }

    /** A climate box report (the 040c form); the app shows it on the first climate box on its screen. */
    public synchronized void reportClimate() {
        send(String.format("S485_01040c010%s0002%04x0000%04x00000000", climateOn ? "1" : "0", climateTarget * 10,
                Math.round(temperature * 10)));
    }

    public synchronized void setSensor(double temperature, double humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }

    // State a test can check.
    public synchronized boolean isOn(int actionId) { return switches[sw(actions.get(actionId))]; }
    public synchronized int slider(int actionId) { return sliders.getOrDefault(actionId, 0); }
    public synchronized boolean timerOn(int timerId) { return timers.getOrDefault(timerId, false); }
    public synchronized boolean linkageOn(int linkageId) { return linkages.getOrDefault(linkageId, false); }
    public synchronized boolean isArmed() { return armed; }
    public synchronized int climateTarget() { return climateTarget; }
    public synchronized boolean climateOn() { return climateOn; }
    public synchronized long appTime() { return appTime; }
    /** Version of table A, S, T, L or C (the app's ver0..ver4). */
    public synchronized int version(char table) { return versions[LETTERS.indexOf(table)]; }
    public synchronized int versionSum() { return Arrays.stream(versions).sum(); }
    public String hostId() { return hostId; }
    public int lanPort() { return lanPort; }

    /** Text of table A, S, T, L or C as sent to the app; timers and linkages carry their current states. */
    public synchronized String table(char table) {
        int i = LETTERS.indexOf(table), field = i == 2 ? 4 : 3;
        if (i != 2 && i != 3) return tables[i];
        StringBuilder b = new StringBuilder();
        for (String r : records(tables[i])) {
            String[] f = r.split("\\*", -1);
            Boolean on = (i == 2 ? timers : linkages).get(num(f[0]));
            if (on != null && f.length > field) f[field] = on ? "1" : "0";
            b.append(String.join("*", f)).append('#');
        }
        return b.toString();
    }

    /** One line as typed on stdin: lock, bell, door on|off, sensor [t h], climate, alarm <text>, time, or raw text. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "lock" -> openLock();
            case "bell" -> ringDoorbell();
            case "door" -> reportDoorLight(w.length > 1 && w[1].equals("on"));
            case "sensor" -> {
                if (w.length > 2) setSensor(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                reportSensor();
            }
            case "climate" -> reportClimate();
            case "alarm" -> alarm(w.length > 1 ? line.trim().substring(6) : "门磁报警");
            case "time" -> askTime();
            case "" -> { }
            default -> report(line.trim());
        }
    }

    /** The app's SystemValue.Encryp, which makes the first two fields of an account record. */
    static String encryp(String s, int count) {
        String r = diyKey(md5(s));
        for (int i = 0; i <= count; i++) r = md5(r);
        r = "LT" + r + "LT";
        for (int i = 0; i <= count; i++) r = md5(r);
        return r;
    }

    /** The middle 16 of the 32 upper-case hex digits of the MD5 of s. */
    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02X", x));
            return b.substring(8, 24);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String diyKey(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 48 && c <= 57) c--;
            if (c >= 65 && c <= 88) c++;
            if (c >= 99 && c <= 122) c -= 2;
            b.append(c);
        }
        return b.toString();
    }

    /** java standin.Gateway [lanPort [hostId]], then type reports (see command). */
    public static void main(String[] args) throws Exception {
        verbose = true;
        Gateway g = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 8888, args.length > 1 ? args[1] : HOST_ID,
                SEARCH_PORT, TCP_PORT);
        g.start();
        System.out.println("gateway " + g.hostId + " on 127.0.0.1:" + g.lanPort
                + "; type: lock | bell | door on|off | sensor [t h] | climate | alarm <text> | time | <raw text>");
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null; ) g.command(line);
        Thread.currentThread().join();
    }
}
