/*
 * Static helpers for views: lookups of colors, strings and dimensions, dp-to-pixel conversion,
 * placing a view by position and size, starting an activity with an optional scale-up transition,
 * and pressed-state or tinted images. None of the methods keeps state.
 */
package com.mellaro.shared;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mellaro.shared.configuration.Setting;

public class UiUtils {
    /**
     * With a null context the lookup falls back to Resources.getSystem(), which holds only
     * framework resources, so an app color ID then throws Resources.NotFoundException.
     */
    public static int getColor(Context context, int resourceID) {
        int color = 0xffffffff;
        if (context == null) {
            color = Resources.getSystem().getColor(resourceID);
        } else {
            color = context.getResources().getColor(resourceID);
        }
        return color;
    }

    public static String getString(Context context, int resourceID) {
        String text = "";
        if (context == null) {
            text = Resources.getSystem().getString(resourceID);
        } else {
            text = context.getResources().getString(resourceID);
        }
        return text;
    }

    /**
     * Scales by the system display density and truncates: 10 dp at density 2.75 gives 27.5,
     * returned as 27.
     */
    public static int getPixel(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int pixel = (int) (displayMetrics.density * dp);
        return pixel;
    }
    /**
     * getDimension already returns pixels scaled for the display, and the cast drops the fraction.
     * Setting.getApplication() must be non-null here.
     */
    public static int getPixelResource(int resId) {
        Resources r = Setting.getApplication().getResources();
        int pixel=(int) r.getDimension(resId);
        return pixel;
    }

    /**
     * Turns a position and size into the edges View.layout expects: x 10, y 20, width 100, height
     * 50 lay out at left 10, top 20, right 110, bottom 70.
     */
    public static void layoutView(View view,int x,int y,int width,int height){
        int left=x;int top=y;
        int right=x+width;int bottom=y+height;
        view.layout(left,top,right,bottom);
    }
    public enum PresentAnimation {
        None,
        ZoomIn,
        ZoomOut
    }
    /**
     * A transition is used only when Utils.hasJellyBean() is true and animationFor is a View.
     * Every other case, including None, starts the activity without options.
     */
    public static void startActivity(Context context,Intent intent, PresentAnimation animation,Object animationFor){
        switch (animation){
            case ZoomIn:
                if(Utils.hasJellyBean()){
                    if(animationFor instanceof View){
                        int w=((View) animationFor).getWidth();
                        int h=((View) animationFor).getHeight();
                        // The scale-up starts from the rectangle 0,0 to width,height in the view's
                        // own coordinates, which is the view's full bounds.
                        ActivityOptions o=ActivityOptions.makeScaleUpAnimation((View) animationFor,0,0 ,w, h);
                        context.startActivity(intent, o.toBundle());
                    }else{
                        context.startActivity(intent);
                    }
                }else {
                    context.startActivity(intent);
                }
                break;
            case ZoomOut:
                if(Utils.hasJellyBean()){
                    if(animationFor instanceof View) {
                        int w = ((View) animationFor).getWidth();
                        int h = ((View) animationFor).getHeight();
                        ActivityOptions o = ActivityOptions.makeScaleUpAnimation((View) animationFor, 0, 0, w, h);
                        context.startActivity(intent, o.toBundle());
                    }else{
                        context.startActivity(intent);
                    }
                }else {
                    context.startActivity(intent);
                }
                break;
                default:
                    context.startActivity(intent);
        }
    }
    /**
     * StateListDrawable uses the first entry whose states match. The pressed entry therefore has
     * to come before the enabled one, or a pressed enabled button would show the normal image.
     */
    public static void setImageButtonDrawable(ImageButton btn, int idNormal, int idPressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, btn.getResources().getDrawable(idPressed));
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, btn.getResources().getDrawable(idNormal));
        // The empty state set matches whatever is left, such as a disabled button, which therefore
        // shows the pressed image.
        stateListDrawable.addState(new int[]{}, btn.getResources().getDrawable(idPressed));
        btn.setImageDrawable(stateListDrawable);
    }
    /**
     * SRC_ATOP paints the color only over the image's opaque pixels, so the outline and
     * transparency are kept.
     */
    public static void setImageViewTintColor(ImageView imageView,int color){
        imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }
}
