/*
 * Builds a dialog fragment that shows an optional icon, title and message above a cancel and a
 * confirm button, and reports clicks to an OnDialogClickListener. Callers fill the public fields,
 * usually through the static factories, before showing it. onCreateView then calls
 * initContentView, which reads those fields once to fill and hide views, and onResume sizes the
 * window from a dimension resource. Subclasses override initContentView to inflate their own
 * layout but assign the same protected view fields, since setTitle and setMessage treat a non-null
 * dlg_title or dlg_message as the sign that the view already exists.
 */
package com.mellaro.shared.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.Setting;

public class MessageDialog extends DialogFragment {
    protected TextView dlg_title;
    protected TextView dlg_message;
    protected ImageView dlg_icon;
    protected AppCompatButton dlg_cancel;
    protected AppCompatButton dlg_confirm;
    protected View dlg_button_panel;
    protected View button_border;
    /**
     * Passed as-is to the listener's onConfirm when the confirm button of this base dialog is
     * pressed.
     */
    public Object objectInfo;
    /**
     * Only a positive resource id is applied and made visible; zero leaves the icon view as the
     * layout defines it.
     */
    public int iconResId;
    protected OnDialogClickListener mOnDialogClickListener;
    public boolean cancelButtonHidden = false;
    public boolean confirmButtonHidden = false;
    /**
     * When false, the buttons still notify the listener but leave the dialog open, so the listener
     * has to dismiss it.
     */
    public boolean allowDismiss = true;
    /**
     * Null or empty keeps the button text from the layout; the same holds for confirmButtonText.
     */
    public String cancelButtonText;
    public String confirmButtonText;
    public String title;
    public String message;
    public int identifier;

    /**
     * Returns an unshown dialog with only the confirm button; each of the four message factories
     * sets the same three fields, so they differ only in name.
     */
    public static MessageDialog dialogInfoMessage(String message, String title) {
        MessageDialog md = new MessageDialog();
        md.title = title;
        md.message = message;
        md.cancelButtonHidden = true;
        return md;
    }

    /**
     * Resolves both resource ids to strings through the activity held by Setting before building
     * the dialog, so that activity must be available at call time.
     */
    public static MessageDialog dialogInfoMessage(int message, int title) {
        String t = UiUtils.getString(Setting.getActivity(), title);
        String m = UiUtils.getString(Setting.getActivity(), message);
        return dialogInfoMessage(m, t);
    }

    public static MessageDialog dialogErrorMessage(String message, String title) {
        MessageDialog md = new MessageDialog();
        md.title = title;
        md.message = message;
        md.cancelButtonHidden = true;
        return md;
    }

    public static MessageDialog dialogErrorMessage(int message, int title) {
        String t = UiUtils.getString(Setting.getActivity(), title);
        String m = UiUtils.getString(Setting.getActivity(), message);
        return dialogErrorMessage(m, t);
    }

    public static MessageDialog dialogCompleteMessage(String message, String title) {
        MessageDialog md = new MessageDialog();
        md.title = title;
        md.message = message;
        md.cancelButtonHidden = true;
        return md;
    }

    public static MessageDialog dialogCompleteMessage(int message, int title) {
        String t = UiUtils.getString(Setting.getActivity(), title);
        String m = UiUtils.getString(Setting.getActivity(), message);
        return dialogCompleteMessage(m, t);
    }

    public static MessageDialog dialogWarnMessage(String message, String title) {
        MessageDialog md = new MessageDialog();
        md.title = title;
        md.message = message;
        md.cancelButtonHidden = true;
        return md;
    }

    public static MessageDialog dialogWarnMessage(int message, int title) {
        String t = UiUtils.getString(Setting.getActivity(), title);
        String m = UiUtils.getString(Setting.getActivity(), message);
        return dialogWarnMessage(m, t);
    }

    /**
     * Only one listener is kept; a later call replaces it, and with null both callbacks do
     * nothing.
     */
    public void setOnDialogClickListner(OnDialogClickListener l) {
        mOnDialogClickListener = l;
    }

    /**
     * Before the view exists, the text is stored and applied later by initContentView. After that
     * it goes straight to the TextView, shown unless empty, and the field keeps its old value.
     */
    public void setTitle(String title) {
        if (dlg_title != null) {
            dlg_title.setText(title);
            dlg_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        } else {
            this.title = title;
        }
    }

    public void setMessage(String message) {
        if (dlg_message != null) {
            dlg_message.setText(message);
            dlg_message.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        } else {
            this.message = message;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog gets no platform title bar, touches outside it do not cancel it, and its
        // window background is transparent so only the inflated layout is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return initContentView(inflater);
    }

    @Override
    public void onResume() {
        // The width is applied again on every resume, before super.onResume runs.
        setWindowLayout();
        super.onResume();
    }

    protected void onConfirm(Object objInfo) {
        if (mOnDialogClickListener != null) {
            mOnDialogClickListener.onConfirm(this, objInfo);
        }
    }

    protected void onCancel() {
        if (mOnDialogClickListener != null) {
            mOnDialogClickListener.onCancel(this);
        }
    }


    // 设置窗口的一些属性
    protected void setWindowLayout() {
        // Any failure here, for example when there is no dialog or window, is printed and ignored,
        // leaving the default window size.
        try {
            int dtWidth = (int)getResources().getDimension(R.dimen.dialog_message_width);

            // 设置对话框的大小
            WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
            attr.width = dtWidth; // 宽度
            attr.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

            getDialog().getWindow().setAttributes(attr);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    protected View initContentView(LayoutInflater inflater) {
        // Inflated with a null parent, so the root's own layout size is not used; the window size
        // comes from setWindowLayout instead.
        View view = inflater.inflate(R.layout.dialog_message, null);
        dlg_icon = view.findViewById(R.id.dlg_icon);
        dlg_title = view.findViewById(R.id.dlg_title);
        dlg_message = view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = view.findViewById(R.id.dlg_cancel);
        dlg_confirm = view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);

        if (iconResId > 0) {
            dlg_icon.setImageResource(iconResId);
            dlg_icon.setVisibility(View.VISIBLE);
        }

        // An empty or null title or message removes its view from the layout rather than leaving a
        // blank line.
        if (TextUtils.isEmpty(title)) {
            dlg_title.setVisibility(View.GONE);
        } else {
            dlg_title.setText(title);
        }

        if (TextUtils.isEmpty(message)) {
            dlg_message.setVisibility(View.GONE);
        } else {
            dlg_message.setText(message);
        }

        if (!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if (!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        // Hiding both buttons removes the whole panel; hiding one also removes the divider between
        // them, and a lone cancel button is stretched to fill the panel.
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


        // The listener runs before dismiss, so it still sees the dialog attached and can change
        // allowDismiss or the text first.
        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
                if (allowDismiss)
                    dismiss();
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(objectInfo);
                if (allowDismiss)
                    dismiss();
            }
        });

        return view;
    }

    /**
     * Back presses and programmatic cancels arrive here and reach the listener's onCancel;
     * dismiss() alone does not, which is why the button handlers call onCancel themselves.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancel();
    }

    /**
     * Both callbacks receive the dialog so one listener can serve several dialogs; objInfo is
     * objectInfo in the base class, the selected-option list in OptionDialog, the entered text in
     * SingleInputDialog and null in ProgressDialog.
     */
    static public interface OnDialogClickListener {
        public void onConfirm(MessageDialog dlg, Object objInfo);
        public void onCancel(MessageDialog dlg);
    }
}
