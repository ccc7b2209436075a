/*
 * Finds devices on the local Wi-Fi network and sends them single-line text commands, keeping the
 * device list and the current device in Setting.instance(). Discovery runs on a ScanThread started
 * by scan(): each pass holds a multicast lock while native searchDevices runs, merges parsed
 * replies into the shared list by lowercased id, drops entries unseen for two minutes and picks a
 * current device, while listeners hear of progress through messages posted to a main-looper
 * Handler. Command methods build a key from a fresh 16-byte salt and a passcode, open a
 * NativeSocket to PORT, send one line and read one line back. A reply of rc="2" shows a passcode
 * dialog on the main thread and blocks the caller on a semaphore until it is answered, then
 * retries with the entered passcode, so command methods must run off the main thread. Every loop
 * over the shared device list holds the list's monitor, and the listener list is guarded by the
 * singleton's monitor.
 */
package com.mellaro.shared.configuration;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.QSKeys;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton created by the first instance() call; the private constructor keeps other code from
 * making a second one, so the Handler, the listener list, the scanning flag and the authentication
 * state exist once.
 */
public class QSCtl {
    private static final String TAG = "QSCtl";
    private static QSCtl _instance = null;

    /**
     * TCP port used by aquireSocket for every command; discovery passes PORT + 4, that is 32469,
     * to the native search as its local port.
     */
    private static final int PORT = 32465;

    /**
     * While false, each MSG_SCAN_ENDED starts another scan, so discovery repeats until other code
     * sets this to true.
     */
    public boolean deviceConnected = false;
    /**
     * While true, ScanThread.run skips its scan loop entirely and only posts the started and ended
     * messages.
     */
    public boolean speedTest = false;

    /**
     * Bound to the main looper, so listener callbacks run on the main thread no matter which
     * thread posted the message.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case MSG_SCAN_STARTED:
                    // Same monitor as addListener and removeListener, so the listener list cannot
                    // change while it is being walked.
                    synchronized(_instance){
                        for(IDeviceDetectedListener listener: listeners){
                            listener.startDetectingDevice();
                        }
                    }
                    break;
                case MSG_SCAN_ENDED:
                    synchronized(_instance){
                        for(IDeviceDetectedListener listener: listeners){
                            listener.endDetectingDevice();
                        }
                    }

                    // scanning was cleared before MSG_SCAN_ENDED was posted, so this scan() call
                    // is accepted and starts a new ScanThread rather than returning false.
                    if(!deviceConnected){
                        scan();
                    }

                    break;
                case MSG_SCAN_DEVICE_STATE_CHANGED:
                    synchronized(_instance){
                        for(IDeviceDetectedListener listener: listeners){
                            listener.deviceStateChanged((DeviceInfo)msg.obj);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * These codes only pick the case in handleMessage; the values themselves carry no meaning.
     */
    private static final int MSG_SCAN_STARTED = 256;
    private static final int MSG_SCAN_ENDED = 257;
    private static final int MSG_SCAN_DEVICE_STATE_CHANGED = 258;


