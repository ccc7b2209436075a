/*
 * Shows a three-step connectivity status screen for one device, fed either by a BLE client or by
 * QSCtl, and opens detail screens in a child container. Picking a Bluetooth device creates a
 * BLEClient whose connection callbacks start a background LoadDeviceInfoTask, while any other
 * device becomes QSCtl's default and is loaded the same way. A non-null load result is copied into
 * currentDevice on the UI thread, and updateUI then repaints every row from it, starting from the
 * off state. The step rows push InternetFragment or DeviceSettingFragment onto the back stack with
 * the same client, and the container is hidden again once the back stack empties.
 */
package com.mellaro.shared;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.OnBLEClientListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.ui.LinkView;

public class ConnectivityFragment extends Fragment
        implements FragmentManager.OnBackStackChangedListener, OnBLEClientListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View rootView;
    private FrameLayout frameContent;
    private TextView text_device;
    private TextView text_number1;
    private TextView text_number2;
    private TextView text_number3;
    private ImageButton button_device_list;
    private TextView text_title1;
    private TextView text_subtitle11;
    private TextView text_subtitle12;

    private TextView text_title2;
    private TextView text_subtitle21;
    private TextView text_subtitle22;
    private TextView text_title3;
    private TextView text_subtitle31;
    private TextView text_subtitle32;
    private ImageView iv_alert1;
    private ImageView iv_alert2;
    private ImageView iv_alert3;
    private SwipeRefreshLayout refreshCtrl;

    private ImageView ivSecure;
    private ImageView ivInternet;
    private LinkView linkView;

    private boolean inited = false;
    private boolean tip = false;

    /**
     * Stops the pull-to-refresh spinner and repaints from currentDevice; posted to the refresh
     * view when a connection is reported lost, since no load follows that case.
     */
    private Runnable mUpdateUIRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCtrl.setRefreshing(false);
            updateUI();
        }
    };

    /**
     * Device whose state the screen draws; within this class it is only changed in place, through
     * clone, info and setInvalid, so this one instance lives as long as the fragment.
     */
    public DeviceInfo currentDevice = new DeviceInfo();

    public ConnectivityFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectivityFragment.
     */
    public static ConnectivityFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle and are read back in onCreate, so they
        // survive the fragment being recreated.
        ConnectivityFragment fragment = new ConnectivityFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The view is inflated once and kept; later onCreateView calls return the same
            // rootView, so the lookups and listeners below run only on first creation.
            rootView = inflater.inflate(R.layout.fragment_connectivity, container, false);

            refreshCtrl = rootView.findViewById(R.id.refresh_ctrl);
            // A manual pull starts a background load; onPostExecute stops the spinner whether or
            // not data came back.
            refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });

            button_device_list = rootView.findViewById(R.id.button_list);
            button_device_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeviceList();
                }
            });

            frameContent = rootView.findViewById(R.id.child_view);
            text_device = rootView.findViewById(R.id.text_device);
            text_number1 = rootView.findViewById(R.id.text_number1);
            text_number2 = rootView.findViewById(R.id.text_number2);
            text_number3 = rootView.findViewById(R.id.text_number3);
            ivSecure = rootView.findViewById(R.id.connectivity_secure);
            ivInternet =rootView.findViewById(R.id.connectivity_internet);
            text_subtitle11 = rootView.findViewById(R.id.text_subtitle11);
            text_subtitle12 = rootView.findViewById(R.id.text_subtitle12);

            text_subtitle21 = rootView.findViewById(R.id.text_subtitle21);
            text_subtitle22 = rootView.findViewById(R.id.text_subtitle22);

            text_subtitle31 = rootView.findViewById(R.id.text_subtitle31);
            text_subtitle32 = rootView.findViewById(R.id.text_subtitle32);

            iv_alert1 = rootView.findViewById(R.id.iv_alert1);
            iv_alert2 = rootView.findViewById(R.id.iv_alert2);
            iv_alert3 = rootView.findViewById(R.id.iv_alert3);

            linkView = rootView.findViewById(R.id.connectivity_link_view);

            // Each step row only calls its goStep method; the conditions that decide whether
            // anything opens live there.
            rootView.findViewById(R.id.ll_step1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goStep1();
                }
            });

            rootView.findViewById(R.id.ll_step2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goStep2();
                }
            });
            rootView.findViewById(R.id.ll_step3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goStep3();
                }
            });
        }
        return rootView;
    }

    /**
     * The chosen device is handed to setDeviceInfo, which drops any current BLE client before
     * switching.
     */
    private void showDeviceList() {
        DeviceListDialog dialog = new DeviceListDialog();
        dialog.setSelectDeviceListener(new DeviceListDialog.OnDeviceListDialogSelectDeviceListener() {
            @Override
            public void onDeviceSelected(DeviceInfo deviceInfo) {
                setDeviceInfo(deviceInfo);
            }
        });
        dialog.show(getActivity(),false);
    }

    /**
     * Non-null only while a Bluetooth device is selected; null means device info comes from QSCtl.
     * Each place that clears or replaces it first removes this fragment as listener and
     * disconnects the old client.
     */
    private BLEClient _bleClient;
    /**
     * Decides whether a detail step may open. With no client it passes when currentDevice is valid
     * and otherwise shows the no-device dialog and fails; with a client it passes only if the
     * client reports connected, and fails silently otherwise.
     */
    private boolean checkConnectivity(boolean showAlert) {
        if (_bleClient==null) {
            if (!currentDevice.isValid()) {
                showBluetoothDialog(showAlert);
                return false;
            }
        }
        else if (!_bleClient.isConnected())
            return false;

        return true;
    }

    /**
     * Opens the system Wi-Fi settings only when neither QSCtl.isDeviceToHost nor
     * QSCtl.isWiFiDirectEnabled returns true; otherwise the tap does nothing. Any BLE client is
     * dropped first, so the load in onResume on return goes through QSCtl.
     */
    private void goStep1() {
        if (!QSCtl.isDeviceToHost() && !QSCtl.isWiFiDirectEnabled()) {
            if (_bleClient!=null) {
                _bleClient.removeListener(this);
                _bleClient.disconnect();
                _bleClient = null;
            }

            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Confirming leads straight to the device list, and cancelling just closes the dialog.
     */
    private void showBluetoothDialog(boolean showAlert) {
        MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.no_device_found, R.string.connect_device);
        dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object object) {
                showDeviceList();
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        dialog.cancelButtonHidden = false;
        dialog.show(getFragmentManager(), "com.mellaro.nodevice");
    }

    /**
     * Blocked while Wi-Fi Direct is enabled and when checkConnectivity fails. The child receives
     * the current client, which is null on the QSCtl path.
     */
    private void goStep2() {
        if (QSCtl.isWiFiDirectEnabled())
            return;

        if (!checkConnectivity(false))
            return;

        // Made visible here and hidden again by onBackStackChanged once the back stack is empty.
        frameContent.setVisibility(View.VISIBLE);

        InternetFragment fragment = new InternetFragment();
        fragment.client = _bleClient;

        // Begin the transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        transaction.setCustomAnimations(R.anim.view_slide_enter,R.anim.view_slide_exit,
                R.anim.view_pop_enter,R.anim.view_pop_exit);
        // Added to the back stack so Back pops the child, which fires onBackStackChanged.
        transaction.replace(R.id.child_view, fragment);
        // Add the transaction to the back stack
        transaction.addToBackStack("InternetFragment");
        // Commit the transaction
        transaction.commit();
    }

    /**
     * Same flow as goStep2 but without the Wi-Fi Direct check, so this step still opens while
     * Wi-Fi Direct is enabled.
     */
    private void goStep3() {
        if (!checkConnectivity(false))
            return;

        frameContent.setVisibility(View.VISIBLE);
        DeviceSettingFragment fragment = new DeviceSettingFragment();
        fragment.client = _bleClient;

        // Begin the transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        transaction.setCustomAnimations(R.anim.view_slide_enter,R.anim.view_slide_exit,
                R.anim.view_pop_enter,R.anim.view_pop_exit);
        transaction.replace(R.id.child_view, fragment);
        // Add the transaction to the back stack
        transaction.addToBackStack("DeviceSettingFragment");
        // Commit the transaction
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so the container is hidden only
        // for back stack changes seen while this screen is active.
        getFragmentManager().addOnBackStackChangedListener(this);

        // Without a BLE client the screen follows Setting's current device: if that is invalid, a
        // still-valid currentDevice is marked invalid so the disconnected state is drawn.
        if (_bleClient==null && !Setting.instance().currentDevice.isValid() && currentDevice.isValid()) {
            currentDevice.setInvalid();
        }

        // A valid device gets a fresh load with the spinner on; otherwise the off state is drawn
        // at once without a load.
        if (currentDevice.isValid()) {
            refreshCtrl.setEnabled(true);
            refreshCtrl.setRefreshing(true);
            refresh();
        }
        else {
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * A tab switch removes this fragment, but MainActivity keeps it and shows it again with its
     * BLE client; the client is released only when the fragment is destroyed with its activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_bleClient!=null && !isRemoving()) {
            _bleClient.removeListener(this);
            _bleClient.disconnect();
            _bleClient=null;
        }
    }

    /**
     * Runs on the thread pool rather than AsyncTask's default serial executor, so overlapping
     * calls can run at the same time and each result is applied when it completes.
     */
    private void refresh() {
        LoadDeviceInfoTask task = new LoadDeviceInfoTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Switches the screen to a newly chosen device, first dropping any existing client.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        if (_bleClient!=null) {
            _bleClient.removeListener(this);
            _bleClient.disconnect();
            _bleClient=null;
        }
        // A Bluetooth device gets a new BLEClient with this fragment as listener; the spinner
        // stays on until onConnectionChanged and the load it triggers stop it.
        if (deviceInfo.info instanceof BluetoothDevice) {
            refreshCtrl.setRefreshing(true);
            _bleClient = new BLEClient(deviceInfo, this.getContext(), this);
        }
        else {
            // Another device is stored as QSCtl's default and copied into currentDevice only when
            // it differs from Setting's current device; an equal device skips the copy but is
            // still reloaded.
            if (!Setting.instance().currentDevice.equals(deviceInfo))
            {
                QSCtl.instance().setDefaultDeviceInfo(deviceInfo);

                currentDevice.clone(deviceInfo);
                currentDevice.info = deviceInfo.info;
            }

            refreshCtrl.setEnabled(true);
            refreshCtrl.setRefreshing(true);

            refresh();
            // Draws immediately from currentDevice, before the background load started just above
            // returns.
            updateUI();
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            refresh();
        }
        else {
            // No load follows a failed connection, so the spinner is stopped here. Posted to the
            // view, as a tab switch may have detached this fragment from its activity.
            refreshCtrl.post(mUpdateUIRunnable);
        }

        // The tip dialog shows at most once per fragment instance, on the first connection
        // reported, whatever later connection changes arrive.
        if (isConnected && !tip) {
            tip = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    MessageDialog.dialogInfoMessage(R.string.bluetooth_is_connected,R.string.information)
                            .show(getChildFragmentManager() ,"bluetooth_tip_dialog");
                }
            };
            // Posted through runOnUiThread so the dialog is shown on the main thread whichever
            // thread delivers the callback.
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Fetches device info off the UI thread and applies it on the UI thread. With a client it
     * yields data only while connected and null otherwise; without a client it asks QSCtl.
     */
    private class LoadDeviceInfoTask extends AsyncTask<Void,Void,DeviceInfo> {

        @Override
        protected DeviceInfo doInBackground(Void... voids) {
            DeviceInfo deviceInfo = null;
            // Read once: the UI thread may replace or clear the client while this runs.
            BLEClient client = _bleClient;
            if (client!=null) {
                if (client.isConnected())
                    deviceInfo = client.getDeviceInfo();
            }
            else {
                deviceInfo = QSCtl.instance().getDeviceInfo();
            }
            return deviceInfo;
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            super.onPostExecute(deviceInfo);
            // A null result leaves currentDevice and the screen unchanged, but the spinner is
            // still stopped below.
            if (deviceInfo!=null) {
                currentDevice.clone(deviceInfo);
                updateUI();
            }
            refreshCtrl.setRefreshing(false);
        }
    }

    /**
     * Repaints in two passes: every row, alert, link colour and icon is first reset to the off or
     * unconnected state, then the checks below switch on what currentDevice supports, so a row
     * reads connected only if a check passes on this call. Any exception while drawing is
     * swallowed, leaving the screen partly drawn.
     */
    private void updateUI() {
        try {
            if (TextUtils.isEmpty(currentDevice.title))
                text_device.setText(R.string.no_device_connnected);
            else
                text_device.setText(currentDevice.title);

            text_subtitle11.setText(R.string.not_connected);
            text_subtitle12.setText(R.string.recommended_to_use_direct_connection_mode);
            text_subtitle21.setText(R.string.not_connected);
            text_subtitle22.setText(R.string.connect_aurgaviewer_to_a_router);
            text_subtitle31.setText(R.string.not_secured);
            text_subtitle32.setText(R.string.set_device_passcode_and_network_password_to_protect_your_device);

            iv_alert1.setVisibility(View.VISIBLE);
            iv_alert2.setVisibility(View.VISIBLE);
            iv_alert3.setVisibility(View.VISIBLE);
            text_subtitle12.setVisibility(View.VISIBLE);
            text_subtitle22.setVisibility(View.VISIBLE);
            text_subtitle32.setVisibility(View.VISIBLE);

            linkView.setColor1(getResources().getColor(R.color.link_off));
            linkView.setColor2(getResources().getColor(R.color.link_off));
            linkView.setColor3(getResources().getColor(R.color.link_off));

            ivInternet.setImageResource(R.drawable.connectivity_internet_off);
            ivSecure.setImageResource(R.drawable.connectivity_secure_off);

            if (currentDevice.isValid()) {
                currentDevice.getConnectivityIP(getContext());

                // Link 2 and the internet icon turn on, and step 2 reads connected, when Wi-Fi
                // Direct is enabled or the device reports bridged.
                if (QSCtl.isWiFiDirectEnabled()||currentDevice.bridged) {
                    linkView.setColor2(getResources().getColor(R.color.link_on));
                    ivInternet.setImageResource(R.drawable.connectivity_internet_on);
                    text_subtitle21.setText(R.string.connected);
                    iv_alert2.setVisibility(View.GONE);
                    text_subtitle22.setVisibility(View.GONE);
                }

                // When Utils.isSameIPSection matches bip with the phone's current IP, link 3 turns
                // on and step 1 reads connected, but step 1's alert and hint stay visible; only
                // the branch below hides them.
                if (Utils.isSameIPSection(currentDevice.bip, Utils.currentIP())) {
                    linkView.setColor3(getResources().getColor(R.color.link_on));
                    ivInternet.setImageResource(R.drawable.connectivity_internet_on);
                    text_subtitle11.setText(R.string.connected);
                }

                // Wi-Fi Direct or a matching apip marks step 1 fully connected; a non-empty ssid
                // also lights link 2 and the internet icon, though step 2's text and alert stay as
                // they were.
                if (QSCtl.isWiFiDirectEnabled() || Utils.isSameIPSection(currentDevice.apip, Utils.currentIP())) {
                    linkView.setColor1(getResources().getColor(R.color.link_on));
                    text_subtitle11.setText(R.string.connected);
                    iv_alert1.setVisibility(View.GONE);
                    text_subtitle12.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(currentDevice.ssid)) {
                        linkView.setColor2(getResources().getColor(R.color.link_on));
                        ivInternet.setImageResource(R.drawable.connectivity_internet_on);
                    }
                }

                // Step 3 is secured only with network protection (apPassword or the secured flag)
                // plus a passcode. Example: apPassword set and passcode empty gives the passcode
                // hint; neither apPassword nor secured gives the network password hint, whatever
                // the passcode.
                if ((!TextUtils.isEmpty(currentDevice.apPassword) || currentDevice.secured) && !TextUtils.isEmpty(currentDevice.passcode)) {
                    text_subtitle31.setText(R.string.secured);
                    ivSecure.setImageResource(R.drawable.connectivity_secure_on);
                    iv_alert3.setVisibility(View.GONE);
                    text_subtitle32.setVisibility(View.GONE);
                }
                else {
                    if (!TextUtils.isEmpty(currentDevice.apPassword) || currentDevice.secured)
                        text_subtitle32.setText(R.string.set_device_passcode_to_protect_your_device);
                    else
                        text_subtitle32.setText(R.string.set_network_password_to_protect_your_network);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Only an empty back stack hides the container; a pop that leaves entries keeps it shown. The
     * 500 ms delay keeps it visible while the pop-exit animation plays.
     */
    @Override
    public void onBackStackChanged() {
        if (getFragmentManager().getBackStackEntryCount()==0) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frameContent.setVisibility(View.GONE);
                }
            },500);
        }
    }
}
