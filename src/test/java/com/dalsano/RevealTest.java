/*
 * Tests the home reveal countdown, reveal alarms and notifications, the Reveal list and Gearup by
 * writing a plist of reveal entries, plus a 4×4 PNG for each image it names, into a temporary
 * folder handed to RevealStub. Entry dates are offsets from now as UTC strings, so each test
 * chooses which reveal is past, counting down, live or later. Images are told apart by colour:
 * each is filled with a colour derived from its file name, and assertions read a pixel back. home
 * waits until RevealService reports updated before checks run.
 */
package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.dialog.ShareDialog;
import com.dalsano.plist.DataModel;
import com.dalsano.reveal.Countdown;
import com.dalsano.reveal.Reveal;
import com.dalsano.reveal.RevealItemLayout;
import com.dalsano.share.ShareMessage;
import com.dalsano.stubs.RevealStub;
import com.dalsano.util.ImageDownloader;
import com.dalsano.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Home reveal, alarms, the Reveal screen and Gearup, against plists and images each test serves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RevealTest {
	/**
	 * Milliseconds in an hour and in a day.
	 */
	static final long H = 3600_000L, D = 24 * H;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set once per test instance; tests that build the activity first set it again before serving,
	 * so offsets are measured from after the build.
	 */
	long now = new Date().getTime();

	@Before
	public void setUp() {
		Host.install();
	}

	static String at(long ms) {
		// Seconds precision with a literal Z, so dates parsed back lose any milliseconds of now.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static int colour(String image) {
		// Opaque alpha is forced, so the pixel read back from the saved PNG compares equal to this
		// value.
		return 0xff000000 | image.hashCode();
	}

	/** One reveal: countdown begin, reveal begin and end as ms from now; images NAME_home.png and NAME_post.png. */
	String entry(String name, long countdown, long begin, long end) {
		String[][] kv = { { "countdownBeginDate", at(now + countdown) }, { "revealBeginDate", at(now + begin) },
				{ "revealEndDate", at(now + end) }, { "currentRevealHomeImageName", name + "_home.png" },
				{ "postRevealImageName", name + "_post.png" }, { "webpageURL", "http://reveal-assets.example/Reveal/" + name + ".html" } };
		StringBuilder sb = new StringBuilder("\t<dict>\n");
		for (String[] p : kv)
			sb.append("\t\t<key>").append(p[0]).append("</key>\n\t\t<string>").append(p[1]).append("</string>\n");
		return sb.append("\t</dict>\n").toString();
	}

	/**
	 * With no entries the array is empty, which revealHibernatesWithNoReveals uses.
	 */
	static String plist(String... entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n" + String.join("", entries) + "</array>\n</plist>\n";
	}

	/** Serves the plist and a solid image of its own colour for each image it names. */
	File serve(String... entries) throws Exception {
		File dir = tmp.newFolder();
		String xml = plist(entries);
		// Every fragment between string tags that ends in .png becomes an image; keys never do.
		for (String n : xml.split("<string>|</string>"))
			if (n.endsWith(".png")) {
				Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
				b.eraseColor(colour(n));
				try (FileOutputStream out = new FileOutputStream(new File(dir, n))) {
					b.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		// The plist is written after its images, and the folder is served only then.
		Files.writeString(new File(dir, "RevealData.plist").toPath(), xml);
		RevealStub.start(dir);
		// Returned so a test can change the served plist's timestamp.
		return dir;
	}

	static void waitFor(BooleanSupplier ok) {
		// 200 tries with a 50 ms pump between them, about ten seconds, then the test fails.
		for (int i = 0; i < 200; i++) {
			if (ok.getAsBoolean()) return;
			Host.pump(50);
		}
		fail("timed out");
	}

	NikeBOOM home() {
		NikeBOOM a = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		waitFor(() -> Host.service(com.dalsano.reveal.RevealService.class).updated);
		// An extra pump for work posted after the update.
		Host.pump(100);
		return a;
	}

	/**
	 * Needs three colon-separated parts: 03:00:05 is 3 × 3600 + 0 + 5 = 10805.
	 */
	static int secs(CharSequence hms) {
		String[] p = hms.toString().split(":");
		return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
	}

	static int pixel(ImageView v) {
		// The drawable must be a BitmapDrawable, or the cast throws.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void homeCountsDownToTheNextReveal() throws Exception {
		// One reveal long past and one whose countdown began an hour ago and which drops in 2 days
		// 3 hours.
		serve(entry("gone", -3 * D, -2 * D, -D), entry("next", -H, 2 * D + 3 * H, 5 * D));
		NikeBOOM a = home();
		TextView days = a.findViewById(R.id.reveal_countdown_days), time = a.findViewById(R.id.reveal_countdown);
		waitFor(() -> days.length() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.reveal_wrapper).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.boommainimage).getVisibility());
		assertEquals("02", days.getText().toString());
		int left = secs(time.getText());
		// Up to 300 s below three hours, as time passes between now and the first draw.
		assertTrue(time.getText().toString(), left > 3 * 3600 - 300 && left <= 3 * 3600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds of looper time take exactly five seconds off the shown time.
		assertEquals(left - 5, secs(time.getText()));
		// The stored time offset is within two seconds either way.
		assertTrue(Math.abs(a.getSharedPreferences("BOOM", 0).getLong("timeoffset", -1)) < 2000);
		assertTrue(new File(a.getFilesDir(), "plist.xml").length() > 0);

		// a changed plist: only the new reveal's countdown writes the texts from then on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The new plist's modified time is set a minute past now before the refresh.
		new File(serve(entry("moved", -H, 2 * D + 5 * H, 5 * D)), "RevealData.plist").setLastModified(now + 60000);
		Host.service(com.dalsano.reveal.RevealService.class).refresh();
		// The new reveal is 2 days 5 hours away, so its time shows more than four hours.
		waitFor(() -> secs(time.getText()) > 4 * 3600);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(time.getText().toString(), secs(time.getText()) > 4 * 3600);
		}
	}

	@Test
	public void homeShowsTheRevealImageThenTheAthlete() throws Exception {
		NikeBOOM a = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		// The activity already exists, so the dates count from after it.
		now = new Date().getTime();
		// Live since an hour ago and ending 5 s from now.
		serve(entry("live", -2 * H, -H, 5000));
		ImageView img = a.findViewById(R.id.boommainimage);
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
		assertEquals(colour("live_home.png"), pixel(img));
		assertEquals(View.GONE, a.findViewById(R.id.reveal).getVisibility());
		img.performClick();
		assertEquals(Reveal.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> a.findViewById(R.id.reveal).getVisibility() == View.VISIBLE);
		// Once the reveal ends the image is cleared and the athlete background shows.
		assertNull(img.getDrawable());
		assertEquals(R.drawable.home_athlete, shadowOf(img.getBackground()).getCreatedFromResId());
	}

	@Test
	public void homeUsesTheCachedPlistWithoutNetwork() throws Exception {
		serve(entry("next", -H, 2 * D + H, 3 * D));
		home();
		// No active network for the second home screen, which must show the plist saved by the
		// first.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host.install();
		NikeBOOM a = home();
		TextView days = a.findViewById(R.id.reveal_countdown_days);
		waitFor(() -> days.length() > 0);
		assertEquals("02", days.getText().toString());
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void alarmsNotifyADayAnHourAndAtTheReveal() throws Exception {
		serve(entry("next", -H, 3 * D, 4 * D));
		home();
		// begin is parsed from the same UTC string the plist holds, so it has the plist's seconds
		// precision.
		long begin = Util.convertStringDateToDate(at(now + 3 * D)).getTime();
		long[] when = { begin - D, begin - H, begin };
		assertEquals(List.of(when[0], when[1], when[2]),
				alarms().getScheduledAlarms().stream().map(x -> x.getTriggerAtMs()).sorted().toList());
		String[] says = { "1 day left", "1 hr.", "has dropped" };
		for (int i = 0; i < 3; i++) {
			Host.alarms(when[i]);
			// Each firing leaves one alarm fewer: 2, 1, 0.
			assertEquals(2 - i, alarms().getScheduledAlarms().size());
			assertTrue(notifications().get(0).tickerText.toString().contains(says[i]));
		}
	}

	@Test
	public void noNotificationWhenNotificationsAreOff() throws Exception {
		app.getSharedPreferences("BOOM", 0).edit().putBoolean("notifications", false).commit();
		serve(entry("next", -H, 3 * D, 4 * D));
		home();
		// The three alarms are scheduled though notifications are off.
		assertEquals(3, alarms().getScheduledAlarms().size());
		// Long.MAX_VALUE reaches every scheduled alarm.
		Host.alarms(Long.MAX_VALUE);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(notifications().isEmpty());
	}

	static int lay(ListView list) {
		// An exact 480 × 2000 measure and layout make the ListView create its rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildCount();
	}

	/** The list after the adapter reports a change and lays out again. */
	static ListView redraw(RevealItemLayout row) {
		ListView list = row.act.findViewById(R.id.reveal_list);
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		lay(list);
		return list;
	}

	/** Opens Reveal once home has started the service; returns its laid-out rows. */
	RevealItemLayout[] reveal(int count) {
		home();
		Reveal r = Robolectric.buildActivity(Reveal.class).setup().get();
		ListView list = r.findViewById(R.id.reveal_list);
		waitFor(() -> lay(list) == count);
		RevealItemLayout[] rows = new RevealItemLayout[count];
		for (int i = 0; i < count; i++)
			rows[i] = (RevealItemLayout) list.getChildAt(i);
		return rows;
	}

	static void imagesLoaded(RevealItemLayout... rows) {
		waitFor(() -> {
			for (RevealItemLayout r : rows)
				if (!(r.revealImage.getDrawable() instanceof BitmapDrawable)) return false;
			return true;
		});
	}

	@Test
	public void revealListsTheCountdownThenPastRevealsWithTheirImagesAndPages() throws Exception {
		// an entry whose begin date does not parse gets no row and moves no other row
		String bad = entry("bad", -7 * D, -6 * D, -5 * D).replace("<string>" + at(now - 6 * D), "<string>no date");
		// The countdown row comes first, then past reveals newest first: second, then first.
		serve(bad, entry("first", -5 * D, -4 * D, -3 * D), entry("second", -3 * D, -2 * D, -D), entry("next", -H, 2 * D + H, 3 * D));
		RevealItemLayout[] rows = reveal(3);
		waitFor(() -> rows[0].countdownLayout.getVisibility() == View.VISIBLE);
		assertEquals("02", ((TextView) rows[0].findViewById(R.id.reveal_countdown_days)).getText().toString());
		imagesLoaded(rows[1], rows[2]);
		assertEquals(colour("second_post.png"), pixel(rows[1].revealImage));
		assertEquals(colour("first_post.png"), pixel(rows[2].revealImage));
		rows[1].performClick();
		assertEquals(View.VISIBLE, rows[1].webView.getVisibility());
		assertEquals("http://reveal-assets.example/Reveal/second.html", shadowOf(rows[1].webView).getLastLoadedUrl());
		// After the adapter reports a change, the row at that position keeps its page open with a
		// yellow background.
		WebView open = ((RevealItemLayout) redraw(rows[0]).getChildAt(1)).webView;
		assertEquals(View.VISIBLE, open.getVisibility());
		assertEquals(app.getColor(R.color.yellow), shadowOf(open).getBackgroundColor());

		rows[0].findViewById(R.id.sharecountdown).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ShareDialog && d.isShowing());
		ListView choices = d.findViewById(android.R.id.list);
		// Picks the first choice, which starts an activity for a result carrying a ShareMessage.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		Intent fb = shadowOf(rows[0].act).getNextStartedActivityForResult().intent;
		// The day in the device's default time zone, as MMM d.
		String day = new SimpleDateFormat("MMM d").format(Util.convertStringDateToDate(at(now + 2 * D + H)));
		assertEquals("The next reveal drops on " + day + ".", ((ShareMessage) fb.getSerializableExtra("com.dalsano.shareMessage")).getMessage());
	}

	@Test
	public void revealShowsThePageWhenTheRevealBeginsAndShareLinksOpenTheDialog() throws Exception {
		Robolectric.buildActivity(NikeBOOM.class).setup();
		now = new Date().getTime();
		// A past reveal and one that goes live six seconds from now.
		serve(entry("first", -3 * D, -2 * D, -D), entry("live", -H, 6000, D));
		RevealItemLayout[] rows = reveal(2);
		WebView page = rows[0].webView;
		assertEquals(View.VISIBLE, rows[0].countdownLayout.getVisibility());
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		assertEquals("http://reveal-assets.example/Reveal/live.html", shadowOf(page).getLastLoadedUrl());
		// The open page survives the adapter's change and relayout.
		assertEquals(View.VISIBLE, ((RevealItemLayout) redraw(rows[0]).getChildAt(0)).webView.getVisibility());
		imagesLoaded(rows[1]);
		assertEquals(colour("first_post.png"), pixel(rows[1].revealImage));
		// A share: link in the page opens the share dialog.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "share:reveal");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
	}

	@Test
	public void revealHibernatesUntilTheNextCountdown() throws Exception {
		// The next countdown begins a day from now, so the first row hibernates.
		serve(entry("first", -3 * D, -2 * D, -D), entry("later", D, 2 * D, 3 * D));
		RevealItemLayout[] rows = reveal(2);
		assertEquals(View.VISIBLE, rows[0].hibernateView.getVisibility());
		imagesLoaded(rows[1]);
		assertEquals(colour("first_post.png"), pixel(rows[1].revealImage));
	}

	@Test
	public void revealHibernatesWithNoReveals() throws Exception {
		serve();
		assertEquals(View.VISIBLE, reveal(1)[0].hibernateView.getVisibility());
	}

	@Test
	public void aRevealWithAMissingOrBadDateIsSkipped() throws Exception {
		// Removes the end date's key and value, leaving the entry without it.
		String noEnd = entry("gone", -5 * D, -4 * D, -3 * D).replace("<key>revealEndDate</key>\n\t\t<string>" + at(now - 3 * D) + "</string>", "");
		// The countdown date no longer parses.
		String badCountdown = entry("next", -H, 2 * D, 3 * D).replace("<string>" + at(now - H), "<string>no date");
		serve(noEnd, entry("first", -3 * D, -2 * D, -D), badCountdown);
		// Only the hibernating row and the first reveal are listed.
		RevealItemLayout[] rows = reveal(2);
		assertEquals(View.VISIBLE, rows[0].hibernateView.getVisibility());
		imagesLoaded(rows[1]);
		assertEquals(colour("first_post.png"), pixel(rows[1].revealImage));
	}

	@Test
	public void aCountdownClearedAfterItsTaskFiredStartsNothing() throws Exception {
		NikeBOOM a = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		TextView days = new TextView(a), time = new TextView(a);
		// Views not in any layout, used only to read what the countdown writes.
		Countdown c = new Countdown(a, days, time);
		DataModel d = new DataModel();
		d.setCountdownBeginDate(at(now - H));
		d.setRevealBeginDate(at(now + D));
		d.setRevealEndDate(at(now + 2 * D));
		c.setData(d);
		// the timer's thread hands the start to the main thread; clear comes before it runs
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		c.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Nothing was written to the time view after clear.
		assertEquals(0, time.length());
	}

	@Test
	public void anImageLoadsIntoAViewThatCachesItsDrawing() throws Exception {
		serve(entry("next", -H, 2 * D, 3 * D));
		ImageView img = new ImageView(app);
		img.layout(0, 0, 100, 100);
		// With the drawing cache on, the cached drawing must show the loaded image.
		img.setDrawingCacheEnabled(true);
		// loaded twice, as a row bound again loads its image again
		for (int i = 0; i < 2; i++) {
			ImageDownloader.download("http://reveal-assets.example/Reveal/next_home.png", img);
			waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
		}
		// The centre pixel of the cached drawing has the image's colour.
		assertEquals(colour("next_home.png"), img.getDrawingCache().getPixel(50, 50));
	}

	@Test
	public void gearupShowsItsPageAndCloses() {
		NikeBOOM a = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		a.findViewById(R.id.gearup).performClick();
		ActivityController<Gearup> gc = Robolectric.buildActivity(Gearup.class, shadowOf(a).getNextStartedActivity()).setup();
		Gearup g = gc.get();
		assertEquals("http://nike-blast-iphone.s3.amazonaws.com/gearup.html", shadowOf((WebView) g.findViewById(R.id.webview)).getLastLoadedUrl());
		TextView close = g.findViewById(R.id.endwebview);
		assertEquals("Close Gearup", close.getText().toString());
		// the page onPause cleared loads again on resume
		gc.pause().resume();
		// The page is loaded once more after resume.
		assertEquals(1, shadowOf((WebView) g.findViewById(R.id.webview)).getReloadInvocations());
		close.performClick();
		// Close finishes the activity.
		assertTrue(g.isFinishing());
	}
}
