/*
 * Encodes Android touch and pen events as byte packets for the shared StreamClient, with positions
 * taken against the whole view and no offset for a fitted video area. simulateTouch counts the
 * pressed pointers and decides stylus mode, then builds a 13-byte pen packet or a 69-byte packet
 * of up to four fingers for OS_TYPE_WINDOWS, and a 9-byte single-finger packet for any other OS
 * type. mUseStylus and tsTouch are inherited and shared across calls, so the packets depend on
 * events arriving in gesture order.
 */
package com.mellaro.shared.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.Utils;
import com.mellaro.shared.stream.StreamClient;

public class LinuxGeneralTouchHandler extends TouchHandler {

    public LinuxGeneralTouchHandler(View v) {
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
        // Four 16-byte finger records fit in the 69-byte packet, and the 9-byte packet holds one.
        // The cap keeps every loop below inside its buffer.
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
        // A stylus on any pointer at a down switches the handler to pen packets until a packet
        // with nothing pressed is sent.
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
        // This guards the divisions by vx and vy below. An early return queues no packet and does
        // not update tsTouch.
        if (tx == 0 || ty == 0 || vx == 0 || vy == 0) {
            return;
        }

        // Finger and stylus positions are divided by the full view size.
        byte buf[];
        // The gap since the last call that got this far, in milliseconds. It is sent times ten at
        // byte 66 of the finger packet.
        long ts = System.currentTimeMillis() - tsTouch;
        tsTouch = System.currentTimeMillis();
        if(client.getOSType()==StreamClient.OS_TYPE_WINDOWS) {
            if (mUseStylus) {
                // pen
                buf = new byte[13];
                StreamClient.fillStylus(e, buf);
                // stylus
                buf[2] = 0x21;

                float x = e.getX() ;
                float y = e.getY() ;
                // Example: in a view 1080 wide, x = 540 gives (540 / 1080) * 21240 = 10620. The
                // clamps keep results between 0 and the two limits.
                float xx = (x / vx) * 21240;
                float yy = (y / vy) * 15980;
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

                // With nothing pressed, bytes 2 to 12 are zeroed, so only the two header bytes
                // remain.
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
                    // The record for finger i starts at 2 + 16i. It holds the tool type, then 64
                    // plus the pointer id, x and y each written twice, then 40 twice.
                    int p = getPressedIndex(e, i);
                    float xx = e.getX(p) ;
                    float yy = e.getY(p) ;
                    buf[i * 16 + 2] = MotionEvent.TOOL_TYPE_FINGER;
                    buf[i * 16 + 3] = (byte) (64 + e.getPointerId(p));

                    // Example: x = 540 in a 1080-wide view gives (0.5 * 4095) truncated to 2047.
                    int xi = (int) ((xx / vx) * 4095);
                    Utils.shortToBuffer(xi, buf, i * 16 + 4);
                    Utils.shortToBuffer(xi, buf, i * 16 + 6);
                    int yi = (int) ((yy / vy) * 4095);
                    Utils.shortToBuffer(yi, buf, i * 16 + 8);
                    Utils.shortToBuffer(yi, buf, i * 16 + 10);

                    Utils.shortToBuffer(40, buf, i * 16 + 12);
                    Utils.shortToBuffer(40, buf, i * 16 + 14);
                }
                Utils.shortToBuffer(ts * 10, buf, 66); // time elapsed since last touch

                // The count of records that follow. It is 0 when the last finger lifts or the
                // gesture is cancelled.
                buf[68] = (byte) count;
            }
        } else { // single finger method
            buf = new byte[9];
            buf[0] = 0x3;
            buf[1] = 6;
            // With count capped at one, a single record fills bytes 2 to 8. With count 0 those
            // bytes stay zero.
            for (int i = 0; i < count; ++i) {
                int p = getPressedIndex(e, i);
                buf[2] = MotionEvent.TOOL_TYPE_FINGER;
                buf[3] = (byte) (64 + e.getPointerId(p));
                buf[4] = 0x3;
                float x = e.getX(p) ;
                float y = e.getY(p) ;
                Utils.shortToBuffer((int) ((x / vx) * 4095), buf, 5);
                Utils.shortToBuffer((int) ((y / vy) * 4095), buf, 7);

            }
        }

        client.enqueueInput(buf);

        // Pen mode is dropped only when nothing is pressed, so a pen gesture keeps sending pen
        // packets until its end.
        if (count == 0)
            mUseStylus = false;
    }
}
