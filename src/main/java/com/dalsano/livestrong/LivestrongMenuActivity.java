package com.dalsano.livestrong;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalsano.Analytics;
import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.task.LivestrongLoginTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry to the Livestrong section: sign in or sign up. Closes with RESULT_OK only when a user is
 * logged in.
 */
public class LivestrongMenuActivity extends LivestrongActivity {

	private static final int SIGN_UP = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livestrong_menu_layout);
		Analytics.send(this, "livestrong", "signin");
	}

	public void showSignIn(View v) {
		setContentView(R.layout.livestrong_signin_layout);
	}

	public void showSignUp(View v) {
		startActivityForResult(new Intent(this, LivestrongSignUpActivity.class), SIGN_UP);
	}

	public void signIn(View v) {
		String username = ((EditText) findViewById(R.id.user_name)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();

		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			failure(R.string.login_incomplete);
		} else if (NikeBOOM.isConnected(this)) {
			LivestrongUser user = new LivestrongUser(username, password);
			new ProcessLogin(user).execute(user);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed sign up leaves the new user logged in.
		if (requestCode == SIGN_UP && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void finish() {
		setResult(LivestrongService.getInstance().isLoggedIn() ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}

	private class ProcessLogin extends LivestrongLoginTask {
		private final ProgressDialog dialog = new ProgressDialog(LivestrongMenuActivity.this);
		private final LivestrongUser user;

		ProcessLogin(LivestrongUser user) {
			super(LivestrongMenuActivity.this);
			this.user = user;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog.setMessage("Signing in...");
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if ( this.dialog.isShowing() ) {
				this.dialog.dismiss();
			}
			// -1 means no answer the code could read; any other code is a refused login.
			if (result == 0) {
				SharedPreferences.Editor prefEditor = getSharedPreferences("BOOM", MODE_PRIVATE).edit();
				prefEditor.putString(LivestrongUser.LIVESTRONG_USERNAME, user.getUsername());
				prefEditor.putString(LivestrongUser.LIVESTRONG_PASSWORD, user.getPassword());
				prefEditor.commit();
				finish();
			} else if (result == -1) {
				failure(R.string.service_error);
			} else {
				failure(R.string.login_error);
			}
		}
	}
}
