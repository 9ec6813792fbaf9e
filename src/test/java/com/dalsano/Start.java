package com.dalsano;

import android.app.Activity;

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
		com.dalsano.stubs.GraphStub.start();
		com.dalsano.stubs.TwitterStub.start();
		Activity home = Robolectric.buildActivity(NikeBOOM.class).setup().get();
		Host.pump(2000);
		System.out.println("== home screen ==\n" + Host.texts(home.getWindow().getDecorView()));
		System.out.println("written: " + Host.screenshot(home.getWindow().getDecorView(), "home"));
	}
}
