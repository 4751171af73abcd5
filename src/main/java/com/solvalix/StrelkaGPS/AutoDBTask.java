/*
 * Background service that downloads a database when started and shows its progress in
 * notifications. onStartCommand refuses to start while another load or the GPS service runs, or
 * when no account is stored or the network is down. Otherwise it takes a wake lock, arms a
 * 90-second alarm that sends this service a kill intent, and binds ExternalServiceConnector. The
 * connector's onResult builds the request parameters and runs loadDatabase on a worker thread. The
 * worker feeds DbSyncClient progress into notification 1097 and errors or info into 1098. The
 * static isRunning flag and the volatile stopRequested and loading flags are shared between the
 * main thread and the worker.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class AutoDBTask extends Service implements ProgressListener, ResultListener{

	/**
	 * Connector bound in onStartCommand; it is released and cleared in onResult, on rebinding and
	 * in onDestroy.
	 */
	ExternalServiceConnector syncTask;
	DbSyncClient dbLoader;
	NotificationManager notificationManager;
	boolean pending = false;
    /**
     * Total item count reported by DbSyncClient through setItemCount; showLoadStatus uses it as
     * the denominator in its count messages.
     */
    int loadedCount = 0;
    int loadMode;
    
    /**
     * Set on the main thread by a kill intent or a refused start; the worker reads it before and
     * after loading.
     */
    volatile boolean stopRequested = false;
    volatile boolean loading = false;
    
	String requestParams;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	String title;
	

	/**
	 * Static, so the guard also covers new service instances while a detached worker is still
	 * loading.
	 */
	static boolean isRunning = false;
	
	/**
	 * Runs on a worker thread, never the main thread. A stop request that arrived before the
	 * thread started ends it without any network call.
	 */
	protected void loadDatabase(){
		if (stopRequested){
			stopSelf();
			return;
		}
		loading = true;
		showLoadStatus(0, 0, 0);
		dbLoader = new DbSyncClient(this, this);
		// With an error message the loader's loadDatabase step is skipped, but the progress
		// notification is still cleared and the service still stopped.
		String errorMessage = dbLoader.requestFromServer(requestParams, "getdb");
		if (errorMessage != null && errorMessage.length() > 0){
			
		}
		else {
			dbLoader.loadDatabase();
		}
		if (notificationManager != null)
			notificationManager.cancel(1097);
		loading = false;
		// After a kill, onDestroy saw loading as true and left isRunning set, so the worker clears
		// it here.
		if (stopRequested)
			isRunning = false;
		stopSelf();
	}

	@Override
	public void setItemCount(int itemCount) {
		this.loadedCount = itemCount;
		
	}

	@Override
	public void reportProgress(int statusCode, int type, int info) {
		showLoadStatus(statusCode, type, info );
	}

	 
	@Override
	public void onResult(int status, String googleAccount, String handshake) {
		requestParams = "";
		// Both values must be at least two characters, or the request goes out with empty
		// parameters. Example: status 3, account "acct", handshake "hs" gives "n=3&&r=acct&&k=hs".
		if (googleAccount != null && googleAccount.length() > 1 && handshake != null && handshake.length() > 1){
			requestParams = "n=" + status + "&&r=" + googleAccount + "&&k=" + handshake;
		}
    	Thread t = new Thread(new Runnable(){public void run(){loadDatabase();}});
    	t.start();

    	// The connector is only needed to obtain the handshake, so it is released once the worker
    	// has been started.
    	if(syncTask != null)
    		syncTask.release();
    	syncTask = null;
		
	}

	@Override
	public void reportError(String errorMessage) {
		showNotification(errorMessage, 1098);
	}
	
	/**
	 * Builds one notification on channel "1097" for both ids. Id 1097 is the persistent progress
	 * entry, and id 1098 is a separate message entry that auto-cancels.
	 */
	public void showNotification(String message, int id){
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1097")
			.setContentTitle(getString(R.string.maintitle))	
			.setContentText(message)
			.setSmallIcon(R.drawable.autodbload)
			.setAutoCancel(false)
			.setTicker(getString(R.string.maintitle)+": "+title)
			.setSubText(title)
			.setOngoing(true)
			.setWhen(System.currentTimeMillis());
			Intent emptyIntent;
			emptyIntent = new Intent(this, MainActivity.class);
			// Two fixed messages open their own activities instead of MainActivity, and the
			// message also travels as the "toastMessage" extra.
			if(message != null){
				if(message.equals("Доступна новая версия программы")){
					emptyIntent = new Intent(this, NewVersionActivity.class);
				}
				if(message.equals("Необходимо вручную загрузить базу")){
					emptyIntent = new Intent(this, DBActivity.class);
				}
				emptyIntent.putExtra("toastMessage", message);
				emptyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				if(id == 1098){
					builder.setContentTitle(message);
					builder.setTicker(message);
					builder.setSubText("");
					
					Calendar rightNow = Calendar.getInstance();
					int hour = rightNow.get(Calendar.HOUR_OF_DAY);
					// play the sound only during daytime hours
					if(hour > 8?hour < 23 : false){
						builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
					}
				}
			}
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			if(id == 1097){
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			if(id == 1098){
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so the
			// latest message decides the target activity.
			notification.contentIntent = PendingIntent.getActivity(this, 0, emptyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			if(notificationManager != null && notification != null)
				notificationManager.notify(id, notification);
		} catch (Exception e) {
			AppLogger.logError(e, 1008, 1001);			
		} 

	}
	/**
	 * Type 0 maps stage codes to fixed strings, type 1 formats a byte count and type 2 formats an
	 * item counter. Any other type posts an empty message.
	 */
	void showLoadStatus(int status, int type, int info){
		String progressString="";

		if(type == 0){
			switch (status) {
				case 0:
					progressString = getString(R.string.db_LoadStatus0);
					break;
				case 1:
					progressString = getString(R.string.db_LoadStatus1);
					// Status 1 is refined by info; any info other than 20, 30, 40 or 50 keeps the
					// generic status-1 text.
					if (info == 20){
						progressString = getString(R.string.db_LoadStatus20);
					}
					if (info == 30){
						progressString = getString(R.string.db_LoadStatus30);
					}
					if (info == 40){
						progressString = getString(R.string.db_LoadStatus40);
					}
					if (info == 50){
						progressString = getString(R.string.db_LoadStatus50);
					}
					break;
				case 2:
					progressString = getString(R.string.db_LoadStatus2);
					break;
				default:
						// For example, status 120 with loadedCount 500 fills the formatted string
						// with 120 and 500; a zero count or non-positive status uses the fixed
						// text.
						if(loadedCount > 0 && status > 0){
							progressString = String.format(getString(R.string.db_autoLoadStatusN), status, loadedCount);
						}
						else{
							progressString = getString(R.string.db_autoLoadStatusN0);
						}
					break;
			}
		}
		else if(type == 1){
			progressString = String.format(getString(R.string.db_LoadBytes), status);
		}
		else if(type == 2){
			if(loadMode == 1){
				getString(R.string.st_Process);
			}
			
			// Info 2 selects the "U" string variants, each with or without the loadedCount total.
			if(info == 2){
				if(loadedCount > 0){
					progressString = String.format(getString(R.string.db_LoadStatusNUc), status,loadedCount);
				} else {
					progressString = String.format(getString(R.string.db_LoadStatusNU), status);
				}			
			}else{
				if(loadedCount > 0){
					progressString = String.format(getString(R.string.db_LoadStatusNc), status, loadedCount);
				}else{
					progressString = String.format(getString(R.string.db_LoadStatusN), status);
				}				
			}
		}
		showNotification(progressString, 1097);
			
	}
	@Override
	public void reportInfo(String message) {
		showNotification(message, 1098);
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		 super.onCreate();
		 title = getString(R.string.db_autoLoadTitle);
		 if (title == null)
			 title = "";
		
		 notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 // Channels exist only from API 26. IMPORTANCE_LOW lets the progress updates appear
		 // without sound, unless setSound is applied.
		 if (Build.VERSION.SDK_INT >= 26 && notificationManager != null)
			 notificationManager.createNotificationChannel(new NotificationChannel("1097", title, NotificationManager.IMPORTANCE_LOW));
		
	}

	@Override
	public void onDestroy() {
		Intent msgIntent = new Intent(this, AutoDBTask.class);
		msgIntent.putExtra("Strelka_killAutoDBLoad", 1);

		// This intent matches the one armed in onStartCommand (same component, request code 0), so
		// cancel removes the pending 90-second kill alarm.
		PendingIntent pendingIntent = PendingIntent.getService( this, 0, msgIntent , 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		if(wakeLock != null)
			wakeLock.release();
		if (syncTask != null)
			syncTask.release();
		syncTask = null;
		if(notificationManager != null)
	   		notificationManager.cancel(1097);
		// Clears the guard so the next start command can begin a load, unless the worker is still
		// loading; then the worker clears it when it finishes.
		if (!loading)
			isRunning = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService on O+, so it must enter the foreground at once
		if (Build.VERSION.SDK_INT >= 26)
			startForeground(1097, new NotificationCompat.Builder(this, "1097").setSmallIcon(R.drawable.autodbload).setContentTitle(title).build());
		
		// A null intent (a sticky restart) is treated like a normal start. Only the kill extra
		// skips straight to the stop at the end.
		if (intent == null?true:!intent.hasExtra("Strelka_killAutoDBLoad")){
			// A refused start returns without stopSelf, leaving the running load in place.
			if (isRunning || DbsLoadTask.running || GPSService.running)
				return START_NOT_STICKY;
			
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	String googleAccount = (new SettingsStore(this, getPackageName())).fetchGoogleAccount();
	    	boolean nullAccount = (googleAccount == null ? true: (googleAccount.length() > 0? false : true) );
			// With no stored account, the user is told to load manually and the code falls through
			// to the stop below.
			if(nullAccount){
				showNotification("Необходимо вручную загрузить базу", 1098);
			}
			
	    	NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo(): null;
	    	// without network info the connection is not checked
	    	boolean isConnected = (cm != null && activeNetwork != null) ? activeNetwork.isConnected() : true;
	    	if(!nullAccount && isConnected){
	        	try {
	    			// Set before binding so a second start command during the bind is rejected.
	    			// onDestroy clears it, or the worker when the load outlives the service.
	    			isRunning = true;
	        		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	        		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
	        		wakeLock.acquire();

	        		// alarm that stops the load after 90 seconds
	        	   	Intent msgIntent = new Intent(this, AutoDBTask.class);
	        	   	msgIntent.putExtra("Strelka_killAutoDBLoad", 1);
	        		
	        		PendingIntent pendingIntent = PendingIntent.getService( this, 0, msgIntent , 0);
	        		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        		// Cancelling first replaces any alarm left by an earlier start, so only one
	        		// kill is pending.
	        		alarmManager.cancel(pendingIntent);
	        		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (90*1000), pendingIntent);
	           		if(syncTask != null)
	        			syncTask.release();
	        		syncTask = null;
					syncTask = new ExternalServiceConnector(this, this);
					syncTask.bind();
			       	// START_STICKY lets the system restart the service with a null intent, which
			       	// the check above treats as a new start.
			       	return START_STICKY;
	        	}
	        	catch(Exception e){
	        		// setup failed, so load at once on a worker thread; onResult has not run, so requestParams is not
	        		// set.
	        		new Thread(new Runnable(){public void run(){loadDatabase();}}).start();
	        		return START_NOT_STICKY;
	        	}
	    	}
		}
		// Reached on a kill intent, a missing account or no connection. A worker already loading
		// finishes its load and then sees this flag.
		stopRequested = true;
		stopSelf();
		return START_NOT_STICKY;
	}

}
