/*
 * Passes the lifecycle of its drawing surface to the StreamClient singleton: the surface when it
 * is created, its pixel size on each change, and null when it is destroyed. Every constructor
 * registers the view as its own holder callback, which is what wires up these calls.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ScreenView extends SurfaceView implements SurfaceHolder.Callback {
    public ScreenView(Context context) {
        super(context);

        setupViews();
    }

    public ScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupViews();
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setupViews();
    }

    private void setupViews() {
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("ScreenView", "surface created");

        StreamClient.instance().setSurface(holder.getSurface());
    }

    /**
     * Runs after creation and again on every resize, so the client receives the current size of
     * the surface it was handed.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("ScreenView", "surfaceChanged");
        StreamClient.instance().setSurfaceSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("ScreenView", "surfaceDestroyed");

        StreamClient.instance().setSurface(null);
    }
}
