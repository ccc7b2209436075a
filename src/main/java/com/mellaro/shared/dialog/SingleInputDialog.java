/*
 * Asks the user for a single text entry in a PasswordBox below the usual title and message,
 * optionally prefilled, with the secured flag passed to the box. The public fields are read once
 * when the view is built. Confirm hands the box's current text as a String to the listener's
 * onConfirm and then dismisses; cancel notifies and dismisses.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.mellaro.shared.R;
import com.mellaro.shared.ui.PasswordBox;

public class SingleInputDialog extends MessageDialog {
    public PasswordBox dlg_input;
    /**
     * Copied into the box by setSecured when the view is built; changing it afterwards has no
     * effect on a shown dialog.
     */
    public boolean secured = false;
    public String hint;
    /**
     * Prefills the box; null or empty leaves the box as the layout defines it.
     */
    public String origin_text;

    @Override
    protected View initContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_single_input, null);

        dlg_icon = view.findViewById(R.id.dlg_icon);
        dlg_title = view.findViewById(R.id.dlg_title);
        dlg_message = view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = view.findViewById(R.id.dlg_cancel);
        dlg_confirm = view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);
        dlg_input = view.findViewById(R.id.dlg_input);

        // Title visibility is set both ways here, unlike the message, which is only ever hidden.
        if (TextUtils.isEmpty(title)) {
            dlg_title.setVisibility(View.GONE);
        } else {
            dlg_title.setVisibility(View.VISIBLE);
            dlg_title.setText(title);
        }


        if(!TextUtils.isEmpty(hint)){
            dlg_input.setHint(hint);
        }

        dlg_message.setText(message);
        if (TextUtils.isEmpty(message)) {
            dlg_message.setVisibility(View.GONE);
        }

        dlg_input.setSecured(secured);


        if(!TextUtils.isEmpty(origin_text)){
            dlg_input.setText(origin_text);
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        if (cancelButtonHidden && confirmButtonHidden) {
            dlg_button_panel.setVisibility(View.GONE);
        } else if (cancelButtonHidden) {
            dlg_cancel.setVisibility(View.GONE);
            button_border.setVisibility(View.GONE);
        } else if (confirmButtonHidden) {
            dlg_confirm.setVisibility(View.GONE);
            button_border.setVisibility(View.GONE);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dlg_cancel.setLayoutParams(p);
        }

        // Both buttons dismiss whatever allowDismiss holds.
        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                dismiss();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so it includes every edit; the listener gets it
                // as objInfo and has to cast it to String.
                onConfirm(dlg_input.getText().toString());
                dismiss();
            }
        });

        return view;
    }
}
