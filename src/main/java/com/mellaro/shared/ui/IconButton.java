/*
 * A vertical LinearLayout button with an icon above a title and a subtitle, drawn according to the
 * selected flag and the enabled state. setSelected is the one place that applies the image
 * resource, image alpha and title colour. The image, mask-alpha and enabled setters call it again
 * so the look stays current. Touch dims the icon and title on down and restores them on up or
 * cancel, and calls the listener when the finger moved less than 20 scaled pixels. Every event is
 * also passed to the parent's onTouchEvent. performClick plays a short press through two posted
 * Runnables and calls the listener at the end.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;

public class IconButton extends LinearLayout {
    private ImageView imageView;
    private TextView labelText;
    private TextView labelSubtitle;
    private String title;
    private String subtitle;
    private boolean selected;
    private int textColorRes = -1;
    private int selectedTextColorRes = -1;
    private int textColor;
    private int imageResId;
    /**
     * Alpha from 0 to 255 used for the icon and title while not selected or disabled.
     */
    private int maskAlpha = 0;
    /**
     * 0 means no selected colour; the pressed and unselected looks then fade textColor instead of
     * switching colours.
     */
    private int selectedTextColor;
    /**
     * -1 means no resource, here and for imageResId.
     */
    private int selectedImageResId;
    private OnClickListener onClickListener = null;
    /**
     * startPoint (-1, -1) means no down event has been recorded.
     */
    Point startPoint, endPoint;
    /**
     * Shows the pressed look, then after 150 ms normalRunnable restores the normal look and calls
     * the listener.
     */
    private Runnable pressedRunnable = new Runnable() {
        public void run() {
            if (Utils.hasHoneycomb()) {
                imageView.setAlpha(0.49019608f);
            } else {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    // 125 on the 0..255 scale equals the 0.49019608 alpha used on the other
                    // branch.
                    drawable.setAlpha(125);
                }
            }
            imageView.invalidate();
            if (selectedTextColor != 0) {
                labelText.setTextColor(textColor);
            } else {
                int toColor = toAlphaColor(textColor, 125);
                labelText.setTextColor(toColor);
            }
            postDelayed(normalRunnable, 150);
        }
    };
    private Runnable normalRunnable = new Runnable() {
        public void run() {
            setSelected(selected);
            if (onClickListener != null) {
                onClickListener.onClick(IconButton.this);
            }
        }
    };

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconButton(Context context) {
        super(context);
        init();
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setMaskAlpha(int alpha) {
        maskAlpha = alpha;
        setSelected(selected);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Scales the colour's own alpha rather than replacing it. Example: an alpha of 128 with 125
     * gives (int)(0.4902 * 128) = 62; opaque white gives 125.
     */
    private int toAlphaColor(int color, int alpha) {
        return Color.argb((int) (alpha / 255.0f * Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
    }

    private void init() {
        startPoint = new Point(-1, -1);
        endPoint = new Point();
        setOrientation(LinearLayout.VERTICAL);
        this.selectedImageResId = -1;
        this.imageResId = -1;
        this.textColor = Color.WHITE;
        this.selectedTextColor = 0;
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        labelText = new TextView(getContext());
        labelText.setTextColor(this.textColor);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        labelText.setGravity(Gravity.CENTER);
        labelSubtitle = new TextView(getContext());
        labelSubtitle.setTextColor(this.textColor);
        labelSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
        labelSubtitle.setGravity(Gravity.CENTER);
        LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageViewLayoutParams.topMargin = UiUtils.getPixel(8);
        addView(imageView, imageViewLayoutParams);
        labelSubtitle.setPadding(0, UiUtils.getPixel(4), 0, 0);
        addView(labelText);
        addView(labelSubtitle);
        // The button starts selected, and setMaskAlpha then applies that look through setSelected.
        selected = true;
        setMaskAlpha(76);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always reports the event as handled, so this view keeps the whole gesture even when no
        // child or handler consumes it.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button swallows the event without any visual change or click.
        if (!isEnabled()) {
            return true;
        }
        int actionMasked = MotionEventCompat.getActionMasked(event);

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            if (Utils.hasHoneycomb()) {
                imageView.setAlpha(0.49019608f);
            } else {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    drawable.setAlpha(125);
                }
            }
            imageView.invalidate();
            if (selectedTextColor != 0) {
                labelText.setTextColor(textColor);
            } else {
                int toColor = toAlphaColor(textColor, 125);
                labelText.setTextColor(toColor);
            }
        }

        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            setSelected(selected);
        }

        // Coordinates come from the pointer that caused this action, in this view's frame.
        int index = MotionEventCompat.getActionIndex(event);
        int rdX = (int) MotionEventCompat.getX(event, index);
        int rdY = (int) MotionEventCompat.getY(event, index);
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            startPoint.set(rdX, rdY);
        }
        // Treat as a click only when the finger moved less than 20 scaled pixels
        if (actionMasked == MotionEvent.ACTION_UP && startPoint.x > -1) {
            endPoint.set(rdX, rdY);
            float scale = getResources().getDisplayMetrics().scaledDensity;
            // Example: with scaledDensity 2, a move of 30 pixels counts as 15 and still clicks.
            int xMove = (int) ((endPoint.x - startPoint.x) / scale);
            int yDistance = Math.abs((int) ((endPoint.y - startPoint.y) / scale));
            int xDistance = Math.abs(xMove);
            if (yDistance < 20 && xDistance < 20) {
                if (onClickListener != null) {
                    onClickListener.onClick(this);
                }
            }
            // Reset so that an UP without a recorded DOWN cannot click.
            startPoint.set(-1, -1);
        }

        View parent = (View) getParent();
        if (parent != null) {
            // The parent receives the same event, with coordinates still in this view's frame.
            parent.onTouchEvent(event);
        }
        // False only on UP, true for every other action.
        return actionMasked != MotionEvent.ACTION_UP;
    }

    @Override
    public boolean performClick() {
        if (!isEnabled()) return false;
        // Does not call the listener directly; normalRunnable calls it after the 150 ms press.
        post(pressedRunnable);
        return false;
    }

    public void setImageResource(int resId) {
        imageResId = resId;
        setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Selected and enabled: the selected image if set, otherwise the normal one, at full
        // opacity, with selectedTextColor or textColor for the title.
        if (selected && isEnabled()) {
            if (selectedImageResId > -1) {
                imageView.setImageResource(selectedImageResId);
            } else if (imageResId > -1) {
                imageView.setImageResource(imageResId);
            }

            if (Utils.hasHoneycomb()) {
                imageView.setAlpha(1.0f);
            } else {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    drawable.setAlpha(255);
                }
            }

            if (selectedTextColor != 0) {
                labelText.setTextColor(selectedTextColor);
            } else {
                labelText.setTextColor(textColor);
            }
        } else {
            // Otherwise the normal image is shown. When a selected image exists, the swap of
            // images marks the state and the icon stays opaque. Without one, the icon fades to
            // maskAlpha, for example 76 / 255 ≈ 0.30.
            if (imageResId > -1) {
                imageView.setImageResource(imageResId);
            }

            if (selectedImageResId > -1) {
                if (Utils.hasHoneycomb()) {
                    imageView.setAlpha(1.0f);
                } else {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable != null) {
                        drawable.setAlpha(255);
                    }
                }
            } else {
                if (Utils.hasHoneycomb()) {
                    imageView.setAlpha(maskAlpha / 255.0f);
                } else {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable != null) {
                        drawable.setAlpha(maskAlpha);
                    }
                }
            }
            // The title shows plain textColor when a selected colour exists, and otherwise
            // textColor faded by maskAlpha.
            if (selectedTextColor != 0) {
                labelText.setTextColor(textColor);
            } else {
                labelText.setTextColor(toAlphaColor(textColor, maskAlpha));
            }
        }
        imageView.invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Reapplies the look, so a disabled button shows the unselected look while its selected
        // flag is kept.
        super.setEnabled(enabled);
        setSelected(selected);
    }

    public void setTitle(int resId) {
        setTitle(getContext().getResources().getString(resId));
    }

    public void setTitle(String title) {
        // The string is stored and shown in the title label.
        this.title = title;
        labelText.setText(title);
    }

    public void setSubtitle(int resId) {
        setSubtitle(getContext().getResources().getString(resId));
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        labelSubtitle.setText(subtitle);
    }

    public void setSelectedImageResource(int selectedImageResId) {
        this.selectedImageResId = selectedImageResId;
        setSelected(selected);
    }
}
