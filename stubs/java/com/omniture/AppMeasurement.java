// Stand-in for the analytics service's client library: holds the hit's fields, track() logs the hit.
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {
	public String account, server, pageURL, currencyCode, channel, events, trackingServer,
			trackingServerSecure, dc, visitorNamespace, pageName, eVar48,
			prop12, prop18, prop19, prop21;
	public boolean debugTracking;

	public AppMeasurement(Application application) {
	}

	/**
	 * Sends nothing; the library posts the hit to the tracking server.
	 */
	public void track() {
		Log.i("AppMeasurement", "track account=" + account + " channel=" + channel + " pageName=" + pageName
				+ " prop18=" + prop18 + " prop19=" + prop19 + " eVar48=" + eVar48 + " events=" + events);
	}
}
