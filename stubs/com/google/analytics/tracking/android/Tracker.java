// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.Tracker (outside code,
// not available here). It keeps the fields set on it and logs each hit it would send, with those
// fields; it sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
	static final String TAG = "Analytics";
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	Tracker() {
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>(fields);
		hit.putAll(params);
		Log.i(TAG, "hit " + hit);
	}
}
