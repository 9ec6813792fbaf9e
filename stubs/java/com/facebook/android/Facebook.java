// Stand-in for the old Facebook SDK's Facebook class: stand-in sign-in, real Graph API calls.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	private static final String GRAPH_URL = "https://graph.facebook.com/";
	private static final long EXPIRES_IN = 86400;

	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** Grants a stand-in session at once. */
	public void authorize(Context context, String applicationId, String[] permissions, DialogListener listener) {
		// No dialog is shown and only onComplete is called; the SDK asks the user first.
		setAccessToken("standin-" + System.currentTimeMillis());
		setAccessExpires(System.currentTimeMillis() + EXPIRES_IN * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "" + EXPIRES_IN);
		listener.onComplete(values);
	}

	/** Calls the Graph API; the body is returned whatever the status, errors included. */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		// The token is added whenever it is set, even past expiry; the SDK adds it only while
		// isSessionValid() holds.
		if (accessToken != null) params.putString("access_token", accessToken);
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			String value = params.getString(key);
			if (value == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		boolean post = "POST".equals(httpMethod);
		// The Graph API read "//me" as "/me"; the stand-in server cannot route a path starting "//".
		HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath.replaceFirst("^/+", "")
				+ (post ? "" : "?" + sb)).openConnection();
		conn.setRequestMethod(httpMethod);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(sb.toString().getBytes("UTF-8"));
			os.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
		}
		conn.disconnect();
		return out.toString("UTF-8");
	}

	/** Ends the session; returns "true". */
	public String logout(Context context) throws IOException {
		// Nothing goes to the server; the SDK's logout also asks Facebook to expire the session
		// and returns that reply.
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
