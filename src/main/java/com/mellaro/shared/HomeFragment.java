/*
 * Hosts a three-step guide whose title and ScrollView content are swapped by gotoStep1, gotoStep2
 * and gotoStep3, with step 1 shown when the view is first built. While resumed it is registered
 * with the QSCtl singleton as a device-detection listener and starts a scan; it unregisters on
 * pause. Its three listener callbacks have empty bodies. Step 2's content opens a popup of BIOS
 * key choices, and picking one shows a BIOSKeyDialog for that key.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.BIOSKeyDialog;
import com.mellaro.shared.keyboard.BIOSKeyType;

public class HomeFragment extends Fragment implements IDeviceDetectedListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Kept across onCreateView calls, so the step already on screen stays and gotoStep1 runs only
     * on the first inflation.
     */
    private View rootView;

    private ScrollView content_view;
    private TextView text_title;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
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
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so this fragment is registered only
        // while resumed.
        QSCtl.instance().addListener(this);
        QSCtl.instance().scan();
    }

    @Override
    public void onPause() {
        QSCtl.instance().removeListener(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_home, container, false);

            text_title = rootView.findViewById(R.id.text_title);
            content_view = rootView.findViewById(R.id.home_step_content);
            gotoStep1();
        }

        return rootView;
    }

    /**
     * The null checks let a caller invoke any step method before onCreateView has run; in that
     * case nothing happens.
     */
    public void gotoStep1(){
        if(text_title != null){
            text_title.setText(R.string.connect_to_aurgaviewer);
        }
        if(content_view != null){
            LayoutInflater inflater = LayoutInflater.from(content_view.getContext());
            // Inflated without a parent, so the layout root's own layout params are not applied;
            // the explicit MATCH_PARENT by WRAP_CONTENT params give full width and natural height
            // inside the ScrollView.
            LinearLayout view =  (LinearLayout)inflater.inflate(R.layout.view_home_step1,null);
            // A ScrollView may hold only one direct child, so the previous step is removed before
            // the new one is added.
            content_view.removeAllViews();
            ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            content_view.addView(view,rlp);
        }
    }

    private void showBIOSKeys(View anchor){
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        // Each item's id and order are the enum ordinal, so the menu keeps enum order and the
        // handler turns the id back into the key with values()[id].
        popup.getMenu().add(0,BIOSKeyType.Del.ordinal(),BIOSKeyType.Del.ordinal(),"Del");
        popup.getMenu().add(0,BIOSKeyType.Esc.ordinal(),BIOSKeyType.Esc.ordinal(),"Esc");
        popup.getMenu().add(0,BIOSKeyType.F1.ordinal(),BIOSKeyType.F1.ordinal(),"F1");
        popup.getMenu().add(0,BIOSKeyType.F2.ordinal(),BIOSKeyType.F2.ordinal(),"F2");
        popup.getMenu().add(0,BIOSKeyType.F8.ordinal(),BIOSKeyType.F8.ordinal(),"F8");
        popup.getMenu().add(0,BIOSKeyType.F10.ordinal(),BIOSKeyType.F10.ordinal(),"F10");
        popup.getMenu().add(0,BIOSKeyType.F12.ordinal(),BIOSKeyType.F12.ordinal(),"F12");
        popup.getMenu().add(0,BIOSKeyType.CtrlAltEsc.ordinal(),BIOSKeyType.CtrlAltEsc.ordinal(),"Ctrl + Alt + Esc");
        popup.getMenu().add(0,BIOSKeyType.CtrlAltDel.ordinal(),BIOSKeyType.CtrlAltDel.ordinal(),"Ctrl + Alt + Delete");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                BIOSKeyType key = BIOSKeyType.values()[menuItem.getItemId()];
                BIOSKeyDialog dlg = new BIOSKeyDialog(key);
                dlg.show(getParentFragmentManager(),"com.mellaro.bioskey");
                return true;
            }
        });
        popup.show();
    }

    public void gotoStep2(){
        if(text_title != null){
            text_title.setText(R.string.connect_to_hdmi_output);
        }
        if(content_view != null){
            LayoutInflater inflater = LayoutInflater.from(content_view.getContext());
            LinearLayout view =  (LinearLayout)inflater.inflate(R.layout.view_home_step2,null);
            LinearLayout enter_bios = view.findViewById(R.id.ll_enter_bios);
            // The whole step view reacts to taps; the popup is anchored on iv_enter_bios when the
            // layout has it, otherwise on the tapped view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View anchor = view.findViewById(R.id.iv_enter_bios);
                    if(anchor == null)
                        anchor = view;
                    showBIOSKeys(anchor);
                }
            });
            content_view.removeAllViews();
            ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            content_view.addView(view,rlp);
        }
    }

    /**
     * Same swap as the other steps, with the third layout and no click handling.
     */
    public void gotoStep3(){
        if(text_title != null){
            text_title.setText(R.string.gestures_fullscreen);
        }
        if(content_view != null){
            LayoutInflater inflater = LayoutInflater.from(content_view.getContext());
            LinearLayout view =  (LinearLayout)inflater.inflate(R.layout.view_home_step3,null);
            content_view.removeAllViews();
            ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            content_view.addView(view,rlp);
        }
    }

    @Override
    public void startDetectingDevice() {

    }

    @Override
    public void endDetectingDevice() {

    }

    @Override
    public void deviceStateChanged(DeviceInfo deviceInfo) {

    }
}
