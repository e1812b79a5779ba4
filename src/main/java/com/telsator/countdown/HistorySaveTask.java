/*
 * Writes the shared history list into one preference string when the delay set by
 * HistoryAdapter.scheduleSave has passed. Each entry becomes its millis, with a leading '-' if
 * negative and an optional U+270D plus label, and ends with ';'. The list is read under a lock on
 * HistoryAdapter.className, and the preference is written after the lock is released.
 */
package com.telsator.countdown;

import java.util.ArrayList;

final class HistorySaveTask implements Runnable {

    @Override
    public final void run() {
        final StringBuilder sb = new StringBuilder();
        boolean hasLabel = false;
        int unlabeledItems = 0;
         synchronized(HistoryAdapter.className) {
             if (HistoryAdapter.historyItems == null)
                 HistoryAdapter.historyItems = new ArrayList<HistoryEntry>();
            if (HistoryAdapter.historyItems.isEmpty()) {
                HistoryAdapter.addDefaultEntries();
            }
            for (HistoryEntry he : HistoryAdapter.historyItems) {
                // Only the first Settings.HISTORY_SIZE unlabeled entries are written, and every
                // labeled entry is written; the list in memory keeps all entries.
                if (unlabeledItems >= Settings.HISTORY_SIZE && (he.label == null || "".equals(he.label))) {
                    continue;
                }
                if (he.negative)
                    sb.append('-');
                sb.append(he.millis);
                if (he.label != null && !"".equals(he.label)) {
                    sb.append('\u270D').append(he.label);
                    hasLabel = true;
                }
                else {
                    unlabeledItems++;
                }
                sb.append(';');
            }
        }
        CountdownManager.getInstance().putStringPref(PrefKey.history, sb.toString());
        if (hasLabel) {
            CountdownManager.getInstance().putStringPref(PrefKey.hist_tip, "done");
        }
    }
}
