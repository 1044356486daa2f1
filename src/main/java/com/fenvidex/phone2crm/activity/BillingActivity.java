/*
 * Runs the billing screen: a two-tab pager where tab 0 sells a personal store subscription and tab
 * 1 handles corporate keys (check, demo request, purchase in a browser, share, deactivate). Work
 * goes out through Subscriptions and Corporate, and results come back through the IBillingResult
 * callbacks onSubscriptionResult, onCorporateResult and onSubscriptionDetail. These update the
 * shared status line subsInfo and the isHasSubscr flag. Once isHasSubscr is true, tab switches
 * stop rewriting that line. The user email is looked up in prefs, then through Utils.getAccount,
 * then through the Google account picker, and is kept under "prefsuseremail". On first visit a
 * two-part guided tour runs, and the "prefstutorialshowedforbilling" pref keeps it from running
 * again.
 */
package com.fenvidex.phone2crm.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.tabs.TabLayout;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.billing.Corporate;
import com.fenvidex.phone2crm.billing.IBillingResult;
import com.fenvidex.phone2crm.billing.Subscriptions;
import com.fenvidex.phone2crm.fragments.BillingFirstFragment;
import com.fenvidex.phone2crm.fragments.BillingSecondFragment;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;

public class BillingActivity extends BaseActivity implements IBillingResult {
    private final String TAG = "BillingActivity";

    /**
     * Boolean intent extra. When it is true, setupTabLayout opens the corporate tab even if the
     * corporate plan is not yet allowed.
     */
    public static final String IS_OPEN_CORPORATE_FRAGMENT = "is_open_corporate_fragment";
    /**
     * Tags the account-picker launch, so onActivityResult can pick out the picker's result from
     * any other result.
     */
    private final int EMAIL_REQUEST_CODE = 4002;
    /**
     * The same action string is used to register the email receiver in initPollDlg and to send the
     * broadcast from onActivityResult, so the two must stay equal.
     */
    private final String BROADCAST_ACTION = "com.magneticonemobileworks.call2crm.try.corporate.key";
    /**
     * Preference key for a JSON object that maps each SKU id to its price string.
     * onSubscriptionDetail compares fresh store prices against it.
     */
    public static final String PREFS_SKU_PRICE = "sku_prc5";

    private BillingFirstFragment billingFirstFragment = null;
    private BillingSecondFragment billingSecondFragment = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set by the tab-selected listener: true while tab 1 is selected, false on tab 0. The second
     * tour stage starts only when it is true.
     */
    private boolean isSecondActivity = false;
    private String phoneEmail = null;
    /**
     * At most one receiver is registered at a time. Each email tap in the demo dialog replaces it,
     * and onDestroy unregisters the last one.
     */
    private BroadcastReceiver br;
    /**
     * Corporate plan length in months, 1 or 12. It is put into the purchase request built in
     * initDlg.
     */
    private int currTypePlan = 1;
    /**
     * True once a store subscription or a corporate key is confirmed. It makes changePage and
     * getSubscrTextForCorporateTab leave the status text alone.
     */
    private boolean isHasSubscr = false;
    /**
     * Shown while a purchase or key check is in flight. It is hidden again in onSubscriptionResult
     * and onCorporateResult.
     */
    private ProgressBar pbBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        Utils.fbAnalytics(this, "Paywall_Show", "", "", "", 1);
        setActionBar();

