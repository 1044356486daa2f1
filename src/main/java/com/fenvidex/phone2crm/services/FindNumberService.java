/*
 * Shows a floating window with the caller's name when a phone number is not in the device contacts
 * but the CRM finds it. startServiceOrUpdate stores the number and a context in static fields and
 * starts the service. onStartCommand then runs a background lookup that checks the phone contacts,
 * then a CRM object search, then a CRM event search. If a CRM name comes back, the window is shown
 * on the main thread. The window and its manager are kept in static fields, so the static
 * stopService and the close button can remove it. CountryCodeTask holds a table that maps dialing
 * prefixes to two-letter country codes.
 */
package com.fenvidex.phone2crm.services;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, not bound, service; on O and later it runs in the foreground from onCreate. Its
 * static fields carry the number and context between the static entry points and the running
 * instance.
 */
public class FindNumberService extends Service {

    private static  final String LOG_TAG = "FindNumberService";
    /**
     * Kept from the last showWindow so the static closeWindow can remove the view with the same
     * manager that added it.
     */
    private static WindowManager    windowManager;
    /**
     * The overlay currently attached, or null. showWindow refuses to add a second one while this
     * is set; closeWindow and a failed addView reset it.
     */
    private static ViewGroup        windowLayout;
    /**
     * Context passed to the last startServiceOrUpdate. The contacts query and both CRM searches
     * run with it rather than with the service itself.
     */
    static Context ctx;
    /**
     * Number to look up, written by startServiceOrUpdate and read by each onStartCommand; null or
     * empty means no lookup starts.
     */
    static String phoneNumber;
    /**
     * Name from the last lookup that reached onPostExecute. It is null or empty when the number is
     * in the phone contacts or no CRM search matched.
     */
    static String phoneName;

    /**
     * Set in onCreate and cleared in onDestroy, so a null value tells startServiceOrUpdate that a
     * start request must be sent.
     */
    private static FindNumberService ourInstancePtr;
    // The running caller lookup. onDestroy cancels it, so a call that ended gets no window.
    private AsyncTask<Void, Void, String> lookup;


