/*
 * Turns Android key and mouse events into fixed-size input reports and queues them on the
 * StreamClient singleton. processKeyboard maps each key code through toKey, folds modifier keys
 * into a bit mask, keeps other keys in a held list of at most six, and then sends the whole held
 * state. processMouse turns successive pointer positions into clamped deltas and the vertical
 * scroll axis into a one-step wheel value. Both methods are synchronized on the one shared
 * instance, so the held list, the mask and the last pointer position change one event at a time.
 */
package com.mellaro.shared.touch;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellaro.shared.configuration.Keys;
import com.mellaro.shared.stream.StreamClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards a physical keyboard and mouse to the computer. Keys go out as keyboard reports (type
 * 0x01: modifier bits, then up to six held usages; every press, repeat and release sends the held
 * state), the mouse as mouse reports (type 0x02: buttons, dx, dy, wheel). Nothing is sent while
 * the stream client does not allow input.
 */
public class PhysicalInputHandler {
    /**
     * Created on the first instance() call and reused after that, so held keys and the pointer
     * state carry over from one event to the next.
     */
    private static PhysicalInputHandler _instance = null;

    /**
     * Android key code, then the code from Keys. LeftCtrl to RightShift (0x70 to 0x77) are
     * modifiers.
     */
    private static final int[][] KEY_TABLE = {
            {KeyEvent.KEYCODE_ENTER, Keys.Enter}, {KeyEvent.KEYCODE_ESCAPE, Keys.Esc},
            {KeyEvent.KEYCODE_DEL, Keys.Backspace}, {KeyEvent.KEYCODE_TAB, Keys.Tab},
            {KeyEvent.KEYCODE_SPACE, Keys.Space}, {KeyEvent.KEYCODE_MINUS, Keys.Minus},
            {KeyEvent.KEYCODE_EQUALS, Keys.Plus}, {KeyEvent.KEYCODE_LEFT_BRACKET, Keys.OpenBracket},
            {KeyEvent.KEYCODE_RIGHT_BRACKET, Keys.CloseBracket}, {KeyEvent.KEYCODE_BACKSLASH, Keys.Backslash},
            {KeyEvent.KEYCODE_SEMICOLON, Keys.Semicolon}, {KeyEvent.KEYCODE_APOSTROPHE, Keys.Quotation},
            {KeyEvent.KEYCODE_GRAVE, Keys.Tilde}, {KeyEvent.KEYCODE_COMMA, Keys.Comma},
            {KeyEvent.KEYCODE_PERIOD, Keys.Dot}, {KeyEvent.KEYCODE_SLASH, Keys.Slash},
            {KeyEvent.KEYCODE_CAPS_LOCK, Keys.CapsLock}, {KeyEvent.KEYCODE_SYSRQ, Keys.Print},
            {KeyEvent.KEYCODE_SCROLL_LOCK, Keys.Scroll}, {KeyEvent.KEYCODE_BREAK, Keys.Pause},
            {KeyEvent.KEYCODE_INSERT, Keys.Insert}, {KeyEvent.KEYCODE_MOVE_HOME, Keys.Home},
            {KeyEvent.KEYCODE_PAGE_UP, Keys.PageUp}, {KeyEvent.KEYCODE_FORWARD_DEL, Keys.Del},
            {KeyEvent.KEYCODE_MOVE_END, Keys.End}, {KeyEvent.KEYCODE_PAGE_DOWN, Keys.PageDown},
            {KeyEvent.KEYCODE_DPAD_RIGHT, Keys.Right}, {KeyEvent.KEYCODE_DPAD_LEFT, Keys.Left},
            {KeyEvent.KEYCODE_DPAD_DOWN, Keys.Down}, {KeyEvent.KEYCODE_DPAD_UP, Keys.Up},
            {KeyEvent.KEYCODE_NUM_LOCK, Keys.NumLock}, {KeyEvent.KEYCODE_NUMPAD_DIVIDE, Keys.NumDivide},
            {KeyEvent.KEYCODE_NUMPAD_MULTIPLY, Keys.NumMultiply}, {KeyEvent.KEYCODE_NUMPAD_SUBTRACT, Keys.NumMinus},
            {KeyEvent.KEYCODE_NUMPAD_ADD, Keys.NumPlus}, {KeyEvent.KEYCODE_NUMPAD_ENTER, Keys.NumEnter},
            {KeyEvent.KEYCODE_NUMPAD_0, Keys.Num0}, {KeyEvent.KEYCODE_NUMPAD_DOT, Keys.NumDot},
            {KeyEvent.KEYCODE_CTRL_LEFT, Keys.LeftCtrl}, {KeyEvent.KEYCODE_SHIFT_LEFT, Keys.LeftShift},
            {KeyEvent.KEYCODE_ALT_LEFT, Keys.LeftAlt}, {KeyEvent.KEYCODE_META_LEFT, Keys.LeftWin},
            {KeyEvent.KEYCODE_CTRL_RIGHT, Keys.RightCtrl}, {KeyEvent.KEYCODE_SHIFT_RIGHT, Keys.RightShift},
            {KeyEvent.KEYCODE_ALT_RIGHT, Keys.RightAlt}, {KeyEvent.KEYCODE_META_RIGHT, Keys.RightWin},
    };

    /**
     * Modifier bit of each code from LeftCtrl (0x70) to RightShift (0x77), in code order.
     */
    private static final int[] MODIFIER_BITS = {0x01, 0x08, 0x04, 0x02, 0x10, 0x80, 0x40, 0x20};

