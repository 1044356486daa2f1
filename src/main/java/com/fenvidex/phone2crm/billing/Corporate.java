package com.fenvidex.phone2crm.billing;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.PaymentStatus;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONObject;

/**
 * Corporate keys, checked and issued by the vendor's licence server. Only a key that the server
 * accepts is stored.
 */
public class Corporate {
    private static final String LOG_TAG = "Corporate";
    /** Setting that holds the licence server's base URL. */
    public static final String PREFS_LICENCE_SERVER = "licenceserverurl";
    private static final String DEFAULT_LICENCE_SERVER = "https://vendor.example/corporate/crm/";

    private final IBillingResult billingResult;

    public Corporate(Context context, IBillingResult billingResult) {
        this.billingResult = billingResult;
    }

    /** Answers onCorporateResult("check_corp_key_async", the key's expiry or ""). */
    public void checkCorporateKey(String key, String email) {
        new LicenceTask("check_corp_key_async", "check_key.php?key=" + Uri.encode(key) + "&email=" + Uri.encode(email)) {
            @Override
            String accepted(JSONObject reply) throws Exception {
                String expiry = reply.getString("expired");
                PaymentStatus.setCorporateKey(key);
                return expiry;
            }
        }.execute();
    }

    /** Answers onCorporateResult("generate_demo_key_async", a trial key or ""). */
    public void generateTrialKey(String email, int days, String name, String company, String users, String source) {
        new LicenceTask("generate_demo_key_async", "demo_key.php?email=" + Uri.encode(email) + "&days=" + days
                + "&name=" + Uri.encode(name) + "&company=" + Uri.encode(company)
                + "&users=" + Uri.encode(users) + "&source=" + Uri.encode(source)) {
            @Override
            String accepted(JSONObject reply) throws Exception {
                return reply.getString("key");
            }
        }.execute();
    }

    private abstract class LicenceTask extends AsyncTask<Void, Void, String> {
        private final String method;
        private final String query;

        LicenceTask(String method, String query) {
            this.method = method;
            this.query = query;
        }

        /** The answer for a reply with status "ok". */
        abstract String accepted(JSONObject reply) throws Exception;

        @Override
        protected String doInBackground(Void... voids) {
            String server = Prefs.getPrefsPtr().getPrefsByKey(PREFS_LICENCE_SERVER);
            try {
                JSONObject reply = new JSONObject(Utils.httpGet(
                        (TextUtils.isEmpty(server) ? DEFAULT_LICENCE_SERVER : server) + query, null));
                if ("ok".equals(reply.optString("status")))
                    return accepted(reply);
                Log.e(LOG_TAG, method + " refused: " + reply.optString("message"));
            } catch (Exception e) {
                Log.e(LOG_TAG, method + " E: " + e.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            billingResult.onCorporateResult(method, result);
        }
    }
}
