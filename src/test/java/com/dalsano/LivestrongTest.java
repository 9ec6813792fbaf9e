/*
 * Runs the fundraising screens end to end against LivestrongStub, started over a fresh temporary
 * folder for each test, with GraphStub taking the share post. Each test gets its own user name.
 * The JSON file setUp writes under that name holds two gifts, of 25 and 75, which the home screen
 * later totals as $100.00 raised. register() creates an account through the service singleton and
 * signs out again, so tests sign in through the menu screen's form as a user would. Helpers find
 * views by exact text, type into fields, poll with Host.pump for up to 15 s, and read the alert
 * that appeared after a given earlier one. NATIVE graphics mode makes drawing produce real pixels
 * for the progress bar and avatar checks.
 */
package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.livestrong.LivestrongChangeFundraisingUrlActivity;
import com.dalsano.livestrong.LivestrongChangePasswordActivity;
import com.dalsano.livestrong.LivestrongDonationsActivity;
import com.dalsano.livestrong.LivestrongFacebookShareActivity;
import com.dalsano.stubs.GraphStub;
import com.dalsano.livestrong.LivestrongHomeActivity;
import com.dalsano.livestrong.LivestrongMenuActivity;
import com.dalsano.livestrong.LivestrongMyInfoActivity;
import com.dalsano.livestrong.LivestrongSignUpActivity;
import com.dalsano.livestrong.api.LivestrongService;
import com.dalsano.livestrong.api.LivestrongUser;
import com.dalsano.stubs.LivestrongStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivestrongTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static, so it keeps counting across tests in one process. Added to the nanoTime part, it
	 * keeps two names made close together distinct. Example: nanoTime % 100000000 = 12345678 and n
	 * = 0 give "runner123456780".
	 */
	static int n;
	String user;
	/**
	 * LivestrongService is a shared singleton, so setUp clears its current user to keep one test's
	 * sign-in from leaking into the next.
	 */
	LivestrongService service = LivestrongService.getInstance();

	@Before
	public void setUp() throws Exception {
		Host.install();
		LivestrongStub.start(tmp.getRoot());
		service.setCurrentUser(null);
		user = "runner" + System.nanoTime() % 100000000 + (n++);
		// The file is named after the user, so only this test's account sees these two gifts. The
		// amounts 25 + 75 = 100 against the form's goal of 400 give the 25% bar checked later.
		Files.writeString(new File(tmp.getRoot(), user + ".json").toPath(), "[{\"id\":7,\"amount\":25,\"name\":{\"first\":\"Ann\",\"last\":\"Lee\"},\"date\":\"2012-03-07\"},"
				+ "{\"id\":8,\"amount\":75,\"name\":{\"first\":\"Bo\",\"last\":\"Diaz\"},\"date\":\"2012-03-09\"}]");
	}

	/**
	 * Matches the whole text exactly, unlike Host.texts or findViewsWithText, and returns the
	 * first hit in depth-first order, or null.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		// performClick returns true only when a click listener ran, so a label with no handler
		// fails here.
		assertTrue(v.performClick());
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void until(BooleanSupplier c) {
		// Pumps in 30 ms steps until the condition holds or 15 s pass. The condition is checked
		// once more, so a timeout fails with an assertion.
		for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean() && System.currentTimeMillis() < end;) Host.pump(30);
		assertTrue(c.getAsBoolean());
	}

	/** A message shown after the given alert (progress dialogs aside), or null. */
	static String shown(AlertDialog before) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded explicitly. Only the latest alert
		// is looked at: if it is still `before`, nothing new has appeared.
		return d == null || d == before || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	static String alert(AlertDialog before) {
		until(() -> shown(before) != null);
		return shown(before);
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Every field starts valid, with matching passwords and a goal of 400, so each caller can
	 * break exactly one rule.
	 */
	LivestrongSignUpActivity signUpForm(String name, String url) {
		LivestrongSignUpActivity a = Robolectric.buildActivity(LivestrongSignUpActivity.class).setup().get();
		type(a, R.id.first_name, "Pat");
		type(a, R.id.last_name, "Quinn");
		type(a, R.id.email, "pat@example.org");
		type(a, R.id.user_name, name);
		type(a, R.id.password, "secret1");
		type(a, R.id.retype_password, "secret1");
		type(a, R.id.fundraising_url, url);
		type(a, R.id.fundraising_goal, "400");
		return a;
	}

	/** Signs in through the menu screen's form; returns the finished or still open screen. */
	LivestrongMenuActivity signIn(String name, String password) {
		LivestrongMenuActivity m = Robolectric.buildActivity(LivestrongMenuActivity.class).setup().get();
		// Sign In is clicked once before the fields are filled and again after. The latest alert
		// is captured in between, so only an alert caused by the submit counts.
		click(m, "Sign In");
		type(m, R.id.user_name, name);
		type(m, R.id.password, password);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(m, "Sign In");
		// Returns once the screen finishes or an alert appears. Callers tell success from refusal
		// by isFinishing.
		until(() -> m.isFinishing() || shown(before) != null);
		return m;
	}

	void register(String name) throws Exception {
		LivestrongUser u = new LivestrongUser(name, "secret1", "pat@example.org", "Pat", "Quinn", name + "-page", 40000);
		service.createUser(u);
		service.processRegistration(u);
		// The account gets its page name, and the service is signed out, so the test must sign in
		// through the screens.
		service.updateShortcut(name + "-page");
		service.setCurrentUser(null);
	}

	@Test
	public void signUpCreatesAccountAndOpensHome() throws Exception {
		NikeBOOM boom = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		// The intents are kept so results can later be handed back down the chain of screens by
		// hand.
		shadowOf(boom).clickMenuItem(R.id.livestrong);
		Intent toMenu = shadowOf(boom).getNextStartedActivity();
		LivestrongMenuActivity menu = Robolectric.buildActivity(LivestrongMenuActivity.class, toMenu).setup().get();
		click(menu, "Sign Up");
		Intent toSignUp = shadowOf(menu).getNextStartedActivity();
		assertEquals(LivestrongSignUpActivity.class.getName(), toSignUp.getComponent().getClassName());

		// Another account first takes the page name user + "x-page". The form then asks for that
		// same page, which forces the numbered page name checked below.
		register(user + "x");
		LivestrongSignUpActivity a = signUpForm(user, user + "x-page");
		click(a, "Sign Up");
		assertTrue(alert(null).startsWith("Done!"));
		// Accepting the "Done!" alert finishes the sign-up screen with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// the taken page address got a number added
		assertTrue(service.getCurrentUser().getFundraisingUrl().matches(user + "x-page\\d+"));

		// Results travel back by hand: sign-up to menu, and menu to home. The home activity then
		// opens the fundraising home screen.
		shadowOf(menu).receiveResult(toSignUp, Activity.RESULT_OK, null);
		assertTrue(menu.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		shadowOf(boom).receiveResult(toMenu, Activity.RESULT_OK, null);
		assertEquals(LivestrongHomeActivity.class.getName(), shadowOf(boom).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signIn(user, "secret1").isFinishing());
		Activity home = Robolectric.buildActivity(LivestrongHomeActivity.class).setup().get();
		String texts = Host.texts(home.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Pat Quinn's\nFundraising Page") && texts.contains("$100.00") && texts.contains("Goal: $400.00"));
	}

	@Test
	public void signUpShowsEachInvalidField() {
		// Each row gives a field's id name, a bad value and the name of the error string expected.
		// The goal is refused both when too large and when it is only ".".
		String[][] cases = { { "first_name", "", "error_invalid_form" }, { "user_name", "abcd", "error_username_size" },
				{ "email", "pat@", "error_invalid_email" }, { "password", "abcd", "error_invalid_password" },
				{ "retype_password", "secret2", "error_passwords_not_match" }, { "fundraising_goal", "10000", "error_invalid_goal" },
				{ "fundraising_goal", ".", "error_invalid_goal" } };
		for (String[] c : cases) {
			LivestrongSignUpActivity f = signUpForm(user, "page");
			// Names are resolved at run time. A misspelled id name gives 0, so findViewById
			// returns null and type fails.
			type(f, f.getResources().getIdentifier(c[0], "id", "com.dalsano"), c[1]);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(f, "Sign Up");
			// The alert present before each submit is captured fresh, so the previous case's
			// message never passes for this one's.
			assertEquals(c[0], str(f.getResources().getIdentifier(c[2], "string", "com.dalsano")), alert(before));
			assertFalse(f.isFinishing());
		}
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void signInRefusesWrongPasswordAndEmptyFields() throws Exception {
		register(user);
		// An empty password is refused with the incomplete-login message. A wrong one is refused
		// with the login error, and the screen stays open.
		LivestrongMenuActivity m = signIn(user, "");
		assertEquals(str(R.string.login_incomplete), alert(null));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		m = signIn(user, "wrong1");
		assertEquals(str(R.string.login_error), alert(before));
		assertFalse(m.isFinishing());
		assertFalse(service.isLoggedIn());
		m.finish();
		// Finishing after only refused attempts leaves RESULT_CANCELED as the result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
	}

	@Test
	public void homeShowsRaisedGoalProgressAndLogsOut() throws Exception {
		register(user);
		assertTrue(signIn(user, "secret1").isFinishing());
		// A successful sign-in stores the user name in the shared preferences.
		assertEquals(user, RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0).getString("livestrongusername", null));
		Activity home = Robolectric.buildActivity(LivestrongHomeActivity.class).setup().get();
		assertEquals("$100.00", ((TextView) home.findViewById(R.id.raised)).getText().toString());
		assertEquals("Goal: $400.00", ((TextView) home.findViewById(R.id.goal)).getText().toString());
		View bar = home.findViewById(R.id.progress_bar);
		// At exactly 100 by 10 pixels each pixel column is 1% of the bar. With 100 of 400 raised,
		// x = 20 lies in the first 25 filled columns and x = 30 lies in the track.
		bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 100, 10);
		Bitmap b = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		// 25% raised: the first quarter is filled, the rest is track
		assertEquals(0xffffd200, b.getPixel(20, 5));
		assertEquals(0xff333333, b.getPixel(30, 5));

		click(home, "My Donations");
		assertEquals(LivestrongDonationsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, "My Info");
		assertEquals(LivestrongMyInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, "My Rewards");
		assertEquals("My rewards", ShadowToast.getTextOfLatestToast());
		// The options menu is created and prepared by hand, and its logout item is then clicked by
		// the id the screen gives it.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertEquals("Logout", menu.findItem(1999).getTitle());
		shadowOf(home).clickMenuItem(1999);
		assertTrue(home.isFinishing());
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void donationsMarkThankedSurvivesSignInAndSendThanks() throws Exception {
		register(user);
		assertTrue(signIn(user, "secret1").isFinishing());
		LivestrongDonationsActivity d = Robolectric.buildActivity(LivestrongDonationsActivity.class).setup().get();
		ListView list = d.getListView();
		// The two seeded gifts form the list. A row shows the amount, the donor's full name and
		// the date rewritten month first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("$25.00\nAnn Lee\n03/07/2012\n", Host.texts(list.getAdapter().getView(0, null, list)));
		Button mark = (Button) d.findViewById(R.id.mark_as_thanked);
		assertFalse(mark.isEnabled());
		// Selecting a row enables the mark button. Marking disables it again and shows the row's
		// thanked marker.
		list.performItemClick(null, 0, 0);
		assertTrue(mark.isEnabled());
		mark.performClick();
		assertFalse(mark.isEnabled());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.thanked).getVisibility());

		// After a fresh sign-in the gift is still thanked: the button shows the already-thanked
		// label and stays disabled.
		assertTrue(signIn(user, "secret1").isFinishing());
		d = Robolectric.buildActivity(LivestrongDonationsActivity.class).setup().get();
		list = d.getListView();
		list.performItemClick(null, 0, 0);
		mark = (Button) d.findViewById(R.id.mark_as_thanked);
		assertEquals(str(R.string.already_thanked), mark.getText().toString());
		assertFalse(mark.isEnabled());

		// Selecting the second gift and sending thanks opens the share screen with a message
		// naming that donor.
		list.performItemClick(null, 1, 1);
		d.findViewById(R.id.send_thanks).performClick();
		Intent share = shadowOf(d).getNextStartedActivity();
		assertEquals(LivestrongFacebookShareActivity.class.getName(), share.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(LivestrongFacebookShareActivity.class, share).setup().get();
		assertTrue(Host.texts(s.getWindow().getDecorView()).contains("Thank you, Bo Diaz, for supporting my fundraising."));
		// GraphStub is started just before publishing, and the test then checks its recorded posts
		// for the thank-you text.
		GraphStub.start();
		click(s, "Publish");
		until(s::isFinishing);
		boolean posted = false;
		for (org.json.JSONObject p : GraphStub.posts.values())
			posted |= p.optString("description").contains("Thank you, Bo Diaz");
		assertTrue(posted);
		// Handing the share result back marks the gift thanked in memory. After signing in again,
		// gift id 8 is still thanked, so the mark was kept beyond the session.
		shadowOf(d).receiveResult(share, shadowOf(s).getResultCode(), null);
		assertTrue(service.getCurrentUser().getGifts().get(1).isThanked());
		assertTrue(signIn(user, "secret1").isFinishing());
		assertTrue(service.getCurrentUser().getGiftsMap().get(8).isThanked());
	}

	@Test
	public void myInfoSavesTextPhotoAndOpensUrl() throws Exception {
		register(user);
		assertTrue(signIn(user, "secret1").isFinishing());
		LivestrongMyInfoActivity a = Robolectric.buildActivity(LivestrongMyInfoActivity.class).setup().get();
		service.getCurrentUser().setToken("expired"); // the session timed out: saving signs in again
		type(a, R.id.why_iam_doing_this, "For my mom");
		type(a, R.id.my_fundraising_message, "Give a little");
		click(a, "Save");
		until(a::isFinishing);
		String cons = service.getCurrentUser().getConsId();
		// The fundraising message is stored in the preferences under a key built from the
		// account's cons id.
		assertEquals("Give a little", RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0).getString("LivestrongUser-" + cons + ".fundraisingMessage", null));
		// Motivation is cleared locally and then reloaded from the server, proving the save
		// reached it.
		service.getCurrentUser().setMotivation(null);
		service.getPersonalPageInfo();
		assertEquals("For my mom", service.getCurrentUser().getMotivation());

		a = Robolectric.buildActivity(LivestrongMyInfoActivity.class).setup().get();
		click(a, "View Fundraising URL");
		assertEquals("http://laf.livestrong.org/goto/" + user + "-page", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.avatar).performClick();
		// The avatar starts a pick intent, and the result handed back points at a 40 by 40 red PNG
		// file.
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = tmp.newFile("me.png");
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// once the upload's last call (the thumbnail) is in, the stand-in is held (it answers one request at a
		// time): the screen must close its progress dialog without waiting for the photo to load
		for (long end = System.currentTimeMillis() + 15000; service.getCurrentUser().getPersonalPhotoThumbUrl() == null && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// Polling first uses real time, not pump, until the thumbnail URL is set. The holder
		// thread then takes the LivestrongStub class lock and signals `held`. It returns true only
		// if `free` is counted down within 20 s, which proves the dialog closed while the lock was
		// still held.
		CountDownLatch held = new CountDownLatch(1), free = new CountDownLatch(1);
		FutureTask<Boolean> holder = new FutureTask<>(() -> {
			synchronized (LivestrongStub.class) {
				held.countDown();
				return free.await(20, TimeUnit.SECONDS);
			}
		});
		new Thread(holder).start();
		assertTrue(held.await(15, TimeUnit.SECONDS));
		Dialog saving = ShadowDialog.getLatestDialog();
		until(() -> !saving.isShowing());
		free.countDown();
		assertTrue("the screen waited for the photo", holder.get());
		ImageView avatar = (ImageView) a.findViewById(R.id.avatar);
		// Once the lock is released the photo loads. It must keep its 40-pixel width and show red
		// at its centre.
		until(() -> avatar.getDrawable() instanceof BitmapDrawable);
		assertTrue(service.getCurrentUser().getPersonalPhotoUrl().startsWith("https://secure.livestrong.org/site/photos/"));
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertTrue(Color.red(shown.getPixel(20, 20)) > 200 && Color.green(shown.getPixel(20, 20)) < 50);
	}

	@Test
	public void changePasswordThenSignInWithNewOne() throws Exception {
		register(user);
		assertTrue(signIn(user, "secret1").isFinishing());
		LivestrongMyInfoActivity info = Robolectric.buildActivity(LivestrongMyInfoActivity.class).setup().get();
		click(info, "Change Password");
		LivestrongChangePasswordActivity c = Robolectric.buildActivity(LivestrongChangePasswordActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		c.getSharedPreferences("BOOM", 0).edit().putString("livestrongpass", "secret9").commit(); // another account's sign-in
		// The cases are: empty old password; an old password equal to the stored preference but
		// not to the account's; and a mismatched retype. The new password has a space, & and %, so
		// it must come through sending and sign-in unchanged.
		String[][] cases = { { "", "a b&c%1", "a b&c%1", "complete_all_fields" }, { "secret9", "a b&c%1", "a b&c%1", "wrong_old_password" },
				{ "secret1", "a b&c%1", "a b&c%2", "wrong_retype_password" } };
		for (String[] k : cases) {
			type(c, R.id.old_password, k[0]);
			type(c, R.id.new_password, k[1]);
			type(c, R.id.retype_password, k[2]);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(c, "Change Password");
			assertEquals(str(c.getResources().getIdentifier(k[3], "string", "com.dalsano")), alert(before));
		}
		// Only the retype field is corrected. The old password is still "secret1" from the last
		// case.
		type(c, R.id.retype_password, "a b&c%1");
		click(c, "Change Password");
		until(c::isFinishing);
		assertEquals("a b&c%1", c.getSharedPreferences("BOOM", 0).getString("livestrongpass", null));
		// After the change the old password is refused and the new one is accepted.
		assertFalse(signIn(user, "secret1").isFinishing());
		assertTrue(signIn(user, "a b&c%1").isFinishing());
	}

	@Test
	public void changeFundraisingUrlRefusesEmptyAndTaken() throws Exception {
		// Two accounts are registered, so user + "x-page" is already taken when this user tries to
		// claim it.
		register(user + "x");
		register(user);
		assertTrue(signIn(user, "secret1").isFinishing());
		LivestrongChangeFundraisingUrlActivity c = Robolectric.buildActivity(LivestrongChangeFundraisingUrlActivity.class).setup().get();
		type(c, R.id.fundraising_url, "");
		click(c, "Save");
		assertEquals(str(R.string.complete_fundraising_url), alert(null));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(c, R.id.fundraising_url, user + "x-page");
		click(c, "Save");
		assertEquals(str(R.string.signup_shortcut_error), alert(before));
		assertFalse(c.isFinishing());
		// A free page name is saved, the screen finishes, and the current user's fundraising URL
		// becomes that name.
		type(c, R.id.fundraising_url, user + "-new");
		click(c, "Save");
		until(c::isFinishing);
		assertEquals(user + "-new", service.getCurrentUser().getFundraisingUrl());
	}
}
