package com.dalsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalsano.livestrong.LivestrongHomeActivity;
import com.dalsano.livestrong.LivestrongMenuActivity;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.reveal.Reveal;
import com.dalsano.util.ActivityHelper;
import com.dalsano.workout.W1WorkoutSetup;

/**
 * Base of the app's screens: the compat title bar and the menu that reaches every section.
 */
public class NBActivity extends Activity {
	private static final int LIVESTRONG_SIGNIN = 1001;

	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityHelper.onCreate();
	}

	protected ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.secondary_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.revealMenuItem:
			if (NikeBOOM.isConnected(this)) {
				startActivity(new Intent(this, Reveal.class));
			}
			return true;
		case R.id.workoutMenuItem:
			startActivity(new Intent(this, W1WorkoutSetup.class));
			return true;
		case R.id.gearupMenuItem:
			startActivity(new Intent(this, Gearup.class)
			.putExtra("com.dalsano.done", "Close Gearup")
			.putExtra("com.dalsano.url", "http://nike-blast-iphone.s3.amazonaws.com/gearup.html"));
			overridePendingTransition(R.anim.up, 0);
			return true;
		case R.id.sparqMenuItem:
			if (NikeBOOM.isConnected(this)) {
				startActivity(new Intent(this, Gearup.class)
				.putExtra("com.dalsano.done", "Close SPARQ")
				.putExtra("com.dalsano.url", "http://nike-blast-iphone.s3.amazonaws.com/sparqrated.html"));
			}
			overridePendingTransition(R.anim.up, 0);
			return true;
		case R.id.historyMenuItem:
			startActivity(new Intent(this, H1HistoryList.class));
			return true;
		case R.id.settingsMenuItem:
			startActivity(new Intent(this, S1Settings.class));
			return true;
		case R.id.livestrong:
			if (LivestrongService.getInstance().isLoggedIn()) {
				startActivity(new Intent(this, LivestrongHomeActivity.class));
			} else {
				startActivityForResult(new Intent(this, LivestrongMenuActivity.class), LIVESTRONG_SIGNIN);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LIVESTRONG_SIGNIN && resultCode == RESULT_OK) {
			startActivity(new Intent(this, LivestrongHomeActivity.class));
		}
	}
}
