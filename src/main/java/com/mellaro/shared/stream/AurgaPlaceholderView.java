/*
 * Wraps an AurgaView with three overlay buttons for zoom, input and sound. onMeasure gives the
 * AurgaView the full space and each button a square of button_home_width. onLayout centres the
 * AurgaView and places each button's centre at offsets from the right and bottom edges taken from
 * dimension resources. The input and sound buttons flip flags on the StreamClient singleton but do
 * not refresh their icons; updateStatus must be called to redraw them. The zoom button reports
 * taps through the item click listener, and toggleFullscreen passes the mode down and hides the
 * buttons in fullscreen.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.Setting;

public class AurgaPlaceholderView extends FrameLayout {
    private AurgaView aurgaView;
    private ImageButton btnZoom;
    private ImageButton btnSound;
    private ImageView ivInput;

    /**
     * Receives zoom taps. It also gates the sound button, which does nothing while no listener is
     * set.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Makes the three-finger tip toast appear at most once for each instance of this view.
     */
    private boolean tip_shown = false;

    public AurgaPlaceholderView(@NonNull Context context) {
        super(context);
        setupViews();
    }

    public AurgaPlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public AurgaPlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public AurgaPlaceholderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    public SurfaceView getSurfaceView() {
        return aurgaView.getSurfaceView();
    }

    public AurgaView getAurgaView() {
        return aurgaView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void setupViews() {
        aurgaView = new AurgaView(getContext());
        btnZoom = new ImageButton(getContext());
        // ivInput is declared as an ImageView but built as an ImageButton, so it handles clicks
        // the same way as the other two buttons.
        ivInput = new ImageButton(getContext());
        btnSound = new ImageButton(getContext());

        btnZoom.setBackgroundResource(R.color.colorTransparent);
        ivInput.setBackgroundResource(R.color.colorTransparent);
        btnSound.setBackgroundResource(R.color.colorTransparent);

        // The shared tint list lets all three icons change colour with their state, as defined by
        // home_button_states.
        ColorStateList imageTintList = getResources().getColorStateList(R.color.home_button_states);
        btnZoom.setImageTintList(imageTintList);
        ivInput.setImageTintList(imageTintList);
        btnSound.setImageTintList(imageTintList);

        btnZoom.setPadding(0, 0, 0, 0);
        ivInput.setPadding(0, 0, 0, 0);
        btnSound.setPadding(0, 0, 0, 0);

        // The zoom icon uses FIT_CENTER; updateStatus later sets FIT_XY on the other two, which
        // stretches their icons to fill the square.
        btnZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btnZoom.setPadding(0, 0, 0, 0);
        ivInput.setPadding(0, 0, 0, 0);
        btnSound.setPadding(0, 0, 0, 0);

        btnZoom.setImageResource(R.drawable.screen_fullscreen);
        btnZoom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    // The tap is forwarded with a null parent, btnZoom as the view and 0 for both
                    // position and id, so the listener must not use the parent argument.
                    onItemClickListener.onItemClick(null, btnZoom, 0, 0);
                }
            }
        });
        ivInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                changeInputStatus();
            }
        });
        btnSound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    changeSoundStatus();
                }
            }
        });

        // Children are drawn in the order they are added, so the AurgaView is at the bottom and
        // the buttons are drawn over it.
        addView(aurgaView);
        addView(btnZoom);
        addView(ivInput);
        addView(btnSound);

        // Sets the starting icons from the StreamClient flags at construction time.
        updateStatus();
    }

    private void changeInputStatus() {
        // Flips the shared singleton flag, which other readers also check; for example,
        // AurgaView.onShowKeyboard checks it before showing the keyboard.
        StreamClient.instance().setAllowInput(!StreamClient.instance().isAllowInput());
    }

    private void changeSoundStatus() {
        StreamClient.instance().setAllowAudio(!StreamClient.instance().isAllowAudio());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The spec mode is ignored: each child is measured with EXACTLY, replacing the sizes
        // super.onMeasure gave it above.
        aurgaView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        int bw = (int) getResources().getDimension(R.dimen.button_home_width);
        btnZoom.measure(View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY));
        ivInput.measure(View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY));
        btnSound.measure(View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bw, View.MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        int sw = aurgaView.getMeasuredWidth();
        int sh = aurgaView.getMeasuredHeight();
        UiUtils.layoutView(aurgaView, (width - sw) / 2, (height - sh) / 2, sw, sh);

        int bw = btnZoom.getMeasuredWidth();
        int bh = btnZoom.getMeasuredHeight();
        int x = (int) getResources().getDimension(R.dimen.button_home_fullscreen_padding_right);
        int y = (int) getResources().getDimension(R.dimen.button_padding_bottom);
        // The dimension is the distance from the right edge to the button's centre. For example,
        // width 1080, x 100 and bw 80 give a left edge of 1080 - 100 - 40 = 940, so the centre is
        // at 980. All three buttons share y, so they sit in one row and differ only by their right
        // offsets.
        UiUtils.layoutView(btnZoom, width - x - bw / 2, height - y - bh / 2, bw, bh);

        int bw1 = btnSound.getMeasuredWidth();
        int bh1 = btnSound.getMeasuredHeight();
        int x1 = (int) getResources().getDimension(R.dimen.button_home_audio_padding_right);
        UiUtils.layoutView(btnSound, width - x1 - bw1 / 2, height - y - bh1 / 2, bw1, bh1);

        int bw2 = ivInput.getMeasuredWidth();
        int bh2 = ivInput.getMeasuredHeight();
        int x2 = (int) getResources().getDimension(R.dimen.button_home_input_padding_right);
        UiUtils.layoutView(ivInput, width - x2 - bw2 / 2, height - y - bh2 / 2, bw2, bh2);
    }

    public void adjustViewSize(int videoWidth, int videoHeight) {
        aurgaView.adjustViewSize(videoWidth, videoHeight);
    }

    public void toggleFullscreen(boolean isFullScreen) {
        aurgaView.toggleFullscreen(isFullScreen);
        if (isFullScreen) {
            btnZoom.setVisibility(INVISIBLE);
            ivInput.setVisibility(INVISIBLE);
            btnSound.setVisibility(INVISIBLE);
            // The tip is shown only outside simple UI mode, and only the first time this view
            // enters fullscreen.
            if (!Setting.instance().simpleUIMode && !tip_shown) {
                tip_shown = true;
                Toast.makeText(getContext(), R.string.tap_with_three_fingers, Toast.LENGTH_LONG).show();
            }
        } else {
            btnZoom.setVisibility(VISIBLE);
            ivInput.setVisibility(VISIBLE);
            btnSound.setVisibility(VISIBLE);
        }
    }

    /**
     * Call this after the input or sound flag changes so the icons match StreamClient;
     * requestLayout then runs measure and layout again.
     */
    public void updateStatus() {
        if (StreamClient.instance().isAllowAudio()) {
            btnSound.setImageResource(R.drawable.screen_audio_on);
        } else {
            btnSound.setImageResource(R.drawable.screen_audio_off);
        }
        if (StreamClient.instance().isAllowInput()) {
            ivInput.setImageResource(R.drawable.screen_input_on);
        } else {
            ivInput.setImageResource(R.drawable.screen_input_off);
        }
        ivInput.setScaleType(ImageView.ScaleType.FIT_XY);
        btnSound.setScaleType(ImageView.ScaleType.FIT_XY);
        requestLayout();
    }
}
