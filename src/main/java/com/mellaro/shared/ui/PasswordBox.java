/*
 * Edit text that, once secured, shows an eye icon on the right and switches between masked and
 * plain text when a touch is released over that icon. setSecured sets the starting state (masked
 * or plain, icon or none). onTouchEvent then toggles the input type and icon on each tap.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.mellaro.shared.R;
import com.mellaro.shared.Utils;

public class PasswordBox extends AppCompatEditText {

    /**
     * Taps on the icon area do nothing until setSecured(true) is called.
     */
    private boolean isSecured = false;

    public PasswordBox(Context context) {
        super(context);
    }

    public PasswordBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Acting only on release means one tap toggles exactly once.
        if (isSecured && action == MotionEvent.ACTION_UP) {
            if (isEnabled()) {
                int width = getWidth();
                int paddingRight = getTotalPaddingRight();
                int x = (int)event.getX();
                // Total right padding includes the compound drawable, so this is the icon's strip;
                // e.g. width 400 and padding 60 means any x above 340 toggles.
                if (x > (width - paddingRight)) {
                    // If the text is masked, it becomes plain and shows the open-eye icon;
                    // otherwise it is masked again.
                    if (Utils.hasAttribute(getInputType(), InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_item_accessary_eye_on, 0);
                        setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_item_accessary_eye_off, 0);
                        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // Keeps the cursor after the last character once the input type changes.
                    this.setSelection(getText().length());
                }
            }
        }
        // Every event still reaches the base class, so ordinary editing touches keep working.
        return super.onTouchEvent(event);
    }

    public void setSecured(boolean secured) {
        this.isSecured = secured;
        if (secured) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_item_accessary_eye_off, 0);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            // Turning security off clears all four compound drawables, not only the right one.
            setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
            setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }
}
