// Stand-in for the device: its state in memory, seeded from a data file, and the rules that the
// LAN stand-in (Device) and a BLE stand-in share. Read fields inside synchronized (state).
package stubs.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DeviceState {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final String ANY_BSSID = "00:00:00:00:00:00";

    public static class Network {
        public String ssid, bssid, password, ip;
        public boolean secured, hidden;
        public int signal, level, channel;
    }

    public String id, title, model, version, passcode, hotspotPassword, region, apBssid, apIp;
    public int channel, hdmiWidth, hdmiHeight;
    public boolean asleep;
    public final List<Network> networks = new ArrayList<Network>();
    public Network joined;

    /** Reads the data file (see stubs/device/device.properties). */
    public static DeviceState load(String file) throws IOException {
        Properties p = new Properties();
        Reader r = new InputStreamReader(new FileInputStream(file), UTF8);
        try {
            p.load(r);
        } finally {
            r.close();
        }
        DeviceState s = new DeviceState();
        s.id = p.getProperty("id", "").toLowerCase();
        s.title = p.getProperty("title", "");
        s.model = p.getProperty("model", "");
        s.version = p.getProperty("version", "");
        s.passcode = p.getProperty("passcode", "");
        s.hotspotPassword = p.getProperty("hotspot_password", "");
        s.region = p.getProperty("region", "");
        s.channel = Integer.parseInt(p.getProperty("channel", "0").trim());
        s.apBssid = p.getProperty("ap_bssid", "");
        s.apIp = p.getProperty("ap_ip", "");
        String[] hdmi = p.getProperty("hdmi", "1920x1080").trim().split("x");
        s.hdmiWidth = Integer.parseInt(hdmi[0]);
        s.hdmiHeight = Integer.parseInt(hdmi[1]);
        s.asleep = Boolean.parseBoolean(p.getProperty("asleep", "false").trim());
        for (int i = 1; p.getProperty("network." + i) != null; i++) {
            String[] f = p.getProperty("network." + i).split("\\|", -1);
            Network n = new Network();
            n.ssid = f[0];
            n.bssid = f[1].toLowerCase();
            n.secured = Boolean.parseBoolean(f[2].trim());
            n.signal = Integer.parseInt(f[3].trim());
            n.level = Integer.parseInt(f[4].trim());
            n.channel = Integer.parseInt(f[5].trim());
            n.password = f[6];
            n.hidden = Boolean.parseBoolean(f[7].trim());
            n.ip = f[8];
            s.networks.add(n);
        }
        String joined = p.getProperty("joined", "");
        for (Network n : s.networks) {
            if (n.bssid.equalsIgnoreCase(joined))
                s.joined = n;
        }
        return s;
    }

    /** The byte transform of the spec: XOR, so applying it twice undoes it; key is not changed. */
    public static void xform(byte[] data, byte[] key, int label) {
        for (int i = 0; i < data.length; i++) {
            int k = (key.length > 0 ? key[i % key.length] : 0) ^ ((i * 73 + label * 151 + 0x2b) & 0xff);
            data[i] ^= (byte) k;
        }
    }

    /** saltAndCode = salt(16) + xform(credential, salt, 1). An empty device passcode accepts anything. */
    public synchronized boolean checkCredential(byte[] saltAndCode) {
        if (passcode.isEmpty())
            return true;
        int n = Math.min(16, saltAndCode.length);
        byte[] salt = Arrays.copyOfRange(saltAndCode, 0, n);
        byte[] code = Arrays.copyOfRange(saltAndCode, n, saltAndCode.length);
        xform(code, salt, 1);
        return Arrays.equals(code, passcode.getBytes(UTF8));
    }

    /** The device's passcode encoded for a reply: xform(passcode, salt, 2). */
    public synchronized byte[] encodedPasscode(byte[] salt) {
        byte[] b = passcode.getBytes(UTF8);
        xform(b, salt, 2);
        return b;
    }

    /** set device_info: the new passcode comes as xform(new, salt, 3). */
    public synchronized void setInfo(String title, byte[] salt, byte[] encodedPasscode,
                                     String hotspotPassword, String region, int channel) {
        byte[] pc = encodedPasscode.clone();
        xform(pc, salt, 3);
        this.title = title;
        this.passcode = new String(pc, UTF8);
        this.hotspotPassword = hotspotPassword;
        this.region = region;
        this.channel = channel;
    }

    /** Joins by bssid (visible networks), or by ssid when bssid is 00:00:00:00:00:00 (hidden ones too).
     *  Returns null when joined, else why not ("unknown network", "wrong password"). */
    public synchronized String join(String ssid, String bssid, String password) {
        boolean bySsid = bssid == null || bssid.isEmpty() || ANY_BSSID.equals(bssid);
        Network found = null;
        for (Network n : networks) {
            if (bySsid ? n.ssid.equals(ssid) : !n.hidden && n.bssid.equalsIgnoreCase(bssid))
                found = n;
        }
        if (found == null)
            return "unknown network";
        if (found.secured && !found.password.equals(password))
            return "wrong password";
        joined = found;
        return null;
    }

    /** Forgets the joined network when bssid or ssid names it. */
    public synchronized boolean forget(String bssid, String ssid) {
        if (joined == null)
            return false;
        if (!joined.bssid.equalsIgnoreCase(bssid) && !joined.ssid.equals(ssid))
            return false;
        joined = null;
        return true;
    }

    public synchronized List<Network> visibleNetworks() {
        List<Network> list = new ArrayList<Network>();
        for (Network n : networks) {
            if (!n.hidden)
                list.add(n);
        }
        return list;
    }

    /** The address the device has in the joined network, "" when it has joined none. */
    public synchronized String bridgedIp() {
        return joined == null ? "" : joined.ip;
    }

    /** Wakes the HDMI source; true when it was asleep. */
    public synchronized boolean wake() {
        boolean was = asleep;
        asleep = false;
        return was;
    }

    /** Picture size: 0x0 while the HDMI source sleeps. */
    public synchronized int[] videoSize() {
        return asleep ? new int[]{0, 0} : new int[]{hdmiWidth, hdmiHeight};
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}
