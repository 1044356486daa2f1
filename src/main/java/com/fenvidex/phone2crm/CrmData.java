package com.fenvidex.phone2crm;

import com.fenvidex.phone2crm.tools.Prefs;

/**
 * The CRM account (URL, user, password, API key) kept in the settings, and the CRM client.
 */
public class CrmData {
    private static final String PREFS_URL = "crmurl";
    private static final String PREFS_USER = "crmuser";
    private static final String PREFS_PASSWORD = "crmpassword";
    private static final String PREFS_DOMAIN = "crmdomain";
    private static final String PREFS_SECURITY_KEY = "crmsecuritykey";
    private static final String PREFS_DEBUG = "crmdebug";
    private static final String PREFS_LOGGED = "crmlogged";
    private static final CrmClient crmClient = new CrmClient();

    public static CrmClient getConfigureCRM() {
        return crmClient;
    }

    public static boolean isLogged() {
        return Boolean.parseBoolean(Prefs.getPrefsPtr().getPrefsByKey(PREFS_LOGGED));
    }

    public static void setLogged(boolean logged) {
        Prefs.getPrefsPtr().savePrefsByKey(PREFS_LOGGED, String.valueOf(logged));
    }

    public static String getCrmUrl() {
        return Prefs.getPrefsPtr().getPrefsByKey(PREFS_URL);
    }

    public static String getCrmUserName() {
        return Prefs.getPrefsPtr().getPrefsByKey(PREFS_USER);
    }

    public static String getCrmPassword() {
        return Prefs.getPrefsPtr().getPrefsByKey(PREFS_PASSWORD);
    }

    public static String getCrmSecurityKey() {
        return Prefs.getPrefsPtr().getPrefsByKey(PREFS_SECURITY_KEY);
    }

    /** Debug mode writes extra detail into the app's log. */
    public static boolean isDebugMode() {
        return Boolean.parseBoolean(Prefs.getPrefsPtr().getPrefsByKey(PREFS_DEBUG));
    }

    public static void saveCrmAccountInfo(String url, String userName, String password, String domain,
                                          String securityKey, boolean debugMode) {
        Prefs prefs = Prefs.getPrefsPtr();
        prefs.savePrefsByKey(PREFS_URL, url);
        prefs.savePrefsByKey(PREFS_USER, userName);
        prefs.savePrefsByKey(PREFS_PASSWORD, password);
        prefs.savePrefsByKey(PREFS_DOMAIN, domain);
        prefs.savePrefsByKey(PREFS_SECURITY_KEY, securityKey);
        prefs.savePrefsByKey(PREFS_DEBUG, String.valueOf(debugMode));
    }
}
