/*
 * Turns soft-keyboard key presses into 9-byte keyboard reports queued on the StreamClient
 * singleton, while the view itself stays nearly transparent. It claims to be a text editor and
 * supplies an input connection that converts deletions into DEL key events, so typed keys and
 * backspaces both reach onKeyDown. show opens the keyboard and takes focus. A click or hide closes
 * it, makes the view invisible and, 500 ms later, reapplies immersive fullscreen to the activity
 * window.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.mellaro.shared.configuration.Keys;
import com.mellaro.shared.configuration.Setting;

public class InvisibleKeyboardView extends FrameLayout {
    public InvisibleKeyboardView(Context context) {
        super(context);

        setupViews();
    }

    public InvisibleKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    public InvisibleKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupViews();
    }

    /**
     * Asks the soft keyboard for no enter action, no extract UI and a no-suggestions
     * visible-password input type. The returned connection is built with fullEditor set to false.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_NONE;
        outAttrs.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

        return new BaseInputConnection(this, false) {
            // A call with both lengths zero still produces one backspace. Otherwise beforeLength
            // backspaces are sent, so 3 gives three DEL presses, and afterLength sends nothing.
            // Success is reported in both cases.
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (afterLength == 0 && beforeLength == 0) {
                    return this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }

                // One backspace per character before the cursor
                for (int i = 0; i < beforeLength; ++i) {
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }

                return true;
            }

        };
    }

    /**
     * Alpha 0x01 leaves the view all but invisible. Touch-mode focusability lets requestFocus in
     * show succeed, and a click anywhere on the view hides the keyboard.
     */
    private void setupViews() {
        setBackgroundColor(0x01ffffff);
        setFocusableInTouchMode(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Returning true lets the input method framework attach the soft keyboard to this view and
     * call onCreateInputConnection.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Each recognised key sets hidkey and may force the Shift modifier. Unmatched keys leave
     * hidkey at 0 and queue nothing. The method returns false on every path, including after a
     * report is queued.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("KB", keyCode + "");
        int mod = event.getModifiers();
        int kcode = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // HID keyboard report: [0] report type, [1] modifier, [3] usage code
                byte[] input = new byte[9];
                int hidkey = 0;
                int modifier = 0;

                input[0] = 0x0a;

                if ((mod & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON) {
                    modifier = 2; // Shift
                }

                // Letters map by their offset from KEYCODE_A: KEYCODE_C is two past KEYCODE_A,
                // giving Keys.A + 2.
                if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
                    hidkey = (kcode - KeyEvent.KEYCODE_A + Keys.A);
                }

                if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
                    hidkey = (kcode - KeyEvent.KEYCODE_1 + Keys.Digit_1);
                }

                // KEYCODE_0 sits just below KEYCODE_1 in Android's numbering, so it cannot use the
                // digit offset above.
                if (keyCode == KeyEvent.KEYCODE_0) {
                    hidkey = Keys.Digit_0;
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hidkey = Keys.Enter;
                }

                if (keyCode == KeyEvent.KEYCODE_SPACE) {
                    hidkey = Keys.Space;
                }

                if (keyCode == KeyEvent.KEYCODE_MINUS) {
                    hidkey = Keys.Minus;
                }

                if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                    hidkey = Keys.Plus;
                }

                // Plus sends the same usage code as the equals key, but with Shift forced on.
                if (keyCode == KeyEvent.KEYCODE_PLUS) {
                    hidkey = Keys.Plus;
                    modifier = 2;
                }

                // These three key codes are consecutive. KEYCODE_BACKSLASH is two past
                // KEYCODE_LEFT_BRACKET, giving Keys.OpenBracket + 2.
                if (keyCode >= KeyEvent.KEYCODE_LEFT_BRACKET && keyCode <= KeyEvent.KEYCODE_BACKSLASH) {
                    hidkey = Keys.OpenBracket + (keyCode - KeyEvent.KEYCODE_LEFT_BRACKET);
                }

                if (keyCode >= KeyEvent.KEYCODE_SEMICOLON && keyCode <= KeyEvent.KEYCODE_APOSTROPHE) {
                    hidkey = Keys.Semicolon + (keyCode - KeyEvent.KEYCODE_SEMICOLON);
                }

                if (keyCode == KeyEvent.KEYCODE_SLASH) {
                    hidkey = Keys.Slash;
                }

                // @, * and # are sent as Shift together with digits 2, 8 and 3.
                if (keyCode == KeyEvent.KEYCODE_AT) {
                    hidkey = Keys.Digit_2;
                    modifier = 2;
                }

                if (keyCode == KeyEvent.KEYCODE_STAR) {
                    hidkey = Keys.Digit_8;
                    modifier = 2;
                }

                if (keyCode == KeyEvent.KEYCODE_POUND) {
                    hidkey = Keys.Digit_3;
                    modifier = 2;
                }

                if (keyCode == KeyEvent.KEYCODE_GRAVE) {
                    hidkey = Keys.Tilde;
                }

                // Period is one past comma, giving Keys.Comma + 1, while comma itself gives
                // Keys.Comma.
                if (keyCode == KeyEvent.KEYCODE_COMMA || keyCode == KeyEvent.KEYCODE_PERIOD) {
                    hidkey = Keys.Comma + 1 * (keyCode - KeyEvent.KEYCODE_COMMA);
                }

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    hidkey = Keys.Backspace;
                }

                if (hidkey == 0) {
                    return false;
                }

                // Bytes 2 and 4 to 8 of the report stay zero.
                input[1] = (byte) modifier;
                input[3] = (byte) hidkey;

                Log.d("KB", String.format("Modifier %02X Key Code %02X", (byte) modifier, (byte) hidkey));

                StreamClient.instance().enqueueInput(input);
        }
        return false;
    }

    final Handler handlerHideSystemBar = new Handler(Looper.getMainLooper());
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Setting.getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Removing pending callbacks first means repeated hides leave a single fullscreen restore 500
     * ms after the last one. The view turns invisible even when the keyboard calls throw, because
     * that step is outside the try.
     */
    public void hide() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            removeCallbacks(runnable);
            postDelayed(runnable, 500);
        } catch (Exception e) {

        }
        setVisibility(View.INVISIBLE);
    }

    /**
     * Visibility is set first because an invisible view cannot take focus. Errors are discarded,
     * which leaves the view visible.
     */
    public void show() {
        setVisibility(View.VISIBLE);

        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

            requestFocus();
        } catch (Exception e) {

        }
    }
}
