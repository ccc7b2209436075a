/*
 * Packs Android MotionEvents into byte packets for the shared StreamClient. Each position is
 * mapped into the video area as fitted and centred in the view, with black bars around it.
 * simulateTouch counts the pressed pointers and decides stylus mode, then sends a 13-byte pen
 * packet or a 69-byte packet of up to four fingers when the client reports OS_TYPE_WINDOWS, and a
 * 9-byte single-finger packet for other OS types. The inherited mUseStylus and tsTouch keep state
 * between calls, so events must arrive in order.
 */
package com.mellaro.shared.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

public class WindowsAltiumDesignerTouchHandler extends TouchHandler {

    public WindowsAltiumDesignerTouchHandler(View v) {
        super(v);
    }

    @Override
    public void close() {
    }

    @Override
    public void simulateTouch(MotionEvent e) {
        StreamClient client = StreamClient.instance();
        if (!client.isAllowTouch()) {
            return;
        }
        // Capped at four for OS_TYPE_WINDOWS, since the 69-byte packet holds four 16-byte finger
        // records, and at one elsewhere, matching the one-record 9-byte packet.
        int count = getPressedCount(e);
        if(client.getOSType()==StreamClient.OS_TYPE_WINDOWS) {
            if (count > 4) {
                count = 4;
            }
        }
        else {
            if (count > 1) {
                count = 1;
            }
        }

        int action = e.getActionMasked();
        Log.d("TouchView", "Count: " + count + " Action:" + action);
        // Once any pointer of a down is a stylus, pen packets are sent until a packet with nothing
        // pressed ends the gesture.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // check if pen (stylus) on screen
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (e.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                    mUseStylus = true;
                }
            }
        }

        float tx = client.getWidth();
        float ty = client.getHeight();
        float vx = mView.getWidth();
        float vy = mView.getHeight();
        // Without this check, the divisions below would use a zero size. Returning here sends
        // nothing and keeps tsTouch.
        if (tx == 0 || ty == 0 || vx == 0 || vy == 0) {
            return;
        }

        // Calculate screen display area on the displayed view; empty area would be black
        float scaleRatioVideo = vx / tx;
        float scaleRatioView = vy / ty;
        // Example: a 1080x1920 view of a 1920x1080 remote fits at scale 0.5625, making the video
        // 1080x607. Half of the 1313 spare pixels, 656.5, becomes offsetY.
        float scaleRatio = Math.min(scaleRatioVideo, scaleRatioView);
        float videoX = (int) (tx * scaleRatio);
        float videoY = (int) (ty * scaleRatio);
        float offsetX = (vx - videoX) / 2.0f;
        float offsetY = (vy - videoY) / 2.0f;


        byte buf[];
        // Milliseconds between this call and the last one that passed the size check. The finger
        // packet carries it multiplied by ten at byte 66.
        long ts = System.currentTimeMillis() - tsTouch;
        tsTouch = System.currentTimeMillis();
        if(client.getOSType()==StreamClient.OS_TYPE_WINDOWS) {
            if (mUseStylus) {
                // pen
                buf = new byte[13];
                StreamClient.fillStylus(e, buf);
                // stylus
                buf[2] = 0x21;

                float x = e.getX() - offsetX;
                float y = e.getY() - offsetY;
                // The first pointer's position inside the video is scaled to 0..21240 and 0..15980
                // and clamped there. The middle of the picture gives 10620 and 7990.
                float xx = (x / videoX) * 21240;
                float yy = (y / videoY) * 15980;
                if (xx < 0) {
                    xx = 0;
                }
                if (yy < 0) {
                    yy = 0;
                }
                if (xx > 21240) {
                    xx = 21240;
                }
                if (yy > 15980) {
                    yy = 15980;
                }

                Utils.shortToBuffer((int) xx, buf, 3);
                Utils.shortToBuffer((int) yy, buf, 5);

                // A packet with nothing pressed keeps only bytes 0 and 1. Bytes 2 to 12, including
                // what fillStylus set, become zero.
                if (count == 0) {
                    for (int i = 2; i < 13; i++) {
                        buf[i] = 0;
                    }
                }
            } else {
                // finger
                buf = new byte[69];
                buf[0] = 0x3;
                buf[1] = 4;

                // Add multiple finger input events in the buffer here
                for (int i = 0; i < count; i++) {
                    // Record i begins at 2 + 16i with the tool type and 64 plus the pointer id. x
                    // and y follow, each twice, then 40 twice.
                    int p = getPressedIndex(e, i);
                    float xx = e.getX(p) - offsetX;
                    float yy = e.getY(p) - offsetY;
                    buf[i * 16 + 2] = MotionEvent.TOOL_TYPE_FINGER;
                    buf[i * 16 + 3] = (byte) (64 + e.getPointerId(p));

                    // Example: with the fit above, y = 960 gives (303.5 / 607) * 4095, about 2047.
                    int xi = (int) ((xx / videoX) * 4095);
                    Utils.shortToBuffer(xi, buf, i * 16 + 4);
                    Utils.shortToBuffer(xi, buf, i * 16 + 6);
                    int yi = (int) ((yy / videoY) * 4095);
                    Utils.shortToBuffer(yi, buf, i * 16 + 8);
                    Utils.shortToBuffer(yi, buf, i * 16 + 10);

                    Utils.shortToBuffer(40, buf, i * 16 + 12);
                    Utils.shortToBuffer(40, buf, i * 16 + 14);
                }
                Utils.shortToBuffer(ts * 10, buf, 66); // time elapsed since last touch

                // This is how many records are valid, and it is 0 after the final lift or a
                // cancel.
                buf[68] = (byte) count;
            }
        } else { // single finger method
            buf = new byte[9];
            buf[0] = 0x3;
            buf[1] = 6;
            // At most one pass runs, because count is capped at one. With zero pressed, bytes 2 to
            // 8 are left at zero.
            for (int i = 0; i < count; ++i) {
                int p = getPressedIndex(e, i);
                buf[2] = MotionEvent.TOOL_TYPE_FINGER;
                buf[3] = (byte) (64 + e.getPointerId(p));
                buf[4] = 0x3;
                float x = e.getX(p) - offsetX;
                float y = e.getY(p) - offsetY;
                Utils.shortToBuffer((int) ((x / videoX) * 4095), buf, 5);
                Utils.shortToBuffer((int) ((y / videoY) * 4095), buf, 7);

            }
        }

        client.enqueueInput(buf);

        // Stylus mode lasts until every pointer is up, so the next down starts with a fresh choice
        // of pen or finger.
        if (count == 0)
            mUseStylus = false;
    }
}
