/*
 * Replacement for the YouTube Android Player API's YouTubeIntents (no registry here serves it),
 * with just the members RadioPlayerActivity calls, answered from the PackageManager.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class YouTubeIntents {
	private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	private YouTubeIntents() {
	}

	/** versionName of the installed YouTube app, or null when it is not installed. */
	public static String getInstalledYouTubeVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Whether some activity of the YouTube app takes the open-playlist intent. */
	public static boolean canResolveOpenPlaylistIntent(Context context) {
		return !context.getPackageManager().queryIntentActivities(createOpenPlaylistIntent(context, ""), 0).isEmpty();
	}

	/** A VIEW intent that opens the playlist in the YouTube app. */
	public static Intent createOpenPlaylistIntent(Context context, String playlistId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list=" + playlistId));
		intent.setPackage(YOUTUBE_PACKAGE);
		return intent;
	}
}
