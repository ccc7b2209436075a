/*
 * Reuses the message dialog frame with a progress bar added. Unlike the base dialog, the buttons
 * only call the listener and never dismiss, so the caller closes it; confirm passes null, and
 * title and message are set even when empty, keeping their views.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.mellaro.shared.R;

public class ProgressDialog extends MessageDialog {
    /**
     * Public so callers can update progress after showing; its maximum is set to 10000, so values
     * from 0 to 10000 fill it from empty to full.
     */
    public ProgressBar dlg_progress;

    @Override
    protected View initContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_progress, null);

        dlg_icon = view.findViewById(R.id.dlg_icon);
        dlg_title = view.findViewById(R.id.dlg_title);
        dlg_message = view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = view.findViewById(R.id.dlg_cancel);
        dlg_confirm = view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);
        dlg_progress = view.findViewById(R.id.dlg_progress);
        dlg_progress.setMax(10000);


        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
        } else {
            dlg_icon.setVisibility(View.GONE);
        }

        dlg_title.setText(title);
        dlg_message.setText(message);

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // Same rules as the base dialog, but the stretched cancel button gets RelativeLayout
        // params where the other dialogs use LinearLayout ones.
        if (cancelButtonHidden && confirmButtonHidden) {
            dlg_button_panel.setVisibility(View.GONE);
        } else if (cancelButtonHidden) {
            dlg_cancel.setVisibility(View.GONE);
            button_border.setVisibility(View.GONE);
        } else if (confirmButtonHidden) {
            dlg_confirm.setVisibility(View.GONE);
            button_border.setVisibility(View.GONE);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            dlg_cancel.setLayoutParams(p);
        }

        // Neither handler calls dismiss, whatever allowDismiss holds, so the listener decides when
        // to close the dialog.
        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(null);
            }
        });

        return view;
    }
}
