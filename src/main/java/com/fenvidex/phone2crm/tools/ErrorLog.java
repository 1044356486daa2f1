/*
 * Holds one error code, message and details in static fields under the class lock: set replaces
 * all three and logs them, and clear resets them.
 */
package com.fenvidex.phone2crm.tools;

/**
 * The first error of a background lookup since the last clear().
 */
public class ErrorLog {
    private static int code;
    private static String message;
    private static String details;

    public static synchronized void clear() {
        code = 0;
        message = null;
        details = null;
    }

    /**
     * Only the message counts: set with a null message reads as no error.
     */
    public static synchronized boolean isError() {
        return message != null;
    }

    public static synchronized void set(int errorCode, String errorMessage, String errorDetails) {
        code = errorCode;
        message = errorMessage;
        details = errorDetails;
        Log.e("ErrorLog", code + " " + message + " " + details);
    }
}
