/*
 * A FrameLayout button with an optional icon and a marquee label, placed side by side or stacked
 * according to orientation, with its own measure and layout. Each child stays GONE until setImage
 * or setText gives it content. A GONE child counts as zero size, so the textPadding gap is added
 * only when both children are shown. onMeasure sizes the children unbounded and may narrow the
 * label to fit maxWidth, and onLayout centres the pair inside the padding using those measured
 * sizes. Touch dims the button while pressed and calls the stored listener on release, and tint is
 * applied only while the button is enabled.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import com.mellaro.shared.UiUtils;

public class BarButton extends FrameLayout {
    /**
     * Namespace used in init to read the android:text, android:src and android:foregroundTint
     * attributes as resource ids.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public int id;
    private int orientation = HORIZONTAL;
    private ImageView _imageView;
    private TextView _textView;
    /**
     * Gap in pixels between icon and label; 0 by default.
     */
    private int textPadding;
    /**
     * 0 means no width limit.
     */
    private int maxWidth;
    /**
     * Kept so setEnabled(true) can apply the tint again; 0 means no tint.
     */
    private int tintColor;
    protected OnClickListener clickListener;

    public BarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public BarButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public BarButton(Context context) {
        super(context);
        init(null);
    }

    /**
     * Shared by every constructor; attrs is null only for the code-only constructor.
     */
    private void init(AttributeSet attrs) {
        _imageView = new ImageView(getContext());
        MarqueeTextView marqueeTextView = new MarqueeTextView(getContext());
        _textView = marqueeTextView;
        maxWidth = 0;

        marqueeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        _textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        _textView.setFocusable(true);
        _textView.setFocusableInTouchMode(true);
        // A marquee only scrolls while its TextView is selected, so the label is marked selected
        // once here.
        _textView.setSelected(true);
        _imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(_imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_textView);

        _imageView.setVisibility(View.GONE);
        _textView.setVisibility(View.GONE);

        float scale = getResources().getDisplayMetrics().scaledDensity;
        int padding = (int) (10 * scale);
        // Horizontal padding of 10 scaled pixels; vertical padding is 0.
        setPadding(padding, 0, padding, 0);

        if (attrs != null) {
            // getAttributeResourceValue returns the default 0 when the attribute is missing or is
            // not a resource reference, and 0 hides that child.
            setText(attrs.getAttributeResourceValue(androidns, "text", 0));
            setImage(attrs.getAttributeResourceValue(androidns, "src", 0));
            setTintColor(attrs.getAttributeResourceValue(androidns, "foregroundTint", 0));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int inW = MeasureSpec.getSize(widthMeasureSpec);
        int inH = MeasureSpec.getSize(heightMeasureSpec);
        int inWMode = MeasureSpec.getMode(widthMeasureSpec);
        int inHMode = MeasureSpec.getMode(heightMeasureSpec);

        float scale = getResources().getDisplayMetrics().scaledDensity;
        int maxSize = (int) (2000 * scale);
        // Both children are measured with no size limit to get their natural size, whatever the
        // parent allows.
        _imageView.measure(MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.UNSPECIFIED));
        _textView.measure(MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.UNSPECIFIED));

        int imageHeight = _imageView.getMeasuredHeight();
        int imageWidth = _imageView.getMeasuredWidth();
        int textHeight = _textView.getMeasuredHeight();
        int textWidth = _textView.getMeasuredWidth();
        // GONE children are still measured, but their size is treated as zero.
        if (_imageView.getVisibility() == View.GONE) imageHeight = imageWidth = 0;
        if (_textView.getVisibility() == View.GONE) textHeight = textWidth = 0;

        int outW;
        int outH;

        if (orientation == VERTICAL) {
            int pad = textPadding;
            if (imageHeight == 0 || textHeight == 0) pad = 0;
            outH = imageHeight + textHeight + pad + getPaddingBottom() + getPaddingTop();
            outW = Math.max(imageWidth, textWidth) + getPaddingLeft() + getPaddingRight();
        } else {
            int pad = textPadding;
            if (imageWidth == 0 || textWidth == 0) pad = 0;
            outH = Math.max(imageHeight, textHeight) + getPaddingBottom() + getPaddingTop();
            // Example: image 48 wide, text 100, textPadding 8, side padding 10+10 gives outW 176.
            outW = imageWidth + textWidth + pad + getPaddingLeft() + getPaddingRight();

            // Example: with maxWidth 150 the label is remeasured at exactly 150 - (8 + 48 + 20) =
            // 74 pixels and its text scrolls as a marquee.
            if (maxWidth > 0 && outW > maxWidth) {
                int maxTextWidth = maxWidth - (pad + imageWidth + getPaddingLeft() + getPaddingRight());
                _textView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.UNSPECIFIED));
                outW = maxWidth;
            }
        }

        // AT_MOST takes the smaller of the content size and the limit, UNSPECIFIED takes the
        // content size, and EXACTLY keeps the parent's size.
        if (inWMode == MeasureSpec.AT_MOST) {
            inW = Math.min(outW, inW);
        } else if (inWMode == MeasureSpec.UNSPECIFIED) {
            inW = outW;
        }

        if (inHMode == MeasureSpec.AT_MOST) {
            inH = Math.min(outH, inH);
        } else if (inHMode == MeasureSpec.UNSPECIFIED) {
            inH = outH;
        }

        setMeasuredDimension(inW, inH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the children's sizes from the last onMeasure pass, including the narrowed label
        // width.
        int width = r - l;
        int height = b - t;

        int imageHeight = _imageView.getMeasuredHeight();
        int imageWidth = _imageView.getMeasuredWidth();
        int textHeight = _textView.getMeasuredHeight();
        int textWidth = _textView.getMeasuredWidth();

        if (_imageView.getVisibility() == View.GONE) imageHeight = imageWidth = 0;
        if (_textView.getVisibility() == View.GONE) textHeight = textWidth = 0;

        int offset;
        int interPadding = textPadding;
        if (orientation == VERTICAL) {
            int pad = interPadding;
            if (imageHeight == 0 || textHeight == 0) pad = 0;
            // Centres the icon, the gap and the label as one block. Example: height 100 with no
            // vertical padding, image 48, text 20, gap 8 gives offset 12, so the image is at 12
            // and the label at 68.
            offset = ((height - getPaddingTop() - getPaddingBottom()) - imageHeight - textHeight - pad) / 2;
            offset += getPaddingTop();
            UiUtils.layoutView(_imageView, (width - getPaddingRight() - getPaddingLeft() - imageWidth) / 2 + getPaddingLeft(), offset, imageWidth, imageHeight);
            UiUtils.layoutView(_textView, (width - getPaddingRight() - getPaddingLeft() - textWidth) / 2 + getPaddingLeft(), offset + imageHeight + pad, textWidth, textHeight);
        } else {
            int pad = interPadding;
            if (imageWidth == 0 || textWidth == 0) pad = 0;
            // Same centring along the width; the label starts after the image width plus the gap.
            offset = ((width - getPaddingLeft() - getPaddingRight()) - imageWidth - textWidth - pad) / 2;
            offset += getPaddingLeft();
            UiUtils.layoutView(_imageView, offset, (height - getPaddingTop() - getPaddingBottom() - imageHeight) / 2 + getPaddingTop(), imageWidth, imageHeight);
            UiUtils.layoutView(_textView, offset + imageWidth + pad, (height - getPaddingTop() - getPaddingBottom() - textHeight) / 2 + getPaddingTop(), textWidth, textHeight);
        }
    }

    /**
     * Requests a layout pass; setMaxWidth and setTextPadding do not, so their values apply at the
     * next measure.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    public ImageView getImageView() {
        return _imageView;
    }

    public TextView getTextView() {
        return _textView;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * The colour is stored before the enabled check, so a tint set while disabled is applied when
     * setEnabled(true) is called.
     */
    public void setTintColor(int color) {
        tintColor = color;
        if (!super.isEnabled()) return;
        // With 0 only the icon filter is removed and the label keeps its current colour.
        if (color == 0) {
            _imageView.setColorFilter(null);
        } else {
            int newColor = UiUtils.getColor(null, color);
            // SRC_ATOP paints the colour over the icon's opaque pixels and keeps its transparent
            // areas.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
            _imageView.setColorFilter(filter);
            _textView.setTextColor(UiUtils.getColor(null, color));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling leaves the current filter and label colour in place.
        if (enabled) {
            setTintColor(tintColor);
        }
    }

    public void setImage(int resId) {
        if (resId == 0) {
            _imageView.setVisibility(View.GONE);
        } else {
            _imageView.setImageResource(resId);
            _imageView.setVisibility(View.VISIBLE);
        }
        // Applies the stored tint again so a newly set image is tinted too.
        setEnabled(isEnabled());
    }

    public void setText(int resId) {
        if (resId == 0) {
            _textView.setVisibility(View.GONE);
        } else {
            _textView.setText(resId);
            _textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A String argument picks this overload. It shows or hides the label as the CharSequence one
     * does.
     */
    public void setText(String text) {
        setText((CharSequence) text);
    }

    public void setText(CharSequence text) {
        // Null or empty text hides the label, which also removes the gap in measure and layout.
        if (TextUtils.isEmpty(text)) {
            _textView.setVisibility(View.GONE);
        } else {
            _textView.setText(text);
            _textView.setVisibility(View.VISIBLE);
        }
    }

    public void setTextPadding(int padding) {
        textPadding = padding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button does not consume the event, so it goes on to the views behind it.
        if (!isEnabled()) return false;
        int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            setAlpha(0.49019608f);
        }
        // Full opacity comes back on release or cancel; only a release calls the listener, whether
        // or not the finger is still over the button.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setAlpha(1.0f);
        }
        if (action == MotionEvent.ACTION_UP) {
            if (clickListener != null) clickListener.onClick(this);
        }

        // Claims every event while enabled so the rest of the gesture comes here.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept here rather than passed to View, so only onTouchEvent calls it.
        clickListener = l;
    }
}
