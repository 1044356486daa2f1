package com.fenvidex.phone2crm.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.structure.ContactListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The day groups of one history tab, handed to CallHistoryBaseFragment as its "list" argument.
 */
public class CallsList implements Parcelable {
    public List<CallListHistory> callListHistories;

    public CallsList(List<CallListHistory> callListHistories) {
        this.callListHistories = callListHistories != null ? callListHistories : new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callListHistories.size());
        for (CallListHistory group : callListHistories) {
            dest.writeString(group.getGroupName());
            dest.writeInt(group.getContactListInfo().size());
            for (ContactListInfo item : group.getContactListInfo()) {
                ContactInfo ci = item.contactInfo;
                dest.writeString(item.url);
                dest.writeInt(item.saved ? 1 : 0);
                dest.writeLongArray(new long[]{ci.id, ci.contactId, ci.date, ci.duration, ci.directionType, ci.isMessage ? 1 : 0});
                dest.writeStringArray(new String[]{ci.number, ci.name, ci.label, ci.description});
            }
        }
    }

    public static final Creator<CallsList> CREATOR = new Creator<CallsList>() {
        @Override
        public CallsList createFromParcel(Parcel in) {
            List<CallListHistory> groups = new ArrayList<>();
            for (int g = in.readInt(); g > 0; g--) {
                String groupName = in.readString();
                List<ContactListInfo> items = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    String url = in.readString();
                    boolean saved = in.readInt() == 1;
                    long[] n = in.createLongArray();
                    String[] s = in.createStringArray();
                    ContactInfo ci = new ContactInfo();
                    ci.set(n[0], n[1], s[0], s[1], s[2], n[2], n[3], (int) n[4], s[3], n[5] == 1);
                    items.add(new ContactListInfo(ci, url, saved));
                }
                groups.add(new CallListHistory(items, groupName));
            }
            return new CallsList(groups);
        }

        @Override
        public CallsList[] newArray(int size) {
            return new CallsList[size];
        }
    };
}
