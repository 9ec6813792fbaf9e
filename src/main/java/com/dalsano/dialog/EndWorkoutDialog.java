/*
 * Asks the user to confirm ending a workout. When the host activity is a P2NewPlayer, the yes
 * button passes the force flag given at construction to setkilled, and each call to dismiss clears
 * that activity's in_dialog field. createDialog runs from the constructor after force is assigned,
 * so the layout and the listener see the caller's value.
 */
package com.dalsano.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalsano.R;
import com.dalsano.music.P2NewPlayer;

public class EndWorkoutDialog extends PDialog {
	private boolean force = false;
	
	public EndWorkoutDialog(Activity activity, boolean force) {
		super(activity);
		this.force = force;
		createDialog();
	}

	protected void createDialog() {
		setContentView(R.layout.dialogback_layout);
		
		setTitle("End your workout?");
		
		// The nosave view shows only when force is true. The same flag goes to setkilled when
		// the user confirms.
		findViewById(R.id.nosave).setVisibility(force? View.VISIBLE : View.GONE);
		
		final TextView tvyes = (TextView )this.findViewById(R.id.yes);
		tvyes.setClickable(true);
		tvyes.setFocusable(true);
		tvyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				
				// Any other host activity only gets the dialog closed.
				if (getActivity() instanceof P2NewPlayer)
					 ((P2NewPlayer )getActivity()).setkilled(force);
			}
		}); 
		
		final TextView tvno = (TextView )this.findViewById(R.id.no);
		tvno.setClickable(true);
		tvno.setFocusable(true); 
		tvno.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		}); 
	}

	@Override
	public void dismiss() {
		// The superclass closes the dialog first, then in_dialog is cleared, so both buttons reset
		// the flag through this one method.
		super.dismiss();
		if (getActivity() instanceof P2NewPlayer)
			 ((P2NewPlayer )getActivity()).in_dialog = false;
	}
	
	
}
