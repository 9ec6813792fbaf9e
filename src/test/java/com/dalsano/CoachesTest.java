package com.dalsano;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalsano.music.PlaySample;
import com.dalsano.stubs.AssetStub;
import com.dalsano.stubs.Servers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** EditCoaches: favourites by name and by sport, sample preview, download more from the asset stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoachesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		Host.install();
	}

	static void waitFor(String what, BooleanSupplier ok) {
		for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Host.pump(50);
		assertTrue("waited for " + what, ok.getAsBoolean());
	}

	/** The texts of every row, after laying the list out tall enough for all of them. */
	static String all(ListView l) {
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 6000);
		return Host.texts(l);
	}

	static View row(ListView l, String text) {
		all(l);
		for (int i = 0; i < l.getChildCount(); i++)
			if (Host.texts(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
		return null;
	}

	static int count(EditCoaches a, String sql) {
		try (SQLiteDatabase db = new Coachinator(a).Database(false); Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** The shared player is this sample's own, and playing. */
	static boolean samplePlaying(PlaySample sample) {
		MediaPlayer m = ReflectionHelpers.getStaticField(PlaySample.class, "sampleplayer");
		return m != null && m == ReflectionHelpers.getField(sample, "myplayer") && shadowOf(m).getState() == ShadowMediaPlayer.State.STARTED;
	}

	static AlertDialog alert(String message) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
		return null;
	}

	EditCoaches open() {
		ActivityController<EditCoaches> c = Robolectric.buildActivity(EditCoaches.class);
		new Coachinator(c.get()).realize_resource_files();
		EditCoaches a = c.setup().get();
		waitFor("list", () -> ((ListView) a.findViewById(android.R.id.list)).getCount() > 0);
		return a;
	}

	File assets(String coach) throws Exception {
		File dir = tmp.newFolder();
		for (String f : new String[] { "Hockey/Workout/" + coach + "_Workout.mp3", "Hockey/" + coach + ".png", "Hockey/" + coach + "_Thumbnail.png" }) {
			File to = new File(dir, f);
			to.getParentFile().mkdirs();
			Files.write(to.toPath(), ("bytes of " + f).getBytes());
		}
		AssetStub.start(dir);
		return dir;
	}

	@Test
	public void favouritesByNameAndBySportAreStoredAndReadBack() throws Exception {
		EditCoaches a = open();
		ListView list = a.findViewById(android.R.id.list);
		String byname = all(list);
		assertTrue(byname, byname.indexOf("Adrian Peterson") < byname.indexOf("Joe Cole") && byname.contains("J\n"));
		assertFalse("default coaches are not listed", byname.contains("Matt James"));

		row(list, "Joe Cole").findViewById(R.id.checkbox).performClick();
		try (SQLiteDatabase db = new Coachinator(a).Database(true)) {
			db.execSQL("update speech set duration=65000 where name='Joe-Cole'");
		}
		a.findViewById(R.id.sport).performClick();
		waitFor("by sport", () -> all(list).contains("Baseball"));
		// a stored clip length shows under the coach's name, and only there
		assertTrue(Host.texts(row(list, "Joe Cole")).contains("1:05"));
		assertFalse(Host.texts(row(list, "Adrian Peterson")).contains(":"));
		assertEquals(1, count(a, "select favorite from speech where name='Joe-Cole'"));
		assertTrue(((CheckBox) row(list, "Joe Cole").findViewById(R.id.checkbox)).isChecked());
		assertFalse(((CheckBox) row(list, "Adrian Peterson").findViewById(R.id.checkbox)).isChecked());
		String bysport = all(list);
		assertTrue(bysport, bysport.indexOf("Baseball") < bysport.indexOf("Jacoby Ellsbury") && bysport.indexOf("Soccer") < bysport.indexOf("Joe Cole"));

		// a long press plays the coach's sample, a second one stops it
		AttaboyListView alv = (AttaboyListView) list;
		alv.playsample = null;
		row(list, "Steven Stamkos").performLongClick();
		PlaySample stamkos = alv.playsample;
		assertNotNull(stamkos);
		row(list, "Steven Stamkos").performLongClick();
		assertNull(alv.playsample);
		waitFor("halted sample ends", () -> !stamkos.isAlive());
		// a sample started while another plays keeps playing when the other one ends
		File clip = tmp.newFile("clip.mp3");
		PlayerTest.mp3(clip, 770); // 20 s
		PlaySample first = new PlaySample(), second = new PlaySample();
		first.setMaxMillis(500);
		first.start(clip);
		waitFor("first sample plays", () -> samplePlaying(first));
		second.start(clip);
		waitFor("first sample ends, second plays", () -> !first.isAlive() && samplePlaying(second));
		second.halter();

		a.findViewById(R.id.selectall).performClick();
		a.findViewById(R.id.alpha).performClick();
		waitFor("by name", () -> !all(list).contains("Baseball"));
		assertEquals(0, count(a, "select count(*) from speech where sport<>0 and favorite=0"));
		assertTrue(((CheckBox) row(list, "Chris Ashton").findViewById(R.id.checkbox)).isChecked());
	}

	@Test
	public void downloadAddsNewCoachesThenFindsNoneNew() throws Exception {
		assets("Test-Coach");
		EditCoaches a = open();
		ListView list = a.findViewById(android.R.id.list);
		assertNull(row(list, "Test Coach"));

		// a press while offline starts nothing and leaves the next press free to fetch
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		ShadowConnectivityManager net = shadowOf(cm);
		net.setActiveNetworkInfo(null);
		a.findViewById(R.id.moreattaboys).performClick();
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		net.setActiveNetworkInfo(online);
		a.findViewById(R.id.moreattaboys).performClick();
		assertEquals("Loading Attaboys", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		waitFor("download", () -> alert("Downloaded Successful") != null);
		alert("Downloaded Successful").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("new coach listed", () -> row(list, "Test Coach") != null);
		for (String f : new String[] { "Test-Coach_Workout.mpx3", "Test-Coach.pnx3", "Test-Coach_Thumbnail.pnx3" })
			assertTrue(f, new File(a.getFilesDir(), f).length() > 0);
		assertEquals(1, count(a, "select count(*) from speech where name='Test-Coach' and sport=3 and type=4"));
		assertEquals(2, count(a, "select count(*) from images where name='Test-Coach'"));

		// a second run finds nothing new; fetch() searches hidden, so it relists without a notice
		a.findViewById(R.id.moreattaboys).performClick();
		waitFor("relist", () -> a.fetcher == null);
		assertNull(alert("There are no new files"));
		assertEquals(1, count(a, "select count(*) from speech where name='Test-Coach'"));
	}

	@Test
	public void droppedTransferKeepsNoPartialFileAndIsFetchedAgain() throws Exception {
		byte[] clip = new byte[1000];
		boolean[] drop = { true };
		String listing = "<ListBucketResult><Contents><Key>Hockey/Workout/Drop-Coach_Workout.mp3</Key>"
				+ "<LastModified>2020-01-01T00:00:00.000Z</LastModified></Contents></ListBucketResult>";
		Servers.route("assets.example", ex -> {
			String key = ex.getRequestURI().getPath();
			if (key.equals("/")) Servers.send(ex, 200, "application/xml", listing.getBytes());
			else if (key.endsWith("/md5.txt")) Servers.send(ex, 200, "text/plain", "0123456789abcdef0123".getBytes());
			else if (!drop[0]) Servers.send(ex, 200, "audio/mpeg", clip);
			else { // the connection drops after 10 of the 1000 bytes
				ex.sendResponseHeaders(200, clip.length);
				ex.getResponseBody().write(clip, 0, 10);
				ex.getResponseBody().flush();
			}
		});
		EditCoaches a = open();
		a.findViewById(R.id.moreattaboys).performClick();
		waitFor("relist", () -> a.fetcher == null);
		assertNull(alert("Downloaded Successful"));
		assertEquals(0, count(a, "select count(*) from speech where name='Drop-Coach'"));
		assertFalse(new File(a.getFilesDir(), "Drop-Coach_Workout.mpx3").exists());

		// with an md5 check: a later run fetches the file again, whole
		String url = "http://assets.example/Hockey/Workout/Drop-Coach_Workout.mp3";
		assertFalse(new DownloadBoom(a, url).getFile(true, "clip.mp3"));
		((List<?>) ReflectionHelpers.getStaticField(DownloadBoom.class, "checkedfiles")).clear(); // a later run
		drop[0] = false;
		assertTrue(new DownloadBoom(a, url).getFile(true, "clip.mp3"));
		assertEquals(1000, a.getFileStreamPath("clip.mp3").length());
	}

	@Test
	public void aNewFetchStopsTheRunningOneAndDownloadsInItsPlace() throws Exception {
		assets("Twice-Coach");
		EditCoaches a = open();
		List<Thread> runs = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			runs.add(new Thread(r));
			if (runs.size() == 1) runs.get(0).start(); // the second one is held until the first has ended
		});
		Fetcher f = new Fetcher(a);
		f.downloadremaining(null);
		// the first task has found the new coach and waits for the screen, whose looper isn't run here
		for (int i = 0; i < 300 && f.remainingcount == 0; i++) Thread.sleep(50);
		assertEquals(1, f.remainingcount);
		f.downloadremaining(null);
		waitFor("first task ends", () -> !runs.get(0).isAlive());
		Host.pump(100);
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		runs.get(1).start();
		waitFor("download", () -> alert("Downloaded Successful") != null);
		alert("Downloaded Successful").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("second task ends", () -> !runs.get(1).isAlive());
		assertEquals(1, count(a, "select count(*) from speech where name='Twice-Coach'"));
		assertTrue(new File(a.getFilesDir(), "Twice-Coach_Workout.mpx3").length() > 0);
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		assets("Cancel-Coach");
		EditCoaches a = open();
		Runnable[] held = new Runnable[1];
		ShadowPausedAsyncTask.overrideExecutor(r -> held[0] = r);
		a.findViewById(R.id.moreattaboys).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Executor threads = r -> new Thread(r).start();
		ShadowPausedAsyncTask.overrideExecutor(threads);
		threads.execute(held[0]);
		waitFor("relist", () -> a.fetcher == null);
		assertEquals(0, count(a, "select count(*) from speech where name='Cancel-Coach'"));
		assertFalse(new File(a.getFilesDir(), "Cancel-Coach_Workout.mpx3").exists());
	}
}
