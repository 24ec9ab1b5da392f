/*
 * Checks the first launch through Launcher.open: the player's first list entry, the service
 * intent, the title on screen and in the notification, the connection toast, and which kept
 * lessons survive. Two lesson files are planted before launch, and their reported durations decide
 * which one is kept.
 */
package com.drarodor.francaisfacile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Opening the app. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
	@Test
	public void launcherOpensPlayerStartsServiceAndDropsShortLessons() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File lessons = lessonsDir();
		// The decoder reports two minutes for this file, short of a full lesson, so the launch is
		// expected to delete it.
		File partial = lesson(lessons, "journal_francais_facile_20261209.mp3", "120000");
		File full = lesson(lessons, "journal_francais_facile_20261210.mp3", "600000");

		Activity activity = Launcher.open().get();

		SimpleDateFormat today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		// Today's date is taken as seen at UTC+1, so the assertion holds whatever the host's own
		// zone is.
		today.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
		assertEquals("Français Facile\nJournal du " + today.format(new Date()),
				RadioPlayerActivity.songsList.get(0).get(app.getString(R.string.song_title)));
		assertEquals(0, ((RadioPlayerActivity) activity).playerService.getIntExtra("songIndex", -1));
		assertEquals("Français Facile", RadioPlayerActivity.songTitle.getText().toString());
		assertEquals("Français Facile", Launcher.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// No network is set here, so the host's default connectivity is what yields the
		// mobile-data alert.
		assertEquals(app.getString(R.string.alert_mobile_connected), ShadowToast.getTextOfLatestToast());
		assertFalse(partial.exists());
		assertTrue(full.exists());
	}

	/** The lessons folder on the device's external storage. */
	static File lessonsDir() {
		return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.external_lessons_dir));
	}

	/** A lesson mp3 in the lessons folder whose decoder reports that duration. */
	static File lesson(File dir, String name, String duration) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The bytes are never decoded; only the metadata registered below gives the file its
			// duration.
			out.write(new byte[2048]);
		}
		// Keyed by absolute path, so the app must ask the retriever with that same path for the
		// duration to be found.
		ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		return f;
	}
}
