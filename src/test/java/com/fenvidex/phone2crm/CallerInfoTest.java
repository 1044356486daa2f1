/*
 * Robolectric tests for the caller lookup on incoming calls. setUp starts a local CrmServer, saves
 * its URL and key as the logged-in CRM account, and creates Phone2CrmService from the intent
 * MainActivity sent. Each ring sets the phone state through the TelephonyManager shadow, builds
 * the FindNumberService the app asked to start, and waits for its "lookup" task. It then searches
 * the window manager for the overlay holding R.id.textViewNumber. Returning to idle lets the app
 * stop that service, and setCallState destroys it the way the system would.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;

import host.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class CallerInfoTest {
    private CrmServer crm;
    private Context app;
    /**
     * Holds the FindNumberService started by the latest ring. It is null once that service has
     * been destroyed, or before any ring.
     */
    private ServiceController<FindNumberService> finder;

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
        // Going idle before stopping the server destroys any live lookup service and its window,
        // so nothing outlives the test.
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        crm.stop();
    }

    private void setCallState(int state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        Host.idle();
        // The system destroys FindNumberService once the app stops it.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        // Robolectric only records stopService calls, so the controller's destroy() is run here.
        // Only the next recorded stop is checked on each state change.
        if (finder != null && stopped != null && stopped.getComponent().getClassName().equals(FindNumberService.class.getName())) {
            finder.destroy();
            finder = null;
        }
    }

    /** Rings from number and starts FindNumberService as the app asks; the service returns at once. */
    private void startRinging(String number) {
        setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FindNumberService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        finder = Robolectric.buildService(FindNumberService.class, start).create().startCommand(0, 1);
    }

    private View ring(String number) {
        startRinging(number);
        return answer();
    }

    /** Waits for FindNumberService's lookup; returns its window or null. */
    private View answer() {
        // "lookup" is a private AsyncTask field read by reflection. waitFor idles the main looper
        // so its result callback can run, giving up after 15 s.
        Host.waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(finder.get(), "lookup")).getStatus() == AsyncTask.Status.FINISHED);
        return window();
    }

    private View window() {
        // All views added to the window manager are scanned. The caller window is the one
        // containing R.id.textViewNumber, and null means no window was shown.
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
        // The window is an application overlay, so it shows over other apps during the call.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        window.findViewById(R.id.buttonClose).performClick();
        // Closing removes the window while the phone is still ringing.
        assertNull(window());
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        // The match was saved: the next ring looks the stored id up first.
        assertEquals("501", DBManager.searchRowTableContacts(null, "+15550199").getAsString(DBManager.COLUMN_OBJECT_ID));
        // After id 502 is stored, the next ring shows the name the server has for 502, which shows
        // the stored id is looked up first.
        DBManager.addRowTableContacts("+15550199", "502");
        window = ring("+15550199");
        assertEquals("Erik Stone", text(window, R.id.textViewName));

        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(window());
        // Going idle removes the window and ends the service, so no instance remains.
        assertNull(FindNumberService.getInstance());
    }

    @Test
    public void noWindowForAPhoneContactAnUnknownNumberOrAnUnreachableCrm() throws Exception {
        assertNull(ring("+15550111"));
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // A stored id the CRM no longer has falls through to the search by number.
        DBManager.addRowTableContacts("+15550155", "999");
        // The server has no object 999, so the lookup falls back to searching by number and still
        // finds a name.
        assertEquals("Erik Stone", text(ring("+15550155"), R.id.textViewName));
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Once the number is a phone contact the CRM is not asked.
        ContentValues contact = new ContentValues();
        // The row goes to the registered provider with its name, the number, and the number's
        // digits alone.
        contact.put("display_name", "Erik");
        contact.put("number", "+15550155");
        contact.put("digits", "15550155");
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        assertNull(ring("+15550155"));
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        crm.stop();
        // With the server stopped, the lookup fails and no window appears.
        assertNull(ring("+15550199"));
        setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        // A CRM that answers late does not hold up the main thread; this one gives up after 2 s.
        ServerSocket late = new ServerSocket(0);
        // The socket is bound but never answers, so the request waits until the socket closes
        // after 2 s.
        CrmData.saveCrmAccountInfo("http://127.0.0.1:" + late.getLocalPort(), "", "", "", "test-api-key", false);
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                late.close();
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }).start();
        startRinging("+15550199");
        // The socket is still open here, so startRinging returned before the 2 s were up while the
        // request was still pending.
        assertFalse(late.isClosed());
        // Once the socket closes, the lookup finishes without a name and no window is shown.
        assertNull(answer());
    }
}
