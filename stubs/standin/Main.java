// Starts all the stand-ins on 127.0.0.1 at once: the gateway (given LanPort, 28889, 28888), the relay
// (8621) pointing at it, the host check (54321), the voice server (8001) and the share client (127.0.0.2).
package standin;

import java.io.*;

public class Main {
    /** java standin.Main [lanPort]; lines typed on stdin go to the gateway (see Gateway.command). */
    public static void main(String[] args) throws Exception {
        Gateway.verbose = true;
        Gateway gateway = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        Relay relay = new Relay();
        relay.addHost(gateway.hostId(), Wire.LOOPBACK, gateway.lanPort());
        gateway.start();
        relay.start();
        new HostCheck().start();
        new VoiceServer().start();
        new ShareClient().start();
        System.out.println("all stand-ins started; gateway " + gateway.hostId() + " on 127.0.0.1:" + gateway.lanPort());
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null; ) gateway.command(line);
        Thread.currentThread().join();
    }
}
