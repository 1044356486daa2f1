/*
 * Shows the device call log in four pager tabs: all calls, outgoing, incoming and missed. init
 * reads the highest-id call-log rows through getCalls, fills in names from contacts and, when
 * Constants.USE_PHOTO is set, photo URIs, puts each row in the all-list plus one type list, and
 * groups every list under a today, yesterday or date label into a CallsList. setupViewPager then
 * hands each CallsList, the call total and the tab index to its own CallHistoryBaseFragment page,
 * and setupTabIcons sets the tab icons in that same order. A broadcast with
 * BROADCAST_ACTION_NEED_REFRESH reruns init, which is held back by a 3000 ms window. Static fields
 * expose the latest instance, the call total and the query limit to other classes.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallHistoryFragment extends BaseFragment {

    /**
     * A broadcast with this action, sent to the context the receiver was registered on, reruns
     * init while the view exists.
     */
    public static final String BROADCAST_ACTION_NEED_REFRESH = "com.magneticonemobileworks.ct.need.refresh"; //refresh call history
    private static final String LOG_TAG = "CallHistoryFragment";
    /**
     * Row limit of the last getCalls query, where an orderValue of 0 becomes 50; getCalls compares
     * the previous value with the call count to skip a reload.
     */
    static int staticOrderVal = 0;
    /**
     * Set to true by init on API 23 and later and never reset in this code.
     */
    static boolean bVerBuildOver22 = false;
    /**
     * The fragment most recently created; getInstance returns it, or null before any onCreate.
     */
    private static CallHistoryFragment instance = null;
    /**
     * Time in ms of the last load that passed the init check; 0 lets the next init run at once.
     */
    private long loadedList = 0;
    private static final int TIME_DELAY = 3000; //min delay reload list
    /**
     * Number of call-log rows from getCallsCount or, when that is 0, the highest call id read by
     * getCalls; each page gets it as maxclky.
     */
    private static int max = 0;
    /**
     * These three are reset by each init and carried from row to row in getCalls to decide when
     * names are looked up in contacts.
     */
    boolean cachedNameEmpty = true;
    boolean noCachedNameYet = true;
    int unnamedCount = 0;
    private View myView;
    /**
     * Per-load cache of contact lookups keyed by phone number, where the value "no" marks a number
     * with no contact.
     */
    private HashMap<String, String> contactNames;
    private TabLayout tabs;
    private ViewPager pager;
    private FragmentActivity myContext;
    private BroadcastReceiver br = null;
    /**
     * getCalls writes into the callListHistories of these four, and setupViewPager passes these
     * same objects to the pages, so init creates them before both.
     */
    private CallsList callList;
    private CallsList callListIn;
    private CallsList callListOut;
    private CallsList callListMiss;
    private Map<String, String> mapUri = new HashMap<>(); //phone number - uri
    /**
     * Rows of the last query for all, outgoing, incoming and missed calls; each item is in the
     * all-list and in exactly one type list.
     */
    private ArrayList<ContactListInfo> arrayOfUsers = null;
    private ArrayList<ContactListInfo> arrayOfUsersOut = null;
    private ArrayList<ContactListInfo> arrayOfUsersIn = null;
    private ArrayList<ContactListInfo> arrayOfUsersMiss = null;
    //groups
    private boolean isCreateView = true;
    /**
     * Parallel lists rebuilt by each getCallListHistory call: mGroupNames.get(i) is the label of
     * mGroupsArray.get(i).
     */
    private ArrayList<ArrayList<ContactListInfo>> mGroupsArray = null;
    private ArrayList<String> mGroupNames = null;

    public static CallHistoryFragment newInstance() {
        return new CallHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.activity_call_history, container, false);
        tabs = myView.findViewById(R.id.tabs);
        pager = myView.findViewById(R.id.pager);
        myContext = getActivity();

        // init reads tabs, pager and myContext, so it runs after they are set; the receiver
        // registered next calls init again on each refresh broadcast and is removed in
        // onDestroyView.
        init(myView);
        registerRefreshAdapter();
        return myView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment replaces the static instance, and nothing here clears it, so
        // getInstance keeps returning the latest one even after it is destroyed.
        instance = this;
    }

    public static CallHistoryFragment getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreateView = false;
    }

    /**
     * max is static, so this is the total from the most recent getCalls of any instance.
     */
    public static int getCallsTotal() {
        return max;
    }

    public static int getOrderCallsValue() {
        return staticOrderVal;
    }

    private void init(View view) {
        Log.hd(LOG_TAG, "init");

        // The timestamp belongs to this fragment, so a new screen always loads: a second init of
        // the same fragment within 3000 ms, e.g. from the refresh broadcast, returns before
        // touching the lists or the pager. getCallsCount sets loadedList back to 0 on failure so
        // the next init is not held back.
        if (loadedList + TIME_DELAY > System.currentTimeMillis()) {
            Log.hd(LOG_TAG, "init break");
            return;
        }

        loadedList = System.currentTimeMillis();

        // setTitle goes through getActivity, so init needs an attached fragment even when the
        // receiver calls it.
        getActivity().setTitle(myContext.getString(R.string.call_history));

        // The name cache and the three lookup flags start over on each load, so contacts changed
        // since the last load are looked up again.
        contactNames = new HashMap<>();
        cachedNameEmpty = true;
        noCachedNameYet = true;
        unnamedCount = 0;

        // The lists are read again, so getCalls must not keep the ones of the last load.
        arrayOfUsers = null;
        callList = new CallsList(null);
        callListIn = new CallsList(null);
        callListOut = new CallsList(null);
        callListMiss = new CallsList(null);

        // On API 23 and later the call log is read only with READ_CALL_LOG granted; otherwise
        // getCalls is skipped, arrayOfUsers stays null and onResume tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bVerBuildOver22 = true;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                getCalls(0);
            }
        } else {
            getCalls(0);
        }

        // The pager is rebuilt on every load that passes the time check, with fresh pages holding
        // the new lists.
        setupViewPager(pager);
        tabs.setupWithViewPager(pager);
        setupTabIcons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getCalls assigns arrayOfUsers before its own permission check, so this reload does not
        // repeat on later resumes until init clears the list again.
        if (arrayOfUsers == null) {
            Log.hd(LOG_TAG, "onResume arrayOfUsers == null: " + (arrayOfUsers == null));
            getCalls(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.hd(LOG_TAG, "onDestroy");
    }

    @Override
    public void onStop() {
        Log.hd(LOG_TAG, "onStop");
        super.onStop();
    }

    private void setupTabIcons() {
        int[] tabIcons = {
                R.drawable.ic_call,
                R.drawable.ic_call_out,
                R.drawable.ic_call_in,
                R.drawable.ic_call_missed
        };
        try {
            int size = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // Example: a 1080 px wide display gives headerMargin 270, so tab 1 gets 135 px of
            // right padding and tab 2 gets 135 px of left padding; any exception here is only
            // logged and the icons are still set.
            int headerMargin = size / 4;

            tabs.getTabAt(1).view.setPadding(0, 0, headerMargin / 2, 0);
            tabs.getTabAt(2).view.setPadding(headerMargin / 2, 0, 0, 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setupTabIcons: " + e.getMessage());
        }

        // Icons follow the page order from setupViewPager: all, outgoing, incoming, missed;
        // getTabAt(3) needs the four tabs that tabs.setupWithViewPager created in init.
        tabs.getTabAt(0).setIcon(tabIcons[0]);
        tabs.getTabAt(1).setIcon(tabIcons[1]);
        tabs.getTabAt(2).setIcon(tabIcons[2]);
        tabs.getTabAt(3).setIcon(tabIcons[3]);
    }

    public void setupViewPager(ViewPager viewPager) {
        // Pages go to the child fragment manager, so they are managed as fragments nested in this
        // one.
        MyAdapter adapter = new MyAdapter(getChildFragmentManager());

        // Every page gets the same keys: list is its CallsList, maxclky the value of max right
        // now, and taborder its index from 0 to 3, which matches the icon order in setupTabIcons.
        Fragment fragmentAll = new CallHistoryBaseFragment();
        Bundle bundle0 = new Bundle();
        bundle0.putParcelable("list", callList);
        bundle0.putInt("maxclky", max);
        bundle0.putInt("taborder", 0);
        fragmentAll.setArguments(bundle0);

        Fragment fragmentOut = new CallHistoryBaseFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putParcelable("list", callListOut);
        bundle1.putInt("maxclky", max);
        bundle1.putInt("taborder", 1);
        fragmentOut.setArguments(bundle1);

        Fragment fragmentIn = new CallHistoryBaseFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putParcelable("list", callListIn);
        bundle2.putInt("maxclky", max);
        bundle2.putInt("taborder", 2);
        fragmentIn.setArguments(bundle2);

        Fragment fragmentMiss = new CallHistoryBaseFragment();
        Bundle bundle3 = new Bundle();
        bundle3.putParcelable("list", callListMiss);
        bundle3.putInt("maxclky", max);
        bundle3.putInt("taborder", 3);
        fragmentMiss.setArguments(bundle3);

        // The order of the addFragment calls sets the order of the pages and so of the tabs.
        adapter.addFragment(fragmentAll);
        adapter.addFragment(fragmentOut);
        adapter.addFragment(fragmentIn);
        adapter.addFragment(fragmentMiss);
        viewPager.setAdapter(adapter);
        // Since getItemPosition returns POSITION_NONE, this call makes the pager drop and rebuild
        // every page.
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves the pages built by setupViewPager in the order they were added.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        Fragment fragment;

        MyAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // position runs from 0 to 3, so the list must hold four pages, because getCount always
            // reports 4.
            return mFragmentList.get(position);
        }

        private void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles, so the tabs show only the icons from setupTabIcons.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged recreates all pages instead of
            // keeping old ones with stale lists.
            return POSITION_NONE;
        }
    }


    /**
     * The receiver is registered with no handler, so onReceive, and with it init and every query
     * init makes, runs on the main thread.
     */
    private void registerRefreshAdapter() { //for refresh call adapter
        try {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context con, Intent intent) {
                    Log.he(LOG_TAG, "onReceive refresh");
                    // init does not use its argument, so null is passed.
                    init(null);
                }
            };
            IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION_NEED_REFRESH);
            getContext().registerReceiver(br, intentFilter);
        } catch (Exception e) {
            Log.e(LOG_TAG, "registerRefreshAdapter E: " + e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.hd(LOG_TAG, "onDestroyView");
        if (br != null) {
            // Paired with the registration in onCreateView, so the receiver stops calling init
            // once the view is gone.
            getContext().unregisterReceiver(br);
        }
    }

    /**
     * Counts every call-log row and returns 0 on any failure, including a null cursor or a denied
     * permission.
     */
    private int getCallsCount() {
        int count = 0;
        try {
            Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (cursor.moveToLast()) {
                // getPosition is zero-based, so the last row's index plus one is the number of calls.
                count = cursor.getPosition() + 1;

            }
            cursor.close();

            // When there are calls but the service's call observer is not live, the service is
            // stopped and restarted on API 23 and later.
            Phone2CrmService callPhone2CrmService = Phone2CrmService.getInstance();
            if (count > 0 && callPhone2CrmService != null && !callPhone2CrmService.isCallObserverLive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.he(LOG_TAG, "getCallsCount stop & req service");
                    Phone2CrmService.stopAndRestart(getActivity());
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e(LOG_TAG, "getCallsCount E: " + msg);

            // A permission-denial message also clears the call observer of the running service.
            if (!TextUtils.isEmpty(msg) && msg.contains("Permission Denial")) {
                if (Phone2CrmService.getInstance() != null) {
                    Phone2CrmService.getInstance().clearCallObserver();
                }
            }

            loadedList = 0;
        }
        Log.d(LOG_TAG, "getCallsCount: " + count);
        return count;
    }

    /**
     * orderValue is the row limit, where 0 means 50. Reads that many rows with the highest ids,
     * rebuilds the four type lists from them and groups each list into its CallsList.
     */
    public void getCalls(int orderValue) {
        Log.hd(LOG_TAG, "getCalls orderValue: " + orderValue);
        int callsCount = getCallsCount(); //get total call to show for all&historys
        max = callsCount;

        // staticOrderVal still holds the previous limit here. Example: with 40 calls and a
        // previous limit of 50, every call was already loaded, so a load whose lists exist returns
        // without a query.
        if (callsCount > 0 && staticOrderVal >= callsCount) {
            Log.d(LOG_TAG, "getCalls all handled: " + max);
            if (arrayOfUsers != null) return;
        }

        if (arrayOfUsers != null) arrayOfUsers.clear();
        arrayOfUsers = new ArrayList<ContactListInfo>();

        if (arrayOfUsersIn != null) arrayOfUsersIn.clear();
        arrayOfUsersIn = new ArrayList<ContactListInfo>();

        if (arrayOfUsersOut != null) arrayOfUsersOut.clear();
        arrayOfUsersOut = new ArrayList<ContactListInfo>();

        if (arrayOfUsersMiss != null) arrayOfUsersMiss.clear();
        arrayOfUsersMiss = new ArrayList<ContactListInfo>();

        long minId = 0;

        String[] PROJECTION = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_NUMBER_TYPE};
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri callUri = CallLog.Calls.CONTENT_URI;

        // The limit is stored before the permission check, so it changes even when no rows are
        // read.
        staticOrderVal = orderValue;
        if (staticOrderVal == 0)
            staticOrderVal = 50; //default

        String order = CallLog.Calls._ID + " desc";

        // Returning here leaves the four row lists empty and skips filling the CallsList objects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Cursor cursor = null;
        try {
            // API 29 and later pass the limit and sort as query arguments; older versions add the
            // limit to the sort-order string, as in "_id desc limit 50". Either way the highest
            // ids come first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle bundle = new Bundle();
                bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, staticOrderVal);
                bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls._ID});
                cursor = contentResolver.query(callUri, PROJECTION, bundle, null);
            } else {
                cursor = contentResolver.query(callUri, PROJECTION, null, null, order + " limit " + staticOrderVal);
            }

            boolean isFirstRow = true;

            // step records how far the current row got, so the log names the stage that failed; a
            // failing row is logged and skipped while the loop goes on.
            int step = 0;
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    step = 0;
                    try {
                        int id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
                        long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String cachedName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        String cachedNumberLabel = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                        int cachedNumberType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

                        if (isFirstRow) {
                            minId = id;
                            isFirstRow = false;
                        }
                        if (id < minId) {
                            minId = id;
                        }

                        step = 1;
                        // With getCallsCount giving 0, max becomes the highest id read, which
                        // under the descending order is the first row's.
                        if (callsCount == 0 && id > max)
                            max = id;

                        ContactInfo ci = new ContactInfo();
                        ci.set(id, -1, phoneNumber, cachedName, "", callDate, duration, type);
                        step = 2;
                        // The first non-empty cached name turns off cachedNameEmpty for good. From
                        // then on every unnamed row raises unnamedCount, and once that is above 0
                        // every later row goes through the contact lookup.
                        if (!TextUtils.isEmpty(cachedName) && noCachedNameYet) {
                            cachedNameEmpty = false;
                            noCachedNameYet = false;
                        }

                        if (!noCachedNameYet && TextUtils.isEmpty(cachedName)) {
                            unnamedCount++;
                        }

                        step = 3;
                        // Until a named row shows up, cachedNameEmpty is true and every row is
                        // looked up. Example: cached names "A", "", "B" give no lookup for A, then
                        // unnamedCount becomes 1, and both the empty row and B are looked up.
                        if (cachedNameEmpty || unnamedCount > 0) {
                            step = 5;
                            // contactNames caches lookups per number. "no" marks a number with no
                            // matching contact, so it is not looked up again and is never copied
                            // from the cache into cachedName.
                            if (!TextUtils.isEmpty(contactNames.get(phoneNumber))) {
                                step = 6;
                                if (!contactNames.get(phoneNumber).equals("no")) {
                                    cachedName = contactNames.get(phoneNumber);
                                }
                            } else {
                                step = 7;
                                // A failed lookup returns "" and is stored, but isEmpty then
                                // treats it as not cached, so that number is looked up again on
                                // its next row.
                                cachedName = getContactNameFromNumber(phoneNumber);
                                contactNames.put(phoneNumber, cachedName);
                            }
                            // The row was filled before the lookup: give it the contact's name.
                            if (!"no".equals(cachedName))
                                ci.name = cachedName;
                        }

                        String photoUri = "";

                        step = 12; //handle photo
                        if (Constants.USE_PHOTO) {
                            // Rows whose number equals this literal get no photo lookup and keep
                            // an empty photoUri.
                            if (!phoneNumber.equals("0000000")) {
                                if (!TextUtils.isEmpty(mapUri.get(phoneNumber))) {
                                    photoUri = mapUri.get(phoneNumber);
                                } else {
                                    // execute().get() waits on the current thread for the
                                    // background task, so the photo URI is known before the row is
                                    // built.
                                    Uri uri = new UpdateCallLogsListTask(getActivity(), phoneNumber).execute().get();
                                    if (uri != null) {
                                        photoUri = uri.toString().replace("/photo", "");

                                        if (phoneNumber.equals("554")) //test
                                            Log.d(LOG_TAG, "uri photo 554 " + uri);
                                    }
                                    // An empty photoUri is stored as well, but isEmpty then sees
                                    // no entry, so numbers without a photo are looked up again on
                                    // each row.
                                    mapUri.put(phoneNumber, photoUri);
                                }
                            }
                        }

                        step = 8;
                        ContactListInfo item = new ContactListInfo(ci, photoUri, false);
                        arrayOfUsers.add(item);

                        // filling calls lists by type
                        if (type == CallLog.Calls.MISSED_TYPE) {
                            arrayOfUsersMiss.add(item);
                        } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                            arrayOfUsersOut.add(item);
                        } else {
                            // Every type other than missed and outgoing, such as rejected or
                            // voicemail, goes to the incoming list.
                            arrayOfUsersIn.add(item);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, String.format("getCalls step:%d E1:%s", step, e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCalls E: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            Utils.saveStatusCall();

            // Each call replaces the shared group fields, so the four lists are grouped one after
            // another and each result is kept in its own CallsList.
            callList.callListHistories = getCallListHistory(arrayOfUsers);
            callListIn.callListHistories = getCallListHistory(arrayOfUsersIn);
            callListOut.callListHistories = getCallListHistory(arrayOfUsersOut);
            callListMiss.callListHistories = getCallListHistory(arrayOfUsersMiss);

            Log.he(LOG_TAG, "getCalls arrayOfUsers sz: " + arrayOfUsers.size());
            Log.he(LOG_TAG, "getCalls arrayOfUsersIn sz: " + arrayOfUsersIn.size());
            Log.he(LOG_TAG, "getCalls arrayOfUsersMiss sz: " + arrayOfUsersMiss.size());

        } catch (Exception ex) {
            Log.e(LOG_TAG, "getCalls  E123: " + ex.getMessage());
        }
    }

    public String formatDate(long time) {
        String messageDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(time));
        // The call date and the comparison strings both use US-locale dd/MM/yyyy, so they match
        // whatever digits the default locale renders.
        if (messageDate.equalsIgnoreCase(getDateStringFromToday(-1))) {
            // Example: a call from the day before today gets the yesterday string and one from
            // today the today string, while any other day stays dd/MM/yyyy; these labels name the
            // groups.
            messageDate = getString(R.string.yesterday);
        }
        if (messageDate.equalsIgnoreCase(getDateStringFromToday(0))) {
            messageDate = getString(R.string.today);
        }
        return messageDate;
    }

    private Date dayFromToday(int offset) {
        // Calendar.add rolls over month and year ends, so an offset of -1 on the first of a month
        // gives the last day of the month before.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    private String getDateStringFromToday(int offset) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(dayFromToday(offset));
    }

    /**
     * Returns the contact's display name, "no" when no contact matches, or "" when the number is
     * empty or the query throws; getCalls caches "no" but looks "" up again.
     */
    private String getContactNameFromNumber(String num) {
        String name = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
        String path = uri.toString();
        // Removing the lookup URI prefix leaves only the encoded number, so an empty remainder
        // means there is no number to search for.
        path = path.replace("content://com.android.contacts/phone_lookup/", "");
        if (TextUtils.isEmpty(path)) {
            return name;
        }
        try {
            Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor != null) {

                // When several contacts match, only the first row's name is used.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }

            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getContactNameFromNumber E2: " + e.getMessage());
            }

            if (TextUtils.isEmpty(name)) {
                name = "no";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getContactNameFromNumber E: " + e.getMessage());
            name = "";
        }

        return name;
    }

    public static int getContactIDFromNumber(String contactNumber, Context context) {
        // Being static, it takes the Context it queries with; the photo task passes the one it was
        // built with.
        contactNumber = Uri.encode(contactNumber);
        // 0 is returned unchanged when the lookup yields no rows. getPhotoUri treats any id of 0
        // or below as no photo.
        int phoneContactID = 0;
        Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        // With several matching contacts the loop keeps the id of the last row.
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();

        return phoneContactID;
    }

    //////////////////////groups///////////////////////////////////

    List<CallListHistory> getCallListHistory(List<ContactListInfo> list) {
        // Builds one CallListHistory per date label, in the order each label first appears; rows
        // keep their list order inside a group, which is descending id order for lists from
        // getCalls.
        mGroupsArray = new ArrayList<>();
        mGroupNames = new ArrayList<>();

        List<CallListHistory> arr = new ArrayList<>();

        groupByDate(list);

        for (int i = 0; i < mGroupNames.size(); i++) {
            arr.add(new CallListHistory(mGroupsArray.get(i), mGroupNames.get(i)));
        }

        return arr;
    }

    /**
     * Fills mGroupsArray and mGroupNames from list and returns null, so callers read the fields.
     * Example: labels Today, Today, Yesterday, Today give two groups, Today with three rows and
     * then Yesterday with one.
     */
    private List<ContactListInfo> groupByDate(List<ContactListInfo> list) {
        if (mGroupsArray == null) {
            mGroupsArray = new ArrayList<>();
        }

        if (mGroupNames == null) {
            mGroupNames = new ArrayList<>();
        }

        mGroupsArray.clear();
        mGroupNames.clear();

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ContactListInfo item = list.get(i);

                String formatDate = formatDate(item.contactInfo.date);

                getGroupByName(formatDate).add(item);
            }
        }

        return null;
    }

    /**
     * Returns the existing group for a label, or appends a new empty group and its label at the
     * same index in both lists.
     */
    private ArrayList<ContactListInfo> getGroupByName(String groupName) {
        int pos = getGroupIndexByName(groupName);
        if (pos >= 0) {
            return mGroupsArray.get(pos);
        }

        ArrayList<ContactListInfo> arr = new ArrayList<>();

        mGroupNames.add(groupName);
        mGroupsArray.add(arr);

        return arr;
    }

    /**
     * Linear search by exact string match; returns -1 when the label is absent or the name list is
     * null.
     */
    private int getGroupIndexByName(String groupName) {
        if (mGroupNames == null) return -1;
        for (int i = 0; i < mGroupNames.size(); i++) {
            if (mGroupNames.get(i).equals(groupName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the contact's photo directory URI when the contact has a Data row of photo type, or
     * null for an id of 0 or below, no photo row, a null cursor or a query error.
     */
    public Uri getPhotoUri(int contactId) {
        if (contactId > 0) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = getActivity().getContentResolver();
                cursor = contentResolver
                        .query(ContactsContract.Data.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID
                                        + "=" + contactId + " and "
                                        + ContactsContract.Data.MIMETYPE + "='"
                                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                                null, null);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        return null; // no photo
                    }
                } else {
                    return null; // error in cursor process
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "getPhotoUri E: " + e.getMessage());
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The cursor only shows that a photo row exists; the URI is built from the contact id,
            // not read from that row.
            Uri person = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        } else {
            return null;
        }
    }

    /**
     * Runs the contact-id and photo lookups for one number on a background thread, and getCalls
     * waits for its result.
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {
        Context context;
        String num;

        UpdateCallLogsListTask(Context context, String num) {
            this.context = context;
            this.num = num;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            try {
                // ErrorLog is cleared first; on an exception a non-empty message is recorded only
                // if ErrorLog.isError reports no error yet, and null is returned.
                ErrorLog.clear();
                int id = getContactIDFromNumber(num, context);
                return getPhotoUri(id);
            } catch (Exception e) {
                String msg = e.getMessage();
                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + msg);
                if (!ErrorLog.isError()) {
                    if (!TextUtils.isEmpty(msg)) {
                        ErrorLog.set(0, msg, "");
                    }
                }

                return null;
            }
        }
    }
}
