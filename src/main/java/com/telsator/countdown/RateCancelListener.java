package com.telsator.countdown;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.bf;
import com.google.analytics.tracking.android.p;

/**
 * Cancelling is treated like "Remind me": status 2 and one extra alert counted.
 */
final class RateCancelListener implements DialogInterface.OnCancelListener {
	RateCancelListener(SharedPreferences.Editor editor, Activity activity) {
		this.editor = editor;
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialoginterface) {
		if (editor != null) {
			editor.putInt(PrefKey.rating_status.name(), 2);
			editor.commit();
		}
		dialoginterface.dismiss();
		activity.setRequestedOrientation(2);
		TimerState.alertsCount = 1L + TimerState.alertsCount;
		bf app = p.a(CountdownApplication.appContext);
		if (app != null) {
			app.a(au.a("rate_pop", "rate_cancel", "https://developers.google.com/analytics").a());
		}
	}

	private final SharedPreferences.Editor editor;
	private final Activity activity;
}
