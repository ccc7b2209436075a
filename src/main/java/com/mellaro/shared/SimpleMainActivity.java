/*
 * Full-screen activity that shows a device's stream and lets the user pick a device. It listens to
 * QSCtl for device state and to StreamClient for connection and video size, adding both listeners
 * in onResume and removing them in onPause. Connection and video-size callbacks go through
 * AsyncTasks on the serial executor, so the view changes happen in onPostExecute on the UI thread,
 * in arrival order. Streaming starts from the saved device's IP, after a device state change, or
 * from a device picked in the list; when none of these applies, a scan is started. Mouse and
 * keyboard events are forwarded to PhysicalInputHandler.
 */
package com.mellaro.shared;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.configuration.ShortcutUtils;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.AurgaView;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.touch.PhysicalInputHandler;

public class SimpleMainActivity extends AppCompatActivity implements StreamClient.OnStreamClientListener, IDeviceDetectedListener, DeviceListDialog.OnDeviceListDialogSelectDeviceListener, AurgaView.OnAurgaViewListener {
    /**
     * False until the first onResume; only that first call tries the saved device, and later
     * resumes either resume the stream or rescan.
     */
    private boolean inited = false;
    /**
     * Read from the forceMode intent extra; when true, onDestroy kills the whole process.
     */
    private boolean forceMode = false;
    private RelativeLayout rl_preview;

    private View rootView;

    private AurgaPlaceholderView view_placeholder;

    private View view_connect_hdmi;
    private View view_connect_device;

