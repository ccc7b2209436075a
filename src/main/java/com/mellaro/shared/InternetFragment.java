/*
 * Shows the Wi-Fi networks a device reports as a pull-to-refresh list and lets the user join a
 * network or forget the connected one. Each device call goes through the public client when it is
 * set, and through the QSCtl singleton when it is not. Four AsyncTask subclasses run those calls
 * off the main thread. Each task is held in its own field, which stays non-null while the task
 * runs and is cleared in onPostExecute, so a second request of the same kind is dropped.
 * LoadSSIDTask fills the shared aps list, which APAdapter shows plus one trailing row; a scan
 * leads into a reload, and a connect or forget ends in a dialog that pops the fragment off the
 * back stack.
 */
package com.mellaro.shared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.APBridgingDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.ui.AnimFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InternetFragment extends AnimFragment implements IDeviceDetectedListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private ImageButton button_back;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Public and never assigned inside this class; when it is null, every task falls back to
     * QSCtl.instance().
     */
    public BLEClient client;
    private ListView listView;
    private APAdapter adapter;
    /**
     * Refilled in LoadSSIDTask.onPostExecute, which runs on the main thread, so the adapter reads
     * it on the same thread that fills it.
     */
    private List<AccessPoint> aps = new ArrayList<>();
    /**
     * Lets onResume start only the first load, so coming back to this fragment keeps the current
     * list until the user swipes.
     */
    private boolean inited = false;
    /**
     * Each task field is non-null only while its task runs; the checks before each start drop
     * overlapping requests instead of queueing them.
     */
    private LoadSSIDTask loadTask = null;
    private ScanNetworkTask scanNetworkTask = null;
    private ConnectAccessPointTask connectAccessPointTask = null;
    private ForgetAccessPointTask forgetAccessPointTask = null;

    /**
     * Starts a network scan and calls loadData only after Utils.sleep(5000) returns, so the list
     * is read again after that wait; its Boolean result is always null.
     */
    private class ScanNetworkTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (client != null) {
                client.scanNetwork();
            } else {
                QSCtl.instance().scanNetwork();
            }

            Utils.sleep(5000);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Cleared before the reload so that a later swipe can start another scan.
            scanNetworkTask = null;

            // If a LoadSSIDTask is already in flight, loadData does nothing and that running load
            // supplies the list.
            loadData();
        }
    }

    /**
     * Removes the given access point through the client or QSCtl; onPostExecute shows the
     * reconnect prompt whatever Boolean comes back.
     */
    private class ForgetAccessPointTask extends AsyncTask<AccessPoint, Void, Boolean> {
        @Override
        protected Boolean doInBackground(AccessPoint... params) {
            AccessPoint ap = params[0];
            if (client != null) {
                return client.removeAccessPoint(ap);
            }

            return QSCtl.instance().removeAccessPoint(ap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            forgetAccessPointTask = null;
            refreshLayout.setRefreshing(false);

            // Clears QSCtl's default device info before the reconnect prompt.
            QSCtl.instance().setDefaultDeviceInfo(null);

            showMessageAndGoBack();
        }
    }

    /**
     * Rebuilds aps from the client's access points and marks each one connected exactly when its
     * bssid equals mDeviceInfo's; with no mDeviceInfo the list stays empty and only the trailing
     * row shows.
     */
    private Runnable mSSIDRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(false);
            aps.clear();

            if (mDeviceInfo != null) {
                aps.addAll(client.getAccessPoints());

                for (AccessPoint ap : aps) {
                    ap.connected = TextUtils.equals(ap.bssid, mDeviceInfo.bssid);
                }
            }

            Collections.sort(aps);

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Items and ids are placeholders (null and 0), so a click is resolved by its position in
     * onSelectItemAt.
     */
    private class APAdapter extends BaseAdapter {
        // One extra row at the end for entering another network
        @Override
        public int getCount() {
            return aps.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Rows are recycled, so each visibility below is set on every call rather than
                // left to the inflated defaults.
                view = getLayoutInflater().inflate(R.layout.list_item_accesspoint, null);
                view.setMinimumHeight((int) getResources().getDimension(R.dimen.list_item_ap_height));
            }

            ImageView ivChecked = view.findViewById(R.id.iv_checked);
            TextView textName = view.findViewById(R.id.text_name);
            TextView textSubtitle = view.findViewById(R.id.text_subtitle);
            ImageView ivSignal = view.findViewById(R.id.iv_signal);
            ImageView ivSecure = view.findViewById(R.id.iv_secure);
            ImageView ivInfo = view.findViewById(R.id.iv_info);

            // Positions 0 to aps.size()-1 map to real access points; position aps.size() gets a
            // throwaway AccessPoint that carries only the localized "other" label, and its
            // subtitle is hidden.
            AccessPoint ap;
            if (position < aps.size()) {
                ap = aps.get(position);
                textSubtitle.setVisibility(View.VISIBLE);
            } else {
                ap = new AccessPoint();
                ap.ssid = UiUtils.getString(getContext(), R.string.other);
                textSubtitle.setVisibility(View.GONE);
            }

            textName.setText(ap.ssid);
            // Channels above 20 are labelled 5G: channel 36 gives "5G", and channel 11 gives
            // "2.4G".
            if (ap.channel > 20)
                textSubtitle.setText("5G");
            else
                textSubtitle.setText("2.4G");

            // Reset to visible because a recycled view may come from the trailing row, whose icons
            // are hidden at the end of this method.
            ivSignal.setVisibility(View.VISIBLE);
            ivInfo.setVisibility(View.VISIBLE);

            if (ap.connected) {
                ivChecked.setVisibility(View.VISIBLE);
            } else {
                ivChecked.setVisibility(View.INVISIBLE);
            }

            if (ap.secured) {
                ivSecure.setVisibility(View.VISIBLE);
            } else {
                ivSecure.setVisibility(View.INVISIBLE);
            }

            // The thresholds are strict: 94 gives wifi_signal_4, 75 gives wifi_signal_3, 40 gives
            // wifi_signal_2, and any value of 35 or lower gives wifi_signal_1.
            if (ap.signal > 90) {
                ivSignal.setImageResource(R.drawable.wifi_signal_4);
            } else if (ap.signal > 60) {
                ivSignal.setImageResource(R.drawable.wifi_signal_3);
            } else if (ap.signal > 35) {
                ivSignal.setImageResource(R.drawable.wifi_signal_2);
            } else if (ap.signal > 10) {
                ivSignal.setImageResource(R.drawable.wifi_signal_1);
            } else {
                ivSignal.setImageResource(R.drawable.wifi_signal_1);
            }


            // The trailing row shows no signal or info icon, whatever icon the signal of its blank
            // AccessPoint picked above.
            if (position >= aps.size()) {
                ivSignal.setVisibility(View.INVISIBLE);
                ivInfo.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * Only turns the pull-to-refresh spinner on; turning it off is left to the tasks'
     * onPostExecute.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(true);
        }
    };

    /**
     * Asks the client for device info when one is set and discards the value returned.
     */
    private Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (client != null)
                client.getDeviceInfo();
        }
    };

    /**
     * Reads device info first and asks for the access point list only if that info is non-null; a
     * null device info or a null list both reach onPostExecute as null, which empties aps.
     */
    private class LoadSSIDTask extends AsyncTask<Void, Void, List<AccessPoint>> {
        @Override
        protected List<AccessPoint> doInBackground(Void... args) {
            QSCtl ctl = QSCtl.instance();
            DeviceInfo di;
            if (client != null) {
                di = client.getDeviceInfo();
            } else {
                di = ctl.getDeviceInfo();
            }
            if (di != null) {
                List<AccessPoint> aps;
                if (client != null) {
                    aps = client.getAccessPoints();
                } else {
                    aps = QSCtl.instance().getAPList();
                }

                if (aps == null)
                    return aps;

                //set current connected state.
                for (AccessPoint ap : aps) {
                    // Only true is written here, so an access point whose bssid differs keeps the
                    // connected value it arrived with.
                    if (TextUtils.equals(di.bssid, ap.bssid)) {
                        ap.connected = true;
                    }
                }

                // Ordered by AccessPoint's own compareTo.
                Collections.sort(aps);

                return aps;
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<AccessPoint> accessPoints) {
            super.onPostExecute(accessPoints);

            // Cleared first so that a later loadData can start a new load.
            loadTask = null;

            // Stops the spinner that onResume, a swipe or a forget confirm turned on.
            refreshLayout.setRefreshing(false);
            aps.clear();

            if (accessPoints != null)
                aps.addAll(accessPoints);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Read only by mSSIDRunnable, which uses its bssid to decide which access point is connected.
     */
    private DeviceInfo mDeviceInfo = null;

    /**
     * Puts both strings into the arguments bundle so they survive re-creation of the fragment;
     * onCreate reads them back into mParam1 and mParam2.
     */
    public static InternetFragment newInstance(String param1, String param2) {
        InternetFragment fragment = new InternetFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so a later onCreateView (for example after
        // returning from the back stack) gets the same view, adapter and listeners instead of new
        // ones.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);

            button_back = rootView.findViewById(R.id.button_back);
            button_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goback();
                }
            });

            refreshLayout = rootView.findViewById(R.id.refresh_ctrl);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe during a running scan starts nothing new; the spinner it shows is
                    // stopped by the load that the running scan starts.
                    if (scanNetworkTask == null) {
                        scanNetworkTask = new ScanNetworkTask();
                        scanNetworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            TextView titleView = rootView.findViewById(R.id.text_title);
            titleView.setText("WLAN");

            // The save button is hidden because the list acts on each selection.
            rootView.findViewById(R.id.button_save).setVisibility(View.INVISIBLE);

            listView = rootView.findViewById(R.id.list_ap);
            adapter = new APAdapter();
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setAdapter(adapter);

            listView.setBackgroundResource(R.drawable.list_view_background);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    onSelectItemAt(position);
                }
            });
        }

        return rootView;
    }

    /**
     * Pops the current back stack entry; the back button and both information dialogs use it.
     */
    private void goback() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added on every resume and removed in onPause, so deviceStateChanged only arrives while
        // the fragment is resumed.
        QSCtl.instance().addListener(this);

        if (!inited) {
            inited = true;
            // Spinner shown before the first load; LoadSSIDTask.onPostExecute turns it off.
            refreshLayout.setRefreshing(true);
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        QSCtl.instance().removeListener(this);
    }

    /**
     * The thread-pool executor lets this load run alongside a scan, connect or forget task, rather
     * than waiting behind them on AsyncTask's serial default.
     */
    private void loadData() {
        if (loadTask == null) {
            loadTask = new LoadSSIDTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void deviceStateChanged(DeviceInfo deviceInfo) {
        // The dialog is shown only when a client is set and Setting's current device is valid;
        // confirming it pops the fragment.
        if (client != null && Setting.instance().currentDevice.isValid()) {
            MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.device_connected, R.string.information);
            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object objectInfo) {
                    goback();
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });
            dialog.confirmButtonText = UiUtils.getString(getContext(), R.string.dialog_button_done);
            dialog.show(getFragmentManager(), "com.mellaro.deviceconnected");
        }
    }

    @Override
    public void startDetectingDevice() {

    }

    @Override
    public void endDetectingDevice() {

    }

    //Test

    private void buildFakeData() {
        AccessPoint ap = new AccessPoint();
        ap.signal = 94;
        ap.connected = true;
        ap.ssid = "Alex's Aurga";
        ap.secured = true;
        aps.add(ap);

        ap = new AccessPoint();
        ap.signal = 32;
        ap.ssid = "Home";
        aps.add(ap);

        ap = new AccessPoint();
        ap.signal = 56;
        ap.ssid = "Office";
        aps.add(ap);

        ap = new AccessPoint();
        ap.signal = 56;
        ap.ssid = "O123";
        ap.secured = true;
        aps.add(ap);

        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation first; the access point travels through the dialog's objectInfo, and
     * the forget task starts only on confirm.
     */
    private void removeAccessPoint(final AccessPoint ap) {
        MessageDialog dialog = new MessageDialog();
        dialog.title = UiUtils.getString(getContext(), R.string.forget_network);
        dialog.message = String.format(UiUtils.getString(getContext(), R.string.forget_network_message), ap.ssid);
        dialog.objectInfo = ap;
        dialog.confirmButtonText = UiUtils.getString(getContext(), R.string.dialog_button_forget);
        dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object objectInfo) {
                AccessPoint ap = (AccessPoint) objectInfo;
                // The spinner turns on even if a forget task is already running; then no new task
                // starts, and the running task's onPostExecute turns the spinner off.
                refreshLayout.setRefreshing(true);

                if (forgetAccessPointTask == null) {
                    forgetAccessPointTask = new ForgetAccessPointTask();
                    forgetAccessPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
                }
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        dialog.show(getFragmentManager(), "com.mellaro.forgetnetwork");
    }

    /**
     * Joins the given access point through the client or QSCtl; onPostExecute shows the reconnect
     * prompt whatever Boolean comes back.
     */
    private class ConnectAccessPointTask extends AsyncTask<AccessPoint, Void, Boolean> {

        @Override
        protected Boolean doInBackground(AccessPoint... params) {
            AccessPoint ap = params[0];
            if (client != null) {
                return client.connectAccessPoint(ap);
            }

            return QSCtl.instance().connectAccessPoint(ap);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            connectAccessPointTask = null;
            showMessageAndGoBack();
        }
    }

    /**
     * Clears QSCtl's default device info, then shows an information dialog whose confirm pops the
     * fragment.
     */
    private void showMessageAndGoBack() {
        QSCtl.instance().setDefaultDeviceInfo(null);

        try {
            MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.reconnect_to_aurga_viewer, R.string.information);
            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object objectInfo) {
                    goback();
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });
            // getFragmentManager returns null once the fragment is detached, for example when a
            // task ends after the user has left; then no dialog is shown, and any exception while
            // building or showing it is swallowed.
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                dialog.show(fm, "com.mellaro.reconnect");
            }
        } catch (Exception e) {

        }
    }

    /**
     * A connected network gets the forget prompt, an open network is joined at once, and a secured
     * network or the trailing row opens APBridgingDialog.
     */
    private void onSelectItemAt(int position) {
        try {
            AccessPoint ap = null;
            // Rows past the list hold no access point. The trailing "other" row falls through with
            // ap null, so the bridging dialog opens with the generic connect_network title and no
            // preset access point.
            if (position < aps.size()) {
                ap = aps.get(position);

                if (ap.connected) {
                    removeAccessPoint(ap);
                    return;
                }

                if (!ap.secured) {
                    if (connectAccessPointTask == null) {
                        connectAccessPointTask = new ConnectAccessPointTask();
                        connectAccessPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
                    }

                    return;
                }
            }

            APBridgingDialog dialog = new APBridgingDialog();
            // Uses the generic title when no access point is preset; otherwise the connect_ssid
            // format is filled with the network's ssid.
            if (ap == null)
                dialog.title = UiUtils.getString(getContext(), R.string.connect_network);
            else
                dialog.title = String.format(UiUtils.getString(getContext(), R.string.connect_ssid), ap.ssid);
            dialog.accessPoint = ap;

            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object objectInfo) {
                    // The access point comes back from the dialog's objectInfo, not from the ap
                    // captured above.
                    AccessPoint ap = (AccessPoint) objectInfo;
                    if (connectAccessPointTask == null) {
                        connectAccessPointTask = new ConnectAccessPointTask();
                        connectAccessPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
                    }
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });
            // Any exception from building or showing the dialog is printed, and the selection is
            // then ignored.
            dialog.show(getFragmentManager(), "com.mellaro.apbrigde");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
