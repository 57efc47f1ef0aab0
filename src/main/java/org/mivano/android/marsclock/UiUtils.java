/*
 * Shows a titled alert whose HTML message is rendered into a scrollable black-text view with one
 * positive button. The short overload uses an "OK" button that only dismisses the dialog. The long
 * one lets callers set the button text and click handler.
 */
package org.mivano.android.marsclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.widget.ScrollView;
import android.widget.TextView;

import org.mivano.android.marsclock.util.Utils;

class UiUtils {

    public static void showSimpleAlertDialog(final Context context, final String title, final String message) {
        showSimpleAlertDialog(context, title, message, "OK", (dialog, which) -> dialog.dismiss());
    }

    public static void showSimpleAlertDialog(final Context context, final String title, final String message, final String buttonText, final DialogInterface.OnClickListener listener) {
        // The fromHtml overload with a mode flag exists from N on; older versions use the
        // one-argument form, which behaves like FROM_HTML_MODE_LEGACY.
        final Spanned spanned = Utils.IS_N_OR_LATER ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message);
        final TextView tv = new TextView(context);
        tv.setText(spanned);
        tv.setTextColor(Color.BLACK);
        // setPadding takes pixels, so this is 32 px on every side regardless of screen density.
        final int padding = 32;
        tv.setPadding(padding, padding, padding, padding);
        // Wrapping the text in a ScrollView keeps long messages reachable inside the dialog.
        final ScrollView sv = new ScrollView(context);
        sv.addView(tv);
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setView(sv);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
        alert.show();
    }

}
