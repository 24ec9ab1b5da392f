package com.drarodor.francaisfacile;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class SongsProvider {
	/**
	 * A fixed offset, so daylight saving time never shifts it.
	 */
	private static String TIME_ZONE = "GMT+01:00";
	
	private ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Builds a single-entry playlist for today's lesson
	 * and stores it in the ArrayList
	 * */
	public ArrayList<HashMap<String, String>> getPlayList(Context context)
	{		
		// Each call appends to this provider's list, so calling it twice on one instance yields
		// two entries. The path is left empty.
		HashMap<String, String> song = new HashMap<String, String>();
		song.put(context.getString(R.string.song_title), context.getString(R.string.app_name) + "\n"  + context.getString(R.string.day) + " " + Utilities.getDateInZone(TIME_ZONE));
		song.put(context.getString(R.string.song_path), "");
		
		// Adding the song to Songs List
		songsList.add(song);
		
		// return songs list array
		return songsList;
	}
	
	/**
	 * Class to filter files which are having .mp3 extension
	 * */
	class FileExtensionFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp3") || name.endsWith(".MP3"));
		}
	}
}
