package com.dalsano.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalsano.R;

/**
 * The compat title bar: a custom window title from layout actionbar.
 */
public class ActivityHelper {
	protected Activity mActivity;

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	protected ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/** Must run before the activity's first setContentView. */
	public void onCreate() {
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/** Shows the title bar with the title; a colour of 0 keeps the layout's background. */
	public void setupActionBar(CharSequence title, int color) {
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
		View actionBar = mActivity.findViewById(R.id.actionbar_compat);
		if (actionBar == null) {
			return;
		}
		if (color != 0) {
			actionBar.setBackgroundColor(color);
		}
		((TextView) actionBar.findViewById(R.id.actionbar_compat_text)).setText(title);
	}
}
