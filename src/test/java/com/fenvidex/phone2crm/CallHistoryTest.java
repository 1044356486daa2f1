/*
 * Robolectric tests for the call history screen. Before each test a content provider is registered
 * to answer the call log, contacts and SMS queries. Each test then launches MainActivity and finds
 * the CallHistoryFragment in R.id.container. From there it reaches the fragment's child tab pages,
 * matched by their "taborder" argument, and reads each page's ExpandableListView through its
 * adapter's group and child views. Permissions and saved preferences are set before start(),
 * because the first load reads them.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.CallLog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.fragment.app.Fragment;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * Host.device() registers this provider under every DeviceProvider authority, so the app's
     * call log and contact queries in these tests read its data.
     */
    private host.DeviceProvider device;

    @Before
    public void setUp() {
        device = Host.device();
    }

    /**
     * setup() takes the activity through create, start and resume. The looper is then idled so
     * that list loading posted during launch has run before any assertion.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    private static CallHistoryFragment history(MainActivity main) {
        // The cast fails with a ClassCastException if another screen's fragment sits in the
        // container, so call this only while the call history is shown.
        return (CallHistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the history tab with this taborder. */
    private static ExpandableListView tab(MainActivity main, int order) {
        // requireArguments() throws if a page has no arguments. If no page carries the wanted
        // order, the loop ends in the AssertionError below.
        for (Fragment page : history(main).getChildFragmentManager().getFragments())
            if (page.requireArguments().getInt("taborder") == order)
                return page.requireView().findViewById(R.id.exList);
        throw new AssertionError("no tab " + order);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(ExpandableListView list, int group, int child) {
        // Passing a null convertView makes the adapter build a fresh row each time. The
        // FrameLayout is only a parent for inflating the row's layout.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, new FrameLayout(list.getContext()));
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            View v = list.getExpandableListAdapter().getGroupView(g, true, null, null);
            // Title and count are joined with nothing between them, so an expected string such as
            // "Today (3)" covers both views together.
            names.add(text(v, R.id.titleGroup) + text(v, R.id.titleGroupCount));
        }
        return names;
    }

    private static void addCall(String number, int type, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, 30);
        // The insert goes through the application's resolver, so it reaches the provider
        // registered in setUp, like a real new call would.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * Granting the permissions before start() lets the first load read the call log. The saved
     * status map gives call id 7 the status 0, which the last test maps to the success icon, as
     * the first row expects here.
     */
    @Test
    public void theCallLogShowsGroupedByDayInFourTabsAndANewCallArrivesWithoutARestart() {
        Host.grant(Host.PERMISSIONS);
        Prefs.getPrefsPtr().savePrefsByKey(Prefs.PREFS_CALL_STATUS, "{\"7\":0}");
        MainActivity main = start();

        TabLayout tabs = history(main).requireView().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++)
            assertNotNull(tabs.getTabAt(i).getIcon());

        String older = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Host.daysAgo(3));
        ExpandableListView all = tab(main, 0);
        // The default data holds 3 + 2 + 2 = 7 calls in three day groups. The oldest group is
        // titled by its dd/MM/yyyy date rather than a word. Tab 1 shows only 2 of those calls.
        assertEquals(Arrays.asList("Today (3)", "Yesterday (2)", older + " (2)"), groups(all));
        View alice = row(all, 0, 0);
        assertEquals("Alice Cole", text(alice, R.id.textViewName));
        assertEquals("+15550101", text(alice, R.id.textViewPhone));
        // Only the first 14 characters are compared: two five-character fields and the four spaces
        // between them.
        assertEquals("02:05    09:15", text(alice, R.id.textViewDateTime).substring(0, 14));
        assertEquals(R.drawable.ic_call_out, icon(alice, R.id.directionImageView));
        assertEquals(R.drawable.crm_status_success, icon(alice, R.id.syncStateImageView));
        // No cached name: the phone contact's name; no contact at all: the number.
        assertEquals("Bob Dean", text(row(all, 0, 1), R.id.textViewName));
        assertEquals("+15550199", text(row(all, 0, 2), R.id.textViewName));
        assertEquals(R.drawable.ic_call_missed, icon(row(all, 0, 2), R.id.directionImageView));
        assertEquals(Arrays.asList("Today (1)", "Yesterday (1)"), groups(tab(main, 1)));

        // The service that MainActivity started watches the call log.
        Robolectric.buildService(Phone2CrmService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Clearing loadedList keeps the fragment's 3 s throttle from skipping the reload that the
        // service's call log observer triggers for the inserted call.
        Host.historyThrottlePassed();
        addCall("+15550103", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
        Host.idle();
        // The tab is looked up again rather than reusing the earlier list, so the check reads
        // whatever list the page shows after the reload.
        all = tab(main, 0);
        // The new call is the newest, so it becomes row 0 of Today and the count rises from 3 to
        // 4.
        assertEquals("Today (4)", groups(all).get(0));
        assertEquals("Dana Fox", text(row(all, 0, 0), R.id.textViewName));

        // Back from the SMS screen at once: the new history screen loads as well.
        shadowOf(main).clickMenuItem(R.id.menu_sms);
        Host.idle();
        shadowOf(main).clickMenuItem(R.id.menu_calls);
        Host.idle();
        // Switching screens builds a new history fragment, and no throttle reset is done before
        // this check. The count of 4 shows the fresh fragment reads the log on its own.
        assertEquals("Today (4)", groups(tab(main, 0)).get(0));
    }

    /**
     * Without the grant, the first load yields an adapter with no groups at all.
     */
    @Test
    public void withoutThePermissionTheHistoryOpensEmptyAndFillsOnceGranted() {
        MainActivity main = start();
        assertEquals(0, tab(main, 0).getExpandableListAdapter().getGroupCount());

        Host.grant(Host.PERMISSIONS);
        Host.historyThrottlePassed();
        // The results array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission counts as granted for request code 1. The reload then fills the same three
        // day groups as the first test.
        main.onRequestPermissionsResult(1, Host.PERMISSIONS, new int[Host.PERMISSIONS.length]);
        Host.idle();
        assertEquals(3, tab(main, 0).getExpandableListAdapter().getGroupCount());
    }

    /**
     * 44 outgoing calls five days back, each 1 ms apart so their times differ, plus the 7 calls
     * already in the data make 51. The first page shows 50 and keeps the load-more button visible.
     * One click adds the last call and hides the button.
     */
    @Test
    public void theNextFiftyCallsLoadWhileMoreRemain() {
        for (int i = 0; i < 44; i++)
            addCall("+1555020" + i, CallLog.Calls.OUTGOING_TYPE, Host.daysAgo(5).getTime() + i);
        Host.grant(Host.PERMISSIONS);
        MainActivity main = start();
        // The list's parent is the page layout that also holds btnLoadMore.
        View page = (View) tab(main, 0).getParent();
        assertEquals(50, rows(tab(main, 0)));
        View more = page.findViewById(R.id.btnLoadMore);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        Host.idle();
        assertEquals(51, rows(tab(main, 0)));
        assertEquals(View.GONE, more.getVisibility());
    }

    /**
     * Sums child counts over every group, so rows in collapsed groups count too.
     */
    private static int rows(ExpandableListView list) {
        int n = 0;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            n += list.getExpandableListAdapter().getChildrenCount(g);
        return n;
    }

    @Test
    public void theAdapterClampsPositionsAndShowsEachSyncState() {
        List<ContactListInfo> day = new ArrayList<>();
        // Ids 1 to 5 match the keys of the status map saved below. Every call here is an incoming
        // call with the current time.
        for (int id = 1; id <= 5; id++) {
            ContactInfo ci = new ContactInfo();
            ci.set(id, -1, "+1555" + id, "", "", System.currentTimeMillis(), 10, CallLog.Calls.INCOMING_TYPE);
            day.add(new ContactListInfo(ci, "", false));
        }
        ExAdapter adapter = new ExAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(new CallListHistory(day.subList(0, 2), "Today"), new CallListHistory(day, "Yesterday")));
        // Group 7 is out of range, so the adapter falls back to the last group and returns its 5
        // children.
        assertEquals(5, adapter.getChildrenCount(7));
        // Group 0 has only 2 children, so child 9 clamps to index 1.
        assertEquals(day.get(1), adapter.getChild(0, 9));
        // Group 4 clamps to the last group, where child 3 is in range, giving day.get(3).
        assertEquals(day.get(3), adapter.getChild(4, 3));
        ExAdapter empty = new ExAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>());
        // With no groups at all, the adapter answers 0 and null instead of throwing.
        assertEquals(0, empty.getChildrenCount(2));
        assertNull(empty.getChild(0, 0));

        // Call 5 has no entry, so it should fall back to the default icon just as status 10 does.
        // Only the row with status 10 also shows the pbStatus progress view.
        Prefs.getPrefsPtr().savePrefsByKey(Prefs.PREFS_CALL_STATUS, "{\"1\":10,\"2\":0,\"3\":-2,\"4\":-10}");
        int[] icons = {R.drawable.crm_status_def, R.drawable.crm_status_success, R.drawable.crm_status_warning,
                R.drawable.crm_status_err, R.drawable.crm_status_def};
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int c = 0; c < 5; c++) {
            View row = adapter.getChildView(1, c, false, null, parent);
            assertEquals(icons[c], icon(row, R.id.syncStateImageView));
            assertEquals(c == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.pbStatus).getVisibility());
        }
    }

    private static int icon(View row, int id) {
        // Reads the resource id the drawable was created from. This works only when the image was
        // set from a drawable resource.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
