/*
 * Shows a radial menu: six buttons on a ring (four in simple UI mode) fly out from the center
 * along half-circle arcs while fading in, and retrace that path when dismissed. A tap on a button
 * does one of three things. It may flip a StreamClient setting (input, touch, audio or frame rate)
 * and redraw its icon, or open one of two side panels (a shortcut list or an OS picker), or close
 * the menu and report the option to OnMenuListener once the exit animation ends. The nested
 * ShortcutView lists the apps for the current OS type and the shortcuts of the selected app, and
 * sends a chosen shortcut to StreamClient as a packed input buffer. The animating flag ties show,
 * dismiss, onMeasure and onLayout together: while it is set, layout passes leave the
 * animator-driven positions alone, and endAnimation clears it and requests a fresh layout.
 */
package com.mellaro.shared.stream;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.AppShortcut;
import com.mellaro.shared.configuration.Keys;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.configuration.Shortcut;
import com.mellaro.shared.configuration.ShortcutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Children are added so that each button's child index equals its tag, which is also its MENU_
 * constant. onLayout, show and dismiss find buttons with getChildAt(tag), and they tell buttons
 * from the arrows and panels by a non-null tag. Any child added before the buttons, or any extra
 * tagged child, would put the wrong view on the ring.
 */
public class MenuView extends FrameLayout implements StreamClient.OnStreamClientListener {
    /**
     * Option ids serve as view tags, child indices and ring slots: slot n sits at START_ANGLE + n
     * * 60 degrees, or n * 90 in simple UI mode. MENU_QUIT and MENU_AUDIO are added only in the
     * normal layout.
     */
    public static final int MENU_INPUT = 0;
    public static final int MENU_TOUCH = 1;
    public static final int MENU_SHORTCUT = 2;
    public static final int MENU_OS = 3;
    public static final int MENU_QUIT = 4;
    public static final int MENU_AUDIO = 5;

    /**
     * Receives the chosen option after the exit animation, plus touch-toggle and app-change
     * events.
     */
    private OnMenuListener listener;
    private ImageView ivShortcut;
    private ImageView ivInput;
    private ImageView ivAudio;
    private ImageView ivOS;
    private ImageView ivQuit;
    private ImageView ivTouch;
    /**
     * Arrow to the right of the shortcut button; its visibility is read as the open state of the
     * shortcut panel.
     */
    private ImageView ivArrowRight;

    /**
     * Arrow below the OS button; its visibility is read as the open state of the OS panel rlOS.
     */
    private ImageView ivArrowDown;
    private RelativeLayout rlOS;
    private ImageView ivOSWindows;
    private ImageView ivOSMac;
    private ImageView ivOSLinux;
    private ShortcutView shortcutView;
    /**
     * Set while the entry or exit animation runs; show, dismiss, onMeasure's child pass and
     * onLayout's placement all return early until endAnimation clears it.
     */
    private boolean animating = false;
    /**
     * Option passed to onMenuSelected when the exit animation finishes; -1 means the menu closed
     * without a button choice.
     */
    private int mOption = -1;

    @Override
    public void onViewSizeChanged(int width, int height) {
    }

    /**
     * The input icon follows StreamClient's allow-input flag. In the normal layout the touch
     * button is disabled while input is off; in simple mode that button toggles audio instead, so
     * it stays enabled.
     */
    private void updateInputStatus() {
        boolean allow_input = StreamClient.instance().isAllowInput();
        if (allow_input) {
            ivInput.setImageResource(R.drawable.screen_input_on);
        } else {
            ivInput.setImageResource(R.drawable.screen_input_off);
        }

        if (!Setting.instance().simpleUIMode) {
            ivTouch.setEnabled(allow_input);
        }
    }

    /**
     * In simple UI mode the touch-slot button carries the audio toggle, so the audio icon goes on
     * ivTouch; ivAudio is never added to the view in that mode.
     */
    private void updateAudioStatus() {
        ImageView view = ivAudio;
        if (Setting.instance().simpleUIMode) {
            view = ivTouch;
        }

        boolean allow_audio = StreamClient.instance().isAllowAudio();
        if (allow_audio) {
            view.setImageResource(R.drawable.screen_audio_on);
        } else {
            view.setImageResource(R.drawable.screen_audio_off);
        }
    }

    /**
     * Only called in simple UI mode, where the shortcut-slot button shows the frame rate. 60 and
     * 30 have their own icons; any other value, including the 0 that setFPSOption cycles to, shows
     * the auto icon.
     */
    private void updateFPSStatus() {
        switch (Setting.instance().fps) {
            case 60: {
                ivShortcut.setImageResource(R.drawable.screen_fps_60);
                break;
            }
            case 30: {
                ivShortcut.setImageResource(R.drawable.screen_fps_30);
                break;
            }
            default: {
                ivShortcut.setImageResource(R.drawable.screen_fps_auto);
                break;
            }
        }
    }

    private void updateTouchStatus() {
        boolean allow_touch = StreamClient.instance().isAllowTouch();
        if (allow_touch) {
            ivTouch.setImageResource(R.drawable.screen_touch_on);
        } else {
            ivTouch.setImageResource(R.drawable.screen_touch_off);
        }
    }

