package com.dalsano.livestrong;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsano.Analytics;
import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.api.exception.LivestrongServiceException;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes the user's password after checking the old one and the retyped one. A success closes
 * the screen; a failure shows an alert.
 */
public class LivestrongChangePasswordActivity extends LivestrongActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livestrong_change_password_layout);
		Analytics.send(this, "livestrong", "my_info>change_password");
	}

	public void changePassword(View v) {
		String oldPassword = ((TextView) this.findViewById(R.id.old_password)).getText().toString();
		String newPassword = ((TextView) this.findViewById(R.id.new_password)).getText().toString();
		String retypePassword = ((TextView) this.findViewById(R.id.retype_password)).getText().toString();
		String storedPassword = LivestrongService.getInstance().getCurrentUser().getPassword();

		if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(retypePassword)) {
			failure(R.string.complete_all_fields);
		} else if (!oldPassword.equals(storedPassword)) {
			failure(R.string.wrong_old_password);
		} else if (!newPassword.equals(retypePassword)) {
			failure(R.string.wrong_retype_password);
		} else if ( NikeBOOM.isConnected( this )) {
			new ProcessChangePassword().execute(newPassword);
		}
	}
	public void success() {
		finish();
	}
	private class ProcessChangePassword extends AsyncTask<String, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(LivestrongChangePasswordActivity.this);

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			this.dialog.setMessage("Saving...");
			this.dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 on success, otherwise the exception's code.
			Integer code = 0;

			try {
				LivestrongService.getInstance().changePassword(params[0]);

				SharedPreferences.Editor prefEditor = getSharedPreferences("BOOM", MODE_PRIVATE).edit();
				prefEditor.putString(LivestrongUser.LIVESTRONG_PASSWORD, params[0]);
				prefEditor.commit();
			} catch (LivestrongServiceException e) {
				code = e.getCode();
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if ( this.dialog.isShowing() ) {
				this.dialog.dismiss();
			}
			if (result==0) {
				success();
			} else {
				failure(R.string.myinfo_general_error);
			}
		}
	}
}
