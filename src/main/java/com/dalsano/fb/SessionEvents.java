package com.dalsano.fb;

import android.util.Log;

/**
 * Facebook session events; login errors are logged.
 */
public class SessionEvents {
	private static final String TAG = "SessionEvents";

	public static void onLoginError(String error) {
		Log.e(TAG, "Login error: " + error);
	}
}
