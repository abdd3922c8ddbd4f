/*
 * Makes sure the app's OBB file is in getObbDir() at exactly StaticHelper.GetObbSize() bytes,
 * downloading it when needed, and then starts the main activity through the action built from the
 * package name. On API 9 and later the download goes through the system DownloadManager. Its id is
 * kept in the "ObbDl" preferences under "sharedDownloadID", and a 450 ms poll loop on mHandler
 * turns the row's byte counts into progress text. The completion broadcast, onResume and the No
 * button lead to CheckDwnloadStatus, which picks a launch, a new offer, an error dialog or a fresh
 * progress dialog. Below API 9, ObbDownloadTask streams the file itself.
 */
package com.tornelor.fast.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.RelativeLayout;

import com.tornelor.fast.creators.ObbCreator;
import com.tornelor.fast.creators.MobObbCreator;
import com.tornelor.fast.creators.DefaultObbCreator;
import com.tornelor.fast.utils.StaticHelper;
import com.tornelor.fast.utils.AssetLoader;
import com.tornelor.fast.utils.AppNameResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ObbDlActivity extends Activity {
	
    /**
     * Set at each onResume to the time of that resume, and -1 until the first one. onResume
     * compares the gap since the previous resume against 150 ms before checking the download
     * status.
     */
    long timeOnPause = -1;
	
	
	/**
	 * Last known connectivity, written by the ping threads and by NetworkStateReceiver. It is
	 * volatile because the pings write it off the main thread. Each new NetworkStateReceiver sets
	 * it to null, meaning unknown, until a broadcast or ping decides.
	 */
	protected volatile Boolean connected = true;
	/**
	 * Connection of the running ObbDownloadTask, kept on the activity so the cancel confirmation
	 * can disconnect it from the main thread and cut a blocked read short.
	 */
	HttpURLConnection httpConn;
	/**
	 * The most recently shown alert. CheckDwnloadStatus and the progress dialog's No button return
	 * early while it is showing, and the cleanup paths cancel it.
	 */
	AlertDialog alert;
    /**
     * Download URL, reloaded from StaticHelper before most uses. Its last path segment names the
     * file unless RENAME_OBB is set.
     */
    String urlobb;
    long old_size = -1;
    /**
     * Counts consecutive poll ticks that found no DownloadManager row; the third miss in a row
     * drops the stored id. It is reset whenever a row is found or a download is enqueued.
     */
    int count_size = 0;
    long sharedDownloadID = -1;
    /**
     * Set whenever a launch is requested. Below API 9, onResume uses it to retry a launch that
     * startGameActivity held back while paused.
     */
    boolean shallIOpenIt = false;
	/**
	 * True from onPause until the next onResume gets past its permission check. With
	 * DO_NOT_LAUNCH_FROM_OBB_IN_PAUSE it holds launches back.
	 */
	boolean isPaused = false;
	int id = 0;
	
	/**
	 * Offer screen shown when the file has to be fetched. StaticHelper.MOB picks its type, and
	 * askDownload builds it once.
	 */
	ObbCreator creator;
	
	/**
	 * Progress dialog of the current download. recreateDialog and downloadObbOld replace it, and
	 * the poll loop and the task change its message only while it is showing.
	 */
	ProgressDialog dialog;
	static String dialogText;

	/**
	 * A second handler, built at field initialisation and therefore bound to the thread that
	 * creates the activity, the main thread. Dialog work and the 500 ms delayed file deletions are
	 * posted here, including posts from the download task's worker thread.
	 */
	Handler mhandler = new Handler();	
			
	/**
	 * Counting starts from 0, so the first call returns 1.
	 */
	public int generateId(){
		// returns a new unique id
		id++;
		return id;
	}
		
	/**
	 * The running pre-API-9 download, kept so the cancel confirmation can stop it.
	 */
	ObbDownloadTask downloadTask;

    /**
     * Expected byte count shown in the task's progress text. The task copies it from GetObbSize,
     * and -1 selects the message without a total. It is static, so ObbDownloadTask and the
     * activity share it.
     */
    static long contentLength;
    /**
     * Running byte count, written on the task's worker thread and read on the main thread by
     * updateProgress. Each run resets it to -1024 and then adds the size of every read.
     */
    static int downloadedBytes = -1024;
	
	/**
	 * Carries the poll loop. timeTask is posted here every 450 ms and removed here when the user
	 * opens the cancel confirmation, so removeCallbacks on this handler stops polling.
	 */
	Handler mHandler = new Handler();
	
	// polls the DownloadManager every 450 ms and updates the progress dialog
	Runnable timeTask = new Runnable() {
		
		// The body is posted to mHandler again instead of running in place, so each tick does its
		// work one message later on the same thread.
		public void run() {
			
			mHandler.post(new Runnable() {
				
				
				@Override
				public void run() {
					try{
						if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 1");
						
					
							// The id is read from preferences again on every tick, so a download
							// enqueued or cleared elsewhere is picked up on the next tick without
							// restarting the loop.
							SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
							DownloadManager mgr = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
							Query q = new Query();

							long mDLid = settings.getLong("sharedDownloadID", -1);
							if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 2");
							// With no stored id the loop just keeps waiting at 450 ms intervals.
							if (mDLid != -1) {
								q.setFilterById(mDLid);
								Cursor c = mgr
										.query(q);
								
								int columnIndex;
								long total = -1;
								long progress;
								
								if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 4");
								
								// Finding a row resets the miss counter, so only consecutive
								// misses count toward giving up.
								if (c != null && c.moveToFirst()) {
									count_size=0;
									columnIndex = c
											.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
									int columnIndex1 = c
											.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

									// The DownloadManager reports -1 as the total while the size
									// is still unknown, and that value picks the message without a
									// total below.
									total = c.getInt(columnIndex);
									progress = c.getInt(columnIndex1);
									c.close();
									if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 6");
										// When the dialog is hidden nothing is rescheduled and the
										// loop ends. The No button of the cancel confirmation
										// shows the dialog again and restarts the loop.
										if (dialog.isShowing()) {
											try{
												if (total != -1) {
													if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 7");
													// Worked example: progress 52,428,800 and total
													// 104,857,600 bytes are each divided by 1,048,576
													// and printed with one decimal in the default
													// locale. That gives 50.0 for **VAL** and 100.0 for
													// **VAL1**.
													dialogText = AssetLoader.getString(
															AssetLoader.progressWithTotal, ObbDlActivity.this);
													dialogText = dialogText.replace("**VAL**",
															String.format("%.1f",
																	progress / (1024f * 1024f)));
													dialogText = dialogText
															.replace(
																	"**VAL1**",
																	String.format("%.1f", total
																			/ (1024f * 1024f)));
												} else {
													if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 8");
													dialogText = AssetLoader.getString(
															AssetLoader.progressNoTotal, ObbDlActivity.this);
													dialogText = dialogText.replace("**VAL**",
															String.format("%.1f",
																	progress / (1024f * 1024f)));
												}
												dialog.setMessage(dialogText);
												if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 9");
												// Polling stops once a known total is reached. With
												// an unknown total (-1) it continues until another
												// path, such as the completion broadcast, takes
												// over.
												if (total != -1
														&& (progress >= total || mHandler == null)) {
													// download finished, stop polling

												} else {
													mHandler.postDelayed(timeTask, 450);
												}
											}catch(Throwable e){
												e.printStackTrace();
											}
										}
									
									
								}else{
									if (c != null) c.close();
									if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 10");
									// A missing row is counted rather than acted on at once. Only
									// the third miss in a row, about 1.35 s at 450 ms per tick,
									// drops the id and starts over from askDownload.
									count_size++;
									if(count_size>=3){
										count_size = 0;
										try{
											dialog.cancel();
										}catch(Throwable e){
											if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 11");
										}
										try{
											alert.cancel();
										}catch(Throwable e){
											if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB Timer 12");
										}
										// commit writes synchronously, so the cleared id is in
										// place before askDownload can lead to a new enqueue.
										settings.edit().putLong("sharedDownloadID", -1).commit();
										// Cleared so that a later connected broadcast does not
										// rebuild the progress dialog over the new offer.
										wasOffline = false;	
										askDownload();
									}else{
										mHandler.postDelayed(timeTask, 450);
									}
								}
							
								
							} else {
								mHandler.postDelayed(timeTask, 450);
							}


					}catch(Throwable e){
						e.printStackTrace();
					}
					
				}
			});
		}
	};

	
	

	/**
	 * Below API 9 the offer starts here. From API 9 on, the first onResume runs
	 * CheckDwnloadStatus, which reaches askDownload when no download is stored.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			if (!isDownloadManagerAvailable()) {
				askDownload();
			}
	}	
	
	/**
	 * Either starts the game at once, when the file is already complete, or shows the creator's
	 * offer. On API 23+ with CHECK_PERMISSIONS it first sets isCheckingPermissions, which makes
	 * onPause and onResume return early until a later step clears the flag.
	 */
	private void askDownload() {
		
		if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB askDownload");
		
		if (Build.VERSION.SDK_INT >= 23) {
			if (StaticHelper.CHECK_PERMISSIONS) {
				isCheckingPermissions = true;
			}
		}
		
		StaticHelper.Ctx = this;
		StaticHelper.setup();
		// The creator is made once, here, so a later askDownload shows the same offer again.
		// Until then there is no offer for refreshLayout to lay out anew.
		if (creator == null) creator = StaticHelper.MOB ? new MobObbCreator(this) : new DefaultObbCreator(
				this);

		urlobb = StaticHelper.getUrlObb();
		// The OBB directory may not exist yet, so it is created before the file inside it is
		// checked.
		File myPath = getObbDir();
		if (!myPath.exists())
			myPath.mkdirs();

		File file;

		if (StaticHelper.RENAME_OBB != null) {

			file = new File(myPath, StaticHelper.RENAME_OBB);

		} else {
			// Example: a URL ending in files/main.7.obb splits on "/" and its last element,
			// main.7.obb, becomes the file name.
			String[] urlsplitted = urlobb.split("/");

			String name = urlsplitted[urlsplitted.length - 1];

			file = new File(myPath, name);
		}

		// Only an exact byte match counts as complete. A partial file or one of any other length
		// leads to the offer.
		if (file.exists() && file.length() == StaticHelper.GetObbSize()) {

			startGameActivity(false);

		} else {
			creator.show();
		}
		
	}
	
    /**
     * Refreshed by checkStorage at the start of each of the three queries below, so each query
     * reports the storage state at the time of that call.
     */
    private boolean externalStorageAvailable;
    private boolean externalStorageWriteable;

    private void checkStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
    }
	
    public boolean isExternalStorageAvailable() {
        checkStorage();
        return externalStorageAvailable;
    }

    public boolean isExternalStorageWriteable() {
        checkStorage();
        return externalStorageWriteable;
    }

    /**
     * True only for MEDIA_MOUNTED. Read-only media and every other state give false;
     * downloadObbOld relies on this before it writes.
     */
    public boolean isExternalStorageAvailableAndWriteable() {
        checkStorage();
        if (!externalStorageAvailable) {
            return false;
        }
        if (!externalStorageWriteable) {
            return false;
        }
        return true;
    }

    /**
     * Uses the system display density, not this activity's resources, and the cast truncates.
     * Example: density 1.5 and 15 dp give 22.5, returned as 22.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same as dpToPx but with scaledDensity, which also follows the user's font scale. Example:
     * scaledDensity 2.0 and 14 dp give 28.
     */
    public static int dpToSd(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }
	
	
	/**
	 * DownloadManager arrived in API 9 (GINGERBREAD). This test splits the class between the
	 * DownloadManager path and ObbDownloadTask.
	 */
	public static boolean isDownloadManagerAvailable() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Registered in onResume for ACTION_DOWNLOAD_COMPLETE. Every completion broadcast, successful
	 * or failed, triggers a full status check of the stored id.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			CheckDwnloadStatus();

		}
	};

	/**
	 * Only read-write mounted storage counts, so read-only media make
	 * getAvailableExternalMemorySize return -1.
	 */
	public static boolean externalMemoryAvailable() {
		String extStorage = Environment.getExternalStorageState(); 
		if (extStorage.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	/**
	 * Returns the free bytes on external storage, or -1 when it is not mounted; checkSize skips
	 * its space test on -1. Example: 262,144 free blocks of 4,096 bytes give 1,073,741,824 bytes.
	 */
	public static long getAvailableExternalMemorySize() {
	    if (externalMemoryAvailable()) {
	      File path = Environment.getExternalStorageDirectory();
	      StatFs stat = new StatFs(path.getPath());
	      long blockSize = 0;
	      long availableBlocks = 0;
	      // Before API 18 only the int getters exist. From API 18 on, the long getters are used.
	      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        blockSize = stat.getBlockSize();
	        availableBlocks = stat.getAvailableBlocks();
	      } else {
	        blockSize = stat.getBlockSizeLong();
	        availableBlocks = stat.getAvailableBlocksLong();
	      }
	      return availableBlocks * blockSize;
	    } else {
	      return -1;
	    }
	  }
	
	/**
	 * A new instance is built and registered for CONNECTIVITY_ACTION on every onResume. It keeps
	 * the shared connected flag current and reacts when the network drops or comes back.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		public NetworkStateReceiver() {
			// Resets the shared flag to null, meaning unknown, so a value left from before this
			// registration is not trusted.
			connected = null;
		}

		 @Override
		    public void onReceive(Context context, Intent intent) {
			 	 // Broadcasts without extras are ignored.
			 	 if(intent==null || intent.getExtras()==null)return;
			
				  ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	              NetworkInfo ni = manager.getActiveNetworkInfo();
	              // A connected active network sets the flag to true, and EXTRA_NO_CONNECTIVITY
	              // sets it to false. Any other broadcast leaves the flag as it was, which may
	              // still be null.
	              if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
	                 connected = true;
	              } else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
	            	  connected = false;
	              }
	              
	              SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
	              long downloadID = settings.getLong("sharedDownloadID", -1);
	              
	              // Losing the network matters only while a download id is stored. handleError(1)
	              // then shows the retry dialog and sets wasOffline.
	              if(connected!=null && !connected){
	            	  if(downloadID!=-1){
	            		  handleError(1);
	            	  }
	              }else if(connected!=null && connected){
	        			 // wasOffline is set by handleError types 1 and 3. The first connected
	        			 // broadcast after such an error replaces the error dialog with a black
	        			 // screen and a new progress dialog for the stored download, without
	        			 // waiting for Retry.
	        			 if (wasOffline) {
	        				 try{
	        					 dialog.cancel();
	        				 }catch(Throwable e){
	        					 
	        				 }
				
		        			try {
								alert.cancel();
							} catch (Throwable e) {
		
							}
		        			

		        			try{
		        			RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
		        			rl.setBackgroundColor(Color.BLACK);
		                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
		                            RelativeLayout.LayoutParams.MATCH_PARENT,
		                            RelativeLayout.LayoutParams.MATCH_PARENT);			
		                        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rl.setLayoutParams(params1);
		        				
		        				setContentView(rl);
		        				recreateDialog();
		        				
		        				}catch(Throwable e){
		        					
		        				}

			        	}
			        	// Cleared on every connected broadcast, so a later reconnect does not
			        	// rebuild the dialog a second time.
			        	wasOffline = false;	
	              }
				 
		 	}
	}

	 /**
	  * Enqueues the file with DownloadManager and stores the returned id; callers open the
	  * progress dialog themselves. It overwrites any stored id and does not remove the download
	  * that id named.
	  */
	 private void downloadNow() {
			String applicationName = "";
			
			try {
				ApplicationInfo ai = getApplicationInfo();

				int stringId = ai.labelRes;

				// A label given as a resource id is resolved with getString; otherwise the literal
				// label is used. Any failure here leaves the notification title empty rather than
				// stopping the download.
				applicationName = stringId == 0 ? ai.nonLocalizedLabel.toString() : getString(stringId);
			} catch (Throwable e) {

			}
			
			
		    	DownloadManager mgr = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		    	Request r = new Request(Uri.parse(urlobb));

		    	 String[] urlsplit = urlobb.split("/");
		    		
		    	 r.setDescription(AssetLoader.getString(AssetLoader.downloadDescription, ObbDlActivity.this));
		    	 r.setTitle(applicationName);
		    	 // allowScanningByMediaScanner and setNotificationVisibility need API 11. Below
		    	 // that the request keeps its defaults.
		    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    		 r.allowScanningByMediaScanner();
		    		 r.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
		    	 }
		    	 
		    	 // the file goes straight into the obb dir
		    	 String Path = getObbDir().getAbsolutePath() + "/"+ (StaticHelper.RENAME_OBB  != null ? StaticHelper.RENAME_OBB : urlsplit[urlsplit.length-1]);

		    	// The destination is a file URI inside the OBB directory, so the finished file
		    	// lands where askDownload and mustReDownload look for it, with no move step.
		    	Uri destination = Uri.fromFile(new File(Path));

		    	r.setDestinationUri(destination);
		    	
		    	long id = mgr.enqueue(r);
		    	// A new download starts with a clean miss count, so the poll loop gives it its
		    	// full three ticks before dropping it.
		    	this.count_size = 0;
		    	SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
	            // commit writes synchronously. recreateDialog, called right after this from
	            // downloadObb, therefore sees the id and does not enqueue a second time.
	            settings.edit().putLong("sharedDownloadID", id).commit();
				
	 }
	 /**
	  * Dispatcher run from onResume, from the completion broadcast and after a failed download is
	  * found by the No button. It reads the stored id and acts on the DownloadManager status. With
	  * no id, or an id the manager has no row for, it falls back to askDownload.
	  */
	 private void CheckDwnloadStatus() {
			if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 1");
			SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
			long mDLid = settings.getLong("sharedDownloadID", -1);

			// While the last alert is showing the check is skipped, so a second dialog does not
			// stack on the one waiting for an answer.
			if (alert != null) {
				if(alert.isShowing()){
					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 2");
					return;
				}
			}
			if (mDLid > -1) {
				DownloadManager mgr = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

				Query q = new Query();
				q.setFilterById(mDLid);
				Cursor c = mgr.query(q);

				// Resets the poll loop's miss counter, since this check handles the id itself.
				count_size = 0;
				
				if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 4");

				if (c != null && c.moveToFirst()) {

					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 5");
					final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					final int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
					c.close();
					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 6 status "+ status+" reason "+ reason);
					switch (status) {
					case DownloadManager.STATUS_FAILED:

						// Failure reasons map to handleError types. Lack of space gives 2, which
						// only ends the activity; anything else, including unknown, redirect,
						// resume and existing-file errors and HTTP status codes, gives 3, whose
						// Retry enqueues the download anew.
						switch (reason) {
						case DownloadManager.ERROR_UNKNOWN:
						case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
						case DownloadManager.ERROR_CANNOT_RESUME:
						case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
															
							handleError(3);
							break;

						case DownloadManager.ERROR_INSUFFICIENT_SPACE:
							
							handleError(2);
							break;

						default:
								
							handleError(3);
							break;
						}

						break;

					case DownloadManager.STATUS_SUCCESSFUL:
						// A successful download still has to match GetObbSize. A wrong size clears
						// the id and offers the download again.
						if (!mustReDownload()) {
														

							settings.edit().putLong("sharedDownloadID", -1).commit();
							startGameActivity(false);
						} else {
							
							try {
								dialog.cancel();
							} catch (Throwable e) {

							}

							try {
								alert.cancel();
							} catch (Throwable e) {

							}

							settings.edit().putLong("sharedDownloadID", -1).commit();
							wasOffline = false;	
							askDownload();

						}
	    				
						break;
					// Running, paused and pending downloads are handled alike: a black full-screen
					// layout and a fresh progress dialog. recreateDialog enqueues only when no id
					// is stored, so it attaches to this download.
					case DownloadManager.STATUS_RUNNING:

						try {
							dialog.cancel();
						} catch (Throwable e) {

						}
						
    					try{
    					RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
    					rl.setBackgroundColor(Color.BLACK);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);			
                        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.setLayoutParams(params1);
    					
    					setContentView(rl);
    					recreateDialog();
    					
    					}catch(Throwable e){
    						
    					}
    					
						break;

					case DownloadManager.STATUS_PAUSED:

						try {
							dialog.cancel();
						} catch (Throwable e) {

						}
						
    					try{
    					RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
    					rl.setBackgroundColor(Color.BLACK);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);			
                        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.setLayoutParams(params1);
    					
    					setContentView(rl);
    					recreateDialog();
    					
    					}catch(Throwable e){
    						
    					}
    					
						break;

					case DownloadManager.STATUS_PENDING:
						
						try {
							dialog.cancel();
						} catch (Throwable e) {

						}
						
    					try{
    					RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
    					rl.setBackgroundColor(Color.BLACK);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);			
                        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.setLayoutParams(params1);
    					
    					setContentView(rl);
    					recreateDialog();
    					
    					}catch(Throwable e){
    						
    					}
    					
						break;
					}

				} else {
					// An id with no row, for example one removed from the system download list, is
					// dropped and the offer starts over.
					if (c != null) c.close();
					
					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 7");
					try {
						dialog.cancel();
					} catch (Throwable e) {

					}
					
					try {
						alert.cancel();
					} catch (Throwable e) {

					}

					settings.edit().putLong("sharedDownloadID", -1).commit();
					wasOffline = false;	
					askDownload();

				}
			} else {
				// No stored id: the offer, or an immediate launch when the file is already
				// complete.
				if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB CheckDwnloadStatus 3");
				askDownload();
			}

		}
	 
	 /**
	  * True when the expected file is missing or its length differs from GetObbSize. Example:
	  * 99,000,000 bytes on disk against an expected 100,000,000 returns true. Along the way it
	  * reloads urlobb and creates the OBB directory.
	  */
	 private boolean mustReDownload() {
			StaticHelper.Ctx = this;
			StaticHelper.setup();

			urlobb = StaticHelper.getUrlObb();
			File myPath = getObbDir();
			if (!myPath.exists())
				myPath.mkdirs();

			File file;

			if (StaticHelper.RENAME_OBB != null) {

				file = new File(myPath, StaticHelper.RENAME_OBB);

			} else {
				String[] urlsplitted = urlobb.split("/");

				String name = urlsplitted[urlsplitted.length - 1];

				file = new File(myPath, name);
			}

			if (file.exists()) {

				return (file.length() != StaticHelper.GetObbSize());
			} else {

				return true;
			}

		}

	/**
	 * Copies inputPath+inputFile to outputPath+inputFile in 1 KB chunks and then deletes the
	 * source. Paths are joined by plain concatenation, so both directory arguments need a trailing
	 * "/". Errors are only printed, and the caller gets no result.
	 */
	private void moveFile(String inputPath, String inputFile, String outputPath) {
		try {
			File dir = new File(outputPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			InputStream in = new FileInputStream(inputPath + inputFile);
			OutputStream out = new FileOutputStream(outputPath + inputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			out.flush();
			out.close();

			// remove the source once it has been copied
			File source = new File(inputPath + inputFile);
			// The source is deleted only after the output has been flushed and closed, so an
			// exception during the copy skips this delete and keeps the source.
			if (source.exists()) {
				source.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the file of the expected name from the public Downloads directory into the OBB
	 * directory, then deletes any copy still left in Downloads.
	 */
	private void moveObbFile() {
		StaticHelper.setup(ObbDlActivity.this);
		urlobb = StaticHelper.getUrlObb();

		String name;
		if (StaticHelper.RENAME_OBB != null) {
			name = StaticHelper.RENAME_OBB;
		} else {
			String[] urlsplitted = urlobb.split("/");
			name = urlsplitted[urlsplitted.length - 1];
		}

		moveFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/", name,
				getObbDir().getAbsolutePath() + "/");

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + name);
		if (file.exists()) {
			file.delete();
		}
	}
	
	
    // the ping updates connected asynchronously; the last known value is returned
    public boolean isOnline() {
    	
    	    // The ping runs on AsyncTask's shared executor and is only waited for there, so the
    	    // value returned is the one known before this ping. Example: if a broadcast set the
    	    // flag to false, this call returns false even when the ping then succeeds, and the
    	    // next call sees true.
    	    AsyncTask.execute(new Runnable() {
                public void run() {
    			Runtime runtime = Runtime.getRuntime();
    			try {
    				Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + StaticHelper.PING_ADDRESS);
    				int mExitValue = mIpAddrProcess.waitFor();

    				// Exit status 0 means a reply came back. Any other status, or a failure to run
    				// ping, sets the flag to false.
    				if(mExitValue==0){
    					connected = true;
    				}else{
    					connected = false;
    				}
    				return;
    			} catch (IOException e)          { e.printStackTrace(); }
    			catch (InterruptedException e) { e.printStackTrace(); }
    			connected = false;
                }
    		});
    		return connected;

    	
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (creator != null) creator.refreshLayout();
    }
    
    public void onContentChanged(){
    	super.onContentChanged();
    
    }
    /**
     * Shows one of three modal error dialogs: 1 for a lost network while a download is stored, 2
     * for lack of space, and 3 for any other failed download. Any other value returns without a
     * dialog, but only after queuing the progress-dialog cancel.
     */
    private void handleError(int typeOfError) {

    	// Queued rather than run at once, so the progress dialog closes on the handler's thread
    	// after this call. This Runnable comes before the local builder named dialog, so the
    	// dialog it uses is the ProgressDialog field.
    	mhandler.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.cancel();
						}
					}
				}catch(Throwable e){
					
				}				
			}
		});
    	
    	// From here on this local builder hides the ProgressDialog field. The callbacks reach the
    	// field as ObbDlActivity.this.dialog.
    	AlertDialog.Builder dialog;

		if(typeOfError==1){
    		// Marks the error so that a later connected broadcast can resume the download without
    		// waiting for Retry.
    		wasOffline = true;	
			dialog = new AlertDialog.Builder(ObbDlActivity.this);
			dialog.setTitle(AssetLoader.getString(AssetLoader.warningTitle, ObbDlActivity.this));
		
			
			dialog.setMessage(AssetLoader.getString(AssetLoader.networkErrorMessage, ObbDlActivity.this));

			// Retry keeps the stored id and rebuilds the progress dialog, which resumes polling
			// the same download. If the network is still down, recreateDialog shows this error
			// again.
			dialog.setPositiveButton(AssetLoader.getString(AssetLoader.retryButton, ObbDlActivity.this), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
		
				try{
	
					ObbDlActivity.this.dialog.cancel();
		
				}catch(Throwable e){
					
				}
	
				try{
	
					alert.cancel();
		
				}catch(Throwable e){
					
				}
									
	
				try{			
					
							RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
							rl.setBackgroundColor(Color.BLACK);
					        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					            RelativeLayout.LayoutParams.MATCH_PARENT,
					            RelativeLayout.LayoutParams.MATCH_PARENT);			
					        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rl.setLayoutParams(params1);
							
							setContentView(rl);
							
										
							
							recreateDialog();
	
				  
						} catch (Throwable e) {
	
						}
				
						}
						
					});
				}
				
			});
			
			// Cancel removes the queued download, clears the id and ends the activity with
			// RESULT_CANCELED. The delayed task deletes whatever part of the file was written 500
			// ms later, by the same naming rule as everywhere else.
			dialog.setNegativeButton(AssetLoader.getString(AssetLoader.cancelButton, ObbDlActivity.this), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
	                StaticHelper.setup(ObbDlActivity.this);
	                
	                SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
					DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

					long mDLid = settings.getLong("sharedDownloadID", -1);

					settings.edit().putLong("sharedDownloadID", -1).commit();

					if (mDLid != -1){
						mgr.remove(mDLid);
					}


					mhandler.postDelayed(new Runnable() {

						@Override
						public void run() {
	
							try{
				                StaticHelper.setup();
				        		StaticHelper.Ctx = ObbDlActivity.this;
				                urlobb = StaticHelper.getUrlObb();
			
			
				                File file;
				                
				                if(StaticHelper.RENAME_OBB  != null){

						        	file = new File(getObbDir(), StaticHelper.RENAME_OBB );
				                
				                }else{
					        String urlsplitted[]=urlobb.split("/");
					        
					        String name=urlsplitted[urlsplitted.length-1];

				        	file = new File(getObbDir(), name);
				        	
				                }
				            
				                if (file.exists()) {
				                	file.delete();
				                }
							}catch(Throwable e){
								e.printStackTrace();
							}
							
						}
					}, 500);
					
					
					
					Intent intent = getIntent();
					
					setResult(Activity.RESULT_CANCELED,intent);
					ObbDlActivity.this.finish();
						
				}
				
			});
			// Not cancelable, so the back key cannot close the dialog without a choice.
			dialog.setCancelable(false);
		}else if(typeOfError==2){

			// The space error's OK does the same cleanup as Cancel above and finishes. This
			// builder keeps its default cancelable setting, unlike types 1 and 3.
			dialog = new AlertDialog.Builder(ObbDlActivity.this);
			dialog.setTitle(AssetLoader.getString(AssetLoader.errorTitle, ObbDlActivity.this));
			
			dialog.setMessage(AssetLoader.getString(AssetLoader.notEnoughSpaceMessage, ObbDlActivity.this));
		

			dialog.setPositiveButton(AssetLoader.getString(AssetLoader.okButton, ObbDlActivity.this), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					

	                StaticHelper.setup(ObbDlActivity.this);
	                
	                SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
					DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

					long mDLid = settings.getLong("sharedDownloadID", -1);

					settings.edit().putLong("sharedDownloadID", -1).commit();
					
					
					if (mDLid != -1){
						mgr.remove(mDLid);
					}


					mhandler.postDelayed(new Runnable() {

						@Override
						public void run() {
	
							try{
				                StaticHelper.setup();
				        		StaticHelper.Ctx = ObbDlActivity.this;
				                urlobb = StaticHelper.getUrlObb();
			
			
				                File file;
				                
				                if(StaticHelper.RENAME_OBB  != null){

						        	file = new File(getObbDir(), StaticHelper.RENAME_OBB );
				                
				                }else{
					        String urlsplitted[]=urlobb.split("/");
					        
					        String name=urlsplitted[urlsplitted.length-1];

				        	file = new File(getObbDir(), name);
				        	
				                }
				            
				                if (file.exists()) {
				                	file.delete();
				                }
							}catch(Throwable e){
								e.printStackTrace();
							}
							
						}
					}, 500);
					
					
					
					Intent intent = getIntent();
					
					setResult(Activity.RESULT_CANCELED,intent);
					ObbDlActivity.this.finish();
					
				}
			});
			
		}else if(typeOfError==3){
    		// Same as type 1 except that Retry calls downloadObb, which enqueues a new download
    		// and overwrites the stored id.
    		wasOffline = true;	
			dialog = new AlertDialog.Builder(ObbDlActivity.this);
			dialog.setTitle(AssetLoader.getString(AssetLoader.warningTitle, ObbDlActivity.this));
		
			dialog.setMessage(AssetLoader.getString(AssetLoader.networkErrorMessage, ObbDlActivity.this));

			dialog.setPositiveButton(AssetLoader.getString(AssetLoader.retryButton, ObbDlActivity.this), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
		
				try{
	
					ObbDlActivity.this.dialog.cancel();
		
				}catch(Throwable e){
					
				}
	
				try{
	
					alert.cancel();
		
				}catch(Throwable e){
					
				}
									
	
				try{			
					
							RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
							rl.setBackgroundColor(Color.BLACK);
					        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					            RelativeLayout.LayoutParams.MATCH_PARENT,
					            RelativeLayout.LayoutParams.MATCH_PARENT);			
					        params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rl.setLayoutParams(params1);
							
							setContentView(rl);
							
										
							downloadObb();		

				  
						} catch (Throwable e) {
	
						}
				
						}
						
					});
				}
				
			});
			
			dialog.setNegativeButton(AssetLoader.getString(AssetLoader.cancelButton, ObbDlActivity.this), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

	                StaticHelper.setup(ObbDlActivity.this);
	                
	                SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
					DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

					long mDLid = settings.getLong("sharedDownloadID", -1);


					settings.edit().putLong("sharedDownloadID", -1).commit();
					
					if (mDLid != -1){
						mgr.remove(mDLid);
					}


					mhandler.postDelayed(new Runnable() {

						@Override
						public void run() {
	
							try{
				                StaticHelper.setup();
				        		StaticHelper.Ctx = ObbDlActivity.this;
				                urlobb = StaticHelper.getUrlObb();
			
			
				                File file;
				                
				                if(StaticHelper.RENAME_OBB  != null){

						        	file = new File(getObbDir(), StaticHelper.RENAME_OBB );
				                
				                }else{
					        String urlsplitted[]=urlobb.split("/");
					        
					        String name=urlsplitted[urlsplitted.length-1];

				        	file = new File(getObbDir(), name);
				        	
				                }
				            
				                if (file.exists()) {
				                	file.delete();
				                }
							}catch(Throwable e){
								e.printStackTrace();
							}
							
						}
					}, 500);
					
					
					
					Intent intent = getIntent();
					
					setResult(Activity.RESULT_CANCELED,intent);
					ObbDlActivity.this.finish();
						
				}
				
			});
			dialog.setCancelable(false);
		}else{
			return;
		}

		dialog.create();
		// The shown dialog is kept in alert so that CheckDwnloadStatus and the progress paths can
		// see it is up and cancel it.
		alert = dialog.show();
    }   
    
    /**
     * The early return pairs with the one in onResume: while permissions are being asked on API
     * 23+, neither side touches the receivers or the status check.
     */
    public void onPause() {
    	isPaused = true;
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(StaticHelper.CHECK_PERMISSIONS){
				if(isCheckingPermissions){
					return;
				}
			}
		}
        // The receivers are registered only on API 9+, so only then are they removed.
        if(isDownloadManagerAvailable()){

    		try{
            unregisterReceiver(downloadReceiver);
        	unregisterReceiver(networkStateReceiver );	
    		}catch(Throwable e){
    			
    		}
        }	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pause while permissions were being checked returned early and left the receivers
        // that onResume had registered; they are released here.
        try{
            unregisterReceiver(downloadReceiver);
            unregisterReceiver(networkStateReceiver);
        }catch(Throwable e){
        }
    }

    /**
     * Launch intent kept while a permission request is in progress.
     */
    private Intent mIntent;
    /**
     * Handles only StaticHelper.REQUEST_PERMISSION. If AppNameResolver still lists permissions to
     * ask, checkDownloadSize runs and, for a complete file on API 23+, asks again. Otherwise
     * checkDownloadPermission launches the game or starts the download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
	String permissions[], int[] grantResults) {
	if (requestCode == StaticHelper.REQUEST_PERMISSION) {
		if (StaticHelper.DEBUG_PERMISSIONS)
			System.out.println("FAST PERMISSIONS: onRequestPermissionsResult");
		ArrayList<String> permissionToAsk = AppNameResolver.getInstance()
			.getPermissionsToAsk(this);
		if (permissionToAsk != null && !permissionToAsk.isEmpty()) {
			if (StaticHelper.DEBUG_PERMISSIONS)
				System.out
					.println("FAST PERMISSIONS: askDl");
			checkDownloadSize();
		} else {
			if (StaticHelper.DEBUG_PERMISSIONS)
				System.out
					.println("FAST PERMISSIONS: no permission check startActivity");
			checkDownloadPermission();
		}
	}
}
    
    
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Set by handleError types 1 and 3. It is cleared when a connected broadcast handles it or
     * when a status fallback returns to askDownload.
     */
    boolean wasOffline = false;
    /**
     * Set in askDownload on API 23+ with CHECK_PERMISSIONS and cleared when a launch or a download
     * starts. While it is true, onPause and onResume return at once.
     */
    boolean isCheckingPermissions = false;
    
    /**
     * Re-checks the download on return to the screen, registers both receivers and refreshes the
     * connectivity flag with a ping. Below API 9 it only retries a held-back launch.
     */
    @Override
    public void onResume() {
        super.onResume();
        
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (StaticHelper.CHECK_PERMISSIONS) {
				if (isCheckingPermissions) {
					return;
				}
			}
    	}
        isPaused = false;
        long timeOnResume = System.currentTimeMillis();
        if(timeOnPause==-1){
        	timeOnPause = timeOnResume;
        }
		if (isDownloadManagerAvailable()) {
			
			
			 // The gap runs from the previous resume, because timeOnPause is set here and not in
			 // onPause. Example: the first resume gives 0 and checks; a resume 100 ms after the
			 // last is skipped; one 300 ms after checks.
			 if ((timeOnResume - timeOnPause) > 150
				|| (timeOnResume - timeOnPause) == 0) {
					CheckDwnloadStatus();
					
			 }
			timeOnPause = System.currentTimeMillis();
			try {

				IntentFilter filter = new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				// Registered after the status check on every resume. A new NetworkStateReceiver
				// replaces the field each time, and its constructor resets connected to null.
				registerReceiver(downloadReceiver, filter);
				
				networkStateReceiver = new NetworkStateReceiver();
			    registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (Throwable e) {

			}
	        

		} else {
			// Below API 9 a launch held back while paused (shallIOpenIt set) is retried now that
			// the activity is in front again.
			if (shallIOpenIt && StaticHelper.DO_NOT_LAUNCH_FROM_OBB_IN_PAUSE) {
				startGameActivity(false);
			}
		}
		
		
		// Refreshes connected with one ping off the main thread; later isOnline calls read the
		// result.
		AsyncTask.execute(new Runnable() {
            public void run() {
    			Runtime runtime = Runtime.getRuntime();
    			try {
    				Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + StaticHelper.PING_ADDRESS);
    				int     mExitValue = mIpAddrProcess.waitFor();

    				if(mExitValue==0){
    					connected = true;
    				}else{
    					connected = false;
    				}
    				return;
    			}
    			catch (IOException e)          { e.printStackTrace(); }
    			catch (InterruptedException e) { e.printStackTrace(); }
    			connected = false;
            }
		});


		
    }

	
	/**
	 * Starts the main activity through the action package name plus ".intent.action.ACTIVITY_MAIN"
	 * with the extra fromLauncher, then finishes. With KILL_PROCESS it only sets RESULT_OK and
	 * finishes without starting anything itself.
	 */
	public void startGameActivity(boolean shouldIAskAlsoForPermissions) {
		shallIOpenIt = true;
		// Launching while paused is held back. shallIOpenIt, set above, lets onResume retry below
		// API 9.
		if (StaticHelper.DO_NOT_LAUNCH_FROM_OBB_IN_PAUSE) {
			if (isPaused) {
				return;
			}
		}
		
		if (StaticHelper.KILL_PROCESS) {
			this.setResult(RESULT_OK, getIntent());
		}else{
			try {
				if (alert != null) {
					if (alert.isShowing()) {
						alert.cancel();
					}
				}
			} catch (Throwable ex) {
	
			}
	
			// CLEAR_TOP together with SINGLE_TOP hands the intent to an existing instance of the
			// target at the top of its task instead of creating a new one. NEW_TASK lets it start
			// in its own task.
			Intent intent = new Intent(getPackageName() + ".intent.action.ACTIVITY_MAIN")
					.putExtra("fromLauncher", true).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
			// On API 23+ with CHECK_PERMISSIONS, a caller passing false gets a black screen, and
			// the intent goes to AppNameResolver without finishing; onRequestPermissionsResult
			// continues. checkDownloadPermission passes true because it already runs after the
			// request.
			if (StaticHelper.CHECK_PERMISSIONS) {
				if (!shouldIAskAlsoForPermissions) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mIntent = intent;
						RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
	                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
	                        RelativeLayout.LayoutParams.MATCH_PARENT,
	                        RelativeLayout.LayoutParams.MATCH_PARENT);			
	                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						rl.setLayoutParams(params1);
	                        	
						rl.setBackgroundColor(Color.BLACK);
						
						setContentView(rl);
	
						AppNameResolver.getInstance().checkPermissions(
								ObbDlActivity.this,
								intent, 0);
						return;
					}
				}
			}
			startActivity(intent);
			isCheckingPermissions = false;
		}
		
		finish();
	}
	
	
	/**
	 * Attaches a progress dialog to the download, enqueuing one first when no id is stored, and
	 * restarts the poll loop. When offline it shows the network error instead and changes nothing
	 * else.
	 */
	private void recreateDialog(){
		
	
		if(!isOnline()){
			handleError(1);
			return;
		}
		
		try {
			dialog.cancel();
		} catch (Throwable e) {

		}

		try {
			alert.cancel();
		} catch (Throwable e) {

		}
		
		
						SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
						long mDLid = settings.getLong("sharedDownloadID", -1);
						// Enqueues only when there is no stored id, so reopening the dialog for a
						// running, paused or pending download polls that download instead of
						// starting another.
						if (mDLid <= -1) {
							downloadNow();
						}

		if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB recreatedialog");
							
	
							dialog = new ProgressDialog(ObbDlActivity.this);
	
							dialog.setButton(Dialog.BUTTON_NEUTRAL, AssetLoader.getString(AssetLoader.cancelButton, ObbDlActivity.this),
									new OnClickListener() {
	
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {
											
											// Buttons close the progress dialog when clicked, so
											// polling stops while the confirmation is open; No
											// restarts it.
											mHandler.removeCallbacks(timeTask);
											final AlertDialog.Builder dialog;
											dialog = new AlertDialog.Builder(ObbDlActivity.this);
	
											dialog.setTitle(AssetLoader.getString(AssetLoader.warningTitle, ObbDlActivity.this));

											dialog.setMessage(AssetLoader.getString(AssetLoader.cancelConfirmMessage, ObbDlActivity.this));

											dialog.setPositiveButton(AssetLoader.getString(AssetLoader.yesButton, ObbDlActivity.this),
													new OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
	
											                // Yes does the same cleanup as the network error's
											                // Cancel: remove the download, clear the id, delete
											                // the file after 500 ms, then finish with
											                // RESULT_CANCELED.
											                StaticHelper.setup(ObbDlActivity.this);
											                
											                SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
															DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
	
															long mDLid = settings.getLong("sharedDownloadID", -1);
	
															settings.edit().putLong("sharedDownloadID", -1).commit();
															
															if (mDLid != -1){
																mgr.remove(mDLid);
															}
	
	
															mhandler.postDelayed(new Runnable() {
	
																@Override
																public void run() {
												
																	try {
																		StaticHelper.setup();
																		StaticHelper.Ctx = ObbDlActivity.this;
																		urlobb = StaticHelper.getUrlObb();
	
	
																		File file;
																		String name;	
	
																		if (StaticHelper.RENAME_OBB != null) {
																			name=StaticHelper.RENAME_OBB;
																			file = new File(getObbDir(),name);
																		} else {
																			String urlsplitted[] = urlobb
																					.split("/");
	
																			name = urlsplitted[urlsplitted.length - 1];
	
																			file = new File(getObbDir(), name);
																		}
	
	
																		if (file.exists()) {
																			file.delete();
																		}
																	} catch (Throwable e) {
																		e.printStackTrace();
																	}
	
																}
															}, 500);
															
															
															Intent intent = getIntent();
															
															setResult(Activity.RESULT_CANCELED,intent);
															ObbDlActivity.this.finish();
															dialog.dismiss();
														}
													});
											dialog.setNegativeButton(AssetLoader.getString(AssetLoader.noButton, ObbDlActivity.this),
													new OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															
															dialog.dismiss();
															SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
															long mDLid = settings.getLong("sharedDownloadID", -1);
															
															if(alert != null){
																if(alert.isShowing()){
																	return;
																}
															}
															
															// No stored id means the download was dropped while
															// the confirmation was open, so the offer starts
															// over.
															if (mDLid <= -1) {
																askDownload();
																return;
															} else {
	
																DownloadManager mgr = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
	
																Query q = new Query();
																q.setFilterById(mDLid);
																Cursor c = mgr.query(q);
	
	
	
																if (c != null && c.moveToFirst()) {
																	count_size=0;
																	final int columnIndex = c
																			.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
																	final int columnIndex1 = c
																			.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
	
																	long total;
	
																	total = c.getInt(columnIndex);
	
	
																	long progress;
	
	
																	progress = c.getInt(columnIndex1);
																	int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
																	c.close();
	
																	// A failed download gets the status check that its
																	// broadcast missed while this confirmation was open.
																	// A finished download that passes the size check
																	// launches the game. An unfinished one gets the
																	// progress dialog back and a fresh poll loop.
																	if (status == DownloadManager.STATUS_FAILED) {
																		CheckDwnloadStatus();
																	} else if ((total != -1)
	
																			&& (progress >= total)) {
	
																		if (!mustReDownload()) {
																			
																			settings.edit().putLong("sharedDownloadID", -1).commit();
																			startGameActivity(false);
																		}
	
																	} else {
	
	
																		
																		ObbDlActivity.this.dialog.show();
	
																		// The loop was removed when the confirmation opened,
																		// and this single post restarts it.
																		mHandler.postDelayed(timeTask, 450);
	
																	}
																} else {
																	if (c != null) c.close();
	
																	askDownload();
	
																}
	
	
	
															}
														}
													});
											dialog.create();
											dialog.setCancelable(false);
	
	
											alert = dialog.show();
	
	
	
	
										}
									});
	
	
							dialog.setCancelable(false);
							dialog.setMessage(AssetLoader.getString(AssetLoader.preparingMessage, ObbDlActivity.this));
	
							dialog.show();
							
								// Any pending timeTask is removed before posting, so repeated
								// calls do not stack scheduled ticks.
								mHandler.removeCallbacks(timeTask);
								mHandler.postDelayed(timeTask, 450);		
		
	}
	
