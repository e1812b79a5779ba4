/*
 * Long-press handler for one history row. It opens a dialog whose text field is filled with the
 * entry's current label and whose message is the row's time text. OK passes the field and the
 * entry to HistoryEditOkListener, which writes the label back; Cancel does nothing.
 */
package com.telsator.countdown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

final class HistoryEditListener implements View.OnLongClickListener {
    final HistoryAdapter adapter;
    private final HistoryEntry entry;
    private final String timeText;

    HistoryEditListener(HistoryAdapter historyAdapter, HistoryEntry historyEntry, String text) {
        this.adapter = historyAdapter;
        this.entry = historyEntry;
        timeText = text;
    }


    @Override
    public final boolean onLongClick(final View v2) {
        final EditText input = new EditText(adapter.activity);
        if (entry.label != null)
            input.setText(entry.label);

        new AlertDialog
        .Builder(adapter.activity)
        .setTitle(adapter.activity.getResources().getText(R.string.set_label))
        .setMessage(timeText)
        .setView(input)
        .setPositiveButton(adapter.activity.getResources().getText(R.string.ok), new HistoryEditOkListener( this, input, entry ))
        .setNegativeButton(adapter.activity.getResources().getText(R.string.cancel), new HistoryEditCancelListener(this))
        .show();
        input.requestFocus();
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }
}
