package com.dalsano.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads drawables from URLs and keeps each one in memory by its URL.
 */
public class DrawableManager {
	private static final String TAG = "DrawableManager";
	private static final DrawableManager instance = new DrawableManager();
	private final Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();

	public static DrawableManager getInstance() {
		return instance;
	}

	/** Returns the drawable at the URL, or null when it can't be read. */
	public Drawable fetchDrawable(String urlString) {
		synchronized (drawableMap) {
			if (drawableMap.containsKey(urlString)) {
				return drawableMap.get(urlString);
			}
		}
		try {
			InputStream is = new URL(urlString).openStream();
			Drawable drawable = Drawable.createFromStream(is, "src");
			is.close();
			if (drawable != null) {
				synchronized (drawableMap) {
					drawableMap.put(urlString, drawable);
				}
			}
			return drawable;
		} catch (Exception e) {
			Log.e(TAG, "fetchDrawable failed for " + urlString, e);
			return null;
		}
	}

	/** Loads the drawable on a background thread and sets it on the view from the UI thread. */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					imageView.setImageDrawable((Drawable) message.obj);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(1, fetchDrawable(urlString)));
			}
		}.start();
	}
}
