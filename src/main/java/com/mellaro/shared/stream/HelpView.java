/*
 * A full-size layer with a translucent white background, about 63% opaque. Its show method does
 * nothing, so only its parent sets its visibility; for example, AurgaView hides it in
 * toggleFullscreen.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HelpView extends FrameLayout {
    public HelpView(@NonNull Context context) {
        super(context);
        setupViews();
    }

    public HelpView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public HelpView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public HelpView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    private void setupViews() {
        setBackgroundColor(0xA0ffffff);
    }

    /**
     * Leaves the visibility unchanged, so AurgaView.showHelpView currently has no visible effect.
     */
    public void show() {
    }
}
