package com.fenvidex.phone2crm.tools;

import android.text.TextUtils;

/**
 * What the user has paid for. The corporate plan is allowed only while a key that the licence
 * server accepted is stored.
 */
public class PaymentStatus {
    private static final String PREFS_CORPORATE_KEY = "corporatekey";
    private static final String PREFS_NEED_BUY_SUBSCRIPT = "needbuysubscript";

    public static boolean getAllowUseCorporatePlan() {
        return !TextUtils.isEmpty(getCorporateKey());
    }

    public static String getCorporateKey() {
        return Prefs.getPrefsPtr().getPrefsByKey(PREFS_CORPORATE_KEY);
    }

    public static void setCorporateKey(String key) {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_CORPORATE_KEY, key);
    }

    public static void setNeedBuySubscriptStatus(boolean needBuy) {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_NEED_BUY_SUBSCRIPT, String.valueOf(needBuy));
    }
}
