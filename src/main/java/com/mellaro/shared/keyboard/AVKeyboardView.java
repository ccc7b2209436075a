/*
 * A KeyboardView that loads the keyboard_alphabet XML layout and turns on key previews. Each of
 * the three constructors calls initView after the base constructor, so the keyboard is set before
 * the first draw. onDraw only delegates to the base class.
 */
package com.mellaro.shared.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.mellaro.shared.R;

public class AVKeyboardView extends KeyboardView {
    private Keyboard mKeyboard;

    public AVKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AVKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public AVKeyboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        mKeyboard = new Keyboard(getContext(), R.xml.keyboard_alphabet);
        setKeyboard(mKeyboard);
        setPreviewEnabled(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
