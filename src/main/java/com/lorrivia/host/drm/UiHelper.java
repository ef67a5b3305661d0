/*
 * Shows the blocking failure dialog for an activity. Its only way out is the button, which opens
 * the response's positive action, where there is one, and then always finishes the activity.
 */
package com.lorrivia.host.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UiHelper {

    /**
     * Shows the dialog. Its button opens the positive action of responseDialog, where it has one, and
     * finishes the activity.
     */
    public static void showDialogAndExit(final Activity activity, String title, String msg, String positiveText, final ActionDialog responseDialog) {
        // Not cancelable, so back or an outside tap cannot dismiss it; the button is the only way
        // the activity moves on.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each link of the chain may be null, for example a response with no
                        // dialog or a button without an action. Then nothing is opened.
                        if (responseDialog != null && responseDialog.getPosActionButton() != null && responseDialog.getPosActionButton().getAction() != null) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(responseDialog.getPosActionButton().getAction())));
                        }
                        // Runs even when nothing was opened, so an unpaid or unverified activity
                        // always closes.
                        activity.finish();
                    }
                })
                .show();
    }
}