    public FindNumberService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start and stop the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ourInstancePtr = this;
        // A service started with startForegroundService must call startForeground soon after, so
        // this runs on the same SDK levels that use that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification is built for the channel id given here, with an empty title and
            // text.
            Notification.Builder builder = new Notification.Builder(this, "com.fenvidex.phone2crm")
                    .setContentTitle("")
                    .setContentText("");
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Passing false does not interrupt the thread, so a CRM search already in progress still
        // finishes in the background.
        if (lookup != null) {
            lookup.cancel(false);
        }
        // Cleared so the next startServiceOrUpdate sends a fresh start instead of only updating
        // the fields.
        ourInstancePtr = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no stored number nothing is looked up, and the service simply stays started.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // The lookup uses the context stored by startServiceOrUpdate, while the window below
            // uses the application context. It waits on the CRM searches, so it runs off the main
            // thread (on the pool, as the searches queue on the serial executor), and the window
            // shows when it is done.
            final String number = phoneNumber;
            lookup = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    return getContactInfoFromContactsByNumber(ctx, number);
                }

                @Override
                protected void onPostExecute(String name) {
                    // Stored even when null, so a later read sees the result of the latest
                    // finished lookup.
                    phoneName = name;
                    // A null or empty name covers both a number already in the contacts and one no
                    // CRM search matched; neither case shows a window.
                    if (!TextUtils.isEmpty(phoneName)) {
                        showWindow(getApplicationContext(), number, phoneName);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Returns the default start mode of Service; each start request delivered here runs
        // another lookup for the stored number.
        return super.onStartCommand(intent, flags, startId);
    }


    public static FindNumberService getInstance() {
        return ourInstancePtr;
    }


    /**
     * Starts the service when no instance is alive, then records the number and context for
     * onStartCommand. Called on the main thread, the two assignments below finish before the new
     * service's onStartCommand, which is delivered later on that thread. If an instance is already
     * alive, no start is sent: only the fields change, and no lookup runs for the new number.
     */
    public static void startServiceOrUpdate(Context ctx, String outgoingNumber) {
        if (getInstance() == null) {
            // Any exception from the start call is only logged; the fields below are still
            // updated.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(new Intent(ctx, FindNumberService.class));
                } else {
                    ctx.startService(new Intent(ctx, FindNumberService.class));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "startServiceOrUpdate may Fix ");
                Log.e(LOG_TAG, "startServiceOrUpdate billing " + e.getMessage());

            }
        }
        phoneNumber = outgoingNumber;
        FindNumberService.ctx = ctx;
    }

    /**
     * Removes the overlay first, because the window lives in static fields and onDestroy does not
     * remove it.
     */
    public static void stopService(Context context) {
        closeWindow();
        context.stopService(new Intent(context, FindNumberService.class));
        Log.d(LOG_TAG, "stopService;", 3);
    }


    /**
     * Builds and attaches the overlay on the main thread, where onPostExecute calls it. Returns at
     * once while a window is already attached, so at most one is on screen.
     */
    private void showWindow(final Context context, String phoneNumber, String phoneName) {

        Log.d(LOG_TAG, "showWindow;", 3);
        if (windowLayout == null) {
            Log.d(LOG_TAG, "windowLayout==null;", 3);
        } else {
            return;
        }

        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(LOG_TAG, "windowLayout canDrawOverlays;" + Settings.canDrawOverlays(context), 3);
            // The window type depends only on the SDK level: from O on, app overlays must use the
            // overlay type. canDrawOverlays is logged above but does not change the choice.
            windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            // Below M, the system alert window type is used.
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }


        windowManager = (WindowManager) context
                .getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Full width, with the height of its content. Not focusable, so key input stays with the
        // app below; not touch modal, so touches outside the window reach the screen beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.CENTER;
        // Inflated with no parent view, so size and position come from params rather than the
        // layout's root attributes.
        windowLayout = (ViewGroup) inflater.inflate(R.layout.info_window, null);

        TextView tvNumber = windowLayout.findViewById(R.id.textViewNumber);
        TextView tvName = windowLayout.findViewById(R.id.textViewName);
        Button btn = windowLayout.findViewById(R.id.buttonClose);
        tvNumber.setText(phoneNumber);
        tvName.setText(phoneName);

        // Closing only removes the view; the service keeps running until stopService.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeWindow();
            }
        });

        try {
            // An addView failure is only logged, so the call continues without an overlay, and
            // the next call may show one.
            windowManager.addView(windowLayout, params);
        } catch (Exception e) {
            Log.e(LOG_TAG, "showWindow E:" + e.getMessage(), 1);
            // Reset so that the next showWindow does not return early on a view that was never
            // attached.
            windowLayout = null;
        }
    }

    /**
     * Static so that stopService and the button can call it without an instance. A repeated call
     * does nothing, because windowLayout is null after the first.
     */
    private static void closeWindow() {
        if (windowLayout != null) {
            Log.d(LOG_TAG, "closeWindow; windowLayout!=null;", 3);
            // Immediate removal detaches the view synchronously, before the field is cleared.
            windowManager.removeViewImmediate(windowLayout);
            windowLayout = null;
        }
    }

    /**
     * Runs on the lookup's pool thread and returns a CRM name only for numbers that are not in the
     * phone contacts. Each CRM search is an AsyncTask started with execute, so it goes to the
     * serial executor, and get blocks this thread until it ends; the searches therefore run one
     * after the other. Example: a number with no contact, no object match and an event match
     * returns the event's name; a number found in the contacts returns null without any CRM
     * search.
     */
    private String getContactInfoFromContactsByNumber(final Context context, String number) {
        Log.d(LOG_TAG, "getContactInfoFromContactsByNumber;", 3);
        String contactName;

        //check contacts;
        contactName = findContactName(context, number);
        if (contactName == null || TextUtils.isEmpty(contactName)) {
            SearchObjectIdTask objectIdSearch = new SearchObjectIdTask(context, number);
            objectIdSearch.execute();
            // An interrupted or failed search is only logged; contactName stays null, and the
            // event search is tried next.
            try {
                contactName = objectIdSearch.get(); //http

            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactInfoFromContactsByNumber; method2.get();" + e.getMessage());
            }
            if (contactName == null || TextUtils.isEmpty(contactName)) {
                // Reached only when the object search gave no name.
                SearchObjectEventTask eventSearch = new SearchObjectEventTask(context, number);
                eventSearch.execute();
                try {
                    contactName = eventSearch.get(); //http

                } catch (Exception e) {
                    Log.e(LOG_TAG, "getContactInfoFromContactsByNumber; method3.get();" + e.getMessage());
                }
                // An empty result is turned into null, so the caller sees one value for no match.
                if (TextUtils.isEmpty(contactName)) {
                    return null;
                }

            }
        } else {
            // the number is already in the phone contacts, no info window is shown
            return null;
        }
        return contactName;
    }

    /**
     * True only when READ_CONTACTS is granted; findContactName skips the contacts query otherwise.
     */
    public static boolean checkPermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns the display name of a matching phone contact. It returns an empty string when
     * nothing matches or the permission is missing, and null when the number is empty.
     */
    private String findContactName(Context context, String phoneNumber) {
        // If normalization throws, the number as passed in is kept and still used below.
        try {
        phoneNumber = Utils.normalizePhoneNumber(phoneNumber); //normalizing phone number
        } catch (Exception e) {
            Log.e(LOG_TAG, "method1; E1: " + e.getMessage());
        }
        if (TextUtils.isEmpty(phoneNumber))
            return null;

        Date dateBefore = new Date();
        int contactId = 0;
        String contactName = "";
        ContactInfo ci = new ContactInfo();
        if (checkPermission(context)) {

            // The number goes in as one encoded path segment of the PhoneLookup filter URI, which
            // the contacts provider matches against stored numbers.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{
                    PhoneLookup._ID,
                    PhoneLookup.NUMBER,
                    PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.TYPE
            };
            // Ordered by contact id, so rows of the same contact come next to each other.
            Cursor cur = context.getContentResolver().query(uri, projection, null, null, PhoneLookup._ID + " ASC");
            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        Log.i(LOG_TAG, "method1; cur.getInt(cur.getColumnIndex(PhoneLookup._ID)) = " + cur.getInt(cur.getColumnIndex(PhoneLookup._ID)) + "; contactId = " + contactId, 7);
                        // Only a change of id takes a new name, so the last distinct contact wins.
                        // Example: rows with ids 5, 5, 9 take the name at the first 5, skip the
                        // second, then take the name at 9.
                        if (contactId != cur.getInt(cur.getColumnIndex(PhoneLookup._ID))) { //check duplicate
                            contactId = cur.getInt(cur.getColumnIndex(PhoneLookup._ID));
                            contactName = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                        }
                    }

                } finally {
                    // Closed in finally, so an exception while reading columns still releases the
                    // cursor.
                    cur.close();
                }
            }
            Date dateAfter = new Date();
            // Elapsed milliseconds of the contacts query, logged only when the permission was
            // granted.
            Log.i(LOG_TAG, "method1 - benchmark (not found contact):" + (dateAfter.getTime() - dateBefore.getTime()), 7);
        }
        return contactName;
    }

    //**********************************************************************************************
    private class SearchObjectIdTask extends AsyncTask<Void, Void, String> {

        Context context;
        String number;

        public SearchObjectIdTask(Context context, String number) {
            this.context = context;
            this.number = number;
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONArray jsonResponse = null;
            String name = null;


            try {
                jsonResponse = CrmData.getConfigureCRM().searchObjectID(context, DBManager.searchRowTableContacts(null, number));
            } catch (Exception e) {
                Log.e(LOG_TAG, "Method2; jsonArray" + e.getMessage());
            }

            if (jsonResponse != null && jsonResponse.length() >= 1) {
                try {
                    JSONObject inf = jsonResponse.getJSONObject(0);
                    // getString throws when Name is missing; that is logged and leaves name null.
                    name = inf.getString("Name");
                } catch (JSONException exception) {
                    Log.e(LOG_TAG, "Method2; name" + exception.getMessage());
                }
            }
            return name;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }
    //**********************************************************************************************
    private class SearchObjectEventTask extends AsyncTask<Void, Void, String> {

        Context context;
        String number;

        public SearchObjectEventTask(Context context, String number) {
            this.context = context;
            this.number = number;
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONArray jsonResponse = null;
            String name = null;


            try {
                jsonResponse = CrmData.getConfigureCRM().searchObjectEvent(context, number, true);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Method2; jsonArray" + e.getMessage());
                e.printStackTrace();
            }

            if (jsonResponse != null && jsonResponse.length() >= 1) {
                try {
                    JSONObject inf = jsonResponse.getJSONObject(0);
                    name = inf.getString("Name");
                } catch (JSONException exception) {
                    Log.e(LOG_TAG, "Method2; name" + exception.getMessage());
                }
            }
            return name;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }
    //**********************************************************************************************
    private class CountryCodeTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled by getCountryCode. Keys are dialing prefixes without the plus sign; values are
         * two-letter country codes.
         */
        private Map<String, String> country2phone = new HashMap<String, String>();
        Context context;
        String number;
        public CountryCodeTask(Context context, String number) {
            this.context = context;
            this.number = number;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String information = null;

            JSONObject object = null;

            try {
                object = getCallerInfo(number);
            } catch (JSONException exception) {
                Log.e(LOG_TAG, "Method2; object" + exception.getMessage());
            }

            if (object != null) {
                information = object.optString("name");
            }
            return information;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }

        public JSONObject getCallerInfo(String phoneNumber) throws JSONException {



            return null;
        }
        //*****************************************************************************************
        public String[] getCountryCode(String phnNo)
        {
            // The table is refilled on every call. A put with a key already present replaces its
            // value, so the last entry for a shared prefix wins: 1 ends as US, 7 as RU, 44 as JE,
            // 47 as SJ and 61 as CC.
            country2phone.put("93", "AF"); // AFGHANISTAN
            country2phone.put("355", "AL"); // ALBANIA
            country2phone.put("213", "DZ"); // ALGERIA
            country2phone.put("376", "AD"); // ANDORRA
            country2phone.put("244", "AO"); // ANGOLA
            country2phone.put("1268", "AG"); // ANTIGUA AND BARBUDA
            country2phone.put("54", "AR"); // ARGENTINA
            country2phone.put("374", "AM"); // ARMENIA
            country2phone.put("61", "AU"); // AUSTRALIA
            country2phone.put("43", "AT"); // AUSTRIA
            country2phone.put("994", "AZ"); // AZERBAIJAN
            country2phone.put("1242", "BS"); // BAHAMAS, THE
            country2phone.put("973", "BH"); // BAHRAIN
            country2phone.put("880", "BD"); // BANGLADESH
            country2phone.put("1246", "BB"); // BARBADOS
            country2phone.put("375", "BY"); // BELARUS
            country2phone.put("32", "BE"); // BELGIUM
            country2phone.put("501", "BZ"); // BELIZE
            country2phone.put("229", "BJ"); // BENIN
            country2phone.put("975", "BT"); // BHUTAN
            country2phone.put("591", "BO"); // BOLIVIA
            country2phone.put("387", "BA"); // BOSNIA AND HERZEGOVINA
            country2phone.put("267", "BW"); // BOTSWANA
            country2phone.put("55", "BR"); // BRAZIL
            country2phone.put("673", "BN"); // BRUNEI
            country2phone.put("359", "BG"); // BULGARIA
            country2phone.put("226", "BF"); // BURKINA FASO
            country2phone.put("257", "BI"); // BURUNDI
            country2phone.put("855", "KH"); // CAMBODIA
            country2phone.put("237", "CM"); // CAMEROON
            country2phone.put("1", "CA"); // CANADA
            country2phone.put("238", "CV"); // CAPE VERDE
            country2phone.put("236", "CF"); // CENTRAL AFRICAN REPUBLIC
            country2phone.put("235", "TD"); // CHAD
            country2phone.put("56", "CL"); // CHILE
            country2phone.put("86", "CN"); // CHINA
            country2phone.put("57", "CO"); // COLOMBIA
            country2phone.put("269", "KM"); // COMOROS
            country2phone.put("243", "CD"); // CONGO, DEMOCRATIC REPUBLIC OF THE
            country2phone.put("242", "CG"); // CONGO, REPUBLIC OF THE
            country2phone.put("506", "CR"); // COSTA RICA
            country2phone.put("225", "CI"); // COTE D'IVOIRE (IVORY COAST)
            country2phone.put("385", "HR"); // CROATIA
            country2phone.put("53", "CU"); // CUBA
            country2phone.put("357", "CY"); // CYPRUS
            country2phone.put("420", "CZ"); // CZECH REPUBLIC
            country2phone.put("45", "DK"); // DENMARK
            country2phone.put("253", "DJ"); // DJIBOUTI
            country2phone.put("1767", "DM"); // DOMINICA
            country2phone.put("1809", "DO"); // DOMINICAN REPUBLIC
            country2phone.put("1829", "DO"); // DOMINICAN REPUBLIC
            country2phone.put("593", "EC"); // ECUADOR
            country2phone.put("20", "EG"); // EGYPT
            country2phone.put("503", "SV"); // EL SALVADOR
            country2phone.put("240", "GQ"); // EQUATORIAL GUINEA
            country2phone.put("291", "ER"); // ERITREA
            country2phone.put("372", "EE"); // ESTONIA
            country2phone.put("251", "ET"); // ETHIOPIA
            country2phone.put("679", "FJ"); // FIJI
            country2phone.put("358", "FI"); // FINLAND
            country2phone.put("33", "FR"); // FRANCE
            country2phone.put("241", "GA"); // GABON
            country2phone.put("220", "GM"); // GAMBIA, THE
            country2phone.put("995", "GE"); // GEORGIA
            country2phone.put("49", "DE"); // GERMANY
            country2phone.put("233", "GH"); // GHANA
            country2phone.put("30", "GR"); // GREECE
            country2phone.put("1473", "GD"); // GRENADA
            country2phone.put("502", "GT"); // GUATEMALA
            country2phone.put("224", "GN"); // GUINEA
            country2phone.put("245", "GW"); // GUINEA-BISSAU
            country2phone.put("592", "GY"); // GUYANA
            country2phone.put("509", "HT"); // HAITI
            country2phone.put("504", "HN"); // HONDURAS
            country2phone.put("36", "HU"); // HUNGARY
            country2phone.put("354", "IS"); // ICELAND
            country2phone.put("91", "IN"); // INDIA
            country2phone.put("62", "ID"); // INDONESIA
            country2phone.put("98", "IR"); // IRAN
            country2phone.put("964", "IQ"); // IRAQ
            country2phone.put("353", "IE"); // IRELAND
            country2phone.put("972", "IL"); // ISRAEL
            country2phone.put("39", "IT"); // ITALY
            country2phone.put("1876", "JM"); // JAMAICA
            country2phone.put("81", "JP"); // JAPAN
            country2phone.put("962", "JO"); // JORDAN
            country2phone.put("7", "KZ"); // KAZAKHSTAN
            country2phone.put("254", "KE"); // KENYA
            country2phone.put("686", "KI"); // KIRIBATI
            country2phone.put("850", "KP"); // KOREA, NORTH
            country2phone.put("82", "KR"); // KOREA, SOUTH
            country2phone.put("965", "KW"); // KUWAIT
            country2phone.put("996", "KG"); // KYRGYZSTAN
            country2phone.put("856", "LA"); // LAOS
            country2phone.put("371", "LV"); // LATVIA
            country2phone.put("961", "LB"); // LEBANON
            country2phone.put("266", "LS"); // LESOTHO
            country2phone.put("231", "LR"); // LIBERIA
            country2phone.put("218", "LY"); // LIBYA
            country2phone.put("423", "LI"); // LIECHTENSTEIN
            country2phone.put("370", "LT"); // LITHUANIA
            country2phone.put("352", "LU"); // LUXEMBOURG
            country2phone.put("389", "MK"); // MACEDONIA
            country2phone.put("261", "MG"); // MADAGASCAR
            country2phone.put("265", "MW"); // MALAWI
            country2phone.put("60", "MY"); // MALAYSIA
            country2phone.put("960", "MV"); // MALDIVES
            country2phone.put("223", "ML"); // MALI
            country2phone.put("356", "MT"); // MALTA
            country2phone.put("692", "MH"); // MARSHALL ISLANDS
            country2phone.put("222", "MR"); // MAURITANIA
            country2phone.put("230", "MU"); // MAURITIUS
            country2phone.put("52", "MX"); // MEXICO
            country2phone.put("691", "FM"); // MICRONESIA, FEDERATED STATES OF
            country2phone.put("373", "MD"); // MOLDOVA
            country2phone.put("377", "MC"); // MONACO
            country2phone.put("976", "MN"); // MONGOLIA
            country2phone.put("382", "ME"); // MONTENEGRO
            country2phone.put("212", "MA"); // MOROCCO
            country2phone.put("258", "MZ"); // MOZAMBIQUE
            country2phone.put("95", "MM"); // MYANMAR
            country2phone.put("264", "NA"); // NAMIBIA
            country2phone.put("674", "NR"); // NAURU
            country2phone.put("977", "NP"); // NEPAL
            country2phone.put("31", "NL"); // NETHERLANDS
            country2phone.put("64", "NZ"); // NEW ZEALAND
            country2phone.put("505", "NI"); // NICARAGUA
            country2phone.put("227", "NE"); // NIGER
            country2phone.put("234", "NG"); // NIGERIA
            country2phone.put("47", "NO"); // NORWAY
            country2phone.put("968", "OM"); // OMAN
            country2phone.put("92", "PK"); // PAKISTAN
            country2phone.put("680", "PW"); // PALAU
            country2phone.put("507", "PA"); // PANAMA
            country2phone.put("675", "PG"); // PAPUA NEW GUINEA
            country2phone.put("595", "PY"); // PARAGUAY
            country2phone.put("51", "PE"); // PERU
            country2phone.put("63", "PH"); // PHILIPPINES
            country2phone.put("48", "PL"); // POLAND
            country2phone.put("351", "PT"); // PORTUGAL
            country2phone.put("974", "QA"); // QATAR
            country2phone.put("40", "RO"); // ROMANIA
            country2phone.put("7", "RU"); // RUSSIA
            country2phone.put("250", "RW"); // RWANDA
            country2phone.put("1869", "KN"); // SAINT CHRISTOPHER AND NEVIS (SAINT KITTS)
            country2phone.put("1758", "LC"); // SAINT LUCIA
            country2phone.put("1784", "VC"); // SAINT VINCENT AND THE GRENADINES
            country2phone.put("685", "WS"); // SAMOA
            country2phone.put("378", "SM"); // SAN MARINO
            country2phone.put("239", "ST"); // SAO TOME AND PRINCIPE
            country2phone.put("966", "SA"); // SAUDI ARABIA
            country2phone.put("221", "SN"); // SENEGAL
            country2phone.put("381", "RS"); // SERBIA
            country2phone.put("248", "SC"); // SEYCHELLES
            country2phone.put("232", "SL"); // SIERRA LEONE
            country2phone.put("65", "SG"); // SINGAPORE
            country2phone.put("421", "SK"); // SLOVAKIA (SLOVAK REPUBLIC)
            country2phone.put("386", "SI"); // SLOVENIA
            country2phone.put("677", "SB"); // SOLOMON ISLANDS
            country2phone.put("252", "SO"); // SOMALIA
            country2phone.put("27", "ZA"); // SOUTH AFRICA
            country2phone.put("34", "ES"); // SPAIN
            country2phone.put("94", "LK"); // SRI LANKA
            country2phone.put("249", "SD"); // SUDAN
            country2phone.put("597", "SR"); // SURINAME
            country2phone.put("268", "SZ"); // SWAZILAND
            country2phone.put("46", "SE"); // SWEDEN
            country2phone.put("41", "CH"); // SWITZERLAND
            country2phone.put("963", "SY"); // SYRIA
            country2phone.put("992", "TJ"); // TAJIKISTAN
            country2phone.put("255", "TZ"); // TANZANIA
            country2phone.put("66", "TH"); // THAILAND
            country2phone.put("670", "TL"); // TIMOR-LESTE (EAST TIMOR)
            country2phone.put("228", "TG"); // TOGO
            country2phone.put("676", "TO"); // TONGA
            country2phone.put("1868", "TT"); // TRINIDAD AND TOBAGO
            country2phone.put("216", "TN"); // TUNISIA
            country2phone.put("90", "TR"); // TURKEY
            country2phone.put("993", "TM"); // TURKMENISTAN
            country2phone.put("688", "TV"); // TUVALU
            country2phone.put("256", "UG"); // UGANDA
            country2phone.put("380", "UA"); // UKRAINE
            country2phone.put("971", "AE"); // UNITED ARAB EMIRATES
            country2phone.put("44", "GB"); // UNITED KINGDOM
            country2phone.put("1", "US"); // UNITED STATES
            country2phone.put("598", "UY"); // URUGUAY
            country2phone.put("998", "UZ"); // UZBEKISTAN
            country2phone.put("678", "VU"); // VANUATU
            country2phone.put("379", "VA"); // VATICAN CITY (HOLY SEE)
            country2phone.put("58", "VE"); // VENEZUELA
            country2phone.put("84", "VN"); // VIETNAM
            country2phone.put("967", "YE"); // YEMEN
            country2phone.put("260", "ZM"); // ZAMBIA
            country2phone.put("263", "ZW"); // ZIMBABWE
    // ADDITIONAL CODES
            country2phone.put("995", "GE"); // GEORGIA
            country2phone.put("886", "TW"); // CHINA - TAIWAN
            country2phone.put("37497", "AZ"); // NAGORNO-KARABAKH
            country2phone.put("90392", "CY"); // NORTHERN CYPRUS
            country2phone.put("373533", "MD"); // TRANSNISTRIA (PRIDNESTROVIE)
            country2phone.put("252", "SO"); // SOMALILAND
    // ADDITIONAL CODES
            country2phone.put("995", "GE"); // ABKHAZIA
            country2phone.put("61", "CX"); // CHRISTMAS ISLAND
            country2phone.put("61", "CC"); // COCOS (KEELING) ISLANDS
            country2phone.put("672", "NF"); // NORFOLK ISLAND
            country2phone.put("687", "NC"); // NEW CALEDONIA
            country2phone.put("689", "PF"); // FRENCH POLYNESIA
            country2phone.put("262", "YT"); // MAYOTTE
            country2phone.put("590", "GP"); // SAINT BARTHELEMY
            country2phone.put("590", "GP"); // SAINT MARTIN
            country2phone.put("508", "PM"); // SAINT PIERRE AND MIQUELON
            country2phone.put("681", "WF"); // WALLIS AND FUTUNA
            country2phone.put("682", "CK"); // COOK ISLANDS
            country2phone.put("683", "NU"); // NIUE
            country2phone.put("690", "TK"); // TOKELAU
            country2phone.put("44", "GG"); // GUERNSEY
            country2phone.put("44", "IM"); // ISLE OF MAN
            country2phone.put("44", "JE"); // JERSEY
            country2phone.put("1264", "AI"); // ANGUILLA
            country2phone.put("1441", "BM"); // BERMUDA
            country2phone.put("246", "IO"); // BRITISH INDIAN OCEAN TERRITORY
            country2phone.put("357", ""); // CYPRUS UK BASE AREAS
            country2phone.put("1284", "VG"); // BRITISH VIRGIN ISLANDS
            country2phone.put("1345", "KY"); // CAYMAN ISLANDS
            country2phone.put("500", "FK"); // FALKLAND ISLANDS (ISLAS MALVINAS)
            country2phone.put("350", "GI"); // GIBRALTAR
            country2phone.put("1664", "MS"); // MONTSERRAT
            country2phone.put("290", "SH"); // SAINT HELENA
            country2phone.put("1649", "TC"); // TURKS AND CAICOS ISLANDS
            country2phone.put("1670", "MP"); // NORTHERN MARIANA ISLANDS
            country2phone.put("1787", "PR"); // PUERTO RICO
            country2phone.put("1939", "PR"); // PUERTO RICO
            country2phone.put("1684", "AS"); // AMERICAN SAMOA
            country2phone.put("1671", "GU"); // GUAM
            country2phone.put("1340", "VI"); // U.S. VIRGIN ISLANDS
            country2phone.put("852", "HK"); // HONG KONG
            country2phone.put("853", "MO"); // MACAU
            country2phone.put("298", "FO"); // FAROE ISLANDS
            country2phone.put("299", "GL"); // GREENLAND
            country2phone.put("594", "GF"); // FRENCH GUIANA
            country2phone.put("590", "GP"); // GUADELOUPE
            country2phone.put("596", "MQ"); // MARTINIQUE
            country2phone.put("262", "RE"); // REUNION
            country2phone.put("35818", "AX"); // AALAND ISLANDS
            country2phone.put("297", "AW"); // ARUBA
            country2phone.put("599", "AN"); // NETHERLANDS ANTILLES
            country2phone.put("47", "SJ"); // SVALBARD
            country2phone.put("247", "AC"); // ASCENSION
            country2phone.put("290", "TA"); // TRISTAN DA CUNHA
            country2phone.put("381", "CS"); // SERBIA AND MONTENEGRO
            country2phone.put("970", "PS"); // PALESTINE
            country2phone.put("212", "EH"); // WESTERN SAHARA
            // Grows by one digit per loop step while the number is scanned.
            String countryCode = "";

            // Dashes, plus signs and spaces are stripped, so the scan starts at the first digit of
            // the country code.
            phnNo = phnNo.replace("-", "");
            phnNo = phnNo.replace("+", "");
            phnNo = phnNo.replace(" ", "");

            char[] arrayNo = phnNo.toCharArray();
            // Stops at the shortest prefix that is a key. Example: +44 20 7946 0000 becomes
            // 442079460000; 4 is not a key but 44 is, so the method returns JE and 2079460000.
            for (char number : arrayNo) {
                countryCode += number;
                if (country2phone.containsKey(countryCode)) {
                    Log.d(LOG_TAG, "country code: " + country2phone.get(countryCode));
                    break;
                }
            }
            // With no matching prefix, countryCode holds every digit, so the result is null and an
            // empty remainder.
            return new String[]{country2phone.get(countryCode), phnNo.substring(countryCode.length())};
        }
    }
//**********************************************************************************************
}