    /**
     * Redraws the toggle icons from StreamClient; it runs as a registered StreamClient listener,
     * at construction and on every show. The order matters in simple mode: updateAudioStatus comes
     * last, so its icon replaces the touch icon on the shared ivTouch.
     */
    @Override
    public void onStreamClientStatusChanged() {
        updateInputStatus();
        updateTouchStatus();
        updateAudioStatus();
    }

    @Override
    public void onConnected(boolean connected) {
    }

    public void setListener(OnMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Every constructor ends in setupViews, which builds all children in code.
     */
    public MenuView(Context context) {
        super(context);
        setupViews();
    }

    public MenuView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupViews();
    }

    public MenuView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setupViews();
    }

    public MenuView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        setupViews();
    }

    /**
     * Angle in degrees of slot 0. Because screen y grows downward, positive angles go clockwise.
     * The field is static, so the -90 that setupViews sets in simple mode applies to every
     * MenuView.
     */
    private static int START_ANGLE = -120;
    /**
     * Distance in pixels from the menu center to each button center.
     */
    private int radius;
    /**
     * Half the button side; buttons are measured as squares of button_radius * 2.
     */
    private int button_radius;

    /**
     * Builds the buttons, the two arrows, the shortcut panel and the inflated OS panel, and picks
     * the simple or normal button set. It then wires the clicks, registers with StreamClient and
     * syncs the toggle icons once. Arrows and panels get no tag, which is how the later loops skip
     * them.
     */
    private void setupViews() {

        setBackgroundColor(0x10FFFFFF);
        shortcutView = new ShortcutView(getContext());
        ivInput = new ImageView(getContext());
        ivAudio = new ImageView(getContext());
        ivShortcut = new ImageView(getContext());
        ivOS = new ImageView(getContext());
        ivQuit = new ImageView(getContext());
        ivTouch = new ImageView(getContext());
        ivArrowDown = new ImageView(getContext());
        ivArrowRight = new ImageView(getContext());
        ivArrowDown.setScaleType(ImageView.ScaleType.CENTER);
        ivArrowRight.setScaleType(ImageView.ScaleType.CENTER);
        ivArrowDown.setImageResource(R.drawable.screen_arrow_down);
        ivArrowRight.setImageResource(R.drawable.screen_arrow_right);
        // getDimension returns pixels as a float; the int cast truncates.
        radius = (int) getResources().getDimension(R.dimen.menu_radius);
        button_radius = (int) getResources().getDimension(R.dimen.menu_button_radius);
        // Inflated with a null root, so its size comes from the explicit measure in onMeasure.
        rlOS = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_os, null);

        ivInput.setScaleType(ImageView.ScaleType.CENTER);
        ivAudio.setScaleType(ImageView.ScaleType.CENTER);
        ivShortcut.setScaleType(ImageView.ScaleType.CENTER);
        ivQuit.setScaleType(ImageView.ScaleType.CENTER);
        ivTouch.setScaleType(ImageView.ScaleType.CENTER);
        ivOS.setScaleType(ImageView.ScaleType.CENTER);

        ivInput.setBackgroundResource(R.drawable.menu_item_bg);
        ivAudio.setBackgroundResource(R.drawable.menu_item_bg);
        ivShortcut.setBackgroundResource(R.drawable.menu_item_bg);
        ivQuit.setBackgroundResource(R.drawable.menu_item_bg);
        ivTouch.setBackgroundResource(R.drawable.menu_item_bg);
        ivOS.setBackgroundResource(R.drawable.menu_item_bg);

        ivInput.setImageResource(R.drawable.screen_input_off);
        ivAudio.setImageResource(R.drawable.screen_audio_off);
        ivShortcut.setImageResource(R.drawable.screen_shortcut);
        ivQuit.setImageResource(R.drawable.screen_fullscreen);
        ivTouch.setImageResource(R.drawable.screen_touch_off);
        ivOS.setImageResource(R.drawable.screen_os_windows);

        // The tint list goes only on the OS, shortcut and touch icons; the input, audio and quit
        // icons keep their drawable colors.
        ColorStateList csl = getContext().getResources().getColorStateList(R.color.menu_color_states);
        ivOS.setImageTintList(csl);
        ivShortcut.setImageTintList(csl);
        ivTouch.setImageTintList(csl);

        // Tags equal the MENU_ constants and, through the addView order below, the child indices.
        ivInput.setTag(MENU_INPUT);
        ivShortcut.setTag(MENU_SHORTCUT);
        ivQuit.setTag(MENU_QUIT);
        ivTouch.setTag(MENU_TOUCH);
        ivAudio.setTag(MENU_AUDIO);
        ivOS.setTag(MENU_OS);

        // Simple mode keeps four buttons at 90-degree steps, starting straight up (-90): input,
        // touch acting as audio, shortcut acting as frame rate, and OS shown as search.
        // Focusable-in-touch-mode lets show() move focus to ivOS.
        if (Setting.instance().simpleUIMode) {
            START_ANGLE = -90;
            ivInput.setBackgroundResource(R.drawable.menu_item_active_bg);
            ivTouch.setBackgroundResource(R.drawable.menu_item_active_bg);
            ivShortcut.setBackgroundResource(R.drawable.menu_item_active_bg);
            ivOS.setBackgroundResource(R.drawable.menu_item_active_bg);

            ivInput.setFocusableInTouchMode(true);
            ivTouch.setFocusableInTouchMode(true);
            ivShortcut.setFocusableInTouchMode(true);
            ivOS.setFocusableInTouchMode(true);

            ivOS.setImageResource(R.drawable.screen_search);

            // Added in tag order 0 to 3 so that getChildAt(tag) returns the tagged button.
            addView(ivInput);
            addView(ivTouch);
            addView(ivShortcut);
            addView(ivOS);
            updateFPSStatus();
        } else {
            // Tag order 0 to 5; quit and audio come last to keep each index equal to its tag.
            addView(ivInput);
            addView(ivTouch);
            addView(ivShortcut);
            addView(ivOS);
            addView(ivQuit);
            addView(ivAudio);
        }

        // Untagged children follow every button, so the button indices stay contiguous from 0.
        addView(ivArrowRight);
        addView(shortcutView);
        addView(ivArrowDown);
        addView(rlOS);
        // A tap on the backdrop closes the menu with no option, so -1 is reported.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mOption = -1;
                dismiss();
            }
        });

        ivInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton((int) view.getTag());
            }
        });
        ivAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton((int) view.getTag());
            }
        });
        ivShortcut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton((int) view.getTag());
            }
        });
        ivQuit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton((int) view.getTag());
            }
        });

        ivTouch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton((int) view.getTag());
            }
        });
        ivOS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButton((int) view.getTag());
            }
        });
        // Each OS choice acts only when the type changes. It switches StreamClient's OS type,
        // resets appType to that OS's general app, refreshes the selection and icon, and notifies
        // the listener. The shortcut list is not reloaded here; setShortcutVisible(true) reloads
        // it the next time it opens.
        ivOSWindows = rlOS.findViewById(R.id.iv_os_windows);
        ivOSMac = rlOS.findViewById(R.id.iv_os_macos);
        ivOSLinux = rlOS.findViewById(R.id.iv_os_linux);
        ivOSWindows.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StreamClient.instance().getOSType() != StreamClient.OS_TYPE_WINDOWS) {
                    StreamClient.instance().setOSType(StreamClient.OS_TYPE_WINDOWS);
                    StreamClient.instance().appType = StreamClient.APP_WINDOWS_GENERAL;
                    updateOSState();
                    if (listener != null) {
                        listener.onAppChanged();
                    }
                }
            }
        });
        ivOSMac.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StreamClient.instance().getOSType() != StreamClient.OS_TYPE_MACOS) {
                    StreamClient.instance().setOSType(StreamClient.OS_TYPE_MACOS);
                    StreamClient.instance().appType = StreamClient.APP_MACOS_GENERAL;
                    updateOSState();
                    if (listener != null) {
                        listener.onAppChanged();
                    }
                }
            }
        });
        ivOSLinux.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StreamClient.instance().getOSType() != StreamClient.OS_TYPE_LINUX) {
                    StreamClient.instance().setOSType(StreamClient.OS_TYPE_LINUX);
                    StreamClient.instance().appType = StreamClient.APP_LINUX_GENERAL;
                    updateOSState();
                    if (listener != null) {
                        listener.onAppChanged();
                    }
                }
            }
        });
        // Registration comes after every view exists, so status callbacks find them built; the
        // direct call then draws the current state.
        StreamClient.instance().addListener(this);
        onStreamClientStatusChanged();
    }

    /**
     * Toggles the shortcut panel, closing the OS panel first so only one panel is open at a time.
     * A visible arrow means the panel is open, so the call passes its negation.
     */
    private void showShortcutList() {
        if (ivArrowDown.getVisibility() == VISIBLE) {
            setOSPanelVisible(false);
        }

        setShortcutVisible(!(ivArrowRight.getVisibility() == VISIBLE));
    }

    /**
     * Same toggle for the OS panel, closing the shortcut panel first.
     */
    private void showOSList() {
        if (ivArrowRight.getVisibility() == VISIBLE) {
            setShortcutVisible(false);
        }

        setOSPanelVisible(!(ivArrowDown.getVisibility() == VISIBLE));
    }

    /**
     * Records the option, then handles a toggle or panel in place and returns with the menu still
     * open, or falls through to dismiss. Only MENU_QUIT in the normal layout and MENU_OS in simple
     * mode reach dismiss, so besides -1 those are the values onMenuSelected can receive.
     */
    private void onClickButton(int option) {
        mOption = option;

        // In simple mode the touch and shortcut slots are repurposed as the audio and frame-rate
        // toggles.
        if (Setting.instance().simpleUIMode) {
            if (option == MENU_INPUT) {
                setInputOption();
                return;
            } else if (option == MENU_TOUCH) {
                setAudioOption();
                return;
            } else if (option == MENU_SHORTCUT) {
                setFPSOption();
                return;
            }
        } else {
            if (option == MENU_AUDIO) {
                setAudioOption();
                return;
            } else if (option == MENU_INPUT) {
                setInputOption();
                return;
            } else if (option == MENU_TOUCH) {
                setTouchMode();
                return;
            } else if (option == MENU_SHORTCUT) {
                showShortcutList();
                return;
            } else if (option == MENU_OS) {
                showOSList();
                return;
            }
        }
        dismiss();
    }

    /**
     * Flips StreamClient's audio flag and redraws the audio icon on whichever view
     * updateAudioStatus targets.
     */
    private void setAudioOption() {
        boolean allow_audio = StreamClient.instance().isAllowAudio();
        allow_audio = !allow_audio;
        StreamClient.instance().setAllowAudio(allow_audio);
        updateAudioStatus();
    }

    /**
     * Cycles the frame rate from 30 to 60 to 0 and back to 30; any value other than 30 or 60 goes
     * to 30. The new value is saved to settings before StreamClient is told, then the icon is
     * redrawn.
     */
    private void setFPSOption() {
        switch (Setting.instance().fps) {
            case 30: {
                Setting.instance().fps = 60;
                break;
            }
            case 60: {
                Setting.instance().fps = 0;
                break;
            }
            default: {
                Setting.instance().fps = 30;
                break;
            }
        }
        Setting.save();
        StreamClient.instance().changeFPS(Setting.instance().fps);
        updateFPSStatus();
    }

    /**
     * Flips touch permission, redraws its icon and notifies the listener. This notification is
     * made without a null check, so setListener must have been called before the touch button is
     * used.
     */
    private void setTouchMode() {
        boolean allow_touch = StreamClient.instance().isAllowTouch();
        allow_touch = !allow_touch;
        StreamClient.instance().setAllowTouch(allow_touch);
        updateTouchStatus();
        listener.onTouchChanged();
    }

    /**
     * Flips input permission; updateInputStatus also enables or disables the touch button to
     * match.
     */
    private void setInputOption() {
        boolean allow_input = StreamClient.instance().isAllowInput();
        allow_input = !allow_input;
        StreamClient.instance().setAllowInput(allow_input);
        updateInputStatus();
    }

    /**
     * Takes the full size the parent offers. While animating it returns right after
     * setMeasuredDimension, so the children keep their earlier measurements, which the animators
     * read. Otherwise each button is measured as an exact square, the arrows at their own size,
     * and both panels at fixed dimension-resource sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        if (animating) {
            return;
        }

        // Drops any view Animation still attached before the buttons are measured and placed.
        ivInput.clearAnimation();
        ivShortcut.clearAnimation();
        ivQuit.clearAnimation();
        ivAudio.clearAnimation();
        ivTouch.clearAnimation();
        ivOS.clearAnimation();

        ivInput.measure(MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivShortcut.measure(MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivQuit.measure(MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivAudio.measure(MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivTouch.measure(MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivOS.measure(MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button_radius * 2, MeasureSpec.EXACTLY));
        ivArrowRight.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        ivArrowDown.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        {
            int rlw = (int) getContext().getResources().getDimension(R.dimen.tab_os_width);
            int rlh = (int) getContext().getResources().getDimension(R.dimen.tab_os_height);
            rlOS.measure(MeasureSpec.makeMeasureSpec(rlw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rlh, MeasureSpec.EXACTLY));
        }
        {
            int lw = (int) getContext().getResources().getDimension(R.dimen.shortcut_list_width);
            int lh = (int) getContext().getResources().getDimension(R.dimen.shortcut_list_height);
            shortcutView.measure(MeasureSpec.makeMeasureSpec(lw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lh, MeasureSpec.EXACTLY));
        }

    }

    /**
     * Centers the button ring on this view and places each panel next to the button it belongs to.
     * It is skipped while animating so a layout pass cannot snap buttons away from the animator
     * positions; endAnimation requests the pass that settles them.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (animating) {
            return;
        }

        int w = right - left;
        int h = bottom - top;

        // From here w and h hold the center point, not the size.
        w = w / 2;
        h = h / 2;

        int cc = getChildCount();
        for (int i = 0; i < cc; ++i) {
            View v = getChildAt(i);
            if (v.getTag() == null) {
                continue;
            }
            int index = (int) v.getTag();
            double deg;
            if (Setting.instance().simpleUIMode) {
                // Slot angle in radians. In the normal layout with START_ANGLE -120: input (0)
                // sits at -120, shortcut (2) at 0 (straight right), OS (3) at 60, quit (4) at 120
                // and audio (5) at 180. index * 360 is divided by the slot count before adding,
                // which is exact for 4 and 6 slots.
                deg = (START_ANGLE + (index * 360 / 4)) / 180.0 * Math.PI;
            } else {
                deg = (START_ANGLE + (index * 360 / 6)) / 180.0 * Math.PI;
            }
            // With radius 200 and slot angle 0, x = 200 and y = 0, so the shortcut button sits 200
            // px right of center.
            int x = (int) (radius * Math.cos(deg));
            int y = (int) (radius * Math.sin(deg));
            // This relies on child index equalling tag, so button is the same view as v.
            View button = getChildAt((int) v.getTag());
            int width = button.getMeasuredWidth();
            int height = button.getMeasuredHeight();
            // Resets the position that the animators wrote through setX and setY before the button
            // is placed again.
            button.setX(0);
            button.setY(0);
            // Subtracting half the button size makes (x + w, y + h) the button's center.
            UiUtils.layoutView(button, x + w - width / 2, y + h - height / 2, width, height);
        }

        {
            // The shortcut button sits at 0 degrees, so its right edge is at w + radius +
            // button_radius. The arrow starts a margin past that edge and is centered on the
            // menu's center line.
            int width = ivArrowRight.getMeasuredWidth();
            int height = ivArrowRight.getMeasuredHeight();
            int x = w + radius + button_radius + UiUtils.getPixelResource(R.dimen.option_arrow_right_margin1);
            int y = h - height / 2;
            UiUtils.layoutView(ivArrowRight, x, y, width, height);
        }
        {
            int width = shortcutView.getMeasuredWidth();
            int height = shortcutView.getMeasuredHeight();
            // Same anchor as the arrow but with option_arrow_right_margin2, so the list sits
            // beside the arrow on the same center line.
            int x = w + radius + button_radius + UiUtils.getPixelResource(R.dimen.option_arrow_right_margin2);
            int y = h - height / 2;
            UiUtils.layoutView(shortcutView, x, y, width, height);
        }
        {
            int width = ivArrowDown.getMeasuredWidth();
            int height = ivArrowDown.getMeasuredHeight();
            // The OS button sits at 60 degrees: its center is radius * cos 60 = radius / 2 right
            // of center and radius * sin 60 = radius * sqrt(3) / 2 below it. With radius 200 that
            // is 100 right and about 173 down. The arrow is centered under the button, one button
            // radius plus a margin lower.
            int x = w + radius / 2 - width / 2;
            int y = h + (int) (radius / 2 * Math.sqrt(3)) + button_radius + UiUtils.getPixelResource(R.dimen.option_arrow_right_margin1);
            UiUtils.layoutView(ivArrowDown, x, y, width, height);
        }
        {
            int width = rlOS.getMeasuredWidth();
            int height = rlOS.getMeasuredHeight();
            // Centered under the OS button like the arrow, with option_arrow_right_margin2 in
            // place of margin1.
            int x = w + radius / 2 - width / 2;
            int y = h + (int) (radius / 2 * Math.sqrt(3)) + button_radius + UiUtils.getPixelResource(R.dimen.option_arrow_right_margin2);
            UiUtils.layoutView(rlOS, x, y, width, height);
        }
    }

    /**
     * Marks the selected OS in the picker and sets the OS button icon. It is skipped in simple
     * mode, where the OS button keeps the search icon from setupViews and the picker never opens.
     */
    private void updateOSState() {
        if (Setting.instance().simpleUIMode) {
            return;
        }
        ivOSWindows.setSelected(StreamClient.instance().getOSType() == StreamClient.OS_TYPE_WINDOWS);
        ivOSMac.setSelected(StreamClient.instance().getOSType() == StreamClient.OS_TYPE_MACOS);
        ivOSLinux.setSelected(StreamClient.instance().getOSType() == StreamClient.OS_TYPE_LINUX);
        if (StreamClient.instance().getOSType() == StreamClient.OS_TYPE_WINDOWS) {
            ivOS.setImageResource(R.drawable.screen_os_windows);
        }
        if (StreamClient.instance().getOSType() == StreamClient.OS_TYPE_MACOS) {
            ivOS.setImageResource(R.drawable.screen_os_apple);
        }
        if (StreamClient.instance().getOSType() == StreamClient.OS_TYPE_LINUX) {
            ivOS.setImageResource(R.drawable.screen_os_linux);
        }
    }

    /**
     * Showing reloads the shortcut list from the current OS type and app before the panel becomes
     * visible.
     */
    private void setShortcutVisible(boolean visible) {
        if (visible) {
            ivArrowRight.setVisibility(VISIBLE);
            shortcutView.updateShortcuts();
            shortcutView.setVisibility(VISIBLE);
        } else {
            ivArrowRight.setVisibility(INVISIBLE);
            shortcutView.setVisibility(INVISIBLE);
        }
    }

    private void setOSPanelVisible(boolean visible) {
        if (visible) {
            ivArrowDown.setVisibility(VISIBLE);
            rlOS.setVisibility(VISIBLE);
        } else {
            ivArrowDown.setVisibility(INVISIBLE);
            rlOS.setVisibility(INVISIBLE);
        }
    }

    /**
     * Does nothing if already visible or mid-animation. It resets the OS icon, the toggle icons
     * and both panels, stacks every button at the center, then runs a 200 ms fade-in together with
     * the arc sweep. getWidth and getHeight are the sizes from the last layout, so the view must
     * already have been laid out for the start positions to be centered.
     */
    public void show() {
        if (getVisibility() == VISIBLE) {
            return;
        }

        if (animating) {
            return;
        }
        setVisibility(VISIBLE);
        animating = true;
        updateOSState();
        onStreamClientStatusChanged();
        setShortcutVisible(false);
        setOSPanelVisible(false);
        if (Setting.instance().simpleUIMode) {
            ivOS.requestFocus();
        }

        int count = getChildCount();
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getTag() == null) {
                continue;
            }

            // Start position puts each button's center on the view's center; the y line uses the
            // measured width, which equals the height for these square buttons.
            child.setX((width / 2f) - child.getMeasuredWidth() / 2);
            child.setY((height / 2f) - (child.getMeasuredWidth()) / 2);
        }

        // Drives alpha from 0 to 1 on every tagged child.
        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f).setDuration(200);

        // Angle offset from -180 to 0 degrees that swings each button along a half circle.
        ValueAnimator animator1 = ValueAnimator.ofFloat(-180.f, 0.f).setDuration(200);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int count = getChildCount();
                int pivotX = getWidth() / 2;
                int pivotY = getHeight() / 2;

                float deg_offset = (float) valueAnimator.getAnimatedValue();

                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }

                    int index = (int) child.getTag();
                    int deg;
                    if (Setting.instance().simpleUIMode) {
                        deg = (START_ANGLE + (index * 360 / 4));
                    } else {
                        deg = (START_ANGLE + (index * 360 / 6));
                    }
                    double a = deg / 180.0 * Math.PI;

                    int x = (int) (radius * Math.cos(a));
                    int y = (int) (radius * Math.sin(a));

                    View button = getChildAt((int) child.getTag());
                    int width = button.getMeasuredWidth();
                    int height = button.getMeasuredHeight();

                    // x and y become the midpoint between the view center and the button's final
                    // center, (final offset + 2 * pivot) / 2, truncated by int division.
                    x += pivotX + pivotX;
                    y += pivotY + pivotY;
                    x /= 2;
                    y /= 2;

                    // Each button rides a circle of radius radius / 2 around that midpoint. With
                    // radius 200, pivot (500, 300) and slot 0: the midpoint x is (200 + 1000) / 2
                    // = 600. At offset -180, x = 600 - 100 = 500, the center; at offset 0, x = 600
                    // + 100 = 700, the ring position.
                    a = (deg + deg_offset) / 180.0 * Math.PI;

                    x += (int) (Math.cos(a) * radius / 2.0);
                    y += (int) (Math.sin(a) * radius / 2.0);

                    button.setX(x - width / 2);
                    button.setY(y - height / 2);
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                int count = getChildCount();
                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }
                    child.setAlpha(alpha);
                }
            }
        });

        // Both animators run together for 200 ms under the one decelerate interpolator set on the
        // AnimatorSet.
        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(animator, animator1);

        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The end clears the flag and requests layout so onLayout pins the buttons to
                // their exact ring slots.
                endAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled entry forces the buttons fully opaque so they are never left half
                // faded.
                int count = getChildCount();
                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }
                    child.setAlpha(1.f);
                }
                endAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Clears animating and requests a layout pass, which now runs the full placement skipped
     * during the animation.
     */
    private void endAnimation() {
        animating = false;
        requestLayout();
    }

    /**
     * Public close path: it acts only while visible and resets mOption, so a finished exit reports
     * -1.
     */
    public void hide() {
        if (getVisibility() == VISIBLE) {
            mOption = -1;
            dismiss();
        }
    }

    /**
     * Runs the exit animation, then hides the view and reports mOption. It is ignored while any
     * animation runs, so a tap during the entry animation is dropped. Both panels close first, and
     * each button is pinned to its ring slot because the arc math below starts there at offset 0.
     */
    private void dismiss() {
        if (animating) {
            return;
        }

        animating = true;
        setOSPanelVisible(false);
        setShortcutVisible(false);
        int width = getWidth();
        int height = getHeight();

        int count = getChildCount();

        int pivotX = width / 2;
        int pivotY = height / 2;
        for (int i = 0; i < count; ++i) {

            View child = getChildAt(i);
            if (child.getTag() == null) {
                continue;
            }

            int index = (int) child.getTag();
            int deg;
            if (Setting.instance().simpleUIMode) {
                deg = (START_ANGLE + (index * 360 / 4));
            } else {
                deg = (START_ANGLE + (index * 360 / 6));
            }
            double a = deg / 180.0 * Math.PI;

            int x = (int) (radius * Math.cos(a));
            int y = (int) (radius * Math.sin(a));

            View button = getChildAt(index);
            int button_width = button.getMeasuredWidth();
            int button_height = button.getMeasuredHeight();
            button.setX(x + pivotX - button_width / 2);
            button.setY(y + pivotY - button_height / 2);
        }

        // Reverse of show: alpha goes from 1 to 0 and the offset from 0 to -180, so each button
        // swings back along the same half circle into the center.
        ValueAnimator animator = ValueAnimator.ofFloat(1.f, 0.f).setDuration(200);

        ValueAnimator animator1 = ValueAnimator.ofFloat(0.f, -180.f).setDuration(200);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int count = getChildCount();
                int pivotX = getWidth() / 2;
                int pivotY = getHeight() / 2;

                float deg_offset = (float) valueAnimator.getAnimatedValue();

                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }

                    int index = (int) child.getTag();
                    int deg;
                    if (Setting.instance().simpleUIMode) {
                        deg = (START_ANGLE + (index * 360 / 4));
                    } else {
                        deg = (START_ANGLE + (index * 360 / 6));
                    }
                    double a = deg / 180.0 * Math.PI;

                    int x = (int) (radius * Math.cos(a));
                    int y = (int) (radius * Math.sin(a));

                    View button = getChildAt((int) child.getTag());
                    int width = button.getMeasuredWidth();
                    int height = button.getMeasuredHeight();

                    x += pivotX + pivotX;
                    y += pivotY + pivotY;
                    x /= 2;
                    y /= 2;

                    a = (deg + deg_offset) / 180.0 * Math.PI;

                    x += (int) (Math.cos(a) * radius / 2.0);
                    y += (int) (Math.sin(a) * radius / 2.0);

                    button.setX(x - width / 2);
                    button.setY(y - height / 2);
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                int count = getChildCount();
                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }
                    child.setAlpha(alpha);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(animator, animator1);

        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The listener is told only after the view is invisible and animating is cleared,
                // so it can call show() again right away.
                setVisibility(INVISIBLE);
                endAnimation();
                if (listener != null) {
                    listener.onMenuSelected(mOption);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled exit hides the buttons and the view but does not call
                // onMenuSelected.
                int count = getChildCount();
                for (int i = 0; i < count; ++i) {
                    View child = getChildAt(i);
                    if (child.getTag() == null) {
                        continue;
                    }
                    child.setAlpha(0.f);
                }
                setVisibility(INVISIBLE);
                endAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Panel beside the shortcut button. A tappable title names the current app, with a down arrow;
     * below it a list shows either that app's shortcuts or, after a title tap, the apps for the
     * current OS. It reads and writes StreamClient's appType and notifies the outer listener.
     */
    public class ShortcutView extends FrameLayout {
        private TextView text_title;
        private ListView listView;
        private ImageView iv_accessory;
        /**
         * True while the list shows apps instead of shortcuts; the adapter's count and rows and
         * the item-click branch all read it.
         */
        private boolean m_catApp = false;
        /**
         * Backing lists for the adapter; list positions index straight into them.
         */
        private List<AppShortcut> apps = new ArrayList<>();
        private List<Shortcut> shortcuts = new ArrayList<>();

        public ShortcutView(Context context) {
            super(context);
            text_title = new TextView(getContext());
            text_title.setBackgroundResource(R.drawable.list_shortcut_background);

            // Converts the pixel dimension back to sp so setTextSize yields the same pixels: 42 px
            // at scaledDensity 3 becomes 14 sp, which draws at 42 px.
            float resfont = context.getResources().getDimension(R.dimen.list_item_shortcut_title_font_size);
            float density = context.getResources().getDisplayMetrics().scaledDensity;
            float textSize = resfont / density;
            text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            text_title.setTextColor(UiUtils.getColor(getContext(), R.color.list_item_shortcut_title_color));
            text_title.setGravity(Gravity.CENTER_VERTICAL);
            text_title.setPadding(UiUtils.getPixelResource(R.dimen.list_item_shortcut_padding), 0, UiUtils.getPixel(30), 0);
            addView(text_title);
            // A title tap flips between the app and shortcut lists; notifyDataSetChanged makes the
            // adapter recount in the new mode.
            text_title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_catApp = !m_catApp;
                    ((ShortcutAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            });
            iv_accessory = new ImageView(getContext());
            iv_accessory.setImageResource(R.drawable.list_item_accessary_arrow_down);
            addView(iv_accessory);
            listView = new ListView(getContext());
            listView.setAdapter(new ShortcutAdapter());
            listView.setBackgroundResource(R.drawable.list_shortcut_background);
            // Position i indexes apps or shortcuts, depending on the mode at the moment of the
            // tap.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (m_catApp) {
                        onAppClicked(i);
                    } else {
                        onShortcutClicked(i);
                    }
                }
            });
            addView(listView);
        }

        /**
         * Picking an app sets StreamClient's appType, switches back to shortcut mode and reloads
         * that app's shortcuts before the listener is told.
         */
        private void onAppClicked(int i) {
            AppShortcut appShortcut = apps.get(i);
            text_title.setText(appShortcut.name);
            StreamClient.instance().appType = appShortcut.app;
            m_catApp = false;
            updateShortcuts();
            requestLayout();
            if (listener != null) {
                listener.onAppChanged();
            }
        }

        /**
         * Sends a shortcut as one 9-byte input buffer. LeftCtrl, LeftShift and one other key give
         * need_press = 1 | 2 = 3 in byte 1 and the key code in byte 3, with byte 2 left at 0.
         * Bytes 3 to 8 leave room for six non-modifier codes, so a shortcut must not hold more
         * than six.
         */
        private void onShortcutClicked(int i) {
            Shortcut shortcut = shortcuts.get(i);
            byte[] buffer = new byte[9];
            buffer[0] = 10;
            int need_press = 0;
            int offset = 3;
            // modifier keys are collected as bits in byte 1, other keys follow from byte 3
            for (byte v : shortcut.keycodes) {
                // Any code at or above Keys.LeftCtrl counts as a modifier; one that matches none
                // of the eight cases sets no bit and is skipped.
                if (v >= Keys.LeftCtrl) {
                    switch (v) {
                        case Keys.LeftCtrl: {
                            need_press |= (1 << 0);
                            break;
                        }
                        case Keys.LeftShift: {
                            need_press |= (1 << 1);
                            break;
                        }
                        case Keys.LeftAlt: {
                            need_press |= (1 << 2);
                            break;
                        }
                        case Keys.LeftWin: {
                            need_press |= (1 << 3);
                            break;
                        }
                        case Keys.RightCtrl: {
                            need_press |= (1 << 4);
                            break;
                        }
                        case Keys.RightShift: {
                            need_press |= (1 << 5);
                            break;
                        }
                        case Keys.RightAlt: {
                            need_press |= (1 << 6);
                            break;
                        }
                        case Keys.RightWin: {
                            need_press |= (1 << 7);
                            break;
                        }
                    }
                    continue;
                }
                buffer[offset++] = v;
            }
            buffer[1] = (byte) need_press;
            StreamClient.instance().enqueueInput(buffer);
        }

        /**
         * Reloads the apps for the current OS type and copies the shortcuts of the first app whose
         * id equals appType. If none matches, the shortcut list stays empty and the title keeps
         * its old text.
         */
        public void updateShortcuts() {
            apps.clear();
            shortcuts.clear();
            apps.addAll(ShortcutUtils.getApps(StreamClient.instance().getOSType()));
            for (AppShortcut app : apps) {
                if (app.app == StreamClient.instance().appType) {
                    text_title.setText(app.name);
                    shortcuts.addAll(app.shortcuts);
                    break;
                }
            }
            ((ShortcutAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

        /**
         * The title gets shortcut_height and the list gets the rest minus shortcut_margin: in a
         * 400 px panel with a 48 px title and an 8 px margin, the list is 344 px tall.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);
            int shortcutHeight = UiUtils.getPixelResource(R.dimen.shortcut_height);
            int shortcutMargin = UiUtils.getPixelResource(R.dimen.shortcut_margin);
            iv_accessory.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_title.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(shortcutHeight, MeasureSpec.EXACTLY));
            listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - shortcutHeight - shortcutMargin, MeasureSpec.EXACTLY));
        }

        /**
         * The title sits at the top edge with the arrow right-aligned inside it, inset by
         * UiUtils.getPixel(10) and centered vertically; the list starts one margin below the
         * title.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int width = text_title.getMeasuredWidth();
            int height = text_title.getMeasuredHeight();
            int shortcutMargin = UiUtils.getPixelResource(R.dimen.shortcut_margin);
            int accessary_width = iv_accessory.getMeasuredWidth();
            int accessary_height = iv_accessory.getMeasuredHeight();
            UiUtils.layoutView(text_title, 0, 0, width, height);
            UiUtils.layoutView(iv_accessory, width - accessary_width - UiUtils.getPixel(10), (height - accessary_height) / 2, accessary_width, accessary_height);
            UiUtils.layoutView(listView, 0, height + shortcutMargin, width, listView.getMeasuredHeight());
        }

        /**
         * Refreshes the rows each time the panel is shown.
         */
        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            if (visibility == VISIBLE) {
                ((ShortcutAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Serves whichever list m_catApp selects. getItem and getItemId return placeholders
         * because item clicks use the position directly.
         */
        private final class ShortcutAdapter extends BaseAdapter {

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                if (m_catApp) {
                    return apps.size();
                }
                return shortcuts.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (m_catApp) {
                    // App rows show the app name; shortcut rows show the description as the title
                    // and the name as the subtitle.
                    view = LayoutInflater.from(ShortcutView.this.getContext()).inflate(R.layout.list_item_app, null);
                    AppShortcut shortcut = apps.get(i);
                    ((TextView) view.findViewById(R.id.list_item_shortcut_title)).setText(shortcut.name);
                } else {
                    view = LayoutInflater.from(ShortcutView.this.getContext()).inflate(R.layout.list_item_shortcut, null);
                    Shortcut shortcut = shortcuts.get(i);
                    ((TextView) view.findViewById(R.id.list_item_shortcut_title)).setText(shortcut.description);
                    ((TextView) view.findViewById(R.id.list_item_shortcut_subtitle)).setText(shortcut.name);
                }
                return view;
            }
        }
    }

    /**
     * Callbacks from the menu. onMenuSelected receives MENU_QUIT, MENU_OS or -1, as traced in
     * onClickButton; onTouchChanged follows a touch toggle; onAppChanged follows an OS or app
     * switch.
     */
    public interface OnMenuListener {
        public void onMenuSelected(int option);

        public void onTouchChanged();

        public void onAppChanged();
    }
}
