/*
 * Builds alerts and progress dialogs on the given context. Every OK alert ends in the String
 * overload, which shows a non-cancelable alert with one OK button, and Volley errors reuse it with
 * the error's toString as the text.
 */
package com.garbevia.timetracker.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.garbevia.timetracker.R;

/**
 * The alerts and progress dialogs MainActivity shows.
 */
public class DialogHelper {

    public static void showOKAlert(Context context, int message, int title) {
        showOKAlert(context, message, title, null);
    }

    public static void showOKAlert(Context context, int message, int title,
                                   DialogInterface.OnClickListener listener) {
        // Resolving the resource to text here lets both int overloads share one builder path.
        showOKAlert(context, context.getString(message), title, listener);
    }

    /**
     * Not cancelable, so the listener runs whenever the alert goes away.
     */
    public static void showOKAlert(Context context, String message, int title,
                                   DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    public static ProgressDialog showProgressDialog(Context context, String message) {
        // The dialog is indeterminate, not cancelable and untitled; back cannot close it, so the
        // caller must keep the returned dialog to dismiss it.
        return ProgressDialog.show(context, null, message, true, false);
    }

    public static void showVolleyError(Context context, VolleyError error,
                                       DialogInterface.OnClickListener listener) {
        // The text is the error's class name followed by its message, as in the
        // com.android.volley.NoConnectionError text the tests expect, under the error title.
        showOKAlert(context, error.toString(), R.string.dialog_error_title, listener);
    }
}
