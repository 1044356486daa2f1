package com.fenvidex.phone2crm;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Client of the CRM's REST API, authorised by "Authorization: Token token=<API key>". Each call
 * blocks: callers run it off the main thread.
 */
public class CrmClient {
    private static final String LOG_TAG = "CrmClient";

    /**
     * Asks the CRM for its owners. Returns {"keys":[...]} with a row for the URL and one for the
     * owners count, or "" when the CRM refuses or cannot be reached.
     */
    public String crmTestAll(Context context, String url, String userName, String password, String securityKey) {
        try {
            JSONObject reply = new JSONObject(get(url, "/api/selector/owners", securityKey));
            JSONArray owners = reply.optJSONArray("users");
            JSONArray keys = new JSONArray()
                    .put(new JSONObject().put("key", "Url").put("value", "OK").put("msg", url))
                    .put(new JSONObject().put("key", "Owners").put("value", String.valueOf(owners != null ? owners.length() : 0)));
            return new JSONObject().put("keys", keys).toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmTestAll E: " + e.getMessage());
            return "";
        }
    }

    /** Looks up the CRM contact stored for a number (a DBManager row); null when there is none. */
    public JSONArray searchObjectID(Context context, ContentValues row) throws Exception {
        if (row == null || TextUtils.isEmpty(row.getAsString(DBManager.COLUMN_OBJECT_ID)))
            return null;
        JSONObject contact = new JSONObject(get(CrmData.getCrmUrl(),
                "/api/contacts/" + Uri.encode(row.getAsString(DBManager.COLUMN_OBJECT_ID)),
                CrmData.getCrmSecurityKey())).getJSONObject("contact");
        return new JSONArray().put(toResult(contact));
    }

    /**
     * Searches the CRM contacts by mobile number. With save, the first match is stored in
     * DBManager's table so that searchObjectID finds it next time.
     */
    public JSONArray searchObjectEvent(Context context, String number, boolean save) throws Exception {
        JSONArray contacts = new JSONObject(get(CrmData.getCrmUrl(),
                "/api/lookup?q=" + Uri.encode(number) + "&f=mobile_number&entities=contact",
                CrmData.getCrmSecurityKey())).getJSONObject("contacts").getJSONArray("contacts");
        JSONArray result = new JSONArray();
        for (int i = 0; i < contacts.length(); i++)
            result.put(toResult(contacts.getJSONObject(i)));
        if (save && result.length() > 0)
            DBManager.addRowTableContacts(number, result.getJSONObject(0).getString("Id"));
        return result;
    }

    private static JSONObject toResult(JSONObject contact) throws Exception {
        return new JSONObject().put("Id", contact.getString("id")).put("Name", contact.getString("display_name"));
    }

    private static String get(String baseUrl, String path, String apiKey) throws IOException {
        return Utils.httpGet(baseUrl.replaceAll("/+$", "") + path, "Token token=" + apiKey);
    }
}
