/*
 * Stacks five layers: the video screen, a touch layer, an invisible keyboard, a menu and a help
 * layer, in that add order. The screen layer is scaled to the video's aspect ratio once
 * adjustViewSize gives a size; the other layers always fill the view. Touch events come back
 * through TouchView.OnTouchListener to show the menu or the keyboard. Menu choices come back
 * through MenuView.OnMenuListener to request a scan or leave fullscreen. Fullscreen mode only
 * controls whether the touch layer is visible; menu, keyboard and help are hidden on every mode
 * change and shown only by their own show calls.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellaro.shared.MainActivity;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.Setting;

public class AurgaView extends FrameLayout implements
        TouchView.OnTouchListener,
        MenuView.OnMenuListener {

    // region - OnAurgaViewListener

    public interface OnAurgaViewListener {
        /**
         * Called when the OS menu item is chosen in simple UI mode.
         */
        public void onScan();
    }

    private OnAurgaViewListener _listener;

    public void setListener(OnAurgaViewListener listener) {
        _listener = listener;
    }

    // endregion

    private boolean mIsFullScreen = false;

    /**
     * Both are zero until adjustViewSize is called; while either is zero, the screen layer fills
     * the whole area.
     */
    private int videoWidth, videoHeight;
    private ScreenView screenView;
    private TouchView touchView;
    private MenuView menuView;
    private InvisibleKeyboardView keyboardView;
    private HelpView helpView;
    private StreamClient client;

    public AurgaView(@NonNull Context context) {
        super(context);
        setupViews();
    }

    public AurgaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public AurgaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public AurgaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    private void setupViews() {
        // Set background color
        setBackgroundColor(Color.TRANSPARENT);

        screenView = new ScreenView(getContext());
        touchView = new TouchView(getContext());
        menuView = new MenuView(getContext());
        keyboardView = new InvisibleKeyboardView(getContext());
        helpView = new HelpView(getContext());

        // Later children are drawn above earlier ones and get touches first, so help is on top and
        // the screen is at the bottom.
        addView(screenView);
        addView(touchView);
        addView(keyboardView);
        addView(menuView);
        addView(helpView);

        touchView.setListener(this);

        // Starts in windowed mode, with every layer except the screen hidden.
        toggleFullscreen(false);
        menuView.setListener(this);
    }

    public SurfaceView getSurfaceView() {
        return screenView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used as given, whatever their mode, and every child is measured with
        // EXACTLY specs.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        menuView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        helpView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        if (videoWidth != 0 && videoHeight != 0) {
            // The smaller of the two scale factors keeps the video's aspect ratio. For example, a
            // 1080x1920 area with 1920x1080 video gives fw 0.5625 and fh 1.78; using 0.5625 yields
            // 1080x607, since 607.5 is truncated.
            float fw = (float) width / videoWidth, fh = (float) height / videoHeight;
            int vw = (int) ((float) videoWidth * Math.min(fw, fh)), vh = (int) ((float) videoHeight * Math.min(fw, fh));
            screenView.measure(View.MeasureSpec.makeMeasureSpec(vw, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(vh, View.MeasureSpec.EXACTLY));
            // In both branches the touch layer keeps the full size, not the video size.
            touchView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        } else {
            screenView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            touchView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        int sw = screenView.getMeasuredWidth();
        int sh = screenView.getMeasuredHeight();
        // Centres the screen layer and leaves bands around it; in the example above, its top is
        // (1920 - 607) / 2 = 656.
        UiUtils.layoutView(screenView, (width - sw) / 2, (height - sh) / 2, sw, sh);

        int tvw = touchView.getMeasuredWidth();
        int tvh = touchView.getMeasuredHeight();
        UiUtils.layoutView(touchView, (width - tvw) / 2, (height - tvh) / 2, tvw, tvh);

        UiUtils.layoutView(keyboardView, 0, 0, width, height);
        UiUtils.layoutView(menuView, 0, 0, width, height);
        UiUtils.layoutView(helpView, 0, 0, width, height);
    }

    /**
     * Only the touch layer depends on the mode. Menu, keyboard and help are hidden in both modes,
     * so any mode change also closes whichever of them was shown.
     */
    public void toggleFullscreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        if (isFullScreen) {
            touchView.setVisibility(VISIBLE);
            menuView.setVisibility(INVISIBLE);
            keyboardView.setVisibility(INVISIBLE);
            helpView.setVisibility(INVISIBLE);
        } else {
            touchView.setVisibility(INVISIBLE);
            menuView.setVisibility(INVISIBLE);
            keyboardView.setVisibility(INVISIBLE);
            helpView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onShowMenuView() {
        menuView.show();
    }

    public void dismissMenuView() {
        menuView.hide();
    }

    @Override
    public void onShowKeyboard() {
        // The keyboard opens only when StreamClient allows input, which is the same flag the input
        // button in AurgaPlaceholderView flips.
        if (StreamClient.instance().isAllowInput()) {
            keyboardView.show();
        }
    }

    public void showHelpView() {
        helpView.show();
    }

    @Override
    public void onMenuSelected(int menuItem) {
        // The OS choice triggers a scan only in simple UI mode with a listener set. QUIT casts
        // Setting.getActivity() to MainActivity, so that activity must be a MainActivity.
        if (Setting.instance().simpleUIMode && menuItem == MenuView.MENU_OS) {
            if (_listener != null) {
                _listener.onScan();
            }
        }
        if (menuItem == MenuView.MENU_QUIT) {
            ((MainActivity) (Setting.getActivity())).exitFullScreen();
        }
    }

    @Override
    public void onAppChanged() {
        // onAppChanged and onTouchChanged both just reset the touch layer's handler.
        touchView.resetTouchHandler();
    }

    @Override
    public void onTouchChanged() {
        touchView.resetTouchHandler();
    }

    public void adjustViewSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // forceLayout marks this view for a fresh measure even though its specs have not changed,
        // because the video size is not part of them; requestLayout then schedules the pass.
        forceLayout();
        requestLayout();
    }
}
