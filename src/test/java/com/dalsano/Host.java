/*
 * Fills in host behaviour the tests need. install() builds one created instance of each app
 * service and registers its binder, so bindService connects to it. It also gives MediaPlayer a
 * length for every file and raw clip and registers the media provider. startService calls are
 * caught by the ServiceStarts shadow into a queue. pump() drains that queue between main-looper
 * idles, handing each intent to its service's onStartCommand. alarms() fires due alarms,
 * PendingIntentCopy makes broadcast pending intents hold their own intent, and texts() and
 * screenshot() read or draw a view tree. The static state is shared by all tests and reset by
 * install(), which must run before any activity binds.
 */
package com.dalsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsano.fb.FacebookService;
import com.dalsano.music.PlayerService;
import com.dalsano.reveal.RevealService;
import com.dalsano.stubs.MediaStub;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Robolectric leaves out: one instance of each of the app's services,
 * connected on bindService and started on startService.
 */
public class Host {
	/**
	 * Keyed by component, so pump can route a queued intent by getComponent(). Intents for other
	 * components are dropped.
	 */
	static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Never reset, so start ids keep increasing across tests in the same process.
	 */
	static int startId;

	/**
	 * Creates the app's services and registers their binders for bindService (unbindService, as on Android,
	 * calls no onServiceDisconnected); MediaPlayer's media; the media store from stubs/data/music.
	 */
	public static void install() {
		decoder();
		media(new File("stubs/data/music"));
		// Clearing both collections keeps a previous test's services and queued intents from
		// reaching this test.
		services.clear();
		started.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		for (Class<? extends Service> c : java.util.List.of(RevealService.class, PlayerService.class, FacebookService.class)) {
			ComponentName cn = new ComponentName(app, c);
			ServiceController<? extends Service> sc = Robolectric.buildService(c, new Intent(app, c)).create();
			services.put(cn, sc);
			// onBind is called once here with a fresh intent. Every later bindService with an
			// equal intent receives this same binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), cn, sc.get().onBind(new Intent(app, c)));
		}
	}

	/** Registers a media store scanned from the folder (MediaPlayer gets lengths from decoder()). */
	public static MediaStub media(File folder) {
		// The provider is registered under the "media" authority before it scans the folder.
		MediaStub m = Robolectric.buildContentProvider(MediaStub.class).create("media").get();
		try {
			m.scan(folder);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return m;
	}

	/** MediaPlayer knows a file descriptor by its file's path, and each file's and raw resource's length. */
	static void decoder() {
		// Turns a FileDescriptor into its file's path by reading the private fd field and
		// following /proc/self/fd. That path is registered with the file's duration, so
		// MediaPlayer knows the length. If any step fails, the fd and offset are joined as the
		// key, and no media info is registered for it.
		DataSource.setFileDescriptorTransform((fd, off) -> {
			try {
				Field n = FileDescriptor.class.getDeclaredField("fd");
				n.setAccessible(true);
				File f = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n.getInt(fd))).toFile();
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(MediaStub.durationMillis(f), 0));
				return f.getPath();
			} catch (Exception e) {
				return fd + "" + off;
			}
		});
		try {
			for (File f : new File("src/main/res/raw").listFiles((d, n) -> n.endsWith(".mp3")))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dalsano/"
						+ R.raw.class.getField(f.getName().replace(".mp3", "")).getInt(null)),
						new ShadowMediaPlayer.MediaInfo(MediaStub.durationMillis(f), 0));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> c) {
		// Throws NullPointerException for a class install() did not register.
		return (T) services.get(new ComponentName(RuntimeEnvironment.getApplication(), c)).get();
	}

	/** Runs the main looper and hands started services their intents, for about the given time. */
	public static void pump(long millis) {
		// The do-while runs at least once, so pump(0) still idles and delivers queued starts once.
		// pump(100) does about five rounds of idle, deliver and 20 ms sleep, then a final idle.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i;
			// poll continues until the queue is empty, so a start queued by an onStartCommand is
			// delivered in the same round.
			while ((i = started.poll()) != null) {
				ServiceController<? extends Service> sc = services.get(i.getComponent());
				// startId is pre-incremented, so the first start ever delivered gets 1.
				if (sc != null ) sc.withIntent(i).startCommand(0, ++startId);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the pump at once, skipping the final idle.
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the PendingIntent of each alarm due at the given time (ms since 1970), as the alarm service does. */
	public static void alarms(long now) {
		ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
			if (a.getTriggerAtMs() <= now) am.fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A concurrent queue, because startService can be called from threads other than the one
	 * running pump.
	 */
	static final java.util.Queue<Intent> started = new java.util.concurrent.ConcurrentLinkedQueue<>();

	/** Records startService alone: Robolectric also lists each bindService as a start. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ServiceStarts extends ShadowContextImpl {
		@Override
		@Implementation
		protected ComponentName startService(Intent service) {
			// The intent is only queued, and pump starts it later. The returned value is the
			// intent's explicit component, or null for an implicit one.
			started.add(service);
			return service.getComponent();
		}
	}

	/** A PendingIntent keeps its own copy of the broadcast intent, as Android's does; Robolectric keeps the caller's object. */
	@Implements(PendingIntent.class)
	public static class PendingIntentCopy extends ShadowPendingIntent {
		@Implementation
		protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
			// Wrapping the caller's intent in new Intent(intent) means later changes to that
			// object do not alter what the alarm broadcasts.
			return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
		}
	}

	/** The texts of the visible TextViews (buttons included) under the view, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// INVISIBLE and GONE views are skipped along with everything under them.
		if (v.getVisibility() != View.VISIBLE) return "";
		// The walk is depth-first, and only non-empty texts are kept. For example, a row holding a
		// TextView "A" and a Button "B" gives "A\nB\n".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Draws the view at phone size into target/screens/NAME.png. */
	public static File screenshot(View v, String name) throws Exception {
		// Measuring and laying out at exactly 480 by 800 before drawing gives the view a
		// phone-sized frame, whatever its parent was.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		// Creates target/screens when it does not exist yet; an existing file of the same name is
		// overwritten.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
