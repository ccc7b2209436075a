/*
 * Shows a dialog that lists detectable devices and reports the one the user taps. A caller starts
 * it with show(Activity, boolean), which seeds the list from Setting's saved devices unless
 * bleOnly is set, checks Wi-Fi and permissions, and displays the fragment only when those checks
 * pass. While resumed, the dialog registers with QSCtl for discovery and, unless in simple UI mode
 * or forced, runs a low-latency BLE scan whose matching advertisements become DeviceInfo entries.
 * Both sources go through updateDevice, which merges into the shared _devices list under its lock
 * and refreshes the adapter on the UI thread. Tapping a row hands the device to the select
 * listener and dismisses the dialog, while cancelling notifies the dismiss listener.
 */
package com.mellaro.shared.dialog;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceListDialog extends DialogFragment implements IDeviceDetectedListener {
    /**
     * Request code passed to startActivityForResult when Bluetooth is off; this class does not
     * handle the result.
     */
    public static final int REQUEST_ENABLE_BT = 1023;
    /**
     * Request code used for every permission request in this class, including the Bluetooth, Wi-Fi
     * and network ones, not only location.
     */
    public static final int REQUEST_LOCATION_ENABLE_CODE = 1305;

    /**
     * When true, updateDevice drops any entry whose info is not a BluetoothDevice, and show skips
     * seeding from the saved devices.
     */
    public boolean bleOnly = false;
    /**
     * Set by show. When true, onResume skips BLE scanning, and scan shows the dialog right after
     * the Wi-Fi checks without the location or Bluetooth permission checks.
     */
    public boolean force = false;
    /**
     * Shared between the UI thread and discovery callbacks, and updateDevice writes to it while
     * holding its monitor. Adapter row p maps to index p / 2.
     */
    private List<DeviceInfo> _devices = new ArrayList<>();
    private DeviceAdapter _adapter;
    /**
     * Set only by startBLE; stopBLEScanning clears it, so a second stop does nothing.
     */
    private BluetoothAdapter bleAdapter;
    /**
     * Kept so that stopScan receives the same callback instance that startScan was given.
     */
    private ScanCallback bleScanCallback;
    /**
     * Set by show(Activity, boolean), and startBLE and scan dereference it, so show must run
     * before the fragment resumes.
     */
    private Activity activity;
    public interface OnDeviceListDialogSelectDeviceListener {
        void onDeviceSelected(DeviceInfo deviceInfo);
    }

    public interface OnDeviceListDialogDismissedListener {
        void deviceListDialogDismissed();
    }

    /**
     * Shows each device as a row, with a separator row between consecutive devices.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A separator row sits between consecutive devices, so 3 devices give 5 rows (D, S, D,
            // S, D). The empty case returns 0 instead of -1.
            if (_devices.size() > 0) {
                return _devices.size() * 2 - 1;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // A separator row maps to the device before it; for example, position 3 maps to index
            // 1.
            return _devices.get(position / 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // Separators sit at odd positions and device rows at even positions.
            if ((position % 2) > 0) {
                result = LayoutInflater.from(getContext())
                        .inflate(R.layout.dialog_device_list_item_separater, null);
            } else {
                result = LayoutInflater.from(getContext())
                        .inflate(R.layout.dialog_device_list_item, null);

                DeviceInfo device = _devices.get(position / 2);

                TextView name = result
                        .findViewById(R.id.dialog_device_list_item_name);
                TextView subtitle = result
                        .findViewById(R.id.dialog_device_list_item_subtitle);
                ImageView icon = result.findViewById(R.id.dialog_device_list_item_icon);

                String title = device.title;
                // Newlines become spaces so the title stays on one line; a null or empty title is
                // passed through unchanged.
                name.setText(!TextUtils.isEmpty(title) ? title.replace('\n', ' ') : title);

                // An entry without a host hides the subtitle and gets the Bluetooth icon. Any
                // other entry shows its connectivity IP with the Wi-Fi icon.
                if (TextUtils.isEmpty(device.host)) {
                    subtitle.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.list_item_icon_bluetooth);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(device.getConnectivityIP(getContext()));
                    icon.setImageResource(R.drawable.list_item_icon_wifi);
                }
            }
            return result;
        }
    }

    @Override
    public void startDetectingDevice() {

    }

    @Override
    public void deviceStateChanged(DeviceInfo deviceInfo) {
        updateDevice(deviceInfo);
    }

    @Override
    public void endDetectingDevice() {

    }

    private OnDeviceListDialogSelectDeviceListener onDeviceListDialogSelectDeviceListener;

    public void setSelectDeviceListener(
            OnDeviceListDialogSelectDeviceListener onDeviceListDialogSelectDeviceListener) {
        this.onDeviceListDialogSelectDeviceListener = onDeviceListDialogSelectDeviceListener;
    }

    private OnDeviceListDialogDismissedListener onDeviceListDialogDismissedListener;

    public void setOnDeviceListDialogDismissedListener(
            OnDeviceListDialogDismissedListener onDeviceListDialogDismissedListener) {
        this.onDeviceListDialogDismissedListener = onDeviceListDialogDismissedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog window is adjusted before the content is inflated; the transparent background
        // lets the layout's own background show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dialog_device_list, null);
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);

        _adapter = new DeviceAdapter();
        ListView listDevices = v.findViewById(R.id.list_devices);
        listDevices.setAdapter(_adapter);
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // odd positions are separators
                if ((position % 2) == 0) {
                    selectItemAt(position / 2);
                }
            }
        });

        // When location services are off, the title says the search runs without Bluetooth.
        // Tapping the title switches the text to the network-search message and opens the system
        // location settings.
        if(!Utils.isLocationServiceEnabled(getContext())) {
            TextView tv = v
                    .findViewById(R.id.text_device_list_title);
            tv.setText(R.string.searching_without_bluetooth);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((TextView)view).setText(R.string.searching_network);
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        }

        return v;
    }

    /**
     * Exceptions from the lookup or from the listener are only logged. The dialog is dismissed in
     * every case, so a failing listener does not leave it open.
     */
    private void selectItemAt(int index) {
        try {
            DeviceInfo device = _devices.get(index);
            if (onDeviceListDialogSelectDeviceListener != null)
                onDeviceListDialogSelectDeviceListener.onDeviceSelected(device);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dismiss();
    }

    /**
     * One reusable runnable is posted to the UI thread, because updateDevice is also called from
     * scan and discovery callbacks.
     */
    private Runnable updateDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            _adapter.notifyDataSetChanged();
        }
    };

    /**
     * Entries match through DeviceInfo.equals, and an unmatched entry is appended. A stored entry
     * that holds a BluetoothDevice in info is overwritten by a matching incoming entry whose info
     * is null. Any other match is ignored and triggers no refresh.
     */
    public void updateDevice(final DeviceInfo d) {
        if (this.bleOnly) {
            if (!(d.info instanceof BluetoothDevice)) return;
        }
        try {
            boolean updated = false;
            boolean found = false;
            synchronized (_devices) {
                for (DeviceInfo device : _devices) {
                    if ((device != null) && device.equals(d)) {
                        found = true;
                        // Example: a BLE result is stored first with info set, then the same
                        // device arrives through deviceStateChanged with info null. clone copies
                        // the incoming fields and info is cleared, so later BLE results for that
                        // device match but no longer update it.
                        if ((device.info != null) && (d.info == null)) {
                            device.clone(d);
                            device.info = null;
                            updated = true;
                        }

                        break;
                    }
                }

                if (!found) {
                    // new device
                    _devices.add(d);
                    updated = true;
                }
            }
            if (updated) {
                // getActivity is null once the fragment is detached; the list still changes, but
                // no refresh is posted.
                Activity a = getActivity();
                if (a != null) a.runOnUiThread(updateDeviceRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // The window size is recomputed on every resume, before super.onResume.
        setWindowLayout();
        super.onResume();

        // The listener is added before scan() so that devices found by this scan reach
        // updateDevice.
        QSCtl.instance().addListener(this);
        QSCtl.instance().scan();
        if (!Setting.instance().simpleUIMode && !force) {
            startBLE();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener and the BLE scan stop on pause and are restarted by the next onResume.
        QSCtl.instance().removeListener(this);
        stopBLEScanning();
    }

    /**
     * The width is the screen width minus twice the horizontal margin. It drops to a third of the
     * screen width when it exceeds UiUtils.getPixel(600), and always in simple UI mode. Example: a
     * 1800 px screen with a 30 px margin gives 1740; if that exceeds getPixel(600), the width
     * becomes 600.
     */
    protected void setWindowLayout() {
        try {
            int widthMargin = (int) getResources().getDimension(R.dimen.dialog_device_list_margin_horizontal);
            int w = getResources().getDisplayMetrics().widthPixels - widthMargin * 2;
            if (!Setting.instance().simpleUIMode) {
                if (w > UiUtils.getPixel(600)) {
                    w = getResources().getDisplayMetrics().widthPixels / 3;
                }
            } else {
                w = getResources().getDisplayMetrics().widthPixels / 3;
            }
            WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
            p.width = w;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(p);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onDeviceListDialogDismissedListener != null) {
            onDeviceListDialogDismissedListener.deviceListDialogDismissed();
        }
    }

    /**
     * Does nothing unless startBLE has set bleAdapter.
     */
    private void stopBLEScanning() {
        if (bleAdapter != null && bleAdapter.getBluetoothLeScanner() != null) {
            bleAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
            bleAdapter = null;
        }
    }

    /**
     * Checks permissions in order: coarse location, then fine location, then, where
     * supportOsVersion(31) holds, BLUETOOTH_SCAN, requested together with BLUETOOTH_CONNECT. A
     * missing permission is requested and the method returns; the scan is tried again on the next
     * onResume. A device without BLE support returns silently.
     */
    private void startBLE() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    return;
                }
                if (Utils.supportOsVersion(31)) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_LOCATION_ENABLE_CODE);
                        return;
                    }
                }
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                return;
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bleAdapter = bluetoothManager.getAdapter();

        // If there is no adapter or Bluetooth is off, the user is asked to enable it and no scan
        // starts in this pass.
        if (bleAdapter == null || !bleAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        } else {
            BluetoothLeScanner bluetoothLeScanner = bleAdapter.getBluetoothLeScanner();
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            List<ScanFilter> scanFilters = new ArrayList<>();
            if (bluetoothLeScanner != null) {
                // The scan runs without filters (null) in low-latency mode, and each result is
                // checked by hand below. The callback is stored for stopScan.
                bluetoothLeScanner.startScan(null, scanSettings, bleScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult scanResult) {
                        scanResult.getDevice().getName();
                        ScanRecord scanRecord = scanResult.getScanRecord();
                        String title = scanResult.getDevice().getName();
                        // Reads manufacturer-specific data under id 21329. Only a payload of
                        // exactly 0x17 (23) bytes is examined further.
                        byte data[] = scanRecord.getManufacturerSpecificData(21329);
                        byte qs_bleuuid[] = new byte[]{(byte) 0x51, (byte) 0x69, (byte) 0x73, (byte) 0x69, (byte) 0x55, (byte) 0x55, (byte) 0x49, (byte) 0x44, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0};
                        boolean result;
                        if (data != null && data.length == 0x17) {
                            // payload carries the marker at offset 2, then id bytes and two IPv4 addresses
                            result = true;
                            // Only the first five bytes of the marker array are compared, against
                            // payload bytes 2 through 6.
                            for (int i = 0; i < 5; ++i) {
                                if (data[i + 2] != qs_bleuuid[i]) {
                                    result = false;
                                    break;
                                }
                            }
                            if (result) {
                                try {
                                    DeviceInfo deviceInfo = new DeviceInfo();
                                    // Payload bytes 7–9 become a six-hex-digit name. Bytes 10–13
                                    // give ip and bytes 14–17 give apip, each converted by
                                    // Utils.bytesToIPString.
                                    deviceInfo.name = String.format("%02x%02x%02x", data[7], data[8], data[9]);
                                    deviceInfo.title = title;
                                    deviceInfo.ip = Utils.bytesToIPString(Arrays.copyOfRange(data, 10, 14));
                                    deviceInfo.apip = Utils.bytesToIPString(Arrays.copyOfRange(data, 14, 18));
                                    // A non-null BluetoothDevice in info lets the entry pass the
                                    // bleOnly filter and lets a later matching entry without info
                                    // replace it.
                                    deviceInfo.info = scanResult.getDevice();
                                    updateDevice(deviceInfo);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        super.onScanResult(callbackType, scanResult);
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }
                });
            }
        }
    }
    /**
     * Checks, in order: Wi-Fi must be on, or be switched on; a failure shows a toast and aborts
     * unless in simple UI mode. Then the Wi-Fi-state and network-state permissions. If force is
     * set, the dialog is shown at once. Otherwise, outside simple UI mode, location permissions
     * are checked, plus Bluetooth permissions for MainActivity where supportOsVersion(31) holds. A
     * missing permission is requested and the method returns false without showing; an exception
     * also returns false.
     */
    private boolean scan(boolean isMain) {
        try {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                boolean ret = false;
                try {
                    ret = wifiManager.setWifiEnabled(true);
                } catch (Exception ex) {
                }
                if (!ret) {
                    Toast.makeText(activity.getBaseContext(), R.string.wifi_is_disabled, Toast.LENGTH_LONG).show();

                    if (!Setting.instance().simpleUIMode) return false;
                }
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, REQUEST_LOCATION_ENABLE_CODE);
                return false;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_LOCATION_ENABLE_CODE);
                return false;
            }
            if (force) {
                show(((AppCompatActivity)activity).getSupportFragmentManager(), "com.mellaro.devicedlg");
                return true;
            }
            if (!Setting.instance().simpleUIMode) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                    return false;
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_ENABLE_CODE);
                    return false;
                }
                if (isMain && Utils.supportOsVersion(31)) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_LOCATION_ENABLE_CODE);
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // Reached only after every applicable check has passed.
        show(((AppCompatActivity)activity).getSupportFragmentManager(), "com.mellaro.devicedlg");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Entry point that sets activity and force. Unless bleOnly is set, it copies the saved device
     * references while holding the lock on Setting's list. Returns whether scan showed the dialog.
     */
    public boolean show(final Activity activity, boolean force) {
        this.activity = activity;
        if (!bleOnly) {
            synchronized (Setting.instance().devices) {
                _devices.addAll(Setting.instance().devices);
            }
        }
        // Only a MainActivity caller triggers the Bluetooth permission check in scan.
        boolean isMain = activity instanceof MainActivity;
        this.force = force;
        return scan(isMain);
    }
}
