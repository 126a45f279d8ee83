// Stand-in for Google Analytics: hands out trackers that only write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		// Returns a new object on every call, unlike the library, which hands back one shared
		// instance.
		return new GoogleAnalytics();
	}

	/** configResId: the tracker's configuration (res/xml); the stand-in needs nothing from it. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
