/*
 * A LinearLayout for device list rows that, in simple UI mode, switches its background between the
 * highlighted and normal drawables as its selected state changes; otherwise it behaves as a plain
 * LinearLayout.
 */
package com.mellaro.shared.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mellaro.shared.R;
import com.mellaro.shared.configuration.Setting;

public class DeviceListItemView extends LinearLayout {


    public DeviceListItemView(Context context) {
        super(context);
    }

    public DeviceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeviceListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The mode is read on every call, so a mode change takes effect at the next selection
        // change; outside simple UI mode the background is left as it is.
        if (Setting.instance().simpleUIMode) {
            if (selected) {
                setBackgroundResource(R.drawable.dialog_device_list_item_bg_highlighted);
            } else {
                setBackgroundResource(R.drawable.dialog_device_list_item_bg_normal);
            }
        }
    }
}
