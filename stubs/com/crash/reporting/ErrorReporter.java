// Stand-in for the crash reporter the app was built with (outside code, not available here). It
// keeps the keys and the user id it is given and writes logs and logged exceptions to the Android
// log. It reports nothing anywhere.
package com.crash.reporting;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ErrorReporter {
	private static final String TAG = "ErrorReporter";
	private static final Map<String, Object> keys = new LinkedHashMap<String, Object>();
	private static String userId;

	private ErrorReporter() {
	}

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void setKey(String key, String value) {
		keys.put(key, value);
	}

	public static synchronized void setKey(String key, boolean value) {
		keys.put(key, value);
	}

	public static synchronized void setKey(String key, int value) {
		keys.put(key, value);
	}

	public static synchronized void setKey(String key, long value) {
		keys.put(key, value);
	}

	public static void log(String message) {
		// Callers pass exception messages, which may be null; the Android log refuses a null.
		Log.d(TAG, String.valueOf(message));
	}

	public static void log(int priority, String tag, String message) {
		Log.println(priority, tag, message);
	}

	/** Writes a caught exception to the log together with the user id and the keys set so far. */
	public static synchronized void logException(Throwable throwable) {
		Log.w(TAG, "logged exception, user " + userId + ", keys " + keys, throwable);
	}
}
