// Stand-in for SlidingMenu (not served): the menu is a view laid over the activity's window,
// GONE while hidden and VISIBLE while shown; it does not slide. A tap on the strip of content
// left uncovered (the behind offset) hides it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setBackgroundColor(Color.WHITE);
        behind.setClickable(true);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> toggle());
        setVisibility(GONE);
    }

    /** Lays the menu over the whole window; it stays there when the activity sets a new content. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflated with the activity's inflater, so the layout's android:onClick reach the activity. */
    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    /** The menu does not slide: there is no side or touch mode to steer. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setBehindOffsetRes(int dimenRes) {
        ((LayoutParams) behind.getLayoutParams()).rightMargin =
                getResources().getDimensionPixelSize(dimenRes);
    }

    /** The uncovered content is dimmed by this much while the menu shows. */
    public void setFadeDegree(float degree) {
        setBackgroundColor(Color.argb((int) (255 * degree), 0, 0, 0));
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
        bringToFront();
    }
}
