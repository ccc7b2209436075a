/*
 * Main phone and tablet screen: a video preview area above three bottom-navigation tabs, with
 * device discovery (QSCtl) and the stream client (StreamClient) tied to the activity lifecycle. In
 * TV, VR headset and desk UI modes, onCreate sets simpleUIMode and hands off to
 * SimpleMainActivity, and the lifecycle callbacks then return early. Otherwise onCreate builds the
 * views and may restore fullscreen. onResume takes a Wi-Fi lock, registers listeners and either
 * connects to the saved device's IP or scans; onPause undoes this and saves settings. Stream and
 * discovery callbacks are handed to AsyncTasks whose onPostExecute updates views, and fullscreen
 * and rotation switch rl_preview's height between top_panel_height and MATCH_PARENT.
 */
package com.mellaro.shared;

import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.DirectBroadcastReceiver;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.configuration.ShortcutUtils;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.touch.PhysicalInputHandler;

import java.util.List;

public class MainActivity extends AppCompatActivity implements StreamClient.OnStreamClientListener, IDeviceDetectedListener,
        DeviceListDialog.OnDeviceListDialogSelectDeviceListener {
    /**
     * Only onResume sets this, on its first run. It separates the first start (connect to the
     * saved device or scan) from later resumes (resume the existing stream or rescan).
     */
    private boolean inited = false;

    private HomeFragment homeFragment;
    private ConnectivityFragment connectivityFragment;
    private SettingsFragment settingsFragment;
    private DirectBroadcastReceiver directBroadcastReceiver;

    /**
     * rootView is assigned in onCreate after the simple-UI hand-off, so in simple UI mode this
     * returns null.
     */
    public View getRootView() {
        return rootView;
    }

    private View rootView;
    private RelativeLayout rl_preview;
    private AurgaPlaceholderView view_placeholder;
    private BottomNavigationView navView;
    private View view_connect_device;
    private View view_connect_hdmi;
    private ImageButton button_device_list;
    private ImageButton button_quit1;
    private ImageButton button_quit2;
    /**
     * A new lock is created and acquired in each onResume, then released and cleared in onPause.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Returns early when the top fragment is already HomeFragment, which avoids a redundant
     * replace. The cached instance is reused across tab switches. Home is the only tab that makes
     * the preview visible.
     */
    private void showHome() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list.size() > 0 && list.get(list.size() - 1) instanceof HomeFragment)
            return;

        rl_preview.setVisibility(View.VISIBLE);
        if (homeFragment == null)
            homeFragment = new HomeFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_view, homeFragment);
        fragmentTransaction.commit();
    }

    private void showConnectivity() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list.size() > 0 && list.get(list.size() - 1) instanceof ConnectivityFragment)
            return;

        rl_preview.setVisibility(View.INVISIBLE);
        if (connectivityFragment == null)
            connectivityFragment = new ConnectivityFragment();

        // The saved device is copied in only while the fragment holds no valid device, so a device
        // already chosen in that tab is not overwritten.
        if (Setting.instance().currentDevice.isValid() && !connectivityFragment.currentDevice.isValid()) {
            connectivityFragment.currentDevice.clone(Setting.instance().currentDevice);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_view, connectivityFragment);
        fragmentTransaction.commit();
    }

    /**
     * Maps bottom-navigation item ids to tab switches. Returning true shows the item as selected;
     * unknown ids return false and leave the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                showHome();
                return true;
            }
            if (itemId == R.id.navigation_connectivity) {
                showConnectivity();
                return true;
            }
            if (itemId == R.id.navigation_settings) {
                showSettings();
                return true;
            }
            return false;
        }
    };

    /**
     * Holds rl_preview's height taken just before it is set to MATCH_PARENT, or the
     * top_panel_height dimension when onCreate restores fullscreen.
     */
    private int preview_height = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // In simple mode this activity has already started SimpleMainActivity and its views were
        // never built, so nothing here runs.
        if (Setting.instance().simpleUIMode) {
            return;
        }

        // Snapshot of the current configuration that onConfigurationChanged diffs against to
        // detect rotation.
        prevConf = new Configuration(this.getResources().getConfiguration());
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // API 29 and later get a low-latency Wi-Fi lock; older versions use high-performance mode.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "lowlatency");
        } else {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "highperf");
        }
        if (wifiLock != null) {
            wifiLock.acquire();
        }
        // Registered here and removed in onPause, so callbacks reach this activity only between
        // resume and pause.
        QSCtl.instance().addListener(this);
        StreamClient.instance().addListener(this);
        // First resume: stream directly when the saved device yields an IP. Otherwise scan, and
        // allow video so a device found by the scan can stream.
        if (!inited) {
            inited = true;
            if (Setting.instance().currentDevice.isValid()) {
                String ip = Setting.instance().currentDevice.getConnectivityIP(getBaseContext());
                if (TextUtils.isEmpty(ip)) {
                    QSCtl.instance().scan();
                    StreamClient.instance().setAllowVideo(true);
                } else {
                    StreamClient.instance().setIp(ip);
                    StreamClient.instance().start();
                }
            } else {
                QSCtl.instance().scan();
                StreamClient.instance().setAllowVideo(true);
            }
        } else {
            // Later resumes restart an existing connection with resume() instead of a fresh
            // start(); with no connection they rescan.
            if (StreamClient.instance().isConnected()) {
                StreamClient.instance().resume();
            } else {
                QSCtl.instance().scan();
                StreamClient.instance().setAllowVideo(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Simple mode returned from onCreate before the receiver was created or registered.
        if (Setting.instance().simpleUIMode) {
            return;
        }

        // The receiver is null when its constructor threw in onCreate, and then it was never
        // registered.
        if (directBroadcastReceiver != null) {
            unregisterReceiver(directBroadcastReceiver);
        }
        directBroadcastReceiver = null;
    }

    @Override
    protected void onPause() {
        // Simple mode acquired nothing in onResume, so only the superclass call is needed.
        if (Setting.instance().simpleUIMode) {
            super.onPause();
            return;
        }

        // Releases the lock taken in onResume. The field is cleared and the next onResume creates
        // a new lock.
        if (wifiLock != null) {
            wifiLock.release();
        }
        wifiLock = null;

        StreamClient.instance().removeListener(this);
        // A live stream is paused so onResume can resume it; with no connection, video is
        // disallowed until the next resume enables it again.
        if (StreamClient.instance().isConnected()) {
            StreamClient.instance().pause();
        } else {
            StreamClient.instance().setAllowVideo(false);
        }

        QSCtl.instance().removeListener(this);

        // The pause time is stored and settings are persisted on every pause.
        Setting.instance().lastConnectedTimestamp = System.currentTimeMillis();
        Setting.save();
        super.onPause();
    }

    private void showSettings() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list.size() > 0 && list.get(list.size() - 1) instanceof SettingsFragment)
            return;

        rl_preview.setVisibility(View.INVISIBLE);
        if (settingsFragment == null)
            settingsFragment = new SettingsFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_view, settingsFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The UI mode is read before any view setup. Setting.setApplication runs first, so Setting
        // is usable in the hand-off branch.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        int mode = uiModeManager.getCurrentModeType();
        Setting.setApplication(getApplication());
        if (mode == Configuration.UI_MODE_TYPE_TELEVISION || mode == Configuration.UI_MODE_TYPE_VR_HEADSET
                || mode == Configuration.UI_MODE_TYPE_DESK) {
            // tv, vr headset or desk: use the simple UI
            Setting.instance().simpleUIMode = true;
            // onCreate returns right after starting SimpleMainActivity, leaving every view field
            // unset.
            Intent intent = new Intent(this, SimpleMainActivity.class);
            intent.putExtra("forceMode", true);
            startActivity(intent);
            return;
        }

        // The activity is passed to Setting before Setting.instance() is first called here. The
        // native library "core" is loaded before the layout is inflated.
        Setting.setActivity(this);
        Setting.instance();
        ShortcutUtils.instance();
        System.loadLibrary("core");
        setContentView(R.layout.activity_main);

        // A constructor failure is only logged, which leaves the field null; registration and
        // unregistration both check for that.
        try {
            directBroadcastReceiver = new DirectBroadcastReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        rootView = findViewById(R.id.rootView);

        QSCtl.instance();
        StreamClient.instance().setupScreenInfo(this);

        // navigation bar
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // preview
        rl_preview = findViewById(R.id.rl_preview);
        view_placeholder = rl_preview.findViewById(R.id.view_placeholder);
        button_device_list = rl_preview.findViewById(R.id.button_list);
        button_device_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceList(false);
            }
        });
        button_quit1 = rl_preview.findViewById(R.id.button_quit1);
        button_quit2 = rl_preview.findViewById(R.id.button_quit2);
        button_quit1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitFullScreen();
            }
        });
        button_quit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitFullScreen();
            }
        });
        view_connect_device = rl_preview.findViewById(R.id.rl_connect_device);
        view_connect_hdmi = rl_preview.findViewById(R.id.rl_connect_hdmi);
        view_placeholder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onMenuClicked((int) id);
            }
        });
        view_connect_hdmi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamClient.instance().wakeup();
            }
        });

        // Home is shown first, so the preview area is visible at start.
        showHome();

        if (directBroadcastReceiver != null) {
            registerReceiver(directBroadcastReceiver, directBroadcastReceiver.getIntentFilter());
        }

        // Fullscreen is restored only when the saved device yields an IP and the last session
        // ended in fullscreen (lastConnectedScreen 1). The argument is true when the last video
        // was wider than tall.
        if (Setting.instance().currentDevice.isValid()) {
            String ip = Setting.instance().currentDevice.getConnectivityIP(getBaseContext());
            if (!TextUtils.isEmpty(ip) && (Setting.instance().lastConnectedScreen == 1)) {
                // Set from the dimension here, because enterFullScreen does not record the height
                // when it rotates instead of resizing.
                preview_height = (int) getResources().getDimension(R.dimen.top_panel_height);
                enterFullScreen(Setting.instance().lastVideoHeight < Setting.instance().lastVideoWidth);
            }
        }
    }

    private void test() {
        byte[] a = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, };
        byte[] b = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,};
        QSKeys.getKey1(b, a);
        QSKeys.getKey1(b, a);
    }

    /**
     * A new dialog is built on each call. The device picked in it comes back through
     * onDeviceSelected. The flag is only forwarded to the dialog.
     */
    public void showDeviceList(boolean showEnableBluetoothWarning) {
        DeviceListDialog dialog = new DeviceListDialog();
        dialog.setSelectDeviceListener(this);
        dialog.show(this, showEnableBluetoothWarning);
    }

    @Override
    public void startDetectingDevice() {
    }

    @Override
    public void endDetectingDevice() {
    }

    /**
     * The DeviceInfo argument is ignored. The task's doInBackground is empty, so its work is
     * onPostExecute re-reading Setting.currentDevice.
     */
    @Override
    public void deviceStateChanged(DeviceInfo deviceInfo) {
        new UpdateDeviceStateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reopens the device list once the location permission request returns. A denied first result
     * (negative) shows a toast and passes true to the dialog. An empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DeviceListDialog.REQUEST_LOCATION_ENABLE_CODE) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] < 0) {
                    Toast.makeText(this, R.string.no_permission_for_bluetooth, Toast.LENGTH_LONG).show();
                    showDeviceList(true);
                } else {
                    showDeviceList(false);
                }
            }
        }
    }

    /**
     * A Bluetooth device opens the system Wi-Fi settings instead of streaming.
     */
    @Override
    public void onDeviceSelected(DeviceInfo deviceInfo) {
        if (deviceInfo.info instanceof BluetoothDevice) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        } else {
            // The current stream is stopped before the new device is tried. If the new device
            // yields no IP, the stream stays stopped and the default device is unchanged.
            StreamClient.instance().stop();
            String ip = deviceInfo.getConnectivityIP(getBaseContext());
            if (!TextUtils.isEmpty(ip)) {
                QSCtl.instance().setDefaultDeviceInfo(deviceInfo);
                StreamClient.instance().setIp(ip);
                StreamClient.instance().start();
            }
        }
    }

    /**
     * Maps stream state to the home steps: not connected gives step 1, connected with no size
     * gives step 2, and connected with a positive width and height gives step 3. It does nothing
     * before the home fragment exists.
     */
    private void updateConnectionStatus() {
        StreamClient ctl = StreamClient.instance();
        if (homeFragment == null)
            return;
        if (ctl.isConnected()) {
            if (ctl.getWidth() > 0 && ctl.getHeight() > 0) {
                homeFragment.gotoStep3();
            } else {
                homeFragment.gotoStep2();
            }
        } else {
            homeFragment.gotoStep1();
        }
    }

    /**
     * doInBackground only copies the two params into fields. onPostExecute then applies them to
     * the views.
     */
    private class VideoSourceTask extends AsyncTask<Integer, Void, Void> {
        private int width;
        private int height;

        @Override
        protected Void doInBackground(Integer... params) {
            width = params[0];
            height = params[1];
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A zero width or height means no video source, so the HDMI prompt replaces the
            // preview. Example: 0x0 shows rl_connect_hdmi, while 1920x1080 resizes and shows the
            // placeholder.
            if (width == 0 || height == 0) {
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                ColorStateList colorStateList = getResources().getColorStateList(R.color.button_device_list_states);
                button_device_list.setImageTintList(colorStateList);
            } else {
                view_placeholder.adjustViewSize(width, height);
                view_connect_hdmi.setVisibility(View.INVISIBLE);
                view_placeholder.setVisibility(View.VISIBLE);
                // The stream is refreshed only after the placeholder has been resized and made
                // visible.
                StreamClient.instance().refresh();
                ColorStateList colorStateList = getResources().getColorStateList(R.color.home_button_states);
                button_device_list.setImageTintList(colorStateList);
            }
            updateConnectionStatus();
        }
    }

    private class UpdateDeviceStateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With no valid saved device, the connect prompts are shown and the device list button
            // gets the button_device_list_states tint.
            if (Setting.instance().currentDevice == null || !Setting.instance().currentDevice.isValid()) {
                view_connect_device.setVisibility(View.VISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                ColorStateList colorStateList = getResources().getColorStateList(R.color.button_device_list_states);
                button_device_list.setImageTintList(colorStateList);
            } else {
                // With a valid device but no stream, BLE is closed before streaming starts to that
                // device's IP. A device without a usable IP is left to the scan.
                String ip = Setting.instance().currentDevice.getConnectivityIP(getBaseContext());
                // With a valid device but no stream, BLE is closed before streaming starts to that
                // device's IP. A device without a usable IP is left to the scan.
                if (!StreamClient.instance().isConnected() && !TextUtils.isEmpty(ip)) {
                    BLEClient.close();
                    StreamClient.instance().setIp(ip);
                    StreamClient.instance().start();
                }
            }
        }
    }

    /**
     * The timestamp records the connect time, or 0 after a disconnect. A disconnect also
     * invalidates the saved device and starts a new scan.
     */
    @Override
    public void onConnected(boolean connected) {
        if (connected) {
            Setting.instance().lastConnectedTimestamp = System.currentTimeMillis();
        } else {
            Setting.instance().lastConnectedTimestamp = 0;
        }
        if (!connected) {
            Setting.instance().currentDevice.setInvalid();
            QSCtl.instance().scan();
        }
        // The serial executor runs tasks one at a time in order, so UI updates follow the order of
        // connect and disconnect callbacks.
        new ConnectTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, connected);
    }

    private class ConnectTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Only passes the connection flag through to onPostExecute.
            return params[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Setting.instance();
            Setting.turnScreenOn(result);
            if (result) {
                // On connect, only the connect-device prompt is hidden. The HDMI prompt and
                // preview are left to VideoSourceTask once a size is known.
                view_connect_device.setVisibility(View.INVISIBLE);
            } else {
                view_connect_device.setVisibility(View.VISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                ColorStateList colorStateList = getResources().getColorStateList(R.color.button_device_list_states);
                button_device_list.setImageTintList(colorStateList);
            }
            updateConnectionStatus();
        }
    }

    @Override
    public void onViewSizeChanged(int width, int height) {
        // Stored so that onCreate can choose the fullscreen orientation on the next launch.
        Setting.instance().lastVideoWidth = width;
        Setting.instance().lastVideoHeight = height;
        new VideoSourceTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, width, height);
    }

    /**
     * Runs on whatever thread calls the listener, with no AsyncTask in between.
     */
    @Override
    public void onStreamClientStatusChanged() {
        view_placeholder.updateStatus();
    }

    public void exitFullScreen() {
        // A visible navigation bar means the screen is not fullscreen, so there is nothing to
        // undo.
        if (navView.getVisibility() == View.VISIBLE) {
            return;
        }

        button_quit1.setVisibility(View.GONE);
        button_quit2.setVisibility(View.GONE);
        view_placeholder.toggleFullscreen(false);
        navView.setVisibility(View.VISIBLE);
        button_device_list.setVisibility(View.VISIBLE);
        // Cleared so that the next onCreate does not restore fullscreen.
        Setting.instance().lastConnectedScreen = 0;
        View decorView = getWindow().getDecorView();
        // Show the system bars again.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
        // When a rotation to portrait is requested, onConfigurationChanged restores the preview
        // height. Otherwise it is reset here.
        boolean request_change = requestChangeOrientation(true);
        if (!request_change) {
            // already in correct orientation
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_preview.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.top_panel_height);
            rl_preview.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns true only when it actually requested a new orientation. It never does so in VR or
     * simple mode. Example: true while in landscape locks portrait and returns true; true while
     * already in portrait returns false.
     */
    private boolean requestChangeOrientation(boolean isPortrait) {
        if (Setting.instance().vrMode || Setting.instance().simpleUIMode) {
            return false;
        }

        boolean bRet = false;
        if (isPortrait) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                bRet = true;
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * The flag is true for wider-than-tall video, and requestChangeOrientation gets its negation.
     * Example: 1920x1080 passes true, which requests sensor landscape if the device is in
     * portrait.
     */
    private void enterFullScreen(boolean isPortrait) {
        view_placeholder.toggleFullscreen(true);
        navView.setVisibility(View.INVISIBLE);
        button_device_list.setVisibility(View.INVISIBLE);
        button_quit1.setVisibility(View.VISIBLE);
        button_quit2.setVisibility(View.VISIBLE);

        View decorView = getWindow().getDecorView();
        Setting.instance().lastConnectedScreen = 1;
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // Multi-window and VR mode skip rotation and expand the preview directly, saving its prior
        // height. Otherwise the expansion happens in onConfigurationChanged once the rotation
        // arrives.
        if (this.isInMultiWindowMode() || Setting.instance().vrMode) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_preview.getLayoutParams();
            preview_height = layoutParams.height;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            rl_preview.setLayoutParams(layoutParams);
        } else {
            requestChangeOrientation(!isPortrait);
        }

    }

    /**
     * Set in onResume and after each handled change, so every diff compares against the last
     * configuration seen.
     */
    private Configuration prevConf = null;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Setting.instance().simpleUIMode) {
            return;
        }

        // Only bits that differ from prevConf are acted on. Rotating to landscape saves the
        // preview height and fills the parent; rotating to portrait resets it to top_panel_height.
        int diff = newConfig.diff(prevConf);
        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_preview.getLayoutParams();
                preview_height = layoutParams.height;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                rl_preview.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_preview.getLayoutParams();
                layoutParams.height = (int) getResources().getDimension(R.dimen.top_panel_height);
                rl_preview.setLayoutParams(layoutParams);
            }
        }
        // A change in smallest screen size is used as the point to re-read multi-window state.
        if ((diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            Setting.instance().isInMultiWindowMode = isInMultiWindowMode();
        }
        prevConf = new Configuration(newConfig);
    }

    /**
     * Only item id 0 is handled. It toggles fullscreen, with the navigation bar's visibility as
     * the current state; the new orientation follows the live stream's width and height.
     */
    private void onMenuClicked(int id) {
        if (id == 0) {
            if (navView.getVisibility() == View.VISIBLE) {
                int width = StreamClient.instance().getWidth();
                int height = StreamClient.instance().getHeight();
                enterFullScreen(height < width);
            } else {
                exitFullScreen();
            }
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse events go to the physical input handler and are consumed. Other generic motion
        // falls through to the default handling.
        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            PhysicalInputHandler.instance().processMouse(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key whose source includes the keyboard bit is forwarded. Escape is always consumed.
        // Back is consumed while the stream accepts input, so the activity's default Back handling
        // does not run.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }
        if (StreamClient.instance().isAllowInput()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }

        // The Menu key opens the device list on release. The event is not consumed, so it still
        // falls through to the remaining checks.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            showDeviceList(false);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }
        if (StreamClient.instance().isAllowInput()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event.getKeyCode();
        return super.dispatchKeyEvent(event);
    }
}
