package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.services.FindNumberService;
import com.fenvidex.phone2crm.services.Phone2CrmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import host.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CallerInfoTest {
    private CrmServer crm;
    private Context app;

    @Before
    public void setUp() throws Exception {
        crm = new CrmServer("stubs/crm.json", 0);
        app = RuntimeEnvironment.getApplication();
        Host.device();
        Host.grant(Host.PERMISSIONS);
        CrmData.saveCrmAccountInfo(crm.getUrl(), "", "", "", "test-api-key", false);
        CrmData.setLogged(true);
        // MainActivity starts the app's service, which listens to the phone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(Phone2CrmService.class, shadowOf(main).getNextStartedService()).create();
    }

    @After
    public void tearDown() {
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        crm.stop();
    }

    private void setCallState(int state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        Host.idle();
    }

    /** Rings from number and runs FindNumberService if the app started it; returns its window or null. */
    private View ring(String number) {
        setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FindNumberService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(FindNumberService.class, start).create().startCommand(0, 1);
        Host.idle();
        return window();
    }

    private View window() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews())
            if (view.findViewById(R.id.textViewNumber) != null)
                return view;
        return null;
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void aCrmCallerIsNamedInAWindowThatCloseAndIdleRemove() {
        View window = ring("+15550199");
        assertEquals("+15550199", text(window, R.id.textViewNumber));
        assertEquals("Carol Price", text(window, R.id.textViewName));
        window.findViewById(R.id.buttonClose).performClick();
        assertNull(window());

        // The match was saved: the next ring looks the stored id up first.
        assertEquals("501", DBManager.searchRowTableContacts(null, "+15550199").getAsString(DBManager.COLUMN_OBJECT_ID));
        DBManager.addRowTableContacts("+15550199", "502");
        window = ring("+15550199");
        assertEquals("Erik Stone", text(window, R.id.textViewName));

        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(window());
        assertEquals(FindNumberService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noWindowForAPhoneContactAnUnknownNumberOrAnUnreachableCrm() {
        assertNull(ring("+15550111"));
        // A stored id the CRM no longer has falls through to the search by number.
        DBManager.addRowTableContacts("+15550155", "999");
        assertEquals("Erik Stone", text(ring("+15550155"), R.id.textViewName));
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Once the number is a phone contact the CRM is not asked.
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Erik");
        contact.put("number", "+15550155");
        contact.put("digits", "15550155");
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        assertNull(ring("+15550155"));
        crm.stop();
        assertNull(ring("+15550199"));
    }
}
