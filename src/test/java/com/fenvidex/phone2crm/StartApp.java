package com.fenvidex.phone2crm;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.CrmServer;

/**
 * The start (not a test): MainActivity under Robolectric, its host here, over the device stand-in
 * with the permissions granted as a user grants them, and the CRM stand-in running. Prints what
 * the first screen shows. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static boolean listShown;

    @Test
    public void start() throws Exception {
        CrmServer crm = new CrmServer("stubs/crm.json", 0);
        Host.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user takes a moment to grant what the screen asked for.
        Thread.sleep(3100);
        Host.grant(Host.PERMISSIONS);
        main.onRequestPermissionsResult(1, Host.PERMISSIONS, new int[Host.PERMISSIONS.length]);
        Host.idle();
        System.out.println("CRM stand-in: " + crm.getUrl() + " (API key in stubs/crm.json)");
        System.out.println("Opened over the first screen: " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView(), "");
        crm.stop();
    }

    /** Prints the visible texts row by row, and of the history only the shown tab's list. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            System.out.println(indent + "[" + tabs.getTabCount() + " tabs, tab " + tabs.getSelectedTabPosition() + " shown]");
        } else if (view instanceof ExpandableListView) {
            if (listShown)
                return;
            listShown = true;
            ExpandableListAdapter adapter = ((ExpandableListView) view).getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                print(adapter.getGroupView(g, true, null, null), indent);
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    print(adapter.getChildView(g, c, false, null, null), indent + "    ");
            }
        } else if (view instanceof ViewGroup) {
            StringBuilder line = new StringBuilder();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
                    line.append(((TextView) child).getText()).append(" | ");
                else
                    print(child, indent + "  ");
            }
            if (line.length() > 0)
                System.out.println(indent + line.toString().replace("\n", " / "));
        }
    }
}
