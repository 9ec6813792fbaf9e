package com.dalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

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

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	NikeBOOM home;

	@Before
	public void start() {
		Host.install();
		home = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		Host.pump(100);
	}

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
		assertEquals("Close Gearup", gear.getStringExtra("com.dalsano.done"));
		assertTrue(gear.getStringExtra("com.dalsano.url").endsWith("/gearup.html"));
		shadowOf(home).clickMenuItem(R.id.history);
		assertEquals(H1HistoryList.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void firstStartRegistersTheBundledCoaches() {
		List<Noise> coaches = new Coachinator(home).getcoachingsByAlpha();
		assertEquals(6, coaches.size()); // the sport coaches; the default voice has sport 0
		assertEquals("Adrian-Peterson", coaches.get(0).artist);
		assertTrue(new File(coaches.get(0)._data).length() > 0);
	}

	@Test
	public void theHomeScreenSendsItsAnalyticsHit() {
		boolean hit = false;
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AppMeasurement"))
			hit |= i.type == Log.INFO && i.msg.contains("pageName=BLdrAPP>home ");
		assertTrue(hit);
	}
}
