/*
 * Runs the lesson player screen. On creation it loads a one-entry playlist from SongsProvider,
 * deletes downloaded lesson MP3 files shorter than a full lesson, and starts PlayerService with
 * the song index to play. Its views live in static fields that initViews rebinds whenever the
 * layout is rebuilt. The lifecycle callbacks look at the shared PlayerService.mp to decide whether
 * to stop the service and cancel its notification. isPaused records such a stop so onRestart can
 * rebuild the screen and start the service again. The buttons open a script page in a dialog or
 * hand off to the YouTube app's playlist after connectivity and version checks.
 */
package com.drarodor.francaisfacile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class RadioPlayerActivity extends Activity implements View.OnClickListener{
	// Song index	
	static final String SONG_INDEX = "songIndex";
	
	/**
	 * Path under the app's assets folder; openHelp loads it through the asset file URL scheme.
	 */
	private final String HELP_HTML = "help/help.html";
	
	/**
	 * Set to this activity in onCreate and never cleared in this class; onCreate passes it to
	 * Utilities.getExternalLessonsDir.
	 */
	public static Context context = null;
	/**
	 * Public static so other classes can reach the views without a reference to the activity.
	 * initViews reassigns all seven after every setContentView, so a holder must not keep an older
	 * view.
	 */
	public static ImageView btnPlay;
	public static ImageView listSongBtn;
	public static ImageView scriptBtn;
	public static SeekBar songProgressBar;
	public static TextView songTitle;
	public static TextView songCurrentDurationLabel;
	public static TextView songTotalDurationLabel;
	/**
	 * Becomes true when the service is stopped while the player is idle (onPause) or while a
	 * player object exists (onDestroy). onRestart rebuilds the screen only when it is true, and
	 * onCreate resets it to false.
	 */
	public static boolean isPaused = false;
	/**
	 * Set in onCreate and never reset here; onPause uses it to decide whether to stop the service
	 * when querying the player throws.
	 */
	public static boolean isCreated = false;
	
	/**
	 * Intent that starts and stops PlayerService. It is null before onCreate and after the Exit
	 * menu item, which is why the lifecycle methods test it first.
	 */
	public Intent playerService = null;
	
	// Songs list
	public static ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	
	// min version for youtube
	private String YoutubeMinVersion;
	
	// Ad banner
	private AdView adView;

	/**
	 * Builds the screen, then the playlist, then cleans the lessons folder, and starts the service
	 * last with the saved song index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radioplayer);
		
		initViews();
		YoutubeMinVersion =	getResources().getString(R.string.youtube_min_version);
		
		isPaused = false;
		isCreated = true;
		
		// get all songs
		ArrayList<HashMap<String, String>> songsListData = new ArrayList<HashMap<String, String>>();
		
		SongsProvider plm = new SongsProvider();

		try {
			// A RuntimeException from the provider is printed and leaves songsList as it was, so
			// the screen still opens.
			songsList = plm.getPlayList(this);

			// looping through playlist
			for (int i = 0; i < songsList.size(); i++) {
				// creating new HashMap
				HashMap<String, String> song = songsList.get(i);

				// adding HashList to ArrayList
				songsListData.add(song);
			}
		} catch(RuntimeException ex) {
			ex.printStackTrace();
		}
		
		context = this;
		
		// deleting the lesson mp3 files that are shorter than a full lesson
		try {
			// If the folder is missing, listFiles returns null and the loop throws. The empty
			// catch below swallows that and any other error, so cleanup never stops onCreate.
			String fPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Utilities.getExternalLessonsDir(context);
			File f = new File(fPath);
			File file[] = f.listFiles();
			for (File i : file) {
				String s = i.getAbsolutePath();
				if ( !i.isFile() || !s.endsWith(Utilities.MP3) ) {
					continue;
				}
				else
				{
					// getMp3Duration returns -1 when a file can't be read or has no duration tag,
					// which is below LESSON_DURATION, so such files are deleted too. Example: a
					// 300000 ms file is deleted, a 600000 ms file is kept.
					long duration = Utilities.getMp3Duration(s);
					if ( duration < Utilities.LESSON_DURATION ) {
						i.delete();
					}
				}
			}
		} catch( Exception e ) {
			
		}
		
		playerService = new Intent(this, PlayerService.class);
		
        // A negative index is sent as 0, so the service is then given the first entry.
        if( PlayerService.currentSongIndex >= 0 )
        	playerService.putExtra(SONG_INDEX, PlayerService.currentSongIndex);
        else
        	playerService.putExtra(SONG_INDEX, 0);

        startService(playerService);
	}

	/**
	 * Each branch cancels the notification and destroys the ad. The service is stopped whenever
	 * the intent exists, and isPaused is set only when a player object is alive.
	 */
	@Override
	protected void onDestroy() {
		if( playerService == null )
		{
			cancelNotification();
			if(adView != null)
				adView.destroy();
			super.onDestroy();
		}
		else if( PlayerService.mp == null )
		{
			cancelNotification();
			
			if( playerService != null )
				stopService(playerService);

			if(adView != null)
				adView.destroy();
			super.onDestroy();
		}
		else {
			cancelNotification();
			stopService(playerService);
			isPaused = true;
			if(adView != null)
				adView.destroy();
			super.onDestroy();
		}
	}
	
	/**
	 * Application when minimized.
	 * */
	@Override
    protected void onPause()
    {
		// With no player object the service is stopped outright. With a player, the service keeps
		// running while audio plays, so playback continues after the screen is left, and is
		// stopped only when idle.
		if( playerService == null )
		{
			cancelNotification();
			super.onPause();
		}
		else if( PlayerService.mp == null )
		{
			cancelNotification();
			
			if( playerService != null )
				stopService(playerService);
			
			super.onPause();
		}
		else {
			// stop the service only when nothing is playing
	        try
	        {
				// MediaPlayer.isPlaying throws IllegalStateException in some states, for example
				// after release. The catch then stops the service once onCreate has run.
				if(!PlayerService.mp.isPlaying())
				{
					cancelNotification();
					stopService(playerService);
					isPaused = true;
				}
	        }
	        catch(Exception ex)
	        {
	        	if(isCreated)
	        	{
	        		cancelNotification();
	        		stopService(playerService);
	        	}
	        }
	        
	        if(adView != null)
	        	adView.pause();
	        super.onPause();
		} //end of else
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        if(adView != null)
        	adView.resume();
    }
	
	/**
	 * Application when restarted.
	 * */
	@Override
    protected void onRestart()
    {
        // Does nothing unless the service was stopped earlier (isPaused), the intent exists and a
        // player object is still alive.
        super.onRestart();
        
        if( !isPaused )
        	return;
        
        // if the media service is stopped 
        if( playerService == null || PlayerService.mp == null)
        	return;
        
        try{
	        // When the player is idle, or when querying it throws, the layout is inflated again,
	        // the views are rebound and the service is started again with the last index, as in
	        // onCreate.
	        if(!PlayerService.mp.isPlaying())
	        {
				//recreate components
				setContentView(R.layout.activity_radioplayer);
				initViews();
				
				playerService = new Intent(this, PlayerService.class);


				if( PlayerService.currentSongIndex >= 0 )
					playerService.putExtra(SONG_INDEX, PlayerService.currentSongIndex);
				else
					playerService.putExtra(SONG_INDEX, 0);

				startService(playerService);
			}
        } catch (RuntimeException e) {
        	//recreate components
			setContentView(R.layout.activity_radioplayer);
			initViews();
			
			playerService = new Intent(this, PlayerService.class);
			
			if( PlayerService.currentSongIndex >= 0 )
				playerService.putExtra(SONG_INDEX, PlayerService.currentSongIndex);
			else
				playerService.putExtra(SONG_INDEX, 0);

			startService(playerService);
        }
    }
	
	/**
	 * Removes the player notification by PlayerService.NOTIFICATION_ID; every stopService in this
	 * class is paired with a call to this.
	 */
	public void  cancelNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getSystemService(ns);
        nMgr.cancel(PlayerService.NOTIFICATION_ID);
	}

	/**
	 * Called from onCreate and again from onRestart after setContentView, so every lookup here
	 * must run after a layout is set.
	 */
	private void initViews() {
		btnPlay = (ImageView) findViewById(R.id.btnPlay);
		listSongBtn = (ImageView) findViewById(R.id.btnPlaylist);
		scriptBtn = (ImageView) findViewById(R.id.btnScript);
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songTitle = (TextView) findViewById(R.id.songTitle);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		
		// On a rebuild, the banner from the replaced layout is destroyed before the field points
		// at the new one; each call then requests a fresh ad.
		if(adView != null)
			adView.destroy();
		adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		// This activity handles all three buttons in onClick by view id.
		btnPlay.setOnClickListener(this);
		listSongBtn.setOnClickListener(this);
		scriptBtn.setOnClickListener(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Exit stops the service and cancels its notification before System.exit ends the whole
	 * process, so the break after it is never reached. About shows the bundled help page, and
	 * other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean bHandled = true;
	        switch (item.getItemId()) {
			case R.id.menu_exit:
				stopService(playerService);
				cancelNotification();
				playerService = null;
				System.exit(0);
				break;
			case R.id.menu_about:
				openHelp(this);
				break;
			default:
				bHandled = super.onOptionsItemSelected(item);
	        }
	        return bHandled;
	}
	
	/**
	 * Left empty so Back does not finish the activity; the Exit menu item is the way out from
	 * here.
	 */
	@Override
	public void onBackPressed() {
	    // do nothing.
	}

	
	/**
	 * Script opens the script page in a dialog, but only when some connection exists. Playlist
	 * stops local playback and opens the YouTube playlist after several checks.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnScript:
			// just for ensure the connectivity first!
			String netState = Utilities.isNetAvailable(this);
			if( netState.compareTo("NO_CONNECTED") == 0 )
			{
				Toast.makeText(this, R.string.alert_not_connected, Toast.LENGTH_LONG).show();
			}else{
				openWebPage(this, getString(R.string.script_link));
			}
			break;
		case R.id.btnPlaylist:
			// stop the local player before opening the youtube playlist
			try {
				// If mp is null or in a bad state, the exception is swallowed and the hand-off
				// continues.
				if( PlayerService.mp.isPlaying() ) {
					PlayerService.mp.stop();
					// btnPlay = start
					btnPlay.setImageResource(R.drawable.btn_play);
				}
			} catch( Exception e ) {
				
			}
			
			// just for ensure the connectivity first!
			String connection = Utilities.isNetAvailable(this);
			if( connection.compareTo("NO_CONNECTED") == 0 )
			{
				// btnPlay = start
				btnPlay.setImageResource(R.drawable.btn_play);
				
				Toast.makeText(this, R.string.alert_not_connected, Toast.LENGTH_LONG).show();
			}else{
				// On mobile data the user only gets a warning; the playlist still opens.
				if( connection.compareTo("MOBILE_CONNECTED") == 0)
					Toast.makeText(this, R.string.alert_mobile_connected, Toast.LENGTH_LONG).show();
				
				// check if the youtube app is installed or not
				String youtubeVersion = YouTubeIntents
			            .getInstalledYouTubeVersionName(this);
				
				// getInstalledYouTubeVersionName returns null when YouTube isn't installed, which
				// leads to the install dialog.
				if( youtubeVersion == null )
				{
					openDialog(this, this, R.string.install_youtube_title, R.string.dialog_messsage_install_youtube, R.string.dialog_button_title);
				} else {
					// compare youtube versions part by part: the first part that differs decides
					String[] p1 = youtubeVersion.split("\\."), p2 = YoutubeMinVersion.split("\\.");
					int v1 = 0, v2 = 0;
					// The loop ends at the first differing part or when both lists run out.
					// Example: installed "12.10.5" against minimum "12.9" compares 12 with 12,
					// then 10 with 9, so v1 > v2 and the playlist opens. Against "12.11", 10 < 11
					// brings up the upgrade dialog. The "0" prefix makes a part with no leading
					// digit, such as "beta", parse as 0.
					for( int k = 0; v1 == v2 && k < Math.max(p1.length, p2.length); k++ ) {
						// the digits a part starts with; a missing part counts as 0
						v1 = k < p1.length ? Integer.parseInt("0" + p1[k].replaceAll("\\D.*", "")) : 0;
						v2 = k < p2.length ? Integer.parseInt("0" + p2[k].replaceAll("\\D.*", "")) : 0;
					}
					
					if( v1 < v2 )
					{
						openDialog(this, this, R.string.upgrade_youtube_title, R.string.dialog_messsage_upgrade_youtube, R.string.dialog_button_title);
					}else{
						// When no activity can resolve the playlist intent, nothing happens and no
						// message is shown.
						boolean canOpenPlaylist = YouTubeIntents.canResolveOpenPlaylistIntent(this);
                        if(canOpenPlaylist) {
                            Intent i = YouTubeIntents.createOpenPlaylistIntent(this, getString(R.string.journal_en_francais_facile_playlist_id));
                            startActivity(i);
                        }
					}
				}
			} 
			break;
		default:
			break;
		}
	}
	
	/**
	 * The button always runs installYoutube, so both the install and the upgrade dialog send the
	 * user to the store. Only the context argument is used.
	 */
	void openDialog(Context context, Activity activity, int title, int message, int buttonTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(buttonTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				installYoutube();
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// Show the AlertDialog
		alert.show();
	}
	
	/**
	 * Loads the help HTML from the app's assets into a WebView and shows it as the body of a
	 * dialog with a close button.
	 */
	public void openHelp(Activity activity)
	{
	    WebView webview = new WebView(activity);
	    webview.loadUrl("file:///android_asset/"+ HELP_HTML);
	    
	    // show it on alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_about);
		builder.setView(webview);
		builder.setNegativeButton(R.string.button_close_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// Show the AlertDialog
		alert.show();
		
	}
	
	public void openWebPage(Activity activity, String link)
	{
	     
	    WebView browser = new WebView(activity);

        // SINGLE_COLUMN fits the page's content to the dialog's width so it reads without sideways
        // scrolling.
        browser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    browser.loadUrl(link);
	    
	    // show it on alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.script);
		builder.setView(browser);
		builder.setNegativeButton(R.string.button_close_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// Show the AlertDialog
		alert.show();
		
	}
	
	/**
	 * Tries the Play Store app first. When no activity handles that scheme, it falls back to the
	 * same store page over the web in a browser.
	 */
	private void installYoutube() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.google.android.youtube")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.youtube")));
		}
	}
}
