/*
 * Checks the SMS history screen reached from MainActivity's menu. Messages are grouped under day
 * headings in three pager tabs, each row showing name, number with body, and an in or out icon.
 * Without READ_SMS the screen asks for it and lists nothing; after the grant and a pause and
 * resume it lists at most the fifty newest. openSms opens the screen, tab selects a page and
 * returns its list, and rows flattens that list into strings, so one assertEquals can compare a
 * whole tab.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.fragments.SmsHistoryFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SmsHistoryTest {
    /**
     * Kept in a field because the permission test must later pause and resume this same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Host.device();
    }

    /**
     * Uses the same menu item a user would pick, on a freshly built activity, so each test starts
     * from the call history screen.
     */
    private MainActivity openSms() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sms);
        Host.idle();
        return controller.get();
    }

    /**
     * requireView on getItem's result works only if the app's adapter returns the fragment the
     * pager already holds rather than a new one. setCurrentItem and idle come first so that the
     * page exists.
     */
    private static ExpandableListView tab(MainActivity main, int position) {
        SmsHistoryFragment sms = (SmsHistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = sms.requireView().findViewById(R.id.pager);
        pager.setCurrentItem(position);
        Host.idle();
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).requireView().findViewById(R.id.exList);
    }

    /**
     * A group becomes its heading text. A child becomes "name | phone text | icon resource id",
     * where the phone text holds the number and the body joined by a newline, as the expected
     * strings show.
     */
    private static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            View group = list.getExpandableListAdapter().getGroupView(g, true, null, null);
            rows.add(((TextView) group.findViewById(R.id.titleGroup)).getText() + "");
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                // Groups are built with a null parent, while children get a throwaway FrameLayout
                // as their parent.
                View row = list.getExpandableListAdapter().getChildView(g, c, false, null, new FrameLayout(list.getContext()));
                rows.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.textViewPhone)).getText() + " | "
                        + shadowOf(((ImageView) row.findViewById(R.id.directionImageView)).getDrawable()).getCreatedFromResId());
            }
        }
        return rows;
    }

    @Test
    public void messagesShowByDayInThreeTabsWithoutAlphanumericSenders() {
        Host.grant(Host.PERMISSIONS);
        MainActivity main = openSms();
        // Days older than yesterday are headed by their date in dd/MM/yyyy. Formatting with
        // Locale.US keeps the expected heading the same on any host locale.
        String older = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Host.daysAgo(2));
        int in = R.mipmap.sms_in, out = R.mipmap.sms_out;
        // Tab 0 holds every message, newest day first. Within a day the newest comes first. A
        // number with no contact is shown as its own name. A long body is cut to its first 30
        // characters plus "...", as in the last row.
        assertEquals(Arrays.asList("Today",
                "Alice Cole | +15550101\nOn my way | " + out,
                "+15550199 | +15550199\nCall me back please | " + in,
                "Unknown number | 0000000\nHidden sender message | " + in,
                "Yesterday",
                "Bob Dean | +15550102\nSent the quote | " + out,
                older,
                "Dana Fox | +15550103\nSee you at the office on Monda... | " + in), rows(tab(main, 0)));
        // Tab 1 keeps only the rows with the sms_out icon, under the same day headings.
        assertEquals(Arrays.asList("Today", "Alice Cole | +15550101\nOn my way | " + out,
                "Yesterday", "Bob Dean | +15550102\nSent the quote | " + out), rows(tab(main, 1)));
        // 5 matches tab 0's incoming rows with their headings: "Today" with two incoming messages,
        // then the older date with one.
        assertEquals(5, rows(tab(main, 2)).size());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++)
            assertNotNull(tabs.getTabAt(i).getIcon());
    }

    @Test
    public void withoutThePermissionItAsksAndOnceGrantedAtMostTheFiftyNewestShow() {
        // Inserts 55 incoming messages (type 1), each one millisecond older than the previous. All
        // of them fall on today, i = 0 is the newest, and the addresses run from +15550300 to
        // +155503054.
        for (int i = 0; i < 55; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "+1555030" + i);
            sms.put("body", "note " + i);
            sms.put("date", System.currentTimeMillis() - i);
            sms.put("type", 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/"), sms);
        }
        MainActivity main = openSms();
        // No grant was made, so opening the screen must request READ_SMS and show an empty list.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(rows(tab(main, 0)).isEmpty());

        Host.grant(Manifest.permission.READ_SMS);
        // After the grant, the test pauses and resumes the activity instead of delivering a
        // permission result, so the resume path has to load the list.
        controller.pause().resume();
        Host.idle();
        List<String> rows = rows(tab(main, 0));
        // Only the "+1555030" prefix is compared, since every inserted address starts with it.
        assertEquals(Arrays.asList("Today", "+1555030"), Arrays.asList(rows.get(0), rows.get(1).substring(0, 8)));
        // 51 = one "Today" heading + 50 messages: of the 55 inserted, the 5 oldest are left out.
        assertEquals(51, rows.size());
    }
}
