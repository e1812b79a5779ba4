/*
 * Keeps home-screen widgets in step with the shared CountdownManager. Updates draw every widget as
 * a reset display, and enabling or disabling widgets sets the flags the rest of the app reads.
 * While a countdown runs, onEnabled stops the alert service and starts it again.
 */
package com.telsator.countdown;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class CountdownAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Settings and the cached views are shared across all widget ids, so each pass writes the
		// same RemoteViews to one id.
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			Settings.widgetEnabled = true;

			CountdownManager cdm = CountdownManager.getInstance();

			// The views are built once and cached. The click target comes from running at that
			// moment and is not changed by later updates here.
			if (cdm.remoteViews == null) {
				cdm.remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.countdown_appwidget);

				Intent intent = (Settings.running ? new Intent(
						context, CountdownActivity.class) : new Intent(context,
						HistoryActivity.class));

				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent, 0);

				cdm.remoteViews.setOnClickPendingIntent(R.id.aw_widget,
						pendingIntent);
			}

			// Every update shows 00:00 and an empty bar (max 100, progress 0). A failing update
			// for one id is ignored, so the remaining ids are still drawn.
			cdm.remoteViews.setTextViewText(R.id.aw_chronometer, "00:00");
			cdm.remoteViews.setProgressBar(R.id.aw_progressBar, 100, 0, false);

			try {
				appWidgetManager.updateAppWidget(appWidgetIds[i],
						cdm.remoteViews);
			} catch (Exception x) {
			}
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		Settings.widgetEnabled = true;

		if (!Settings.widgetUsed) {
			CountdownManager.getInstance().putBooleanPref(
					SettingKey.widget_used, true);
		}

		CountdownManager.getInstance().widgetChecked = false;

		Settings.resumed = true;

		// A running countdown gets its alert service stopped and started again now that a widget
		// is enabled.
		if (Settings.running) {
			CountdownApplication.getInstance().stopAlertService();
			CountdownApplication.getInstance().startAlertService();
		}

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		CountdownManager.getInstance().widgetChecked = false;
	}

}
