/*
 * Feeds an expandable list with call and message history. Each group is one CallListHistory entry
 * from the list given to the constructor, and each child is one ContactListInfo inside that entry.
 * The list view asks getGroupCount and getChildrenCount for sizes, then getGroupView and
 * getChildView build rows, reusing inflated views through holder objects stored as view tags.
 * Child rows show the name or number, a direction icon, a sync-state icon read from Prefs by
 * contact id, the duration and time, and, when Constants.USE_PHOTO is on, a circular photo loaded
 * through the shared ImageLoader singleton. Out-of-range positions are clamped to the last group
 * or child and logged rather than thrown.
 */
package com.fenvidex.phone2crm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvidex.phone2crm.cache.CallListHistory;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ExAdapter extends BaseExpandableListAdapter {
    private static final String LOG_TAG = "ExAdapter";
    private Context mContext;
    private ArrayList<ArrayList<ContactInfo>> mGroups;
    private ArrayList<String> mGroupNames;
    ArrayList<ArrayList<Uri>> mGroupsUri;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * Reference to the caller's history list. Its size is the group count and each element's
     * contact list supplies the children, so changes made by the caller show after
     * notifyDataSetChanged.
     */
    private List<CallListHistory> mCallHistory;
    /**
     * One listener instance serves every row, and its fade-in bookkeeping lives in a static list.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Photo options and the image loader are set up only when Constants.USE_PHOTO is on. Otherwise
     * displayOptions stays null and no image is requested in getChildView.
     */
    public ExAdapter(Context context, List<CallListHistory> callHistory) {
        mContext = context;
        mCallHistory = callHistory;

        if (Constants.USE_PHOTO) {

            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                    .defaultDisplayImageOptions(displayOptions)
                    .build();

            imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton, so only the first adapter's init runs and
            // later adapters keep that configuration.
            if (!imageLoader.isInited()) {
                imageLoader.init(config);
            }
        }
    }

    public int getGroupCount() {
        return mCallHistory.size();
    }

    public int getChildrenCount(int groupPosition) {
        try {
            // If a requested position is past the end, it is clamped to the last group, e.g. size
            // 3 and position 5 give position 2. With an empty list the clamp yields -1 and the
            // method returns 0.
            if (groupPosition >= mCallHistory.size()) {
                Log.e(LOG_TAG, String.format("getChildrenCount: size()= %d idx= %d", mCallHistory.size(), groupPosition));
                groupPosition = mCallHistory.size() - 1;
                if (groupPosition < 0)
                    return 0;
            }
            return mCallHistory.get(groupPosition).getContactListInfo().size();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, String.format("getChildrenCount: E: %s", e.getMessage()));
        }
        return 0;
    }

    public List<ContactListInfo> getGroup(int groupPosition) {
        // There is no bounds check here, so an out-of-range position throws from the list.
        return mCallHistory.get(groupPosition).getContactListInfo();
    }

    public ContactListInfo getChild(int groupPosition, int childPosition) {
        ContactListInfo ci = null;
        try {
            // This is the fast path; anything it throws moves to the recovery branch below, and ci
            // stays null unless a clamp succeeds.
            ci = mCallHistory.get(groupPosition).getContactListInfo().get(childPosition);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "getChild E: " + e.getMessage());
            if (mCallHistory == null)
                Log.e(LOG_TAG, "getChild Err: mCallHistory == null!" + e.getMessage());
            else {
                try {
                    // If the group is past the end, the call retries with the last group index and
                    // the same child position, e.g. size 2 and group 4 retry group 1.
                    if (mCallHistory.size() <= groupPosition) {
                        Log.e(LOG_TAG, String.format("getChild Err: mCallHistory,size (%d)<(%d)groupPosition!", mCallHistory.size(), groupPosition));
                        return getChild(mCallHistory.size() - 1, childPosition);
                    }

                    CallListHistory callListHistory = mCallHistory.get(groupPosition);
                    if (callListHistory == null)
                        Log.e(LOG_TAG, "getChild Err: callListHistory==null !");
                    else {
                        Log.e(LOG_TAG, String.format("getChild Err: callListHistory.size %d; pos %d", callListHistory.getContactListInfo().size(), childPosition));
                        // If the child is past the end of a non-empty list, the last child is
                        // returned instead, e.g. 3 children and position 5 give the child at index
                        // 2.
                        if (callListHistory.getContactListInfo().size() > 0 && childPosition >= callListHistory.getContactListInfo().size()) {
                            Log.e(LOG_TAG, "getChild Err:correct!");
                            return callListHistory.getContactListInfo().get(callListHistory.getContactListInfo().size() - 1);
                        }
                    }
                }
                catch (Exception e2) {
                    Log.e(LOG_TAG, "getChild E2: " + e2.getMessage());

                }
            }
        }
        return ci;
    }

    /**
     * Ids are the positions themselves: the group index for groups and the child index for
     * children.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        // A new row is inflated once and its subviews are cached in the tag, so recycled rows skip
        // the findViewById lookups.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.call_log_list_group_date, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.textGroup = view.findViewById(R.id.titleGroup);
            groupViewHolder.titleGroupCount = view.findViewById(R.id.titleGroupCount);
            groupViewHolder.viewTop = view.findViewById(R.id.viewTop);
            view.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        // This is the same clamp as in getChildrenCount, so a stale position shows the last group
        // instead of throwing.
        if(groupPos >= mCallHistory.size()) {
            groupPos = mCallHistory.size()-1;
            Log.e(LOG_TAG, "getGroupView Err IndexOutOfBounds");
        }
        groupViewHolder.textGroup.setText(mCallHistory.get(groupPos).getGroupName());
        // The count is shown in parentheses, e.g. " (4)" for four children.
        groupViewHolder.titleGroupCount.setText(" (" + getChildrenCount(groupPos) + ")");
        // The top divider view is hidden only on the first group.
        if (groupPos == 0)
            groupViewHolder.viewTop.setVisibility(View.GONE);
        else
            groupViewHolder.viewTop.setVisibility(View.VISIBLE);

        return view;
    }


    /**
     * Fades an image in only the first time its URI finishes loading; later loads of the same URI
     * appear without animation. The URI list is static and synchronized, so it is shared by all
     * adapter instances.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // On failure, a fixed drawable URI is recorded as already displayed, so that drawable
            // later shows without a fade.
            displayedImages.add("drawable://2131689482");
        }
    }


    /**
     * Binds one call or message row. It reads the child record, reuses or inflates the row view,
     * then sets the photo, name, number, direction icon, sync status and duration-and-time line,
     * in that order.
     */
    public View getChildView(int groupPos, int childPos, boolean isLast, View view, ViewGroup parent) {
        ContactListInfo ci = getChild(groupPos, childPos);
        ContactInfo ai = ci.contactInfo;
        boolean saved = ci.saved;
        String url = ci.url;

        ChildViewHolder childViewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.call_log_list_child, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.nameTextView = view.findViewById(R.id.textViewName);
            childViewHolder.phoneTextView = view.findViewById(R.id.textViewPhone);
            childViewHolder.dateTimeTextView = view.findViewById(R.id.textViewDateTime);
            childViewHolder.directionImageView = view.findViewById(R.id.directionImageView);
            childViewHolder.syncStateImageView = view.findViewById(R.id.syncStateImageView);
            childViewHolder.pbStatus = view.findViewById(R.id.pbStatus);
            childViewHolder.contactImage = view.findViewById(R.id.contactImage);
            childViewHolder.historyItem = view.findViewById(R.id.historyItem);
            childViewHolder.imRel = view.findViewById(R.id.imRel);
            // The white background is set only at inflation; recycled rows keep it.
            childViewHolder.historyItem.setBackgroundColor(Color.WHITE);
            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }


        if (Constants.USE_PHOTO) {
            // This view is looked up fresh on each bind, although the holder already caches the
            // same view as imRel.
            final RelativeLayout innerRel = view.findViewById(R.id.imRel);
            innerRel.setVisibility(View.VISIBLE);
            // With a URL, the loader receives it after "_90x90" is stripped, e.g. "a_90x90.jpg"
            // becomes "a.jpg". With no URL, or when loading throws a message containing "No stream
            // for image", a bundled drawable URI is shown instead.
            if (!TextUtils.isEmpty(url)) {
                try {
                    Log.d(LOG_TAG, "getView url: " + url);
                    try {
                        url = url.replace("_90x90", "");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getChildView() _90x90; E: " + e.getMessage());
                    }
                    // displayImage loads asynchronously; the listener applies the fade when the
                    // image first completes.
                    ImageLoader.getInstance().displayImage(url, childViewHolder.contactImage, displayOptions, animateFirstListener);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getChildView E: " + e.getMessage());
                    if (e.getMessage().contains("No stream for image")) {
                        String iUri = "drawable://2131230910";
                        ImageLoader.getInstance().displayImage(iUri, childViewHolder.contactImage, displayOptions, animateFirstListener);
                    }
                }
            } else {
                String iUri = "drawable://2131230910";
                ImageLoader.getInstance().displayImage(iUri, childViewHolder.contactImage, displayOptions, animateFirstListener);
            }
        }


        // The name line falls back to the number when the name is empty.
        String textNumber = ai.number;
        if(TextUtils.isEmpty(ai.name))
            childViewHolder.nameTextView.setText(textNumber);
        else
            childViewHolder.nameTextView.setText(ai.name);

        // For messages, the number line gains a second line holding the description cut by
        // Utils.subStr with limit 30.
        if(ai.isMessage)
            textNumber += "\n"+Utils.subStr(ai.description, 30, true);
        childViewHolder.phoneTextView.setText(textNumber);

        // Incoming and outgoing pick the SMS or call icon by isMessage, while missed and rejected
        // share one icon. Any other type leaves the icon unchanged, which on a recycled row is the
        // previous row's icon.
        switch (ai.directionType) {
            case CallLog.Calls.INCOMING_TYPE:
                if(ai.isMessage)
                    childViewHolder.directionImageView.setImageResource(R.mipmap.sms_in);
                else
                    childViewHolder.directionImageView.setImageResource(R.drawable.ic_call_in);
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                if(ai.isMessage)
                    childViewHolder.directionImageView.setImageResource(R.mipmap.sms_out);
                else
                    childViewHolder.directionImageView.setImageResource(R.drawable.ic_call_out);
                break;

            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.REJECTED_TYPE:
                childViewHolder.directionImageView.setImageResource(R.drawable.ic_call_missed);
                break;

            default:
                Log.e(LOG_TAG, "getView contactInfo.directionType = " + ai.directionType);
                break;
        }

        // The sync icon and progress bar are set from the state stored for this contact's id.
        updateAdapterStatus(childViewHolder.syncStateImageView, childViewHolder.pbStatus, ai);



        String duration;
        // Calls show the duration formatted by Utils.secToTime from whole seconds. Messages get an
        // empty duration, so their line starts with the four spaces.
        if(!ai.isMessage)
            duration = Utils.secToTime((int) ai.duration);
        else
            duration = "";
        // The pattern comes from Utils.getSystemDateFormat with "time", and a new formatter is
        // built for each bind. ai.date is taken as milliseconds since the epoch, as Date expects.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Utils.getSystemDateFormat(mContext, "time"));
        String tmpDate = simpleDateFormat.format(new Date(ai.date));
        childViewHolder.dateTimeTextView.setText(duration + "    " + tmpDate);


        return view;
    }

    /**
     * Maps the sync state stored in Prefs under the contact id to an icon. Only state 10 shows the
     * progress bar; every other state hides it. An exception is logged and leaves any views not
     * yet updated as they were.
     */
    private void updateAdapterStatus(ImageView img, ProgressBar pb, ContactInfo ai) {
        int state = 0;
        try {
            state = Prefs.getPrefsPtr().getDataFromMap(ai.id);
            int pbState = View.GONE;
            switch (state) {
                // State 10 shows the default icon with the spinner, 0 success, -2 warning and -10
                // error; unknown states fall through to the default icon.
                case 10:
                    img.setImageResource(R.drawable.crm_status_def);
                    pbState = View.VISIBLE;
                    break;
                case 0:
                    img.setImageResource(R.drawable.crm_status_success);
                    break;
                case -2:
                    img.setImageResource(R.drawable.crm_status_warning);
                    break;
                case -10:
                    img.setImageResource(R.drawable.crm_status_err);
                    break;
                default:
                    img.setImageResource(R.drawable.crm_status_def);
                    break;
            }
            pb.setVisibility(pbState);

        } catch (Exception e) {
            Log.e(LOG_TAG, "updateAdapterStatus E: " + e.getMessage());
        }
    }

    /**
     * Looks up a contact id by phone number. When several rows match, the last one wins. With no
     * match the result is 0, which getPhotoUri treats as no photo.
     */
    public static int getContactIDFromNumber(String contactNumber, Context context)
    {
        int personId;
        // The number is URI-encoded so characters such as '+' or '#' stay inside one path segment
        // of the lookup URI.
        contactNumber = Uri.encode(contactNumber);
        personId = 0;
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI, contactNumber),
                new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID},
                null,
                null,
                null);
        // Each matching row overwrites personId, so the value from the final row is returned.
        while (c.moveToNext())
        {
            personId = c.getInt(c.getColumnIndexOrThrow(PhoneLookup._ID));
        }
        c.close();
        return personId;
    }

    /**
     * Returns the contact's photo directory URI only when the contact has a Data row with the
     * photo MIME type. An id of zero or less, a null cursor, an empty result or a query error all
     * give null. The cursor is closed in finally before the URI is built.
     */
    public Uri getPhotoUri(int person_id) {
        if(person_id > 0) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.CONTACT_ID + "=" + person_id + " and "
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
                Log.e(LOG_TAG, " getPhotoUri E1: " + e.getMessage());
                return null;
            } finally {
                if(cursor != null)
                    cursor.close();
            }
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id);
            return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
        return null;
    }

    static class ChildViewHolder {

        TextView nameTextView;
        TextView dateTimeTextView;
        TextView phoneTextView;
        ImageView directionImageView;
        ImageView syncStateImageView;
        ProgressBar pbStatus;
        ImageView contactImage;
        ConstraintLayout historyItem;
        RelativeLayout imRel;

    }

    static class GroupViewHolder {
        TextView textGroup;
        TextView titleGroupCount;
        View viewTop;

    }

    /**
     * Background task that resolves a phone number to a contact photo URI. It clears ErrorLog,
     * looks up the contact id, then asks getPhotoUri, keeping both content queries off the main
     * thread.
     */
    private class UpdateCallLogsListTask extends AsyncTask<Void, Void, Uri> {

        Context context;
        String num;
        UpdateCallLogsListTask(Context context, String num) {
            this.context = context;
            this.num = num;
        }

        @Override
        protected Uri doInBackground(Void... arg0) {
            int personID;
            try {
                ErrorLog.clear();

                personID = getContactIDFromNumber(num, context);
                return getPhotoUri(personID);

            } catch (Exception e) {
                // A failure returns null. The message is recorded in ErrorLog only when no error
                // is already set and the message is non-empty, so an earlier error is not
                // overwritten.
                String errorS = e.getLocalizedMessage();
                Log.e(LOG_TAG, "UpdateContactInfoTask->doInBackground; E: " + errorS);
                if (!ErrorLog.isError()) {
                    if (!TextUtils.isEmpty(errorS))
                        ErrorLog.set(0, errorS, "");
                }
                return null;
            }
        }
    }

    /**
     * Only delegates to super; the following rebind reads whatever the shared history list holds
     * at that moment.
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
