/*
 * Drives the workout player activity and its PlayerService end to end under Robolectric, with
 * generated WAV songs in a temporary music folder and coach clips in the Coachinator folder. setUp
 * builds that media, and start writes integer preferences, launches the activity and waits for a
 * song name. Workout time passes only through advance, which moves the main looper clock and also
 * shifts the service's start time and pending Timer tasks back 500 ms per step, so minutes of
 * workout run quickly. Checks read the screen, the service's Where position through its bound
 * interface, and the shadow media players that the create listener records.
 */
package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsano.dialog.ShareDialog;
import com.dalsano.music.P2NewPlayer;
import com.dalsano.music.P5Complete;
import com.dalsano.music.Player;
import com.dalsano.music.PlayerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player: a workout with songs, coaches and horns, its controls, and the completion screen. Coach files
 * are typed by words in their whole path (warmup, workout...), so test names avoid those words.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Every shadow MediaPlayer created, in creation order. Synchronized because the create
	 * listener adds to it, and horns holds its lock while streaming over it, as a synchronized
	 * list needs for iteration.
	 */
	final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Paused in tearDown when not null; serviceCommands sets it to null after pausing it itself.
	 */
	ActivityController<P2NewPlayer> ctl;
	P2NewPlayer p;
	File music;
	/**
	 * Null unless a test sets it before start, which passes it as an extra either way.
	 */
	String jumble; // a repeated workout's settings, as its history row keeps them

	@Before
	public void setUp() throws Exception {
		// MediaPlayer errors on calls in a wrong state, as Android's does; horns are counted by resource.
		ShadowMediaPlayer.setCreateListener((m, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(s);
		});
		Host.install();
		// A fresh folder per test, handed to Host.media as the music the player sees.
		music = Files.createTempDirectory("music").toFile();
		// Three songs of 40 seconds each; tests match them by the titles Alpha, Beta and Gamma,
		// and expect Alpha first and Beta after it.
		for (String s : new String[] {"Alpha", "Beta", "Gamma"})
			wav(new File(music, "Test Band - " + s + ".wav"), 40);
		// The Mix playlist holds only Gamma, so playlistChange can tell it is playing by the song
		// name.
		Files.write(new File(music, "Mix.m3u").toPath(), "Test Band - Gamma.wav\n".getBytes());
		Host.media(music);
		// folder is used as a string prefix below, so its value must end with a path separator.
		String folder = new Coachinator(Robolectric.buildActivity(Activity.class).get()).folder;
		for (String s : new String[] {"warmup", "highintensity", "cooldown"})
			mp3(new File(folder + "Test-Coach_" + s + ".mpx0"), 770);
		// The picture shares the clips' base name, which is why basicRun finds a coach image and
		// the name Test Coach.
		Files.copy(Paths.get("src/main/res/raw/joe_cole.png"), Paths.get(folder + "Test-Coach.pnx0"));
	}

	@After
	public void tearDown() {
		if (ctl != null) ctl.pause();
		// The service is destroyed directly after every test, whether or not ctl was used.
		Host.service(PlayerService.class).onDestroy();
	}

	/**
	 * Writes secs seconds of silence: 1000 unsigned 8-bit mono samples per second, so 40 seconds
	 * is 40000 zero bytes and 40000 frames.
	 */
	static void wav(File f, int secs) throws Exception {
		AudioFormat af = new AudioFormat(1000, 8, 1, false, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[secs * 1000]), af, secs * 1000),
				AudioFileFormat.Type.WAVE, f);
	}

	/**
	 * Repeats one 417-byte block, zero except its first four bytes, frames times.
	 */
	static void mp3(File f, int frames) throws Exception {
		byte[] b = new byte[417];
		b[0] = (byte) 0xff; b[1] = (byte) 0xfb; b[2] = (byte) 0x90; b[3] = 0x64;
		try (FileOutputStream o = new FileOutputStream(f)) {
			for (int i = 0; i < frames; i++) o.write(b);
		}
	}

	/**
	 * prefs alternate a String name and an Integer value; an odd count throws
	 * ArrayIndexOutOfBoundsException and any other value type throws ClassCastException.
	 */
	void start(Object... prefs) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0).edit();
		for (int i = 0; i < prefs.length; i += 2) e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
		// commit, not apply, so the values are written before the activity reads them.
		e.commit();
		ctl = Robolectric.buildActivity(P2NewPlayer.class, new Intent(RuntimeEnvironment.getApplication(), P2NewPlayer.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("com.dalsano.start", true).putExtra("com.dalsano.jumble", jumble)).setup();
		p = ctl.get();
		// Waits on wall-clock time, not workout time, until a song or clip name shows.
		until(() -> text(R.id.songname).length() > 0, 10000);
	}

	String text(int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	void click(int id) {
		p.findViewById(id).performClick();
		// Gives the click's work 300 ms to settle before the caller reads the screen.
		Host.pump(300);
	}

	/**
	 * Checks before pumping, so a condition already true returns at once; ms is wall-clock time,
	 * and a timeout fails the test.
	 */
	static void until(BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Host.pump(50);
		}
	}

	/** Lets ms of the workout pass in 500 ms steps: Robolectric's clock, the service's clock and its timers. */
	static void advance(long ms) {
		// ms that is not a multiple of 500 rounds up: 700 runs two steps, so 1000 ms pass.
		for (; ms > 0; ms -= 500) {
			PlayerService s = Host.service(PlayerService.class);
			// Moving the start time back 500 ms makes any time computed from it 500 ms larger.
			earlier(s, "startedmillis");
			for (String n : new String[] {"endtimer", "horntimer", "quittimer"}) {
				Timer t = ReflectionHelpers.getField(s, n);
				// A timer field is null when nothing of that kind has been scheduled.
				if (t == null) continue;
				// The Timer's private task queue and its array of tasks; the lock is the one the
				// Timer thread takes before it reads them.
				Object q = ReflectionHelpers.getField(t, "queue");
				synchronized (q) {
					// The array has empty slots past its live tasks, hence the null check.
					for (Object task : (Object[]) ReflectionHelpers.getField(q, "queue"))
						if (task != null) earlier(task, "nextExecutionTime");
					// Wakes the Timer thread if it is waiting for the earliest task, so it sees
					// the earlier times.
					q.notify();
				}
			}
			// Runs the main looper's handlers due in the same 500 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Host.pump(20);
		}
	}

	static void earlier(Object o, String field) {
		// The field must hold a long; it is read boxed, cast, and written back 500 lower.
		ReflectionHelpers.setField(o, field, (long) ReflectionHelpers.getField(o, field) - 500);
	}

	int horns(int resid) {
		synchronized (players) {
			// Counts players created from that raw resource, so each horn played counts once
			// however long it sounds; songs from files never match.
			return (int) players.stream().filter(s -> s.getSourceResId() == resid).count();
		}
	}

	/** Advances the workout until the condition holds, at most ms. */
	static void advanceUntil(BooleanSupplier c, long ms) {
		// ms is a budget of workout time; the condition is checked before each 500 ms step. With
		// 15000 the test fails if it is still false after 30 steps.
		for (; !c.getAsBoolean(); ms -= 500) {
			assertTrue("timed out", ms > 0);
			advance(500);
		}
	}

	/** The service through the app's own interface. */
	static PlayerServiceInterface service() {
		// Binds with a null intent.
		return PlayerServiceInterface.Stub.asInterface(Host.service(PlayerService.class).onBind(null));
	}

	/** Where the service is in the workout. */
	static Where where() {
		try {
			return service().getCurrentPosition();
		} catch (RemoteException e) {
			// Wrapped as an unchecked AssertionError so BooleanSupplier lambdas can call where().
			throw new AssertionError(e);
		}
	}

	static ShadowMediaPlayer.State songState() {
		// Reads the service's private mediaplayer field; a rename of that field breaks this
		// reflection.
		return shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(Host.service(PlayerService.class), "mediaplayer")).getState();
	}

	/**
	 * Workout milliseconds played, as the service reports them.
	 */
	static int played() {
		return where().playedmillis;
	}

	/**
	 * The last intent that opened matched, read by stored and by tests for its extras.
	 */
	Intent started;

	/** Whether the app has started an activity of the class; it is then in started. */
	boolean opened(Class<?> c) {
		// Drains the started-activity queue up to the first match; intents for other classes
		// before it are consumed and lost, later ones stay. An empty queue returns false.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(c.getName())) {
				started = i;
				return true;
			}
		return false;
	}

	/** The workout's history row, with its coaches; P5Complete shows the workout's time. */
	void stored(String type, int coaches, String time) {
		// Exactly one history row is expected, so each test may finish only one workout.
		List<Bundle> rows = new History(p).getHistory(0);
		assertEquals(1, rows.size());
		assertEquals(type, rows.get(0).getString("type"));
		// The row's id must equal the workout id handed to the completion screen.
		assertEquals(rows.get(0).getString("_id"), "" + started.getIntExtra("com.dalsano.workoutid", 0));
		assertEquals(coaches, new History(p).getCoachNames(rows.get(0).getString("_id")).size());
		// Builds the completion screen from the intent the player started, so its time comes from
		// those extras.
		P5Complete done = Robolectric.buildActivity(P5Complete.class, started).setup().get();
		assertEquals(time, ((TextView) done.findViewById(R.id.elapsed)).getText().toString());
	}

	/**
	 * Workout type 2 with one minute each of warmup, workout and cooldown, so whistles fall at
	 * 60000 and 120000 ms and the total is 03:00.
	 */
	static final Object[] BASIC = {"workoutno", 2, "warmupminutes", 1, "workoutminutes", 1, "cooldownminutes", 1, "coachfreq", 1,
			"playlistid", -1};

	@Test
	public void basicRun() {
		// With sharing on, starting the workout opens TwitterEnable with a prepared message.
		RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0).edit().putBoolean("twittershare", true).commit();
		start(BASIC);
		click(R.id.PlayPause);
		advanceUntil(() -> text(R.id.songname).equals("Warm Up"), 15000);
		assertTrue(opened(TwitterEnable.class));
		String tweet = started.getStringExtra("com.dalsano.twittermessage");
		// A clock time such as 7:05 followed by the fixed sentence.
		assertTrue(tweet, tweet.matches("\\d{1,2}:\\d\\d Starting a workout now\\."));
		// While a clip plays the playlist view shows the coach's name.
		assertEquals("Test Coach", text(R.id.playlist));
		assertNotNull(((ImageView) p.findViewById(R.id.coachimage)).getDrawable());
		advanceUntil(() -> text(R.id.songname).equals("Alpha"), 30000);
		String left = text(R.id.elapsed);
		advanceUntil(() -> !text(R.id.elapsed).equals(left), 20000);
		// The elapsed view counts down: a later value compares lower as a string, which holds
		// while both share the same digit layout.
		assertTrue(text(R.id.elapsed).compareTo(left) < 0);
		advanceUntil(() -> horns(R.raw.whistle) == 1, 60000);
		// 1500 ms tolerance, as time moves in 500 ms steps and the horn is seen only after the
		// step that plays it.
		assertEquals(60000, played(), 1500);
		advanceUntil(() -> text(R.id.songname).equals("Workout"), 15000);
		advanceUntil(() -> horns(R.raw.whistle) == 2, 65000);
		assertEquals(120000, played(), 1500);
		advanceUntil(() -> opened(P5Complete.class), 120000);
		stored("2", 3, "03:00");
	}

	@Test
	public void intervalSets() {
		start("workoutno", 3, "intervalwarmupminutes", 1, "intervalcooldownminutes", 0, "intervalreps", 2, "intervalworksecs", 20,
				"intervalrestsecs", 10, "intervalaudioid", R.raw.horn, "coachfreq", 1, "playlistid", -1);
		click(R.id.PlayPause);
		int[] at = {60000, 80000, 90000, 110000};
		for (int i = 0; i < at.length; i++) {
			// A copy that is effectively final, so the lambda can use it.
			int n = i + 1;
			advanceUntil(() -> horns(R.raw.horn) == n, 65000);
			assertEquals(at[i], played(), 1500);
		}
		advanceUntil(() -> opened(P5Complete.class), 120000);
		// Two minutes: the 60 s warmup plus 2 × (20 + 10) s.
		stored("3", 2, "02:00");
	}

	@Test
	public void powerUp() {
		start("workoutno", 1, "gamedayminutes", 1, "gamedayanthemid", 2, "playlistid", -1);
		click(R.id.PlayPause);
		// The position's id turns 2 twenty seconds into this one-minute workout.
		advanceUntil(() -> where().id == 2, 30000);
		assertEquals(20000, played(), 1500);
		advanceUntil(() -> opened(P5Complete.class), 120000);
		stored("1", 1, "01:00");
	}

	@Test
	public void controls() {
		start(BASIC);
		click(R.id.PlayPause);
		advance(10000);
		click(R.id.PlayPause);
		int t = played();
		String left = text(R.id.elapsed);
		advance(5000);
		// While paused, neither played time nor the view moves over 5000 ms.
		assertEquals(t, played());
		assertEquals(left, text(R.id.elapsed));
		click(R.id.PlayPause);
		advanceUntil(() -> !text(R.id.elapsed).equals(left), 20000);
		assertTrue(played() > t);
		click(R.id.nexttrack);
		until(() -> text(R.id.songname).equals("Beta"), 3000);
		click(R.id.lasttrack);
		until(() -> text(R.id.songname).equals("Alpha"), 3000);
		// Shuffle must move off Alpha; which song follows is not checked.
		click(R.id.shuffle);
		until(() -> !text(R.id.songname).equals("Alpha"), 3000);
		click(R.id.lock);
		// One step lets the lock take effect before the layout is checked.
		advance(500);
		assertEquals(View.GONE, p.findViewById(R.id.layout_main).getVisibility());
		View knob = p.findViewById(R.id.lockscroll);
		// A swipe across the lock knob from x 5 to its width less 5 unlocks the screen.
		knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, knob.getWidth() - 5, 5, 0));
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_main).getVisibility());
	}

	@Test
	public void favourites() {
		start(BASIC);
		click(R.id.PlayPause);
		advanceUntil(() -> text(R.id.songname).equals("Warm Up"), 15000);
		// The favourite button is found by position, the fifth child of the play button's parent;
		// a change to that layout breaks this lookup.
		Button fav = (Button) ((ViewGroup) p.findViewById(R.id.PlayPause).getParent()).getChildAt(4);
		// Pressed during the warmup clip it marks the coaching, not a song.
		fav.performClick();
		until(() -> new Coachinator(p).getCoachingCount(true) == 1, 3000);
		advanceUntil(() -> text(R.id.songname).equals("Alpha"), 30000);
		fav.performClick();
		List<Noise> songs = new ArrayList<>();
		until(() -> {
			songs.clear();
			Player.getfavoritesonglist(p, songs);
			return songs.size() == 1;
		}, 3000);
		assertEquals("Alpha", songs.get(0).title);
		// A pause and resume enable the music button.
		ctl.pause().resume();
		advanceUntil(() -> p.findViewById(R.id.music).isEnabled(), 5000);
		click(R.id.music);
		advanceUntil(() -> text(R.id.playlist).equals("Power Song"), 10000);
		// While the music button plays the power song, the end button reads BOOM.
		assertEquals("POWER SONG", text(R.id.music));
		assertEquals("BOOM", text(R.id.kill));
		click(R.id.kill);
		advanceUntil(() -> text(R.id.playlist).equals("Test Coach"), 10000);
		// once the BOOM clip has played, Favorite marks the song, not the clip's coach
		advanceUntil(() -> where().voiceoverindex == -1, 30000);
		fav.performClick();
		until(() -> {
			songs.clear();
			Player.getfavoritesonglist(p, songs);
			return songs.size() != 1;
		}, 3000);
		// The song list changed while the coaching count stayed at one.
		assertEquals(1, new Coachinator(p).getCoachingCount(true));
	}

	@Test
	public void endEarly() {
		start(BASIC);
		click(R.id.PlayPause);
		advance(10000);
		// A full back key press, down then up, opens the end dialog.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		// Ended by the back key 10 s in, the dialog shows its no-save view.
		assertEquals(View.VISIBLE, d.findViewById(R.id.nosave).getVisibility());
		d.findViewById(R.id.no).performClick();
		click(R.id.PlayPause);
		// While paused, the end button reads END WORKOUT.
		assertEquals("END WORKOUT", text(R.id.kill));
		click(R.id.kill);
		d = ShadowDialog.getLatestDialog();
		// Through the end button the no-save view stays hidden.
		assertEquals(View.GONE, d.findViewById(R.id.nosave).getVisibility());
		d.findViewById(R.id.no).performClick();
		click(R.id.PlayPause);
		advance(5000);
		// About 10 s before the first pause and 5 s after this resume.
		assertTrue(played() > 12000);
		click(R.id.nexttrack);
		click(R.id.PlayPause);
		click(R.id.kill);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.nosave).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		until(() -> opened(P5Complete.class), 5000);
		// Ended early, the row still keeps type 2, three coaches and 03:00.
		stored("2", 3, "03:00");
	}

	@Test
	public void completeScreen() {
		P5Complete done = Robolectric.buildActivity(P5Complete.class,
				new Intent().putExtra("com.dalsano.totalmillis", 1500000)).setup().get();
		assertEquals("25:00", ((TextView) done.findViewById(R.id.elapsed)).getText().toString());
		done.findViewById(R.id.getsparqrated).performClick();
		assertTrue(opened(Gearup.class));
		done.findViewById(R.id.shareworkout).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		ShadowDialog.getLatestDialog().dismiss();
		// Back on the completion screen opens the home activity.
		done.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(opened(NikeBOOM.class));
	}

	@Test
	public void reopenedFromNotification() {
		start(BASIC);
		click(R.id.PlayPause);
		advance(25000);
		ctl.pause().stop().destroy();
		ctl = Robolectric.buildActivity(P2NewPlayer.class, new Intent(RuntimeEnvironment.getApplication(), P2NewPlayer.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
		p = ctl.get();
		until(() -> text(R.id.songname).equals("Alpha"), 5000);
		assertTrue(played() > 25000);
		// Mid-song the end button reads BOOM again.
		assertEquals("BOOM", text(R.id.kill));
	}

	@Test
	public void playlistChange() {
		start(BASIC);
		click(R.id.PlayPause);
		advance(25000);
		ctl.pause().stop();
		// Written while the activity is stopped, so it is read on restart.
		RuntimeEnvironment.getApplication().getSharedPreferences("BOOM", 0).edit().putInt("playlistid", 1).putString("playlistname", "Mix").commit();
		ctl.restart().start().resume();
		advanceUntil(() -> text(R.id.songname).equals("Gamma"), 10000);
		assertEquals("Mix", text(R.id.playlist));
		int t = played();
		advance(5000);
		// More than 4000 of 5000 ms, so the new playlist's song is truly playing.
		assertTrue(played() > t + 4000);
		assertEquals(ShadowMediaPlayer.State.STARTED, songState());
	}

	@Test
	public void repeatedFromHistoryKeepsItsLength() {
		// (the test's name is in the files folder's path, which Coachinator reads for clip types: it names no type)
		// a gameday with no anthem, repeated from history, while the settings hold another workout
		jumble = "8|1|-1|1|-1|";
		// BASIC still fills the settings; the jumble decides what is stored.
		start(BASIC);
		click(R.id.PlayPause);
		advanceUntil(() -> opened(P5Complete.class), 90000);
		// Type 1 with no coaches and one minute, not BASIC's three-minute type 2.
		stored("1", 0, "01:00");
	}

	@Test
	public void lengthenedIntervalHorns() {
		// Built straight from a jumble, with no activity of the player.
		Player m = Player.workout_from_jumble(Robolectric.buildActivity(Activity.class).get(), "8|3|-1|1|0|2|20|10|", false);
		assertNotNull(m.lengthen(0));
		int[] at = m.intervalhorntimes();
		assertEquals(6, at.length);
		// After lengthening there are six horn times and the last falls at 140000 ms.
		assertEquals(140000, at[5]);
	}

	@Test
	public void serviceCommands() throws Exception {
		start(BASIC);
		click(R.id.PlayPause);
		advance(3000);
		// the calls below come from this thread alone
		ctl.pause();
		// Null so tearDown does not pause the activity twice.
		ctl = null;
		PlayerServiceInterface s = service();
		// A stop then a start brings the media player back to STARTED.
		s.stopPlayer();
		s.startPlayer();
		assertEquals(ShadowMediaPlayer.State.STARTED, songState());
		// a screen polling a killed service can start it again
		s.kill();
		assertFalse(s.isPlaying());
		// After kill, the position is back to 0.
		assertEquals(0, where().position);
		s.startPlayer();
		assertEquals(ShadowMediaPlayer.State.STARTED, songState());
		// An empty song list gives 0.
		assertEquals(0, s.putSonglist(new ArrayList<>()));
	}

	@Test
	public void missingFiles() throws Exception {
		start(BASIC);
		click(R.id.PlayPause);
		advanceUntil(() -> text(R.id.songname).equals("Alpha") && played() > 5000, 30000);
		// a forced clip whose file is gone leaves the coaches to come
		Noise gone = new Noise();
		// A path in the music folder that no file has.
		gone._data = music + "/gone.mp3";
		service().forceVoiceover(gone);
		advanceUntil(() -> text(R.id.songname).equals("Workout"), 65000);
		// a song whose file is gone leaves the workout going
		for (File f : music.listFiles()) assertTrue(f.delete());
		int at = where().position;
		click(R.id.nexttrack);
		// Both the new position and playing must hold, as the player moves past the missing files.
		until(() -> where().position != at && where().isplaying, 5000);
		int t = played();
		advance(5000);
		assertTrue(where().isplaying);
		assertTrue(played() > t + 4000);
	}
}
