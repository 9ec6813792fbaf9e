/*
 * Base Dialog that keeps the Activity it was created with, so subclasses can reach that activity's
 * own methods and fields through getActivity.
 */
package com.dalsano.dialog;

import android.app.Activity;
import android.app.Dialog;

public class PDialog extends Dialog {
	
	private Activity activity;
	
	public PDialog(Activity activity) {
		super(activity);
		this.activity = activity;		
	}
	
	public Activity getActivity() {
		return activity;
	}
}