    /**
     * Held only between onResume and onPause.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Guards against opening a second device list; cleared on dismissal, on selection, and by back
     * or escape.
     */
    private boolean showing_dialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            forceMode = bundle.getBoolean("forceMode", false);
        }

        // Setting gets the activity and application before its instance and the other singletons
        // are first requested below.
        Setting.setActivity(this);
        Setting.setApplication(this.getApplication());

        Setting.instance();
        ShortcutUtils.instance();

        System.loadLibrary("core");

        Setting.instance().simpleUIMode = true;

        setContentView(R.layout.activity_simple_main);

        rl_preview = findViewById(R.id.rl_preview);
        view_placeholder = rl_preview.findViewById(R.id.view_placeholder);

        view_connect_device = rl_preview.findViewById(R.id.rl_connect_device);
        view_connect_hdmi = rl_preview.findViewById(R.id.rl_connect_hdmi);
        view_placeholder.toggleFullscreen(true);

        QSCtl.instance();

        StreamClient.instance().setupScreenInfo(this);
        Window window = getWindow();
        // Immersive sticky mode with the status and navigation bars hidden; the layout flags let
        // content extend under them.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        view_placeholder.getAurgaView().setListener(this);
        view_connect_hdmi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceList();
            }
        });
        view_connect_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceList();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event.getKeyCode();
        return super.dispatchKeyEvent(event);
    }

    private DeviceListDialog dlgDeviceList = null;

    public void showDeviceList() {
        // Set before show and then replaced by show's return value. A false return means no dialog
        // appeared, so the reference is dropped and the next call can try again.
        if (showing_dialog) {
            return;
        }
        showing_dialog = true;
        dlgDeviceList = new DeviceListDialog();
        dlgDeviceList.setSelectDeviceListener(this);
        dlgDeviceList.setOnDeviceListDialogDismissedListener(new DeviceListDialog.OnDeviceListDialogDismissedListener() {
            @Override
            public void deviceListDialogDismissed() {
                showing_dialog = false;
                dlgDeviceList = null;
            }
        });
        showing_dialog = dlgDeviceList.show(SimpleMainActivity.this, true);
        if (!showing_dialog) {
            dlgDeviceList = null;
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the lock is released, the listeners are removed and audio is turned
        // off. A connected stream is paused; otherwise video is disallowed.
        if(wifiLock != null) {
            wifiLock.release();
        }
        wifiLock = null;

        StreamClient.instance().removeListener(this);
        StreamClient.instance().setAllowAudio(false);

        if (StreamClient.instance().isConnected()) {
            StreamClient.instance().pause();
        } else {
            StreamClient.instance().setAllowVideo(false);
        }

        QSCtl.instance().removeListener(this);

        // The time of leaving is stored as the last connected timestamp and saved.
        Setting.instance().lastConnectedTimestamp = System.currentTimeMillis();
        Setting.save();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (forceMode) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onConnected(final boolean connected) {
        // The timestamp is set to now on connect and to 0 on disconnect. A disconnect also
        // invalidates the current device and restarts scanning before the views are updated.
        Setting.instance().lastConnectedTimestamp = connected ? System.currentTimeMillis() : 0;
        if (!connected) {
            Setting.instance().currentDevice.setInvalid();
            QSCtl.instance().scan();
        }

        // The serial executor keeps view updates in event order; the task only carries the flag
        // through to onPostExecute on the UI thread.
        new ConnectTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, connected);
    }

    @Override
    public void onViewSizeChanged(int width, int height) {
        // The size is stored in Setting, then the views are updated through the serial task queue.
        Setting.instance().lastVideoWidth = width;
        Setting.instance().lastVideoHeight = height;
        new VideoSourceTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, width, height);
    }

    @Override
    public void onStreamClientStatusChanged() {
    }

    @Override
    public void startDetectingDevice() {
    }

    @Override
    public void endDetectingDevice() {
    }

    private class ConnectTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean connected) {
            super.onPostExecute(connected);
            // The screen-on state follows the connection. A disconnect brings back both connect
            // prompts and hides the preview.
            Setting.instance().turnScreenOn(connected);
            if (connected) {
                view_connect_device.setVisibility(View.INVISIBLE);
            } else {
                view_connect_device.setVisibility(View.VISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                getResources().getColorStateList(R.color.button_device_list_states);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            return booleans[0];
        }
    }

    private class VideoSourceTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private int width;
        private int height;
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // A zero in either dimension means no video, so the HDMI prompt replaces the preview.
            // Otherwise the preview is sized to the video, shown, and the stream refreshed.
            if (width == 0 || height == 0) {
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
                getResources().getColorStateList(R.color.button_device_list_states);
            } else {
                view_placeholder.adjustViewSize(width, height);
                view_connect_hdmi.setVisibility(View.INVISIBLE);
                view_placeholder.setVisibility(View.VISIBLE);
                StreamClient.instance().refresh();
                getResources().getColorStateList(R.color.home_button_states);
            }
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            width = integers[0];
            height = integers[1];
            return null;
        }
    }

    private class UpdateDeviceStateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // With no valid device both prompts are shown. Otherwise streaming starts to the
            // device's IP unless already connected; a device without a usable IP is left to the
            // scan.
            if (Setting.instance().currentDevice == null || !Setting.instance().currentDevice.isValid()) {
                view_connect_device.setVisibility(View.VISIBLE);
                view_connect_hdmi.setVisibility(View.VISIBLE);
                view_placeholder.setVisibility(View.INVISIBLE);
            } else {
                String ip = Setting.instance().currentDevice.getConnectivityIP(getBaseContext());
                if (!StreamClient.instance().isConnected() && !TextUtils.isEmpty(ip)) {
                    StreamClient.instance().setIp(ip);
                    StreamClient.instance().start();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

    @Override
    public void deviceStateChanged(final DeviceInfo device) {
        // Runs on the thread pool, so these updates are not ordered the way the serial tasks are;
        // the task reads Setting's current device rather than the argument.
        new UpdateDeviceStateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Android Q and later offer the low-latency lock mode; older versions use high-performance
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "lowlatency");
        } else {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "highperf");
        }
        if(wifiLock != null) {
            wifiLock.acquire();
        }

        QSCtl.instance().addListener(this);

        StreamClient.instance().addListener(this);

        // On the first resume, a valid device with an IP starts streaming directly, while a
        // missing IP or an invalid device starts a scan and allows video. Later resumes scan if
        // disconnected and otherwise resume the paused stream.
        if(!inited) {
            inited = true;

            String ip;
            if (Setting.instance().currentDevice.isValid()) {
                ip = Setting.instance().currentDevice.getConnectivityIP(getBaseContext());
                if (TextUtils.isEmpty(ip)) {
                    QSCtl.instance().scan();
                    StreamClient.instance().setAllowVideo(true);
                    // Returning here skips the setAllowAudio(true) call at the end of the method.
                    return;
                } else {
                    StreamClient.instance().setIp(ip);
                    StreamClient.instance().start();
                }
            } else {
                QSCtl.instance().scan();
                StreamClient.instance().setAllowVideo(true);
            }
        } else {
            if (!StreamClient.instance().isConnected()) {
                QSCtl.instance().scan();
                StreamClient.instance().setAllowVideo(true);
            } else {
                StreamClient.instance().resume();
            }
        }
        StreamClient.instance().setAllowAudio(true);
    }

    @Override
    public void onDeviceSelected(final DeviceInfo deviceInfo) {
        showing_dialog = false;
        // A Bluetooth entry opens the system Wi-Fi settings. For other entries the current stream
        // is stopped first; with an empty IP it stays stopped and the default device is left
        // unchanged.
        if (deviceInfo.info instanceof BluetoothDevice) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else {
            StreamClient.instance().stop();
            String ip = deviceInfo.getConnectivityIP(getBaseContext());
            if (!TextUtils.isEmpty(ip)) {
                QSCtl.instance().setDefaultDeviceInfo(deviceInfo);
                StreamClient.instance().setIp(ip);
                StreamClient.instance().start();
            }
        }
        dlgDeviceList = null;
    }

    @Override
    public void onScan() {
        showDeviceList();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // This is an equality test, not a mask test, so only events whose source is exactly
        // SOURCE_MOUSE go to the handler and are consumed.
        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            PhysicalInputHandler.instance().processMouse(event);
            return true;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This is a mask test, so any source that includes the keyboard bits is forwarded;
        // forwarding does not consume the event.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }

        switch (event.getKeyCode()) {
            // Back and escape are consumed on key down so the default back handling does not
            // start; onKeyUp acts on them.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                // Menu opens the in-stream menu when connected, and the device list otherwise.
                if (StreamClient.instance().isConnected()) {
                    view_placeholder.getAurgaView().onShowMenuView();
                } else {
                    showDeviceList();
                }

                break;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                // Back closes the device list if it is open, otherwise the stream menu, and the
                // key is consumed in both cases.
                if (showing_dialog) {
                    showing_dialog = false;
                    dlgDeviceList.dismiss();
                } else {
                    view_placeholder.getAurgaView().dismissMenuView();
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
