/*
 * Click handler that brings the countdown screen to the front and then finishes the history
 * screen.
 */
package com.telsator.countdown;

import android.content.Intent;
import android.view.View;

final class HistoryOpenCountdownListener implements View.OnClickListener {
    final HistoryActivity activity;

    HistoryOpenCountdownListener(HistoryActivity historyActivity) {
        this.activity = historyActivity;
    }


    @Override
    public final void onClick(final View view) {
        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required;
        // CLEAR_TOP with SINGLE_TOP reuses a running CountdownActivity and removes the activities
        // above it.
        Intent ii = new Intent(CountdownApplication.appContext, CountdownActivity.class);
        ii.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CountdownApplication.appContext.startActivity(ii);
        activity.finish();
    }
}
