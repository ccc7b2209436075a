/*
 * Shows a dialog with no title and a single message line that outside taps do not close.
 * setMessage must be called before the view is created, because onCreateView copies the stored
 * string into the text view only once. On each resume the window width is set from the
 * dialog_message_width dimension.
 */
package com.mellaro.shared.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.R;

public class WiFiDirectDialog extends DialogFragment {
    public TextView text_message;
    public ProgressBar pb_status;
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = inflater.inflate(R.layout.dialog_wifi_direct, null);
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);

        text_message = v.findViewById(R.id.text_message);
        text_message.setText(message);

        return v;
    }

    /**
     * The width comes from a dimension resource and the height wraps the content; on failure the
     * error is printed and the window keeps its default size.
     */
    protected void setWindowLayout() {
        try {
            int ww = (int) getResources().getDimension(R.dimen.dialog_message_width);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ww;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setWindowLayout();
    }
}
