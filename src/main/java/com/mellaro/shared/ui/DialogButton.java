/*
 * An AppCompatButton whose constructors each call an empty init method and whose setEnabled just
 * calls the superclass, so it behaves as a plain AppCompatButton.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class DialogButton extends AppCompatButton {
    public DialogButton(Context context) {
        super(context);
        init();
    }

    public DialogButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialogButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
