/*
 * Collects a sign-up form and validates its fields in a fixed order, and on the first failure
 * shows a message through failure and focuses that field. When every check passes, it builds a
 * LivestrongUser and runs ProcessRegistration in the background. That task creates the user,
 * processes the registration, loads preferences and sets the fundraising shortcut on the
 * LivestrongService singleton. onPostExecute maps the task's integer result either to a
 * confirmation dialog, which ends the activity with RESULT_OK, or to a failure message.
 */
package com.dalsano.livestrong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dalsano.NikeBOOM;
import com.dalsano.R;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.livestrong.api.exception.LivestrongServiceException;
import com.dalsano.livestrong.api.exception.ShortcutAlreadyTakenException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class LivestrongSignUpActivity extends LivestrongActivity {

	/**
	 * Pattern used to validate the email address entered on the sign up form.
	 */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livestrong_signup_layout);
		try {
			// Any exception from logout is only logged, so the form is still shown.
			LivestrongService.getInstance().logout(); // Always force log out.
		} catch (Exception ex) {
			Log.e("LivestrongSignUpActivity", "Auto logout", ex);
		}
		Log.d("MEMORY", String.valueOf(Debug.getNativeHeapAllocatedSize()));
	}

	public void signUp(View v) {
		String username = ((EditText) findViewById(R.id.user_name)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();
		String password_confirm = ((EditText) findViewById(R.id.retype_password)).getText().toString();
		String email = ((EditText) findViewById(R.id.email)).getText().toString();
		String firstName = ((EditText) findViewById(R.id.first_name)).getText().toString();
		String lastName = ((EditText) findViewById(R.id.last_name)).getText().toString();
		String fundraisingUrl = ((EditText) findViewById(R.id.fundraising_url)).getText().toString();

		// All eight fields are checked for emptiness before any other rule, in this order, so the
		// first empty one is reported and focused.
		if (!this.validateNotEmptyFields(new int[] { R.id.first_name, R.id.last_name, R.id.email, R.id.user_name, R.id.password, R.id.retype_password, R.id.fundraising_url,
				R.id.fundraising_goal }))
			return;

		// The allowed length is 5 to 60 characters, inclusive.
		if (username.length() < 5 || username.length() > 60) {
			this.failAndFocus(R.string.error_username_size, R.id.user_name);
			return;
		}

		if (!this.validateEmail(email)) {
			this.failAndFocus(R.string.error_invalid_email, R.id.email);
			return;
		}

		// The allowed length is 5 to 20 characters, inclusive. Only password is checked here,
		// because the equality test below covers the confirmation.
		if (password.length() < 5 || password.length() > 20) {
			this.failAndFocus(R.string.error_invalid_password, R.id.password);
			return;
		}

		if (!password.equals(password_confirm)) {
			this.failAndFocus(R.string.error_passwords_not_match, R.id.retype_password);
			return;
		}

		int fundraisingGoal;
		try {
			float goalAmount = Float.valueOf(((EditText) findViewById(R.id.fundraising_goal)).getText().toString());
			// For example, "12.5" becomes 1250 and "0.004" rounds to 0 and is rejected. The
			// accepted range is 1 to 999999 cents.
			fundraisingGoal = Math.round(goalAmount * 100); // Stored in cents.
			if (fundraisingGoal <= 0 || fundraisingGoal >= 1000000) {
				this.failAndFocus(R.string.error_invalid_goal, R.id.fundraising_goal);
				return;
			}
		} catch (NumberFormatException nfe) {
			this.failAndFocus(R.string.error_invalid_goal, R.id.fundraising_goal);
			return;
		}

		LivestrongUser newUser = new LivestrongUser(username, password, email, firstName, lastName, fundraisingUrl, fundraisingGoal);
		if (NikeBOOM.isConnected(this)) {
			// Registration starts only when NikeBOOM.isConnected(this) returns true.
			new ProcessRegistration().execute(newUser);
		}
	}

	private boolean validateEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Returns false at the first empty field, after reporting it and moving focus to it. An empty
	 * array returns true.
	 */
	public boolean validateNotEmptyFields(int fields[]) {
		for (int i = 0; i < fields.length; i++) {
			if (StringUtils.isEmpty(((EditText) this.findViewById(fields[i])).getText().toString())) {
				this.failAndFocus(R.string.error_invalid_form, fields[i]);
				return false;
			}
		}
		return true;
	}

	public void success() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the activity is finished with RESULT_OK only through
		// the OK button.
		builder.setMessage("Done! An email has been sent confirming your registration.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finishOK();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void finishOK() {
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	public void failAndFocus(int messageId, int viewToFocus) {
		this.failure(messageId);
		this.findViewById(viewToFocus).requestFocus();
	}

	private class ProcessRegistration extends AsyncTask<LivestrongUser, Void, Integer> {

		/**
		 * Created with the activity as its context, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(LivestrongSignUpActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Processing registration..");
			dialog.show();
		}

		@Override
		protected Integer doInBackground(LivestrongUser... params) {
			// Yields 0 after all four service calls succeed, or the code carried by a
			// LivestrongServiceException.
			Integer result = null;
			LivestrongUser user = params[0];
			try {
				LivestrongService.getInstance().createUser(user);
				LivestrongService.getInstance().processRegistration(user);
				LivestrongService.getInstance().loadUserPreferences(LivestrongSignUpActivity.this);
				LivestrongService.getInstance().updateShortcut(user.getFundraisingUrl());
				result = 0;
			} catch (ShortcutAlreadyTakenException satException) {
				// A taken shortcut hands the work to findAcceptableShortcut, whose result becomes
				// the task's result.
				result = this.findAcceptableShortcut(user);
			} catch (LivestrongServiceException serviceException) {
				result = serviceException.getCode();
			}
			return result;
		}

		private Integer findAcceptableShortcut(LivestrongUser user) {
			Integer result = null;
			String originalFundraisingUrl = user.getFundraisingUrl();
			boolean accepted = false;
			// Repeats only while the shortcut is taken. Any other service error ends the loop and
			// returns that error's code.
			while (!accepted) {
				try {
					// Each attempt appends a rounded random number from 0 to 1000 to the original
					// URL, for example "myrun" becomes "myrun437". Suffixes are not accumulated
					// across attempts.
					String tryFundraisingUrl = originalFundraisingUrl + Math.round(Math.random() * 1000);
					LivestrongService.getInstance().updateShortcut(tryFundraisingUrl);
					result = 0;
					accepted = true;
				} catch (ShortcutAlreadyTakenException satException) {
					continue;
				} catch (LivestrongServiceException e) {
					result = e.getCode();
					accepted = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Codes 0 and 2613 both show the success dialog, 11 shows signup_failed_error, and
			// every other code shows signup_error.
			if (result == 0)
				LivestrongSignUpActivity.this.success();
			else if (result == 11)
				LivestrongSignUpActivity.this.failure(R.string.signup_failed_error);
			else if (result == 2613)
				LivestrongSignUpActivity.this.success();
			else
				LivestrongSignUpActivity.this.failure(R.string.signup_error);
		}

	}
}
