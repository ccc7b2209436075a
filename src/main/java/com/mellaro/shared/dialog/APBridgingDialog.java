/*
 * Shows a dialog that collects access point credentials and passes an AccessPoint to onConfirm. If
 * accessPoint is set before the view is built, the user only types a password, and only when that
 * point is secured. If it is null, the user also types an SSID and a new AccessPoint is created.
 * Title, message and button texts come from MessageDialog fields, and each button calls onCancel
 * or onConfirm before dismissing.
 */
package com.mellaro.shared.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.mellaro.shared.R;
import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.ui.PasswordBox;

public class APBridgingDialog extends MessageDialog {
  public AccessPoint accessPoint;
  protected PasswordBox dlg_ap_password;
  protected EditText dlg_ap_ssid;
  private TextView dlg_hint;

  @Override
  protected View initContentView(LayoutInflater inflater) {
    getDialog().setCanceledOnTouchOutside(true);
    View view = inflater.inflate(R.layout.dialog_ap_bridging, null);

    dlg_title = view.findViewById(R.id.dlg_title);
    dlg_message = view.findViewById(R.id.dlg_message);
    button_border = view.findViewById(R.id.dlg_border2);
    dlg_cancel = view.findViewById(R.id.dlg_cancel);
    dlg_confirm = view.findViewById(R.id.dlg_ok);
    dlg_button_panel = view.findViewById(R.id.dlg_button_panel);
    dlg_ap_password = view.findViewById(R.id.dlg_ap_password);
    dlg_ap_ssid = view.findViewById(R.id.dlg_ap_ssid);
    dlg_hint = view.findViewById(R.id.text_hint);

    dlg_ap_password.setSecured(true);

    if (TextUtils.isEmpty(title)) {
      dlg_title.setVisibility(View.GONE);
    } else {
      dlg_title.setText(title);
    }

    if (TextUtils.isEmpty(message)){
      dlg_message.setVisibility(View.GONE);
    } else{
      dlg_message.setText(message);
    }

    // accessPoint must be assigned before initContentView runs. It is read here to choose which
    // fields are visible, and read again when confirm is pressed.
    if (accessPoint == null){
      dlg_ap_ssid.setVisibility(View.VISIBLE);
    }else{
      dlg_ap_ssid.setVisibility(View.GONE);

      if (!accessPoint.secured){
        dlg_ap_password.setVisibility(View.GONE);
      }
    }

    if (!TextUtils.isEmpty(cancelButtonText)) {
      dlg_cancel.setText(cancelButtonText);
    }
    if (!TextUtils.isEmpty(confirmButtonText)) {
      dlg_confirm.setText(confirmButtonText);
    }
    // If both buttons are hidden, the whole panel goes. If only confirm is hidden, the cancel
    // button gets MATCH_PARENT params so it fills the panel alone.
    if (cancelButtonHidden && confirmButtonHidden) {
      dlg_button_panel.setVisibility(View.GONE);
    } else {
      if (cancelButtonHidden) {
        dlg_cancel.setVisibility(View.GONE);
        button_border.setVisibility(View.GONE);
      }
      if (confirmButtonHidden) {
        dlg_confirm.setVisibility(View.GONE);
        button_border.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        dlg_cancel.setLayoutParams(lp);
      }
    }

    dlg_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onCancel();
        dismiss();
      }
    });

    dlg_confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String p = dlg_ap_password.getText().toString();
        // Only lengths 1 to 7 show the hint and keep the dialog open. For example, "abc" is
        // stopped here, while "" and "abcdefgh" go on.
        if (p.length() > 0 && p.length() < 8){
          dlg_hint.setVisibility(View.VISIBLE);
          return;
        }

        // For a given access point, the typed password is written onto the caller's own object.
        // That happens before the secured check, so the object changes even when the dialog stays
        // open.
        AccessPoint apDevice = accessPoint;
        if (apDevice == null){
          apDevice = new AccessPoint();
          apDevice.ssid = dlg_ap_ssid.getText().toString();
          apDevice.password = dlg_ap_password.getText().toString();
          // For a new point, secured follows from whether any password was typed. An empty SSID
          // returns without confirming or dismissing.
          apDevice.secured = !TextUtils.isEmpty(apDevice.password);

          if (TextUtils.isEmpty(apDevice.ssid)){
            return;
          }
        }else{
          apDevice.password = dlg_ap_password.getText().toString();
          if (apDevice.secured && TextUtils.isEmpty(apDevice.password)){
            return;
          }
        }

        onConfirm(apDevice);
        dismiss();
      }
    });

    return view;
  }
}
