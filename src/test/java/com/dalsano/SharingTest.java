/*
 * Runs the sharing paths against GraphStub and TwitterStub, both started in setUp, under
 * Robolectric with native graphics. Tests build the completion screen with complete, open the
 * share dialog with shareVia, drive the compose screen and return its result by hand, since
 * Robolectric delivers no activity results itself. Anything that arrives later is awaited with
 * until, which pumps the main looper while polling a condition. State passes between steps through
 * the "BOOM" preferences, FacebookDataSingleton, and the posts and statuses the stubs record.
 */
package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.fb.FBComment;
import com.dalsano.fb.FBLike;
import com.dalsano.fb.FacebookDataSingleton;
import com.dalsano.fb.FacebookService;
import com.dalsano.fb.FacebookSharing;
import com.dalsano.music.P5Complete;
import com.dalsano.stubs.GraphStub;
import com.dalsano.stubs.TwitterStub;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sharing: Facebook posts and cheers from the completion screen, Twitter, the sharing settings page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.install();
		GraphStub.start();
		TwitterStub.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0);
	}

	@Test
	public void facebookPostGetsCheersAndCompleteListsComments() throws Exception {
		// Each test passes its own workout id.
		P5Complete done = complete(7001);
		shareVia(done, "FACEBOOK");
		// The compose screen is started for a result; that same intent both builds it and goes
		// back with receiveResult.
		Intent compose = shadowOf(done).getNextStartedActivityForResult().intent;
		Activity fbm = Robolectric.buildActivity(FBoomMessage.class, compose).setup().get();
		String text = done.getString(R.string.workout_post_done);
		// The compose text is prefilled with workout_post_done.
		assertEquals(text, ((TextView) fbm.findViewById(R.id.emailtext)).getText().toString());
		click(fbm, "Send");
		shadowOf(done).receiveResult(compose, Activity.RESULT_OK, shadowOf(fbm).getResultIntent());
		// Waits until the post id lands in the singleton; the alert then confirms the post.
		until(() -> FacebookDataSingleton.INSTANCE.getPostId() != null);
		assertEquals("Workout posted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String postId = FacebookDataSingleton.INSTANCE.getPostId();
		// The stub keeps each post under its id, so the message that reached it can be checked.
		JSONObject post = GraphStub.posts.get(postId);
		assertEquals(text, post.getString("message"));

		// A friend token from the stub, so the comment and the like come from someone other than
		// the poster.
		String friend = GraphStub.friend("Alex Friend");
		graph(postId + "/comments", "access_token=" + friend + "&message=" + URLEncoder.encode("Go go go!", "UTF-8"));
		graph(postId + "/likes", "access_token=" + friend);
		// Waits until the singleton holds exactly one comment and one like.
		until(() -> FacebookDataSingleton.INSTANCE.getCurrentComments() != null
				&& FacebookDataSingleton.INSTANCE.getCurrentComments().size() == 1
				&& FacebookDataSingleton.INSTANCE.getCurrentLikes().size() == 1);
		// The cheer must play the crowd sample, logged under PlaySample, with no error entry.
		until(() -> ShadowLog.getLogsForTag("PlaySample").stream().anyMatch(l -> l.msg.equals("playsample done")));
		assertTrue(ShadowLog.getLogsForTag("PlaySample").stream().anyMatch(l -> l.msg.equals("resid=" + R.raw.crowd)));
		assertTrue(ShadowLog.getLogsForTag("PlaySample").stream().noneMatch(l -> l.type == Log.ERROR));

		// With autoshare on, a new completion screen shows both counts and fills the comment list
		// once loaded.
		prefs.edit().putBoolean("autoshare", true).commit();
		P5Complete after = complete(7002);
		assertEquals("(1)", ((TextView) after.findViewById(R.id.cheerCount)).getText().toString());
		assertEquals("(1)", ((TextView) after.findViewById(R.id.commentCount)).getText().toString());
		ListView list = (ListView) after.findViewById(R.id.list);
		until(() -> list.getVisibility() == View.VISIBLE);
		// Builds the row straight from the adapter, since list rows are not laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(Host.texts(row).contains("Alex Friend\nGo go go!"));
		// The friend's picture must be saved to a non-empty file.
		assertTrue(new File(History.friendimagepath(after, "Alex Friend")).length() > 0);
	}

	@Test
	public void twitterSignInFromSettingsThenLogOut() throws Exception {
		TwitterStub.account("sam_runs", "s3cret");
		ActivityController<S1Settings> c = Robolectric.buildActivity(S1Settings.class, sharingPage()).setup();
		TextView access = (TextView) c.get().findViewById(R.id.twitteraccess);
		assertEquals("NOT LOGGED IN", access.getText().toString());
		access.performClick();
		// Paused and stopped before TwitterEnable runs, as leaving for it would do.
		c.pause().stop();
		// The reply must mention Auth, report success and have stored the screen name.
		Intent reply = twitterEnable(shadowOf(c.get()).getNextStartedActivityForResult().intent, "sam_runs", "s3cret");
		assertTrue(reply.getStringExtra("com.dalsano.twittereply").contains("Auth"));
		assertTrue(reply.getBooleanExtra("com.dalsano.twitterok", false));
		assertEquals("sam_runs", prefs.getString("twitter_screen_name", null));
		shadowOf(c.get()).receiveResult(new Intent(c.get(), TwitterEnable.class), Activity.RESULT_OK, reply);
		// Restarting refreshes the label to LOG OUT plus the upper-cased name.
		c.restart().resume();
		assertEquals("LOG OUT SAM_RUNS", access.getText().toString());

		// A second tap logs out and clears name, token and secret.
		access.performClick();
		assertEquals("NOT LOGGED IN", access.getText().toString());
		assertNull(prefs.getString("twitter_screen_name", null));
		assertNull(prefs.getString("twitter_token", null));
		assertNull(prefs.getString("twitter_secret", null));
	}

	@Test
	public void twitterWrongPasswordStoresNothing() throws Exception {
		TwitterStub.account("kim_lifts", "right");
		Intent reply = twitterEnable(new Intent(RuntimeEnvironment.getApplication(), TwitterEnable.class), "kim_lifts", "wrong");
		// A rejected password comes back as a 401 message with the flag false, still under
		// RESULT_OK, and stores no token.
		assertEquals("Twitter sign in failed (401)", reply.getStringExtra("com.dalsano.twittereply"));
		assertFalse(reply.getBooleanExtra("com.dalsano.twitterok", true));
		assertNull(prefs.getString("twitter_token", null));
	}

	@Test
	public void tweetFromShareDialogReachesTwitter() throws Exception {
		TwitterStub.account("lee_jumps", "pw");
		// Signing in first leaves stored credentials for the later TwitterEnable run.
		twitterEnable(new Intent(RuntimeEnvironment.getApplication(), TwitterEnable.class), "lee_jumps", "pw");
		P5Complete done = complete(7003);
		shareVia(done, "TWITTER");
		Intent compose = shadowOf(done).getNextStartedActivityForResult().intent;
		Activity fbm = Robolectric.buildActivity(FBoomMessage.class, compose).setup().get();
		click(fbm, "Send");
		shadowOf(done).receiveResult(compose, Activity.RESULT_OK, shadowOf(fbm).getResultIntent());
		// After the compose result, the Twitter path starts TwitterEnable carrying the same
		// message.
		Intent te = shadowOf(done).getNextStartedActivityForResult().intent;
		assertEquals(shadowOf(fbm).getResultIntent().getStringExtra("com.dalsano.fbmsg"), te.getStringExtra("com.dalsano.twittermessage"));
		// No name, so no dialog: the stored sign-in posts the status.
		Intent reply = twitterEnable(te, null, null);
		// The most recent status is the one just posted.
		JSONObject status = TwitterStub.statuses.get(TwitterStub.statuses.size() - 1);
		assertTrue(status.getString("text").endsWith(" " + done.getString(R.string.workout_post_done_twitter)));
		assertEquals("lee_jumps", status.getJSONObject("user").getString("screen_name"));
		shadowOf(done).receiveResult(te, Activity.RESULT_OK, reply);
		assertEquals("Posted to Twitter", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookLogInAndOutOnSettingsPage() throws Exception {
		ActivityController<S1Settings> c = Robolectric.buildActivity(S1Settings.class, sharingPage()).setup();
		S1Settings s = c.get();
		View ok = s.findViewById(R.id.facebook_ok), ng = s.findViewById(R.id.facebook_ng);
		assertEquals(View.VISIBLE, ng.getVisibility());
		// Tapping log-in must show the account name, save a picture file over 10 bytes and turn
		// autoshare on.
		ng.performClick();
		until(() -> ok.getVisibility() == View.VISIBLE);
		assertEquals("Pat Standin", ((TextView) ok.findViewById(R.id.text1)).getText().toString());
		assertTrue(s.getFileStreamPath(S1Settings.IMAGENAME).length() > 10);
		assertTrue(((CheckBoom) s.findViewById(R.id.autoshareonoff)).isChecked());
		// Pausing stores the name and token.
		c.pause();
		assertEquals("Pat Standin", prefs.getString("fbname", null));
		assertTrue(prefs.getString("fbtoken", null) != null);
		c.resume();

		// Logging out must swap the views back, clear the token and turn autoshare off.
		click(s, "Log out");
		until(() -> ng.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ok.getVisibility());
		assertNull(prefs.getString("fbtoken", null));
		assertFalse(((CheckBoom) s.findViewById(R.id.autoshareonoff)).isChecked());
	}

	@Test
	public void facebookServiceTakesBareStartsAndStopsPollingWhenDestroyed() throws Exception {
		// The service's controller is looked up from Host.services by its component.
		ServiceController<? extends Service> sc = Host.services.get(new ComponentName(RuntimeEnvironment.getApplication(), FacebookService.class));
		Thread[] poller = new Thread[1];
		CountDownLatch polled = new CountDownLatch(1);
		// Replaces the sharing object with one that records the thread calling getComments and
		// counts down on its first poll.
		FacebookService.setFacebookSharing(new FacebookSharing(RuntimeEnvironment.getApplication(), null) {
			@Override
			public List<FBComment> getComments(String postId) {
				poller[0] = Thread.currentThread();
				polled.countDown();
				return new ArrayList<>();
			}

			@Override
			public List<FBLike> getLikes(String postId) {
				return new ArrayList<>();
			}
		});
		sc.get().onStartCommand(null, Service.START_FLAG_RETRY, 1); // the sticky restart after a kill
		// Then a normal start with an intent; one poll must follow within 30 s.
		sc.withIntent(new Intent(RuntimeEnvironment.getApplication(), FacebookService.class)).startCommand(0, 2);
		assertTrue(polled.await(30, TimeUnit.SECONDS));
		sc.destroy();
		// Destroying the service must end the polling thread within 30 s.
		poller[0].join(30000);
		assertFalse(poller[0].isAlive());
	}

	/** The completion screen as the player starts it. */
	P5Complete complete(int workoutId) {
		// 600000 ms is ten minutes, for both the final and the total time.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), P5Complete.class).putExtra("com.dalsano.finaltime", 600000)
				.putExtra("com.dalsano.totalmillis", 600000).putExtra("com.dalsano.fberror", false)
				.putExtra("com.dalsano.workoutid", workoutId);
		return Robolectric.buildActivity(P5Complete.class, i).setup().get();
	}

	static Intent sharingPage() {
		// The facebooking extra opens the settings screen on its sharing page.
		return new Intent(RuntimeEnvironment.getApplication(), S1Settings.class).putExtra("com.dalsano.facebooking", true);
	}

	/** Taps Share on the screen and the row of the share dialog. */
	static void shareVia(Activity a, String row) {
		click(a, "Share");
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Rows are built from the adapter, and the match needs the whole first line followed
			// by a newline, so a longer label does not match.
			if (Host.texts(v).startsWith(row + "\n")) {
				lv.performItemClick(v, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + row);
	}

	/** Runs TwitterEnable, signing in through its dialog when a name is given; returns its reply. */
	static Intent twitterEnable(Intent i, String name, String password) {
		Activity te = Robolectric.buildActivity(TwitterEnable.class, i).setup().get();
		if (name != null) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog's view holds the name field first and the password field second.
			ViewGroup fields = (ViewGroup) shadowOf(d).getView();
			((EditText) fields.getChildAt(0)).setText(name);
			((EditText) fields.getChildAt(1)).setText(password);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Waits for the screen to finish; RESULT_OK is required even when sign-in fails.
		until(te::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(te).getResultCode());
		return shadowOf(te).getResultIntent();
	}

	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no " + text);
		v.performClick();
	}

	static View find(View v, String text) {
		// Exact match, depth-first in child order; contentEquals compares against any
		// CharSequence, styled text included. SetupTest's click matches a prefix among touchables
		// instead.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** Pumps the main looper until the condition holds, for at most 30 s. */
	static void until(BooleanSupplier b) {
		// 150 pumps of 200 ms give 30 s; the last assertTrue re-checks, so a timeout fails with
		// the condition still false.
		for (int i = 0; i < 150 && !b.getAsBoolean(); i++) Host.pump(200);
		assertTrue(b.getAsBoolean());
	}

	/** A friend's POST to the Graph API. */
	static void graph(String path, String form) throws Exception {
		// Sends the form under the friend's token, closes the body stream before reading the
		// response, and expects 200.
		HttpURLConnection c = (HttpURLConnection) new URL("https://graph.facebook.com/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}
}
