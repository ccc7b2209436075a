/*
 * Mutable record of one device's names, network addresses, access-point details, passwords,
 * battery and version. Identity is the name alone, because compareTo, equals and hashCode all go
 * by name. clone and setInvalid update fields under this object's lock, and setInvalid returns the
 * object to a placeholder state that isValid rejects. save and load write and read the same
 * currentDevice.* preference keys.
 */
package com.mellaro.shared.configuration;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mellaro.shared.Utils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

public class DeviceInfo implements Comparable<DeviceInfo> {
    public String name;
    public String title;
    public String host;

    public String ssid;
    public String apssid;
    public String bssid;
    public String apbssid;

    public String ip;
    public String apip;
    public String bip;
    public String model;
    public String countryCode;
    public String passcode;
    public String apPassword;

    public long timestamp;
    public int battery;
    public int channel;
    public Object info;
    public boolean secured;
    public boolean bridged;
    public Version version;

    public int apiLevel;

    /**
     * The constructor's placeholder ip is non-empty, so a fresh instance fails only because name
     * and title are empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(this.title) && !TextUtils.isEmpty(this.ip);
    }

    public DeviceInfo() {
        this.name = "";
        this.title = "";
        this.ip = "127.1.1.1";
        this.version = new Version();
    }

    /**
     * Copies every field except info from the source, locking only this object. The conditional
     * copies of name, title, host and model end the same as plain assignment. ip alone is kept
     * when the source's ip is empty, so a blank incoming address never erases a known one. version
     * is shared by reference.
     */
    public void clone(DeviceInfo deviceInfo) {
        synchronized (this) {
            if (!TextUtils.equals(this.name, deviceInfo.name)) {
                this.name = deviceInfo.name;
            }
            if (!TextUtils.equals(this.title, deviceInfo.title)) {
                this.title = deviceInfo.title;
            }
            if (!TextUtils.equals(this.host, deviceInfo.host)) {
                this.host = deviceInfo.host;
            }
            if(!TextUtils.isEmpty(deviceInfo.ip)){
                this.ip=deviceInfo.ip;
            }
            if(!TextUtils.equals(this.model,deviceInfo.model)){
                this.model=deviceInfo.model;
            }
            this.bip=deviceInfo.bip;
            this.version=deviceInfo.version;
            this.battery=deviceInfo.battery;
            this.apiLevel=deviceInfo.apiLevel;
            this.timestamp=deviceInfo.timestamp;
            this.countryCode=deviceInfo.countryCode;
            this.channel=deviceInfo.channel;
            this.passcode=deviceInfo.passcode;
            this.apPassword=deviceInfo.apPassword;

            this.apbssid=deviceInfo.apbssid;
            this.apssid=deviceInfo.apssid;
            this.ssid=deviceInfo.ssid;
            this.apip=deviceInfo.apip;
            this.bssid=deviceInfo.bssid;
            this.secured=deviceInfo.secured;
            this.bridged=deviceInfo.bridged;
        }
    }
    /**
     * Empties name and title so isValid turns false, and resets the three addresses. SSIDs,
     * passwords and the other fields keep their values.
     */
    public void setInvalid(){
        synchronized (this){
            this.name="";
            this.title="";
            this.ip="127.1.1.1";
            this.bip="127.1.1.1";
            this.apip="127.0.0.1";
            this.secured=false;
            this.bridged=false;
        }
    }
    /**
     * Compares the argument's name with this one, so the order is reversed and sorting puts names
     * in descending order, for example "b" before "a". A null name on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(DeviceInfo deviceInfo) {
        return deviceInfo.name.compareTo(name);
    }

    /**
     * Two DeviceInfo objects are equal when their names match, which agrees with hashCode, since
     * it also hashes only name.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceInfo) {
            return ((DeviceInfo) obj).compareTo(this) == 0;
        } else return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Chooses which of this device's addresses shares a subnet with a local IPv4 address.
     * Bluetooth devices get an empty string, and so does a device with no match.
     */
    public String getConnectivityIP(Context context) {
        if (this.info instanceof BluetoothDevice) {
            return "";
        }
        if(!TextUtils.isEmpty("")){
            return this.bip;
        }
        String result="";
        for (InetAddress inetAddress : QSCtl.getNetworkInterfaceAddresses()) {

            if (inetAddress instanceof Inet6Address) {

            } else {
                String localIP = inetAddress.getHostAddress();
                int last = localIP.lastIndexOf(".");
                String pre=localIP;
                if(last>-1){
                    pre=localIP.substring(0,last+1);
                }
                if(!TextUtils.isEmpty(this.ip) && this.ip.startsWith(pre)){
                    result=this.ip;
                }

                // apip is checked after ip, so apip wins when both match. The first interface with
                // any match ends the search.
                if(!TextUtils.isEmpty(this.apip) && this.apip.startsWith(pre)){
                    result=this.apip;
                }
                if(!TextUtils.isEmpty(result)){
                    break;
                }

            }
        }
        try {
            Utils.getWiFiAddress(context).toString().substring(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only stages values on the editor, so the caller must apply or commit it. timestamp, battery,
     * channel, apiLevel, version and info are not stored, and load leaves them unchanged.
     */
    public void save(SharedPreferences.Editor edit) {
        edit.putString("currentDevice.name", name);
        edit.putString("currentDevice.title", title);
        edit.putString("currentDevice.host", host);

        edit.putString("currentDevice.bssid", bssid);
        edit.putString("currentDevice.ssid", ssid);
        edit.putString("currentDevice.ip", ip);

        edit.putString("currentDevice.apbssid", apbssid);
        edit.putString("currentDevice.apssid", apssid);
        edit.putString("currentDevice.apip", apip);
        edit.putString("currentDevice.passcode", passcode);
        edit.putString("currentDevice.apPassword", apPassword);
        edit.putString("currentDevice.bip", bip);

        edit.putString("currentDevice.model", model);
        edit.putString("currentDevice.countryCode", countryCode);

        edit.putBoolean("currentDevice.secured", secured);
        edit.putBoolean("currentDevice.bridged", bridged);
    }

    public void load(SharedPreferences prefs) {
        name=prefs.getString("currentDevice.name", "");
        title=prefs.getString("currentDevice.title", "");
        host=prefs.getString("currentDevice.host", "");

        bssid=prefs.getString("currentDevice.bssid", "");
        ssid=prefs.getString("currentDevice.ssid", "");
        ip=prefs.getString("currentDevice.ip", "127.1.1.1");

        apbssid=prefs.getString("currentDevice.apbssid", "");
        apssid=prefs.getString("currentDevice.apssid", "");
        apip=prefs.getString("currentDevice.apip", "127.1.1.1");
        passcode=prefs.getString("currentDevice.passcode", "");
        apPassword=prefs.getString("currentDevice.apPassword", "");
        bip=prefs.getString("currentDevice.bip", "127.1.1.1");

        model=prefs.getString("currentDevice.model", "");
        countryCode=prefs.getString("currentDevice.countryCode", "");
        secured=prefs.getBoolean("currentDevice.secured", false);
        bridged=prefs.getBoolean("currentDevice.bridged", false);
    }
}
