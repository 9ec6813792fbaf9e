package com.dalsano.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces from the assets folder, each created once and then served from the cache.
 */
public class Typefaces {
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		synchronized (cache) {
			Typeface t = cache.get(assetPath);
			if (t == null) {
				t = Typeface.createFromAsset(c.getAssets(), assetPath);
				cache.put(assetPath, t);
			}
			return t;
		}
	}
}
