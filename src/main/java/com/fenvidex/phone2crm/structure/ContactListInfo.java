/*
 * Pairs a history row with a URL string and a saved flag, all public and mutable.
 */
package com.fenvidex.phone2crm.structure;

public class ContactListInfo {
    public ContactInfo contactInfo;
    public String url;
    public boolean saved;

    public ContactListInfo(ContactInfo contactInfo, String url, boolean saved) {
        this.contactInfo = contactInfo;
        this.url = url;
        this.saved = saved;
    }
}