/**
 * Abandons the stored download and starts a new one: removes it from DownloadManager, clears the
 * id, shows a black screen and calls downloadObb. When offline it shows the network error and
 * keeps the stored id.
 */
private void restart() {
		
		
		if(!isOnline()){
			handleError(1);
			return;
		}
	
				StaticHelper.setup(ObbDlActivity.this);
                
                urlobb = StaticHelper.getUrlObb();
                SharedPreferences settings = getSharedPreferences("ObbDl", Activity.MODE_PRIVATE);
				DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				

				long mDLid = settings.getLong("sharedDownloadID", -1);


				settings.edit().putLong("sharedDownloadID", -1).commit();
			
				if (mDLid != -1){
					mgr.remove(mDLid);
				}

						RelativeLayout rl = new RelativeLayout(ObbDlActivity.this);
						rl.setBackgroundColor(Color.BLACK);
		                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
		                            RelativeLayout.LayoutParams.MATCH_PARENT,
		                            RelativeLayout.LayoutParams.MATCH_PARENT);			
		                params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		                		rl.setLayoutParams(params1);
						
						setContentView(rl);

							downloadObb();
		
	}
	

	
	    /**
	     * Next step after a permission result with nothing left to ask. A complete file launches
	     * the game with the permission step skipped (true). Otherwise the flag is cleared and the
	     * download starts, through checkSize on API 9+ or downloadObbOld below it.
	     */
	    public void checkDownloadPermission(){
	    	
			if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB checkDownloadPermission");
			
			StaticHelper.Ctx = this;
			StaticHelper.setup();

			urlobb = StaticHelper.getUrlObb();
			File myPath = getObbDir();
			if (!myPath.exists())
				myPath.mkdirs();

			File file;

			if (StaticHelper.RENAME_OBB != null) {

				file = new File(myPath, StaticHelper.RENAME_OBB);

			} else {

				String[] urlsplitted = urlobb.split("/");

				String name = urlsplitted[urlsplitted.length - 1];

				file = new File(myPath, name);

			}

			if (file.exists()) {

				if (file.length() == StaticHelper.GetObbSize()) {
					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB startGame");
					startGameActivity(true);
				} else {

					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB startDownload");



					// Cleared before the download so that onPause and onResume handle the
					// receivers and the status check again.
					isCheckingPermissions = false;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						checkSize();
						return;
					}

					downloadObbOld();
				}
			} else {

				isCheckingPermissions = false;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					checkSize();
					return;
				}

				downloadObbOld();
			}
	    	
	    }
	    
	    /**
	     * Runs when permissions are still missing after a request. A complete file leads to the
	     * launch intent, which on API 23+ with CHECK_PERMISSIONS goes back through
	     * AppNameResolver's request. A missing or wrong-sized file returns to the offer; this
	     * method never starts a download itself.
	     */
	    public void checkDownloadSize(){
	    	
			if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB checkDownloadPermission");
			
			StaticHelper.Ctx = this;
			StaticHelper.setup();

			urlobb = StaticHelper.getUrlObb();
			File myPath = getObbDir();
			if (!myPath.exists())
				myPath.mkdirs();

			File file;

			if (StaticHelper.RENAME_OBB != null) {

				file = new File(myPath, StaticHelper.RENAME_OBB);

			} else {

				String[] urlsplitted = urlobb.split("/");

				String name = urlsplitted[urlsplitted.length - 1];

				file = new File(myPath, name);

			}

			if (file.exists()) {

				if (file.length() == StaticHelper.GetObbSize()) {
					
					try {
						if (alert != null) {
							if (alert.isShowing()) {
								alert.cancel();
							}
						}
					} catch (Throwable ex) {
			
					}
			
					Intent intent = new Intent(getPackageName()
							+ ".intent.action.ACTIVITY_MAIN").putExtra(
							"fromLauncher", true).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
					if (StaticHelper.CHECK_PERMISSIONS) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								mIntent = intent;
								RelativeLayout rl = new RelativeLayout(
										ObbDlActivity.this);
			                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
			                        RelativeLayout.LayoutParams.MATCH_PARENT,
			                        RelativeLayout.LayoutParams.MATCH_PARENT);			
			                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
									rl.setLayoutParams(params1);

								rl.setBackgroundColor(Color.BLACK);

								setContentView(rl);

								AppNameResolver.getInstance().checkPermissions(
										ObbDlActivity.this,
										intent, 0);
								return;
							}

					}
					// Reached below API 23 or with CHECK_PERMISSIONS off.
					startActivity(intent);
					isCheckingPermissions = false;
					finish();

				} else {

					if(StaticHelper.DEBUG_OBB)System.out.println("FAST OBB startDownload");

					creator.show();

					
				}
			} else {

				creator.show();

				
			}
	    	
	    }
	
	/**
	 * Refuses to start when free external space is below the OBB size. When storage is not mounted
	 * (-1) the test is skipped and the download goes ahead. Example: 1,073,741,824 free bytes are
	 * 1024.0 MB, and a 1,500,000,000-byte OBB divided twice by 1024 exceeds that, so the space
	 * error appears and OK finishes with RESULT_CANCELED.
	 */
	public void checkSize() {
		double sdAvailSize = getAvailableExternalMemorySize();
		double mbavalaible = (sdAvailSize / (1024f * 1024f));

		if (StaticHelper.DEBUG_OBB) {
			System.out
					.println("FAST OBB checking size sd: "
							+ sdAvailSize
							+ " mb "
							+ mbavalaible
							+ " obbsize "
							+ StaticHelper.GetObbSize()
			);
		}

		if (sdAvailSize != -1) {
			if (mbavalaible < (StaticHelper.GetObbSize() / 1024 / 1024)) {
				if (StaticHelper.DEBUG_OBB)
					System.out.println("FAST OBB not enough space");
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(AssetLoader.getString(AssetLoader.errorTitle, this));

				dialog.setMessage(AssetLoader.getString(AssetLoader.notEnoughSpaceMessage,this));

				dialog.setPositiveButton(AssetLoader.getString(AssetLoader.okButton, this),
						new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = getIntent();

								setResult(Activity.RESULT_CANCELED, intent);
								finish();

							}

						});
				dialog.create();
				alert = dialog.show();

				return;

			}
		}
		if (StaticHelper.DEBUG_OBB)
			System.out.println("FAST OBB there is space");
		downloadObb();
	}
	
	/**
	 * Deletes any same-named file in the public Downloads directory, then, when online, enqueues a
	 * download and opens its progress dialog. recreateDialog checks the network again and finds
	 * the id that downloadNow just stored, so it does not enqueue twice.
	 */
	public void downloadObb(){
		isCheckingPermissions = false;
		StaticHelper.setup(ObbDlActivity.this);
        urlobb = StaticHelper.getUrlObb();

        if(StaticHelper.RENAME_OBB != null ){
        	
        	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/"+ StaticHelper.RENAME_OBB );
    
        	if(file.exists()){
        		file.delete();
        	}
        	
        	
        }else{
        	
            String urlsplit[] = urlobb.split("/");
        	File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/"+ urlsplit[urlsplit.length-1] );
        	
        	if(file.exists()){
        		file.delete();
        	}        		            
        }
        
    	
		// The network check comes after the Downloads cleanup, so that cleanup runs even when
		// offline.
		if(!isOnline()){
			handleError(1);
			return;
		}
				
				try{
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.cancel();
						}
					}
				}catch(Throwable e){
					
				}
				
		
				if (StaticHelper.DEBUG_OBB)
					System.out.println("FAST OBB downloadNow");
				downloadNow();
				
				recreateDialog();
				
				return;
					
	}
	
	/**
	 * Path below API 9. It checks that external storage is writable and has room, then runs
	 * ObbDownloadTask and shows a progress dialog whose Cancel asks for confirmation.
	 */
	public void downloadObbOld() {

		final AlertDialog.Builder dialog;

		if (!isExternalStorageAvailableAndWriteable()) {
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle(AssetLoader.getString(AssetLoader.errorTitle, this));

			dialog.setMessage(AssetLoader.getString(AssetLoader.storageErrorMessage, this));

			dialog.setPositiveButton(AssetLoader.getString(AssetLoader.okButton, this),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = getIntent();

							setResult(Activity.RESULT_CANCELED, intent);
							finish();

						}

					});
			dialog.create();
			alert = dialog.show();
			return;

		} else {
			final StatFs stat = new StatFs(Environment
					.getExternalStorageDirectory().getPath());
			// Example: 100,000 free blocks of 4,096 bytes give 409,600,000 bytes, which is 390.6
			// MB at 1,048,576 bytes per MB.
			double sdAvailSize = (double) stat.getAvailableBlocks()
					* stat.getBlockSize();
			double megasAvailable = sdAvailSize / 1048576;

			if (megasAvailable < (StaticHelper.GetObbSize() / 1024 / 1024)) {

				dialog = new AlertDialog.Builder(this);
				dialog.setTitle(AssetLoader.getString(AssetLoader.errorTitle, this));

				dialog.setMessage(AssetLoader.getString(AssetLoader.notEnoughSpaceMessage,this));

				dialog.setPositiveButton(AssetLoader.getString(AssetLoader.okButton, this),
						new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = getIntent();

								setResult(Activity.RESULT_CANCELED, intent);
								finish();

							}

						});
				dialog.create();
				alert = dialog.show();

				return;
			} else {

				
				// The task starts before the dialog exists. Its progress updates reach the main
				// thread only after this method returns, and by then this.dialog holds the new
				// dialog.
				downloadTask = new ObbDownloadTask();
				 downloadTask.execute();
				
				this.dialog = new ProgressDialog(ObbDlActivity.this);

				this.dialog.setButton(Dialog.BUTTON_NEUTRAL, AssetLoader.getString(AssetLoader.cancelButton, this),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								final AlertDialog.Builder dialog;

								dialog = new AlertDialog.Builder(ObbDlActivity.this);

								dialog.setTitle(AssetLoader.getString(AssetLoader.warningTitle, ObbDlActivity.this));

								dialog.setMessage(AssetLoader.getString(AssetLoader.cancelConfirmMessage, ObbDlActivity.this));

								dialog.setPositiveButton(AssetLoader.getString(AssetLoader.yesButton, ObbDlActivity.this),
										new OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {


												// Disconnecting first cuts off a read blocked in
												// doInBackground; cancel(true) by itself only
												// interrupts the worker thread.
												try {
													if (httpConn != null) {

														httpConn.disconnect();
														httpConn = null;
													}
												} catch (Throwable ex) {
													ex.printStackTrace();
												}


												try{

					// After cancel(true) the task ends through onCancelled, which deletes the
					// partial file and finishes the activity too.
					downloadTask.cancel(true);
					
												}catch(Throwable err){
													err.printStackTrace();
												}
												
												Intent intent = getIntent();

												setResult(Activity.RESULT_CANCELED, intent);
												finish();
												dialog.dismiss();
											}
										});
								dialog.setNegativeButton(AssetLoader.getString(AssetLoader.noButton, ObbDlActivity.this),
										new OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The button already closed the progress dialog, so
												// No shows it again; the task kept downloading
												// meanwhile.
												dialog.dismiss();
												ObbDlActivity.this.dialog.show();
											}
										});
								dialog.create();

								dialog.setCancelable(false);

								alert = dialog.show();

							}
						});

				this.dialog.setCancelable(false);
				this.dialog.setMessage(AssetLoader.getString(AssetLoader.preparingMessage, ObbDlActivity.this));

				this.dialog.show();

			}
		}

	}

    
    /**
     * Streams urlobb into the OBB directory on a worker thread and publishes the running byte
     * count. It returns false when the stream or the output file cannot be used or an unexpected
     * error occurs; read and write errors still return true.
     */
    private class ObbDownloadTask extends AsyncTask<String, Integer, Boolean> {
 
        /**
         * Runs on the main thread with the value given to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }
        
        /**
         * Builds the message from the static contentLength and downloadedBytes rather than the
         * published value, and only while the dialog is showing. Example: 10,485,760 and
         * 104,857,600 bytes give 10.0 and 100.0.
         */
        public void updateProgress(Integer... progress) {

        	if(dialog.isShowing()){

				if (contentLength != -1) {
					dialogText = AssetLoader.getString(AssetLoader.progressWithTotal, ObbDlActivity.this);
					dialogText = dialogText.replace("**VAL**",
							String.format("%.1f",
									downloadedBytes / (1024f * 1024f)));
					dialogText = dialogText.replace(
							"**VAL1**",
							String.format("%.1f", contentLength
									/ (1024f * 1024f)));
				} else {
					dialogText = AssetLoader.getString(AssetLoader.progressNoTotal, ObbDlActivity.this);
					dialogText = dialogText.replace("**VAL**",
							String.format("%.1f", downloadedBytes
									/ (1024f * 1024f)));
				}
        		
				dialog.setMessage(dialogText);
        	}
        	
        }
 
        
        @Override
        protected void onPostExecute(Boolean result) {
        	// true also covers a read or write error in the middle of the stream. The size check
        	// below tells a complete file apart from a partial one.
        	if(result){

				// Cancelling can throw here, so the cancel is tried again through mhandler.
				try {
					dialog.cancel();
				}catch(Throwable ex){
					ex.printStackTrace();
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
							
							try{
								dialog.cancel();
							}catch(Throwable e){
								e.printStackTrace();
							}
							
						}
					});
				}

				StaticHelper.setup(ObbDlActivity.this);

				File file = null;
				if (StaticHelper.RENAME_OBB != null) {
					file = new File(getObbDir(), StaticHelper.RENAME_OBB);
				} else{
					String[] urlsplitted = urlobb.split("/");

					String name = urlsplitted[urlsplitted.length - 1];

					file = new File(getObbDir(), name);
				}
				if (StaticHelper.DEBUG_OBB)
					System.out.println("FAST OBB onPostExecute");
				// An existing file whose length differs from GetObbSize sends the user back to the
				// offer instead of launching.
				if (file.exists()) {
					if (file.length() != StaticHelper.GetObbSize()) {
						creator.show();

						return;
					}
				}

				startGameActivity(false);
				
        	}else{
				// false means the stream or the file could not be opened or an unexpected error
				// occurred. The alert's OK ends the activity with RESULT_CANCELED.
				try{
					dialog.cancel();
					
					AlertDialog.Builder dialog;
					dialog = new AlertDialog.Builder(ObbDlActivity.this);
					dialog.setTitle(AssetLoader.getString(AssetLoader.errorTitle, ObbDlActivity.this));

					dialog.setMessage(AssetLoader.getString(AssetLoader.networkErrorMessage, ObbDlActivity.this));

					dialog.setPositiveButton(AssetLoader.getString(AssetLoader.okButton, ObbDlActivity.this), new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = getIntent();

				    		setResult(Activity.RESULT_CANCELED,intent);
							ObbDlActivity.this.finish();
							
						}
						
					});
					dialog.create();
					alert = dialog.show();
					return;
				}catch(Throwable e){
						mhandler.post(new Runnable() {
							
							@Override
							public void run() {
			
								try{
			
									dialog.cancel();
		
								}catch(Throwable ex){
									
								}
		
							}
						});
				}
        		
        	}

        }
        
        /**
         * Runs instead of onPostExecute after cancel(true). It deletes the partial file by the
         * usual naming rule and ends the activity with RESULT_CANCELED.
         */
        @Override
        protected void onCancelled(Boolean result) {

            StaticHelper.setup(ObbDlActivity.this);
            urlobb = StaticHelper.getUrlObb();

			final File file;

			if (StaticHelper.RENAME_OBB != null) {

				file = new File(getObbDir(), StaticHelper.RENAME_OBB );
            
            } else{
				String[] urlsplitted = urlobb.split("/");
		        
		        String name=urlsplitted[urlsplitted.length-1];	
		        
				file = new File(getObbDir(), name);
        	
            }
        
            if (file.exists()) {
            	file.delete();
            }

		    Intent intent = getIntent();
		    
		    setResult(Activity.RESULT_CANCELED,intent);
		    ObbDlActivity.this.finish();
			
        }
 
        /**
         * Runs on the worker thread. The URL arguments are not used; the stream is opened from
         * urlobb.
         */
        @Override
        protected Boolean doInBackground(String... URL) {
        
            int count;
            
            try { 
            	
				InputStream is = null;

				// Resets the shared counters for this run. contentLength comes from GetObbSize,
				// not from the response headers.
				contentLength = StaticHelper.GetObbSize();
				downloadedBytes = -1024;
				try {
					URL url;

					url = new URL(urlobb);

					httpConn = (HttpURLConnection) url.openConnection();

					is = httpConn.getInputStream();
				} catch (MalformedURLException e) {

					// A malformed URL is only printed. is stays null, so the first read below
					// throws, and the outer catch turns that into false.
					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();
					// After an I/O error with the network known to be down, this thread arranges
					// the dialogs and returns false. With the network seemingly up, is stays null
					// and the run ends like the malformed-URL case.
					if (!isOnline()) {
						try {
							// cancel from this worker thread may throw, so it is tried again
							// through mhandler.
							dialog.cancel();
						} catch (Throwable ex) {
							ex.printStackTrace();
							mhandler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
										dialog.cancel();
									} catch (Throwable ex) {
										ex.printStackTrace();
									}
								}
							});
						}
				
						
						// The error alert is built and shown through mhandler, because dialogs
						// have to be shown from the main thread.
						mhandler.post(new Runnable() {
							
							@Override
							public void run() {
								AlertDialog.Builder dialog;
								dialog = new AlertDialog.Builder(ObbDlActivity.this);
								dialog.setTitle(AssetLoader.getString(AssetLoader.errorTitle, ObbDlActivity.this));

								dialog.setMessage(AssetLoader.getString(AssetLoader.networkErrorMessage, ObbDlActivity.this));

								dialog.setPositiveButton(AssetLoader.getString(AssetLoader.okButton, ObbDlActivity.this), new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = getIntent();

										setResult(Activity.RESULT_CANCELED, intent);
										ObbDlActivity.this.finish();

									}

								});
								dialog.create();
								alert = dialog.show();
							}
						});
						return false;
					}

				}

				OutputStream output = null;
				try {
					// Read bytes to the Buffer until there is nothing more to read(-1).
				
	                StaticHelper.setup(ObbDlActivity.this);

					urlobb = StaticHelper.getUrlObb();	
					
					File file = null;

					if (StaticHelper.RENAME_OBB != null) {
						file = new File(getObbDir(), StaticHelper.RENAME_OBB);
                    } else{
			        	String[] urlsplitted = urlobb.split("/");
		                        
				        String name=urlsplitted[urlsplitted.length-1];
	
			        	file = new File(getObbDir(), name);
                		
                    }
					// FileOutputStream truncates an existing file, so every run writes the file
					// from byte zero.
					output = new FileOutputStream(file);

				 
					byte data[] = new byte[4096];
					int updateCount = 0;
					int updateEvery = 0;
					if (contentLength != -1) {
						// Publishes about every 0.1 % of the expected size. Example: contentLength
						// 200,000,000 gives updateEvery 200,000, so progress goes out after more
						// than 200,000 new bytes. With -1, updateEvery stays 0 and every non-empty
						// read publishes.
						updateEvery = (int) (contentLength / 1000);
					}
					while ((count = is.read(data)) != -1) {
	
						output.write(data, 0, count);      
	
						downloadedBytes += count;
						updateCount += count;
						if (updateCount > updateEvery) {
							publishProgress(downloadedBytes);
							updateCount = 0;
						}
	
	
					}
					is.close();
					output.flush();   
				    
				    //Close the output stream
				    output.close();
				    
				} catch (FileNotFoundException e) {

					e.printStackTrace();
					// no file to check: the game must not start without its data
					return false;

				} catch (IOException e) {

					e.printStackTrace();

				} finally {
					// Closing in finally covers the normal end, the FileNotFoundException return
					// and read or write errors alike, and the connection is released each time.
					try {
						if (output != null) output.close();
						if (is != null) is.close();
						if (httpConn != null) httpConn.disconnect();
					} catch (Throwable e) {
					}
				}

                // Read and write errors leave a partial file and still return true. The size check
                // in onPostExecute is what sends that case back to creator.show().
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
 
            return false;
        }
 
    }

}
