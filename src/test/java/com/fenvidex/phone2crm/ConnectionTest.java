/*
 * Robolectric tests for the connection screen, the CRM login, the cloud settings and the support
 * mail. setUp runs a local CrmServer and saves it as the logged-in CRM with the key the server
 * accepts. Most tests open ConnectionActivity the way MainActivity's menu does, press the test
 * button, and wait for its label to become R.string.done before reading the result rows. Saved
 * account and prefs stay in place across reopenings within one test, so a key changed before
 * openFromMenu applies to the next check.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvidex.phone2crm.activity.CloudConfigureActivity;
import com.fenvidex.phone2crm.activity.ConnectionActivity;
import com.fenvidex.phone2crm.activity.CrmLoginActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.tools.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.CrmServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private CrmServer crm;

    @Before
    public void setUp() throws Exception {
        crm = new CrmServer("stubs/crm.json", 0);
        Host.device();
        Host.grant(Host.PERMISSIONS);
        CrmData.saveCrmAccountInfo(crm.getUrl(), "", "", "", "test-api-key", false);
        CrmData.setLogged(true);
    }

    @After
    public void tearDown() {
        crm.stop();
    }

    /** The connection screen as MainActivity's menu opens it. */
    private static ConnectionActivity openFromMenu() {
        // The connection screen is built from the intent the menu click recorded, so it gets the
        // same extras as in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_connection);
        return Robolectric.buildActivity(ConnectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void runTest(ConnectionActivity screen) {
        screen.findViewById(R.id.button_test).performClick();
        Button button = screen.findViewById(R.id.button_test);
        // The label is read again on each poll. waitFor gives up after 15 s.
        Host.waitFor(() -> button.getText().toString().equals(screen.getString(R.string.done)));
    }

    private static List<String> rows(Activity screen, int id) {
        List<String> rows = new ArrayList<>();
        ViewGroup container = screen.findViewById(id);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each result row must be a TextView, or the cast throws. The text_color colour gives
            // "green" and any other colour gives "red", for example "green Owners - 1".
            TextView row = (TextView) container.getChildAt(i);
            boolean green = row.getCurrentTextColor() == screen.getColor(R.color.text_color);
            rows.add((green ? "green " : "red ") + row.getText());
        }
        return rows;
    }

    @Test
    public void theCrmTestPassesWithTheRightKeyAndAsksForTheAccountWithAWrongOne() {
        ConnectionActivity screen = openFromMenu();
        runTest(screen);
        // With the accepted key the CRM gives two green rows. With no voice cloud saved, the drive
        // section stays hidden.
        assertEquals(Arrays.asList("green Url - OK(" + crm.getUrl() + ")", "green Owners - 1"), rows(screen, R.id.llCrmData));
        assertEquals(View.GONE, screen.findViewById(R.id.btnAuthCrm).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llGDriveConnection).getVisibility());

        CrmData.saveCrmAccountInfo(crm.getUrl(), "", "", "", "wrong-key", false);
        screen = openFromMenu();
        runTest(screen);
        // With a rejected key only one red row remains, and the button to open the CRM login
        // appears.
        assertEquals(Arrays.asList("red Connected - error(an account is needed)"), rows(screen, R.id.llCrmData));
        View auth = screen.findViewById(R.id.btnAuthCrm);
        assertEquals(View.VISIBLE, auth.getVisibility());
        auth.performClick();
        assertEquals(CrmLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withDriveChosenBothStepsCountAndDriveNeedsPlayServices() {
        Prefs.getPrefsPtr().savePrefsByKey(Prefs.PREFS_VOICE_CLOUD, "gdrive");
        ConnectionActivity screen = openFromMenu();
        runTest(screen);
        // The CRM test still yields its two rows. The drive step adds one red row of its own under
        // llGDriveData.
        assertEquals(2, rows(screen, R.id.llCrmData).size());
        assertEquals(Arrays.asList("red Connected - error(acquire Google services)"), rows(screen, R.id.llGDriveData));

        // Offline the test stops at the no-internet dialog.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click ends at the dialog, so no waitFor is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.button_test).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.no_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theDriveButtonOpensTheCloudSettingsWhichStoreTheTargetAndTheAccount() {
        ConnectionActivity screen = openFromMenu();
        screen.findViewById(R.id.btnAuthGDrive).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(CloudConfigureActivity.class.getName(), open.getComponent().getClassName());

        CloudConfigureActivity cloud = Robolectric.buildActivity(CloudConfigureActivity.class, open).setup().get();
        // Choosing the radio button saves "gdrive" right away, without any save step.
        cloud.findViewById(R.id.rbGDrive).performClick();
        assertEquals("gdrive", Prefs.getPrefsPtr().getVoiceCloud());
        cloud.findViewById(R.id.btnAccount).performClick();
        Intent picker = shadowOf(cloud).getNextStartedActivityForResult().intent;
        // "authAccount" is the account name key that AccountManager uses. The result saves it
        // under accountName and shows it on the button.
        shadowOf(cloud).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@example.com"));
        assertEquals("user@example.com", Prefs.getPrefsPtr().getPrefsByKey("accountName"));
        assertEquals("user@example.com", ((Button) cloud.findViewById(R.id.btnAccount)).getText().toString());
    }

    @Test
    public void theLoginRefusesAnEmptyFieldAndSavesTheAccount() {
        // Start from a blank, logged-out account so the login screen starts empty.
        CrmData.setLogged(false);
        CrmData.saveCrmAccountInfo("", "", "", "", "", false);
        CrmLoginActivity login = Robolectric.buildActivity(CrmLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtCrmUrl)).setText(crm.getUrl());
        // Only the URL is filled, so saving is refused with a toast and nothing is logged in.
        login.findViewById(R.id.btnSave).performClick();
        assertEquals(login.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(CrmData.isLogged());

        ((EditText) login.findViewById(R.id.edtSecurityKey)).setText("test-api-key");
        // The URL and the key are enough to log in. The screen then finishes and stores both
        // values.
        login.findViewById(R.id.btnSave).performClick();
        assertTrue(login.isFinishing());
        assertTrue(CrmData.isLogged());
        assertEquals(crm.getUrl(), CrmData.getCrmUrl());
        assertEquals("test-api-key", CrmData.getCrmSecurityKey());
    }

    @Test
    public void theSupportRequestMailsTheUsersTextWithTheLog() {
        ConnectionActivity screen = openFromMenu();
        // The dialog's first custom child is the text field for the user's message.
        screen.findViewById(R.id.button_log).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        text.setText("The test button hangs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The mail is started only after idling, so that work posted by the OK button has run.
        Host.idle();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + screen.getString(R.string.about_contact_email), mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the user's text, a blank line, and then the log. The log already holds a
        // line written when the history screen first loaded.
        assertTrue(body.startsWith("The test button hangs\n\n"));
        assertTrue(body.contains("CallHistoryFragment: init"));
    }
}
