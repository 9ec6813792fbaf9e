/*
 * Base screen for the Livestrong activities: it removes the Livestrong menu entry and reports
 * errors in an alert that the user must close with OK.
 */
package com.dalsano.livestrong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.dalsano.NBActivity;
import com.dalsano.R;

public class LivestrongActivity extends NBActivity {


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is removed each time the menu is prepared, before the parent's preparation
		// runs.
		menu.removeItem(R.id.livestrong);
		return super.onPrepareOptionsMenu(menu);
	}

	/** Shows the message in an alert with an OK button. */
	public void failure(int error) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// error is a string resource id, not text; it is resolved to the message here.
		builder.setMessage(this.getResources().getString(error))
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	
	
}
