/*
 * Builds a mailto: URI whose subject holds the app name between two fixed marker characters and
 * whose body ends with a block of diagnostics: version code and version info, the first eight
 * characters of the install id, locale, device build fields and screen info. An email app is
 * started with ACTION_VIEW only when at least one activity resolves the intent; otherwise the user
 * sees a status message.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.StringResources;

import java.util.List;
import java.util.Locale;

final class SendFeedbackRunnable implements Runnable {
	SendFeedbackRunnable(CountdownManager countdownManager, Activity activity) {
		owner = countdownManager;
		this.activity = activity;
	}

	public final void run() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("mailto:feedback@app.example?subject=").append('\273')
				.append(' ').append(StringResources.getString(R.string.app_name)).append(' ')
				.append('\253').append("&body=").append("\n\n\n~~~~~~~\n");
		stringbuilder.append("v").append(CountdownManager.getVersionCode("com.telsator.countdown")).append(' ');
		CountdownManager.appendVersionInfo(stringbuilder);
		// Settings.uuid must be non-null and at least 8 characters, or substring throws
		// StringIndexOutOfBoundsException.
		stringbuilder.append(' ').append(Settings.uuid.substring(0, 8)).append(' ')
     	    .append(Locale.getDefault().toString()).append("\n").append(Build.MANUFACTURER).append(':')
     	    .append(Build.BRAND).append('/').append(Build.PRODUCT).append('/')
     	    .append(Build.DEVICE).append('/').append(Build.MODEL).append('\n')
     	    .append(Build.BOARD).append(':').append(Build.VERSION.RELEASE).append('(')
     	    .append(Build.VERSION.SDK_INT).append(") ");
		CountdownManager.appendScreenInfo(stringbuilder);
		stringbuilder.append("\n~~~~~~~\n");
		intent.setData(Uri.parse(stringbuilder.toString()));
		// MATCH_DEFAULT_ONLY counts only apps that can handle an implicit VIEW intent.
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// A null or empty list means no app can take the mailto: URI, so nothing is started.
		if (list != null && list.size() > 0) {
			ErrorReporter.log("SENDING_FEEDBACK...");
			activity.startActivity(intent);
			// The exception is only created as a log marker for crash reports; it is never thrown.
			ErrorReporter.logException(new Exception("feedback sent"));
		} else {
			CountdownManager.showStatusMessage("email app not found!\nPlease install one and try again");
		}
	}

	final CountdownManager owner;
	private final Activity activity;
}
