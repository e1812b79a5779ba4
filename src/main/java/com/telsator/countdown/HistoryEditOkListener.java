/*
 * OK handler of the label dialog: it writes the trimmed text into the HistoryEntry object held in
 * HistoryAdapter.historyItems, schedules a save and refreshes the rows.
 */
package com.telsator.countdown;

import android.content.DialogInterface;
import android.widget.EditText;

final class HistoryEditOkListener implements DialogInterface.OnClickListener {
    final HistoryEditListener listener;

    private final EditText    input;
    private final HistoryEntry entry;

    HistoryEditOkListener(HistoryEditListener historyEditListener, EditText input, HistoryEntry entry) {
        this.listener = historyEditListener;
        this.input    = input;
        this.entry    = entry;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final String label = input.getText().toString().trim();
        // An empty label becomes null. A ';' would split the entry in the saved string, so each
        // one is stored as ','.
        if ("".equals(label))
            entry.label = null;
        else
            entry.label = label.replace(";", ",");
        HistoryAdapter.scheduleSave();
        listener.adapter.notifyDataSetChanged();
    }
}
