/*
 * Dialog button handler that finishes the help activity when pressed, so leaving the dialog this
 * way also leaves the help screen.
 */
package com.telsator.countdown;

import android.content.DialogInterface;

final class HelpDismissListener implements DialogInterface.OnClickListener {
    final HelpActivity activity;

    HelpDismissListener(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
