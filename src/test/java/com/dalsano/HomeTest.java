/*
 * Checks the home activity: where its buttons and menu item lead, the colour span on a button's
 * label, the video screen, the coaches registered on first start, and the analytics log line.
 * start() calls Host.install before building the activity, so the services it binds to during
 * setup already exist. It then pumps 100 ms so work posted during creation has run before any test
 * looks.
 */
package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Button;
import android.widget.VideoView;

import com.dalsano.workout.W1WorkoutSetup;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	NikeBOOM home;

	@Before
	public void start() {
		Host.install();
		home = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		Host.pump(100);
	}

	/**
	 * Each call consumes one recorded intent, so calls must follow the clicks in the same order.
	 */
	Intent next() {
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void homeButtonsAndMenuOpenTheirScreens() {
		home.findViewById(R.id.workout).performClick();
		assertEquals(W1WorkoutSetup.class.getName(), next().getComponent().getClassName());
		home.findViewById(R.id.settings).performClick();
		assertEquals(S1Settings.class.getName(), next().getComponent().getClassName());
		home.findViewById(R.id.gearup).performClick();
		Intent gear = next();
		assertEquals(Gearup.class.getName(), gear.getComponent().getClassName());
		// The gear-up screen is told its close button's label and a page whose path ends in
		// gearup.html.
		assertEquals("Close Gearup", gear.getStringExtra("com.dalsano.done"));
		assertTrue(gear.getStringExtra("com.dalsano.url").endsWith("/gearup.html"));
		shadowOf(home).clickMenuItem(R.id.history);
		assertEquals(H1HistoryList.class.getName(), next().getComponent().getClassName());
		// the whole last line of a button takes its colour
		Spanned t = (Spanned) ((Button) home.findViewById(R.id.workout)).getText();
		assertEquals(t.length(), t.getSpanEnd(t.getSpans(0, t.length(), ForegroundColorSpan.class)[0]));
	}

	@Test
	public void videoScreenPlaysItsUrlAndCloses() {
		// The URL passed as an extra must reach the VideoView unchanged, and START means playback
		// was requested as soon as the screen was set up.
		Mediaplayer m = Robolectric.buildActivity(Mediaplayer.class,
				new Intent().putExtra("com.dalsano.url", "http://assets.example/clip.mp4")).setup().get();
		ShadowVideoView video = shadowOf((VideoView) m.findViewById(R.id.video));
		assertEquals("http://assets.example/clip.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertFalse(m.isFinishing());
		LivestrongTest.click(m, "Close");
		assertTrue(m.isFinishing());
	}

	@Test
	public void firstStartRegistersTheBundledCoaches() {
		List<Noise> coaches = new Coachinator(home).getcoachingsByAlpha();
		assertEquals(6, coaches.size()); // the sport coaches; the default voice has sport 0
		// The alphabetical list is expected to begin with the coach tested here. That coach's
		// _data path must name a non-empty file written during first start.
		assertEquals("Adrian-Peterson", coaches.get(0).artist);
		assertTrue(new File(coaches.get(0)._data).length() > 0);
	}

	@Test
	public void theHomeScreenSendsItsAnalyticsHit() {
		boolean hit = false;
		// Robolectric captures Log calls, so any INFO entry under this tag with the home page name
		// passes. The trailing space keeps a longer page name from matching.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AppMeasurement"))
			hit |= i.type == Log.INFO && i.msg.contains("pageName=BLdrAPP>home ");
		assertTrue(hit);
	}
}
