/*
 * Helpers for the player: formatting times and progress values, reading an MP3's duration,
 * checking connectivity, and fetching remote files to extract audio links. The link helpers chain
 * together. getJFMp3Link reads a link from an ASX file through getLinkInASX, fills an MP3 address
 * template from it, and accepts the result only if mediaFileUrlExists sees an audio response.
 * getMediaLink and getLinkInASX read response bodies through stream helpers that close the stream
 * themselves. The network helpers block, so Android requires callers to run them off the main
 * thread.
 */
package com.drarodor.francaisfacile;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utilities {
	/**
	 * Start and end markers that getLinkInASX uses to cut a link out of the ASX body.
	 */
	private static String MMS = "mms";
	private static String WSX = "wsx";
	/**
	 * Matched with endsWith, so the match is case-sensitive: a name ending in ".MP3" is not
	 * matched.
	 */
	public static String MP3 = ".mp3";
	/**
	 * Minimum length of a full lesson in milliseconds: 590000 ms is 590 s, or 9 min 50 s.
	 * RadioPlayerActivity deletes MP3 files shorter than this.
	 */
	public static long LESSON_DURATION = 590000L;
	
	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds){
		// Hours appear only when non-zero; minutes are not padded and only seconds are. Example:
		// 3723000 ms is 1 h, 2 min, 3 s, giving "1:2:03"; 65000 ms gives "1:05".
		String finalTimerString = "";
		String secondsString = "";
		
		// Convert total duration into time
		   int hours = (int)( milliseconds / (1000*60*60));
		   int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		   int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		   // Add hours if there
		   if(hours > 0){
			   finalTimerString = hours + ":";
		   }
		   
		   // Prepending 0 to seconds if it is one digit
		   if(seconds < 10){ 
			   secondsString = "0" + seconds;
		   }else{
			   secondsString = "" + seconds;}
		   
		   finalTimerString = finalTimerString + minutes + ":" + secondsString;
		
		// return timer string
		return finalTimerString;
	}
	
	public static long getMp3Duration( String mp3File ) {
		long duration = -1;
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(mp3File);
			String durationStr = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			mmr.release();
			duration = Long.parseLong(durationStr);
		} catch( Exception e ) {
			
		}
		return duration;
	}
	
	public static String getExternalLessonsDir( Context c ) {
		return c.getApplicationContext().getString( R.string.external_lessons_dir );
	}
	
	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration){
		// Both durations are truncated to whole seconds before dividing, and the result is
		// truncated again. Example: 30500 ms of 61000 ms is 30 of 61 s, or 49.18 %, returned as
		// 49.
		Double percentage = (double) 0;
		
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		
		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;
		
		// return percentage
		return percentage.intValue();
	}
	
	/**
	 * Function to change progress to timer
	 * @param progress - 
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		// Inverse of getProgressPercentage, also in whole seconds. Example: progress 50 of 61500
		// ms is 50 % of 61 s, or 30.5 s, truncated to 30 and returned as 30000 ms.
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);
		
		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	/**
	 * Formats the device's current local time as two-digit hours, minutes and seconds on a 24-hour
	 * clock.
	 */
	public static String getLocalTime() {
		// Create a Time object.
		Time time = new Time();

		// Set the time to the current time.
		time.setToNow();

		return time.format("%H:%M:%S");
	}
	
	/**
	 * TimeZone.getTimeZone falls back to GMT for an ID it does not recognise. Each field is
	 * zero-padded to two digits, so 7:05:09 becomes "07:05:09".
	 */
	public static String getTimeInZone(String timeZone) {
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(tz);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		String hStr;
		String mStr;
		String sStr;
		
		if( hour < 10 ) {
			hStr = "0" + cal.get(Calendar.HOUR_OF_DAY);
		} else {
			hStr = "" + cal.get(Calendar.HOUR_OF_DAY);
		}
		
		if( min < 10 ) {
			mStr = "0" + cal.get(Calendar.MINUTE);
		} else {
			mStr = "" + cal.get(Calendar.MINUTE);
		}
			
		if( sec < 10 ) {
			sStr = "0" + cal.get(Calendar.SECOND);
		} else {
			sStr = "" + cal.get(Calendar.SECOND);
		}
		
		String localTime = hStr + ":" + mStr
				+ ":" + sStr;
		
		return localTime;
	}
	
	/**
	 * Formats the current moment as a two-digit day, two-digit month and four-digit year joined by
	 * hyphens; SongsProvider puts it in the playlist title.
	 */
	public static String getDateInZone(String timeZone) {
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar c = Calendar.getInstance(tz);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		String time = sdf.format(c.getTime());
		return time;
	}
	
	/**
	 * Reads the eight characters before ".mp3" as year, month and day. Example:
	 * "journal_francais_facile_12345678.mp3" gives year "1234", month "56" and day "78", returning
	 * "78-56-1234". Returns "" when either marker is missing; with fewer than nine characters
	 * before "mp3", substring throws.
	 */
	public static String getDateJournalEnFrancaisFacile(String link) {
		
		String d = "";
		
		// the date inside the link
		String check = "journal_francais_facile";
		
		if( !link.contains(check) )
			return d;
		
		int i = link.indexOf("mp3");
		if( i < 0)
			return d;
		
		String day = link.substring(i-3, i-1);
		String month = link.substring(i-5, i-3);
		String year = link.substring(i-9, i-5);
		
		d = day + "-" + month + "-" + year;
		return d;
	}
	
	/**
	 * Returns one of three fixed strings that callers compare against. Wi-Fi wins when both
	 * networks are up. Any exception, such as a null NetworkInfo for a network type the device
	 * lacks, counts as "NO_CONNECTED".
	 */
	public static String isNetAvailable(Context con) {
	    try {
	    	ConnectivityManager cm = (ConnectivityManager) con
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	        
	        if(niWifi.isConnected())
	        {
	        	return "WIFI_CONNECTED"; 
	        }
	        else if( niMobile.isConnected()){
	        	return "MOBILE_CONNECTED";
	        }else {
	        	return "NO_CONNECTED";
	        }
	    } catch (Exception e) {
	        return "NO_CONNECTED";
	    }
	} 
	
	/**
	 * Opens the address with redirects followed and reads only the headers before disconnecting;
	 * any connection error returns false.
	 */
	public static boolean mediaFileUrlExists(String HttpsURL) {
		String TEXT = "text";
		String HTML = "html";
		String AUDIO = "audio";
		String APPLICATION = "application/octet-stream";
		
		URL myUrl = null;
		HttpURLConnection connection = null;
		long lengthOfFile;
		String contentType;
		
		
		try {
			myUrl = new URL(HttpsURL);
			connection = (HttpURLConnection) myUrl.openConnection();
			
			// follow redirects
			connection.setInstanceFollowRedirects(true);
			
			connection.connect();
			lengthOfFile = connection.getContentLength();
			contentType = connection.getContentType();
			connection.disconnect();
			
		} catch (final Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		// Accepts only a body longer than 100 bytes whose type names audio or generic binary and
		// contains neither "text" nor "html". An unknown length (-1) fails. Example: 5000 bytes
		// typed audio/mpeg pass, while a 5000-byte text/html page does not.
		if(lengthOfFile > 100L)
		{
			if( contentType.contains(TEXT) || contentType.contains(HTML))
				return false;
			
			return contentType.contains(AUDIO) || contentType.contains(APPLICATION);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 
	 * @param asxURL - .asx link from where you should get the audio link
	 * @param mp3Link - audio link template containing DATE and YEARMONTH placeholders
	 * @return the audio link; null -> if could not match any audio link
	 */
	public static String getJFMp3Link(String asxURL, String mp3Link) {
		// Returns null when the ASX link can't be read, when fewer than eight characters precede
		// ".mp3.wsx", or when the built address does not answer as audio.
		String date = null;
		String year_month = null;
		String dateLink = null;
		
		dateLink = getLinkInASX(asxURL);
		if( dateLink == null )
			return null;
		
		int i = dateLink.indexOf(".mp3.wsx");
		if( i < 8 )
			return null;
		// The eight characters before ".mp3.wsx" fill DATE, and their first six fill YEARMONTH.
		// Example: "...12345678.mp3.wsx" gives DATE "12345678" and YEARMONTH "123456".
		date = dateLink.substring(i-8, i);
		year_month = date.substring(0, date.length()-2);
		
		dateLink = mp3Link.replace("DATE", date);
		dateLink = dateLink.replace("YEARMONTH", year_month);
		
		if( !mediaFileUrlExists(dateLink) ) {
			dateLink = null;
		}
		
		return dateLink;	
	}

	/**
	 * With both linkType and tag set, the first line containing both yields the text from
	 * indexOf(linkType)+indBg up to the first tag after it plus indEnd. With both null, the whole
	 * body is returned with the lines joined and no separators. With only tag null, the text from
	 * linkType+indBg to the end of the body is returned trimmed. With only linkType null, null
	 * comes back; a null URL also gives null, and an error keeps whatever was found so far.
	 */
	public static String getMediaLink(String fileURL,String linkType,int indBg, String tag, int indEnd) {
		String audioLink = null;
		if(fileURL == null)
			return audioLink;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(fileURL);
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					List<String> lines = convertStreamToStrings(instream);
					String page = "";

					for (String st : lines) {
						if((null != linkType) &&(null!= tag) && st.contains(linkType) && st.contains(tag)){
							int bgIndex = st.indexOf(linkType);
							int endIndex = st.indexOf(tag, bgIndex) + indEnd;
							audioLink = st.substring(bgIndex+indBg, endIndex);
							break;
						}
					}
					if( null == linkType && null ==tag ){
						for (String st : lines) {
							page = page + st;
						}
						return page;
					}
					if( null == tag ){
						for (String st : lines) {
							page = page + st;
						}
						int bgIndex = page.indexOf(linkType);
						int endIndex = page.length();
						audioLink = page.substring(bgIndex+indBg, endIndex);
						audioLink = audioLink.trim();
					}
					instream.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down on every path, so each call builds and
				// discards its own client.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioLink;
	}
	
	/**
	 * Reads the stream line by line without line endings; a read error keeps the lines read so
	 * far, and the stream is closed here on every path.
	 */
	private static List<String> convertStreamToStrings(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    List<String> line = new ArrayList<String>();

	        String temp;
	        try {
				while ((temp = reader.readLine()) != null) {
					line.add(temp);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

	    return line;
	}

	/**
	 * Returns the text from the first "mms" through the end of the first "wsx" in the body, with
	 * redirects followed. When "mms" is absent the substring throws, the error is printed and null
	 * is returned, as for any network failure.
	 */
	public static String getLinkInASX(String fileURL) {
		String audioLink = null;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpClientParams.setRedirecting(httpclient.getParams(), true);
			HttpGet httpget = new HttpGet(fileURL);
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();

					String line = convertStreamToString(instream);
					int bgIndex = line.indexOf(MMS);
					// Adding 3, the marker's length, makes the cut end just after "wsx", so the
					// result keeps the suffix that getJFMp3Link searches for.
					int endIndex = line.indexOf(WSX) + 3;
					
					instream.close();
					audioLink = line.substring(bgIndex, endIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioLink;
	}

	/**
	 * Like convertStreamToStrings, but ends each line with "\n" and joins them into one string, so
	 * indexOf can search the whole body.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
}
