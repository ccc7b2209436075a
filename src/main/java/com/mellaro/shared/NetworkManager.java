/*
 * Connects the phone to a device's Wi-Fi access point using details read over Bluetooth LE.
 * showNetworks lists devices, and choosing one opens a progress dialog and starts a BLEClient that
 * reports back through onConnectionChanged. On a successful BLE link, a ConnectHotspotTask reads
 * the SSID, BSSID and password from the client in the background, requests the network and
 * registers it with WifiManager. Its onPostExecute then closes the BLE link and the dialog on the
 * UI thread, and shows an error if the join failed. The dialog, BLE client and fragment manager
 * are shared fields, so showNetworks must run before any callback.
 */
package com.mellaro.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.DirectBroadcastReceiver;
import com.mellaro.shared.configuration.OnBLEClientListener;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.WiFiDirectDialog;

import java.util.concurrent.Semaphore;

public class NetworkManager implements OnBLEClientListener {
    /**
     * Progress dialog shown while connecting; created when a device is picked and dismissed on
     * both the failure and completion paths.
     */
    private WiFiDirectDialog mWifiDlg = null;
    /**
     * BLE link to the picked device; created in onDeviceSelected, read by the background task,
     * then disconnected and cleared when the attempt ends.
     */
    private BLEClient bleClient = null;

    private ConnectHotspotTask mConnectHotspotTask = null;
    /**
     * Kept from showNetworks so the error dialogs raised later in callbacks have a host.
     */
    private FragmentManager mFragmentManager = null;

    @Override
    public void onConnectionChanged(boolean connected) {
        // A successful BLE connection hands off to the hotspot task on the thread pool. A failed
        // one ends the attempt here by closing the dialog and the client and reporting a Bluetooth
        // error.
        if (connected) {
            mConnectHotspotTask = new ConnectHotspotTask();
            mConnectHotspotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mWifiDlg.dismiss();
            bleClient.disconnect();
            bleClient = null;
            MessageDialog.dialogErrorMessage(R.string.failed_to_connect_bluetooth, R.string.connect_network)
                    .show(mFragmentManager, "connect_network");
        }
    }

    /**
     * Runs the Wi-Fi join off the UI thread and hands true or false to onPostExecute. Device
     * details come from bleClient, not from the execute arguments.
     */
    private class ConnectHotspotTask extends AsyncTask<DeviceInfo, Void, Boolean> {
        /**
         * Set only by the network callback's onAvailable; returned when the WifiManager step does
         * not produce its own result.
         */
        private boolean connected = false;

        @Override
        protected Boolean doInBackground(DeviceInfo... deviceInfos) {
            try {
                DeviceInfo device = bleClient.getDeviceInfo();
                WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration takes a text SSID in double quotes, so a title of Cam becomes
                // "Cam" with the quote marks included.
                conf.SSID = String.format("\"%s\"", device.title);
                conf.BSSID = device.apbssid;
                conf.status = WifiConfiguration.Status.ENABLED;
                if (!TextUtils.isEmpty(device.apPassword)) {
                    conf.preSharedKey = String.format("\"%s\"", device.apPassword);
                }
                WifiManager wm = (WifiManager) Setting.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The network is requested through ConnectivityManager with a WifiNetworkSpecifier
                // only when Utils.supportOsVersion(40) is true. The WifiManager registration below
                // runs in both cases.
                if (Utils.supportOsVersion(40)) {
                    ConnectivityManager manager = (ConnectivityManager) Setting.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A malformed apbssid makes fromString throw, and the catch below turns that
                    // into the value of connected, which is still false.
                    MacAddress deviceMac = MacAddress.fromString(device.apbssid);
                    WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
                    builder.setBssid(deviceMac).build();
                    if (!TextUtils.isEmpty(device.apPassword)) {
                        builder.setWpa2Passphrase(device.apPassword).build();
                    }
                    // Matches only Wi-Fi networks that fit the specifier, which is keyed on the
                    // access point's BSSID and, when there is one, its WPA2 passphrase.
                    NetworkRequest nr = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                            .setNetworkSpecifier(builder.build()).build();
                    // released by the callback once the request is resolved
                    final Semaphore sem = new Semaphore(0);
                    manager.requestNetwork(nr, new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            connected = true;
                            manager.bindProcessToNetwork(network);
                            sem.release();
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            sem.release();
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            sem.release();
                        }
                    });
                    // Blocks this background thread until one of the three callbacks releases the
                    // permit. Only onAvailable sets connected, so a lost or unavailable network
                    // leaves it false. A 3000 ms pause follows.
                    sem.acquire();
                    Utils.sleep(3000);
                }
                // An open access point gets no key management and broad protocol and cipher sets.
                // A password selects WPA-PSK over RSN with CCMP and the quoted passphrase.
                if (TextUtils.isEmpty(device.apPassword)) {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedAuthAlgorithms.clear();
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                } else {
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.preSharedKey = String.format("\"%s\"", device.apPassword);
                }

                // addNetwork returns -1 on failure. In that case control falls to the final
                // return, so the result is whatever onAvailable recorded.
                int id = wm.addNetwork(conf);
                if (id > -1) {
                    wm.disconnect();
                    boolean ret = wm.enableNetwork(id, true);
                    // The value reported is the one from reconnect(), which replaces the
                    // enableNetwork value.
                    ret =  wm.reconnect();

                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return connected;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            // Runs on the UI thread whatever the result: the BLE link and the dialog are released
            // first, and only a false result adds the hotspot error.
            mConnectHotspotTask = null;
            bleClient.disconnect();
            bleClient = null;
            mWifiDlg.dismiss();
            mWifiDlg = null;
            if (!ret) {
                MessageDialog.dialogErrorMessage(R.string.failed_to_connect_hotspot, R.string.connect_network)
                        .show(mFragmentManager, "connect_network");
            }
        }
    }

    /**
     * fragmentManager is kept so the later error dialogs can be shown. Picking a device opens the
     * progress dialog and starts the BLE connect; the result arrives in onConnectionChanged.
     */
    public void showNetworks(FragmentManager fragmentManager) {
        DirectBroadcastReceiver.DefaultBroadcastReceiver().CheckPermissions();
        mFragmentManager = fragmentManager;
        DeviceListDialog dlgDeviceList = new DeviceListDialog();
        dlgDeviceList.bleOnly = true;
        dlgDeviceList.setSelectDeviceListener(new DeviceListDialog.OnDeviceListDialogSelectDeviceListener() {
            @Override
            public void onDeviceSelected(DeviceInfo peer) {
                mWifiDlg = new WiFiDirectDialog();
                mWifiDlg.show(fragmentManager, "Connect Hotspot");

                // Passing this manager as the listener routes the BLE outcome to
                // onConnectionChanged.
                bleClient = new BLEClient(peer, Setting.getActivity(), NetworkManager.this);
                bleClient.connect();
            }
        });
        dlgDeviceList.show(Setting.getActivity(), false);
    }
}
