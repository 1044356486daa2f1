/*
 * Robolectric test of the About screen, opened the way a user does, from the main screen's menu.
 * It checks the title bar, version, info and support texts and that the stars use a non-default
 * typeface. It then clicks each button and checks the intent it starts, and the toast shown when
 * nothing can open the store link. Last, it checks that the bar's first child or a rightward swipe
 * finishes the screen.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvidex.phone2crm.activity.AboutActivity;
import com.fenvidex.phone2crm.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Builds AboutActivity from the intent MainActivity started for the menu item, so it gets
     * whatever extras that launch set.
     */
    private static AboutActivity open() {
        Host.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the next recorded intent off the queue, so every click is matched with the
     * intent it started, or with null when it started none.
     */
    private static Intent click(AboutActivity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void everyButtonDoesWhatItSaysAndBackOrASwipeCloses() {
        AboutActivity about = open();
        View bar = about.getSupportActionBar().getCustomView();
        assertEquals("About", ((TextView) bar.findViewById(R.id.tvTitleTest)).getText().toString());
        assertTrue(text(about, R.id.versionLabel).endsWith("2.3.158"));
        assertTrue(text(about, R.id.info_text).startsWith("Call Tracker for CRM logs"));
        assertEquals("We are here to help: support@vendor.example", text(about, R.id.support_text));
        Typeface stars = ((TextView) about.findViewById(R.id.starsText)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, stars);

        assertEquals("market://details?id=com.fenvidex.phone2crm", click(about, R.id.rateButton).getDataString());
        assertEquals("https://www.facebook.com/exampledeveloper/", click(about, R.id.fb_btn).getDataString());
        assertEquals("https://twitter.com/ExampleWorks/", click(about, R.id.tw_btn).getDataString());
        Intent more = click(about, R.id.get_more_btn);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://developer.example/", more.getDataString());
        Intent mail = click(about, R.id.support_text);
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals("Suggestion for Call Tracker for CRM", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With no store app on the device, rate-us says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, a start that nothing resolves throws
        // ActivityNotFoundException, so this click takes the no-store path. Checking is switched
        // off right after, so later starts are only recorded.
        about.findViewById(R.id.rateButton).performClick();
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ((ViewGroup) bar).getChildAt(0).performClick();
        assertTrue(about.isFinishing());

        AboutActivity swiped = open();
        // Events go to the content root's first child: down at (10,200), moves to x 60 and then
        // 250 with y drifting only 5 pixels, up at 250. That is a 240-pixel rightward swipe in 30
        // ms.
        View content = ((ViewGroup) swiped.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 202, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 205, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 250, 205, 0));
        assertTrue(swiped.isFinishing());
    }
}
