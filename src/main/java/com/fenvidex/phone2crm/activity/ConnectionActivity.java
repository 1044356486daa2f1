/*
 * Runs a connection test when the test button is pressed. It checks the network, starts a
 * background CRM login check and, unless the voice cloud setting is "crm", a Drive listing check,
 * then adds one colored result line per outcome to the CRM or Drive result area. count and
 * countTestStep are shared by both checks: each finished check calls closeProgressDialog, and once
 * the count reaches the expected number of steps the progress bar hides and the button shows the
 * done state. A Drive consent request leaves its step open and finishes it from onActivityResult.
 * Auth buttons appear when a check needs an account, and the log button opens a support dialog.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.SupportRequest;
import com.fenvidex.phone2crm.tools.Utils;
import com.r0adkll.slidr.Slidr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tests the connection to the CRM and to Google Drive
 */
public class ConnectionActivity extends BaseActivity {
    private static final String LOG_TAG = "ConnectionActivity";
    /**
     * Keys of the JSON that crmTestAll may return: an array under "keys" whose items carry key,
     * value and an optional msg. parseResultData reads them.
     */
    public static final String TEST_KEYS_JA = "keys";
    public static final String TEST_KEY = "key";
    public static final String TEST_VALUE = "value";
    public static final String TEST_MSG = "msg";
    /**
     * Request code that ties the Drive consent screen's result back to onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * Preference key that holds the chosen Google account name for Drive.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Only read-only Drive metadata access is requested, which is enough to list file names and
     * ids.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE_METADATA_READONLY};

    /**
     * Number of finished checks in the current run. It is reset to 0 on each test click and
     * incremented by closeProgressDialog.
     */
    private int count;
    private GoogleAccountCredential mCredential;
    /**
     * Number of checks expected in the current run: 2 for CRM plus Drive, or 1 when Drive is
     * skipped.
     */
    private int countTestStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        customizeActionBar();
        Slidr.attach(this);
        init();
    }

    /**
     * Customise ActionBar
     */
    private void customizeActionBar() {
        //noinspection ConstantConditions
        ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorExpGroup));

        // The custom title view from tool_layout takes the place of the default action bar title.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        View v = inflater.inflate(R.layout.tool_layout, null);
        TextView titleTV = v.findViewById(R.id.tvTitleTest);
        titleTV.setText(getResources().getString(R.string.test_connection_head));

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(v);
    }

    /**
     * Initialise UI
     */
    public void init() {
        // The credential is built here, before any test run, and getResultsFromApi reads its
        // selected account name.
        setCredential();
        // The result area stays hidden and the info panel stays visible until the first test
        // click.
        findViewById(R.id.linear_connect).setVisibility(View.GONE);
        findViewById(R.id.info_connection).setVisibility(View.VISIBLE);

        findViewById(R.id.button_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log button opens a support request dialog built with this activity.
                new SupportRequest(ConnectionActivity.this).createSupportDialog();
            }
        });

        Button button = findViewById(R.id.button_test);
        button.setText(R.string.test_con_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot start overlapping checks. In the shown
                // code, only the offline path enables it again.
                view.setEnabled(false);
                // Resets the step counter and restyles the button and panel to the running state
                // before any task starts.
                count = 0;
                countTestStep = 2;
                findViewById(R.id.info_connection).setVisibility(View.GONE);
                findViewById(R.id.linear_connect).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.button_test)).setText(getResources().getString(R.string.test_con_btn));
                findViewById(R.id.button_test).setBackgroundResource(R.drawable.test_btn_bcgrnd);
                findViewById(R.id.view_test).setBackgroundResource(R.drawable.test_view_bcgrnd);
                if (!Utils.isOnline(ConnectionActivity.this)) {
                    Utils.showInformationAlertDialog(ConnectionActivity.this, R.string.warning, R.string.no_internet);
                    // No step has started, so the test may be run again once online.
                    view.setEnabled(true);
                    return;
                }
                // The CRM task starts before countTestStep may drop to 1. This order holds because
                // AsyncTask delivers onPostExecute on the main thread only after this click
                // handler returns, so closeProgressDialog sees the final step count.
                sendCrmRequest();
                // When the voice cloud is "crm" (case ignored), the Drive check is skipped: only
                // one step is expected and the Drive section is hidden.
                if ("crm".equalsIgnoreCase(Prefs.getPrefsPtr().getVoiceCloud())) {
                    countTestStep= 1;
                    findViewById(R.id.llGDriveConnection).setVisibility(View.GONE);
                } else {
                    // GDRIVE CONNNECT
                    getResultsFromApi();
                }
            }
        });
    }

    /**
     * Adds one TextView under the container whose id is type, colored text_color on success and
     * red_color otherwise. The text is "key - value", with "(msg)" appended when msg is set; for
     * example A, B, C gives "A - B(C)". It returns without adding anything when key or value is
     * empty, and any failure is logged rather than thrown.
     */
    private void showResultInView(int type, boolean success, String key,String value, String msg) {
        try {
            if (TextUtils.isEmpty(key)||TextUtils.isEmpty(value)) return;
            String text = String.format("%s - %s", key, value);
            if (!TextUtils.isEmpty(msg))
                text = text+String.format("(%s)",msg);
            ViewGroup llData = findViewById(type);
            final TextView tv = new TextView(ConnectionActivity.this);
            tv.setText(text);
            if (success) tv.setTextColor(getResources().getColor(R.color.text_color));
            else tv.setTextColor(getResources().getColor(R.color.red_color));
            llData.addView(tv);

        } catch (Exception e) {
            Log.e(LOG_TAG, "showResultForCrmView E: "+e.getMessage());
        }
    }
    /**
     * Shows each item of the "keys" array as a CRM result row with the same success flag. A key,
     * value or msg that is absent or JSON null becomes null, so items lacking a key or value are
     * skipped. If the array is missing, the exception ends the loop and is only logged; rows
     * already added stay.
     */
    private void parseResultData(boolean success, JSONObject jo){
        try {
            JSONArray ja = jo.getJSONArray(TEST_KEYS_JA);
            for (int i=0; i< ja.length(); i++) {
                JSONObject j = ja.getJSONObject(i);
                String key = !j.isNull(TEST_KEY) ?  j.getString(TEST_KEY) : null;
                String value = !j.isNull(TEST_VALUE) ? j.getString(TEST_VALUE) : null;
                String msg = !j.isNull(TEST_MSG) ? j.getString(TEST_MSG) : null;
                showResultInView(R.id.llCrmData, success, key, value, msg);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "parseResultData E: "+e.getMessage());
        }
    }

    public void onBackClick(View view){
        onBackPressed();
    }

    /**
     * Clears the logged flag first, so the Prefs check that follows sees the state set here.
     */
    public void onCrmAuthClick(View view) {
        CrmData.setLogged(false);
        Prefs.getPrefsPtr().isAuthAndRequestIfNeed();
    }

    /**
     * Account setup for Drive is handled by CloudConfigureActivity.
     */
    public void onGDriveAuthClick(View view) {
        startActivity(new Intent(this, CloudConfigureActivity.class));
    }

    /**
     * Represents an asynchronous login task used to test the
     * connection to the CRM.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final String mUserName;
        private final String mPassword;
        private final String mCrmSecureKey;
        private final String mUrl;
        /**
         * Raw result of crmTestAll. An empty value means the check failed.
         */
        private String mCrmKey = "";
        /**
         * Set only when the result starts with "{" and parses as JSON. Otherwise it stays null and
         * a generic success row is shown.
         */
        private  JSONObject jo = null;

        /**
         * Credentials are captured from CrmData when the task is created, so the background call
         * and the later save use the same values.
         */
        UserLoginTask(Context context) {
            this.context = context;
            this.mUserName = CrmData.getCrmUserName();
            this.mPassword = CrmData.getCrmPassword();
            this.mCrmSecureKey = CrmData.getCrmSecurityKey();
            this.mUrl = CrmData.getCrmUrl();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any non-empty result counts as success, whatever its form. For example, "OK"
                // gives success with jo left null, while "{"keys":[...]}" also fills jo. A result
                // that starts with "{" but fails to parse still counts as success. An empty result
                // or any exception returns false.
                mCrmKey = CrmData.getConfigureCRM().crmTestAll(context, mUrl, mUserName, mPassword, mCrmSecureKey);
                Log.d(LOG_TAG, "crmTestAll mCrmKey: "+mCrmKey, 5);
                if(!TextUtils.isEmpty(mCrmKey)) {
                    if(mCrmKey.startsWith("{")) {
                        try {
                            jo = new JSONObject(mCrmKey);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "UserLoginTask doInBackground multy E: "+e.getMessage());
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "UserLoginTask doInBackground E: "+e.getLocalizedMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success, the logged flag is set, the tested account info is saved back through
            // CrmData, the auth button is hidden, and rows come from the JSON when present. On
            // failure, the auth button appears with an error row. Both paths finish one step.
            if (success) {
                CrmData.setLogged(true);
                CrmData.saveCrmAccountInfo(mUrl,mUserName, mPassword
                        ,"", mCrmSecureKey, false);
                Log.d(LOG_TAG, "UserLoginTask Login Success", 4);
                Utils.fbAnalytics(ConnectionActivity.this, "TestConnectAct_End","","",""+success, 1);
                findViewById(R.id.btnAuthCrm).setVisibility(View.GONE);
                if (jo!=null) {
                    parseResultData(success, jo);
                } else {
                    showResultInView(R.id.llCrmData, success, getResources().getString(R.string.con_connected)
                            , getResources().getString(R.string.con_success), null);
                }

            } else {
                findViewById(R.id.btnAuthCrm).setVisibility(View.VISIBLE);
                showResultInView(R.id.llCrmData, success, getResources().getString(R.string.con_connected)
                        , getResources().getString(R.string.con_error)
                        , getResources().getString(R.string.con_need_acc));
                Log.d(LOG_TAG, "UserLoginTask Login Fail", 4);
            }
            closeProgressDialog();
        }

        @Override
        protected void onCancelled() {
            // A cancelled login still counts as a finished step, so the step count can reach its
            // target.
            closeProgressDialog();
        }
    }

    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Drive client, built in the constructor with the account credential. mLastError keeps the
         * failure for onCancelled.
         */
        private Drive mService = null;
        private Exception mLastError = null;

        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }

        /**
         * Background task to call Drive API.
         *
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
                // onCancelled is where mLastError is reported.
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch a list of up to 10 file names and IDs.
         *
         * @return List of Strings describing files, or an empty list if no files
         *         found.
         * @throws IOException
         */
        private List<String> getDataFromApi() throws IOException {
            // Get a list of up to 10 files.
            List<String> fileInfo = new ArrayList<String>();
            // Lists one page of at most 10 files, requesting only the id and name of each file
            // plus the next page token. A null file list yields an empty result.
            FileList result = mService.files().list()
                    .setPageSize(10)
                    .setFields("nextPageToken, files(id, name)")
                    .execute();
            List<File> files = result.getFiles();
            if (files != null) {
                for (File file : files) {
                    fileInfo.add(String.format("%s (%s)\n",
                            file.getName(), file.getId()));
                }
            }
            return fileInfo;
        }


        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // Any listing that returned, even an empty one, counts as a successful Drive check.
            // The file names themselves are not displayed.
            closeProgressDialog();
            Log.d(LOG_TAG, "TRY ADD FOLDER FAIL", 4);
            showResultInView(R.id.llGDriveData, true
                    , getResources().getString(R.string.con_connected)
                    , getResources().getString(R.string.con_success), null);
        }

        @Override
        protected void onCancelled() {
            // Handles three failure kinds: missing Play Services, an auth error the user can
            // resolve through consent, and anything else. Every case except consent ends the step
            // here; the consent case ends it in onActivityResult.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    Log.d(LOG_TAG, "Aquire Google Services FAIL", 4);
                    showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                            , getResources().getString(R.string.con_error), getResources().getString(R.string.con_acquireGS));
                    closeProgressDialog();
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Launches the consent screen. onActivityResult then runs the Drive step again,
                    // or counts it as cancelled.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    Log.d(LOG_TAG, String.format("The following error occurred: %s", mLastError.getMessage()), 4);
                    showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                            , getResources().getString(R.string.con_error), getResources().getString(R.string.con_follow_error)+mLastError.getMessage());
                    closeProgressDialog();
                }
            } else {
                // A cancel with no recorded error is shown as a cancelled check.
                Log.d(LOG_TAG, "Request cancelled. FAIL", 4);
                showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                        , getResources().getString(R.string.con_error), getResources().getString(R.string.con_cancelled));
                closeProgressDialog();
            }
        }
    }

    /**
     * Send request to CRM
     */
    public void sendCrmRequest() {
        // Logs a start event to analytics before launching the background CRM check. The end event
        // is sent only on success.
        Utils.fbAnalytics(this, "TestConnectAct_Start",
                "", "", "", 1);
        UserLoginTask mAuthTask = new UserLoginTask(ConnectionActivity.this);
        mAuthTask.execute();
    }

    /**
     * Called once per finished check. Because it compares with ==, only the call that reaches
     * countTestStep switches the UI to the done state. For example, with 2 steps, the CRM result
     * makes count 1 (no change) and the Drive result makes it 2 (done). Any extra calls go past
     * the target and change nothing.
     */
    private void closeProgressDialog() {
        count++;
        if (count == countTestStep) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            ((Button) findViewById(R.id.button_test)).setText(getResources().getString(R.string.done));
            findViewById(R.id.button_test).setBackgroundResource(R.drawable.test_btn_bcgrnd_end);
            findViewById(R.id.view_test).setBackgroundResource(R.drawable.test_view_bcgrnd_end);
        }
    }

    /**
     * Builds an OAuth2 credential with the read-only scope and exponential back-off for retries,
     * using the account name stored in prefs. A null name later makes getResultsFromApi report
     * that an account is needed.
     */
    public void setCredential() {
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        mCredential.setSelectedAccountName(Prefs.getPrefsPtr().getPrefsByKey(PREF_ACCOUNT_NAME));
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the failure is shown in the
     * result view.
     */
    private void getResultsFromApi() {
        // The checks run in order: Play Services, then a selected account, then the network. The
        // first one that fails adds an error row and ends the step. Only the missing-account case
        // shows the Drive auth button.
        if (!isGooglePlayServicesAvailable()) {
            Log.d(LOG_TAG, "isGooglePlayServicesAvailable FAIL", 4);
            findViewById(R.id.btnAuthGDrive).setVisibility(View.GONE);
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                    , getResources().getString(R.string.con_error), getResources().getString(R.string.con_acquireGS));
            closeProgressDialog();
        } else if (mCredential.getSelectedAccountName() == null) {
            Log.d(LOG_TAG, "GOOGLE Need account FAIL", 4);
            findViewById(R.id.btnAuthGDrive).setVisibility(View.VISIBLE);
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                    , getResources().getString(R.string.con_error), getResources().getString(R.string.con_need_acc));
            closeProgressDialog();
        } else if (!Utils.isOnline(this)) {
            Log.d(LOG_TAG, "No network connection available", 4);
            findViewById(R.id.btnAuthGDrive).setVisibility(View.GONE);
            showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                    , getResources().getString(R.string.con_error), getResources().getString(R.string.con_no_network));
            closeProgressDialog();
        } else {
            new MakeRequestTask(mCredential).execute();
        }
    }

    /**
     * Check that Google Play services is available
     *
     * @return true if available
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS, including statuses the user could resolve, counts as
        // unavailable.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-up arrow, is treated as going back.
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK after consent retries the whole Drive step from its preconditions, and that
        // retry ends the step itself. Any other result ends the step here as cancelled. Other
        // request codes are ignored.
        if (requestCode == REQUEST_AUTHORIZATION) {
            if (resultCode == RESULT_OK) {
                getResultsFromApi();
            } else {
                showResultInView(R.id.llGDriveData, false, getResources().getString(R.string.con_connected)
                        , getResources().getString(R.string.con_error), getResources().getString(R.string.con_cancelled));
                closeProgressDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