    /**
     * Clears the saved device list when the phone's Wi-Fi subnet differs from the first saved
     * device's, then takes a multicast lock so Wi-Fi delivers multicast datagrams to the app; any
     * exception ends the thread silently.
     */
    private class ReceiveThread extends Thread{
        public void run(){
            Context context = null;

            try {
                //
                // enable getting multi-cast datagrams
                //
                context = Setting.getApplication().getApplicationContext();
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wm == null)
                    return;

                // Entries from another subnet would point at unreachable addresses, so the whole
                // list is dropped when the first entry's prefix does not match.
                List<DeviceInfo> devices = Setting.instance().devices;
                synchronized(devices) {
                    if (devices.size() > 0) {
                        DeviceInfo deviceInfoCur = devices.get(0);
                        int ipWifiCur = wm.getConnectionInfo().getIpAddress();
                        String strWifiCur = deviceInfoCur.ip.substring(0, deviceInfoCur.ip.lastIndexOf("."));
                        String strAddress = Inet4Address.getByAddress(intToIPAddress(ipWifiCur)).getHostAddress();
                        strAddress = strAddress.substring(0, strAddress.lastIndexOf("."));
                        if (!TextUtils.equals(strWifiCur, strAddress)) {
                            devices.clear();
                        }
                    }
                }

                WifiManager.MulticastLock lock = wm.createMulticastLock("mul_lock");
                lock.setReferenceCounted(true);
                lock.acquire();
            }
            catch ( Exception ex ) {

            }

        }
    }

    /**
     * WifiInfo.getIpAddress packs the first octet into the lowest byte, so this unpacks low byte
     * first: 0x0501A8C0 becomes {0xC0, 0xA8, 0x01, 0x05}, which is 192.168.1.5.
     */
    public byte[] intToIPAddress(int ipAddress) {
        return new byte[]{
                (byte) (ipAddress >>> 0),
                (byte) (ipAddress >>> 8),
                (byte) (ipAddress >>> 16),
                (byte) (ipAddress >>> 24)};
    }

    /**
     * Runs discovery passes about once a second until a valid current device exists or speedTest
     * is set, then clears scanning and reports the end.
     */
    private class ScanThread extends Thread {
        /**
         * Waits at most 50 on the socket for a single datagram; a timeout throws, is caught, and
         * yields false, so true means only that an "mds=" reply was parsed and merged.
         */
        private boolean receiveFromSocket(MulticastSocket multicastSocket){
            boolean valid = false;
            byte[] bytesBuffer = new byte[1024];
            DatagramPacket packetReceive = new DatagramPacket(bytesBuffer, 1024);

            packetReceive.setLength(1024);

            try {
                multicastSocket.setSoTimeout(50);

                multicastSocket.receive(packetReceive);

                Log.d(TAG, "receive end");

                String reply = new String(packetReceive.getData(), packetReceive.getOffset(), packetReceive.getLength());

                String ip = packetReceive.getAddress().getHostAddress();
                Log.d(TAG, ip);
                if (reply.startsWith("mds=")) {
                    // Matches key="value" pairs separated by whitespace or ending the text: group
                    // 2 is the key, group 4 the value, which must be non-empty and quote-free. For
                    // id="ab12" model="x" the loop sees "id"/"ab12" then "model"/"x"; a pair like
                    // id="" never matches, so that field keeps its "" default.
                    Pattern p = Pattern.compile("((mds|id|model|kernel|bridged|secured|version|host)\\=)(\")([^\"]+?)(\")(\\s+|$)");
                    Matcher m = p.matcher(reply);
                    String name = "";
                    String model = "";
                    String version = "";
                    String id = "";

                    boolean secured = false;
                    boolean bridged = false;

                    while (m.find()) {
                        // groupCount is fixed by the pattern at six groups, so each match reaches
                        // the key checks.
                        if (m.groupCount() > 5) {
                            String paramName = m.group(2);
                            String v = m.group(4);

                            if (paramName.equalsIgnoreCase("mds"))
                                name = Utils.decodeString(v);

                            if (paramName.equalsIgnoreCase("id")) {
                                if (!TextUtils.isEmpty(v)) {
                                    // Ids are stored lowercased, and list entries are matched on
                                    // name against this id, so the same device reported in
                                    // different letter case maps to one entry.
                                    id = v.toLowerCase();
                                } else {
                                    id = v;
                                }
                            }

                            if (paramName.equalsIgnoreCase("model"))
                                model = v;

                            if (paramName.equalsIgnoreCase("bridged"))
                                bridged = TextUtils.equals(v, "1");

                            if (paramName.equalsIgnoreCase("secured"))
                                secured = TextUtils.equals(v, "1");

                            if (paramName.equalsIgnoreCase("kernel")) {

                            }

                            if (paramName.equalsIgnoreCase("version"))
                                version = v;
                        }
                    }

                    boolean exist = false;

                    List<DeviceInfo> devices = Setting.instance().devices;
                    synchronized(devices) {
                        for (DeviceInfo device : devices) {
                            // List entries are keyed by name, which holds the id from the reply,
                            // not by ip; an ip change therefore updates an entry rather than
                            // adding a second one.
                            if (!TextUtils.equals(device.name, id))
                                continue;

                            exist = true;

                            if (!TextUtils.equals(device.ip, ip)) {
                                device.ip = ip;
                                device.host = "http://" + ip + ":8080/";

                                // When the entry that moved is the current device, it is copied
                                // into currentDevice again so the current ip and host follow the
                                // move.
                                if (TextUtils.equals(device.name, Setting.instance().currentDevice.name))
                                    QSCtl.this.setDefaultDeviceInfo(device);
                            }

                            if (!TextUtils.equals(device.title, name))
                                device.title = name;

                            device.timestamp = System.currentTimeMillis();

                            break;
                        }
                    }

                    // A new device becomes current only if no valid current device exists yet;
                    // otherwise it is just listed.
                    if (!exist) {
                        DeviceInfo device = new DeviceInfo();
                        device.ip = ip;
                        device.name = id;
                        device.apiLevel = 0;
                        device.model = model;
                        device.secured = secured;
                        device.bridged = bridged;
                        device.version = Version.version(version);
                        device.host = "http://" + ip + ":8080/";
                        device.title = name;
                        device.timestamp = System.currentTimeMillis();

                        Setting.instance().devices.add(device);

                        if ( !Setting.instance().currentDevice.isValid() )
                            setDefaultDeviceInfo(device);
                    }

                    valid = true;
                }

                return valid;
            }
            catch ( Exception  ex ) {

            }

            return valid;
        }

        private int getWiFiAddress(WifiManager wm){
            WifiInfo wi = wm.getConnectionInfo();

            return wi.getIpAddress();
        }

        /**
         * Returns one int per address from getNetworkInterfaceAddresses, in the same order, each
         * built by Utils.bytesToInt from the four address bytes.
         */
        private int[] getWiFiAddresses(){
            List < InetAddress > listInet = getNetworkInterfaceAddresses();
            int[] arrayInet = new int[listInet.size()];

            for(int i = 0; i < listInet.size(); i ++)
                arrayInet[i] = Utils.bytesToInt(listInet.get(i).getAddress(), 0);

            return arrayInet;
        }

        /**
         * The same DeviceInfo object goes into msg.obj, so listeners on the main thread see any
         * later changes the scan thread makes to it.
         */
        private void notifyDeviceInfo(DeviceInfo deviceInfo){
            Message msg = new Message();

            msg.what = MSG_SCAN_DEVICE_STATE_CHANGED;
            msg.obj = deviceInfo;

            uiHandler.sendMessage(msg);
        }

        /**
         * Parses a discovery reply from the sender address given as an int and merges it into the
         * shared list like receiveFromSocket, but also records the ip and apip values and notifies
         * listeners for both updated and new entries.
         */
        private void echoFromDevice(String reply, int senderIp){
            if (reply.startsWith("mds=")) {
                String ip = Utils.intToIPString(senderIp);

                // Same key="value" grammar as in receiveFromSocket. Alternatives are tried at each
                // position from the left, so in "apip=" the match starting at 'a' takes apip
                // before the shorter ip could match inside it.
                Pattern p = Pattern.compile("((mds|id|model|kernel|version|host|bridged|secured|ip|apip)\\=)(\")([^\"]+?)(\")(\\s+|$)");
                Matcher m = p.matcher(reply);
                String name = "";
                String model = "";
                String version = "";
                String id = "";
                String bip = "";
                String apip = "";

                boolean secured = false;
                boolean bridged = false;

                while (m.find()) {
                    if (m.groupCount() > 5) {
                        String paramName = m.group(2);
                        String v = m.group(4);

                        if (paramName.equalsIgnoreCase("mds"))
                            name = Utils.decodeString(v);

                        if (paramName.equalsIgnoreCase("id")) {
                            if (!TextUtils.isEmpty(v)) {
                                id = v.toLowerCase();
                            } else {
                                id = v;
                            }
                        }

                        if (paramName.equalsIgnoreCase("model")) {
                            model = v;
                        }

                        if (paramName.equalsIgnoreCase("secured")) {
                            secured = TextUtils.equals(v, "1");
                        }

                        if (paramName.equalsIgnoreCase("bridged")) {
                            bridged = TextUtils.equals(v, "1");
                        }

                        if (paramName.equalsIgnoreCase("ip")) {
                            bip = v;
                        }
                        if (paramName.equalsIgnoreCase("apip")) {
                            apip = v;
                        }

                        if (paramName.equalsIgnoreCase("version")) {
                            version = v;
                        }
                    }
                }

                boolean exist = false;

                List<DeviceInfo> devices = Setting.instance().devices;
                synchronized(devices) {
                    for (DeviceInfo device : devices) {
                        if (!TextUtils.equals(device.name, id))
                            continue;

                        exist = true;

                        if (!TextUtils.equals(device.ip, ip)) {
                            device.ip = ip;
                            device.host = "http://" + ip + ":8080/";

                            if (TextUtils.equals(device.name, Setting.instance().currentDevice.name))
                                QSCtl.this.setDefaultDeviceInfo(device);
                        }

                        if (!TextUtils.equals(device.title, name))
                            device.title = name;

                        if (!TextUtils.equals(device.bip, bip))
                            device.bip = bip;

                        // These inequality checks only skip writes that would store the same
                        // value; the result matches an unconditional assignment.
                        if (device.bridged != bridged)
                            device.bridged = bridged;

                        if (device.secured != secured)
                            device.secured = secured;

                        device.timestamp = System.currentTimeMillis();

                        notifyDeviceInfo(device);

                        break;
                    }

                    if (!exist) {
                        DeviceInfo device = new DeviceInfo();
                        device.ip = ip;
                        device.bip = bip;
                        device.apip = apip;
                        device.name = id;
                        device.apiLevel = 0;
                        device.model = model;
                        device.bridged = bridged;
                        device.secured = secured;
                        device.version = Version.version(version);
                        device.host = "http://" + ip + ":8080/";
                        device.title = name;
                        device.timestamp = System.currentTimeMillis();

                        Setting.instance().devices.add(device);

                        String adr = ip.substring(0, ip.lastIndexOf("."));
                        String wifi = Setting.instance().currentDevice.ip;
                        wifi = wifi.substring(0, wifi.lastIndexOf("."));

                        if (!TextUtils.equals(adr, wifi))
                            setDefaultDeviceInfo(device);

                        notifyDeviceInfo(device);
                    }
                }
            }
        }

        /**
         * Sets the current ip before asking the device, because a failed query calls
         * setDefaultDeviceInfo(null), which removes list entries by the current ip and therefore
         * removes those at this address.
         */
        private boolean retriveDeviceInfo(String strDeviceIP) {
            Setting.instance().currentDevice.ip = strDeviceIP;

            // An empty passcode is sent first; a device answering rc="2" makes getDeviceInfo
            // prompt for a passcode and block this scan thread until the dialog is answered.
            DeviceInfo deviceInfo = getDeviceInfo(strDeviceIP, "");
            List<DeviceInfo> devices = Setting.instance().devices;
            if ( deviceInfo != null ) {
                synchronized(devices) {
                    // contains relies on DeviceInfo's equals, so whether a repeated query adds a
                    // duplicate depends on how that class compares entries.
                    if (!Setting.instance().devices.contains(deviceInfo)) {
                        Setting.instance().devices.add(deviceInfo);
                    }
                }

                setDefaultDeviceInfo(deviceInfo);
                notifyDeviceInfo(deviceInfo);

                return true;
            }
            else{
                setDefaultDeviceInfo(null);
                return false;
            }
        }

        /**
         * Each pass takes its timestamp before searching, so entries refreshed during the search
         * have timestamps after tsCur and survive the age check below.
         */
        private void scan() {
            long tsCur = System.currentTimeMillis();
            String strDeviceIP = "";

            if(!TextUtils.isEmpty(strDeviceIP)){
                if ( !Setting.instance().currentDevice.isValid()) {
                    if ( retriveDeviceInfo(strDeviceIP) ) {
                        return;
                    }
                }
                else
                    return;
            }
            else{
                WifiManager.MulticastLock lock = null;
                try {
                    Context context = Setting.getApplication().getApplicationContext();
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wm == null)
                        return;

                    List<DeviceInfo> devices = Setting.instance().devices;

                    // Same subnet check as ReceiveThread: entries saved on another network are
                    // discarded before searching.
                    synchronized (devices) {
                        if (devices.size() > 0) {
                            DeviceInfo deviceInfoCur = devices.get(0);
                            int ipWifiCur = wm.getConnectionInfo().getIpAddress();
                            String strWifiCur = deviceInfoCur.ip.substring(0, deviceInfoCur.ip.lastIndexOf("."));
                            String strAddress = Inet4Address.getByAddress(intToIPAddress(ipWifiCur)).getHostAddress();
                            strAddress = strAddress.substring(0, strAddress.lastIndexOf("."));
                            if (!TextUtils.equals(strWifiCur, strAddress)) {
                                devices.clear();
                            }
                        }
                    }

                    lock = wm.createMulticastLock("mul_lock");
                    lock.setReferenceCounted(true);
                    lock.acquire();

                    // The timezone argument is the raw UTC offset in whole hours, truncated by
                    // integer division: +5:30 is 19800000 ms, giving 5, and -5:00 gives -5.
                    searchDevices(this,
                            PORT + 4,
                            TimeZone.getDefault().getRawOffset() / 3600 / 1000,
                            wm);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (lock != null)
                        lock.release();
                }
            }

            List<DeviceInfo> listRemove = new ArrayList<>();

            List<DeviceInfo> devices = Setting.instance().devices;
            DeviceInfo deviceInfoCur = Setting.instance().currentDevice;

            synchronized(devices){
                for(DeviceInfo deviceInfo: devices){
                    // Entries last seen more than 120000 ms, two minutes, before this pass began
                    // are collected and removed after the loop, since removing while iterating
                    // would throw ConcurrentModificationException.
                    if(tsCur - deviceInfo.timestamp > 120000){
                        listRemove.add(deviceInfo);
                    }

                    if(TextUtils.equals(deviceInfo.name, deviceInfoCur.name)) {
                        // currentDevice is refreshed from the list entry sharing its name, so it
                        // picks up any changes the search made to that entry.
                        deviceInfoCur.clone(deviceInfo);
                    }
                }

                devices.removeAll(listRemove);
            }



            // When the current device has not been seen for two minutes it falls back to the first
            // listed device; with an empty list a valid current device is invalidated, which also
            // removes list entries at its ip.
            if (tsCur - deviceInfoCur.timestamp > 120000) {
                synchronized(devices){
                    if (devices.size() > 0) {
                        setDefaultDeviceInfo(devices.get(0));
                    } else {
                        if ( deviceInfoCur.isValid()) {
                            setDefaultDeviceInfo(null);
                        }
                    }
                }
            }
        }

        public void run(){
            uiHandler.sendEmptyMessage(MSG_SCAN_STARTED);

            // speedTest is read on each loop turn, so setting it stops further passes after the
            // current one finishes.
            while(!speedTest){
                scan();
                if ( Setting.instance().currentDevice.isValid())
                    break;
                Utils.sleep(1000);

            }

            // Cleared before MSG_SCAN_ENDED is posted so that the handler's rescan call is not
            // rejected as a scan still in progress.
            scanning = false;

            uiHandler.sendEmptyMessage(MSG_SCAN_ENDED);
        }
    }

    /**
     * Collects IPv4 addresses of non-loopback interfaces, skipping loopback and link-local
     * addresses. An exception ends the walk and returns what was gathered so far, possibly an
     * empty list.
     */
    public static List< InetAddress > getNetworkInterfaceAddresses(){
        List < InetAddress > list = new ArrayList<>();

        try {
            Enumeration < NetworkInterface > enumNet = NetworkInterface.getNetworkInterfaces();

            while(enumNet.hasMoreElements()){
                NetworkInterface ni = enumNet.nextElement();

                if(ni.isLoopback())
                    continue;

                List < InterfaceAddress > listInterfaces = ni.getInterfaceAddresses();

                for(InterfaceAddress interfaceAddress: listInterfaces){
                    if(interfaceAddress.getAddress().isLoopbackAddress())
                        continue;
                    if(interfaceAddress.getAddress().isLinkLocalAddress())
                        continue;
                    if(interfaceAddress.getAddress() instanceof Inet4Address){
                        list.add(interfaceAddress.getAddress());
                    }
                }
            }
        }
        catch(Exception ex){

        }

        return list;
    }

    /**
     * Reports true when any collected IPv4 address has first three octets 76, 54 and 32; these are
     * all below 128, so Java's signed bytes compare to them directly.
     */
    public static boolean isWiFiDirectEnabled(){
        boolean isP2P = false;

        for(InetAddress inet: getNetworkInterfaceAddresses()){
            byte[] bytes = inet.getAddress();

            if(bytes == null){
                continue;
            }

            if(bytes[0] == 76){
                if(bytes[1] == 54 && bytes[2] == 32){
                    isP2P = true;
                    break;
                }
            }
        }

        return isP2P;
    }

    public static boolean isDeviceToHost(){
        boolean isP2P = false;

        for(InetAddress inet: getNetworkInterfaceAddresses()){
            byte[] bytes = inet.getAddress();

            if(bytes == null){
                continue;
            }

            // Java bytes are signed, so 192, 168 and 172 must be cast: (byte)192 is -64, and
            // bytes[0] == 192 without the cast could never be true.
            if(bytes[0] == (byte)192){
                if(bytes[1] == (byte)168 && bytes[2] == (byte)172){
                    isP2P = true;
                    break;
                }
            }
        }

        return isP2P;
    }

    /**
     * Guards against two scan threads: set by scan() and cleared only at the end of
     * ScanThread.run.
     */
    private boolean scanning = false;

    public boolean isScanning(){
        return scanning;
    }

    /**
     * Returns false without doing anything while a scan is running; otherwise starts a new
     * ScanThread and returns true.
     */
    public boolean scan(){
        if(scanning)
            return false;

        scanning = true;

        scanThread = new ScanThread();
        scanThread.start();

        return true;
    }

    public void addListener(IDeviceDetectedListener listener){
        synchronized(_instance){
            listeners.add(listener);
        }
    }

    public void removeListener(IDeviceDetectedListener listener){
        synchronized(_instance){
            listeners.remove(listener);
        }
    }

    private ScanThread scanThread;

    /**
     * Creates the singleton on the first call; later calls return the same object.
     */
    public static QSCtl instance(){
        if(_instance == null){
            _instance = new QSCtl();
        }
        return _instance;
    }

    private QSCtl(){
    }

    /**
     * With a device, records its ip as lastIp and copies it into currentDevice. With null, first
     * removes every list entry whose ip equals the current ip, then marks the current device
     * invalid; the removal must come first because it reads currentDevice.ip.
     */
    public void setDefaultDeviceInfo(DeviceInfo deviceInfo){
        if(deviceInfo != null){
            Setting.instance().lastIp = deviceInfo.ip;
            Setting.instance().currentDevice.clone(deviceInfo);
        }
        else{
            List<DeviceInfo> devices = Setting.instance().devices;
            List<DeviceInfo> removedDevices = new ArrayList<>();

            synchronized(devices) {
                for (DeviceInfo device : devices) {
                    if (TextUtils.equals(device.ip, Setting.instance().currentDevice.ip)) {
                        removedDevices.add(device);
                    }
                }

                devices.removeAll(removedDevices);
            }

            Setting.instance().currentDevice.setInvalid();
        }
    }

    /**
     * Uses the credential saved under the current device's name and sends to the current device's
     * ip.
     */
    public boolean saveDeviceInfo(DeviceInfo deviceInfo) {
        String passcode = Setting.getCredential(Setting.instance().currentDevice.name);
        return saveDeviceInfo(Setting.instance().currentDevice.ip, passcode, deviceInfo);
    }

    private boolean mAuthConfirmed = false;
    private String mDevicePasscode = "";

    /**
     * Sends the device's title, passcode, network password, country and channel; returns true only
     * on rc="0", after saving the new passcode under deviceInfo.name. Unlike scanNetwork, a null
     * passcode is not replaced, so getBytes throws and the catch returns false; a null title or
     * apPassword ends the same way.
     */
    public boolean saveDeviceInfo(String ip, String passcode, DeviceInfo deviceInfo) {
        try {
            byte[] salt = ByteUtils.randomBytes(16);
            byte[] bytesPass = passcode.getBytes(UTF8);

            QSKeys.getKey1(bytesPass, salt);

            // The salt's hex comes first, then the hex of the passcode bytes after getKey1,
            // matching the salt-then-passcode layout getDeviceInfo reads back from its key value.
            String password = ByteUtils.bytesToHex(salt) + ByteUtils.bytesToHex(bytesPass);

            NativeSocket nsk = aquireSocket(ip);
            if (nsk == null)
                return false;

            if (deviceInfo.passcode == null)
                deviceInfo.passcode = "";

            byte[] bytesDeviceAuth = deviceInfo.passcode.getBytes(UTF8);

            QSKeys.getKey3(bytesDeviceAuth, salt);

            String strDeviceAuth = ByteUtils.bytesToHex(bytesDeviceAuth);

            // Title and network password are sent as hex, which keeps quotes and spaces out of the
            // quoted values the device splits on.
            String request = String.format(
                    "set device_info key=\"%s\" name=\"%s\" device_passcode=\"%s\" network_password=\"%s\" country=\"%s\" channel=\"%d\"",
                    password,
                    ByteUtils.bytesToHex(deviceInfo.title.getBytes(UTF8)),
                    strDeviceAuth,
                    ByteUtils.bytesToHex(deviceInfo.apPassword.getBytes(UTF8)),
                    deviceInfo.countryCode,
                    deviceInfo.channel
            );

            String response = sendCommand(nsk, request);

            // The socket is closed before the reply is examined because a retry opens its own
            // connection through aquireSocket.
            nsk.close();

            // get rc
            if ( response.startsWith("rc=\"") ) {

                // Authorization required
                if ( response.startsWith("rc=\"2\"") ) {
                    mAuthConfirmed = false;

                    // A fresh zero-permit semaphore per prompt; acquire below blocks until the
                    // dialog's confirm or cancel releases it once.
                    semAuth = new Semaphore(0);

                    showAuthenticationDialog();

                    // The dialog is posted to the main thread, so calling this from the main
                    // thread would block the very thread that must show the dialog and release the
                    // permit.
                    semAuth.acquire();

                    semAuth = null;

                    if ( mAuthConfirmed ) {
                        // onConfirm has already saved the entered passcode under the current
                        // device name; the retry repeats with each new passcode for as long as the
                        // device keeps answering rc="2" and the user confirms.
                        return saveDeviceInfo(ip, mDevicePasscode,deviceInfo);
                    }
                }

                if ( response.startsWith("rc=\"0\"") ) {
                    Setting.saveCredential(deviceInfo.name, deviceInfo.passcode);
                    return true;
                }
            }

        } catch (Exception ex) {
        }

        return false;
    }

    public void scanNetwork(){
        String passcode = Setting.getCredential(Setting.instance().currentDevice.name);
        scanNetwork(Setting.instance().currentDevice.ip, passcode);
    }

    /**
     * A null passcode is sent as an empty one. Returns false on no connection, an empty reply, a
     * reply not starting with rc=" or an exception; a confirmed passcode after rc="2" returns the
     * retry's result.
     */
    public boolean scanNetwork(String ip, String passcode) {
        try{
            if(passcode == null){
                passcode = "";
            }

            byte[] salt = ByteUtils.randomBytes(16);
            byte[] bytesPass = passcode.getBytes(UTF8);

            QSKeys.getKey1(bytesPass, salt);

            String password = ByteUtils.bytesToHex(salt) + ByteUtils.bytesToHex(bytesPass);

            NativeSocket nsk = aquireSocket(ip);
            if (nsk == null)
                return false;

            String response = sendCommand(nsk, "scan_network key=\"" + password + "\"");

            nsk.close();

            if(TextUtils.isEmpty(response))
                return false;

            if(response.startsWith("rc=\"")){
                if(response.startsWith("rc=\"2\"")){
                    mAuthConfirmed = false;

                    semAuth = new Semaphore(0);

                    showAuthenticationDialog();

                    semAuth.acquire();

                    semAuth = null;

                    if(mAuthConfirmed){
                        return scanNetwork(ip, mDevicePasscode);
                    }
                }

                return true;
            }
        }
        catch(Exception ex){

        }

        return false;
    }

    /**
     * Shared by every command method, so only one authentication prompt can be waited on at a
     * time.
     */
    private Semaphore semAuth = null;

    /**
     * Runs on the main thread via View.post. Each callback sets mDevicePasscode and mAuthConfirmed
     * before release, and the semaphore's release and acquire make those writes visible to the
     * waiting command thread.
     */
    private Runnable dlgRunnable = new Runnable(){
        public void run(){
            FragmentActivity activity = (FragmentActivity)Setting.getActivity();
            FragmentManager fm = activity.getSupportFragmentManager();
            SingleInputDialog dialog = new SingleInputDialog();
            dialog.title = UiUtils.getString(activity, R.string.authorization);
            dialog.secured = true;
            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener(){
                public void onCancel(MessageDialog dlg){
                    mDevicePasscode = "";
                    mAuthConfirmed = false;
                    semAuth.release();
                }

                public void onConfirm(MessageDialog dlg, Object data){
                    mDevicePasscode = (String)data;

                    // The confirmed passcode is stored under the current device's name, which is
                    // where the no-argument command methods look it up next time.
                    Setting.saveCredential(Setting.instance().currentDevice.name, mDevicePasscode);

                    mAuthConfirmed = true;
                    semAuth.release();
                }
            });

            dialog.show(fm, "com.mellaro.authenticate");
        }
    };

    /**
     * Posting to the content view's root hands the dialog work to the main thread;
     * Setting.getActivity() must return a FragmentActivity or the cast throws.
     */
    private void showAuthenticationDialog(){
        FragmentActivity activity = (FragmentActivity)Setting.getActivity();
        activity.findViewById(android.R.id.content).getRootView().post(dlgRunnable);
    }

    /**
     * Resolves the dotted ip, packs its four bytes into an int with ByteUtils.bytesToInt and
     * connects to PORT with a 2000 timeout. A connect result of 1 closes the socket and returns
     * null, as does any exception; a returned socket belongs to the caller, who must close it.
     */
    private NativeSocket aquireSocket(String ip) {
        NativeSocket nsk = null;
        try {
            nsk = new NativeSocket();

            // code for IP address is in network order.
            Inet4Address destInetAddress = (Inet4Address) Inet4Address.getByName(ip);
            byte[] ipAddress = destInetAddress.getAddress();

            int destinationIP = ByteUtils.bytesToInt(ipAddress, 0);

            if ( nsk.connect(destinationIP, PORT, 2000) == 1 ) {
                nsk.close();
                return null;
            }

            return nsk;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends one newline-terminated command, then reads the reply one byte per call until a newline
     * arrives or read returns a negative value. The buffer doubles whenever full, 8192 to 16384
     * and so on, so long replies are not cut off. The final byte read is dropped, which is the
     * newline when the loop ended on one.
     */
    private String sendCommand(NativeSocket nsk, String command) throws Exception{
        if(!command.endsWith("\n"))
            command += "\n";

        // Write timeout is 5000 and each single-byte read allows 10000, so a silent device holds
        // the caller for up to that long per byte.
        nsk.write(command.getBytes("utf-8"), 5000);

        byte[] bytes = new byte[8192];
        int len = 0;

        while(true){
            if(len == bytes.length)
                bytes = Arrays.copyOf(bytes, len * 2);
            int read = nsk.read(bytes, len, 1, 10000);
            if(read < 0)
                break;

            len += read;
            if(bytes[len - 1] == '\n')
                break;
        }

        return new String(bytes, 0, len - 1, "utf-8");
    }

    private static Charset UTF8 = Charset.forName("UTF-8");

    public List<AccessPoint> getAPList(){
        String passcode = Setting.getCredential(Setting.instance().currentDevice.name);

        return getAPList(Setting.instance().currentDevice.ip, passcode);
    }

    /**
     * Returns null on no connection, an empty reply, any reply starting with rc=" that is not
     * retried, or any exception; otherwise the parsed access points sorted by AccessPoint's own
     * ordering.
     */
    public List<AccessPoint> getAPList(String ip, String passcode) {
        NativeSocket nsk = null;

        try {
            if(passcode == null){
                passcode = "";
            }

            byte[] salt = ByteUtils.randomBytes(16);
            byte[] bytesPass = passcode.getBytes(UTF8);

            QSKeys.getKey1(bytesPass, salt);

            String password = ByteUtils.bytesToHex(salt) + ByteUtils.bytesToHex(bytesPass);

            nsk = aquireSocket(ip);
            if(nsk == null)
                return null;

            String response = sendCommand(nsk, "get wlan_ap_list key=\"" + password + "\"");

            nsk.close();

            if(TextUtils.isEmpty(response))
                return null;

            if(response.startsWith("rc=\"")){
                if(response.startsWith("rc=\"2\"")){
                    mAuthConfirmed = false;

                    semAuth = new Semaphore(0);

                    showAuthenticationDialog();

                    semAuth.acquire();

                    semAuth = null;

                    if(mAuthConfirmed){
                        return getAPList(ip, mDevicePasscode);
                    }
                }

                return null;
            }

            // Each record needs its six fields in this fixed order; ssid and bssid may be empty,
            // the other four must not be. ssid arrives as hex and is decoded as UTF-8 bytes.
            Pattern p = Pattern.compile("ssid=\"(.*?)\"\\s+bssid=\"(.*?)\"\\s+secured=\"(.+?)\"\\s+signal=\"(.+?)\"\\s+signal_level=\"(.+?)\"\\s+channel=\"(.+?)\"");
            Matcher m = p.matcher(response);
            List<AccessPoint> aps = new ArrayList<AccessPoint>();

            while(m.find()){
                if(m.groupCount() < 6)
                    continue;

                AccessPoint ap = new AccessPoint();

                byte[] bytes = ByteUtils.hexToBytes(m.group(1));
                String v = new String(bytes, UTF8);

                ap.ssid = v;
                ap.bssid = m.group(2);

                ap.secured = TextUtils.equals(m.group(3), "1");
                // A non-numeric signal, signal_level or channel makes parseInt throw, and the
                // catch turns the whole result into null rather than skipping that record.
                ap.signal = Integer.parseInt(m.group(4));
                ap.signalLevel = Integer.parseInt(m.group(5));
                ap.channel = Integer.parseInt(m.group(6));

                aps.add(ap);
            }

            Collections.sort(aps);

            return aps;
        }
        catch(Exception ex){
        }

        return null;
    }

    public boolean removeAccessPoint(AccessPoint ap){
        String passcode = Setting.getCredential(Setting.instance().currentDevice.name);
        return removeAccessPoint(Setting.instance().currentDevice.ip, passcode, ap);
    }

    /**
     * Null bssid and ssid on the passed AccessPoint are replaced by "" in place, so the caller
     * sees the change. Returns true only on rc="0"; a null passcode throws and returns false.
     */
    public boolean removeAccessPoint(String ip, String passcode, AccessPoint ap) {
        NativeSocket nsk = null;

        try {
            byte[] salt = ByteUtils.randomBytes(16);
            byte[] bytesPass = passcode.getBytes(UTF8);

            QSKeys.getKey1(bytesPass, salt);

            String sPassword = ByteUtils.bytesToHex(salt) + ByteUtils.bytesToHex(bytesPass);

            nsk = aquireSocket(ip);
            if (nsk == null)
                return false;

            if(ap.bssid == null)
                ap.bssid = "";
            if(ap.ssid == null)
                ap.ssid = "";

            String sCommand = "remove_access_point key=\"" + sPassword + "\"" +
                            " bssid=\"" + ap.bssid + "\"" +
                            " ssid=\"" + ByteUtils.bytesToHex(ap.ssid.getBytes(UTF8)) + "\" ";

            String response = sendCommand(nsk, sCommand);

            nsk.close();

            // get rc
            if ( response.startsWith("rc=\"") ) {

                // Authorization required
                if ( response.startsWith("rc=\"2\"") ) {
                    mAuthConfirmed = false;

                    semAuth = new Semaphore(0);

                    showAuthenticationDialog();

                    semAuth.acquire();

                    semAuth = null;

                    if ( mAuthConfirmed ) {
                        return removeAccessPoint(ip, mDevicePasscode,ap);
                    }
                }

                if ( response.startsWith("rc=\"0\"") ) {
                    return true;
                }
            }

        } catch (Exception ex) {
        }

        return false;
    }

    public boolean connectAccessPoint(AccessPoint ap) {
        String passcode = Setting.getCredential(Setting.instance().currentDevice.name);
        return connectAccessPoint(Setting.instance().currentDevice.ip, passcode, ap);
    }

    public boolean connectAccessPoint(String ip, String passcode, AccessPoint ap) {
        try {
            byte[] salt = ByteUtils.randomBytes(16);
            byte[] bytesPass = passcode.getBytes(UTF8);

            QSKeys.getKey1(bytesPass, salt);

            String sPassword = ByteUtils.bytesToHex(salt) + ByteUtils.bytesToHex(bytesPass);

            // A null or empty bssid is sent as 00:00:00:00:00:00, and nulls in ssid and password
            // become "" on the caller's AccessPoint.
            if (TextUtils.isEmpty(ap.bssid))
                ap.bssid = "00:00:00:00:00:00";
            if (ap.ssid == null)
                ap.ssid = "";
            if (ap.password == null)
                ap.password = "";

            String sCommand;

            // For an unsecured access point the password field is always sent empty, whatever
            // ap.password holds.
            if (ap.secured) {
                sCommand = "set access_point key=\"" + sPassword + "\"" +
                        " ssid=\"" + ByteUtils.bytesToHex(ap.ssid.getBytes(UTF8)) + "\"" +
                        " bssid=\"" + ap.bssid + "\"" +
                        " password=\"" + ByteUtils.bytesToHex(ap.password.getBytes(UTF8)) + "\"";
            } else {
                sCommand = "set access_point key=\"" + sPassword + "\"" +
                        " ssid=\"" + ByteUtils.bytesToHex(ap.ssid.getBytes(UTF8)) + "\"" +
                        " bssid=\"" + ap.bssid + "\"" +
                        " password=\"\"";
            }

            NativeSocket nsk = aquireSocket(ip);
            if (nsk == null)
                return false;

            String response = sendCommand(nsk, sCommand);

            nsk.close();

            // get rc
            if (response.startsWith("rc=\"")) {

                // Authorization required
                if (response.startsWith("rc=\"2\"")) {
                    mAuthConfirmed = false;

                    semAuth = new Semaphore(0);

                    showAuthenticationDialog();

                    semAuth.acquire();

                    semAuth = null;

                    if (mAuthConfirmed) {
                        return connectAccessPoint(ip, mDevicePasscode, ap);
                    }
                }

                if (response.startsWith("rc=\"0\"")) {
                    return true;
                }
            }
        }
        catch(Exception ex){
        }

        return false;
    }

    public DeviceInfo getDeviceInfo(){
        String passcode = Setting.getCredential(Setting.instance().currentDevice.name);
        return getDeviceInfo(Setting.instance().currentDevice.ip, passcode);
    }

    /**
     * Opens the socket before building the key, so an unreachable device returns null without any
     * key work. Returns the parsed DeviceInfo on rc="0", retries after a confirmed passcode on
     * rc="2", and returns null for any other rc, for no rc at all, or on an exception.
     */
    public DeviceInfo getDeviceInfo(String ip, String passcode) {
        NativeSocket nsk = null;

        try{
            nsk = aquireSocket(ip);
            if(nsk == null)
                return null;

            if(passcode == null){
                passcode = "";
            }

            byte[] salt = ByteUtils.randomBytes(16);
            byte[] bytesPass = passcode.getBytes(UTF8);

            QSKeys.getKey1(bytesPass, salt);

            String password = ByteUtils.bytesToHex(salt) + ByteUtils.bytesToHex(bytesPass);

            String response = sendCommand(nsk, "get device_info key=\"" + password + "\"");

            nsk.close();

            if(TextUtils.isEmpty(response))
                return null;

            // Same key="value" grammar as discovery. Left-to-right matching lets apbssid, bssid
            // and apip claim their text before ssid or ip can match inside them; a key sent with
            // an empty value does not match, leaving that field unset.
            Pattern p = Pattern.compile("((rc|id|key|name|bssid|ssid|ip|apbssid|apip|country|channel|network_password|version)\\=)(\")([^\"]+?)(\")(\\s+|$)");
            Matcher m = p.matcher(response);
            String rc = "";
            byte[] key = null;
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.ip = ip;

            while(m.find()){
                if(m.groupCount() < 5)
                    continue;

                String paramName = m.group(2);
                String v = m.group(4);

                if(TextUtils.equals("rc", paramName))
                    rc = v;

                if(TextUtils.equals("id", paramName))
                    deviceInfo.name = v.toLowerCase();

                if(TextUtils.equals("key", paramName))
                    key = ByteUtils.hexToBytes(v);

                if(TextUtils.equals("name", paramName))
                    deviceInfo.title = new String(ByteUtils.hexToBytes(v));

                if(TextUtils.equals("bssid", paramName))
                    deviceInfo.bssid = v;

                if(TextUtils.equals("ssid", paramName)){
                    deviceInfo.ssid = new String(ByteUtils.hexToBytes(v));
                    // The pattern never matches an empty value, so bridged becomes true whenever
                    // an ssid pair appears and stays at its default otherwise.
                    deviceInfo.bridged = !TextUtils.isEmpty(v);
                }

                if(TextUtils.equals("ip", paramName))
                    deviceInfo.bip = v;

                if(TextUtils.equals("apbssid", paramName))
                    deviceInfo.apbssid = v;

                if(TextUtils.equals("apip", paramName))
                    deviceInfo.apip = v;

                // A non-numeric channel makes parseInt throw, which the catch turns into a null
                // result.
                if(TextUtils.equals("channel", paramName))
                    deviceInfo.channel = Integer.parseInt(v);

                if(TextUtils.equals("country", paramName))
                    deviceInfo.countryCode = v;

                if(TextUtils.equals("network_password", paramName))
                    deviceInfo.apPassword = new String(ByteUtils.hexToBytes(v));

                if(TextUtils.equals("version", paramName))
                    deviceInfo.version = Version.version(v);
            }

            if(TextUtils.equals(rc, "0")){
                // The passcode defaults to empty and is recovered only when the key holds more
                // than the 16 salt bytes: a 20-byte key yields a 4-byte passcode from offsets 16
                // to 19, decoded with the salt from offsets 0 to 15.
                deviceInfo.passcode = "";

                // key holds a 16-byte salt followed by the encoded passcode
                if(key != null && key.length > 16){
                    byte[] pw = new byte[key.length - 16];

                    ByteUtils.copyBytes(pw, 0, key, 16, key.length - 16);

                    byte[] salts = new byte[16];

                    ByteUtils.copyBytes(salts, 0, key, 0, 16);

                    QSKeys.getKey2(pw, salts);

                    deviceInfo.passcode = new String(pw, UTF8);
                }

                return deviceInfo;
            }
            else if(TextUtils.equals(rc, "2")){
                mAuthConfirmed = false;

                semAuth = new Semaphore(0);

                showAuthenticationDialog();

                semAuth.acquire();

                semAuth = null;

                if(mAuthConfirmed){
                    return getDeviceInfo(ip, mDevicePasscode);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Queries one device by ip with the credential saved under its name. When it answers, the list
     * entry with the same name gets the new ip, host, title and timestamp; a device absent from
     * the list only becomes current when no valid current device exists. Its ip leaves
     * _connectionList once the query has returned, whatever the outcome.
     */
    private class CheckConnectionRunnable implements Runnable{
        private DeviceInfo deviceInfo;

        public CheckConnectionRunnable(DeviceInfo deviceInfo){
            this.deviceInfo = deviceInfo;
        }

        public void run(){
            String passcode = Setting.getCredential(this.deviceInfo.name);

            DeviceInfo deviceInfo = getDeviceInfo(this.deviceInfo.ip, passcode);
            if(deviceInfo != null) {
                List < DeviceInfo > devices = Setting.instance().devices;
                boolean blnExist = false;

                synchronized (devices) {
                    for (DeviceInfo device : devices) {
                        if (!TextUtils.equals(device.name, deviceInfo.name))
                            continue;

                        blnExist = true;

                        if (!TextUtils.equals(device.ip, deviceInfo.ip)) {
                            device.ip = deviceInfo.ip;
                            device.host = "http://" + deviceInfo.ip + ":8080/";

                            if (TextUtils.equals(device.name, Setting.instance().currentDevice.name))
                                QSCtl.this.setDefaultDeviceInfo(device);
                        }

                        if (!TextUtils.equals(device.title, deviceInfo.title))
                            device.title = deviceInfo.title;

                        device.timestamp = System.currentTimeMillis();

                        break;
                    }
                }

                if (!blnExist) {
                    if(!Setting.instance().currentDevice.isValid()){
                        QSCtl.this.setDefaultDeviceInfo(deviceInfo);
                    }
                }
            }

            synchronized(_connectionList){
                _connectionList.remove(this.deviceInfo.ip);
            }
        }
    }

    /**
     * IPs with a connectivity check in flight, used so that repeated checkConnectivity calls for
     * one ip start only one thread; guarded by its own monitor.
     */
    private List<String> _connectionList = new ArrayList<>();

    /**
     * Returns early when a check for this ip is already running or the ip is already in the device
     * list; otherwise records the ip and starts CheckConnectionRunnable.
     */
    public void checkConnectivity(DeviceInfo deviceInfo){
        boolean blnConnectChecking = false;
        synchronized(_connectionList){
            blnConnectChecking = _connectionList.contains(deviceInfo.ip);
        }

        if(blnConnectChecking)
            return;

        List<DeviceInfo> devices = Setting.instance().devices;
        boolean blnExist = false;

        synchronized(devices) {
            for (DeviceInfo device : devices) {
                if (!TextUtils.equals(deviceInfo.ip, device.ip))
                    continue;

                blnExist = true;

                break;
            }
        }

        if(blnExist)
            return;

        synchronized(_connectionList){
            _connectionList.add(deviceInfo.ip);
        }

        // The check runs on its own thread because getDeviceInfo blocks on the socket and possibly
        // on the passcode dialog.
        CheckConnectionRunnable runnable = new CheckConnectionRunnable(deviceInfo);
        (new Thread(runnable)).start();
    }

    // Native Functions
    private static native void searchDevices(Object scanThread, int localPort, int timezone, Object wifiManager);

    // Listeners
    private List<IDeviceDetectedListener> listeners = new ArrayList<>();
}
