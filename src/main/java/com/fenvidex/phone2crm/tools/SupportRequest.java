/*
 * Shows a dialog with one text field. Send hands the typed text, two line breaks and the buffered
 * log lines to Log.sendSuggestionsByEmail, with the support address and subject taken from string
 * resources; Cancel only closes.
 */
package com.fenvidex.phone2crm.tools;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fenvidex.phone2crm.R;

/**
 * Asks the user what went wrong and mails it with the app's log to the support address.
 */
public class SupportRequest {
    private final Activity activity;

    public SupportRequest(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog createSupportDialog() {
        final EditText text = new EditText(activity);
        text.setHint(R.string.support_hint);
        // show() builds and displays the dialog, so the caller gets it already on screen.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.support)
                .setView(text)
                .setPositiveButton(R.string.send, (dialog, which) ->
                        Log.sendSuggestionsByEmail(activity, activity.getString(R.string.about_contact_email),
                                activity.getString(R.string.support_subject),
                                text.getText() + "\n\n" + Log.getLogText()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
