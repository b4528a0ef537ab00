// Stand-in for SlidingMenu (not served): the menu is a view laid over the activity's window,
// GONE while hidden and VISIBLE while shown; it does not slide.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private int mode;
    private int touchModeAbove;
    private int behindOffset;
    private float fadeDegree;

    public SlidingMenu(Activity activity) {
        super(activity);
        setVisibility(GONE);
    }

    /** Lays the menu over the whole window, leaving the behind offset of content uncovered. */
    public void attachToActivity(Activity activity, int slideStyle) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, params);
    }

    /** Inflated with the activity's inflater, so the layout's android:onClick reach the activity. */
    public void setMenu(int layoutRes) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int dimenRes) {
        behindOffset = getResources().getDimensionPixelSize(dimenRes);
    }

    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
        if (isMenuShowing()) {
            bringToFront();
        }
    }
}
