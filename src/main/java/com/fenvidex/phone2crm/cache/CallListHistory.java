package com.fenvidex.phone2crm.cache;

import com.fenvidex.phone2crm.structure.ContactListInfo;

import java.util.List;

/**
 * One day group of the history: its label ("Today", "Yesterday", dd/MM/yyyy) and its rows.
 */
public class CallListHistory {
    private final List<ContactListInfo> contactListInfo;
    private final String groupName;

    public CallListHistory(List<ContactListInfo> contactListInfo, String groupName) {
        this.contactListInfo = contactListInfo;
        this.groupName = groupName;
    }

    public List<ContactListInfo> getContactListInfo() {
        return contactListInfo;
    }

    public String getGroupName() {
        return groupName;
    }
}
