package com.dalsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter by xAuth (or uses the stored token) and posts the extra
 * com.dalsano.twittermessage when given. Replies with com.dalsano.twittereply and com.dalsano.twitterok.
 */
public class TwitterEnable extends Activity {
	private static final String TAG = "TwitterEnable";
	private static final boolean DBG = true;
	private String message;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getIntent().getStringExtra("com.dalsano.twittermessage");
		settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		if (settings.getString("twitter_token", null) != null) {
			new TwitterTask().execute();
		} else {
			final EditText name = new EditText(this);
			name.setHint("Screen name");
			final EditText password = new EditText(this);
			password.setHint("Password");
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(name);
			ll.addView(password);
			new AlertDialog.Builder(this).setTitle("Twitter sign in").setView(ll)
				.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new TwitterTask().execute(name.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
		}
	}

	/** No arguments: use the stored token; screen name and password: sign in by xAuth first. */
	private class TwitterTask extends AsyncTask<String, Void, String> {
		boolean ok = false;

		@Override
		protected String doInBackground(String... params) {
			Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(settings.getString("twitter_consumer_key", "boom-consumer-key"))
				.setOAuthConsumerSecret(settings.getString("twitter_consumer_secret", "boom-consumer-secret"))
				.build()).getInstance();
			String reply;
			try {
				if (params.length == 2) {
					AccessToken at = twitter.getOAuthAccessToken(params[0], params[1]);
					settings.edit().putString("twitter_screen_name", at.getScreenName())
						.putString("twitter_token", at.getToken())
						.putString("twitter_secret", at.getTokenSecret()).commit();
				} else {
					twitter.setOAuthAccessToken(new AccessToken(settings.getString("twitter_token", null),
							settings.getString("twitter_secret", null)));
				}
				reply = "Authorized as " + settings.getString("twitter_screen_name", "");
			} catch (TwitterException e) {
				Log.e(TAG, "sign in failed", e);
				return "Twitter sign in failed (" + e.getStatusCode() + ")";
			}
			if (message != null) {
				try {
					twitter.updateStatus(message);
					reply = "Posted to Twitter";
				} catch (TwitterException e) {
					Log.e(TAG, "post failed", e);
					return "Twitter post failed (" + e.getStatusCode() + ")";
				}
			}
			ok = true;
			return reply;
		}

		@Override
		protected void onPostExecute(String reply) {
			if (DBG) Log.i(TAG, reply);
			setResult(RESULT_OK, new Intent().putExtra("com.dalsano.twittereply", reply)
				.putExtra("com.dalsano.twitterok", ok));
			finish();
		}
	}
}
