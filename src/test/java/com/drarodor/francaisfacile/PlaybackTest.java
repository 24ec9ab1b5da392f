package com.drarodor.francaisfacile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Play online, keep for offline, play offline, pause/seek/repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The server path where the app is expected to fetch the lesson that the ASX of setUp names.
	 */
	static final String LESSON = "/audio/202612/journal_francais_facile_20261211.mp3";
	final Context app = RuntimeEnvironment.getApplication();
	final byte[] lesson = new byte[64 * 1024];
	RfiServer rfi;
	File lessons;

	@Before
	public void setUp() throws Exception {
		// Seed 1 gives the same lesson bytes on every run.
		new Random(1).nextBytes(lesson);
		// The server binds a fixed port, so tearDown must stop it before the next test builds
		// another.
		rfi = new RfiServer().asx("20261211");
		lessons = OpenAppTest.lessonsDir();
	}

	@After
	public void tearDown() {
		rfi.stop();
	}

	@Test
	public void playStreamsTodaysLesson() throws Exception {
		rfi.put(LESSON, "audio/mpeg", lesson);
		Activity activity = Launcher.open().get();
		Launcher.tap(activity, R.id.btnPlay);
		// One second of device time, which the current-time label shows as 0:01; the total reads
		// 10:00 from the ten-minute duration Launcher gives every lesson.
		Launcher.idle(1000);

		assertTrue(PlayerService.mp.isPlaying());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18080" + LESSON), shadowOf(PlayerService.mp).getDataSource());
		assertEquals("Français Facile\nJournal du 11-12-2026", RadioPlayerActivity.songTitle.getText().toString());
		assertEquals(R.drawable.btn_pause, shadowOf(RadioPlayerActivity.btnPlay.getDrawable()).getCreatedFromResId());
		assertEquals("0:01", RadioPlayerActivity.songCurrentDurationLabel.getText().toString());
		assertEquals("10:00", RadioPlayerActivity.songTotalDurationLabel.getText().toString());
		assertEquals("Français Facile\nJournal du 11-12-2026", Launcher.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Waits out the copy so the server is not stopped under a running download.
		awaitDownload();
	}

	@Test
	public void podcastFeedStandsInWhenTheLessonIsMissingOrNotAudio() throws Exception {
		String feed = "<rss><channel><item><enclosure url=\"http://127.0.0.1:18080/podcast/journal_francais_facile_20261210.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><enclosure url=\"http://127.0.0.1:18080/podcast/journal_francais_facile_20261209.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
		rfi.put("/podcast.xml", "application/rss+xml", feed.getBytes()).put("/podcast/journal_francais_facile_20261210.mp3", "audio/mpeg", lesson);
		// Each round leaves the day's lesson unusable in another way. With null, no lesson is
		// served (404). With text/html, it is served with a non-audio type. In the ASX round, the
		// ASX names no lesson, while the text/html entry stays in place. Every time, the first
		// feed item must play.
		for (String type : new String[] {null, "text/html", "video/x-ms-asf"}) {
			if ("text/html".equals(type))
				rfi.put(LESSON, type, lesson);
			if ("video/x-ms-asf".equals(type)) // an ASX that names no lesson
				rfi.put("/journal_francais_facile.asx", type, "<asx version=\"3.0\"></asx>".getBytes());
			Activity activity = Launcher.open().get();
			Launcher.tap(activity, R.id.btnPlay);

			assertEquals(DataSource.toDataSource("http://127.0.0.1:18080/podcast/journal_francais_facile_20261210.mp3"), shadowOf(PlayerService.mp).getDataSource());
			assertEquals("Français Facile\nJournal du 10-12-2026", RadioPlayerActivity.songTitle.getText().toString());
			awaitDownload();
			// The kept copy is removed so the next round starts with nothing in the lessons
			// folder.
			new File(lessons, "journal_francais_facile_20261210.mp3").delete();
		}
	}

	@Test
	public void streamedLessonIsKeptInTheLessonsFolder() throws Exception {
		rfi.put(LESSON, "audio/mpeg", lesson);
		Activity activity = Launcher.open().get();
		Launcher.tap(activity, R.id.btnPlay);

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		awaitDownload();
		// Once the dialog closes, the file must hold every served byte.
		assertFalse(progress.isShowing());
		assertArrayEquals(lesson, Files.readAllBytes(new File(lessons, "journal_francais_facile_20261211.mp3").toPath()));
	}

	@Test
	public void cancelDeletesThePartialLesson() throws Exception {
		// put returns the server, so this sets its latch: the audio stops after half until the
		// latch opens.
		rfi.put(LESSON, "audio/mpeg", lesson).hold = new CountDownLatch(1);
		File kept = playUntilPartlyKept("journal_francais_facile_20261211.mp3");

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The channel is opened before cancel, so its size can still be read after the file is
		// unlinked, as on POSIX file systems.
		try (FileChannel written = FileChannel.open(kept.toPath())) {
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Launcher.idle(200);
			assertFalse(kept.exists());
			assertFalse(progress.isShowing());
			// the rest of the lesson comes, but the cancelled download stops reading
			rfi.hold.countDown();
			for (int i = 0; i < 50 && written.size() < lesson.length; i++)
				Thread.sleep(10);
			assertTrue(written.size() < lesson.length);
		}
	}

	@Test
	public void brokenDownloadKeepsNoPartialLesson() throws Exception {
		// The day's lesson is not put, so the server answers 404 and the app turns to this feed,
		// here a bare enclosure with no rss wrapper.
		rfi.put("/podcast.xml", "application/rss+xml", "<enclosure url=\"http://127.0.0.1:18080/podcast/journal_francais_facile_20261210.mp3\"/>".getBytes())
				.put("/podcast/journal_francais_facile_20261210.mp3", "audio/mpeg", lesson).hold = new CountDownLatch(1);
		// Without a length, the client cannot tell from the headers that the answer ends early.
		rfi.chunked = true;
		File kept = playUntilPartlyKept("journal_francais_facile_20261210.mp3");

		// Breaks the held answer off halfway, so the download ends with half the lesson.
		rfi.stop();
		awaitDownload();
		assertFalse(kept.exists());
	}

	@Test
	public void offlinePlaysTheNewestKeptLesson() throws Exception {
		// The older modification time makes the other file the newest kept lesson.
		OpenAppTest.lesson(lessons, "journal_francais_facile_20261209.mp3", "600000").setLastModified(1000000L);
		File newest = OpenAppTest.lesson(lessons, "journal_francais_facile_20261210.mp3", "600000");
		Launcher.network(false, false);
		Activity activity = Launcher.open().get();
		Launcher.tap(activity, R.id.btnPlay);

		assertTrue(PlayerService.mp.isPlaying());
		assertEquals(DataSource.toDataSource(newest.getAbsolutePath()), shadowOf(PlayerService.mp).getDataSource());
		assertEquals("Français Facile\nJournal du 10-12-2026 (déjà téléchargé)", RadioPlayerActivity.songTitle.getText().toString());
	}

	@Test
	public void offlineWithNoKeptLessonSaysSoAndPlaysNothing() throws Exception {
		Launcher.network(false, false);
		Activity activity = Launcher.open().get();
		Launcher.tap(activity, R.id.btnPlay);
		// A second tap must not start anything either.
		Launcher.tap(activity, R.id.btnPlay);

		assertEquals(app.getString(R.string.alert_not_connected_not_downloaded), ShadowToast.getTextOfLatestToast());
		assertFalse(PlayerService.mp.isPlaying());
		assertEquals(R.drawable.btn_play, shadowOf(RadioPlayerActivity.btnPlay.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pauseResumeSeekAndRepeat() throws Exception {
		rfi.put(LESSON, "audio/mpeg", lesson);
		Activity activity = Launcher.open().get();
		Launcher.tap(activity, R.id.btnPlay);
		awaitDownload();

		Launcher.tap(activity, R.id.btnPlay);
		assertFalse(PlayerService.mp.isPlaying());
		assertEquals(R.drawable.btn_play, shadowOf(RadioPlayerActivity.btnPlay.getDrawable()).getCreatedFromResId());
		Launcher.tap(activity, R.id.btnPlay);
		assertTrue(PlayerService.mp.isPlaying());
		assertEquals(R.drawable.btn_pause, shadowOf(RadioPlayerActivity.btnPlay.getDrawable()).getCreatedFromResId());

		SeekBar bar = RadioPlayerActivity.songProgressBar;
		// Half of the lesson: 50% of 600000 ms is 300000 ms, shown as 5:00.
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		Launcher.idle(500);
		assertEquals("5:00", RadioPlayerActivity.songCurrentDurationLabel.getText().toString());

		// Five more minutes run past the end at 600000 ms; a position under two seconds while
		// still playing means the lesson started over.
		Launcher.idle(300000);
		assertTrue(PlayerService.mp.isPlaying());
		assertTrue(PlayerService.mp.getCurrentPosition() < 2000);
	}

	/** Opens the app, taps play and waits until the held download has written part of that lesson. */
	File playUntilPartlyKept(String name) throws Exception {
		Launcher.tap(Launcher.open().get(), R.id.btnPlay);
		File kept = new File(lessons, name);
		// Up to 250 waits of 20 ms, five seconds of real time, for the download thread to write
		// its first bytes.
		for (int i = 0; i < 250 && kept.length() == 0; i++)
			Thread.sleep(20);
		assertTrue(kept.length() > 0);
		return kept;
	}

	/** Lets the lesson's download finish and its dialog close. */
	static void awaitDownload() throws Exception {
		Dialog progress = ShadowDialog.getLatestDialog();
		// The end of the download reaches the dialog through the main looper, which runs only when
		// idled, so each round sleeps real time and then advances the looper.
		for (int i = 0; i < 250 && progress.isShowing(); i++) {
			Thread.sleep(20);
			Launcher.idle(100);
		}
		assertFalse(progress.isShowing());
	}
}
