/*
 * Settings screen for cycling the stream's frame rate and render mode, toggling whether video fits
 * the device screen ratio, and, in debug builds, opening a speed test. Each change is written into
 * the shared Setting instance, saved, and shown in its label. Frame rate and render mode changes
 * are also pushed to StreamClient right away. The view is inflated once and reused on later
 * onCreateView calls.
 */
package com.mellaro.shared;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.SpeedTestDialog;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.ui.AnimFragment;

public class SettingsFragment extends AnimFragment {
    /**
     * Cached root view; when it is set, onCreateView returns it as is, so listeners and labels are
     * set up only on the first call.
     */
    private View rootView;

    private TextView text_fps;
    private TextView text_render_mode;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            View back = rootView.findViewById(R.id.button_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
            // The fps and render rows move their setting one step on each tap rather than opening
            // a picker.
            View fpsView = rootView.findViewById(R.id.sw_fps);
            fpsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFPS();
                }
            });
            View renderView = rootView.findViewById(R.id.sw_render);
            renderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeRender();
                }
            });

            // Help images are given a height of the list item width divided by 2.2. For example, a
            // 1080 px screen with a 16 px margin gives a width of 1048 px and a height of
            // (int)(1048 / 2.2) = 476 px.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            float margin = getResources().getDimension(R.dimen.setting_list_item_margin_horizontal);
            int listItemWidth = (int)(screenWidth - margin * 2);
            int imageWidth = (int)(listItemWidth / 2.2);

            View view = rootView.findViewById(R.id.ll_help);
            // The help section is visible only in DEBUG; INVISIBLE still keeps its space in the
            // layout.
            if (Setting.DEBUG) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
            View helpImage1 = rootView.findViewById(R.id.iv_help1);
            helpImage1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth));
            helpImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelp(0);
                }
            });
            View helpImage2 = rootView.findViewById(R.id.iv_help2);
            helpImage2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth));
            helpImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelp(1);
                }
            });

            SwitchMaterial autoFitVideoAspectSwitch = rootView.findViewById(R.id.sm_fit_video_ratio);
            // The switch starts from the saved value, and each toggle is saved immediately.
            autoFitVideoAspectSwitch.setChecked(Setting.instance().autoFitDeviceScreenRatio);
            autoFitVideoAspectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    Setting.instance().autoFitDeviceScreenRatio = checked;
                    Setting.save();
                }
            });

            text_fps = rootView.findViewById(R.id.text_fps);
            text_render_mode = rootView.findViewById(R.id.text_render);
            // The labels are filled only after both text views are found, because the update
            // methods write to them.
            updateFPSText();
            updateRenderModeText();
        }

        return rootView;
    }

    private void updateRenderModeText() {
        // Only modes 0 to 2 have labels; any other value leaves the text unchanged.
        switch (Setting.instance().renderMode) {
            case 0:
            {
                text_render_mode.setText(R.string.render_basic);
                break;
            }
            case 1:
            {
                text_render_mode.setText(R.string.render_opengl);
                break;
            }
            case 2:
            {
                text_render_mode.setText(R.string.render_vulkan);
                break;
            }
        }
    }

    private void changeRender() {
        // Cycles 0, 1, 2 and back to 0, and any value at or above 3 wraps to 0. The new mode is
        // saved, shown, then sent to the stream client.
        Setting.instance().renderMode ++;
        if (Setting.instance().renderMode >= 3) {
            Setting.instance().renderMode = 0;
        }
        Setting.save();
        updateRenderModeText();
        StreamClient.instance().changeRenderMode(Setting.instance().renderMode);
    }

    private void updateFPSText() {
        // Zero or a negative value means automatic; otherwise the rate is shown with a unit, so 60
        // appears as 60Hz.
        if (Setting.instance().fps <= 0) {
            text_fps.setText(R.string.auto);
        } else {
            text_fps.setText(String.format("%dHz", Setting.instance().fps));
        }
    }

    private void changeFPS() {
        // Cycles 30, then 60, then 0 (automatic); any other value, including 0, becomes 30.
        switch (Setting.instance().fps) {
            case 30:
            {
                Setting.instance().fps = 60;
                break;
            }
            case 60:
            {
                Setting.instance().fps = 0;
                break;
            }
            default:
                Setting.instance().fps = 30;
                break;
        }

        // Saved before it is displayed and before the stream client is told, the same order as in
        // changeRender.
        Setting.save();
        updateFPSText();
        StreamClient.instance().changeFPS(Setting.instance().fps);
    }

    private void showHelp(int index) {
        // Acts only in DEBUG: it flags the speed test on QSCtl, stops the current stream, then
        // opens the speed test dialog.
        if (Setting.DEBUG) {
            QSCtl.instance().speedTest = true;
            StreamClient.instance().stop();
            new SpeedTestDialog().show(getFragmentManager(), "com.mellaro.speedtest");
        }
    }
}