        // init depends on setContentView having run, because every view it looks up comes from
        // activity_billing.
        init();
    }

    private void setActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null)
            return;

        actionBar.setDisplayHomeAsUpEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorExpGroup));
        actionBar.setBackgroundDrawable(colorDrawable);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the view is handed to the action bar as its custom view
        // rather than added to a layout.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.tool_layout, null);

        TextView textTitle = v.findViewById(R.id.tvTitleTest);
        textTitle.setText(getResources().getString(R.string.billing));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(v);
    }

    private void init() {
        // Any failure during setup is only logged, so the screen can open with tabs or the tour
        // missing.
        try {
            pbBilling = findViewById(R.id.pbBilling);
            viewPager = findViewById(R.id.viewpager);
            tabLayout = findViewById(R.id.tabs);

            // Starts the subscription check right away. The answer arrives later in
            // onSubscriptionResult, which relies on pbBilling and subsInfo already being found
            // above.
            new Subscriptions(this, this).checkSubscription();
            // The return value is ignored here. With no saved or system account, this opens the
            // account picker as soon as the screen appears.
            getUserEmail();

            // Both fragments must exist before setupViewPager, which adds these exact instances.
            // onSubscriptionDetail also calls refreshPrices on the first one.
            billingFirstFragment = new BillingFirstFragment();
            billingSecondFragment = new BillingSecondFragment();
            setupViewPager(viewPager);

            // Runs after the adapter is set, so tab 1 exists when setupTabLayout may select it.
            setupTabLayout(getIntent().getBooleanExtra(IS_OPEN_CORPORATE_FRAGMENT, false));

            // On first visit the page listener is held back until the first tour part finishes.
            // Otherwise it is attached at once and changePage follows every page switch.
            if (!Prefs.getBoolPrefsByKey(this, "prefstutorialshowedforbilling", false)) {
                // открытие tab и запуск подсказки через некоторе время,
                // что бы tabLayout успела инициализироваться и элементы были видны
                new Handler().postDelayed(() ->
                        showFirstIntro(getResources().getString(R.string.subs_period),
                                getResources().getString(R.string.billing_desc_for_term), R.id.rgSku,1), 100);
            } else
                viewPager.addOnPageChangeListener(onPageChangeListener);
        } catch (Exception e) {
            Log.e(TAG, "onCreate E: " + e.getMessage());
        }
    }

    // Возвращает сообщение о правах для вкладки корпоративные
    private String getSubscrTextForCorporateTab() {
        // Null means the status text should stay as it is. Callers fall back to a default instead.
        if (isHasSubscr)
            return null;

        String subscrDefaultMsg = getString(R.string.no_subscription_message);
        // The pattern's first group is the text before the first period, and its second group runs
        // from that period to the end. The appended period makes sure the second group has
        // something to match even when the message has no period of its own.
        subscrDefaultMsg = Utils.hidePartStr(subscrDefaultMsg + ".", "^([^\\.]+)(\\..*)?$", 2, "");

        return subscrDefaultMsg;
    }

    // инитиализация данных в фрагменте подписок
    // получает фрагмент для разных вкладок
    // в зависимости от разных активных правил бератся разные данные
    private void setDataForSubscriptionInfo(boolean hvSubscr){
        // Определяем активную вкладка, и какой данные необходимо показвать в соответствие с этой вкладкой
        int selectedTab = tabLayout.getSelectedTabPosition();
        Log.hd(TAG, String.format("setDataForSubscriptionInfo tab %d; hvSubscr: %s", selectedTab, hvSubscr));

        // Default for tab 0 with no subscription, when neither branch below applies.
        String subscrInfoText = getString(R.string.no_subscription_message);
        // hvSubscr shows the corporate key message followed by the expiry date that
        // checkCorporateKeyAsyncShowResult saved. It also sets isHasSubscr, so later page changes
        // keep this text.
        if (hvSubscr) {
            String expiredcorpdate = Prefs.getStringPrefsByKey(this, "expiredcorpdate");
            subscrInfoText = String.format("%s %s", getResources().getString(R.string.have_corp_key_message), expiredcorpdate);
            isHasSubscr = true;
        } else if (selectedTab == 1) {
            String sbVal = getSubscrTextForCorporateTab();
            subscrInfoText = sbVal != null ? sbVal : subscrInfoText;
        }

        TextView tvSubsnOrPaid = findViewById(R.id.subsInfo);
        tvSubsnOrPaid.setText(subscrInfoText);
    }

    private void setupTabLayout(boolean isShowCorporate) {
        tabLayout.setupWithViewPager(viewPager);

        // When only the intent extra is true, setDataForSubscriptionInfo receives false, so the
        // corporate tab opens with the no-subscription text rather than an expiry date.
        if (PaymentStatus.getAllowUseCorporatePlan() || isShowCorporate) {
            TabLayout.Tab tabCorporate = tabLayout.getTabAt(1);
            if (tabCorporate != null) {
                tabCorporate.select();
                setDataForSubscriptionInfo(PaymentStatus.getAllowUseCorporatePlan());
            }
        }

        // The tour stages and onPageScrollStateChanged read isSecondActivity to know that the
        // corporate tab is showing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        isSecondActivity = false;
                        break;
                    case 1:
                        isSecondActivity = true;
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showFirstIntro(String target, String out, int targetViewId, int showState) {
        new GuideView.Builder(this)
                .setTitle(target)
                .setContentText(out)
                .setTargetView(findViewById(targetViewId))
                .setContentTextSize(12)
                .setTitleTextSize(14)
                .setDismissType(DismissType.outside) //optional - default DismissType.targetView
                .setGuideListener(
                        v -> {
                            // The second hint points at the subscribe button on the personal tab.
                            if (showState == 1) {
                                showFirstIntro(getResources().getString(R.string.subscribe), getResources().getString(R.string.billing_desc_for_subscribe), R.id.subscribe_button, 6);
                            } else if (showState == 6) {
                                // show corp page
                                viewPager.addOnPageChangeListener(onPageChangeListener);

                                // if the user read all the information and wants to move to the last screen (corporate), move to the corporate tab
                                TabLayout.Tab tabCorporate = tabLayout.getTabAt(1);
                                // Selecting tab 1 here fires onTabSelected, which sets
                                // isSecondActivity. When the pager settles,
                                // onPageScrollStateChanged can then start showSecondIntro.
                                if (tabCorporate != null) {
                                    tabCorporate.select();
                                }
                            }
                        }
                ).build()
                .show();
    }

    /**
     * Kept as a field so the same instance is attached either in init or at the end of the first
     * tour.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override
        public void onPageSelected(int position) {
            // Keeps the status line in step with the visible page when no subscription is active.
            changePage(position);
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            // второй стадия активности с которым ознакомился пользователь
            if (!Prefs.getBoolPrefsByKey(BillingActivity.this, "prefstutorialshowedforbilling", false)
                    && state == ViewPager.SCROLL_STATE_IDLE
                    && isSecondActivity) {
                // Starts only after the first tour part has attached this listener and switched to
                // tab 1, and only once the pager is idle, so the hint's target view is laid out.
                showSecondIntro(getResources().getString(R.string.corporate_plan), getResources().getString(R.string.billing_desc_for_enter_corp_key),
                        R.id.linerCorpKey, 1);
                // Saved right after the second part starts, so further scroll events and later
                // visits skip both tour parts.
                Prefs.saveBoolPrefsByKey(BillingActivity.this, "prefstutorialshowedforbilling", true);
            }

        }
    };

    private void changePage(int indexPage) {
        Log.hd(TAG, String.format("changePage: %d subscr: %s", indexPage, isHasSubscr));
        // With an active subscription or key, the status line keeps what the result handlers
        // wrote.
        if (isHasSubscr)
            return;

        TextView tvInfoL = findViewById(R.id.subsInfo);
        String showValue;
        // Page 0 shows the full no-subscription message. Any other page uses the corporate-tab
        // text, or an empty string if that is null.
        if (indexPage == 0) {
            showValue = getString(R.string.no_subscription_message);
        } else {
            showValue = getSubscrTextForCorporateTab();
            showValue = showValue != null ? showValue : "";
        }

        tvInfoL.setText(showValue);
    }

    /**
     * Same two-step chain as showFirstIntro, but it points at the corporate key views and ends by
     * returning to tab 0.
     */
    private void showSecondIntro(String target, String out, int targetViewId, int showState) {
        new GuideView.Builder(this)
                .setTitle(target)
                .setContentText(out)
                .setTargetView(findViewById(targetViewId))
                .setContentTextSize(12)
                .setTitleTextSize(14)
                .setDismissType(DismissType.outside) //optional - default DismissType.targetView
                .setGuideListener(
                        v -> {
                            if (showState == 1) {
                                showSecondIntro(getResources().getString(R.string.purch_corp_key),
                                        getResources().getString(R.string.billing_desc_for_buy_corp_key),
                                        R.id.btnBuyCorpKey, 6);
                            } else if (showState == 6) {
                                // return page and show subscription information
                                TabLayout.Tab tabCorporate = tabLayout.getTabAt(0);
                                // Going back to tab 0 triggers changePage(0) through the page
                                // listener, which restores the personal-plan status text.
                                if (tabCorporate != null) {
                                    tabCorporate.select();
                                }
                            }
                        }
                ).build()
                .show();
    }

    public void onBackClick(View view) {
        try {
            onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "onBackClick: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        Log.he(TAG, "onBackPressed");
        // Any back action, from the system or from onBackClick, records this event and closes the
        // screen.
        Utils.fbAnalytics(this, "Paywall_BackClick", "", "", "", 1);
        finish();
    }

    public void onTryDemoClick(View view) {
        try {
            // The online check comes before the dialog, so no poll form is shown offline.
            if (!Utils.isOnline(this)) {
                Utils.showInformationAlertDialog(this, R.string.warning, R.string.no_internet);
                return;
            }

            Utils.fbAnalytics(this, "Paywall_Try_DemoClicked", "", "", "", 1);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.Mystyle_Dialog);
            LayoutInflater inflater = getLayoutInflater();
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dlg_poll, null);
            dialogBuilder.setView(dialogView);
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            // Listeners are wired after show(). They look up views in the already inflated
            // dialogView, so the order does not affect the lookups.
            initPollDlg(alertDialog, dialogView);

        } catch (Exception e) {
            Log.e(TAG, "onTryDemoClick: " + e.getMessage());
        }
    }

    private void initPollDlg(final AlertDialog dialog, final View view) {
        // Fixed English labels. The selected label is sent as written with the trial-key request.
        String[] strSpin = {"Advertising", "Social networks", "iTunes", "Forums/Blogs",
                "From colleagues, friends or familiar", "Email", "On search networks", "Other"};

        final Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        EditText edtName = view.findViewById(R.id.edtName);
        EditText edtCompany = view.findViewById(R.id.edtCompany);
        // The email field is a Button, so it cannot be typed into. A tap launches the account
        // picker, and the receiver fills in the chosen address.
        final Button edtEmail = view.findViewById(R.id.edtEmail);
        EditText edtCountUsers = view.findViewById(R.id.edtCountLicense);
        final Spinner spKnowAboutCall2CRM = view.findViewById(R.id.spKnowAboutApp);

        // Pre-fills the email saved by getUserEmail or by an earlier picker result.
        String email = Prefs.getStringPrefsByKey(this, "prefsuseremail");
        if (!TextUtils.isEmpty(email))
            edtEmail.setText(email);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_style, strSpin);
        adapter.setDropDownViewResource(R.layout.dropdown_spinner_style);

        spKnowAboutCall2CRM.setAdapter(adapter);

        edtEmail.setOnClickListener(view1 -> {
            getGEmail();
            // Each tap registers a new receiver in place of the last one, and onDestroy releases
            // it. The receiver re-reads the saved email rather than taking it from the intent, so
            // onActivityResult must save it before broadcasting.
            if (br != null)
                unregisterReceiver(br);
            // The receiver captures this dialog's edtEmail, so a result only updates the dialog
            // that registered it.
            br = new BroadcastReceiver() {
                /*
                 Функция слушает сообщение от рецивера и устанавливает в кнопку email из настроек
                 */
                @Override
                public void onReceive(Context c1, Intent intentToFragment) {
                    String email1 = Prefs.getStringPrefsByKey(BillingActivity.this, "prefsuseremail");
                    if (!TextUtils.isEmpty(email1))
                        edtEmail.setText(email1);
                }
            };
            // создать фильтр для бродкаст менеджера
            IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
            // регистрируем (включаем) бродкаст менеджер с фильтром
            registerReceiver(br, intFilt);
        });

        btnOk.setOnClickListener(view12 -> {
            // All four inputs are required. The spinner always has a selection because its adapter
            // is never empty.
            if (TextUtils.isEmpty(edtName.getText()) ||
                    TextUtils.isEmpty(edtCompany.getText()) ||
                    TextUtils.isEmpty(edtEmail.getText()) ||
                    TextUtils.isEmpty(edtCountUsers.getText())) {
                Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
                return;
            }

            Utils.fbAnalytics(this, "Paywall_Try_Demo_Request_Start", "", "", "", 1);
            // Passes the email shown on the button, not phoneEmail, so the address picked in this
            // dialog is the one sent.
            new Corporate(this, BillingActivity.this).generateTrialKey(
                    edtEmail.getText().toString(), 30,
                    edtName.getText().toString(), edtCompany.getText().toString(),
                    edtCountUsers.getText().toString(), spKnowAboutCall2CRM.getSelectedItem().toString());

            // The dialog closes without waiting for the request. The result is handled later in
            // onCorporateResult.
            dialog.cancel();
        });

        btnCancel.setOnClickListener(view13 -> dialog.cancel());
    }

    public void onActivateClick(View view) {
        // The view argument is not used, so generateDemoKeyAsyncShowResult can call this with
        // null.
        Utils.hideKeyboard(this);
        Log.he(TAG, "onActivateClick");

        if (!Utils.isOnline(this)) {
            Utils.showInformationAlertDialog(this, R.string.warning, R.string.no_internet);
            return;
        }

        Utils.fbAnalytics(this, "Paywall_Activate_Key_Clicked", "", "", "", 1);
        // True means no email was found anywhere and the picker was opened. Activation stops here,
        // and the user has to tap again after picking an account.
        if (getUserEmail())
            return;

        EditText et = findViewById(R.id.etCorpKey);
        String sCorpKey = et.getText().toString();

        if (TextUtils.isEmpty(sCorpKey)) {
            Toast.makeText(this, getResources().getString(R.string.enter_key), Toast.LENGTH_LONG).show();
            return;
        }

        Utils.fbAnalytics(this, "Paywall_Check_Key_Start", "", "", "", 1);
        // убрать из ключа все пробельные символы
        sCorpKey = sCorpKey.replaceAll("\\s+","");

        try {
            // Blocks touches on the whole window while the key is checked. onCorporateResult
            // clears the flag when the answer arrives.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            pbBilling.setVisibility(View.VISIBLE);
            // Reads the email that getUserEmail just confirmed is saved.
            String email = Prefs.getStringPrefsByKey(this, "prefsuseremail");
            // проверяет ключ, результат приходит в onCorporateResult
            new Corporate(this, this).checkCorporateKey(sCorpKey, email);
        } catch (Exception e){
            Log.e(TAG, "onActivateClick E: " + e.getMessage());
        }
    }

    /**
     * Lookup order is prefs, then Utils.getAccount, then the picker. A system account found on the
     * way is saved, so the next call stops at prefs. Returns true only when the picker had to be
     * launched.
     */
    private boolean getUserEmail() {
        phoneEmail = Prefs.getStringPrefsByKey(this, "prefsuseremail");

        if (TextUtils.isEmpty(phoneEmail)) {
            // получается email из системы
            phoneEmail = Utils.getAccount();
            if (TextUtils.isEmpty(phoneEmail)) {
                // получается email из гугл сервисов
                getGEmail();
                // The picker answers asynchronously in onActivityResult, so callers cannot use the
                // email yet.
                return true;
            }

            Prefs.saveStringPrefsByKey(this, "prefsuseremail", phoneEmail);
        }

        return false;
    }

    private void getGEmail() {
        // Limits the chooser to Google accounts and asks it to always prompt, so the user confirms
        // even when the device has only one account.
        Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                true, null, null, null, null);
        startActivityForResult(i, EMAIL_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick changes nothing, so the saved email and phoneEmail keep their
        // earlier values.
        if (requestCode == EMAIL_REQUEST_CODE && resultCode == RESULT_OK) {
            // "authAccount" is the standard account-name extra returned by the picker.
            phoneEmail = data.getStringExtra("authAccount");
            Prefs.saveStringPrefsByKey(this, "prefsuseremail", phoneEmail);

            // When the picker was opened by getUserEmail rather than from the demo dialog, no
            // receiver exists and the email is only saved.
            if (br != null) {
                // создаем Intent с меткой для посылки данных в бродкаст рецивер
                Intent intentToFragment = new Intent(BROADCAST_ACTION);
                // посылаем бродкаст
                sendBroadcast(intentToFragment);
            }
        }
    }

    public void onBuyClick(View view) {
        try {
            Log.he(TAG, "onBuyClick");
            if (!Utils.isOnline(this)) {
                Utils.showInformationAlertDialog(this, R.string.warning, R.string.no_internet);
                return;
            }

            Utils.fbAnalytics(this, "Paywall_Corp_Key_BuyClick", "", "", "", 1);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.Mystyle_Dialog);
            LayoutInflater inflater = getLayoutInflater();
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dlg_corporate_plan, null);
            dialogBuilder.setView(dialogView);
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            // Wiring happens after show(), on views already inflated in dialogView.
            initDlg(alertDialog, dialogView);

        } catch (Exception e) {
            Log.e(TAG, "onBuyClick: " + e.getMessage());
        }
    }

    private void initDlg(final AlertDialog dialog, final View view) {
        // The field outlives each dialog, so it is reset here. Every new dialog starts at one
        // month until a radio button changes it.
        currTypePlan = 1;

        Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        RadioGroup rgSubs = view.findViewById(R.id.rgSubs);
        EditText edtCountUsers = view.findViewById(R.id.edtCountUsers);

        // период корпоративного плана в месяцах
        rgSubs.setOnCheckedChangeListener((group, checkedId) -> {
            // Other radio ids leave the last value in place.
            if (checkedId == R.id.rb_1m) {
                currTypePlan = 1;
            } else if (checkedId == R.id.rb_1y) {
                currTypePlan = 12;
            }
        });

        btnOk.setOnClickListener(view1 -> {
            String countUsers = edtCountUsers.getText().toString();
            if (TextUtils.isEmpty(countUsers)) {
                Toast.makeText(this, getResources().getString(R.string.pls_enter_user), Toast.LENGTH_SHORT).show();
                return;
            }

            // For example, choosing rb_1y and typing 5 gives x-package=12 and x-total-users=5 in
            // the query.
            String url = "https://vendor.example/corporate/crm/buy.php?x-product=ct&x-plane-type=corporate&x-package="
                    + currTypePlan + "&x-total-users=" + countUsers;
            Utils.fbAnalytics(this, "Paywall_Corp_Key_BuyStart", "", "", "" + currTypePlan, 1);
            // Opened with ACTION_VIEW, so the purchase happens outside the app, in whatever app
            // handles the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            dialog.cancel();
        });

        btnCancel.setOnClickListener(view1 -> dialog.cancel());
    }

    public void onShareClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String subj = getResources().getString(R.string.corporate_key_share_subj);
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);

        EditText et = findViewById(R.id.etCorpKey);
        // The key text is appended straight after the share_body string, with nothing in between.
        String body =  getResources().getString(R.string.corporate_key_share_body) + et.getText();

        intent.putExtra(Intent.EXTRA_TEXT, body );
        intent.setType("text/plain");
        startActivity(intent);
    }

    public void onDeactivateClick(View view) {
        try {
            // isHasSubscr is cleared only when a corporate key is stored. With a store
            // subscription alone it stays true, and changePage keeps leaving the status text
            // alone.
            if (isHasSubscr && !TextUtils.isEmpty(PaymentStatus.getCorporateKey()))
                isHasSubscr = false;

            payCorpDeactivate();

            EditText et = findViewById(R.id.etCorpKey);
            et.setText("");
            // Reverses the view changes made by checkCorporateKeyAsyncShowResult, so the screen
            // returns to the before-activation layout.
            findViewById(R.id.btn_activate).setVisibility(View.VISIBLE);
            findViewById(R.id.subscribe_button).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_share).setVisibility(View.GONE);
            findViewById(R.id.btn_deactivate).setVisibility(View.GONE);
            findViewById(R.id.etCorpKey).setEnabled(true);

            // Passing false rebuilds the status text for the current tab as if there were no key.
            setDataForSubscriptionInfo(false);
        } catch (Exception e){
            Log.e(TAG, "onDeactivateClick E: " + e.getMessage());
        }
    }

    @Override
    public void onSubscriptionResult(String execTime) {
        // Hidden before the empty check, so the spinner from onSubscribeButtonClicked also goes
        // away when no subscription comes back.
        pbBilling.setVisibility(View.GONE);
        try {
            // An empty execTime means no active subscription, so the status text stays as it is.
            if (TextUtils.isEmpty(execTime))
                return;

            String have_subscr_mes = getResources().getString(R.string.have_subscription_message);
            TextView tvSubsnOrPaid = findViewById(R.id.subsInfo);
            tvSubsnOrPaid.setText(have_subscr_mes);

            // From here on, page changes keep the subscription message.
            isHasSubscr = true;
        } catch (Exception e){
            Log.e(TAG, "onSubscriptionResult E: " + e.getMessage());
        }
    }

    @Override
    public void onCorporateResult(String method, String result) {
        // Undoes the touch block from onActivateClick. It also runs for demo-key results, where no
        // block was set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        pbBilling.setVisibility(View.GONE);

        // Method names other than these two are ignored, after the touch and progress state has
        // been reset.
        switch (method) {
            case "check_corp_key_async":
                checkCorporateKeyAsyncShowResult(result);
                break;
            case "generate_demo_key_async":
                // The demo key goes into the key field and is activated at once through
                // onActivateClick.
                generateDemoKeyAsyncShowResult(result);
                break;
        }
    }

    @Override
    public void onSubscriptionDetail(List<SkuDetails> skuDetailsList) {
        try {
            String allPrices = Prefs.getPrefsPtr().getPrefsByKey(PREFS_SKU_PRICE);
            // True when a saved price map already exists.
            boolean isFirstStart = !TextUtils.isEmpty(allPrices);

            Log.hd(TAG, "onSubscriptionDetail: " + skuDetailsList);
            if (skuDetailsList == null)
                return;

            JSONObject allSku =  new JSONObject();
            JSONObject oldSku = null;

            // With no saved prices, the list is always saved and the fragment refreshed.
            boolean isRefresh = !isFirstStart;
            if (isFirstStart) {
                try {
                    oldSku = new JSONObject(allPrices);
                } catch (Exception e) {
                    Log.e(TAG, "onSubscriptionDetail old prices E: " + e.getMessage());
                    isRefresh = true;
                    isFirstStart = false;
                }
            }

            for (SkuDetails sku: skuDetailsList) {
                allSku.put(sku.getSku(), sku.getPrice());
                if (isFirstStart) {
                    // For example, saved {"m1":"$1"} against fetched m1=$1 and y1=$2: y1 has no
                    // saved price, so "" differs from "$2" and a refresh is triggered.
                    String oldPrice = oldSku.optString(sku.getSku(), "");
                    if (!oldPrice.equals(sku.getPrice()))
                        isRefresh = true;
                }
            }

            Log.he(TAG, String.format("sku All %s refr %s", allSku.toString(), isRefresh));
            if (isRefresh) {
                Log.he(TAG, String.format("refresh All sku: %s", billingFirstFragment));
                // The new map replaces the stored one in full, so SKUs no longer returned drop out
                // of it.
                Prefs.getPrefsPtr().savePrefsByKey(PREFS_SKU_PRICE, allSku.toString());

                // Runs only after the new prices are saved, and only when something changed.
                billingFirstFragment.refreshPrices();
            }

        } catch (Exception e) {
            Log.e(TAG, String.format("onSubscriptionDetail E: %s", e.getMessage()));
        }
    }

    private void generateDemoKeyAsyncShowResult(String res) {
        // если корпоративный план уже доступен, ключ не подставлять
        if (PaymentStatus.getAllowUseCorporatePlan())
            return;

        EditText edtCorpKey = findViewById(R.id.etCorpKey);
        edtCorpKey.setText(res);
        // Goes through the normal activation path, including the online and email checks.
        onActivateClick(null);
    }

    private void checkCorporateKeyAsyncShowResult(String msg) {
        Log.hd(TAG, "checkCorporateKeyAsync msg: " + msg);

        // An empty answer means the key was not accepted. The corporate hint is restored and the
        // current state is left unchanged.
        if (TextUtils.isEmpty(msg)) {
            ((TextView) findViewById(R.id.tv12)).setText(getResources().getString(R.string.text_for_corp));
            return;
        }

        // Saved so that setDataForSubscriptionInfo can show the same expiry date on a later visit.
        Prefs.saveStringPrefsByKey(this, "expiredcorpdate", msg);
        // сообщение с датой окончания действия ключа
        String have_corp_key_message = String.format("%s %s", getResources().getString(R.string.have_corp_key_message), msg);

        TextView tvSubsnOrPaid = findViewById(R.id.subsInfo);
        tvSubsnOrPaid.setText(have_corp_key_message);

        isHasSubscr = true;
        EditText edtCorpKey = findViewById(R.id.etCorpKey);
        // Locks the field and shows only share and deactivate. onDeactivateClick reverses exactly
        // these steps.
        edtCorpKey.setEnabled(false);
        findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_deactivate).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_activate).setVisibility(View.GONE);
        findViewById(R.id.subscribe_button).setVisibility(View.GONE);
    }

    public void onSubscribeButtonClicked(View view) {
        Log.d(TAG, "onSubscribeButtonClick");
        try {
            if (!Utils.isOnline(this)) {
                Utils.showInformationAlertDialog(this, R.string.warning, R.string.no_internet);
                return;
            }

            RadioGroup rgSku = findViewById(R.id.rgSku);
            // Each SKU radio button carries its SKU id in its tag, so the checked button decides
            // what is bought.
            String sku = findViewById(rgSku.getCheckedRadioButtonId()).getTag().toString();
            pbBilling.setVisibility(View.VISIBLE);

            Subscriptions subscriptions = new Subscriptions(this, this);
            // The purchase result comes back through the IBillingResult callbacks, and
            // onSubscriptionResult hides pbBilling.
            subscriptions.buySubscription(sku);

            Utils.fbAnalytics(this, "Paywall_Subscript_Clicked", "", "", sku, 1);
        } catch (Exception e) {
            Log.e(TAG, "onSubscribeButtonClicked: " + e.getMessage());
        }

    }

    @Override
    public void onStart()   {
        super.onStart();

        MainActivity.active = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity.active = false;
    }

    private void payCorpDeactivate() {
        try {
            Log.he(TAG, "payCorpDeactivate");
            ((TextView) findViewById(R.id.tv12)).setText(getResources().getText(R.string.text_for_corp));
            // Clears the stored key and sets the need-to-buy status, so the corporate tab no
            // longer counts as active through PaymentStatus.
            PaymentStatus.setCorporateKey(null);
            PaymentStatus.setNeedBuySubscriptStatus(true);
        } catch (Exception e) {
            Log.e(TAG, "payCorpDeactivate E: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Only the last receiver is still registered, because each earlier one was unregistered
        // when it was replaced.
        if (br != null)
            unregisterReceiver(br);
    }

    private void setupViewPager(ViewPager viewPager) {
        try {
            // With this behavior only the visible fragment is resumed, while the other stays
            // started.
            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // Adding order fixes the indexes used across the activity: 0 is the personal plan and
            // 1 is the corporate plan.
            adapter.addFragment(billingFirstFragment, getString(R.string.personal_plan));
            adapter.addFragment(billingSecondFragment, getString(R.string.corporate_plan));
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            Log.e(TAG, "setupViewPager: " + e.getMessage());
        }
    }

    public void testClick(View view) {

    }

    // добавление двух фрагментов в viewpager
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept in step with mFragmentTitleList. addFragment appends to both, so index N of each
         * describes the same page.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager, int behavior) {
            super(manager, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come from getCount, so they always fall within the list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists in the same call, which keeps their indexes matched for getItem
         * and getPageTitle.
         */
        public void addFragment(Fragment fragment, String title) {
            try {
                mFragmentList.add(fragment);
                mFragmentTitleList.add(title);
            } catch (Exception e) {
                Log.e(TAG, "setupViewPager: " + e.getMessage());
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
