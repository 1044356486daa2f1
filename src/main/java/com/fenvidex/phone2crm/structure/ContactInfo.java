/*
 * A mutable record of one call or message row in the history lists, filled in one step by either
 * set overload.
 */
package com.fenvidex.phone2crm.structure;

/**
 * One call or message row of the history lists.
 */
public class ContactInfo {
    public long id;
    public long contactId;
    public String number;
    public String name;
    public String label;
    public long date;
    public long duration;
    public int directionType;
    public String description;
    public boolean isMessage;

    /**
     * Call form: description becomes empty and isMessage false.
     */
    public void set(long id, long contactId, String number, String name, String label, long date,
                    long duration, int directionType) {
        set(id, contactId, number, name, label, date, duration, directionType, "", false);
    }

    /**
     * Assigns every field, so one object can be refilled for another row with nothing left over
     * from the last one.
     */
    public void set(long id, long contactId, String number, String name, String label, long date,
                    long duration, int directionType, String description, boolean isMessage) {
        this.id = id;
        this.contactId = contactId;
        this.number = number;
        this.name = name;
        this.label = label;
        this.date = date;
        this.duration = duration;
        this.directionType = directionType;
        this.description = description;
        this.isMessage = isMessage;
    }
}
