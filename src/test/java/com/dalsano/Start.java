package com.dalsano;

import android.app.Activity;

import com.dalsano.stubs.AssetStub;
import com.dalsano.stubs.GraphStub;
import com.dalsano.stubs.LivestrongStub;
import com.dalsano.stubs.RevealStub;
import com.dalsano.stubs.TwitterStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app the way a user does: the launcher activity, then its home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.install();
		// The servers start before the activity is built, so any request made during its setup
		// already has a route.
		AssetStub.start(new File("stubs/data/assets"));
		LivestrongStub.start(new File("stubs/data/livestrong"));
		RevealStub.start(new File("stubs/data/reveal"));
		GraphStub.start();
		TwitterStub.start();
		Activity home = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		Host.pump(2000);
		System.out.println("== home screen ==\n" + Host.texts(home.getWindow().getDecorView()));
		System.out.println("written: " + Host.screenshot(home.getWindow().getDecorView(), "home"));
	}
}
