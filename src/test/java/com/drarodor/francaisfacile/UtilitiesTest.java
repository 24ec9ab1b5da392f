/*
 * Checks Utilities' helpers: the lesson date read from a link, time labels and progress
 * arithmetic, and the connection kind for each network state.
 */
package com.drarodor.francaisfacile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date, timer and connection rules that playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	final Utilities utils = new Utilities();

	@Test
	public void lessonDateComesFromTheLinkOrIsEmpty() {
		assertEquals("11-12-2026", Utilities.getDateJournalEnFrancaisFacile("http://127.0.0.1:18080/audio/202612/journal_francais_facile_20261211.mp3"));
		// A file name without the lesson prefix gives an empty date.
		assertEquals("", Utilities.getDateJournalEnFrancaisFacile("http://127.0.0.1:18080/podcast/lesson_20261211.mp3"));
	}

	@Test
	public void timerArithmetic() {
		// 545000 ms is 9 min 5 s; 3723000 ms is 1 h 2 min 3 s, with the minutes left unpadded.
		assertEquals("9:05", utils.milliSecondsToTimer(545000));
		assertEquals("1:2:03", utils.milliSecondsToTimer(3723000));
		// 150400 of 600000 is 25.07%, reported as 25; 25% of 600999 comes back as 150000.
		assertEquals(25, utils.getProgressPercentage(150400, 600000));
		assertEquals(150000, utils.progressToTimer(25, 600999));
	}

	@Test
	public void connectionIsWifiThenMobileThenNone() {
		Context app = RuntimeEnvironment.getApplication();
		// Wi-Fi wins when both are connected.
		Launcher.network(true, true);
		assertEquals("WIFI_CONNECTED", Utilities.isNetAvailable(app));
		Launcher.network(false, true);
		assertEquals("MOBILE_CONNECTED", Utilities.isNetAvailable(app));
		Launcher.network(false, false);
		assertEquals("NO_CONNECTED", Utilities.isNetAvailable(app));
	}
}
