/*
 * Tests BLEClient's framing over one GATT characteristic, with the peer played by hand. The test
 * captures and acknowledges the chunks the client writes, and feeds replies in as characteristic
 * notifications. Each chunk starts with a header byte holding the payload length in its low bits,
 * plus 0x40 on the first chunk and 0x80 on the last, and carries at most 19 payload bytes. The
 * tests cover splitting requests, the layout of two requests, an unanswered request, and
 * reassembling and parsing a long device-info reply.
 */
package com.mellaro.shared;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BLEClient's frames, against a GATT peer that this test plays by hand. */
@RunWith(RobolectricTestRunner.class)
public class BleClientFramesTest {
    private BLEClient client;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic chara;
    /**
     * Values seen by the replacement write callback, cloned so that a later write to the same
     * characteristic cannot change a captured chunk.
     */
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

    @Before
    public void connect() {
        System.loadLibrary("core");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("0C:5E:1A:2B:3C:4D");
        DeviceInfo info = new DeviceInfo();
        info.info = device;
        client = new BLEClient(info, RuntimeEnvironment.getApplication(), null);
        // BLEClient's constructor has already opened a GATT link to the device, and the test works
        // on that link.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00009aa0-0000-1000-8000-00805f9b34fb"), 0);
        chara = new BluetoothGattCharacteristic(UUID.fromString("00009ab0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(chara);
        // The client finds this service and characteristic when the link connects.
        shadowOf(gatt).addDiscoverableService(service);
        gatt.connect();
        assertTrue(client.isConnected());
        // From here on, writes reach this callback instead of the client, so request() must
        // acknowledge each one itself.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
            }
        });
    }

    /** Runs the request on its own thread, as the app does, and acknowledges each chunk it writes. */
    private Thread request(Runnable r, List<byte[]> chunks) throws Exception {
        Thread t = new Thread(r);
        t.start();
        // Waits up to 5 s for the first chunk. If it stays null, nothing was written and the loop
        // below does nothing.
        byte[] chunk = written.poll(5, TimeUnit.SECONDS);
        // Spins until the request thread is in a timed wait before any acknowledgement is
        // delivered.
        while (t.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(1);
        // Each acknowledgement lets the client go on to its next chunk. The loop stops at the
        // first poll that finds no chunk queued.
        for (; chunk != null; chunk = written.poll()) {
            chunks.add(chunk);
            client.onCharacteristicWrite(gatt, chara, 0);
        }
        return t;
    }

    /**
     * Plays a notification from the peer by setting the value and calling the client's callback
     * directly.
     */
    private void notify(byte[] chunk) {
        chara.setValue(chunk);
        client.onCharacteristicChanged(gatt, chara);
    }

    /**
     * Drops each chunk's header byte and joins the payloads back into one message.
     */
    private static byte[] join(List<byte[]> chunks) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] c : chunks)
            b.write(c, 1, c.length - 1);
        return b.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aLongRequestGoesOutIn19ByteChunksMarkedFirstAndLast() throws Exception {
        final AccessPoint ap = new AccessPoint();
        ap.ssid = "Conference Room 4";
        ap.bssid = "A4:2B:B0:11:22:09";
        ap.secured = true;
        ap.password = "a-password-of-twenty";
        List<byte[]> chunks = new ArrayList<>();
        Thread t = request(() -> client.connectAccessPoint("", ap), chunks);
        // 0xc5 is 0x80 | 0x40 | 5, a single chunk that is both first and last, carrying five
        // bytes. The reply echoes 0x21 and its third byte is its own length, 5.
        notify(new byte[]{(byte) 0xc5, 1, 0x21, 5, 0, 0});
        t.join(5000);

        // 27 + 17 + 20 = 64 bytes: 19, 19, 19 and 7
        assertEquals(4, chunks.size());
        // The first header is 0x40 | 19 = 0x53 and the last is 0x80 | 7 = 0x87; the middle headers
        // hold only the length.
        assertEquals(0x40 | 19, chunks.get(0)[0] & 0xff);
        assertEquals(19, chunks.get(1)[0]);
        assertEquals(19, chunks.get(2)[0]);
        assertEquals(0x80 | 7, chunks.get(3)[0] & 0xff);
        byte[] req = join(chunks);
        assertEquals(64, req.length);
        // After the command byte come 16, 6, 17 and 20. These match the 16 bytes at offset 5, the
        // six-byte BSSID, the 17-character SSID and the 20-character password.
        assertArrayEquals(new byte[]{BLEClient.CMD_SET_CLI_INFO, 16, 6, 17, 20}, Arrays.copyOfRange(req, 0, 5));
        // The BSSID text A4:2B:B0:11:22:09 is sent as six raw bytes.
        assertArrayEquals(new byte[]{(byte) 0xa4, 0x2b, (byte) 0xb0, 0x11, 0x22, 0x09}, Arrays.copyOfRange(req, 21, 27));
        assertArrayEquals(utf8("Conference Room 4a-password-of-twenty"), Arrays.copyOfRange(req, 27, 64));

        // 38 bytes fill exactly two chunks
        chunks.clear();
        // With 38 bytes, 19 + 19 leaves nothing for a third chunk, so the second header is 0x80 |
        // 19.
        t = request(() -> client.getDeviceInfo("credential-twenty-ch"), chunks);
        notify(new byte[]{(byte) 0xc5, 1, 0x10, 5, 0, 0});
        t.join(5000);
        assertEquals(2, chunks.size());
        assertEquals(0x40 | 19, chunks.get(0)[0] & 0xff);
        assertEquals(0x80 | 19, chunks.get(1)[0] & 0xff);
        assertEquals(38, join(chunks).length);
    }

    @Test
    public void anUnansweredRequestFailsAndTheNextOneStillGoesOut() throws Exception {
        final DeviceInfo[] got = {null};
        // No notification is sent, so getDeviceInfo has to give up on its own and return null
        // within the 10 s join.
        request(() -> got[0] = client.getDeviceInfo(""), new ArrayList<byte[]>()).join(10000);
        assertNull(got[0]);
        // A chunk written by this new request shows the client is not held up by the failed one.
        new Thread(() -> client.getDeviceInfo("")).start();
        assertNotNull(written.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void forgettingANetworkSendsItsBssid() throws Exception {
        final AccessPoint ap = new AccessPoint();
        ap.ssid = "Lobby Guest";
        ap.bssid = "A4:2B:B0:11:22:01";
        List<byte[]> chunks = new ArrayList<>();
        Thread t = request(() -> client.removeAccessPoint("", ap), chunks);
        notify(new byte[]{(byte) 0xc5, 1, 0x22, 5, 0, 0});
        t.join(5000);
        byte[] req = join(chunks);
        // In this request the BSSID sits at offset 20, and the SSID fills the rest of the request.
        assertArrayEquals(new byte[]{(byte) 0xa4, 0x2b, (byte) 0xb0, 0x11, 0x22, 0x01}, Arrays.copyOfRange(req, 20, 26));
        assertArrayEquals(utf8("Lobby Guest"), Arrays.copyOfRange(req, 26, req.length));
    }

    @Test
    public void aLongDeviceInfoReplyIsReassembledAndParsed() throws Exception {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 7);
        byte[] passcode = utf8("1357");
        QSKeys.getKey2(passcode, key);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        // After 1, the command, the length and two zeros, the values 16, 12, 6, 4 and 10 match the
        // key, "Meeting Room", "Office", "1357" and "bridge1234". Then come 0, the country DE and
        // channel 11.
        r.write(new byte[]{1, BLEClient.CMD_GET_DEVICE_INFO, 0, 0, 0, 16, 12, 6, 4, 10, 0, 'D', 'E', 11});
        r.write(key);
        r.write(utf8("Meeting RoomOffice"));
        r.write(passcode);
        r.write(utf8("bridge1234"));
        r.write(new byte[]{(byte) 0xa4, 0x2b, (byte) 0xb0, 0x11, 0x22, 0x02, 10, 20, 0, 57});
        r.write(new byte[]{0x0e, 0x5e, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 192, (byte) 168, (byte) 172, 1});
        byte[] reply = r.toByteArray();
        // 14 + 16 + 18 + 4 + 10 + 10 + 10 = 82 bytes, written into the reply's own length byte.
        reply[2] = (byte) reply.length;

        Thread t = request(() -> client.getDeviceInfo(""), new ArrayList<byte[]>());
        notify(new byte[]{0x40 | 3, 1, 0x10, 99}); // a stale start, dropped by the next first chunk
        // The 82 bytes go out as 19, 19, 19, 19 and 6, with 0x40 in the first header and 0x80 in
        // the last.
        for (int off = 0; off < reply.length; off += 19) {
            int len = Math.min(19, reply.length - off);
            byte[] chunk = new byte[len + 1];
            chunk[0] = (byte) (len | (off == 0 ? 0x40 : 0) | (off + len == reply.length ? 0x80 : 0));
            System.arraycopy(reply, off, chunk, 1, len);
            notify(chunk);
        }
        t.join(5000);

        // Read only after join, once the request thread has finished with the reply.
        DeviceInfo info = client.mDeviceInfo;
        assertEquals("Meeting Room", info.title);
        assertEquals("Office", info.ssid);
        assertEquals("1357", info.passcode);
        assertTrue(info.secured);
        assertEquals("bridge1234", info.apPassword);
        assertEquals("DE", info.countryCode);
        assertEquals(11, info.channel);
        // Raw address bytes come back as upper-case, colon-separated hex and as dotted decimal.
        assertEquals("A4:2B:B0:11:22:02", info.bssid);
        assertEquals("10.20.0.57", info.bip);
        assertEquals("0E:5E:1A:2B:3C:4D", info.apbssid);
        assertEquals("192.168.172.1", info.apip);
    }
}
