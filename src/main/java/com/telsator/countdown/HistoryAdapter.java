/*
 * Backs the history list with one static list of HistoryEntry values that every adapter shares.
 * The list is loaded from the history preference and written back by HistorySaveTask after a short
 * delay. recordEntry moves a time that was used to the front, or inserts it there. getView shows
 * each entry as a countdown length, or through describeAlarmTime when the entry is negative, with
 * an optional label. Each row gets a click listener and a long-click label editor.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsator.sound.MtaAsyncHandler;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    static final String className = HistoryAdapter.class.getName();

    /**
     * Kept newest first; HistorySaveTask reads it while holding a lock on className.
     */
    public static List<HistoryEntry> historyItems = new ArrayList<HistoryEntry>();

    Activity  activity;
    /**
     * Each getView call overwrites this and at once hands it to that row's long-click listener, so
     * each listener keeps its own row's text.
     */
    String timeText = null;

    public HistoryAdapter(Activity newActivity) {
        this.activity = newActivity;
        // The list in memory is the newest: a save of it may still be pending.
        if (historyItems.isEmpty()) {
            loadHistory();
        }
    }

    /**
     * Adds five entries: 600000 ms is 10 minutes and 7200000 ms is 2 hours, and the two negative
     * ones are shown as alarm times.
     */
    static void addDefaultEntries() {
        HistoryEntry h = new HistoryEntry();
        h.negative = false;
        // 300000 ms is 5 minutes.
        h.millis = 300000L;
        historyItems.add(h);
        h = new HistoryEntry();
        h.negative = false;
        h.millis = 600000L;
        historyItems.add(h);
        h = new HistoryEntry();
        h.negative = true;
        h.millis = 25200000L;
        historyItems.add(h);
        h = new HistoryEntry();
        h.negative = true;
        h.millis = 0L;
        historyItems.add(h);
        h = new HistoryEntry();
        h.negative = false;
        h.millis = 7200000L;
        historyItems.add(h);
    }

    public static void scheduleSave() {
        // Each call posts its own HistorySaveTask 2400 ms later, and each run writes the whole
        // list.
        MtaAsyncHandler.postDelayed(new HistorySaveTask(), 2400L);
    }

    private static void loadHistory() {
        final String histStrings = CountdownManager.getInstance().getStringPref(PrefKey.history, "");
        if ("".equals(histStrings)) {
            addDefaultEntries();
            scheduleSave();
        }
        else {
            historyItems.clear();
            final String[] entries = histStrings.split(";");
            for (String h : entries) {
                if (h == null || "".equals(h))
                    continue;
                HistoryEntry he = new HistoryEntry();
                if (h.contains("\u270D")) {
                    he.label = h.substring(h.indexOf('\u270D') + 1);
                    h = h.split("\u270D")[0];
                }
                final long stored = Long.parseLong(h);
                // Zero counts as negative, which matches the "-0" that HistorySaveTask writes for
                // a negative entry with millis 0.
                if (stored <= 0) {
                    he.negative = true;
                    he.millis = -stored;
                }
                else {
                    he.negative = false;
                    he.millis = stored;
                }
                historyItems.add(he);
            }
        }
    }

    /**
     * Takes a signed time, where zero or below means a negative entry. A matching entry moves to
     * the front and its label becomes the current label. Otherwise a new unlabeled entry goes to
     * the front and the stored label is set to null. For example, recording -25200000 moves the
     * default negative 25200000 entry to the top.
     */
    public static void recordEntry(final long time) {
        if (historyItems == null || historyItems.isEmpty()) {
            loadHistory();
        }
        TimerState.label = null;
        for (int idx=0; idx<historyItems.size(); idx++) {
            final HistoryEntry h = historyItems.get(idx);
            long entryTime = (h.negative ? -1 : 1) * h.millis;
            if (entryTime == time) {
                final HistoryEntry he = historyItems.remove(idx);
                historyItems.add(0, he);
                scheduleSave();
                TimerState.label = he.label;
                CountdownManager.getInstance().putStringPref(PrefKey.label, TimerState.label);
                return;
            }
        }
        final HistoryEntry he = new HistoryEntry();
        he.negative = time <= 0;
        he.millis = time <= 0 ? -time : time;
        historyItems.add(0, he);
        CountdownManager.getInstance().putStringPref(PrefKey.label, TimerState.label);
        scheduleSave();
    }

    @Override
    public int getCount() {
        return historyItems.size();
    }

    @Override
    public Object getItem(int pos) {
        return historyItems.get(pos);
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LinearLayout layout;
        if (convertView == null) {
            layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item, null);
        }
        else {
            layout = (LinearLayout) convertView;
        }

        ImageView icon = (ImageView) layout.findViewById(R.id.list_item_icon);
        TextView text = (TextView) layout.findViewById(R.id.list_item_text);
        final HistoryEntry entry = historyItems.get(pos);

        // Slots 0 to 2 give the hour and slots 3 to 4 the minute, as read below; countdown entries
        // also take seconds from slots 5 and 6.
        int chars[] = new int[8];
        CountdownManager.splitTimeDigits(chars, entry.millis);
        if (entry.negative) {
            icon.setImageResource(R.drawable.ic_action_start_to);
            final int hour = chars[0]*100 + chars[1]*10 + chars[2];
            final int min = chars[3]*10 + chars[4];
            timeText = CountdownManager.getInstance().describeAlarmTime(hour, min);

            if (entry.label != null && !"".equals(entry.label)) {
                text.setText(Html.fromHtml("<big><b>" + entry.label + "</b></big><br/><small>" + timeText + "</small>"));
                layout.setBackgroundResource(R.drawable.line_sel_grad);
            }
            else {
                text.setText(timeText);
                layout.setBackgroundResource(R.drawable.line_sep);
            }
        }
        else {
            icon.setImageResource(R.drawable.ic_action_start);
            final int hour = chars[0]*100 + chars[1]*10 + chars[2];
            final int min = chars[3]*10 + chars[4];
            final int sec = chars[5]*10 + chars[6];

            // Gives compact text such as "1h:30m" for 1 h 30 min 0 s, or "45s" for 45 seconds
            // alone; a zero duration gives an empty string.
            timeText = (hour > 0 ? hour + "h" : "") 
            + ((hour > 0 && min + sec > 0) ? ":" : "")
            + (min > 0 ? min + "m" : "")
            + ((min > 0 && sec > 0) ? ":" : "")
            + (sec > 0 ? sec + "s" : "");

            if (entry.label != null && !"".equals(entry.label)) {
                text.setText(Html.fromHtml("<big><b>" + entry.label + "</b></big><br/><small>" + timeText + "</small>"));
                layout.setBackgroundResource(R.drawable.line_sel_grad);
            }
            else {
                text.setText(timeText);
                layout.setBackgroundResource(R.drawable.line_sep);
            }
        }
        layout.setOnLongClickListener( new HistoryEditListener(this, entry, timeText) );
        layout.setOnClickListener( new HistoryItemClickListener(this, pos, entry) );

        return layout;
    }
}
