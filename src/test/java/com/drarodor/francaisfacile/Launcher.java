package com.drarodor.francaisfacile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android's part for the app, with Robolectric as the host. It resolves the manifest's
 * launcher intent, starts that activity and the service it asks for, taps the buttons named in
 * -Dpress (e.g. -Dpress=btnPlay), prints what the screen shows and writes target/screen.png.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * The one running service, or null. serve() builds it on the first start and destroys it on a
	 * stop, so tests read null as "stopped".
	 */
	static ServiceController<? extends Service> service;

	@Test
	public void start() throws Exception {
		Activity activity = open().get();
		// With no -Dpress, split gives one empty string, which the check below skips.
		for (String id : System.getProperty("press", "").split(",")) {
			if (!id.isEmpty())
				tap(activity, activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
		}
		// One second of device time, so posted work such as label updates runs before the screen
		// is read.
		idle(1000);

		System.out.println("Screen: " + RadioPlayerActivity.songTitle.getText().toString().replace('\n', ' ')
				+ " [" + RadioPlayerActivity.songCurrentDurationLabel.getText() + " / " + RadioPlayerActivity.songTotalDurationLabel.getText() + "]");
		Notification n = notification();
		System.out.println("Notification: " + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().replace('\n', ' ')));
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

		View decor = activity.getWindow().getDecorView();
		// createBitmap throws when width or height is 0, so the decor view must already be laid
		// out; real pixels need the class's NATIVE graphics mode.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// Relative to the working directory; under mvn that is the project root, whose target/
		// already exists.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/** Starts the app from the manifest's launcher intent, as in a new process. */
	static ActivityController<? extends Activity> open() throws Exception {
		// a new process: the app's static state starts afresh
		PlayerService.mp = null;
		PlayerService.currentSongIndex = -1;
		RadioPlayerActivity.songsList = new ArrayList<>();
		RadioPlayerActivity.isPaused = false;
		RadioPlayerActivity.isCreated = false;
		// These fields are private, so they are cleared by reflection; a renamed field makes
		// getDeclaredField throw NoSuchFieldException.
		for (String name : new String[] {"songPath", "localSongPath", "directoryPath", "downloadTask"}) {
			Field f = PlayerService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// The previous run's controller is dropped without destroy; serve() builds a fresh one on
		// the next start.
		service = null;
		// the device's decoder: every lesson lasts ten minutes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// resolveActivity gives null when no activity in this package takes MAIN/LAUNCHER, and
		// this line then throws.
		String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out.
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
		// Robolectric only records startService calls; this runs the service the activity asked
		// for.
		serve();
		return activity;
	}

	/** Runs the services that the app stopped and started since the last call. */
	static void serve() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Stops are always applied before starts, so the order between them since the last call is
		// lost: stop-then-start ends with a new service.
		while (app.getNextStoppedService() != null) {
			if (service != null)
				service.destroy();
			service = null;
		}
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			// Only explicit intents work here: getComponent() is null for an implicit one.
			if (service == null)
				service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
			// Every start is delivered with flags 0 and start id 1.
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** A user's tap on the view with that id; then the host runs what it asked for. */
	static void tap(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		serve();
		idle(200);
	}

	/** The device's connections: Wi-Fi and mobile data, each connected or not. */
	static void network(boolean wifi, boolean mobile) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// Each network is reported as available; the flag only sets whether it is connected.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
	}

	/** The app's notification as the device shows it, or null. */
	static Notification notification() {
		// Looked up by id alone; null when nothing was posted under it or it was cancelled.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION_ID);
	}

	/** Lets the main looper run for that many milliseconds of device time. */
	static void idle(long millis) {
		// Advances the looper's clock and runs every task due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
