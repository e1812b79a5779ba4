package com.telsator.countdown;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.bf;
import com.google.analytics.tracking.android.p;

/**
 * "No thanks" stores status 4. Since showRatingDialog only shows at 1 or 2, the dialog never comes
 * back.
 */
final class NoThanksClickListener implements View.OnClickListener {
	NoThanksClickListener(SharedPreferences.Editor editor, Dialog dialog, Activity activity) {
		this.editor = editor;
		this.dialog = dialog;
		this.activity = activity;
	}

	public final void onClick(View view) {
		if (editor != null) {
			editor.putInt(PrefKey.rating_status.name(), 4);
			editor.commit();
		}
		dialog.dismiss();
		activity.setRequestedOrientation(2);
		bf app = p.a(CountdownApplication.appContext);
		if (app != null) {
			app.a(au.a("rate_pop", "rate_not", "https://developers.google.com/analytics").a());
		}
	}

	private final SharedPreferences.Editor editor;
	private final Dialog dialog;
	private final Activity activity;
}
