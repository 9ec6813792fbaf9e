/*
 * Wraps a Facebook SDK session to post wall entries, fetch the signed-in user's profile, and read
 * comments and likes on a post. Each public action goes through performFacebookAction. It first
 * restores a saved token from shared preferences. If the session is valid it runs the listener's
 * onComplete at once; otherwise it opens the authorize dialog with that same listener. onComplete
 * starts a background task that shares the single progress spinner and reports results to the
 * FacebookShareListener. The comment and like readers run their network requests on the calling
 * thread.
 */
package com.dalsano.fb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.dalsano.R;
import com.dalsano.share.ShareMessage;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookSharing {

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final boolean DBG = true;

	/**
	 * Scopes requested by both authorize calls, the first in performFacebookAction and the retry
	 * in WallPostTask.
	 */
	private static final String[] PERMISSIONS = new String[] {
			"publish_stream", "read_stream", "offline_access" };

	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner;
	private Context context = null;

	private String TAG = "FacebookShare";

	/**
	 * Receives the token, expiry and profile data after each task, plus the post id or error text
	 * after a wall post.
	 */
	private FacebookShareListener listener = null;

	/**
	 * context is assigned before mayValidate runs because mayValidate reads shared preferences
	 * through it; a token restored here already counts for the first action.
	 */
	public FacebookSharing(Context cx, FacebookShareListener listener) {
		super();
		this.context = cx;
		mFacebook = new Facebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		this.listener = listener;
		mayValidate();
		mSpinner = new ProgressDialog(cx);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	}

	/**
	 * Builds a debug string from this instance, the SDK object and its current access token, with
	 * a separate message when mFacebook is null.
	 */
	public String fbtell(){
		return mFacebook == null ? " NO mFacebook on " + this.toString() : 
			(" " + this.toString() + " mFacebook=" + mFacebook + " token=" + mFacebook.getAccessToken());
	}
	/**
	 * Returns the literal "void" at once; the post itself finishes later in WallPostTask and
	 * reports through the listener.
	 */
	public String postWorkoutItem(int sportid, String message,
			String imageUrl, boolean bstart, String name, String caption, String desc, String link) {
		// A true bstart clears the singleton's cached likes, comments and post id before the new
		// post.
		if (bstart){
			FacebookDataSingleton.INSTANCE.setCurrentLikes(null);
			FacebookDataSingleton.INSTANCE.setCurrentComments(null);
			FacebookDataSingleton.INSTANCE.setPostId(null);
		}

		performFacebookAction(new FacebookActionDialogListener(message,
				sportid, imageUrl, name, caption, desc, link) {
			// Runs either directly on the caller's thread when the session is valid, or from the
			// authorize dialog callback. In both cases it hands this listener, with its post
			// fields, to a new task.
			public void onComplete(Bundle values) {
				new WallPostTask().execute(this);
			}
		});
		Log.i(TAG, "mFacebook=" + mFacebook + " this="+this);

		return "void";
	}

	/**
	 * Passes 8 as the sportid, so getLink substitutes a URL only if 8 equals one of the resource
	 * ids it checks; otherwise the message's own link is posted.
	 */
	public String shareMessage(ShareMessage shareMessage, boolean bstart) {
		if (bstart){
			FacebookDataSingleton.INSTANCE.setCurrentLikes(null);
			FacebookDataSingleton.INSTANCE.setCurrentComments(null);
			FacebookDataSingleton.INSTANCE.setPostId(null);
		}

		performFacebookAction(new FacebookActionDialogListener(
				shareMessage.getMessage(), 8, shareMessage
						.getPostImageUrl(), shareMessage.getName(),
						shareMessage.getCaption(), shareMessage.getDescription(),
						shareMessage.getLink() ) {
			public void onComplete(Bundle values) {
				new WallPostTask().execute(this);
			}
		});

		Log.i(TAG, "mFacebook = " + mFacebook + " this="+this);
		return "void";
	}

	/**
	 * Uses the no-argument listener because a profile fetch needs no post fields.
	 */
	public void getUserData() {
		performFacebookAction(new FacebookActionDialogListener() {
			public void onComplete(Bundle values) {
				new GetUserDataTask().execute(this);
			}
		});
	}

	/**
	 * Carries one post's fields and an authorized flag, and reacts to the authorize dialog.
	 * Subclasses supply onComplete to start the actual work. Errors and cancel only report to
	 * SessionEvents and log, so no task runs.
	 */
	public abstract class FacebookActionDialogListener implements
			Facebook.DialogListener {

		/**
		 * Records whether an authorize dialog has already been opened for this listener, which
		 * allows WallPostTask one retry at most.
		 */
		private boolean authorized = false;
		private String message = null;
		private int sportid = 0;
		private String name = "Example App";
		private String caption = "www.brand.example";
		private String description = "Power your workouts with encouragements from your favorite athletes and coaches";
		private String link = null;
		private String postImageUrl = "";

		/**
		 * Keeps the field defaults: null message and link, empty image URL, and the preset name,
		 * caption and description.
		 */
		public FacebookActionDialogListener() {
			super();
		}

		public FacebookActionDialogListener(String message, int sportid,
				String postImageUrl, String name, String caption, String desc, String link) {
			super();
			this.message = message;
			this.sportid = sportid;
			this.postImageUrl = postImageUrl;
			this.name = name;
			this.caption = caption;
			this.description = desc;
			this.link = link;
		}

		/**
		 * Logs the given text next to the listener's own post message, not the parameter twice.
		 */
		private void yowl(String message){
			Log.i(TAG, "YOWL " + message + " " + this.message );
		}
		public abstract void onComplete(Bundle values);

		public boolean isAuthorized() {
			return authorized;
		}

		public void setAuthorized(boolean authorized) {
			this.authorized = authorized;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getSportid() {
			return sportid;
		}

		public void setSportid(int sportid) {
			this.sportid = sportid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = caption;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Compares sportid with string resource ids. A match replaces the stored link with a fixed
		 * one; any other value, such as the default 0, returns the stored link, which may be null.
		 */
		public String getLink() {
		    String outlink = link;
		    switch (sportid){
		    	case R.string.football:  		outlink = "http://go.brand.example/03ek652l"; 		break;
		    	case R.string.basketball:  		outlink = "http://go.brand.example/022ihqpv";		break;
		    	case R.string.hockey:			outlink = "http://go.brand.example/24ivlr4";			break;
		    	case R.string.baseball:			outlink = "http://go.brand.example/06gvasfh"; 		break;
		    	case R.string.soccer:			outlink = "http://go.brand.example/09q7k59m"; 		break;
		    	case R.string.rugby:			outlink = "http://go.brand.example/0303h2si"; 		break;
		    	case R.string.fighting:			outlink = "http://go.brand.example/06gvasfh?"; 		break;
		    	case R.string.crosstraining:	outlink = "http://go.brand.example/06gvasfh?"; 		break;
		    }
			return outlink;
		}

		public void setLink(String link) {
			this.link = link;
		}

		public String getPostImageUrl() {
			return postImageUrl;
		}

		public void setPostImageUrl(String postImageUrl) {
			this.postImageUrl = postImageUrl;
		}

		@Override
		public void onFacebookError(FacebookError e) {
			SessionEvents.onLoginError(e.getMessage());
			yowl(e.getMessage());
		}

		@Override
		public void onError(DialogError e) {
			SessionEvents.onLoginError(e.getMessage());
			yowl(e.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
			yowl("Action Cancelled"); 
		}
	}

	/**
	 * Only acts when the session is not already valid. It does not write the preferences, it only
	 * reads them.
	 */
	public void mayValidate() {
		if (!mFacebook.isSessionValid()) {
			SharedPreferences settings = context.getSharedPreferences(
					"BOOM", Context.MODE_PRIVATE);
			String token = settings.getString(
					"fbtoken", null);
			long expires = settings.getLong(
					"fbexpires", 0);
			Log.i(TAG, "TOKEN FROM PREFERENCES " + (token != null));

			// A missing token leaves the SDK untouched; a missing expiry falls back to 0.
			if (token != null){
				mFacebook.setAccessToken(token);
				mFacebook.setAccessExpires(expires);
			}
		}
	}

	/**
	 * Needs a UI thread caller in practice, since onComplete may call AsyncTask.execute directly
	 * here.
	 */
	public void performFacebookAction(FacebookActionDialogListener l) {
		mayValidate();
		Log.i(TAG,"PERFORMFACEBOOKACTION "+ mFacebook.isSessionValid());
		// authorized is set false here so that a later server error in WallPostTask can still
		// trigger one authorize attempt.
		if (mFacebook.isSessionValid()) {
			l.setAuthorized(false);
			l.onComplete(new Bundle());
		} else {
			// The flag is set before authorize so that an error after this dialog is reported
			// instead of retried again.
			l.setAuthorized(true);
			mFacebook.authorize(context, FacebookSharing.APP_ID,
					FacebookSharing.PERMISSIONS, l);
		}
	}


	/**
	 * Fetches /me in the background and turns the fields it gets into an FBUser. user and error
	 * are written in doInBackground and read in onPostExecute, which AsyncTask orders.
	 */
	private class GetUserDataTask extends
			AsyncTask<FacebookActionDialogListener, FacebookActionDialogListener, Void> {

		FBUser user = null;
		String error = null;

		@Override
		protected void onPreExecute() {
			mSpinner.setMessage("Log onto Facebook");
			mSpinner.show();
		}

		@Override
		protected Void doInBackground(
				FacebookActionDialogListener... params) {
			user = new FBUser();
			Bundle myBundle = new Bundle();
			Log.i(TAG, "mFacebook(doinbackground)=" + mFacebook + " this="+this);
			// The token is read when the task runs, so it is the one left by any authorize step
			// that came just before.
			myBundle.putString("access_token", mFacebook.getAccessToken());
			String response = "";

			try {
				response = mFacebook.request("/me", myBundle, "GET");

				JSONObject jso = new JSONObject(response);

				if (jso != null) {
					// A response carrying an id fills the user; getJSONField turns each missing
					// field into an empty string.
					if (jso.has("id")) {
						user.setId(jso.getString("id"));
						user.setName(getJSONField(jso, "name"));
						user.setFirstName(getJSONField(jso, "first_name"));
						user.setLastName(getJSONField(jso, "last_name"));
						user.setLink(getJSONField(jso, "link"));
						user.setGender(getJSONField(jso, "gender"));
						user.setTimezone(getJSONField(jso, "timezone"));
						user.setLocale(getJSONField(jso, "locale"));
						user.setUpdatedTime(getJSONField(jso, "updated_time"));
						user.setImageURL(imageUrl());
					}
					else if (jso.has("error")) {
						JSONObject error_jso = jso.getJSONObject("error");
						error = error_jso.getString("message");
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "problem getting FBUser Data", e);
				error = e.getMessage();
			} catch (FileNotFoundException e) {
				error = e.getMessage();
			} catch (MalformedURLException e) {
				error = e.getMessage();
			} catch (IOException e) {
				error = e.getMessage();
			}

			if (error != null){
				Log.e(TAG, "Problem getting FBUser data "+ error);
			}

			return null;
		}

		/**
		 * The spinner is dismissed first on both paths so it never stays over the alert.
		 */
		@Override
		protected void onPostExecute(Void result) {

			mSpinner.dismiss();

			if (error != null) {
				new AlertDialog.Builder(context)
						.setTitle("Facebook Error")
						.setMessage(error)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									// Dismissing the error alert still calls the listener, with
									// null token, name, image and id and an expiry of 0.
									public void onClick(
											DialogInterface dialog, int which) {
										listener.onCredentials(null, 0, null, null, null);
									}
								}).show();
			} else {
				listener.onCredentials(mFacebook
						.getAccessToken(), mFacebook
						.getAccessExpires(), user.getName(),
						user.getImageURL(), user.getId());
			}
		}
	}

	/**
	 * Posts to the user's feed in the background, then parses the reply on the UI thread. It may
	 * reopen authorization once before it reports failure.
	 */
	private class WallPostTask extends
			AsyncTask<FacebookActionDialogListener, FacebookActionDialogListener, String> {

		/**
		 * Starts true and is cleared only when the request returns without an exception, so a
		 * network failure goes straight to the failure alert.
		 */
		boolean error = true;
		FacebookActionDialogListener fadl = null;

		@Override
		protected void onPreExecute() {
			mSpinner.setMessage("Posting to Facebook");
			mSpinner.show();
		}

		@Override
		protected String doInBackground(
				FacebookActionDialogListener... params) {
			Bundle myBundle = new Bundle();
			// Only the first listener passed to execute is used; it is kept so onPostExecute can
			// check and retry authorization.
			fadl = params[0];
			myBundle.putString("message", fadl.getMessage());
			myBundle.putString("access_token", mFacebook.getAccessToken());
			// isNotEmpty is false for both null and "", so the default listener's empty image URL
			// sends no picture key.
			if (StringUtils.isNotEmpty(fadl.getPostImageUrl())) {
				myBundle.putString("picture", fadl.getPostImageUrl());
			}
			// getLink may swap in a sport-specific URL chosen by sportid.
			myBundle.putString("link", fadl.getLink());
			myBundle.putString("name", fadl.getName());
			myBundle.putString("caption", fadl.getCaption());
			myBundle.putString("description", fadl.getDescription());
			Log.i(TAG,"token: "+(mFacebook.getAccessToken() != null));
			String myResponse = "";
			try {
				myResponse = mFacebook.request("me/feed", myBundle, "POST");
				error = false;
				Log.i(TAG,myResponse);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return myResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			mSpinner.dismiss();
			// A thrown request skips parsing, leaving error true.
			if (!error) {
				JSONObject jso;
				String postId;
				try {
					jso = (JSONObject) new JSONTokener(result).nextValue();
					if (jso.has("id")) {
						postId = jso.getString("id");
						// Name and id are null here because a wall post does not fetch the
						// profile; only the token, expiry and picture URL are refreshed.
						listener.onCredentials(mFacebook
								.getAccessToken(), mFacebook
								.getAccessExpires(), null, imageUrl(), null);
						listener.onWallPost(postId);
					} else if (jso.has("error")) {
						JSONObject error_jso = jso.getJSONObject("error");
						// Reuses the same listener with authorize, so a successful login calls its
						// onComplete and starts a fresh WallPostTask. The return skips the alert
						// for this attempt.
						if (!fadl.isAuthorized()) {
							fadl.setAuthorized(true);
							Log.i(TAG, "WILL TRY TO AUTHORIZE");
							mFacebook.authorize(context, APP_ID,
									PERMISSIONS, fadl);
							return;
						}
						listener.onWallPostError(error_jso.getString("message"));
						Log.e(TAG,"AUTHORIZE FAILED:"+ error_jso.getString("message"));
						error = true;
					} else {
						Log.i(TAG,"I don't know what happened here.");
					}
				} catch (JSONException e) {
					error = true;
					String msg = e.toString();
					// Keeps one line of the exception text. For "\nA\nB", indx 0 is under 3, so
					// msg becomes "A\nB", then indx 1 trims it to "A". With no newline, indx -1
					// gives substring(0) and the text stays whole.
					int indx = msg.indexOf('\n');
					if (indx < 3) {
						msg = msg.substring(indx + 1);
						indx = msg.indexOf('\n');
					}
					if (indx > 0) {
						msg = msg.substring(0, indx);
					}
					Log.e(TAG, "problem posting to wall " + msg);
				}
			}
			// Reached after every path except the authorization retry, so one alert ends each
			// finished post.
			String message;
			if (error) {
				message = "There was a problem posting to Facebook.";
			} else {
				message = context.getString(R.string.workout_posted);
			}
			AlertDialog ad = new AlertDialog.Builder(context).setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			// Any exception from show is logged rather than thrown out of the UI callback.
			try{
				ad.show();
			} catch (Exception e){
				Log.i(TAG, "alertDialog failed");
			}
		}
	}

	/**
	 * Failures are only logged, so callers get no signal that logout did not complete.
	 */
	public void logout() {
		try {
			mFacebook.logout(context);
		} catch (MalformedURLException e) {
			Log.i(TAG, "Problem logging out", e);
		} catch (IOException e) {
			Log.i(TAG, "Problem logging out", e);
		}
	}

	public boolean isSessionValid(){
		return mFacebook.isSessionValid();
	}

	/**
	 * Runs both requests on the caller's thread. A failure on the comments request skips the likes
	 * request. Any error returns what was counted so far, down to 0.
	 */
	public Integer getNumberOfCommentsAndLikes(String postId) {

		Integer numberOfLikes = 0;
		Integer numberOfComments = 0;
		JSONObject jso;
		Bundle myBundle = new Bundle();
		Log.i(TAG, "mFacebook(comments&likes)=" + mFacebook + " this="+this);
		myBundle.putString("access_token", mFacebook.getAccessToken());
		Log.i(TAG, "access_token : " + (mFacebook.getAccessToken() != null));

		try {
			Log.i(TAG, "About to get comment data with id : " + postId);

			String myResponse = mFacebook.request(postId + "/comments",
					myBundle, "GET");

			jso = (JSONObject) new JSONTokener(myResponse).nextValue();
			JSONArray jsonArray = jso.getJSONArray("data");

			// Counts only the entries in the returned data array.
			numberOfComments = jsonArray.length();

			Log.i(TAG, "Comment response : " + myResponse);

			Log.i(TAG, "About to get likes : " + postId);

			// Reuses the same bundle, which holds only the access token.
			myResponse = mFacebook.request(postId + "/likes", myBundle, "GET");

			jso = (JSONObject) new JSONTokener(myResponse).nextValue();
			jsonArray = jso.getJSONArray("data");

			numberOfLikes = jsonArray.length();

			Log.i(TAG, "number of likes is\t: " + numberOfLikes);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// For example, 3 comments and 2 likes return 5; if the likes parse fails, 3 is returned.
		return numberOfComments + numberOfLikes;
	}

	/**
	 * The token is read at call time and appended to the profile picture URL for the current user.
	 */
	private String imageUrl() {
		return "https://graph.facebook.com/me/picture?access_token="
				+ mFacebook.getAccessToken();
	}
	
	/**
	 * Returns "" when the field is absent or cannot be read as a string, so callers never get null
	 * from it.
	 */
	private String getJSONField(JSONObject jso, String field) {
		String s = "";

		try {
			s = jso.getString(field);
		} catch (JSONException e) {
			// field not available, return empty string
		}
		return s;
	}

	/**
	 * Runs on the caller's thread and returns an empty list if the request fails.
	 */
	public List<FBComment> getComments(String postId) {

		List<FBComment> comments = new ArrayList<FBComment>();
		JSONObject jso;
		Bundle myBundle = new Bundle();
		myBundle.putString("access_token", mFacebook.getAccessToken());
		Log.i(TAG, "access_token : " + (mFacebook.getAccessToken() != null));

		try {
			Log.i(TAG, "About to get comment data with id : " + postId);

			String myResponse = mFacebook.request(postId + "/comments",
					myBundle, "GET");

			jso = (JSONObject) new JSONTokener(myResponse).nextValue();
			JSONArray jsonArray = jso.getJSONArray("data");

			// An exception partway through keeps the comments already added, so a partial list can
			// be returned.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = (JSONObject) jsonArray.get(i);

				JSONObject from = obj.getJSONObject("from");

				// Each avatar URL is built from the commenter's id plus the current access token.
				FBComment c = new FBComment(
						"https://graph.facebook.com/" + from.getString("id")
								+ "/picture?access_token="
								+ mFacebook.getAccessToken(),
						from.getString("name"), obj.getString("message"));
				comments.add(c);
			}
			Log.i(TAG, "Comment response : " + myResponse);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Problem getting comments", e);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Problem getting comments", e);
		} catch (IOException e) {
			Log.e(TAG, "Problem getting comments", e);
		} catch (JSONException e) {
			Log.e(TAG, "Problem getting comments", e);
		}
		return comments;

	}

	/**
	 * Like getComments: the request runs on the caller's thread, and any failure returns the likes
	 * gathered so far.
	 */
	public List<FBLike> getLikes(String postId) {

		Bundle myBundle = new Bundle();
		List<FBLike> likes = new ArrayList<FBLike>();
		Log.i(TAG, "mFacebook(getLikes)=" + mFacebook + " this="+this);
		myBundle.putString("access_token", mFacebook.getAccessToken());
		Log.i(TAG, "access_token : " + (mFacebook.getAccessToken() != null));

		try {
			JSONObject jso;

			Log.i(TAG, "About to get like data with id : " + postId);

			String myResponse = mFacebook.request(postId + "/likes",	myBundle, "GET");

			jso = (JSONObject) new JSONTokener(myResponse).nextValue();
			JSONArray jsonArray = jso.getJSONArray("data");
			// jso is reused for each array entry once the outer object has given up its data
			// array.
			for (int i = 0; i < jsonArray.length(); i++) {
				jso = (JSONObject) jsonArray.get(i);
				FBLike l = new FBLike(jso.getString("id"), jso.getString("name"));
				likes.add(l);
			}
			Log.i(TAG, "Like response : " + myResponse);
		} catch (FileNotFoundException e) {
			Log.e(TAG,"Problem getting comments",e);
		} catch (MalformedURLException e) {
			Log.e(TAG,"Problem getting comments",e);
		} catch (IOException e) {
			Log.e(TAG,"Problem getting comments",e);
		} catch (JSONException e) {
			Log.e(TAG,"Problem getting comments",e);
		}

		return likes;
	}


	/**
	 * A single dialog created in the constructor and shared by both tasks, each showing it on
	 * start and dismissing it when done.
	 */
	private ProgressDialog mSpinner;

}
