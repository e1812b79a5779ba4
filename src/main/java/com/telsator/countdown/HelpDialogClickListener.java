/*
 * Dialog button handler that asks the help activity to load its help page when pressed; it keeps
 * only that activity reference.
 */
package com.telsator.countdown;

import android.content.DialogInterface;

final class HelpDialogClickListener implements android.content.DialogInterface.OnClickListener {
    final HelpActivity activity;

    HelpDialogClickListener(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }


    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.loadHelpPage();
    }
}
