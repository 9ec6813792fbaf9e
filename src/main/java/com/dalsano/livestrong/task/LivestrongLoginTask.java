/*
 * Runs the full login for one user off the UI thread and returns 0 on success or the service error
 * code on failure. A failure also clears the service's current user and the saved credentials.
 */
package com.dalsano.livestrong.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.api.exception.LivestrongServiceException;

public class LivestrongLoginTask extends AsyncTask<LivestrongUser, Void, Integer> {

	private Context context;

	public LivestrongLoginTask(Context context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(LivestrongUser... params) {
		Integer res = 0;

		try {
			LivestrongUser user = params[0];
			LivestrongService service = LivestrongService.getInstance();
			service.fullLogin(context, user);
		} catch (LivestrongServiceException e) {
			// Removing the saved credentials on any service error stops the same failing username
			// and password from being stored for reuse.
			LivestrongService.getInstance().setCurrentUser(null);

			SharedPreferences.Editor prefEditor = context.getSharedPreferences("BOOM", Context.MODE_PRIVATE).edit();
			prefEditor.remove(LivestrongUser.LIVESTRONG_USERNAME);
			prefEditor.remove(LivestrongUser.LIVESTRONG_PASSWORD);
			prefEditor.commit();

			// Example: an expired-token error with code "3" returns 3.
			res = e.getCode();
		}

		return res;
	}
}
