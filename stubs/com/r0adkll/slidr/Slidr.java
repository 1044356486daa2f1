/*
 * Stand-in for the Slidr library (not served by the registry): a small replacement written for
 * this app. attach() lets the user swipe the screen away to the right, which finishes the activity.
 */
package com.r0adkll.slidr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Slidr {

    /** Wraps the activity's content in a layout that follows a rightward swipe. */
    public static void attach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        SlideLayout layout = new SlideLayout(activity);
        content.removeView(screen);
        layout.addView(screen);
        content.addView(layout);
    }

    /** Past a third of its width on release the screen closes; short of it, it springs back. */
    static class SlideLayout extends FrameLayout {
        private final Activity activity;
        private final int touchSlop;
        private float downX;
        private float downY;

        SlideLayout(Activity activity) {
            super(activity);
            this.activity = activity;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getRawX();
                downY = ev.getRawY();
                return false;
            }
            float dx = ev.getRawX() - downX;
            return ev.getActionMasked() == MotionEvent.ACTION_MOVE && dx > touchSlop
                    && dx > Math.abs(ev.getRawY() - downY);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float dx = Math.max(0, ev.getRawX() - downX);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    getChildAt(0).setTranslationX(dx);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dx > getWidth() / 3f)
                        activity.finish();
                    else
                        getChildAt(0).setTranslationX(0);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    getChildAt(0).setTranslationX(0);
                    return true;
            }
            return true;
        }
    }
}
