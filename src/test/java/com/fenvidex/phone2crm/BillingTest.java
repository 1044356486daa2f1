/*
 * Robolectric tests of the billing screen, opened from the main screen's menu with permissions
 * granted and the licence server setting aimed at a closed local port, so every call to that
 * server fails. They cover the four first-run guides appearing only once, the info text across
 * tabs, subscribing online and offline, and when cached store prices are kept or rewritten. The
 * corporate key flows are a refused activation, then sharing, deactivating, the buy dialog's link
 * and the trial request dialog.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.fenvidex.phone2crm.activity.BillingActivity;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The flag the screen saves once its guides have run; setting it first opens the screen with
     * no guides.
     */
    private static final String GUIDES_SHOWN = "prefstutorialshowedforbilling";
    private Context app;
    /**
     * Kept so a test can move the screen through its lifecycle later, as the last test destroys it
     * to check its receiver is gone.
     */
    private ActivityController<BillingActivity> billingScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device();
        Host.grant(Host.PERMISSIONS);
        // The licence server's setting points at a port of this machine where nothing listens.
        int port;
        // Binding to port 0 takes a free port from the system, and closing the socket at once
        // leaves nothing listening there, so connections are refused instead of waiting for a
        // timeout.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Saved before any screen opens, so the first request already goes to that port.
        Prefs.getPrefsPtr().savePrefsByKey(Corporate.PREFS_LICENCE_SERVER, "http://127.0.0.1:" + port + "/");
    }

    private BillingActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_billing);
        // setup runs create, start and resume; the controller is kept in billingScreen for later
        // lifecycle calls.
        billingScreen = Robolectric.buildActivity(BillingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Host.idle();
        return billingScreen.get();
    }

    private BillingActivity openWithoutGuides() {
        Prefs.saveBoolPrefsByKey(app, GUIDES_SHOWN, true);
        return open();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static GuideView guide(Activity a) {
        // Runs tasks posted on the paused main looper with delays of up to 500 ms before the decor
        // view is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The host draws no frames: this one ends the pager's smooth scroll, as a device's would.
        for (int frame = 0; frame < 2; frame++)
            a.findViewById(R.id.viewpager).computeScroll();
        Host.idle();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Only the decor view's direct children are searched; null means no guide is attached.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof GuideView)
                return (GuideView) decor.getChildAt(i);
        return null;
    }

    /** The guide's title, after a touch outside its bubble dismissed it. */
    private static String dismiss(Activity a) {
        GuideView guide = guide(a);
        // Relies on the guide's first child being a group whose first child is the title TextView.
        String title = ((TextView) ((ViewGroup) guide.getChildAt(0)).getChildAt(0)).getText().toString();
        long now = SystemClock.uptimeMillis();
        // The point is one pixel in from the guide's left and bottom edges, and only ACTION_UP is
        // sent, with no ACTION_DOWN before it.
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, guide.getHeight() - 1, 0));
        Host.idle();
        return title;
    }

    @Test
    public void openingAnswersUnpaidAndRunsTheGuidesOnlyOnce() {
        BillingActivity billing = open();
        // Once opening has settled, the progress bar is hidden and the info text shows the unpaid
        // message.
        assertEquals(View.GONE, billing.findViewById(R.id.pbBilling).getVisibility());
        assertEquals(billing.getString(R.string.no_subscription_message), text(billing, R.id.subsInfo));

        List<String> titles = new ArrayList<>();
        // Each guide is found and dismissed before the next is looked for, so the list records
        // their order.
        for (int i = 0; i < 4; i++)
            titles.add(dismiss(billing));
        assertEquals(Arrays.asList("Subscription period", "Subscribe", "Corporate", "Buy corporate key"), titles);
        // The flag is saved after the last guide, and the guides leave the first tab selected.
        assertTrue(Prefs.getBoolPrefsByKey(app, GUIDES_SHOWN, false));
        assertEquals(0, ((TabLayout) billing.findViewById(R.id.tabs)).getSelectedTabPosition());

        assertNull(guide(open()));
    }

    @Test
    public void theInfoTextFollowsTheTabAndSubscribeGoesToTheStoreUnlessOffline() {
        BillingActivity billing = openWithoutGuides();
        TabLayout tabs = billing.findViewById(R.id.tabs);
        // The second tab shows its own unpaid text, and going back to the first tab brings back
        // the unpaid message.
        tabs.getTabAt(1).select();
        Host.idle();
        assertEquals("You have no subscription", text(billing, R.id.subsInfo));
        tabs.getTabAt(0).select();
        Host.idle();
        assertEquals(billing.getString(R.string.no_subscription_message), text(billing, R.id.subsInfo));

        billing.findViewById(R.id.rbSkuYear).performClick();
        billing.findViewById(R.id.subscribe_button).performClick();
        // The newest log line has the form Utils.fbAnalytics writes: the event, an empty category
        // and label, the value subs_year from the chosen year button, and count 1.
        assertTrue(Log.getLogText().endsWith("Paywall_Subscript_Clicked [||subs_year] x1"));
        Host.idle();
        assertEquals(View.GONE, billing.findViewById(R.id.pbBilling).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same click opens the no-internet dialog instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        billing.findViewById(R.id.subscribe_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(billing.getString(R.string.no_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Minimal store JSON with only the id, type and price, enough for the screen's price handling.
     */
    private static SkuDetails sku(String id, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price + "\"}");
    }

    @Test
    public void pricesAreCachedAndRefreshedByTheirRules() throws Exception {
        Prefs prefs = Prefs.getPrefsPtr();
        // The cache is seeded before opening with a month price and an SKU named old that the
        // store never lists. The year has no cached price, so its button shows none.
        prefs.savePrefsByKey(BillingActivity.PREFS_SKU_PRICE, "{\"subs_month\":\"$1.99\",\"old\":\"$9\"}");
        BillingActivity billing = openWithoutGuides();
        assertEquals("1 month - $1.99", ((RadioButton) billing.findViewById(R.id.rbSkuMonth)).getText().toString());
        assertEquals("1 year", ((RadioButton) billing.findViewById(R.id.rbSkuYear)).getText().toString());

        // The same prices leave the cache as it is, SKUs only in the cache included.
        billing.onSubscriptionDetail(Arrays.asList(sku("subs_month", "$1.99")));
        assertEquals("{\"subs_month\":\"$1.99\",\"old\":\"$9\"}", prefs.getPrefsByKey(BillingActivity.PREFS_SKU_PRICE));
        // A changed price rewrites the whole cache and the buttons.
        billing.onSubscriptionDetail(Arrays.asList(sku("subs_month", "$2.49"), sku("subs_year", "$19.99")));
        // The rewritten cache holds exactly the SKUs just received, so old is gone.
        assertEquals("{\"subs_month\":\"$2.49\",\"subs_year\":\"$19.99\"}", prefs.getPrefsByKey(BillingActivity.PREFS_SKU_PRICE));
        assertEquals("1 year - $19.99", ((RadioButton) billing.findViewById(R.id.rbSkuYear)).getText().toString());
        // A corrupt cache counts as none.
        prefs.savePrefsByKey(BillingActivity.PREFS_SKU_PRICE, "{broken");
        billing.onSubscriptionDetail(Arrays.asList(sku("subs_year", "$18")));
        assertEquals("{\"subs_year\":\"$18\"}", prefs.getPrefsByKey(BillingActivity.PREFS_SKU_PRICE));
    }

    @Test
    public void activatingAKeyAsksTheLicenceServerWhichRefusesIt() {
        BillingActivity billing = openWithoutGuides();
        // No e-mail stored and no account on the device: the account picker comes first.
        billing.findViewById(R.id.btn_activate).performClick();
        // The picker was started for a result. Replying with the authAccount extra, the key the
        // account picker gives the account name under, stores the address under prefsuseremail.
        Intent picker = shadowOf(billing).getNextStartedActivityForResult().intent;
        shadowOf(billing).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@example.com"));
        assertEquals("user@example.com", Prefs.getStringPrefsByKey(app, "prefsuseremail"));

        billing.findViewById(R.id.btn_activate).performClick();
        assertEquals(billing.getString(R.string.enter_key), ShadowToast.getTextOfLatestToast());

        ((EditText) billing.findViewById(R.id.etCorpKey)).setText("ABCD 1234");
        billing.findViewById(R.id.btn_activate).performClick();
        // While the request runs, the window refuses touches and the progress bar shows. Waiting
        // for the flag to clear waits for the refused request to end.
        assertTrue((billing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.VISIBLE, billing.findViewById(R.id.pbBilling).getVisibility());
        Host.waitFor(() -> (billing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        // After the refused activation, the corporate text is shown, no key is stored, the plan is
        // not allowed and the activate button is still offered.
        assertEquals(billing.getString(R.string.text_for_corp), text(billing, R.id.tv12));
        assertEquals("", PaymentStatus.getCorporateKey());
        assertFalse(PaymentStatus.getAllowUseCorporatePlan());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_activate).getVisibility());
    }

    @Test
    public void shareDeactivateBuyAndTryDemo() {
        Prefs.saveStringPrefsByKey(app, "prefsuseremail", "user@example.com");
        BillingActivity billing = openWithoutGuides();
        ((EditText) billing.findViewById(R.id.etCorpKey)).setText("KEY-1");
        billing.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(billing).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the share-body string followed directly by the key.
        assertEquals(billing.getString(R.string.corporate_key_share_body) + "KEY-1", share.getStringExtra(Intent.EXTRA_TEXT));

        billing.findViewById(R.id.btn_deactivate).performClick();
        // Deactivating clears the field, swaps the activate and deactivate buttons, and stores
        // needbuysubscript as the string true.
        assertEquals("", text(billing, R.id.etCorpKey));
        assertEquals(View.VISIBLE, billing.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(View.GONE, billing.findViewById(R.id.btn_deactivate).getVisibility());
        assertEquals("true", Prefs.getPrefsPtr().getPrefsByKey("needbuysubscript"));

        billing.findViewById(R.id.btnBuyCorpKey).performClick();
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK with no user count only toasts. After choosing one year and 5 users, it opens the buy
        // page with x-package=12 and x-total-users=5.
        buy.findViewById(R.id.btn_ok).performClick();
        assertEquals(billing.getString(R.string.pls_enter_user), ShadowToast.getTextOfLatestToast());
        buy.findViewById(R.id.rb_1y).performClick();
        ((EditText) buy.findViewById(R.id.edtCountUsers)).setText("5");
        buy.findViewById(R.id.btn_ok).performClick();
        assertEquals("https://vendor.example/corporate/crm/buy.php?x-product=ct&x-plane-type=corporate&x-package=12&x-total-users=5",
                shadowOf(billing).getNextStartedActivity().getDataString());

        billing.findViewById(R.id.btnTryDemo).performClick();
        AlertDialog poll = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView email = poll.findViewById(R.id.edtEmail);
        assertEquals("user@example.com", email.getText().toString());
        // The email button asks for an account, and the chosen one fills the field.
        email.performClick();
        email.performClick();
        Intent emailChanged = new Intent("com.magneticonemobileworks.call2crm.try.corporate.key");
        // After two clicks on the email field, exactly one receiver is registered for the
        // trial-key action, so clicking again does not register a second one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(emailChanged).size());
        // The account chosen in the started picker replaces the field's text once idling has run.
        shadowOf(billing).receiveResult(shadowOf(billing).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        Host.idle();
        assertEquals("ann@example.com", email.getText().toString());
        ((EditText) poll.findViewById(R.id.edtName)).setText("Ann");
        ((EditText) poll.findViewById(R.id.edtCompany)).setText("Acme");
        // Name and company alone are refused; adding a licence count of 3 lets OK close the
        // dialog.
        poll.findViewById(R.id.btn_ok).performClick();
        assertEquals(billing.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) poll.findViewById(R.id.edtCountLicense)).setText("3");
        poll.findViewById(R.id.btn_ok).performClick();
        assertFalse(poll.isShowing());
        // The licence server gives no trial key, so there is nothing to activate.
        Host.waitFor(() -> billing.getString(R.string.enter_key).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PaymentStatus.getCorporateKey());
        // Destroying the screen must unregister the trial-key receiver that the email field set
        // up.
        billingScreen.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(emailChanged));
    }
}
