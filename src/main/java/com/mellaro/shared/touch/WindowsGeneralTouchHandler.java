/*
 * Converts Android touch events on a view into fixed-size byte packets and queues them on the
 * shared StreamClient instance. Each pointer position is mapped from view coordinates into the
 * letterboxed remote image, then scaled to a fixed integer range. A Windows remote gets a 13-byte
 * stylus packet while a stylus gesture is active, and otherwise one finger packet with up to four
 * pointer slots; other OS types get a 9-byte packet with one pointer. Two inherited fields carry
 * state across calls: mUseStylus, set on a down event that has a stylus pointer and cleared once
 * no pointers are counted, and tsTouch, the time of the previous event.
 */
package com.mellaro.shared.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

public class WindowsGeneralTouchHandler extends TouchHandler {
    public WindowsGeneralTouchHandler(View targetView) {
        super(targetView);
    }

    /**
     * Converts the given MotionEvent into remote touch or stylus input and queues it on the stream client.
     *
     * @param motionEvent the motion event.
     */
    @Override
    public void simulateTouch(MotionEvent motionEvent) {
        StreamClient streamClient = StreamClient.instance();
        if (!streamClient.isAllowTouch()) return;
        int pointerCount = getPressedCount(motionEvent);
        if (streamClient.getOSType() == StreamClient.OS_TYPE_WINDOWS) {
            // The Windows finger packet has exactly four pointer slots, so more pressed pointers
            // than that are dropped.
            if (pointerCount > 4) {
                pointerCount = 4;
            }
        } else if (pointerCount > 1) {
            pointerCount = 1;
        }
        int action = motionEvent.getActionMasked();

        Log.d("TouchView", "Count: " + pointerCount + " Action:" + action);
        // Stylus mode is only switched on at a down event and stays on for the later events of the
        // gesture until the count drops to zero at the end of this method.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            for (int i = 0; i < motionEvent.getPointerCount(); ++i) {
                if (motionEvent.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                    mUseStylus = true;
                }
            }
        }

        float remoteWidth = streamClient.getWidth();
        float remoteHeight = streamClient.getHeight();
        float clientWidth = mView.getWidth();
        float clientHeight = mView.getHeight();
        // Returning here sends nothing and avoids dividing by zero in the scale factors and in the
        // later divisions by w and h.
        if (remoteWidth == 0 || remoteHeight == 0 || clientWidth == 0 || clientHeight == 0) return;

        float scaleWidth = clientWidth / remoteWidth;
        float scaleHeight = clientHeight / remoteHeight;

        // Size and offset of the letterboxed remote image inside the view
        int w = (int) (remoteWidth * Math.min(scaleWidth, scaleHeight));
        int h = (int) (remoteHeight * Math.min(scaleWidth, scaleHeight));
        // Example: remote 1920x1080 in a 1000x1000 view gives scales 0.5208 and 0.9259; the
        // smaller one gives w=1000, h=562, so left=0 and top=219.
        float left = (clientWidth - w) / 2.0f;
        float top = (clientHeight - h) / 2.0f;

        // Time since the previous event, used in the Windows finger packet; tsTouch is refreshed
        // on every call that gets this far.
        long deltaTime = System.currentTimeMillis() - tsTouch;
        tsTouch = System.currentTimeMillis();

        if (streamClient.getOSType() == StreamClient.OS_TYPE_WINDOWS) {
            if (mUseStylus) {
                byte[] stylus = new byte[13];
                StreamClient.fillStylus(motionEvent, stylus);
                // Byte 2 is set after fillStylus, so it replaces whatever fillStylus wrote there.
                stylus[2] = 33;
                float touchX = motionEvent.getX() - left;
                float touchY = motionEvent.getY() - top;
                // Positions map to 0..21240 and 0..15980 and are clamped, because a touch in the
                // letterbox bars gives a ratio below 0 or above 1. A touch at the image centre
                // gives 10620, 7990.
                float scaledTouchX = (touchX / w) * (21240.0f);
                float scaledTouchY = (touchY / h) * (15980.0f);
                if (scaledTouchX < 0) scaledTouchX = 0;
                if (scaledTouchY < 0) scaledTouchY = 0;
                if (scaledTouchX > 21240.0f) scaledTouchX = 21240.0f;
                if (scaledTouchY > 15980.0f) scaledTouchY = 15980.0f;
                Utils.shortToBuffer((int) scaledTouchX, stylus, 3);
                Utils.shortToBuffer((int) scaledTouchY, stylus, 5);
                // With no pointers counted, bytes 2 to 12 are zeroed and only the first two bytes
                // from fillStylus are kept.
                if (pointerCount == 0) {
                    for (int i = 2; i < 13; ++i) stylus[i] = 0;
                }
                streamClient.enqueueInput(stylus);
            } else {
                // Header, 4 pointer slots of 16 bytes, time delta and pointer count
                byte[] data = new byte[2 + 16 * 4 + 2 + 1];
                data[0] = 0x03;
                data[1] = 0x04;
                // Slots past pointerCount stay zero. Slots are filled in pointer order, leaving out
                // a lifting pointer, and the pointer id is written into each slot.
                for (int i = 0; i < pointerCount; ++i) {
                    int p = getPressedIndex(motionEvent, i);
                    float touchX = motionEvent.getX(p) - left;
                    float touchY = motionEvent.getY(p) - top;
                    int offset = 16 * i;
                    data[offset + 2] = MotionEvent.TOOL_TYPE_FINGER;
                    data[offset + 3] = (byte) (motionEvent.getPointerId(p) + 64);

                    // Unlike the stylus path these values are not clamped. Example: touchX = w/4
                    // gives (int)(0.25 * 4095) = 1023. Each coordinate is written twice, into two
                    // adjacent fields.
                    int x = (int) ((touchX / w) * 4095.0f);
                    Utils.shortToBuffer(x, data, offset + 4);
                    Utils.shortToBuffer(x, data, offset + 6);

                    int y = (int) ((touchY / h) * 4095.0f);
                    Utils.shortToBuffer(y, data, offset + 8);
                    Utils.shortToBuffer(y, data, offset + 10);

                    // Both of the slot's last two fields get the fixed value 40.
                    Utils.shortToBuffer(40, data, offset + 12);
                    Utils.shortToBuffer(40, data, offset + 14);
                }

                Utils.shortToBuffer(deltaTime * 10, data, 2 + 16 * 4);
                data[2 + 16 * 4 + 2] = (byte) pointerCount;

                streamClient.enqueueInput(data);
            }
        } else {
            // When pointerCount is 0 the loop does not run, so only the two header bytes and zeros
            // are sent.
            byte[] data = new byte[9];
            data[0] = 0x03;
            data[1] = 0x06;
            for (int i = 0; i < pointerCount; ++i) {
                int p = getPressedIndex(motionEvent, i);
                data[2] = MotionEvent.TOOL_TYPE_FINGER;
                data[3] = (byte) (motionEvent.getPointerId(p) + 64);
                data[4] = 0x03;
                float touchX = motionEvent.getX(p) - left;
                float touchY = motionEvent.getY(p) - top;
                int x = (int) ((touchX / w) * 4095.0f);
                int y = (int) ((touchY / h) * 4095.0f);
                Utils.shortToBuffer(x, data, 5);
                Utils.shortToBuffer(y, data, 7);
            }
            streamClient.enqueueInput(data);
        }

        // This is cleared after the packet is queued, so the packet for the final lift still uses
        // the stylus format.
        if (pointerCount == 0) {
            mUseStylus = false;
        }
    }

    @Override
    public void close() {
    }
}