    /**
     * Non-modifier Keys codes held now, in press order. The order decides which report slot each
     * code takes.
     */
    private final List<Integer> heldKeys = new ArrayList<>();
    /**
     * Bit mask of held modifiers built from MODIFIER_BITS; it goes into byte 1 of every keyboard
     * report.
     */
    private int modifiers = 0;

    /**
     * Position of the last hover or move sample, the base for the next delta.
     */
    private float lastX;
    private float lastY;
    /**
     * False until a sample has set lastX and lastY, so the first sample after entering sends no
     * jump from an old position.
     */
    private boolean hovering = false;

    public static PhysicalInputHandler instance() {
        if (_instance == null) {
            _instance = new PhysicalInputHandler();
        }
        return _instance;
    }

    /**
     * Letters, digits 1 to 9, F1 to F12 and numpad 1 to 9 map by offset, so KEYCODE_C, which is
     * KEYCODE_A plus 2, becomes Keys.A plus 2. Other keys are looked up in KEY_TABLE, and 0 means
     * unmapped.
     */
    private static int toKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
            return Keys.A + keyCode - KeyEvent.KEYCODE_A;
        if (keyCode == KeyEvent.KEYCODE_0)
            return Keys.Digit_0;
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9)
            return Keys.Digit_1 + keyCode - KeyEvent.KEYCODE_1;
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return Keys.F1 + keyCode - KeyEvent.KEYCODE_F1;
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_1 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
            return Keys.Num1 + keyCode - KeyEvent.KEYCODE_NUMPAD_1;
        for (int[] entry : KEY_TABLE) {
            if (entry[0] == keyCode)
                return entry[1];
        }
        return 0;
    }

    public synchronized void processKeyboard(KeyEvent event) {
        // Checked first, so a disallowed event neither changes the held state nor sends a report.
        if (!StreamClient.instance().isAllowInput())
            return;
        int key = toKey(event.getKeyCode());
        // A key with no mapping is dropped without a report.
        if (key == 0)
            return;
        // Any action other than ACTION_DOWN, including ACTION_UP, counts as a release. Auto-repeat
        // DOWN events change nothing but still resend the state.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (key >= Keys.LeftCtrl && key <= Keys.RightShift) {
            // The index is the offset from LeftCtrl. For example, LeftCtrl plus 1 picks
            // MODIFIER_BITS[1], which is 0x08.
            int bit = MODIFIER_BITS[key - Keys.LeftCtrl];
            modifiers = down ? (modifiers | bit) : (modifiers & ~bit);
        } else if (down) {
            // A repeat of a held key is not added twice. A seventh key is ignored because the
            // report has only six slots.
            if (!heldKeys.contains(key) && heldKeys.size() < 6)
                heldKeys.add(key);
        } else {
            // Integer.valueOf makes this remove the element equal to key, whereas remove(int)
            // would take an index. Releasing a key that is not in the list does nothing.
            heldKeys.remove(Integer.valueOf(key));
        }

        // The layout is type, modifier mask, a byte left at 0, then six key slots; slots past the
        // held count stay 0. Holding only A sends 0x01, mask, 0, A, 0, 0, 0, 0, 0.
        byte[] report = new byte[9];
        report[0] = 0x01;
        report[1] = (byte) modifiers;
        for (int i = 0; i < heldKeys.size(); i++)
            report[3 + i] = (byte) (int) heldKeys.get(i);
        StreamClient.instance().enqueueInput(report);
    }

    /**
     * Rounds to the nearest whole pixel and limits the result to -127..127 so it fits a signed
     * byte. A move of 300.4 sends 127, and the rest is not sent later because lastX already holds
     * the new position.
     */
    private static byte clamp(float v) {
        return (byte) Math.max(-127, Math.min(127, Math.round(v)));
    }

    public synchronized void processMouse(MotionEvent event) {
        if (!StreamClient.instance().isAllowInput())
            return;
        float dx = 0;
        float dy = 0;
        int wheel = 0;
        // HOVER_ENTER clears hovering and falls through, so the shared move code only records the
        // position and sends zero motion.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                hovering = false;
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                // Delta from the previous sample: moving x from 100 to 112.6 gives dx 12.6, which
                // is sent as 13.
                if (hovering) {
                    dx = event.getX() - lastX;
                    dy = event.getY() - lastY;
                }
                hovering = true;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_SCROLL:
                // Only the sign of the vertical scroll is kept, so values of 2.5 and 0.1 both send
                // one step.
                float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // Same sign as the trackpad's wheel: up is -1, down is 1.
                wheel = v > 0 ? -1 : (v < 0 ? 1 : 0);
                break;
            // Ends hover tracking and returns before any report is built, so leaving sends
            // nothing.
            case MotionEvent.ACTION_HOVER_EXIT:
                hovering = false;
                return;
            // Other actions, such as button presses, still send a report with the current buttons
            // and no motion.
            default:
                break;
        }

        byte[] report = new byte[5];
        report[0] = 0x02;
        // Keeps only BUTTON_PRIMARY, BUTTON_SECONDARY and BUTTON_TERTIARY, the three lowest
        // button-state bits.
        report[1] = (byte) (event.getButtonState() & 0x07);
        report[2] = clamp(dx);
        report[3] = clamp(dy);
        report[4] = (byte) wheel;
        StreamClient.instance().enqueueInput(report);
    }
}
