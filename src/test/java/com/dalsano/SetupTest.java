/*
 * Drives the workout and music setup screens under Robolectric over a temporary folder of three
 * short WAV files and one M3U playlist, then checks which screen each one starts next and what it
 * writes to the "BOOM" shared preferences. setUp builds that folder and hands it to Host.media
 * before any screen opens, so the list screens find the three songs. The static helpers open an
 * activity, read its next started intent, click by visible text, step minute setters with touch
 * events and wait for list adapters. Each test chains them, passing one screen's intent on to
 * build the next. Preference values are asserted only after a pause.
 */
package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalsano.H.Wo;
import com.dalsano.livestrong.LivestrongMenuActivity;
import com.dalsano.music.MusicPlaylistSetupActivity;
import com.dalsano.music.MusicSetupActivity;
import com.dalsano.music.P2NewPlayer;
import com.dalsano.music.Player;
import com.dalsano.music.PowerSongSetupActivity;
import com.dalsano.powerup.PowerUpMusic;
import com.dalsano.stubs.MediaStub;
import com.dalsano.workout.CustomTimeSetup;
import com.dalsano.workout.TimeSetup;
import com.dalsano.workout.W1WorkoutSetup;
import com.dalsano.workout.WarmupCooldownSetup;
import com.dalsano.workout.WorkoutSetupDetail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Workout setup and music choice, through the screens, over a music folder made here. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * Gives every test a fresh music folder, removed when the test ends.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The same preference store the screens write to, read back by the assertions.
	 */
	SharedPreferences prefs;
	/**
	 * Kept so the overlapping-load test can scan the folder into its own provider.
	 */
	File music;

	/** The media store, keeping each cursor it hands out. */
	public static class KeptCursors extends MediaStub {
		/**
		 * Every cursor query has returned, in order, so a test can check afterwards that each one
		 * was closed.
		 */
		final List<Cursor> cursors = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Delegates to MediaStub and records the cursor before returning that same object, so
			// the caller and the list hold one instance.
			Cursor c = super.query(uri, projection, selection, args, order);
			cursors.add(c);
			return c;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
		File dir = music = tmp.newFolder("music");
		for (String s : new String[] {"Alpha Band - One", "Alpha Band - Two", "Beta Crew - Three"}) {
			// 8000 Hz, 8-bit, mono: one byte per frame, so 24000 zero bytes are 24000 frames,
			// three seconds, which the anthem list shows as 0:03.
			AudioFormat f = new AudioFormat(8000, 8, 1, false, false);
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), f, 24000),
					AudioFileFormat.Type.WAVE, new File(dir, s + ".wav"));
		}
		// The playlist names two of the three files, so the playlist screen counts 2 for it
		// against 3 for all songs.
		Files.writeString(new File(dir, "Gym Mix.m3u").toPath(), "Beta Crew - Three.wav\nAlpha Band - One.wav\n");
		// Runs after the files exist, so whatever reads the folder sees all four.
		Host.media(dir);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0);
	}

	static <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
		// setup() runs create, start and resume, so the screen is live and its views are ready for
		// clicks.
		return Robolectric.buildActivity(c, i).setup();
	}

	static <T extends Activity> ActivityController<T> open(Class<T> c) {
		return open(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	static Intent next(Activity a) {
		// The shadow hands out started intents one at a time, so each call yields the next one, or
		// null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	static void click(Activity a, String text) {
		// Takes the first touchable whose collected text begins with the prefix, so with two
		// matches the order of getTouchables decides; on a miss the error shows all text on the
		// screen.
		for (View v : a.getWindow().getDecorView().getTouchables())
			if (Host.texts(v).startsWith(text)) {
				v.performClick();
				return;
			}
		throw new AssertionError("no " + text + " in\n" + Host.texts(a.getWindow().getDecorView()));
	}

	/** Presses and releases a setter's plus or minus button, one step each time. */
	static void press(MinuteSetter m, int id, int times) {
		View b = m.findViewById(id);
		for (int i = 0; i < times; i++) {
			// Down, then a pump, then up: the pump lets the main looper run what the press posted
			// before the release, and each down-up pair counts as one step.
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			Host.pump(0);
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	static ListView list(Activity a, int id) {
		ListView lv = a.findViewById(id);
		// Up to 100 pumps of 50 ms: stops once the adapter is set and the latest dialog is not
		// showing.
		for (int i = 0; i < 100 && (lv.getAdapter() == null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++)
			Host.pump(50);
		// Robolectric lays out no ListView rows, so populateItems builds them; getChildAt and
		// getChildCount rely on it.
		shadowOf(lv).populateItems();
		return lv;
	}

	static String text(Activity a) {
		return Host.texts(a.getWindow().getDecorView());
	}

	@Test
	public void workoutTypeLeadsOnAndIsStored() {
		ActivityController<W1WorkoutSetup> c = open(W1WorkoutSetup.class);
		// Each row: the button id, the screen it must start, and the workout type expected as its
		// ordinal in "workoutno".
		Object[][] cases = {{R.id.basicworkoutbutton, WorkoutSetupDetail.class, Wo.WORKOUT},
				{R.id.intervalbutton, WorkoutSetupDetail.class, Wo.INTERVAL}, {R.id.powerupbutton, PowerupSetup.class, Wo.GAMEDAY}};
		for (Object[] k : cases) {
			c.get().findViewById((Integer) k[0]).performClick();
			assertEquals(((Class<?>) k[1]).getName(), next(c.get()).getComponent().getClassName());
			// Pausing makes the screen save the choice; resuming brings it back for the next
			// button.
			c.pause().resume();
			assertEquals(((Wo) k[2]).ordinal(), prefs.getInt("workoutno", -1));
		}
		c.get().findViewById(R.id.livestrongworkoutbutton).performClick();
		assertEquals(LivestrongMenuActivity.class.getName(), next(c.get()).getComponent().getClassName());

		// WorkoutSetupDetail reads the type from preferences when it opens, so WORKOUT makes the
		// time button lead to TimeSetup and INTERVAL makes it lead to Intervals1.
		prefs.edit().putInt("workoutno", Wo.WORKOUT.ordinal()).commit();
		WorkoutSetupDetail d = open(WorkoutSetupDetail.class).get();
		d.findViewById(R.id.workouttimebutton).performClick();
		assertEquals(TimeSetup.class.getName(), next(d).getComponent().getClassName());
		prefs.edit().putInt("workoutno", Wo.INTERVAL.ordinal()).commit();
		d = open(WorkoutSetupDetail.class).get();
		d.findViewById(R.id.workouttimebutton).performClick();
		assertEquals(Intervals1.class.getName(), next(d).getComponent().getClassName());
		d.findViewById(R.id.quickstartbutton).performClick();
		Intent i = next(d);
		assertEquals(P2NewPlayer.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("com.dalsano.start", false));
	}

	@Test
	public void timePresetsCustomAndWarmupAreStored() {
		String[] presets = {"5 Minutes", "15 Minutes", "30 Minutes", "45 Minutes", "60 Minutes"};
		// Each preset finishes the screen and stores its leading number, e.g. "45 Minutes" splits
		// to 45.
		for (String p : presets) {
			TimeSetup t = open(TimeSetup.class).get();
			click(t, p);
			assertTrue(t.isFinishing());
			assertEquals(Integer.parseInt(p.split(" ")[0]), prefs.getInt("workoutminutes", 0));
		}
		TimeSetup t = open(TimeSetup.class).get();
		click(t, "Custom");
		// The custom screen is built from the intent TimeSetup started.
		ActivityController<CustomTimeSetup> cc = open(CustomTimeSetup.class, next(t));
		// Starts on "60 mins"; picking index 19 is expected to store 20.
		assertEquals("60 mins", ((Spinner) cc.get().findViewById(R.id.timeSpinner)).getSelectedItem());
		((Spinner) cc.get().findViewById(R.id.timeSpinner)).setSelection(19);
		click(cc.get(), "Done");
		assertEquals(20, prefs.getInt("workoutminutes", 0));

		// Reuses the first TimeSetup, still open under the custom screen.
		click(t, "Warmup/Cooldown");
		Intent i = next(t);
		assertEquals(WarmupCooldownSetup.TYPE_WORKOUT, i.getIntExtra("type", 0));
		ActivityController<WarmupCooldownSetup> w = open(WarmupCooldownSetup.class, i);
		// Two plus steps on warmup and one minus step on cooldown are expected to store 7 and 4
		// once paused.
		press(w.get().findViewById(R.id.warmup), R.id.plus, 2);
		w.get().findViewById(R.id.cooldown).performClick();
		press(w.get().findViewById(R.id.cooldown), R.id.minus, 1);
		w.pause();
		assertEquals(7, prefs.getInt("warmupminutes", 0));
		assertEquals(4, prefs.getInt("cooldownminutes", 0));

		// A new TimeSetup reads both back, shown as "20 mins" and "7/4".
		String shown = text(open(TimeSetup.class).get());
		assertTrue(shown, shown.contains("20 mins") && shown.contains("7/4"));
		prefs.edit().putInt("workoutno", Wo.WORKOUT.ordinal()).commit();
		// 20 + 7 + 4 = 31 minutes, shown on the detail screen as 31:00.
		assertTrue(text(open(WorkoutSetupDetail.class).get()).contains("31:00"));
	}

	@Test
	public void intervalSettersTotalAudioCueAndHelp() {
		ActivityController<Intervals1> c = open(Intervals1.class);
		Intervals1 a = c.get();
		// The total before any change.
		assertTrue(text(a).contains("Total Time:  14:15"));
		press(a.findViewById(R.id.sets), R.id.plus, 1);
		a.findViewById(R.id.work).performClick();
		press(a.findViewById(R.id.work), R.id.plus, 5);
		a.findViewById(R.id.warmup).performClick();
		press(a.findViewById(R.id.warmup), R.id.minus, 2);
		// 2 + 4 minutes and 6 sets of 50 + 30 seconds
		assertTrue(text(a), text(a).contains("Total Time:  14:00"));

		// Audio Cue opens a list dialog; row 2 reads HORN, and picking it closes the dialog and
		// stores R.raw.horn.
		click(a, "Audio Cue");
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(android.R.id.list);
		shadowOf(lv).populateItems();
		assertEquals("HORN\n", Host.texts(lv.getChildAt(2)));
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		assertTrue(!d.isShowing());
		c.pause();
		// All six interval values are written on pause.
		assertEquals(6, prefs.getInt("intervalreps", 0));
		assertEquals(50, prefs.getInt("intervalworksecs", 0));
		assertEquals(30, prefs.getInt("intervalrestsecs", 0));
		assertEquals(2, prefs.getInt("intervalwarmupminutes", 0));
		assertEquals(4, prefs.getInt("intervalcooldownminutes", 0));
		assertEquals(R.raw.horn, prefs.getInt("intervalaudioid", 0));
		// After resume the values are read back and the total is unchanged.
		c.resume();
		assertTrue(text(a).contains("Total Time:  14:00"));

		click(a, "Help");
		Intent i = next(a);
		// The help intent carries the layout id; EmptyActivity shows it, and tapping its first
		// child finishes the screen.
		assertEquals(R.layout.intervalhelp_layout, i.getIntExtra("com.dalsano.layout", 0));
		EmptyActivity help = open(EmptyActivity.class, i).get();
		((android.view.ViewGroup) help.findViewById(R.id.layout)).getChildAt(0).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void playlistChoiceShowsOnDetail() {
		MusicSetupActivity m = open(MusicSetupActivity.class).get();
		m.findViewById(R.id.playlist).performClick();
		ActivityController<MusicPlaylistSetupActivity> c = open(MusicPlaylistSetupActivity.class, next(m));
		// Waits for the playlists to load before counting rows.
		ListView lv = list(c.get(), R.id.playlist);
		assertEquals(2, lv.getChildCount());
		assertEquals("All Songs\n3\n", Host.texts(lv.getChildAt(0)));
		assertEquals("Gym Mix\n2\n", Host.texts(lv.getChildAt(1)));
		c.get().findViewById(R.id.shuffle).performClick();
		// Shuffle is ticked first, then row 1 is chosen, which finishes the screen.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertTrue(c.get().isFinishing());
		c.pause();
		assertTrue(prefs.getBoolean("shuffle", false));
		assertTrue(((CheckBoom) open(MusicSetupActivity.class).get().findViewById(R.id.shuffle)).isChecked());
		assertEquals("Gym Mix", prefs.getString("playlistname", null));
		// The stored id resolves back to the same name through Player.playlistname.
		assertEquals("Gym Mix", Player.playlistname(c.get(), prefs.getInt("playlistid", -1)));
		assertTrue(text(open(MusicSetupActivity.class).get()).contains("Gym Mix"));
		assertTrue(text(open(WorkoutSetupDetail.class).get()).contains("Gym Mix"));
		// The power-up music screen shows the shuffle choice as well.
		assertTrue(text(open(PowerUpMusic.class).get()).contains("Shuffle Playlist"));
	}

	@Test
	public void checkedPowerSongsBecomeFavourites() {
		ActivityController<PowerSongSetupActivity> c = open(PowerSongSetupActivity.class);
		ListView lv = list(c.get(), android.R.id.list);
		assertEquals(3, lv.getChildCount());
		// Rows 0 and 2 are ticked; a long press on row 1 starts a sample held in playsample.
		lv.getChildAt(0).findViewById(R.id.checkbox).performClick();
		lv.getChildAt(2).findViewById(R.id.checkbox).performClick();
		lv.getChildAt(1).performLongClick();
		assertTrue(((SongListView) lv).playsample != null);
		// Pausing stops the sample and clears playsample.
		c.pause().resume();
		assertTrue(((SongListView) lv).playsample == null);
		// Fetched again after resume: still three rows, with row 2 ticked.
		lv = list(c.get(), android.R.id.list);
		assertEquals(3, lv.getAdapter().getCount());
		assertTrue(((android.widget.CheckBox) lv.getChildAt(2).findViewById(R.id.checkbox)).isChecked());
		c.pause();
		// After pause, Coachinator reads the two favourites back, titles Three then One.
		List<Noise> fav = new Coachinator(c.get()).getfavorites(c.get());
		assertEquals(2, fav.size());
		assertEquals("Three One", fav.get(0).title + " " + fav.get(1).title);
		// The music screen shows the favourite count.
		assertTrue(text(open(MusicSetupActivity.class).get()).contains("Power Songs (2)"));
	}

	@Test
	public void powerSongLoadsThatOverlap() throws Exception {
		// Builds the provider under the "media" authority and scans the folder into it, so the
		// screen's queries pass through KeptCursors.
		KeptCursors media = Robolectric.buildContentProvider(KeptCursors.class).create("media").get();
		media.scan(music);
		// Background tasks wait in this executor until runAll, so loads can be made to overlap.
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		ActivityController<PowerSongSetupActivity> c = open(PowerSongSetupActivity.class);
		// Runs the first load so the list has rows to tick.
		loads.runAll();
		ListView lv = list(c.get(), android.R.id.list);
		lv.getChildAt(0).findViewById(R.id.checkbox).performClick();
		// This pause and resume queues a reload that does not run yet.
		c.pause().resume();
		// left and back again before that load ends
		c.pause().resume();
		// Both pending loads run now: the list must still hold three rows, the tick must stay, one
		// favourite must be stored and every cursor must be closed.
		loads.runAll();
		lv = list(c.get(), android.R.id.list);
		assertEquals(3, lv.getAdapter().getCount());
		assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		c.pause();
		assertEquals(1, new Coachinator(c.get()).getfavorites(c.get()).size());
		for (Cursor k : media.cursors)
			assertTrue("cursor left open", k.isClosed());
	}

	@Test
	public void sliderIncrementMovesTheThumbByOne() {
		// A PowerupSetup screen serves as the setter's context.
		MinuteSetter m = new MinuteSetter(open(PowerupSetup.class).get());
		// Set before init.
		m.useslider = true;
		m.init("Work", 5, 45, 180);
		m.findViewById(R.id.increment).performClick();
		assertEquals(46, m.getCurrent());
		// Progress 41 is the value 46 less the 5 given first to init.
		assertEquals(41, ((SeekBar) m.findViewById(R.id.minuteseekbar)).getProgress());
	}

	@Test
	public void anthemMinutesAndStart() {
		ActivityController<PowerupSetup> p = open(PowerupSetup.class);
		// Three plus steps are expected to store 28 once paused.
		press(p.get().findViewById(R.id.minuter), R.id.plus, 3);
		click(p.get(), "Pick a Gameday Anthem");
		// Kept both to build the chooser and to return its result under the same intent.
		Intent i = next(p.get());
		p.pause();
		assertEquals(28, prefs.getInt("gamedayminutes", 0));
		ActivityController<G2ChooseAnthem> g = open(G2ChooseAnthem.class, i);
		ListView lv = list(g.get(), android.R.id.list);
		// Row 1 shows the title and the three-second length.
		assertEquals("Two\n0:03\n", Host.texts(lv.getChildAt(1)));
		// The row's tag is its Noise, whose _id must become the stored anthem id.
		Noise song = (Noise) lv.getChildAt(1).getTag();
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertTrue(g.get().isFinishing());
		// The chooser is torn down fully before its result is handed back, as when returning to a
		// screen.
		g.pause().stop().destroy();
		// Robolectric does not deliver results by itself, so the chooser's code and intent are
		// passed to PowerupSetup here; resume then pause saves the anthem.
		shadowOf(p.get()).receiveResult(i, shadowOf(g.get()).getResultCode(), shadowOf(g.get()).getResultIntent());
		p.resume().pause();
		assertEquals(song._id, prefs.getInt("gamedayanthemid", -1));
		assertEquals("Two", prefs.getString("gamedayanthemname", null));
		p.resume();
		click(p.get(), "Start");
		i = next(p.get());
		assertEquals(P2NewPlayer.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("com.dalsano.start", false));
	}

	@Test
	public void noMusicDialog() throws Exception {
		// Replaces the folder from setUp with an empty one, so the music screen opens the "No
		// Music" dialog at once.
		Host.media(tmp.newFolder("empty"));
		ActivityController<MusicSetupActivity> c = open(MusicSetupActivity.class);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Music", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the work posted by the click run before the screen is checked.
		Host.pump(0);
		assertTrue(c.get().isFinishing());
		c.pause();
		// Pausing stores the no-music flag along with the playlist id the test expects.
		assertTrue(prefs.getBoolean("nomusic", false));
		assertEquals(-9, prefs.getInt("playlistid", 0));
	}
}
