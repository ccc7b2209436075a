// Stand-in for the device over Bluetooth LE under Robolectric: advertises through the BLE scanner
// shadow and answers BLEClient's GATT frames with the LAN stand-in's state and passcode rules.
package stubs.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import stubs.device.DeviceState;

import static org.robolectric.Shadows.shadowOf;

/**
 * Frames: chunks of [length | 0x40 first | 0x80 last][up to 19 bytes]. Requests are as BLEClient
 * builds them (command byte, key length, ..., salt + encoded credential). Replies are
 * [1][command][total length LE16][status] and, for device info and the network list, the fields
 * BLEClient reads after that; a wrong credential gives the 5-byte reply with status 2.
 */
public class BleDevice extends BluetoothGattCallback {
    public static final int MANUFACTURER_ID = 21329;
    static final UUID SERVICE = UUID.fromString("00009aa0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("00009ab0-0000-1000-8000-00805f9b34fb");
    static final byte[] MARKER = {0x51, 0x69, 0x73, 0x69, 0x55};
    /** A connection interval: the peer's answers arrive this much later, on the link's own thread. */
    static final int INTERVAL_MS = 15;

    public final DeviceState state;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final ScheduledExecutorService link = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ble link");
            t.setDaemon(true);
            return t;
        }
    });
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic chara;

    private BleDevice(DeviceState state) {
        this.state = state;
    }

    /** Switches the phone's Bluetooth on and advertises the device seeded from the data file. */
    public static BleDevice start(String dataFile) throws Exception {
        final BleDevice d = new BleDevice(DeviceState.load(dataFile));
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(d.state.id.replaceAll("(..)(?!$)", "$1:").toUpperCase());
        shadowOf(device).setName(d.state.title);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            public void onNewGattConnection(BluetoothGatt gatt) {
                d.accept(gatt);
            }
        });
        ScanRecord record = ScanRecord.parseFromBytes(d.advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, System.nanoTime()));
        d.log("ble advertising " + device.getAddress());
        return d;
    }

    private void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    /** Flags, then the manufacturer data: 2 bytes, marker, id bytes 7..9, ip, apip, 5 bytes. */
    byte[] advertisement() throws Exception {
        byte[] p = new byte[23];
        System.arraycopy(MARKER, 0, p, 2, 5);
        byte[] id = DeviceState.unhex(state.id);
        System.arraycopy(id, id.length - 3, p, 7, 3);
        System.arraycopy(ip(state.bridgedIp()), 0, p, 10, 4);
        System.arraycopy(ip(state.apIp), 0, p, 14, 4);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, (byte) MANUFACTURER_ID, (byte) (MANUFACTURER_ID >> 8)});
        ad.write(p);
        return ad.toByteArray();
    }

    /** The phone opened a GATT connection: offer the service; the link comes up a moment later. */
    void accept(final BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        chara = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(chara);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(chara);
        shadow.setGattCallback(this); // the shadow hands writes to this callback: they reach the device
        link.schedule(new Runnable() {
            public void run() {
                g.connect();
            }
        }, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
        final byte[] chunk = c.getValue().clone();
        final Thread writer = Thread.currentThread();
        link.schedule(new Runnable() {
            public void run() {
                // BLEClient counts a chunk as sent after writeCharacteristic returns: a real radio
                // is slower than that, so the ack waits until the writer has moved on
                for (int i = 0; i < 1000 && writer != Thread.currentThread() && writer.getState() == Thread.State.RUNNABLE; i++)
                    sleep();
                app.onCharacteristicWrite(g, c, status);
                receive(chunk);
            }
        }, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private static void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void receive(byte[] chunk) {
        int len = chunk[0] & 0x3f;
        if ((chunk[0] & 0x40) != 0)
            request.reset();
        request.write(chunk, 1, Math.min(len, chunk.length - 1));
        if ((chunk[0] & 0x80) != 0) {
            try {
                send(answer(request.toByteArray()));
            } catch (Exception e) {
                log("ble error " + e);
            }
        }
    }

    private void send(byte[] reply) {
        for (int off = 0; off < reply.length; off += 19) {
            int len = Math.min(19, reply.length - off);
            byte[] v = new byte[len + 1];
            v[0] = (byte) (len | (off == 0 ? 0x40 : 0) | (off + len == reply.length ? 0x80 : 0));
            System.arraycopy(reply, off, v, 1, len);
            chara.setValue(v);
            app.onCharacteristicChanged(gatt, chara, v);
        }
    }

    private static byte[] status(byte cmd, int status) {
        return new byte[]{1, cmd, 5, 0, (byte) status};
    }

    private static String text(byte[] req, int off, int len) {
        return new String(req, off, len, DeviceState.UTF8);
    }

    byte[] answer(byte[] req) throws Exception {
        byte cmd = req[0];
        int keyLen = req[1] & 0xff;
        // where the salt and credential start, per command
        int k = cmd == 0x11 ? 8 : cmd == 0x21 ? 5 : cmd == 0x22 ? 4 : 2;
        byte[] key = Arrays.copyOfRange(req, k, k + keyLen);
        int at = k + keyLen;
        if (!state.checkCredential(key)) {
            log(String.format("ble command 0x%02x status=2 (wrong passcode)", cmd));
            return status(cmd, 2);
        }
        if (cmd == 0x10) {
            log("ble get device_info status=0");
            return deviceInfo(cmd);
        } else if (cmd == 0x23) {
            log("ble scan_network status=0");
            return status(cmd, 0);
        } else if (cmd == 0x20) {
            List<DeviceState.Network> list = state.visibleNetworks();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(new byte[]{1, cmd, 0, 0, 0, 0, (byte) list.size(), (byte) (list.size() >> 8)});
            for (DeviceState.Network n : list) {
                byte[] ssid = n.ssid.getBytes(DeviceState.UTF8);
                b.write(mac(n.bssid));
                b.write(new byte[]{(byte) n.channel, (byte) n.signal,
                        (byte) n.level, (byte) (n.secured ? 1 : 0), (byte) ssid.length});
                b.write(ssid);
            }
            log("ble get ssids count=" + list.size());
            return withLength(b.toByteArray());
        } else if (cmd == 0x11) {
            int titleLen = req[2] & 0xff, passcodeLen = req[3] & 0xff, apLen = req[4] & 0xff;
            String region = req[5] == 0 ? "" : text(req, 5, 2);
            int channel = req[7] & 0xff;
            String title = text(req, at, titleLen);
            byte[] passcode = Arrays.copyOfRange(req, at + titleLen, at + titleLen + passcodeLen);
            String apPassword = text(req, at + titleLen + passcodeLen, apLen);
            state.setInfo(title, Arrays.copyOfRange(key, 0, 16), passcode, apPassword, region, channel);
            log("ble set device_info name=\"" + title + "\" region=" + region + " channel=" + channel
                    + " passcode=" + (passcodeLen > 0 ? "set" : "empty") + " status=0");
            return status(cmd, 0);
        } else if (cmd == 0x21) {
            int ssidLen = req[3] & 0xff, passwordLen = req[4] & 0xff;
            String bssid = macText(Arrays.copyOfRange(req, at, at + 6));
            String ssid = text(req, at + 6, ssidLen);
            String why = state.join(ssid, bssid, text(req, at + 6 + ssidLen, passwordLen));
            log("ble set access_point ssid=\"" + ssid + "\" " + (why == null
                    ? "status=0 ip=" + state.bridgedIp() : "status=1 (" + why + ")"));
            return status(cmd, why == null ? 0 : 1);
        } else if (cmd == 0x22) {
            String ssid = text(req, at + 6, req[3] & 0xff);
            boolean ok = state.forget(macText(Arrays.copyOfRange(req, at, at + 6)), ssid);
            log("ble remove_access_point ssid=\"" + ssid + "\" status=" + (ok ? "0" : "1 (not joined)"));
            return status(cmd, ok ? 0 : 1);
        }
        log(String.format("ble unknown command 0x%02x status=1", cmd));
        return status(cmd, 1);
    }

    private byte[] deviceInfo(byte cmd) throws Exception {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        synchronized (state) {
            byte[] title = state.title.getBytes(DeviceState.UTF8);
            byte[] ssid = (state.joined == null ? "" : state.joined.ssid).getBytes(DeviceState.UTF8);
            byte[] passcode = state.encodedPasscode(salt);
            byte[] apPassword = state.hotspotPassword.getBytes(DeviceState.UTF8);
            byte[] region = state.region.length() == 2 ? state.region.getBytes(DeviceState.UTF8) : new byte[2];
            b.write(new byte[]{1, cmd, 0, 0, 0, (byte) salt.length, (byte) title.length, (byte) ssid.length,
                    (byte) passcode.length, (byte) apPassword.length, 0, region[0], region[1], (byte) state.channel});
            b.write(salt);
            b.write(title);
            b.write(ssid);
            b.write(passcode);
            b.write(apPassword);
            b.write(mac(state.joined == null ? "" : state.joined.bssid));
            b.write(ip(state.bridgedIp()));
            b.write(mac(state.apBssid));
            b.write(ip(state.apIp));
        }
        return withLength(b.toByteArray());
    }

    private static byte[] withLength(byte[] r) {
        r[2] = (byte) r.length;
        r[3] = (byte) (r.length >> 8);
        return r;
    }

    private static byte[] mac(String text) {
        return text.isEmpty() ? new byte[6] : DeviceState.unhex(text.replace(":", ""));
    }

    private static String macText(byte[] b) {
        return DeviceState.hex(b).replaceAll("(..)(?!$)", "$1:").toLowerCase();
    }

    private static byte[] ip(String text) throws Exception {
        return text.isEmpty() ? new byte[4] : InetAddress.getByName(text).getAddress();
    }
}
