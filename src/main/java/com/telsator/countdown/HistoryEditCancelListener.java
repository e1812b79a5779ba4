/*
 * Cancel button of the history label dialog; it does nothing itself, since the AlertDialog closes
 * on the press and the label stays unchanged.
 */
package com.telsator.countdown;

import android.content.DialogInterface;

final class HistoryEditCancelListener implements DialogInterface.OnClickListener {
    final HistoryEditListener listener;

    HistoryEditCancelListener(HistoryEditListener historyEditListener) {
        this.listener = historyEditListener;
    }


    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

    }
}
