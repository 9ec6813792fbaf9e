/*
 * Drives the history list and detail, the settings page and its sub-screens, and the about pages
 * through Robolectric. Each test checks what a screen shows, which activity each of its buttons
 * starts, and what ends up in the "BOOM" shared preferences once the activity pauses. setUp calls
 * Host.install so services and the media store exist before any activity is built. Host.pump lets
 * work posted during creation run before views are read. Preferences written through c.get()
 * before setup() are already in place when the activity's lifecycle starts, which is how the
 * history and clear-all tests seed their state.
 */
package com.dalsano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.dalsano.fb.FBComment;
import com.dalsano.music.P2NewPlayer;
import com.dalsano.music.Player;
import com.dalsano.music.PowerSongSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** History list and detail, the settings page and its sub-screens, About BOOM. */
@RunWith(RobolectricTestRunner.class)
public class HistorySettingsTest {
	@Before
	public void setUp() {
		Host.install();
	}

	/**
	 * Every screen here reads and writes this one file, opened in private mode (0), so a value
	 * stored through one activity is seen through any other.
	 */
	static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("BOOM", 0);
	}

	/**
	 * Returns the first match findViewsWithText finds under root, cast to Button. It throws
	 * IndexOutOfBoundsException when no view carries the text and ClassCastException when the
	 * match is not a Button.
	 */
	static Button button(View root, String text) {
		List<View> found = new ArrayList<>();
		root.findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	@Test
	public void storedWorkoutShowsInListAndDetailAndLongPressDeletesIt() {
		ActivityController<H1HistoryList> c = Robolectric.buildActivity(H1HistoryList.class);
		H1HistoryList a = c.get();
		// These preferences are seeded before the Player and the history record below are created,
		// and before setup() runs the list activity.
		prefs(a).edit().putInt("workoutno", 2).putInt("workoutminutes", 20).commit();
		new Coachinator(a).realize_resource_files();
		Player p = new Player(a);
		Noise coach = new Noise();
		coach.artist = "Joe-Cole";
		History h = new History(a);
		// addworkout returns the new row id, which is used to attach the comment and, at the end,
		// to check that the cheers and coach names were deleted along with the workout.
		int id = h.addworkout(p, List.of(coach));
		// One comment plus a like count of 2. The row is later expected to show Cheers:3 (1 + 2),
		// and the detail to show "(1)  /  (2) Likes".
		h.addfbcomments(id, List.of(new FBComment(null, "Pat Friend", "Keep going")), 2);
		c.setup();
		// Let the list's loading finish on the main looper before its rows are read.
		Host.pump(100);

		ListView list = a.findViewById(android.R.id.list);
		View row = list.getChildAt(0);
		String text = Host.texts(row);
		// The row's whole text is the failure message, so a mismatch shows what was actually
		// rendered.
		assertTrue(text, text.contains("Basic Workout") && text.contains("30 mins") && text.contains("Cheers:3"));
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());

		// The click only records the intent it starts, so the detail activity is then built from
		// that same intent to receive the workout it names.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(H2History.class.getName(), open.getComponent().getClassName());
		H2History d = Robolectric.buildActivity(H2History.class, open).setup().get();
		Host.pump(100);
		String detail = Host.texts(d.getWindow().getDecorView());
		for (String s : new String[] { "WORKOUT TIME", "30:00", "ALL SONGS", "3 tracks", "(1)  /  (2) Likes", "Pat Friend", "Keep going" })
			assertTrue(s + " in " + detail, detail.contains(s));
		// The first row of the detail list must have had a drawable loaded into its image view,
		// not just a blank placeholder.
		assertNotNull(((ImageView) ((ListView) d.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.image)).getDrawable());

		// Repeating must start the player with the same jumble string the Player produces, plus
		// exactly one recorded coach id, which must be a real row id (> 0).
		d.findViewById(R.id.repeatworkout).performClick();
		Intent again = shadowOf(d).getNextStartedActivity();
		assertEquals(P2NewPlayer.class.getName(), again.getComponent().getClassName());
		assertEquals(p.jumble(), again.getStringExtra("com.dalsano.jumble"));
		ArrayList<Integer> ids = again.getIntegerArrayListExtra("com.dalsano.coachids");
		assertEquals(1, ids.size());
		assertTrue(ids.get(0) > 0);
		// a repeated clip of another type than the slot asks for is not played in it
		Coachinator co = new Coachinator(d);
		// The id of a type-3 speech clip is read straight from the database. This lets the repeat
		// list hold a clip whose type differs from the slot being asked for.
		int cooldown;
		// try-with-resources closes the cursor and then the database. The result of moveToFirst is
		// ignored, so an empty type-3 set would fail at getInt.
		try (SQLiteDatabase db = co.Database(false); Cursor q = db.rawQuery("select _id from speech where type=3", null)) {
			q.moveToFirst();
			cooldown = q.getInt(0);
		}
		// repeatlist is rebuilt before each call, so both requests start from the same single
		// cooldown entry.
		co.repeatlist = new ArrayList<>(List.of(cooldown));
		assertEquals(4, co.getCoachingNoise(4, 0, false, null).type);
		co.repeatlist = new ArrayList<>(List.of(cooldown));
		assertNull(co.getCoachingNoise(5, 0, false, null)); // no end clip to add

		// A long press asks for confirmation, and the title names the workout's length (30 minutes
		// here).
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this 30 minute workout?", shadowOf(ask).getTitle());
		// Confirming deletes the workout. After pumping, the same list view must be empty and the
		// empty view shown, and History must hold no row, cheers or coach names for the id.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump(100);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
		assertTrue(h.getHistory(0).isEmpty() && h.getCheers("" + id).isEmpty() && h.getCoachNames("" + id).isEmpty());
	}

	@Test
	public void settingsButtonsOpenTheirScreensAndNotificationsIsStored() {
		// setup() runs create, start and resume, so the screen's buttons are live.
		ActivityController<S1Settings> c = Robolectric.buildActivity(S1Settings.class).setup();
		S1Settings s = c.get();
		View root = s.getWindow().getDecorView();
		// Map.of has no fixed order. Each click is therefore checked against the very next started
		// intent rather than a sequence. "Sharing" leads back to S1Settings itself.
		Map<String, Class<?>> opens = Map.of("About BOOM", AboutBoom.class, "Athlete Motivation", AttaboyFrequency.class,
				"Power Songs", PowerSongSetupActivity.class, "Workout Defaults", S2WorkoutTime.class,
				"Athlete Coach Messages", EditCoaches.class, "Sharing", S1Settings.class, "Change Sport", NikeBOOM.class);
		for (Map.Entry<String, Class<?>> e : opens.entrySet()) {
			button(root, e.getKey()).performClick();
			assertEquals(e.getKey(), e.getValue().getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
		// After the clicks, sportno must be stored as 0, not merely absent (absent would read as
		// the default -1).
		assertEquals(0, prefs(s).getInt("sportno", -1));

		CheckBoom notifications = s.findViewById(R.id.notificationbutton);
		assertTrue(notifications.isChecked());
		// The toggle is checked only after c.pause(), the point at which the screen is expected to
		// have written "notifications".
		notifications.performClick();
		c.pause();
		assertFalse(prefs(s).getBoolean("notifications", true));
	}

	@Test
	public void clearAllLeavesNoFacebookTokenBehind() {
		ActivityController<S1Settings> c = Robolectric.buildActivity(S1Settings.class);
		// The account and non-default settings are seeded before setup, so the screen starts with
		// a signed-in account and values to clear.
		prefs(c.get()).edit().putString("fbtoken", "token").putString("fbname", "Pat").putLong("fbexpires", 99)
				.putBoolean("notifications", false).putInt("coachfreq", 5).commit();
		S1Settings s = c.setup().get();
		button(s.getWindow().getDecorView(), "Clear All Settings").performClick();
		// Clearing finishes the screen and starts an intent with the launcher's HOME category.
		assertTrue(s.isFinishing());
		assertTrue(shadowOf(s).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// The rest of the lifecycle is run so that any save on pause, stop or destroy would show
		// up as a key written back after the clear.
		c.pause().stop().destroy();
		SharedPreferences p = prefs(s);
		assertFalse(p.contains("fbtoken") || p.contains("fbname") || p.contains("notifications") || p.contains("coachfreq"));
		// fbexpires may remain stored, but only as 0.
		assertEquals(0, p.getLong("fbexpires", 0));
	}

	@Test
	public void attaboyFrequencyShowsWhatPlayerUsesAndStoresTheChoice() {
		ActivityController<AttaboyFrequency> c = Robolectric.buildActivity(AttaboyFrequency.class).setup();
		AttaboyFrequency f = c.get();
		RadioGroup g = f.findViewById(R.id.radioGroup1);
		CheckBoom motivation = f.findViewById(R.id.motivation);
		// The checked radio button's tag must equal Player's coachfreq as text, so the screen
		// opens on the value the player uses.
		assertEquals(String.valueOf(new Player(f).coachfreq), f.findViewById(g.getCheckedRadioButtonId()).getTag());
		assertTrue(motivation.isChecked());
		((RadioButton) g.findViewWithTag("5")).performClick();
		// Turning motivation off must disable the frequency choices; the first radio button is
		// checked as the sample.
		motivation.performClick();
		assertFalse(g.getChildAt(0).isEnabled());
		// Both choices are read back through a new Player after the pause, proving they were
		// stored where Player looks.
		c.pause();
		Player p = new Player(f);
		assertEquals(5, p.coachfreq);
		assertFalse(p.enablecoaches);
	}

	@Test
	public void workoutDefaultsSettersStoreWarmupAndCooldown() {
		ActivityController<S2WorkoutTime> c = Robolectric.buildActivity(S2WorkoutTime.class).setup();
		S2WorkoutTime w = c.get();
		MinuteSetter warmup = w.findViewById(R.id.warmup);
		View plus = warmup.findViewById(R.id.plus);
		// A down event, a 50 ms pump and an up event simulate a press on the plus control, and the
		// setter then shows 5. A plain performClick is not used here.
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.pump(50);
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(Host.texts(warmup).contains("5"));
		c.pause();
		SharedPreferences p = prefs(w);
		// The one warmup setter writes both warmupminutes and intervalwarmupminutes. Cooldown,
		// left untouched, is stored as 4.
		assertEquals(5, p.getInt("warmupminutes", 0));
		assertEquals(5, p.getInt("intervalwarmupminutes", 0));
		assertEquals(4, p.getInt("cooldownminutes", 0));
	}

	@Test
	public void aboutPagesTurnAndClose() {
		AboutBoom a = Robolectric.buildActivity(AboutBoom.class).setup().get();
		ViewFlipper flipper = a.findViewById(R.id.flipper);
		// Pages 0 to 4 each have a right button that shows page i + 1. Each newly shown page's
		// first child must be an ImageView with a drawable. The last page carries "Gear Up", its
		// left button goes back to page 4, and a close button finishes the activity.
		assertEquals(6, flipper.getChildCount());
		for (int i = 0; i < 5; i++) {
			flipper.getChildAt(i).findViewById(R.id.rightButton).performClick();
			assertEquals(i + 1, flipper.getDisplayedChild());
			assertNotNull(((ImageView) ((android.view.ViewGroup) flipper.getChildAt(i + 1)).getChildAt(0)).getDrawable());
		}
		assertTrue(Host.texts(flipper.getCurrentView()).contains("Gear Up"));
		flipper.getChildAt(5).findViewById(R.id.leftButton).performClick();
		assertEquals(4, flipper.getDisplayedChild());
		flipper.getChildAt(4).findViewById(R.id.closeButton).performClick();
		assertTrue(a.isFinishing());
	}
}
