/*
 * Plays a single lesson audio track in a background service, either streamed from a link resolved
 * at play time or taken from the newest MP3 in a local lessons directory, and drives the player
 * activity's widgets through weak references to that activity's static views. onStartCommand
 * rebinds those views and, on the very first start, only posts the notification; playback begins
 * from the play button or from later starts through playSong. The static player, current index and
 * song paths are shared between the service, its progress runnable, the audio-focus callback and
 * DownloadFilesTask. When a stream plays, the task saves a copy to localSongPath, so the next
 * playSong finds the local file instead.
 */
package com.drarodor.francaisfacile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PlayerService extends Service implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Every notify call uses this same id, so each new notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	/**
	 * The views belong to RadioPlayerActivity and are held weakly so the service does not keep
	 * them alive; initUI re-reads them on each start command.
	 */
	private WeakReference<TextView> songCurrentDurationLabel;
	private WeakReference<TextView> songTotalDurationLabel;
	private WeakReference<ImageView> btnPlay;
	private WeakReference<SeekBar> songProgressBar;
	private WeakReference<TextView> songTitleLabel;
	private WeakReference<Context> context;

	// Handler to update UI timer, progress bar etc,.
	private Handler progressBarHandler = new Handler();


	/**
	 * A song path containing this prefix counts as remote, and only remote paths start a download.
	 */
	private static final String HTTP = "http://";
	/**
	 * Compared against the string returned by Utilities.isNetAvailable.
	 */
	private static final String MOBILE_CONNECTED="MOBILE_CONNECTED";
	private static final String NO_CONNECTED="NO_CONNECTED";

	static final String SONG_INDEX = "songIndex"; 
	/**
	 * Static and public, so one player is shared by every instance of the service; losing audio
	 * focus nulls it, and initMediaPlayer, onClick and playSong create it again.
	 */
	public static MediaPlayer mp;
	private Utilities utils;
	private boolean isShuffle = false;
	/**
	 * Never changed in this class, so onCompletion always takes the repeat branch.
	 */
	private boolean isRepeat = true;

	// Playlist
	private ArrayList<HashMap<String, String>> songsListingSD = new ArrayList<HashMap<String, String>>();
	/**
	 * -1 means nothing has been played since the service last started; onStartCommand,
	 * initNotification and the progress task treat it as that first-start state, and onDestroy
	 * sets it back.
	 */
	public static int currentSongIndex = -1;

	/**
	 * Written by the lookup thread in playSong and read only after that thread is joined.
	 */
	private static String mmsLink="";

	private static String songPath;
	/**
	 * The path in the lessons directory where the current remote song is saved and later played
	 * from.
	 */
	private static String localSongPath;
	private static String directoryPath;

	private WifiManager.WifiLock wifiLock=null;
	private boolean isSongLinkAvailable=true;

	private static DownloadFilesTask downloadTask=null;
	// Progress Dialog
	private ProgressDialog mProgressDialog;


	public static final int 	DIALOG_DOWNLOAD_PROGRESS = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		//Wifi lock: to continue even with manager in idle
		WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"mylock"); 
		wifiLock.acquire();

		//Android 2.2 and bigger
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		utils = new Utilities();

		// Getting all songs list
		songsListingSD = RadioPlayerActivity.songsList;

		songCurrentDurationLabel = new WeakReference<TextView>(RadioPlayerActivity.songCurrentDurationLabel);
		context = new WeakReference<Context>(RadioPlayerActivity.context);


		// Builds the lessons directory under external storage; any exception, for example
		// unmounted storage, is swallowed and the service still starts.
		try{
			directoryPath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+Utilities.getExternalLessonsDir(context.get());
			File f=new File(directoryPath);
			f.mkdirs();
		}catch(Exception e){ //SD not mounted
		}

	}


	private void initMediaPlayer(){

		if(mp==null)
			mp=new MediaPlayer();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		initUI();

		// getting selected song path from intent
		int songIndex = intent.getIntExtra(SONG_INDEX, 0);
		if(songIndex!= currentSongIndex){ //song changed
			// First start: show the notification and the app name but do not play, so
			// currentSongIndex stays -1 and the play button starts playback.
			if(currentSongIndex==-1){ //service just started: only notification and title
				initNotification(songIndex);
				songTitleLabel.get().setText(R.string.app_name);
			}else{
				// play selected song
				if(playSong(songIndex)){ //url not null or local file
					//get notification correct and eventually button play icon
					initNotification(songIndex);

					currentSongIndex=songIndex;
					// Displaying Song title
					String songTitle = songsListingSD.get(currentSongIndex).get(getString(R.string.song_title));
					songTitleLabel.get().setText(songTitle);
				}else{
					Toast.makeText(context.get(), R.string.alert_server_invisible, Toast.LENGTH_LONG).show();
				}
			}
		}else{ //same song
			// The same index was sent again, so the play/pause icon is only synced with the
			// player's state; if mp is null or released, the catch shows the play icon.
			if(currentSongIndex!=-1){ //You press play from any screen out of player
				try {
					if(mp.isPlaying()){ 
						btnPlay.get().setImageResource(R.drawable.btn_pause);
					}else{ 
						btnPlay.get().setImageResource(R.drawable.btn_play);
					}
				} catch (Exception e) {
					btnPlay.get().setImageResource(R.drawable.btn_play);
				}
			}
		}

		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on every start command because the activity, and with it every view, may have been
	 * recreated since the last call; it also makes this service the click and seek listener.
	 */
	private void initUI(){

		context = new WeakReference<Context>(RadioPlayerActivity.context);

        songTitleLabel = new WeakReference<TextView>(RadioPlayerActivity.songTitle);
        songCurrentDurationLabel = new WeakReference<TextView>(RadioPlayerActivity.songCurrentDurationLabel);
        songTotalDurationLabel = new WeakReference<TextView>(RadioPlayerActivity.songTotalDurationLabel);

        // Declaring buttons
        btnPlay = new WeakReference<ImageView>(RadioPlayerActivity.btnPlay);

        // Listeners: only play is implemented
        btnPlay.get().setOnClickListener(this);

        // Seekbar
        songProgressBar = new WeakReference<SeekBar>(RadioPlayerActivity.songProgressBar);
        songProgressBar.get().setOnSeekBarChangeListener(this); // Important


        String connection = Utilities.isNetAvailable(context.get());
        if(connection.compareTo(NO_CONNECTED)==0){

        	btnPlay.get().setImageResource(R.drawable.btn_play);
        	Toast.makeText(context.get(), R.string.alert_not_connected, Toast.LENGTH_LONG).show();

        }else{

        	if(connection.compareTo(MOBILE_CONNECTED)==0)
        		Toast.makeText(context.get(), R.string.alert_mobile_connected, Toast.LENGTH_LONG).show();

        }
	}




	/**
	 * Listening to button Events
	 * */
	@Override
	public void onClick(View v) {

		// Trace from a fresh start: currentSongIndex is -1, so any old player is released, a new
		// one is made and playSong(0) runs; only on success is the index set to 0 and the
		// notification updated.
		switch (v.getId()) {
		case R.id.btnPlay:
			// check for already playing
			if(songsListingSD==null || songsListingSD.size()==0){

				SongsProvider plm = new SongsProvider(); 
				RadioPlayerActivity.songsList= plm.getPlayList(context.get());
				songsListingSD=RadioPlayerActivity.songsList;
			}

			// Something has already played, so the button only toggles pause and start on the
			// existing player.
			if(currentSongIndex!=-1){
				if(mp!=null){
					if(mp.isPlaying()){ 
						mp.pause();
						btnPlay.get().setImageResource(R.drawable.btn_play);
						break;
					}else{ 
						mp.start();
						btnPlay.get().setImageResource(R.drawable.btn_pause);
						break;
					}	
				}else{
					// The player was released (for example after focus loss), so a new one is made
					// and execution falls through to playSong(0).
					mp = new MediaPlayer();
					currentSongIndex=0;
				}	
			}else{
				if(mp!=null) mp.release();
				mp = new MediaPlayer();
			}
			// Playback from the button always uses entry 0 of the playlist.
			int songIndex=0;
			if(playSong(songIndex)){
				currentSongIndex=songIndex;
				initNotification(songIndex);
			}
			break;
		}
	}

	/**
	 * Function to play a song
	 * @param songIndex - index of song
	 * */
	public boolean playSong(int songIndex){

		try {

			String connection = Utilities.isNetAvailable(context.get());
			// Cleared first so a link found by an earlier call is never reused when this lookup
			// fails.
			mmsLink=null;
			isSongLinkAvailable=false;
			if(connection.compareTo(NO_CONNECTED)!=0){
				//Network Task
				Thread thread = new Thread(new Runnable() {
					public void run(){
						//get mms link
						mmsLink=Utilities.getJFMp3Link(getString(R.string.asx_link), getString(R.string.mp3_link));

						// Fallback lookup in the podcast feed when the first source gives no link.
						if(mmsLink==null)
							mmsLink=Utilities.getMediaLink(context.get().getString(R.string.podcast_link), "enclosure url=\"", 15, ".mp3\"", 4);

						if(mmsLink==null)
							isSongLinkAvailable=false;
						else
							isSongLinkAvailable=true;							

					}
				});
				thread.start();
				thread.join();
			}

			if(mmsLink!=null)
				songPath=mmsLink;
			else{
				try{
					String directoryPath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+Utilities.getExternalLessonsDir(context.get());
					File directory=new File(directoryPath);

					// listFiles returns null when the directory can't be read; the resulting
					// exception is absorbed by the catch.
					File[] fList = directory.listFiles();
					if(fList.length>0){
						//ordenamos por fecha
						for (int i = 0; i < fList.length; i++) {
							for (int j = i+1; j < fList.length; j++) {
								if(fList[j].getAbsolutePath().endsWith(Utilities.MP3)){
									if(!fList[i].getAbsolutePath().endsWith(Utilities.MP3) || fList[i].lastModified()<fList[j].lastModified()){
										File f= fList[i];
										fList[i]=fList[j];
										fList[j]=f;
									}
								}
							}
						}
						songPath=fList[0].getAbsolutePath();
					}
				}catch(Exception e){  //SD not mounted
				}
			}

			if(songPath==null || songPath==""){ //link not updated or downloaded
				Toast.makeText(context.get(), R.string.alert_not_connected_not_downloaded, Toast.LENGTH_LONG).show();

				return false;
			}else{
				// A non-MP3 path, such as a leftover non-MP3 file picked by the sort above, skips
				// the whole playback block.
				if(songPath.endsWith(Utilities.MP3)){
					HashMap<String, String> song;
					song = new HashMap<String, String>();
					song.put(context.get().getString(R.string.song_path), songPath);

					if(mp==null)
						mp=new MediaPlayer();

					// substring keeps the leading slash, so a song path ending in /x.mp3 gives
					// directoryPath + "/x.mp3".
					localSongPath=directoryPath+songPath.substring(songPath.lastIndexOf("/"));

					//get song title for notification
					File f=new File(localSongPath);
					// The song plays from the local file when a copy already exists or when no
					// link was found (then songPath already came from the directory listing).
					if((f!=null && f.exists())|| (isSongLinkAvailable!=true)){ //local or no link

						songPath=localSongPath;

						song.put(context.get().getString(R.string.song_title),context.get().getString(R.string.app_name)+"\n"+context.get().getString(R.string.day)+" "+Utilities.getDateJournalEnFrancaisFacile(songPath)+context.get().getString(R.string.msg_already_downloaded));

					}else{  //Link download!  
						// Offline with no local copy: fail without a toast.
						if(connection.compareTo(NO_CONNECTED)==0){

							return false;
						}
						song.put(context.get().getString(R.string.song_title),context.get().getString(R.string.app_name)+"\n"+context.get().getString(R.string.day)+" "+Utilities.getDateJournalEnFrancaisFacile(songPath));

					}
					// Replaces the playlist entry so the progress task and notification show this
					// title.
					songsListingSD.set(songIndex, song);	

					// Play song
					mp.reset();
					mp.setOnCompletionListener(this);
					mp.setDataSource(songPath);
					mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
					mp.prepare();
					mp.start();				

					// set Progress bar values
					songProgressBar.get().setProgress(0);
					songProgressBar.get().setMax(100);

					// Updating progress bar
					updateProgressBar();					

					String songTitle = songsListingSD.get(songIndex).get(getString(R.string.song_title));
					songTitleLabel.get().setText(songTitle);
					if(mp.isPlaying()){
						btnPlay.get().setImageResource(R.drawable.btn_pause);
					}

					//dowloading is only made on http url
					if(isSongLinkAvailable && songPath.contains(HTTP)){

						if(connection.compareTo(MOBILE_CONNECTED)==0)
							Toast.makeText(context.get(), R.string.alert_mobile_connected, Toast.LENGTH_LONG).show();

						/********* Download song **************/
				    	downloadTask= new DownloadFilesTask();
				    	downloadTask.execute(songPath);	

					} 

				}
			}
		} catch (Exception e) {
			Toast.makeText(context.get(), R.string.alert_not_connected_not_downloaded, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Schedules the first tick; the runnable re-posts itself every 100 ms after that.
		progressBarHandler.postDelayed(mUpdateTimeTask, 100);        
	}	


	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Each step that reads the player falls back to 0 when mp is null or the player is in a
		// state where it throws.
		public void run() {
			long totalDuration = 0;
			try{
				//check if player exists
				if(mp!=null)
					totalDuration = mp.getDuration();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			long currentDuration=0;
			try{
				//check if player exists
				if(mp!=null)
					currentDuration = mp.getCurrentPosition();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			String songTitle;
			// Before anything has played, the title of entry 0 is shown.
			if(currentSongIndex>=0)
				songTitle = songsListingSD.get(currentSongIndex).get(getString(R.string.song_title));
			else
				songTitle = songsListingSD.get(0).get(getString(R.string.song_title));


			// Updating progress bar
			try{
				songTotalDurationLabel.get().setText(utils.milliSecondsToTimer(totalDuration));
				songCurrentDurationLabel.get().setText(utils.milliSecondsToTimer(currentDuration));
				songTitleLabel.get().setText(songTitle);
				int progress = utils.getProgressPercentage(currentDuration, totalDuration);
				songProgressBar.get().setProgress(progress);		
				// Running this thread after 100 milliseconds
				progressBarHandler.postDelayed(this, 100);
			}catch(Exception e){}

		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops polling while the user drags so the timer doesn't move the thumb back.
		progressBarHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress handler
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek bar percentage is turned back into milliseconds; a null player makes seekTo
		// throw, and the catch ignores it.
		try{
			progressBarHandler.removeCallbacks(mUpdateTimeTask);
			int totalDuration = 0;
			if(mp!=null)
				totalDuration = mp.getDuration();
			int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

			// forward or backward to certain seconds
			mp.seekTo(currentPosition);

			// update timer progress again
			updateProgressBar();
		}catch(Exception e){}

	}

	/**
	 * On Song Playing completed
	 * if repeat is ON play same song again
	 * if shuffle is ON play random song
	 * */
	@Override
	public void onCompletion(MediaPlayer mp) {

		// check for repeat is ON or OFF
		if(isRepeat){
			// repeat is on play same song again
			playSong(currentSongIndex);
		} else if(isShuffle){
			// shuffle is on - play a random song
			Random rand = new Random();
			// This reduces to nextInt(size), an index from 0 to size - 1; for a one-entry list it
			// is always 0.
			currentSongIndex = rand.nextInt((songsListingSD.size() - 1) - 0 + 1) + 0;
			playSong(currentSongIndex);
		} else{
			// no repeat or shuffle ON - play next song
			if(currentSongIndex < (songsListingSD.size() - 1)){
				// Plays the next entry, wrapping to 0 after the last one.
				playSong(currentSongIndex + 1);
				currentSongIndex = currentSongIndex + 1;
			}else{
				// play first song
				playSong(0);
				currentSongIndex = 0;
			}
		}

	}

	/**
	 * When destroyed
	 * */
	@Override
	public void onDestroy() {
		// Resetting the index makes the next start command behave as a first start; removing the
		// callbacks stops the progress task from running after destroy.
		currentSongIndex=-1;
		progressBarHandler.removeCallbacks(mUpdateTimeTask); //deletes any callbacks from Handler
		try{
			if(mp!=null){
				if(mp.isPlaying()){

					mp.stop();
					if(wifiLock!=null) wifiLock.release();
				}
				mp.release();
			}

			if(wifiLock!=null) wifiLock.release();
		}catch(Exception e){}
		//Android 2.2 and bigger
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		super.onDestroy();
	}

	/**
	 * Posts an ongoing-style notification whose tap reopens RadioPlayerActivity; it is not
	 * auto-cancelled.
	 */
	private void initNotification(int songIndex){
		int icon = R.drawable.icon_rfi;        // icon from resources
		CharSequence songName;

		// The first-start check uses currentSongIndex, while the title is read from the songIndex
		// argument.
		if(currentSongIndex<0)
			songName = getResources().getString(R.string.app_name);
		else
			songName = songsListingSD.get(songIndex).get(getString(R.string.song_title)); // message for notification bar

		Intent intent = new Intent(this, RadioPlayerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(icon);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(false);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon));
		builder.setContentTitle(songName);

		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());


	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Returning false tells MediaPlayer the error was not handled here.
		return false;
	}

	/**
	 * Gain resumes at full volume, loss stops and releases the player, transient loss pauses it,
	 * and ducking lowers the volume to 10%.
	 */
	public void onAudioFocusChange (int focusChange){

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (mp == null) {
				// Creates a player with no source; playback restarts through onClick or playSong.
				initMediaPlayer();
				break;
			}

			try{
				if (!mp.isPlaying()) mp.start();
				mp.setVolume(1.0f, 1.0f);

			}catch(Exception e){}

			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			try{
				if (mp.isPlaying()) mp.stop();
				mp.release();
				// Nulling the shared player sends the next play-button press down the branch that
				// creates a new one.
				mp = null;
			}catch(Exception e){}

			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			try{
				if (mp.isPlaying()) mp.pause();
			}catch(Exception e){}

			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			try{
				if (mp.isPlaying()) mp.setVolume(0.1f, 0.1f);
			}catch(Exception e){}

			break;
		}
	}


	 /**
	  * Saves the streaming song to localSongPath, showing a cancellable progress dialog; on
	  * success the song path switches to the local file, and on error or cancel the file is
	  * deleted.
	  */
	 class DownloadFilesTask extends AsyncTask<String, String, String> {

         @Override
         protected void onPreExecute() {
                 super.onPreExecute();
                 mProgressDialog = new ProgressDialog(context.get());
                 mProgressDialog.setMessage(context.get().getString(R.string.msg_downloading_file));
                 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                 mProgressDialog.setCancelable(true);
                 mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.get().getString(R.string.msg_cancel),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilds the same path as localSongPath so the partial file can be
						// deleted.
						String localAudioPath=directoryPath+songPath.substring(songPath.lastIndexOf("/"));
						try{
							File f= new File(localAudioPath);
							if(f.exists()) f.delete();
						}catch(Exception e){}

						mProgressDialog.dismiss();
						// cancel makes isCancelled true, which ends the read loop at its next
						// chunk.
						cancel(true);
					}
				 });

                 mProgressDialog.show();
         }

         @Override
         protected String doInBackground(String... aurl) {
                 int count;
                 InputStream input = null;
                 OutputStream output = null;


                 try {

                         URL url = new URL(aurl[0]);
                         // This connection is opened only to read the content length; the bytes
                         // come from a second stream opened by url.openStream.
                         URLConnection conexion = url.openConnection();
                         conexion.connect();
                          
                         // This is -1 when the server gives no length, and then no progress is
                         // published.
                         int lenghtOfFile = conexion.getContentLength();                        
                         
                         // input stream to read file - with 8k buffer         
                         input = new BufferedInputStream(url.openStream());
                         
                         // Output stream to write file
                         output = new FileOutputStream(localSongPath);

                         byte data[] = new byte[1024];

                         long total = 0;
                         
                         while (!isCancelled() && (count = input.read(data)) != -1) 
                         {
                             total += count;
                             // total is a long, so total*100 can't overflow int; for example,
                             // 512000 of 1024000 bytes gives 50.
                             if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
                             output.write(data, 0, count);
                         }

                 } catch (Exception e) {
                	 // A non-null result tells onPostExecute that the download failed.
                	 return e.toString();
                 }
                 finally{
                	try {
                		if (output != null) {
                			output.flush();
                			output.close();
                		}
                		if (input != null) input.close();
                	} catch (IOException e) {
                		e.printStackTrace();
                	}

                 }
                 // Null means the whole file was written.
                 return null;

         }
         protected void onProgressUpdate(String... progress) {
                  mProgressDialog.setProgress(Integer.parseInt(progress[0]));
                  super.onProgressUpdate(progress);
        }


         @Override
         protected void onPostExecute(String error) {
                 mProgressDialog.dismiss();
                 //set songPath to local when the whole file is written; else delete the partial file
                 if (error == null) songPath=localSongPath;
                 else new File(localSongPath).delete();
         }
         
         /**
          * AsyncTask calls this instead of onPostExecute after cancellation.
          */
         protected void onCancelled(){
        	 //the file may have been opened after Cancel deleted it
        	 new File(localSongPath).delete();
        	 super.onCancelled();
         }

	 }

}
