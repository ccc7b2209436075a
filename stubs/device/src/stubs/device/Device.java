// Stand-in for the device on the LAN: UDP discovery (32468), TCP control (32465) and stream
// sessions (32466) as in the stand-ins' shared spec; logs every event, one line each.
package stubs.device;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {
    static final int DISCOVERY_PORT = 32468, CONTROL_PORT = 32465, STREAM_PORT = 32466;

    static DeviceState state;
    static PrintStream logFile;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String data = "stubs/device/device.properties", logPath = null, bind = "0.0.0.0";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) data = args[i + 1];
            else if (args[i].equals("--log")) logPath = args[i + 1];
            else if (args[i].equals("--bind")) bind = args[i + 1];
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        state = DeviceState.load(data);
        if (logPath != null)
            logFile = new PrintStream(new FileOutputStream(logPath), true, "UTF-8");
        InetAddress addr = InetAddress.getByName(bind);

        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(addr, DISCOVERY_PORT));
        final ServerSocket control = listen(addr, CONTROL_PORT);
        final ServerSocket stream = listen(addr, STREAM_PORT);

        start(new Runnable() { public void run() { discovery(udp); } });
        start(new Runnable() { public void run() { accept(control, false); } });
        start(new Runnable() { public void run() { accept(stream, true); } });
        log("device ready on " + bind + " id=" + state.id + " (udp " + DISCOVERY_PORT
                + ", tcp " + CONTROL_PORT + " control, tcp " + STREAM_PORT + " stream)");
    }

    static ServerSocket listen(InetAddress addr, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(addr, port));
        return s;
    }

    static void start(Runnable r) {
        new Thread(r).start();
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
        if (logFile != null) {
            logFile.println(line);
            logFile.flush();
        }
    }

    static void accept(ServerSocket server, final boolean isStream) {
        while (true) {
            try {
                final Socket s = server.accept();
                start(new Runnable() {
                    public void run() {
                        try {
                            if (isStream) session(s); else control(s);
                        } catch (Exception e) {
                            log((isStream ? "stream" : "control") + " error " + e);
                        } finally {
                            try { s.close(); } catch (IOException e) { }
                        }
                    }
                });
            } catch (IOException e) {
                log("accept error " + e);
            }
        }
    }

    // ---- discovery ----

    static void discovery(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String probe = new String(p.getData(), 0, p.getLength(), DeviceState.UTF8);
                if (!probe.startsWith("probe"))
                    continue;
                log("discovery probe from " + p.getAddress().getHostAddress());
                byte[] reply = discoveryReply().getBytes(DeviceState.UTF8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                log("discovery error " + e);
            }
        }
    }

    static String discoveryReply() {
        synchronized (state) {
            StringBuilder sb = new StringBuilder("mds=\"" + state.title.replace("\"", "[{...}]") + "\"");
            attr(sb, "id", state.id);
            attr(sb, "model", state.model);
            attr(sb, "version", state.version);
            attr(sb, "bridged", state.joined != null ? "1" : "0");
            attr(sb, "secured", state.passcode.isEmpty() ? "0" : "1");
            attr(sb, "ip", state.bridgedIp());
            attr(sb, "apip", state.apIp);
            return sb.toString();
        }
    }

    /** Appends name="value", leaving out empty values (QSCtl's regexes need a non-empty one). */
    static void attr(StringBuilder sb, String name, String value) {
        if (value == null || value.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append(' ');
        sb.append(name).append("=\"").append(value).append('"');
    }

    // ---- control ----

    static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static void control(Socket s) throws IOException {
        s.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), DeviceState.UTF8));
        String line = in.readLine();
        if (line == null)
            return;
        int q = line.indexOf('=');
        int cut = q < 0 ? line.length() : line.lastIndexOf(' ', q);
        String command = (cut < 0 ? line : line.substring(0, cut)).trim();
        Map<String, String> a = new TreeMap<String, String>();
        Matcher m = ATTR.matcher(line);
        while (m.find())
            a.put(m.group(1), m.group(2));

        String reply;
        String key = a.containsKey("key") ? a.get("key") : "";
        byte[] keyBytes = unhexOrEmpty(key);
        if (!state.checkCredential(keyBytes)) {
            reply = "rc=\"2\"";
            log("control " + command + " rc=2 (wrong passcode)");
        } else if (command.equals("get device_info")) {
            reply = deviceInfo();
            log("control get device_info rc=0");
        } else if (command.equals("set device_info")) {
            byte[] salt = Arrays.copyOfRange(keyBytes, 0, Math.min(16, keyBytes.length));
            String title = text(a.get("name"));
            byte[] pc = unhexOrEmpty(a.get("device_passcode"));
            int channel;
            try {
                channel = Integer.parseInt(a.get("channel"));
            } catch (Exception e) {
                channel = state.channel;
            }
            String region = a.containsKey("country") ? a.get("country") : "";
            state.setInfo(title, salt, pc, text(a.get("network_password")), region, channel);
            reply = "rc=\"0\"";
            log("control set device_info name=\"" + title + "\" region=" + region + " channel=" + channel
                    + " passcode=" + (pc.length > 0 ? "set" : "empty") + " rc=0");
        } else if (command.equals("scan_network")) {
            reply = "rc=\"0\"";
            log("control scan_network rc=0");
        } else if (command.equals("get wlan_ap_list")) {
            StringBuilder sb = new StringBuilder();
            List<DeviceState.Network> list = state.visibleNetworks();
            for (DeviceState.Network n : list) {
                sb.append("ssid=\"").append(DeviceState.hex(n.ssid.getBytes(DeviceState.UTF8)))
                        .append("\" bssid=\"").append(n.bssid)
                        .append("\" secured=\"").append(n.secured ? 1 : 0)
                        .append("\" signal=\"").append(n.signal)
                        .append("\" signal_level=\"").append(n.level)
                        .append("\" channel=\"").append(n.channel).append("\" ");
            }
            reply = sb.toString();
            log("control get wlan_ap_list count=" + list.size());
        } else if (command.equals("set access_point")) {
            String ssid = text(a.get("ssid"));
            String why = state.join(ssid, a.get("bssid"), text(a.get("password")));
            reply = why == null ? "rc=\"0\"" : "rc=\"1\"";
            log("control set access_point ssid=\"" + ssid + "\" " + (why == null
                    ? "rc=0 ip=" + state.bridgedIp() : "rc=1 (" + why + ")"));
        } else if (command.equals("remove_access_point")) {
            String ssid = text(a.get("ssid"));
            boolean ok = state.forget(a.get("bssid"), ssid);
            reply = ok ? "rc=\"0\"" : "rc=\"1\"";
            log("control remove_access_point ssid=\"" + ssid + "\" rc=" + (ok ? "0" : "1 (not joined)"));
        } else {
            reply = "rc=\"1\"";
            log("control unknown \"" + line + "\" rc=1");
        }
        OutputStream out = s.getOutputStream();
        out.write((reply + "\n").getBytes(DeviceState.UTF8));
        out.flush();
    }

    static String deviceInfo() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        synchronized (state) {
            byte[] pc = state.encodedPasscode(salt);
            byte[] key = Arrays.copyOf(salt, 16 + pc.length);
            System.arraycopy(pc, 0, key, 16, pc.length);
            StringBuilder sb = new StringBuilder();
            attr(sb, "rc", "0");
            attr(sb, "id", state.id);
            attr(sb, "key", DeviceState.hex(key));
            attr(sb, "name", DeviceState.hex(state.title.getBytes(DeviceState.UTF8)));
            if (state.joined != null) {
                attr(sb, "bssid", state.joined.bssid);
                attr(sb, "ssid", DeviceState.hex(state.joined.ssid.getBytes(DeviceState.UTF8)));
                attr(sb, "ip", state.joined.ip);
            }
            attr(sb, "apbssid", state.apBssid);
            attr(sb, "apip", state.apIp);
            attr(sb, "country", state.region);
            attr(sb, "channel", String.valueOf(state.channel));
            attr(sb, "network_password", DeviceState.hex(state.hotspotPassword.getBytes(DeviceState.UTF8)));
            attr(sb, "version", state.version);
            return sb.toString();
        }
    }

    static byte[] unhexOrEmpty(String s) {
        try {
            return s == null ? new byte[0] : DeviceState.unhex(s);
        } catch (NumberFormatException e) {
            return new byte[0];
        }
    }

    static String text(String hex) {
        return new String(unhexOrEmpty(hex), DeviceState.UTF8);
    }

    // ---- stream session ----

    static final int HELLO = 0x01, AUTH = 0x02, INPUT = 0x03, COMMAND = 0x04, SETTINGS = 0x05, WAKE = 0x06,
            REFRESH = 0x07, AUTH_REQUIRED = 0x81, READY = 0x83, VIDEO_SIZE = 0x84;

    static void session(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        boolean ready = false, inputOn = false;
        try {
            while (true) {
                int type = in.readUnsignedByte();
                byte[] p = new byte[in.readUnsignedShort()];
                in.readFully(p);
                switch (type) {
                    case HELLO:
                        log("stream hello " + settings(p));
                        inputOn = inputOn(p);
                        if (state.checkCredential(new byte[0])) { // true only without a passcode
                            ready = true;
                            sendReady(out);
                        } else {
                            send(out, AUTH_REQUIRED, new byte[0]);
                        }
                        break;
                    case AUTH:
                        if (state.checkCredential(p)) {
                            log("stream auth ok");
                            ready = true;
                            sendReady(out);
                        } else {
                            log("stream auth wrong");
                            send(out, AUTH_REQUIRED, new byte[0]);
                        }
                        break;
                    case INPUT:
                        log(!ready ? "stream input before ready ignored"
                                : inputOn ? input(p) : "stream input while input off ignored: " + input(p));
                        break;
                    case COMMAND:
                        log(ready ? "stream command " + spaced(p) : "stream command before ready ignored");
                        break;
                    case SETTINGS:
                        log("stream settings " + settings(p));
                        inputOn = inputOn(p);
                        break;
                    case WAKE:
                        log("stream wake");
                        if (state.wake() && ready)
                            sendSize(out);
                        break;
                    case REFRESH:
                        log("stream refresh");
                        break;
                    default:
                        log("stream unknown frame type=0x" + String.format("%02x", type) + " len=" + p.length);
                }
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            log("stream error " + e);
        }
        log("stream closed");
    }

    static void sendReady(DataOutputStream out) throws IOException {
        send(out, READY, new byte[0]);
        sendSize(out);
    }

    static void sendSize(DataOutputStream out) throws IOException {
        int[] size = state.videoSize();
        send(out, VIDEO_SIZE, new byte[]{(byte) (size[0] >> 8), (byte) size[0], (byte) (size[1] >> 8), (byte) size[1]});
        log("stream video " + size[0] + "x" + size[1]);
    }

    static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    static String settings(byte[] p) {
        p = Arrays.copyOf(p, Math.max(3, p.length));
        int flags = p[2];
        return "fps=" + (p[0] & 0xff) + " render=" + (p[1] & 0xff) + " input=" + onOff(flags & 1)
                + " audio=" + onOff(flags & 2) + " video=" + onOff(flags & 4);
    }

    /** The session's input switch: input packets are performed only while it is on. */
    static boolean inputOn(byte[] p) {
        return p.length > 2 && (p[2] & 1) != 0;
    }

    static String onOff(int bit) {
        return bit != 0 ? "on" : "off";
    }

    static String spaced(byte[] p) {
        StringBuilder sb = new StringBuilder();
        for (byte b : p)
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- input packets ----

    static final String[] MODS = {"LCtrl", "LShift", "LAlt", "LGUI", "RCtrl", "RShift", "RAlt", "RGUI"};

    static String input(byte[] p) {
        if (p.length == 0)
            return "input empty";
        int type = p[0] & 0xff;
        // 0x01 holds keys until a release report; 0x0a (on-screen keyboard, shortcuts) taps them.
        if ((type == 0x01 || type == 0x0a) && p.length >= 9) {
            String kind = type == 0x01 ? "input keyboard" : "input key-tap";
            List<String> mods = new ArrayList<String>();
            for (int i = 0; i < 8; i++) {
                if ((p[1] & (1 << i)) != 0)
                    mods.add(MODS[i]);
            }
            List<String> keys = new ArrayList<String>();
            for (int i = 3; i < 9; i++) {
                if (p[i] != 0)
                    keys.add(keyName(p[i] & 0xff));
            }
            if (mods.isEmpty() && keys.isEmpty())
                return kind + " release";
            String r = kind;
            if (!mods.isEmpty())
                r += " mods=" + join(mods);
            if (!keys.isEmpty())
                r += " keys=" + join(keys);
            return r;
        }
        if (type == 0x02 && p.length >= 5) {
            List<String> buttons = new ArrayList<String>();
            if ((p[1] & 1) != 0) buttons.add("left");
            if ((p[1] & 2) != 0) buttons.add("right");
            if ((p[1] & 4) != 0) buttons.add("middle");
            return "input mouse buttons=" + (buttons.isEmpty() ? "none" : join(buttons))
                    + " dx=" + p[2] + " dy=" + p[3] + " wheel=" + p[4];
        }
        if (type == 20 && p.length >= 5)
            return "input click " + (p[1] == 1 ? "left" : p[1] == 2 ? "right" : "button=" + p[1]);
        if (type == 0x03 && p.length == 69) {
            int count = p[68] & 0xff;
            StringBuilder sb = new StringBuilder("input touch count=" + count);
            for (int i = 0; i < count && i < 4; i++) {
                int o = 2 + 16 * i;
                sb.append(" [id=").append((p[o + 1] & 0xff) - 64).append(" x=").append(le16(p, o + 2))
                        .append(" y=").append(le16(p, o + 6)).append(']');
            }
            return sb.toString();
        }
        if (type == 0x03 && p.length == 9) {
            if (p[4] == 0)
                return "input touch-single release";
            return "input touch-single id=" + ((p[3] & 0xff) - 64) + " x=" + le16(p, 5) + " y=" + le16(p, 7);
        }
        if (type == 0x03 && p.length == 13) {
            if (p[2] == 0)
                return "input stylus release";
            return "input stylus x=" + le16(p, 3) + " y=" + le16(p, 5) + " pressure=" + le16(p, 7)
                    + " buttons=" + (p[9] & 0xff) + " tilt=" + p[10] + "," + p[11];
        }
        return "input unknown len=" + p.length + " " + spaced(p);
    }

    static int le16(byte[] p, int o) {
        return (p[o] & 0xff) | (p[o + 1] & 0xff) << 8;
    }

    static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts)
            sb.append(sb.length() > 0 ? "+" : "").append(s);
        return sb.toString();
    }

    /** HID usage id to a name; the modifiers as keys use the app's table (configuration/Keys, 0x70..0x77). */
    static String keyName(int u) {
        if (u >= 0x04 && u <= 0x1d) return String.valueOf((char) ('A' + u - 0x04));
        if (u >= 0x1e && u <= 0x26) return String.valueOf((char) ('1' + u - 0x1e));
        if (u == 0x27) return "0";
        if (u >= 0x3a && u <= 0x45) return "F" + (u - 0x3a + 1);
        switch (u) {
            case 0x28: return "Enter";
            case 0x29: return "Esc";
            case 0x2a: return "Backspace";
            case 0x2b: return "Tab";
            case 0x2c: return "Space";
            case 0x49: return "Insert";
            case 0x4a: return "Home";
            case 0x4b: return "PageUp";
            case 0x4c: return "Delete";
            case 0x4d: return "End";
            case 0x4e: return "PageDown";
            case 0x4f: return "Right";
            case 0x50: return "Left";
            case 0x51: return "Down";
            case 0x52: return "Up";
            case 0x70: return "LCtrl";
            case 0x71: return "LGUI";
            case 0x72: return "LAlt";
            case 0x73: return "LShift";
            case 0x74: return "RCtrl";
            case 0x75: return "RGUI";
            case 0x76: return "RAlt";
            case 0x77: return "RShift";
            default: return String.format("0x%02x", u);
        }
    }
}
