/*
 * Covers the screen's other actions and the activity's life cycle: the script and playlist buttons
 * with and without network, the YouTube install and upgrade prompts, About and Exit, leaving and
 * coming back, and audio focus. Dialogs are read through Robolectric's shadows, started activities
 * through the activity's queue, and service starts and stops through Launcher.serve. Lessons play
 * offline from a kept file, so no server runs.
 */
package com.drarodor.francaisfacile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.WebView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The script, YouTube playlist, About/Exit, leave and come back, audio focus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	static final String YOUTUBE = "com.google.android.youtube";
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void scriptButtonShowsTheScriptPage() throws Exception {
		Activity activity = Launcher.open().get();
		Launcher.tap(activity, R.id.btnScript);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Script", shadowOf(dialog).getTitle().toString());
		// The WebView shadow only records the URL; nothing is fetched.
		assertEquals("http://127.0.0.1:18080/script.html", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.idle(100);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void offlineScriptAndPlaylistButtonsOnlyToast() throws Exception {
		Launcher.network(false, false);
		Activity activity = Launcher.open().get();
		// The alert already comes at launch, so each button's toast is checked after
		// ShadowToast.reset, which keeps an earlier toast from satisfying it.
		assertEquals(app.getString(R.string.alert_not_connected), ShadowToast.getTextOfLatestToast());
		for (int button : new int[] {R.id.btnScript, R.id.btnPlaylist}) {
			ShadowToast.reset();
			Launcher.tap(activity, button);
			assertEquals(app.getString(R.string.alert_not_connected), ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void playlistButtonStopsTheLessonAndOpensYouTube() throws Exception {
		// A version the app accepts, as the started YouTube intent below shows.
		installYouTube("19.05.36");
		Activity activity = playKeptLessonOffline();
		// Wi-Fi is turned on only after the offline start, so the playlist tap sees a connection.
		Launcher.network(true, false);
		Launcher.tap(activity, R.id.btnPlaylist);

		assertFalse(PlayerService.mp.isPlaying());
		assertEquals(R.drawable.btn_play, shadowOf(RadioPlayerActivity.btnPlay.getDrawable()).getCreatedFromResId());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(YOUTUBE, started.getPackage());
		assertEquals(app.getString(R.string.journal_en_francais_facile_playlist_id), started.getData().getQueryParameter("list"));

		installYouTube("10.0.1"); // newer than 4.2.16, part by part
		Launcher.tap(activity, R.id.btnPlaylist);
		// The version is read again on each tap, so the replaced package info decides this one.
		assertEquals(YOUTUBE, shadowOf(activity).getNextStartedActivity().getPackage());
	}

	@Test
	public void youTubeMissingOrTooOldAsksForTheStore() throws Exception {
		Activity activity = Launcher.open().get();
		// With activity checks on, starting an activity that nothing resolves throws, so the store
		// link gets its own resolve entry below.
		shadowOf((Application) app).checkActivities(true);
		String store = "http://play.google.com/store/apps/details?id=com.google.android.youtube";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), new ResolveInfo());
		// YouTube is not installed yet, so the tap offers to install it; the negative button then
		// opens the store page.
		Launcher.tap(activity, R.id.btnPlaylist);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.install_youtube_title), shadowOf(install).getTitle().toString());
		install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.idle(100);
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());

		// 4.2.8 is below 4.2.16 when the parts compare as numbers, so the app asks for an upgrade
		// instead of opening the playlist.
		installYouTube("4.2.8");
		Launcher.tap(activity, R.id.btnPlaylist);
		assertEquals(app.getString(R.string.alert_mobile_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.upgrade_youtube_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void menuAboutShowsHelpAndExitStopsEverything() throws Exception {
		Activity activity = Launcher.open().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.menu_about), shadowOf(about).getTitle().toString());
		assertEquals("file:///android_asset/help/help.html", shadowOf((WebView) shadowOf(about).getView()).getLastLoadedUrl());
		// The help page must exist among the assets, since the WebView shadow would accept any
		// URL.
		assertTrue(activity.getAssets().open("help/help.html").available() > 0);

		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException that carries the status, so the test can
		// assert exit 0 without the JVM ending.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Left empty so every other permission check passes while this manager is installed,
			// including restoring the old one.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			shadowOf(activity).clickMenuItem(R.id.menu_exit);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Exit is expected to stop the service, and serve then destroys it.
		Launcher.serve();
		assertNull(Launcher.service);
		assertNull(Launcher.notification());
	}

	@Test
	public void leavingAndComingBack() throws Exception {
		Launcher.network(false, false);
		ActivityController<? extends Activity> idle = Launcher.open();
		// Pausing with nothing playing must stop the service and leave no notification.
		idle.pause();
		Launcher.serve();
		assertNull(Launcher.service);
		assertNull(Launcher.notification());

		ActivityController<? extends Activity> player = Launcher.open();
		playKept(player.get());
		// Leaving while a lesson plays keeps the service and its notification, whose tap returns
		// to RadioPlayerActivity.
		player.pause().stop();
		Launcher.serve();
		assertNotNull(Launcher.service);
		assertTrue(PlayerService.mp.isPlaying());
		Notification n = Launcher.notification();
		assertEquals(RadioPlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		player.start().resume();
		// This tap pauses the lesson, so leaving again stops the service.
		Launcher.tap(player.get(), R.id.btnPlay);
		player.pause().stop();
		Launcher.serve();
		assertNull(Launcher.service);
		// Coming back starts the service again with its notification, and the title shows the bare
		// program name.
		player.restart().resume();
		Launcher.serve();
		assertNotNull(Launcher.service);
		assertNotNull(Launcher.notification());
		assertEquals("Français Facile", RadioPlayerActivity.songTitle.getText().toString());

		player.pause().stop().destroy();
		Launcher.serve();
		assertNull(Launcher.service);
		assertNull(Launcher.notification());
	}

	@Test
	public void audioFocusPausesDucksResumesAndReleases() throws Exception {
		playKeptLessonOffline();
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		// Ducking lowers the volume to 0.1 and keeps playing; a transient loss pauses, and a gain
		// resumes at full volume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(PlayerService.mp).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(PlayerService.mp.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayerService.mp.isPlaying());
		assertEquals(1.0f, shadowOf(PlayerService.mp).getLeftVolume(), 0.001f);
		// A lasting loss releases the player, leaving PlayerService.mp null; a later gain builds a
		// new one.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(PlayerService.mp);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertNotNull(PlayerService.mp);
	}

	/** Opens the app offline and plays a lesson kept earlier. */
	Activity playKeptLessonOffline() throws Exception {
		Launcher.network(false, false);
		Activity activity = Launcher.open().get();
		playKept(activity);
		return activity;
	}

	void playKept(Activity activity) throws Exception {
		// Written just before the tap, with a full ten-minute duration so it counts as a whole
		// lesson.
		OpenAppTest.lesson(OpenAppTest.lessonsDir(), "journal_francais_facile_20261210.mp3", "600000");
		Launcher.tap(activity, R.id.btnPlay);
		assertTrue(PlayerService.mp.isPlaying());
	}

	void installYouTube(String version) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo youtube = new PackageInfo();
		youtube.packageName = YOUTUBE;
		youtube.versionName = version;
		youtube.applicationInfo = new ApplicationInfo();
		youtube.applicationInfo.packageName = YOUTUBE;
		pm.installPackage(youtube);
		ComponentName player = new ComponentName(YOUTUBE, YOUTUBE + ".UrlActivity");
		pm.addActivityIfNotPresent(player);
		IntentFilter playlist = new IntentFilter(Intent.ACTION_VIEW);
		playlist.addCategory(Intent.CATEGORY_DEFAULT);
		playlist.addDataScheme("http");
		playlist.addDataAuthority("www.youtube.com", null);
		pm.addIntentFilterForActivity(player, playlist);
	}
}
