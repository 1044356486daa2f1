package com.fenvidex.phone2crm.util;

public class Constants {
    // Contact photos in the history lists are switched off.
    public static final boolean USE_PHOTO = false;
}
