/*
 * Shows the device's most recent SMS messages in three icon-only tabs: all, sent and inbox. init
 * runs when the view is created and again on every resume. It checks READ_SMS, reads up to 50
 * messages through getCalls, then rebuilds the pager with one CallHistoryBaseFragment per list,
 * each handed its CallsList under "list". getCalls turns each sender into a contact name and, when
 * Constants.USE_PHOTO is set, a photo uri cached per number, then buckets messages by day through
 * getCallListHistory. The grouping helpers share mGroupsArray and mGroupNames as scratch state, so
 * one getCallListHistory call must finish before the next begins.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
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
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.cache.CallsList;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SmsHistoryFragment extends BaseFragment
{
    private static final String LOG_TAG = "SmsHistoryFragment";
	View myView;
	Fragment fragment;
    MyAdapter adapter;
	ViewPager pager;
	TabLayout tabs;
	/**
	 * Maps a sender number to its photo uri string. An empty entry counts as absent at the lookup,
	 * so a number with no photo is looked up again on every refresh.
	 */
	Map<String, String> mapUri = new HashMap<String, String>();
	private FragmentActivity myContext;

	/**
	 * Day-grouped histories for the all, sent and inbox tabs, replaced wholesale by each getCalls
	 * run.
	 */
	List<CallListHistory> callHistory = new ArrayList<CallListHistory>();
	List<CallListHistory> callHistoryOut = new ArrayList<CallListHistory>();
	List<CallListHistory> callHistoryIn = new ArrayList<CallListHistory>();

	ArrayList<ContactListInfo> arrayOfUsers = null;
	ArrayList<ContactListInfo> arrayOfUsersOut = null;
	ArrayList<ContactListInfo> arrayOfUsersIn = null;
	ArrayList<ContactListInfo> arrayOfUsersMiss = null;
	ArrayList<ArrayList<ContactListInfo>> mGroupsArray = null;
	ArrayList<String> mGroupNames = null;

	/**
	 * Containers handed to the pages; getCalls overwrites their callListHistories with the newly
	 * grouped lists.
	 */
	CallsList callList;
	CallsList callListIn;
	CallsList callListOut;

	public static SmsHistoryFragment newInstance()
	{
		return new SmsHistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myView = inflater.inflate(R.layout.activity_call_history, container , false);
		tabs = myView.findViewById(R.id.tabs);
		pager = myView.findViewById(R.id.pager);
        getActivity().setTitle("SMS Logs");
		// Any failure while building the pages is only logged, and the view is still returned so
		// the fragment shows even without pages.
		try 
		{
			init(myView);
            setupViewPager(pager);
			tabs.setupWithViewPager(pager);
			setupTabIcons();
		}
		catch (Exception e)
		{
            Log.e(LOG_TAG, "onCreateView E: " + e.getMessage());
		}
		return myView;
	}
	/**
	 * Starts from fresh, empty CallsList and history objects and fills them only when READ_SMS is
	 * granted; below API 23 it is granted at install. Otherwise it requests the permission with
	 * request code 1 and the pages show empty lists. The pager is rebuilt in both cases.
	 */
	private void init(View myView) {


		callList = new CallsList(null);
		callListIn = new CallsList(null);
		callListOut = new CallsList(null);
		callHistory = new ArrayList<CallListHistory>();
		callHistoryIn = new ArrayList<CallListHistory>();
		callHistoryOut = new ArrayList<CallListHistory>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS}, 1);
			} else {
				getCalls();
			}
		} else {
			getCalls();
		}
		setupViewPager(pager);
		tabs.setupWithViewPager(pager);
		setupTabIcons();
	}
	@Override
	public void onAttach(Activity activity) {
		// Stored before super.
		myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
			init(myView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Icon order must match the page order in setupViewPager: all, sent, inbox. Three tabs exist
	 * because the adapter count is fixed at 3.
	 */
	private void setupTabIcons() {
		int[] tabIcons = {
				R.mipmap.sms_all,
				R.mipmap.sms_out,
				R.mipmap.sms_in,
		};
		tabs.getTabAt(0).setIcon(tabIcons[0]);
		tabs.getTabAt(1).setIcon(tabIcons[1]);
		tabs.getTabAt(2).setIcon(tabIcons[2]);

	}

	public void setupViewPager(ViewPager viewPager) {
		 // The pages are this fragment's children: the activity's manager is still busy resuming
		 // when onResume rebuilds them.
		 adapter = new MyAdapter(getChildFragmentManager());


		// Page 0 gets the full list, page 1 the sent list and page 2 the inbox list.
		fragment = new CallHistoryBaseFragment();
		Bundle args=new Bundle();
		args.putParcelable("list", callList);
		args.putInt("maxclky", 0);
		fragment.setArguments(args);
		adapter.addFragment(fragment );

		fragment = new CallHistoryBaseFragment();
		Bundle argOut = new Bundle();
		argOut.putParcelable("list", callListOut);
		argOut.putInt("maxclky", 0);
		fragment.setArguments(argOut);
		adapter.addFragment(fragment);
		fragment = new CallHistoryBaseFragment();

		Bundle argIn = new Bundle();
		argIn.putParcelable("list", callListIn);
		argIn.putInt("maxclky", 0);
		fragment.setArguments(argIn);
		adapter.addFragment(fragment);
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Serves pages in the order addFragment was called. getCount is fixed at 3, so exactly three
	 * pages must be added before setAdapter, or getItem fails with an index error. A null title
	 * leaves the tabs showing only icons.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		Fragment fragment;
		@Override
		public Fragment getItem(int position) {

			 return mFragmentList.get(position);
		}

		public void addFragment(Fragment fragment) {
			mFragmentList.add(fragment);
		}

		private String getFragmentTag(int position) {
			return "android:switcher:" + R.id.pager + ":" + position;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}


	/**
	 * Empties every list first, so a refresh never mixes old and new rows.
	 */
	public void getCalls() {

		callHistory = new ArrayList<CallListHistory>();
		callHistoryIn = new ArrayList<CallListHistory>();
		callHistoryOut = new ArrayList<CallListHistory>();

		if (arrayOfUsers!=null)arrayOfUsers.clear();
		arrayOfUsers = new ArrayList<ContactListInfo>();

		if (arrayOfUsersIn!=null)arrayOfUsersIn.clear();
		arrayOfUsersIn = new ArrayList<ContactListInfo>();

		if (arrayOfUsersOut!=null)arrayOfUsersOut.clear();
		arrayOfUsersOut = new ArrayList<ContactListInfo>();

		if (arrayOfUsersMiss!=null)arrayOfUsersMiss.clear();
		arrayOfUsersMiss = new ArrayList<ContactListInfo>();

		// Returning here skips the assignments at the end, so the CallsList objects keep whatever
		// histories they already held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS}, 1);
				return;
			}
		}

		// The sort string also carries "limit 50", so only the 50 newest messages come back.
		Uri uriSMSURI = Uri.parse("content://sms/");
		String[] projection = new String[] { "_id", "address", "person","body", "date", "type" };

		Cursor sms = getActivity().getContentResolver().query(uriSMSURI, projection,
				null, null, "date desc limit 50");

		arrayOfUsers = new ArrayList<>();
		arrayOfUsersMiss = new ArrayList<>();
		arrayOfUsersOut = new ArrayList<>();
		arrayOfUsersIn = new ArrayList<>();

		String  name = "";
		if (sms != null && sms.getCount() > 0)
		{
			while (sms.moveToNext()) {
				try 
				{
					long id = sms.getLong(sms.getColumnIndex("_id"));
					String number = sms.getString(sms.getColumnIndex("address"));
					Uri personUri = Uri.withAppendedPath(
							ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(number));
					// Addresses that fail Utils.isDigitOnly are skipped entirely and appear in no
					// tab.
					if ( Utils.isDigitOnly(number) )
					{
						// An empty or "-"-prefixed address gets the unknown-number label and the
						// placeholder "0000000". That placeholder also bypasses the photo lookup
						// below.
						if (number.equals("") || number.startsWith("-")) {
							name = getString(R.string.uknown_number);
                            number = "0000000";
						} else {
							Cursor namecur = getActivity().getContentResolver()
									.query(personUri,
											new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
											null, null, null);
							// With no matching contact, reading the first row throws, and the name
							// falls back to the raw number.
							try {
								namecur.moveToFirst();
								name = namecur.getString(0);
							} catch (Exception e2) {
								name = number;
							} finally {
								namecur.close();
							}
						}
						 String message = sms.getString(sms.getColumnIndex("body"));
						 long date = sms.getLong(sms.getColumnIndex("date"));

						 int type = sms.getInt(sms.getColumnIndex("type"));
						
						if (CrmData.isDebugMode()){
							Log.d(LOG_TAG,"Date now:" + new Date().getTime() + " date:"+ new Date(date).toString() + "(" + date + ") " + 
									"\nnumber: " + number + " duration: " + -3 + " type: " + type + 
									"\ncached_name: " + name + 
                                    " cached_number: " + message + " cached_number_type: 0" + " prevId: ",4);

						}



						ContactInfo callInfo = new ContactInfo();
						callInfo.set(id, -1, number, name, "", date, -10, type, message, true);

						String uri = "";
						if (Constants.USE_PHOTO && !number.equals("0000000")){
							// reuse a cached photo uri, otherwise look it up and cache it
							if(!TextUtils.isEmpty(mapUri.get(number)))
								uri = mapUri.get(number);
							else {
								Uri photo = new UpdateCallLogsListTask(getActivity(), number).execute().get();
								if (photo != null) {
									uri = photo.toString().replace("/photo", "");
								}
								// The result is cached even when empty, so later messages from the
								// same number read the map first.
								mapUri.put(number, uri);
							}
						}

						ContactListInfo callListInfo = new ContactListInfo(callInfo,
								uri, false);
						arrayOfUsers.add(callListInfo);

						 // Sent messages go to the out list and inbox messages to the in list. Any
						 // other type appears only in the "all" list.
						 if (type == Telephony.Sms.MESSAGE_TYPE_SENT)
							arrayOfUsersOut.add(callListInfo);
						else if (type == Telephony.Sms.MESSAGE_TYPE_INBOX)
							arrayOfUsersIn.add(callListInfo);
					}
				} catch (Exception e1) {
					Log.e(LOG_TAG, "Cursor.moveToNext(); E: " + e1.getMessage());
				}
			}
		}

		if (sms != null)
        {
            try {
                sms.close();
            } catch (Exception e2) {
                Log.e(LOG_TAG, "Cursor.moveToNext(); Exception E: " + e2.getMessage(), 1);
            }
        }
		
		// Each call builds new group lists, so the three histories share ContactListInfo objects
		// but never a group list.
		callHistory = getCallListHistory(arrayOfUsers);
		Log.e(LOG_TAG, "arrayOfUsers : "+arrayOfUsers.size(), 1);

		callHistoryIn = getCallListHistory(arrayOfUsersIn);
		Log.e(LOG_TAG, "callHistoryIn : "+arrayOfUsersIn.size(), 1);

		callHistoryOut = getCallListHistory(arrayOfUsersOut);
		Log.e(LOG_TAG, "arrayOfUsersOut : "+arrayOfUsersOut.size(), 1);


		callList.callListHistories = callHistory;
		callListIn.callListHistories = callHistoryIn;
		callListOut.callListHistories = callHistoryOut;
	}



	/**
	 * Labels a timestamp by its day in the device time zone. A time from the current day becomes
	 * "Today", one from the previous day "Yesterday", and anything else stays as dd/MM/yyyy.
	 * Comparing formatted strings drops the time of day.
	 */
	public String formatDate(long timeMilliSecond) {
		DateFormat simple = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		String da = simple.format(timeMilliSecond);

		if (da.equalsIgnoreCase(getDateStringFromToday( -1))) {
			da = "Yesterday";
		}
		if (da.equalsIgnoreCase(getDateStringFromToday( 0)))
			da = "Today";
		return da;
	}

	/**
	 * Calendar.add rolls over month and year ends, so -1 on the first of a month gives the
	 * previous month's last day.
	 */
	private Date dayFromToday( int i) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, i);
		return cal.getTime();
	}

	private String getDateStringFromToday( int i) {
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		return dateFormat.format(dayFromToday( i));
	}



	/**
	 * Returns the contact id that the platform phone lookup matches for a number; the number is
	 * URI-encoded first so characters such as "+" survive in the path.
	 */
	public static int getContactIDFromNumber(String contactNumber,
			Context context) {
		contactNumber = Uri.encode(contactNumber);
		// With several matches the last row's id wins. With no match, the starting value 0 is
		// returned unchanged.
		int phoneContactID = 0;
		Cursor contactLookupCursor = context.getContentResolver().query(
				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						contactNumber),
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID }, null, null, null);
		while (contactLookupCursor.moveToNext()) {
			phoneContactID = contactLookupCursor
					.getInt(contactLookupCursor
							.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		}
		contactLookupCursor.close();

		return phoneContactID;
	}

	public Uri getPhotoUri(int number) {
		if (number > 0) {
			Cursor cur = null;
			try 
			{
				cur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.Data.CONTACT_ID + "=" + number + " and "
								+ ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);

				if (cur != null) {
					if (!cur.moveToFirst()) {
						return null;
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "getPhotoUri E: " + e.getMessage());
				return null;
			}
			finally {
				if (cur != null) {
					cur.close();
				}
			}

			Uri person = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, number);
			return Uri.withAppendedPath(person,
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		} else {
			return null;
		}
	}



	/**
	 * Resolves a number to a contact id and then to a photo uri off the main thread. ErrorLog is
	 * cleared at the start, and the first failure message is recorded only if nothing is logged
	 * yet.
	 */
	private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {
		Context context;
		String num;

		UpdateCallLogsListTask(Context context, String number) {
			this.context = context;
			this.num = number;
		}

		@Override
		protected Uri doInBackground(Void... params) {
			try {
				ErrorLog.clear();

				int contactId = getContactIDFromNumber(num, context);
				return getPhotoUri(contactId);
			} catch (Exception e) {
				String errMsg = e.getLocalizedMessage();
				Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + errMsg);
				if(!ErrorLog.isError() && !TextUtils.isEmpty(errMsg))
					ErrorLog.set(0, errMsg, "");
			}
			return null;
		}

	}

	/**
	 * Wraps each day group with its label in a CallListHistory, in order of first appearance.
	 * Because messages arrive newest first, the groups run newest first too. For example, two
	 * messages from today, one from yesterday and one older give Today(2), Yesterday(1) and a
	 * dd/MM/yyyy group(1).
	 */
	List<CallListHistory> getCallListHistory(
			List<ContactListInfo> contactsInfo) {

		mGroupsArray = new ArrayList<ArrayList<ContactListInfo>>();
		
		mGroupNames = new ArrayList<String>();
		List<CallListHistory> callHistory = new ArrayList<CallListHistory>();
		groupByDate(contactsInfo);
		
		for(int i = 0; i < mGroupNames.size(); i++){
			callHistory.add(new CallListHistory(mGroupsArray.get(i), mGroupNames.get(i)));
		}

		return callHistory;
	}

	/**
	 * Fills the shared mGroupNames and mGroupsArray instead of returning a result, and always
	 * returns null. Clearing them first keeps one call's groups out of the next.
	 */
	private List<ContactListInfo> groupByDate(
			List<ContactListInfo> datas) {
		if (mGroupsArray == null)
			mGroupsArray = new ArrayList<ArrayList<ContactListInfo>>();

		if (mGroupNames == null)
			mGroupNames = new ArrayList<String>();

		mGroupsArray.clear();
		mGroupNames.clear();
		
		
		
		if (datas != null && datas.size() > 0) {
			
			for (int i = 0; i < datas.size(); i++) {
				ContactListInfo contactInfo = datas.get(i);
				DateFormat simple = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
				// Same labelling as formatDate, so group names match the labels formatDate shows.
				String da = simple.format(contactInfo.contactInfo.date);

				if (da.equalsIgnoreCase(getDateStringFromToday( -1))) {
					da = "Yesterday";
				}
				if (da.equalsIgnoreCase(getDateStringFromToday( 0)))
					da = "Today";
				getGroupByName(da).add(contactInfo);
			}
		}

		return null;
	}

	/**
	 * Keeps mGroupNames and mGroupsArray index-aligned. A new name is appended to both at once, so
	 * the group at index i always belongs to the name at index i.
	 */
	private ArrayList<ContactListInfo> getGroupByName(String groupName) {
		int index = getGroupIndexByName(groupName);
		if (index >= 0) {
			return mGroupsArray.get(index);
		}
		ArrayList<ContactListInfo> tmpList = new ArrayList<ContactListInfo>();
		mGroupNames.add(groupName);
		mGroupsArray.add(tmpList);

		return tmpList;
	}

	/**
	 * Exact, case-sensitive match; returns -1 when the name is not present yet.
	 */
	private int getGroupIndexByName(String groupName) {
		if (mGroupNames == null)
			return -1;

		for (int i = 0; i < mGroupNames.size(); i++) {
			String name = mGroupNames.get(i);
			if (name.equals(groupName)) {
				return i;
			}
		}

		return -1;
	}

}
