/*
 * Starts MainActivity under Robolectric with every permission in Host.PERMISSIONS granted, then
 * checks the first screen and the menu. The container first holds the call history, and the
 * service and the CRM login are started. Three menu items each start their own activity, and the
 * SMS and calls items swap the fragment in R.id.container instead. Started intents are read from
 * the activity's shadow, where each getNextStartedActivity call takes the oldest one not yet
 * taken, so the checks must follow the order in which the activity started them.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvidex.phone2crm.activity.AboutActivity;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.activity.ConnectionActivity;
import com.fenvidex.phone2crm.activity.CrmLoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.fragments.SmsHistoryFragment;
import com.fenvidex.phone2crm.services.Phone2CrmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsCallHistoryAndTheMenuReachesEveryScreen() {
        Host.device();
        // The grant comes before setup(), so the activity is created with the permissions already
        // held.
        Host.grant(Host.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CallHistoryFragment);
        // The shadow records service starts apart from activity starts, so reading the service
        // here does not take the CRM login intent checked next.
        assertEquals(Phone2CrmService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // A new user meets the CRM login.
        assertEquals(CrmLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // items[i] pairs with screens[i]: both arrays are indexed by the same i, so they must keep
        // the same length and order.
        int[] items = {R.id.menu_connection, R.id.menu_billing, R.id.menu_about};
        Class<?>[] screens = {ConnectionActivity.class, BillingActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            // Each click is expected to start exactly one activity; if a click started none, this
            // would be null and getComponent would throw.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // The SMS and calls items start no activity, so their effect is checked on the fragment
        // manager instead.
        shadowOf(main).clickMenuItem(R.id.menu_sms);
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SmsHistoryFragment);
        shadowOf(main).clickMenuItem(R.id.menu_calls);
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CallHistoryFragment);
    }
}
