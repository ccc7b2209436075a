/*
 * Lets the user view and edit a device's settings (name, passcode, hotspot password, country and
 * channel) and write them back. On the first resume a LoadDeviceInfoTask fetches a DeviceInfo in
 * the background, from client when it is set and otherwise from the QSCtl singleton. It hands the
 * result to mDeviceInfo.clone and posts mRunnable to fill the form. Save checks the two secret
 * lengths and asks for confirmation; doSave then writes the form into mDeviceInfo and sends a
 * snapshot through SaveDeviceInfoTask by the same client-or-QSCtl route. The loadTask and saveTask
 * fields keep at most one task of each kind running.
 */
package com.mellaro.shared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellaro.shared.configuration.BLEClient;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.OnBLEClientListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.ui.AnimFragment;

import java.util.List;

public class DeviceSettingFragment extends AnimFragment implements OnBLEClientListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * When non-null, both background tasks read and write through this BLEClient; when null they
     * fall back to QSCtl.instance().
     */
    public BLEClient client;

    private View rootView;
    private ImageButton button_back;
    private SwipeRefreshLayout refreshCtrl;
    private ImageView iv_country;
    private ImageView iv_channel;
    private ImageView iv_device_passcode;
    private ImageView iv_network_password;

    private Button button_save;

    private EditText text_name;
    private EditText text_device_passcode;
    private TextView text_channel;
    private TextView text_country;
    private EditText text_network_password;

    /**
     * Set on the first onResume so the automatic load runs once per instance; later loads come
     * only from the swipe-to-refresh gesture.
     */
    private boolean inited = false;
    /**
     * Non-null while a load is in flight; loadData checks it so repeated refresh swipes do not
     * start parallel loads, and LoadDeviceInfoTask.onPostExecute resets it.
     */
    private LoadDeviceInfoTask loadTask = null;
    /**
     * Same guard for saving: doSave starts a new SaveDeviceInfoTask only when this is null, so a
     * second confirm while a save runs is dropped.
     */
    private SaveDeviceInfoTask saveTask = null;
    /**
     * Copies mDeviceInfo into the form. If getRegionName gives an empty name for the stored
     * country code, the code itself is replaced by the default region before display, so a later
     * save sends that default.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCtrl.setRefreshing(false);
            if (mDeviceInfo != null) {
                text_name.setText(mDeviceInfo.title);
                text_device_passcode.setText(mDeviceInfo.passcode);
                text_channel.setText(String.format("%d",mDeviceInfo.channel));
                text_network_password.setText(mDeviceInfo.apPassword);

                String region = WiFiBandUtils.getRegionName(mDeviceInfo.countryCode);
                if(TextUtils.isEmpty(region)){
                    mDeviceInfo.countryCode = WiFiBandUtils.getDefaultRegion();
                    region = WiFiBandUtils.getRegionName(mDeviceInfo.countryCode);
                }
                text_country.setText(region);
            }
        }
    };


    /**
     * Created up front and never reassigned: loaded values go in through clone, so the references
     * handed to ChannelFragment and CountryFragment keep pointing at the object this fragment
     * saves from.
     */
    private DeviceInfo mDeviceInfo = new DeviceInfo();

    /**
     * Country codes in menu order; showCountryList uses each index as the menu item id and maps
     * the chosen id back through this list.
     */
    private List<String> regions = WiFiBandUtils.getRegions();

    public DeviceSettingFragment() {
        // Required empty public constructor
    }

    public static DeviceSettingFragment newInstance(String param1, String param2) {
        DeviceSettingFragment fragment = new DeviceSettingFragment();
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!inited){
            inited = true;
            // The spinner is turned on here and turned off in LoadDeviceInfoTask.onPostExecute.
            refreshCtrl.setRefreshing(true);
            loadData();
        }
    }

    private void loadData(){
        if(null == loadTask){
            loadTask = new LoadDeviceInfoTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Switches an EditText between masked and plain text by replacing its whole input type; the
     * eye buttons later read the password variation bit back from it to learn the current state.
     */
    private void setEditTextSecured(EditText editText,boolean secured){
        if(secured){
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else{
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_NORMAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, for example when this fragment
        // returns from the back stack, so views are looked up and listeners attached only once.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_device_setting, container, false);

            button_back = rootView.findViewById(R.id.button_back);
            button_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            refreshCtrl = rootView.findViewById(R.id.refresh_ctrl);

            button_save = rootView.findViewById(R.id.button_save);
            button_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Save();
                }
            });

            text_name = rootView.findViewById(R.id.text_name);
            text_device_passcode = rootView.findViewById(R.id.text_device_passcode);
            text_network_password = rootView.findViewById(R.id.text_network_password);
            text_country = rootView.findViewById(R.id.text_country);
            text_channel = rootView.findViewById(R.id.text_channel);
            // Both secret fields start masked, which is the state the eye-button handlers expect
            // to read on their first tap.
            setEditTextSecured(text_device_passcode,true);
            setEditTextSecured(text_network_password,true);

            rootView.findViewById(R.id.iv_country).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCountry();
                }
            });

            rootView.findViewById(R.id.iv_channel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeChannel();
                }
            });

            iv_device_passcode = rootView.findViewById(R.id.iv_accessary_password);
            iv_device_passcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tests the password variation bit. A field set by setEditTextSecured(true)
                    // has TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, so the test gives true.
                    // The flip makes it false, the field becomes plain text and the open-eye icon
                    // is shown.
                    boolean isSecured = (text_device_passcode.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    isSecured = !isSecured;
                    setEditTextSecured(text_device_passcode,isSecured);
                    if(!isSecured)
                        iv_device_passcode.setImageResource(R.drawable.list_item_accessary_eye_on);
                    else
                        iv_device_passcode.setImageResource(R.drawable.list_item_accessary_eye_off);
                }
            });

            iv_network_password = rootView.findViewById(R.id.iv_accessary_network_password);
            iv_network_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same toggle as for the passcode field, applied to the hotspot password and
                    // its own eye icon.
                    boolean isSecured = (text_network_password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    isSecured = !isSecured;
                    setEditTextSecured(text_network_password,isSecured);
                    if(!isSecured)
                        iv_network_password.setImageResource(R.drawable.list_item_accessary_eye_on);
                    else
                        iv_network_password.setImageResource(R.drawable.list_item_accessary_eye_off);
                }
            });

            iv_country = rootView.findViewById(R.id.iv_country);
            iv_country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCountryList();
                }
            });

            iv_channel = rootView.findViewById(R.id.iv_channel);
            iv_channel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChannelList();
                }
            });

            // A swipe while a load is already running starts nothing new; that running task's
            // onPostExecute stops the spinner.
            refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });
        }

        return rootView;
    }

    /**
     * Offers only the channels allowed for the current country code. It does nothing when the
     * device info is not valid or the code yields no channels.
     */
    private void showChannelList(){
        if(mDeviceInfo == null || !mDeviceInfo.isValid())
            return;
        int[] channels = WiFiBandUtils.getChannels(mDeviceInfo.countryCode);
        if(channels == null || channels.length == 0)
            return;
        PopupMenu popup = new PopupMenu(getContext(), iv_channel);
        for (int i=0;i<channels.length;i++) {
            // The item id is the index, while the order argument is the channel number itself, so
            // items sort by channel; channels {1, 6, 11} get ids 0, 1, 2 and orders 1, 6, 11.
            popup.getMenu().add(0,i,channels[i],String.format("%d",channels[i]));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try{
                    // The channel is parsed back from the item title; if parsing throws, the
                    // previous channel is kept and shown again.
                    mDeviceInfo.channel = Integer.parseInt(menuItem.getTitle().toString());
                }
                catch (Exception e){
                }
                text_channel.setText(String.format("%d",mDeviceInfo.channel));
                return true;
            }
        });
        popup.show();
    }

    private void showCountryList(){
        PopupMenu popup = new PopupMenu(getContext(), iv_country);
        for (int i=0;i<regions.size();i++) {
            // The item id is the index into regions, which the click handler uses to look up the
            // chosen code.
            popup.getMenu().add(0,i,i,WiFiBandUtils.getRegionName(regions.get(i)));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mDeviceInfo.countryCode = regions.get(menuItem.getItemId());
                int[] channels = WiFiBandUtils.getChannels(mDeviceInfo.countryCode);
                text_country.setText(WiFiBandUtils.getRegionName(mDeviceInfo.countryCode));

                // Switching country resets the channel to the first channel of the new country so
                // the pair stays consistent; with an empty list the old channel stays.
                if(channels.length > 0) {
                    mDeviceInfo.channel = channels[0];
                    text_channel.setText(String.format("%d", mDeviceInfo.channel));
                }
                return true;
            }
        });
        popup.show();
    }

    private void updateDeviceInfo()
    {
        // Posting queues the form update on the view's message queue, so it runs on the UI thread
        // after the current callback returns.
        rootView.post(mRunnable);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    /**
     * Opens ChannelFragment in child_view with the same DeviceInfo object, not a new one, so any
     * change the child makes to it is what this fragment later saves. The back stack entry lets
     * Back return here.
     */
    private void changeChannel(){
        ChannelFragment fragment = new ChannelFragment();
        fragment.mDeviceInfo = mDeviceInfo;

        // Get the FragmentManager
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit,
                        R.anim.view_pop_enter, R.anim.view_pop_exit)
                .replace(R.id.child_view, fragment);
        // Commit the transaction
        transaction.addToBackStack("ChannelFragment");
        transaction.commit();
    }

    /**
     * Same navigation as changeChannel, for CountryFragment.
     */
    private void changeCountry(){
        CountryFragment fragment = new CountryFragment();
        fragment.mDeviceInfo = mDeviceInfo;

        // Get the FragmentManager
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.view_slide_enter, R.anim.view_slide_exit,
                        R.anim.view_pop_enter, R.anim.view_pop_exit)
                .replace(R.id.child_view, fragment);
        // Commit the transaction
        transaction.addToBackStack("CountryFragment");
        transaction.commit();
    }

    /**
     * Runs only after the user confirms the reboot warning; the length checks repeat those of Save
     * but return silently. The task gets a new DeviceInfo filled through clone, so the background
     * thread works on its own object while the form keeps using mDeviceInfo.
     */
    private void doSave(){
        String deviceName = text_name.getText().toString();
        String devicePasscode = text_device_passcode.getText().toString();
        String networkPassword = text_network_password.getText().toString();
        int channel = mDeviceInfo.channel;
        String countryCode = mDeviceInfo.countryCode;

        // An empty passcode is allowed; otherwise it needs at least 4 characters.
        if(devicePasscode.length() != 0 && devicePasscode.length() < 4)
            return;

        if(networkPassword.length() != 0 && networkPassword.length() < 8)
            return;

        mDeviceInfo.title = deviceName;
        mDeviceInfo.passcode = devicePasscode;
        mDeviceInfo.channel = channel;
        mDeviceInfo.apPassword = networkPassword;
        mDeviceInfo.countryCode = countryCode;

        if(saveTask == null)
        {
            saveTask = new SaveDeviceInfoTask();
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.clone(mDeviceInfo);
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,deviceInfo);
        }
    }

    /**
     * Validates before asking. An empty field is accepted; otherwise the passcode needs at least 4
     * characters and the hotspot password at least 8. For example, "123" or a 7-character password
     * shows an error and stops. Only valid input reaches the reboot warning, whose confirm calls
     * doSave and whose cancel does nothing.
     */
    private void Save(){
        String deviceName = text_name.getText().toString();
        String devicePasscode = text_device_passcode.getText().toString();
        String networkPassword = text_network_password.getText().toString();
        int channel = mDeviceInfo.channel;
        String countryCode = mDeviceInfo.countryCode;

        if(devicePasscode.length() != 0 && devicePasscode.length() < 4){
            MessageDialog.dialogErrorMessage(R.string.passcode_length_is_invalid,R.string.error)
                    .show(getFragmentManager(),"com.mellaro.error");
            return;
        }

        if(networkPassword.length() != 0 && networkPassword.length() < 8){
            MessageDialog.dialogErrorMessage(R.string.hotspot_password_length_is_invalid,R.string.error)
                    .show(getFragmentManager(),"com.mellaro.error");
            return;
        }

        MessageDialog dlg = MessageDialog.dialogWarnMessage(R.string.saving_device_settings_will_cause_reboot,R.string.warning);
        // Clearing cancelButtonHidden shows a cancel button, so the user can back out of a save
        // that reboots the device.
        dlg.cancelButtonHidden = false;
        dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object value) {
                doSave();
            }

            @Override
            public void onCancel(MessageDialog dialog) {
            }
        });

        dlg.show(getChildFragmentManager(),"com.mellaro.warning");
    }

    /**
     * Sends one DeviceInfo snapshot off the UI thread. The Boolean result is always false and is
     * not read; onPostExecute clears saveTask so the next confirm can save again, and stops the
     * refresh spinner.
     */
    private class SaveDeviceInfoTask extends AsyncTask<DeviceInfo,Void,Boolean>
    {
        @Override
        protected Boolean doInBackground(DeviceInfo... params) {
            DeviceInfo deviceInfo = params[0];
            if(client != null){
                client.setDeviceInfo(deviceInfo);
            }
            else{
                QSCtl.instance().saveDeviceInfo(deviceInfo);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            saveTask = null;
            refreshCtrl.setRefreshing(false);
        }
    }

    /**
     * Fetches the device settings off the UI thread. A null result leaves mDeviceInfo unchanged,
     * but the form is still redrawn from it, and loadTask is cleared either way so the next swipe
     * can reload.
     */
    private class LoadDeviceInfoTask extends AsyncTask<Void,Void,DeviceInfo>
    {
        @Override
        protected DeviceInfo doInBackground(Void... voids) {
            if(client != null){
                return client.getDeviceInfo();
            }
            return QSCtl.instance().getDeviceInfo();
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            super.onPostExecute(deviceInfo);
            refreshCtrl.setRefreshing(false);
            if(deviceInfo != null){
                mDeviceInfo.clone(deviceInfo);
            }
            loadTask = null;
            updateDeviceInfo();
        }
    }
}
