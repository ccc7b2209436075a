/*
 * Measures transfer speed to the device over a socket on port 10000 and shows per-second rates in
 * a speed chart. Tapping start copies the size field and the read/write switch into fields, then
 * runs speedRunnable on a new thread. That thread sends a 12-byte command header, moves the
 * requested bytes in chunks of up to 64 KiB, and feeds rate samples to the chart. The testing flag
 * is set on the click and cleared at the end of run, so a second run cannot start while one is
 * active. Dismissing the dialog clears the speedTest flag on QSCtl.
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

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.NativeSocket;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.ui.SpeedView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SpeedTestDialog extends DialogFragment {
    private MaterialButton button_start;
    private MaterialTextView text_message;
    private TextInputEditText text_transfer_size;
    private SwitchMaterial sw_read_write;
    private SpeedView view_speed;

    /**
     * Stops overlapping runs; it is set by the click handler and cleared only as the last step of
     * run.
     */
    private boolean testing = false;
    /**
     * 100 MiB default, kept when the size field is empty, not a number or 2048 or more.
     */
    private int transferSize = 100 * 1024 * 1024;
    /**
     * A value of 1 makes run write chunks to the device and 0 makes it read them; it is taken from
     * the switch on each start.
     */
    private int rwMode;

    /**
     * Overall MiB per second of the last completed run, written once at the end of run.
     */
    private double averageRate = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These calls run before inflation. The dialog has no title bar and a transparent window
        // background, and a tap outside it does not close it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = inflater.inflate(R.layout.dialog_speed_test, null);
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);

        sw_read_write = v.findViewById(R.id.sw_read_write);
        text_transfer_size = v.findViewById(R.id.text_transfer_size);
        button_start = v.findViewById(R.id.button_start);
        text_message = v.findViewById(R.id.text_message);
        view_speed = v.findViewById(R.id.view_speed);

        // The field starts at 500 (MiB) although transferSize starts at 100 MiB; the field value
        // is used whenever it parses.
        text_transfer_size.setText("500");
        rwMode = 0;

        button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!testing) {
                    testing = true;
                    // Resetting to the default first means a bad entry in this run falls back to
                    // 100 MiB instead of reusing the previous run's size.
                    transferSize = 100 * 1024 * 1024;
                    try {
                        String s = text_transfer_size.getText().toString().trim();
                        if (!TextUtils.isEmpty(s)) {
                            // The entry is in MiB, e.g. 500 gives 524,288,000 bytes. Entries of
                            // 2048 or more overflow int and fall back like a bad entry.
                            transferSize = Math.multiplyExact(Integer.parseInt(s), 1024 * 1024);
                        }
                    } catch (Exception ex) {
                    }
                    // This value is read on the UI thread; run copies it and transferSize into
                    // locals once at its start.
                    rwMode = sw_read_write.isChecked() ? 1 : 0;
                    Thread t = new Thread(speedRunnable);
                    t.start();
                }
            }
        });

        return v;
    }

    public Runnable speedRunnable = new Runnable() {
        // Opens a plain Socket to currentDevice.ip and writes the same 12-byte header layout as
        // run, but with a fixed size of 500 KiB, and moves no data; failures are only printed.
        private void Test() {
            try {
                Socket socket = new Socket(Setting.instance().currentDevice.ip, 10000);
                int rwMode = SpeedTestDialog.this.rwMode;
                byte[] command = new byte[64 * 1024];
                Utils.intToBuffer(rwMode, command, 0);
                Utils.intToBuffer(500 * 1024, command, 4);
                Utils.intToBuffer(command.length, command, 8);
                socket.getOutputStream().write(command, 0, 12);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void run() {
            NativeSocket socket = new NativeSocket();
            List<Double> rates = new ArrayList<>();
            int totalSize = 0;

            // Local copies keep this run's size and mode fixed even if the fields change while it
            // is running.
            int transferSize = SpeedTestDialog.this.transferSize;

            socket.connect(Setting.instance().lastIp, 10000, 2000);
            int rwMode = SpeedTestDialog.this.rwMode;
            // Header layout: the mode at offset 0, the total byte count at 4 and the chunk size
            // (65,536) at 8; only these 12 bytes are sent. The same buffer is then reused as the
            // data chunk.
            byte[] command = new byte[64 * 1024];
            Utils.intToBuffer(rwMode, command, 0);
            Utils.intToBuffer(transferSize, command, 4);
            Utils.intToBuffer(command.length, command, 8);
            socket.write(command, 0, 12, 2000);

            long startTime = System.currentTimeMillis(), updateTime = startTime;
            int updateSize = 0;

            // Each pass moves at most one chunk, and the last chunk is trimmed. For example,
            // 524,288,000 bytes is exactly 8000 full chunks, while 100,000 bytes gives one chunk
            // of 65,536 and one of 34,464.
            while (totalSize < transferSize) {
                byte[] data = command;
                int length = data.length;
                if (transferSize - totalSize < length) {
                    length = transferSize - totalSize;
                }

                int result;

                if (rwMode == 1) {
                    result = socket.write(data, 0, length, 2000);
                } else {
                    result = socket.read(data, 0, length, 2000);
                }

                // A negative result ends the loop early; totalSize then holds only the bytes
                // actually moved, and the average below is based on that.
                if (result < 0) {
                    break;
                }

                totalSize += result;
                updateSize += result;

                long currentTime = System.currentTimeMillis();
                // A sample is taken once at least 1000 ms have passed since the last one. It is
                // also taken on the final chunk if any time has passed, so the end of the transfer
                // is still recorded. For example, 3,145,728 bytes in 1500 ms gives 3145728 * 1000
                // / 1500 / 1024 / 1024 = 2.0 MiB/s.
                if (currentTime - updateTime >= 1000 || (currentTime - updateTime > 0 && totalSize == transferSize)) {
                    long duration = currentTime - updateTime;
                    double v = ((double)updateSize * 1000 / duration / 1024 / 1024);
                    rates.add(v);
                    updateSize = 0;
                    updateTime = currentTime;
                    // The chart gets the whole list each time, and the list grows by about one
                    // sample per second.
                    view_speed.reload(rates);
                }
            }

            // The average is timed from after the header was sent, so connecting is not counted.
            long duration = System.currentTimeMillis() - startTime;
            double v = ((double)totalSize * 1000 / duration / 1024 / 1024);
            averageRate = v;
            socket.close();
            // Clearing the flag last re-enables the start button for a new run.
            testing = false;
        }
    };

    /**
     * The width is the screen width minus 20 units converted by UiUtils.getPixel, and the height
     * wraps the content. The method runs from onResume, when the dialog window exists; any failure
     * is only printed.
     */
    protected void setWindowLayout() {
        try {
            int ww = getResources().getDisplayMetrics().widthPixels;
            ww -= UiUtils.getPixel(20);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ww;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setWindowLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The shared speedTest flag is cleared on every dismissal, whether or not a run is still
        // in progress.
        QSCtl.instance().speedTest = false;
        super.onDismiss(dialog);
    }
}
