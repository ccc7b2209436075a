/*
 * Drives a Bluetooth LE device through a single GATT characteristic. Each request method builds a
 * command frame in reqBuf, writes it in 20-byte chunks (one per write callback), and blocks its
 * thread on a semaphore. Notified reply chunks are reassembled in a 4096-byte buffer, parsed by
 * command into mDeviceInfo, mAccessPoints or the p2p fields, and then the semaphore is released.
 * The mSending flag allows one request at a time, and requests need mChara, which is only set once
 * service discovery has found the characteristic. A reply carrying status 2 opens a credential
 * dialog on the UI thread, which stores the credential and retries the request.
 */
package com.mellaro.shared.configuration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.QSKeys;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.WiFiBandUtils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;

import java.net.Inet4Address;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BLEClient extends BluetoothGattCallback {
    /**
     * Request builders put these codes in the first request byte, and the reply parser compares
     * the second byte of a reply with them to choose a handler.
     */
    public static final byte CMD_AUTHENTICATE = (byte) 0x80;
    public static final byte CMD_BIND_DEVICE = (byte) 0x82;
    public static final byte CMD_GET_DEVICE_INFO = 0x10;
    public static final byte CMD_GET_SSIDS = 0x20;
    public static final byte CMD_P2P_CONNECT = 0x41;
    public static final byte CMD_P2P_END = 0x42;
    public static final byte CMD_P2P_START = 0x40;
    public static final byte CMD_REMOVE_SSID = 0x22;
    public static final byte CMD_RESET_NETWORK = 0x30;
    public static final byte CMD_SCAN_NETWORK = 0x23;
    public static final byte CMD_SET_CLI_INFO = 0x21;
    public static final byte CMD_SET_DEVICE_INFO = 0x11;
    public static final byte CMD_SET_PASSCODE = (byte) 0x81;
    /**
     * Set when a GATT connection comes up and cleared by disconnect, so the static close() reaches
     * the most recently connected instance.
     */
    private static BLEClient connectedClient = null;
    private AccessPoint mAccessPoint;
    private List<AccessPoint> mAccessPoints;
    /**
     * Backing array of mByteBuffer, so the reply parser can read header bytes directly by index
     * while the buffer's position counts the bytes received.
     */
    private byte[] mBuffer;
    private ByteBuffer mByteBuffer;
    private BluetoothGattCharacteristic mChara;
    private boolean mConnected;
    private Context mContext;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private List<OnBLEClientListener> mListeners;
    private byte[] serverKey;
    /**
     * Set by every request builder before it sends and cleared by waitResponse, by the final reply
     * chunk, or by the dialog; while true, further requests return at once.
     */
    private boolean mSending = false;
    private byte currentCommand = 0;
    /**
     * The request being chunked out; writeData and the write callback read it, and the credential
     * dialog reads its first byte to know which request to retry.
     */
    private byte[] reqBuf = null;
    /**
     * Filled by handleP2PInfo from a P2P start reply and cleared at the start of every
     * startWiFiDirect call.
     */
    public String p2p_ssid = null;
    public String p2p_pin = null;
    public String p2p_bssid = null;
    private Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Set only by disconnect and never reset, so after a deliberate disconnect this instance no
     * longer reconnects by itself.
     */
    private boolean mDisconnected = false;
    /**
     * Null when no request is waiting; a new zero-permit semaphore is created per request and
     * released once the matching reply has been parsed.
     */
    private Semaphore mSemaphore = null;
    /**
     * Shared and changed in place: handleDeviceInfo overwrites its fields, and setDeviceInfo
     * copies the caller's values into it before sending.
     */
    public DeviceInfo mDeviceInfo = null;
    /**
     * Posted to the UI thread when a reply demands a credential. Cancel ends the pending wait
     * without a retry, so the blocked request returns as though it had been answered.
     */
    private Runnable dlgRunnable = new Runnable() {
        public void run() {
            FragmentActivity activity = (FragmentActivity) Setting.getActivity();
            FragmentManager fm = activity.getSupportFragmentManager();
            SingleInputDialog dlg = new SingleInputDialog();
            dlg.title = UiUtils.getString(activity, R.string.authorization);
            dlg.secured = true;
            dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                public void onCancel(MessageDialog dlg) {
                    BLEClient.this.mSending = false;
                    BLEClient.this.finishWaitingResponse();
                }

                public void onConfirm(MessageDialog dlg, Object result) {
                    String credential = (String) result;
                    // Stored under the device name, which handleDeviceInfo sets to the BSSID, so
                    // later calls without a credential argument pick it up via
                    // Setting.getCredential.
                    Setting.saveCredential(BLEClient.this.mDeviceInfo.name, credential);
                    // Cleared here so the retry below is not refused by the busy check.
                    BLEClient.this.mSending = false;
                    // the retry waits for its answer off the UI thread, then ends the wait of the
                    // request the prompt answered, which returns what the retry received
                    final Semaphore waiting = BLEClient.this.mSemaphore;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        public void run() {
                            // Only these four commands are retried. For any other command, the
                            // wait is released without sending anything again. A retry overwrites
                            // reqBuf, but its first byte stays the same, so at most one branch
                            // fires.
                            if (BLEClient.this.reqBuf[0] == BLEClient.CMD_GET_DEVICE_INFO) {
                                BLEClient.this.getDeviceInfo(credential);
                            }
                            if (BLEClient.this.reqBuf[0] == BLEClient.CMD_SET_DEVICE_INFO) {
                                BLEClient.this.setDeviceInfo(credential, BLEClient.this.mDeviceInfo);
                            }
                            if (BLEClient.this.reqBuf[0] == BLEClient.CMD_GET_SSIDS) {
                                BLEClient.this.getAccessPoints(credential);
                            }
                            if (BLEClient.this.reqBuf[0] == BLEClient.CMD_SET_CLI_INFO) {
                                BLEClient.this.connectAccessPoint(credential, BLEClient.this.mAccessPoint);
                            }
                            if (waiting != null) {
                                waiting.release();
                            }
                        }
                    });
                }
            });
            dlg.show(fm, "com.mellaro.authenticate");
        }
    };
    /**
     * Payload bytes per write; with the one header byte, each characteristic write carries at most
     * 20 bytes.
     */
    private final int MAX_LE_DATA_SIZE = 19;
    /**
     * Index of the next chunk to send; every request resets it to 0 before its first writeData.
     */
    private int chunkNo = 0;
    private ConnectHotspotTask mConnectHotspotTask = null;

    /**
     * Joins the phone to the device's own access point, named by the device title, either as an
     * open network or as WPA-PSK. It returns the WifiManager.reconnect() result, or false if any
     * step throws.
     */
    private class ConnectHotspotTask extends AsyncTask<DeviceInfo, Void, Boolean> {
        private ConnectHotspotTask() {
        }

        protected Boolean doInBackground(DeviceInfo... info) {
            try {
                DeviceInfo deviceInfo = info[0];
                WifiConfiguration wificonfiguration = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
                wificonfiguration.SSID = String.format("\"%s\"", deviceInfo.title);
                // A null or empty AP password selects key management NONE, meaning an open
                // network.
                if (TextUtils.isEmpty(deviceInfo.apPassword)) {
                    wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wificonfiguration.allowedAuthAlgorithms.clear();
                    wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                } else {
                    wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wificonfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wificonfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wificonfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    // Quoting the key marks it as an ASCII passphrase rather than a hex key.
                    wificonfiguration.preSharedKey = String.format("\"%s\"", deviceInfo.apPassword);
                }
                WifiManager wifiManager = (WifiManager) Setting.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // addNetwork returns a network id, or -1 if the configuration was rejected; that
                // id is passed straight to enableNetwork, and passing true asks the system to
                // disable the other networks.
                int res = wifiManager.addNetwork(wificonfiguration);
                wifiManager.disconnect();
                wifiManager.enableNetwork(res, true);
                return wifiManager.reconnect();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The constructor starts the GATT connection at once, so callbacks can begin arriving before
     * the caller gets the object back.
     */
    public BLEClient(DeviceInfo info, Context context, OnBLEClientListener listener) {
        init(info, context, listener);
    }

    public boolean isConnected() {
        return this.mConnected;
    }

    public void addListener(OnBLEClientListener listener) {
        synchronized (this.mListeners) {
            this.mListeners.add(listener);
        }
    }

    /**
     * Must run before writeData, so a reply that arrives quickly still finds a semaphore to
     * release; otherwise the release is lost and the caller times out.
     */
    private void startWaitingResponse() {
        this.mSemaphore = new Semaphore(0);
    }

    /**
     * Blocks the calling thread for up to timeout seconds. Returns true only if a reply released
     * the semaphore. The finally block clears the semaphore and the busy flag, so a timed-out
     * request does not lock out the next one. Do not call this on the UI thread: the credential
     * dialog is posted there and could not appear until the wait ends.
     */
    private boolean waitResponse(int timeout) {
        try {
            return this.mSemaphore.tryAcquire(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        } finally {
            this.mSemaphore = null;
            this.mSending = false;
        }
    }

    /**
     * Releases whichever request is currently waiting; it does nothing if none is, and swallows
     * exceptions.
     */
    private void finishWaitingResponse() {
        try {
            if (this.mSemaphore != null) {
                this.mSemaphore.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The reply buffer is little-endian, so the getShort calls in the parsers read low byte first;
     * a reassembled reply cannot exceed 4096 bytes.
     */
    private void init(DeviceInfo info, Context context, OnBLEClientListener listener) {
        this.mListeners = new ArrayList<>();
        this.mDeviceInfo = info;
        this.mDevice = (BluetoothDevice) info.info;
        this.mContext = context;
        this.mBuffer = new byte[4096];
        this.mByteBuffer = ByteBuffer.wrap(this.mBuffer);
        this.mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.mAccessPoints = new ArrayList<>();
        if (listener != null) {
            addListener(listener);
        }
        connect();
    }

    /**
     * Every callback with a non-success status is ignored, including a disconnect reported with an
     * error status, so no reconnect follows such a disconnect.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.mConnected = true;
            connectedClient = this;
            // Listeners are not told about the connection here; onServicesDiscovered notifies them
            // once the device characteristic has been found.
            this.mGatt.discoverServices();
        }
        // An unexpected drop triggers an immediate reconnect and then reports false to the
        // listeners.
        if (newState == BluetoothProfile.STATE_DISCONNECTED && !this.mDisconnected) {
            this.mConnected = false;
            connect();
            onConnectionChanged();
        }
    }

    private void onConnectionChanged() {
        synchronized (this.mListeners) {
            // a copy: a listener may disconnect this client, which clears the list
            for (OnBLEClientListener listener : new ArrayList<>(this.mListeners)) {
                listener.onConnectionChanged(this.mConnected);
            }
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Android GATT accepts only one outstanding write, so each completed write sends the next
     * chunk. For example, a 41-byte request has 41/19 = 2 full chunks plus a remainder of 3,
     * giving 3 chunks. After the third completion chunkNo is 3 and the chain stops. The write
     * status is not checked.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        int len = this.reqBuf.length / MAX_LE_DATA_SIZE;
        if (this.reqBuf.length % MAX_LE_DATA_SIZE > 0) {
            len++;
        }
        if (this.chunkNo < len) {
            writeData();
        }
    }

    /**
     * Reassembles a reply from notified chunks and, on the last one, checks its length, dispatches
     * it to a parser and releases the waiting request.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        if (data == null || data.length < 1) {
            return;
        }
        // low bits hold the chunk length, 0x40 marks the first chunk, 0x80 the last
        int len = (data[0] & 255) & ~64 & ~128;
        // The first chunk of a reply resets the buffer, so any half-received earlier reply is
        // dropped.
        if ((data[0] & 64) == 64) {
            ((Buffer) this.mByteBuffer).clear();
        }
        // A length larger than the chunk or than the buffer's remaining space discards everything
        // collected so far, and the request then times out.
        if (len > data.length - 1 || len > this.mByteBuffer.remaining()) {
            ((Buffer) this.mByteBuffer).clear();
            return;
        }
        this.mByteBuffer.put(data, 1, len);
        if ((data[0] & 128) == 128) {
            this.mSending = false;
            byte cmdType = this.mBuffer[0];
            byte cmdVer = this.mBuffer[1];
            // Bytes 2 and 3 give the reply's total length, header included; if it differs from the
            // bytes collected, nothing is parsed or released and the caller times out.
            int totalLen = ByteUtils.bytesToInt16(this.mBuffer, 2);
            if (totalLen == this.mByteBuffer.position()) {
                try {
                    // A five-byte reply whose status byte (index 4) is 2 asks for a credential;
                    // the wait is deliberately not released, so the request stays blocked while
                    // the dialog is open.
                    if (this.mByteBuffer.position() == 5 && this.mBuffer[4] == 2) {
                        showAuthenticationDialog();
                        return;
                    }
                    if (cmdVer == CMD_GET_DEVICE_INFO) {
                        handleDeviceInfo();
                    }
                    // On a status-0 reply to a set-device-info request, the passcode just sent
                    // (copied into mDeviceInfo by setDeviceInfo) is stored as the new credential.
                    if (cmdVer == CMD_SET_DEVICE_INFO && this.mByteBuffer.position() == 5 && this.mBuffer[4] == 0) {
                        Setting.saveCredential(this.mDeviceInfo.name, this.mDeviceInfo.passcode);
                    }
                    if (cmdVer == CMD_GET_SSIDS) {
                        handleSSIDs();
                    }
                    if (cmdVer == CMD_P2P_START) {
                        handleP2PInfo();
                    }
                    // Released after parsing, so the woken caller sees the parsed result. Commands
                    // without a branch above (scan, SSID removal, client info, P2P connect/end)
                    // only release. If a parser throws, nothing is released and the caller times
                    // out.
                    finishWaitingResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Notifications arrive on a Bluetooth binder thread, so the dialog is posted to the activity's
     * root view to run on the UI thread.
     */
    private void showAuthenticationDialog() {
        ((FragmentActivity) Setting.getActivity()).findViewById(android.R.id.content).getRootView().post(this.dlgRunnable);
    }

    /**
     * Sends chunk chunkNo of reqBuf. For a 41-byte request the headers are 0x53 (first, 19 bytes),
     * 0x13 (19 bytes) and 0x83 (last, 3 bytes); an 18-byte request goes as a single chunk with
     * header 0xD2.
     */
    private void writeData() {
        int chunkCount = this.reqBuf.length / MAX_LE_DATA_SIZE;
        if (this.reqBuf.length % MAX_LE_DATA_SIZE > 0) {
            chunkCount++;
        }
        if (this.chunkNo < chunkCount) {
            int len = MAX_LE_DATA_SIZE;
            // When 19 or fewer bytes remain, this is the final chunk and only the remainder is
            // sent.
            if (this.reqBuf.length - (this.chunkNo * MAX_LE_DATA_SIZE) <= MAX_LE_DATA_SIZE) {
                len = this.reqBuf.length - (this.chunkNo * MAX_LE_DATA_SIZE);
            }
            // header byte: chunk length, 0x40 for the first chunk, 0x80 for the last
            byte[] value = new byte[len + 1];
            value[0] = (byte) len;
            if (this.chunkNo == 0) {
                value[0] = (byte) (value[0] | 64);
            }
            if (this.chunkNo + 1 == chunkCount) {
                value[0] = (byte) (value[0] | 128);
            }
            ByteUtils.copyBytes(value, 1, this.reqBuf, this.chunkNo * MAX_LE_DATA_SIZE, len);
            this.mChara.setValue(value);
            this.mChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            this.mGatt.writeCharacteristic(this.mChara);
            // Incremented after the write, so the write callback compares the number of chunks
            // already sent against the total.
            this.chunkNo++;
        }
    }

    /**
     * Parses a device-info reply of at least 10 bytes. Layout: 4 header bytes, status, then the
     * lengths of the server key, title, SSID, passcode and AP password, one unused byte, 2 country
     * bytes and the channel. After these come the variable fields in that order, then a 6-byte
     * BSSID, a 4-byte IPv4 address, a 6-byte AP BSSID and a 4-byte AP IPv4 address.
     */
    private void handleDeviceInfo() {
        if (this.mByteBuffer.position() >= 10) {
            ((Buffer) this.mByteBuffer).clear();
            byte[] countryBytes = new byte[2];
            this.mByteBuffer.get();
            this.mByteBuffer.get();
            this.mByteBuffer.getShort();
            // Skips the status byte at index 4, which the authentication check already examined.
            this.mByteBuffer.get();
            // Kept in a field; it is the key used to process the passcode bytes below.
            this.serverKey = new byte[this.mByteBuffer.get() & 255];
            int titleLen = this.mByteBuffer.get() & 255;
            int ssidLen = this.mByteBuffer.get() & 255;
            int passcodeLen = this.mByteBuffer.get() & 255;
            int apPasswordLen = this.mByteBuffer.get() & 255;
            this.mByteBuffer.get();
            this.mByteBuffer.get(countryBytes);
            int channel = this.mByteBuffer.get() & 255;
            this.mByteBuffer.get(this.serverKey);
            byte[] titleBytes = new byte[titleLen];
            this.mByteBuffer.get(titleBytes);
            byte[] ssidBytes = new byte[ssidLen];
            this.mByteBuffer.get(ssidBytes);
            byte[] passcodeBytes = new byte[passcodeLen];
            this.mByteBuffer.get(passcodeBytes);
            byte[] apPasswordBytes = new byte[apPasswordLen];
            this.mByteBuffer.get(apPasswordBytes);
            byte[] bssidBytes = new byte[6];
            this.mByteBuffer.get(bssidBytes);
            byte[] bipBytes = new byte[4];
            this.mByteBuffer.get(bipBytes);
            byte[] apbssidBytes = new byte[6];
            this.mByteBuffer.get(apbssidBytes);
            byte[] apipBytes = new byte[4];
            this.mByteBuffer.get(apipBytes);
            String bip = "";
            String apip = "";
            try {
                bip = Inet4Address.getByAddress(bipBytes).getHostAddress();
                apip = Inet4Address.getByAddress(apipBytes).getHostAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Formatting a Byte with %02X adds 256 to negative values, so each octet prints as
            // exactly two hex digits.
            String bssid = String.format("%02X:%02X:%02X:%02X:%02X:%02X", bssidBytes[0], bssidBytes[1], bssidBytes[2], bssidBytes[3], bssidBytes[4], bssidBytes[5]);
            String apbssid = String.format("%02X:%02X:%02X:%02X:%02X:%02X", apbssidBytes[0], apbssidBytes[1], apbssidBytes[2], apbssidBytes[3], apbssidBytes[4], apbssidBytes[5]);
            String title = new String(titleBytes, this.UTF8);
            String ssid = new String(ssidBytes, this.UTF8);
            String passcode = "";
            String apPassword = "";
            String countryCode = "";
            if (passcodeLen > 0) {
                // The passcode bytes are passed with the server key to QSKeys.getKey2, which works
                // on the array before it is decoded as UTF-8.
                QSKeys.getKey2(passcodeBytes, this.serverKey);
                passcode = new String(passcodeBytes, this.UTF8);
            }
            if (apPasswordLen > 0) {
                apPassword = new String(apPasswordBytes, this.UTF8);
            }
            // A zero first country byte means no country code, which leaves the field empty.
            if (countryBytes[0] != 0) {
                countryCode = new String(countryBytes, this.UTF8);
            }
            if (!TextUtils.equals(this.mDeviceInfo.title, title)) {
                this.mDeviceInfo.title = title;
            }
            if (!TextUtils.equals(this.mDeviceInfo.ssid, ssid)) {
                this.mDeviceInfo.ssid = ssid;
            }
            // The device counts as bridged whenever it reports a non-empty upstream SSID.
            this.mDeviceInfo.bridged = !TextUtils.isEmpty(ssid);
            // The BSSID becomes the name, which is the key credentials are saved and looked up
            // under.
            this.mDeviceInfo.name = bssid;
            this.mDeviceInfo.bip = bip;
            this.mDeviceInfo.apip = apip;
            this.mDeviceInfo.bssid = bssid;
            this.mDeviceInfo.apbssid = apbssid;
            this.mDeviceInfo.secured = passcodeLen > 0;
            this.mDeviceInfo.passcode = passcode;
            this.mDeviceInfo.apPassword = apPassword;
            this.mDeviceInfo.countryCode = countryCode;
            this.mDeviceInfo.channel = channel;
        }
    }

    /**
     * Parses a P2P start reply: 4 header bytes, then the lengths of the BSSID, SSID and PIN, then
     * those fields. The BSSID string is built from the first six BSSID bytes.
     */
    private void handleP2PInfo() {
        if (this.mByteBuffer.position() > 5) {
            ((Buffer) this.mByteBuffer).clear();
            this.mByteBuffer.get();
            this.mByteBuffer.get();
            this.mByteBuffer.getShort();
            int bssidLen = this.mByteBuffer.get();
            int ssidLen = this.mByteBuffer.get();
            int pinLen = this.mByteBuffer.get();
            byte[] bssidBytes = new byte[bssidLen];
            byte[] ssidBytes = new byte[ssidLen];
            byte[] pinBytes = new byte[pinLen];
            this.mByteBuffer.get(bssidBytes);
            this.mByteBuffer.get(ssidBytes);
            this.mByteBuffer.get(pinBytes);
            this.p2p_bssid = String.format("%02X:%02X:%02X:%02X:%02X:%02X", bssidBytes[0], bssidBytes[1], bssidBytes[2], bssidBytes[3], bssidBytes[4], bssidBytes[5]);
            this.p2p_ssid = new String(ssidBytes, this.UTF8);
            this.p2p_pin = new String(pinBytes, this.UTF8);
        }
    }

    /**
     * Parses an SSID list: 4 header bytes, an unused short, an unsigned 16-bit count, then per
     * entry a 6-byte BSSID, channel, signal, signal level, secured flag, SSID length and SSID. For
     * example, two entries with 4- and 7-byte SSIDs give 8 + 15 + 18 = 41 bytes. Entries are
     * appended to mAccessPoints, which the request cleared.
     */
    private void handleSSIDs() {
        if (this.mByteBuffer.position() > 5) {
            ((Buffer) this.mByteBuffer).clear();
            this.mByteBuffer.get();
            this.mByteBuffer.get();
            this.mByteBuffer.getShort();
            this.mByteBuffer.getShort();
            int ssidCount = this.mByteBuffer.getShort() & 65535;
            // One array is reused for every entry, which is fine because each BSSID is formatted
            // before the next read overwrites it.
            byte[] bssidBytes = new byte[6];
            for (int i = 0; i < ssidCount; i++) {
                AccessPoint ap = new AccessPoint();
                this.mByteBuffer.get(bssidBytes);
                ap.bssid = String.format("%02X:%02X:%02X:%02X:%02X:%02X", bssidBytes[0], bssidBytes[1], bssidBytes[2], bssidBytes[3], bssidBytes[4], bssidBytes[5]);
                ap.channel = this.mByteBuffer.get() & 255;
                ap.signal = this.mByteBuffer.get() & 255;
                ap.signalLevel = this.mByteBuffer.get() & 255;
                int secured = this.mByteBuffer.get();
                ap.secured = secured != 0;
                int ssidLen = this.mByteBuffer.get() & 255;
                byte[] ssidBytes = new byte[ssidLen];
                this.mByteBuffer.get(ssidBytes);
                ap.ssid = new String(ssidBytes, this.UTF8);
                this.mAccessPoints.add(ap);
            }
        }
    }

    /**
     * Scans every characteristic of every service; each match becomes mChara and notifies the
     * listeners, so if several match, the last one wins. The discovery status is not checked.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        byte[] uuidBytes = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(uuidBytes);
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                try {
                    ((Buffer) buf).clear();
                    UUID uuid = chara.getUuid();
                    // ByteBuffer defaults to big-endian, so bytes 2 and 3 are the third and fourth
                    // bytes of the UUID's most significant half.
                    buf.putLong(uuid.getMostSignificantBits());
                    buf.putLong(uuid.getLeastSignificantBits());
                    // the device characteristic is recognised by bytes 2 and 3 of its UUID
                    if (uuidBytes[2] == (byte) -102 && uuidBytes[3] == (byte) -80) {
                        this.mChara = chara;
                        if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            this.mGatt.setCharacteristicNotification(chara, true);
                        }
                        onConnectionChanged();
                    }
                } catch (Exception e) {
                    Log.d("B", e.toString());
                }
            }
        }
    }

    /**
     * Closes any previous GATT client first, so this instance holds only one. autoConnect false
     * makes this a direct connection attempt.
     */
    public void connect() {
        if (this.mGatt != null) {
            this.mGatt.close();
        }
        this.mGatt = this.mDevice.connectGatt(this.mContext, false, this);
    }

    /**
     * Returns mDeviceInfo refreshed by the reply, or null when the characteristic is missing,
     * another request is busy, or no complete reply comes within 5 seconds. Request layout:
     * command, credential length + 16, a 16-byte random nonce, then the credential bytes. The
     * credential bytes go through QSKeys.getKey1 with the nonce before being copied. For example,
     * an 8-byte credential gives 26 bytes with byte 1 = 24, sent as 19 + 7.
     */
    public DeviceInfo getDeviceInfo(String credential) {
        if (this.mChara != null && !this.mSending) {
            this.mDeviceInfo.setInvalid();
            this.mSending = true;
            if (credential == null) {
                credential = "";
            }
            byte[] credentialBytes = credential.getBytes(this.UTF8);
            this.reqBuf = new byte[credentialBytes.length + 18];
            this.reqBuf[0] = CMD_GET_DEVICE_INFO;
            this.reqBuf[1] = (byte) (credentialBytes.length + 16);
            byte[] nonce = ByteUtils.randomBytes(16);
            QSKeys.getKey1(credentialBytes, nonce);
            ByteUtils.copyBytes(this.reqBuf, 2, nonce, 0, 16);
            ByteUtils.copyBytes(this.reqBuf, 18, credentialBytes, 0, credentialBytes.length);
            this.chunkNo = 0;
            startWaitingResponse();
            writeData();
            if (waitResponse(5)) {
                return this.mDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Same frame layout as the device-info request. The reply is not parsed, so the result only
     * says whether a complete reply arrived within 5 seconds.
     */
    private boolean scanNetwork(String credential) {
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        this.reqBuf = new byte[credentialBytes.length + 18];
        this.reqBuf[0] = CMD_SCAN_NETWORK;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        ByteUtils.copyBytes(this.reqBuf, 2, nonce, 0, 16);
        ByteUtils.copyBytes(this.reqBuf, 18, credentialBytes, 0, credentialBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        return waitResponse(5);
    }

    public boolean scanNetwork() {
        // The stored credential is looked up by the device name, so a refreshed name (the BSSID)
        // selects a different stored credential.
        String credential = Setting.getCredential(this.mDeviceInfo.name);
        return scanNetwork(credential);
    }

    public DeviceInfo getDeviceInfo() {
        String credential = Setting.getCredential(this.mDeviceInfo.name);
        return getDeviceInfo(credential);
    }

    public boolean setDeviceInfo(DeviceInfo info) {
        return setDeviceInfo(Setting.getCredential(this.mDeviceInfo.name), info);
    }

    /**
     * Fills defaults into the caller's object (empty strings, the default region, the region's
     * first channel), then copies it into mDeviceInfo for the success branch of the reply parser.
     * The country code must encode to at least two bytes.
     */
    public boolean setDeviceInfo(String credential, DeviceInfo info) {
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        if (info.title == null) {
            info.title = "";
        }
        if (info.passcode == null) {
            info.passcode = "";
        }
        if (info.apPassword == null) {
            info.apPassword = "";
        }
        if (TextUtils.isEmpty(info.countryCode)) {
            info.countryCode = WiFiBandUtils.getDefaultRegion();
        }
        if (info.channel == 0) {
            int[] channels = WiFiBandUtils.getChannels(info.countryCode);
            if (channels != null && channels.length > 0) {
                info.channel = channels[0];
            }
        }
        this.mDeviceInfo.clone(info);
        if (credential == null) {
            credential = "";
        }
        byte[] nonce = ByteUtils.randomBytes(16);
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] titleBytes = info.title.getBytes(this.UTF8);
        byte[] passcodeBytes = info.passcode.getBytes(this.UTF8);
        byte[] apPasswordBytes = info.apPassword.getBytes(this.UTF8);
        QSKeys.getKey1(credentialBytes, nonce);
        QSKeys.getKey3(passcodeBytes, nonce);
        // Layout: command, credential length + 16, title, passcode and AP password lengths, two
        // country bytes, channel, nonce at 8 to 23, credential at 24, then title, passcode and AP
        // password. For example, a 4-byte credential, 6-byte title, 4-byte passcode and 8-byte AP
        // password make 46 bytes, sent as 19 + 19 + 8.
        this.reqBuf = new byte[credentialBytes.length + 24 + titleBytes.length + passcodeBytes.length + apPasswordBytes.length];
        this.reqBuf[0] = CMD_SET_DEVICE_INFO;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        this.reqBuf[2] = (byte) titleBytes.length;
        this.reqBuf[3] = (byte) passcodeBytes.length;
        this.reqBuf[4] = (byte) apPasswordBytes.length;
        byte[] countryBytes = info.countryCode.getBytes(this.UTF8);
        this.reqBuf[5] = countryBytes[0];
        this.reqBuf[6] = countryBytes[1];
        this.reqBuf[7] = (byte) info.channel;
        ByteUtils.copyBytes(this.reqBuf, 8, nonce, 0, 16);
        ByteUtils.copyBytes(this.reqBuf, 24, credentialBytes, 0, credentialBytes.length);
        ByteUtils.copyBytes(this.reqBuf, 24 + credentialBytes.length, titleBytes, 0, titleBytes.length);
        ByteUtils.copyBytes(this.reqBuf, 24 + credentialBytes.length + titleBytes.length, passcodeBytes, 0, passcodeBytes.length);
        ByteUtils.copyBytes(this.reqBuf, 24 + credentialBytes.length + titleBytes.length + passcodeBytes.length, apPasswordBytes, 0, apPasswordBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        return waitResponse(5);
    }

    public void removeListener(OnBLEClientListener listener) {
        synchronized (this.mListeners) {
            this.mListeners.remove(listener);
        }
    }

    /**
     * Returns the client's own list, which every later request clears, so callers that keep
     * results should copy them.
     */
    public List<AccessPoint> getAccessPoints() {
        return getAccessPoints(Setting.getCredential(this.mDeviceInfo.name));
    }

    /**
     * Returns an empty list when busy or not ready; a timeout also yields whatever was parsed,
     * usually nothing, so an empty result cannot be told apart from an empty scan.
     */
    public List<AccessPoint> getAccessPoints(String credential) {
        this.mAccessPoints.clear();
        if (this.mChara == null || this.mSending) {
            return this.mAccessPoints;
        }
        this.mSending = true;
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        this.mAccessPoints.clear();
        this.reqBuf = new byte[credentialBytes.length + 18];
        this.reqBuf[0] = CMD_GET_SSIDS;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        ByteUtils.copyBytes(this.reqBuf, 2, nonce, 0, nonce.length);
        ByteUtils.copyBytes(this.reqBuf, 18, credentialBytes, 0, credentialBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        waitResponse(5);
        return this.mAccessPoints;
    }

    /**
     * mAccessPoint is kept so the credential dialog can retry this request. Layout: command,
     * credential length + 16, a BSSID length of 6, SSID length, password length, nonce at 5 to 20,
     * credential at 21, then the 6-byte BSSID, SSID and password. Open networks always send an
     * empty password.
     */
    public boolean connectAccessPoint(String credential, AccessPoint ap) {
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        this.mAccessPoint = ap;
        if (ap.ssid == null) {
            ap.ssid = "";
        }
        if (!ap.secured || ap.password == null) {
            ap.password = "";
        }
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        byte[] bssid = Utils.textToBssid(ap.bssid);
        byte[] ssidBytes = ap.ssid.getBytes(this.UTF8);
        byte[] passwordBytes = ap.password.getBytes(this.UTF8);
        this.mAccessPoints.clear();
        this.reqBuf = new byte[credentialBytes.length + 27 + ssidBytes.length + passwordBytes.length];
        this.reqBuf[0] = CMD_SET_CLI_INFO;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        this.reqBuf[2] = 6;
        this.reqBuf[3] = (byte) ssidBytes.length;
        this.reqBuf[4] = (byte) passwordBytes.length;
        ByteUtils.copyBytes(this.reqBuf, 5, nonce, 0, nonce.length);
        ByteUtils.copyBytes(this.reqBuf, 21, credentialBytes, 0, credentialBytes.length);
        ByteUtils.copyBytes(this.reqBuf, credentialBytes.length + 21, bssid, 0, bssid.length);
        ByteUtils.copyBytes(this.reqBuf, credentialBytes.length + 27, ssidBytes, 0, ssidBytes.length);
        ByteUtils.copyBytes(this.reqBuf, credentialBytes.length + 27 + ssidBytes.length, passwordBytes, 0, passwordBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        return waitResponse(5);
    }

    public boolean connectAccessPoint(AccessPoint ap) {
        return connectAccessPoint(Setting.getCredential(this.mDeviceInfo.name), ap);
    }

    /**
     * Listeners are dropped first, so none of them hear this disconnect. The flag stops the
     * automatic reconnect, and the 2-second sleep blocks the caller.
     */
    public void disconnect() {
        synchronized (this.mListeners) {
            this.mListeners.clear();
        }
        try {
            if (this.mGatt != null) {
                this.mDisconnected = true;
                this.mGatt.disconnect();
                this.mGatt.close();
            }
            Utils.sleep(2000);
        } catch (Exception e) {
        }
        this.mGatt = null;
        this.mChara = null;
        connectedClient = null;
    }

    /**
     * Affects only the instance recorded at its last successful connection; nothing happens if
     * none is recorded.
     */
    public static void close() {
        if (connectedClient != null) {
            connectedClient.disconnect();
        }
    }

    /**
     * Layout: command, credential length + 16, a BSSID length of 6, SSID length, nonce at 4 to 19,
     * credential at 20, then the 6-byte BSSID and the SSID, so 26 + credential + SSID bytes in
     * all.
     */
    public boolean removeAccessPoint(String credential, AccessPoint ap) {
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        this.mAccessPoint = ap;
        if (ap.ssid == null) {
            ap.ssid = "";
        }
        if (ap.bssid == null) {
            ap.bssid = "";
        }
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        byte[] ssidBytes = ap.ssid.getBytes(this.UTF8);
        this.mAccessPoints.clear();
        this.reqBuf = new byte[credentialBytes.length + 26 + ssidBytes.length];
        this.reqBuf[0] = CMD_REMOVE_SSID;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        this.reqBuf[2] = 6;
        this.reqBuf[3] = (byte) ssidBytes.length;
        ByteUtils.copyBytes(this.reqBuf, 4, nonce, 0, nonce.length);
        ByteUtils.copyBytes(this.reqBuf, 20, credentialBytes, 0, credentialBytes.length);
        byte[] bssid = Utils.textToBssid(ap.bssid);
        ByteUtils.copyBytes(this.reqBuf, credentialBytes.length + 20, bssid, 0, bssid.length);
        ByteUtils.copyBytes(this.reqBuf, credentialBytes.length + 26, ssidBytes, 0, ssidBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        return waitResponse(5);
    }

    public boolean removeAccessPoint(AccessPoint ap) {
        return removeAccessPoint(Setting.getCredential(this.mDeviceInfo.name), ap);
    }

    /**
     * The P2P fields are cleared even when the request is refused. This request waits up to 30
     * seconds, and success also requires that handleP2PInfo produced a BSSID.
     */
    public boolean startWiFiDirect(String credential) {
        this.p2p_pin = null;
        this.p2p_ssid = null;
        this.p2p_bssid = null;
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        this.reqBuf = new byte[credentialBytes.length + 18];
        this.reqBuf[0] = CMD_P2P_START;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        ByteUtils.copyBytes(this.reqBuf, 2, nonce, 0, nonce.length);
        ByteUtils.copyBytes(this.reqBuf, 18, credentialBytes, 0, credentialBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        if (!waitResponse(30)) {
            return false;
        }
        return !TextUtils.isEmpty(this.p2p_bssid);
    }

    public boolean startWiFiDirect() {
        return startWiFiDirect(Setting.getCredential(this.mDeviceInfo.name));
    }

    /**
     * Same plain frame as the device-info request; the reply is not parsed, so the result only
     * reports whether a complete reply arrived within 5 seconds.
     */
    public boolean connectWiFiDirect(String credential) {
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        this.reqBuf = new byte[credentialBytes.length + 18];
        this.reqBuf[0] = CMD_P2P_CONNECT;
        this.reqBuf[1] = (byte) (credentialBytes.length + 16);
        ByteUtils.copyBytes(this.reqBuf, 2, nonce, 0, nonce.length);
        ByteUtils.copyBytes(this.reqBuf, 18, credentialBytes, 0, credentialBytes.length);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        return waitResponse(5);
    }

    public boolean connectWiFiDirect() {
        return connectWiFiDirect(Setting.getCredential(this.mDeviceInfo.name));
    }

    /**
     * Adds one trailing byte, 1 for success and 0 otherwise, counted in byte 1; for example, an
     * 8-byte credential gives 27 bytes with byte 1 = 25.
     */
    public boolean finishWiFiDirect(String credential, boolean success) {
        if (this.mChara == null || this.mSending) {
            return false;
        }
        this.mSending = true;
        if (credential == null) {
            credential = "";
        }
        byte[] credentialBytes = credential.getBytes(this.UTF8);
        byte[] nonce = ByteUtils.randomBytes(16);
        QSKeys.getKey1(credentialBytes, nonce);
        this.reqBuf = new byte[credentialBytes.length + 19];
        this.reqBuf[0] = CMD_P2P_END;
        this.reqBuf[1] = (byte) (credentialBytes.length + 17);
        ByteUtils.copyBytes(this.reqBuf, 2, nonce, 0, nonce.length);
        ByteUtils.copyBytes(this.reqBuf, 18, credentialBytes, 0, credentialBytes.length);
        this.reqBuf[this.reqBuf.length - 1] = (byte) (success ? 1 : 0);
        this.chunkNo = 0;
        startWaitingResponse();
        writeData();
        return waitResponse(5);
    }

    public boolean finishWiFiDirect(boolean success) {
        return finishWiFiDirect(Setting.getCredential(this.mDeviceInfo.name), success);
    }
}
