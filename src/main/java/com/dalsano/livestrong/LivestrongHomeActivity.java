/*
 * Home screen for Livestrong. show() fills in the name, raised amount, progress bar and goal from
 * the current user. The avatar loads both there and on every resume. The options menu drops the
 * Livestrong item and adds a Logout item once; choosing Logout logs out through LivestrongService
 * and closes the screen. The buttons open the donations and info screens, while rewards only shows
 * a toast.
 */
package com.dalsano.livestrong;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsano.Analytics;
import com.dalsano.NBActivity;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.widget.LivestrongProgressBar;
import com.dalsano.util.DrawableManager;

public class LivestrongHomeActivity extends NBActivity {

	private static final String TAG = "LivestrongHomeActivity";
	
	/**
	 * Item id for the Logout entry, matched in onOptionsItemSelected.
	 */
	private static final int LIVESTRONG_LOGOUT = 1999; 
	
	private boolean hasAddedLogoutItem = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.livestrong_home_layout);

		show();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		loadAvatar();

		Analytics.send(this, "livestrong");

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		menu.removeItem(R.id.livestrong);
		// This method runs each time the menu is shown and the menu object is kept between
		// showings, so the flag stops Logout from being added twice.
		if (this.hasAddedLogoutItem==false) {
			menu.add(Menu.NONE, LIVESTRONG_LOGOUT, Menu.NONE, "Logout");
			hasAddedLogoutItem = !hasAddedLogoutItem;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case LIVESTRONG_LOGOUT:
				// finish() runs only if logout succeeds. On an exception the screen stays open and
				// the error is logged, but the item still counts as handled.
				try {
					LivestrongService.getInstance().logout();
					finish();
				} catch (Exception e) {
					Log.e(TAG, "Logging out user", e);
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void loadAvatar() {
		
    	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();

		// With no photo URL, the avatar view is left as it is.
		if ( user.getPersonalPhotoUrl() != null ) {
			DrawableManager.getInstance().fetchDrawableOnThread(
					user.getPersonalPhotoUrl(), 
					((ImageView) this.findViewById(R.id.avatar)) 
					);
		}
	}
	
    protected void show() {

    	LivestrongUser user = LivestrongService.getInstance().getCurrentUser();
    	
    	((TextView) this.findViewById(R.id.username)).setText( 
    			new StringBuilder( String.valueOf(user.getFirstName()) ).append(" ").append( user.getLastName() ).append("'s\nFundraising Page").toString()
    			);
    	((TextView) this.findViewById(R.id.raised)).setText( user.getRaised() );
    	((LivestrongProgressBar) this.findViewById(R.id.progress_bar)).setProgress( user.getProgress() );
    	((TextView) this.findViewById(R.id.goal)).setText( new StringBuilder("Goal: ").append ( user.getGoal() ).toString() );

    	// onResume also calls loadAvatar, so on first start the avatar is fetched twice.
    	loadAvatar();
    }
    
    public void showMyDonations(View view) {
    	this.startActivity(new Intent(this, LivestrongDonationsActivity.class));
    }
    public void showMyRewards(View view) {
    	Toast.makeText(this, "My rewards", Toast.LENGTH_LONG).show();
    }
    public void showMyInfo(View view) {
    	
    	this.startActivity(new Intent(this, LivestrongMyInfoActivity.class));
    	
    }


}
