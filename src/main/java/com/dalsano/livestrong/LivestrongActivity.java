package com.dalsano.livestrong;

import android.view.Menu;

import com.dalsano.NBActivity;
import com.dalsano.R;

/**
 * Base for screens inside the Livestrong section. It drops the menu entry that would open the
 * section again.
 */
public class LivestrongActivity extends NBActivity {


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.livestrong);
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
}
