/*
 * Scheduled background job that downloads database updates. Static helpers schedule, cancel or
 * look up the job under the fixed jobId, and read preferences to decide whether to schedule at all
 * and on which network type. onStartJob reschedules with a delay if a load or GPSService is
 * running, or if there is no connected network or stored account. Otherwise it binds an
 * ExternalServiceConnector, whose onResult callback builds the request and runs syncDatabase on a
 * new thread. syncDatabase reports back through jobFinished, and onDestroy or onStopJob set the
 * running DbSyncClient's cancelled flag.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

//scheduled job that loads database updates when a network is available
@TargetApi(21)
public class AutoDBJobService extends JobService implements ProgressListener, ResultListener {
	
	ExternalServiceConnector dbTask;
	DbSyncClient dbSync;
	String requestParams;
	/**
	 * Shared by scheduleJob, cancelJob and isJobScheduled; scheduling again with the same id
	 * replaces the pending job.
	 */
	static int jobId=1573;
	/**
	 * Kept from onStartJob so that syncDatabase, running on another thread, can pass it to
	 * jobFinished.
	 */
	JobParameters jobParams;
	
    /**
     * Cancels the pending job and stops the service; a failed cancel is only logged.
     */
    static void cancelJob() {
        //get a handle to the JobScheduler (available from API level 21)
        JobScheduler tm = (JobScheduler) StrelkaApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            tm.cancel(AutoDBJobService.jobId);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        StrelkaApplication.getAppContext().stopService(new Intent(StrelkaApplication.getAppContext(), AutoDBJobService.class));
    }
    
    /**
     * Reads two 0 or 1 int preferences. If autostartDBLoad is not 1, or reading fails, the job is
     * cancelled instead of scheduled.
     */
    static void scheduleJob(boolean withDelay) {
        //builder for the job with our jobId and the component name of this JobService class
        ComponentName serviceName=new ComponentName(StrelkaApplication.getAppContext(),
                AutoDBJobService.class);
        JobInfo.Builder b=new JobInfo.Builder(AutoDBJobService.jobId, serviceName);
        boolean onlyWifi=false;
        boolean loadDb=false;
        try {
        SharedPreferences prefs = PreferenceManager
        		.getDefaultSharedPreferences(StrelkaApplication.getAppContext());
        onlyWifi=(prefs.getInt("autostartDBonlyWIFI",0)==1);
        loadDb=(prefs.getInt("autostartDBLoad",0)==1);
        } catch (Exception e) {AppLogger.logError(e,
        		1010,3000);}
        if (loadDb) {
            //By default the jobscheduler is set to run on any available Wi-fi or mobile network.
            //setting .setRequiredNetworkType(NETWORK_TYPE_UNMETERED) to only use a Wi-fi network.
	        b.setRequiredNetworkType(onlyWifi?
	                JobInfo.NETWORK_TYPE_UNMETERED:JobInfo.NETWORK_TYPE_ANY);
	        //minimum delay before the job is executed
	        if (withDelay) {
	            b.setMinimumLatency(ExtCommands.dbLoadIntervalDefault);
	        } else {
		        b.setMinimumLatency(ExtCommands.maxDbLoadDelay);
	        }
	        //This line sets the initial back off when a job failure occurs.
	        b.setBackoffCriteria(ExtCommands.dbLoadInterval, 
	                JobInfo.BACKOFF_POLICY_LINEAR);
	        try {
	            // In its own try block, so a failure here is logged and scheduling still goes
	            // ahead, just without persistence across reboots.
	            b.setPersisted(true);
	        } catch (Exception e) {
	            AppLogger.logException(e);
	        }
	        // Schedule the jobService
	        JobScheduler itm=(JobScheduler) StrelkaApplication.getAppContext()
	                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
	        if (itm!=null) {
	            try {
	                itm.schedule(b.build());
	            } catch (Exception e) {
	                AppLogger.logException(e);
	            }
	        }
        } else {
            cancelJob();
        }
    }
    
    static boolean isJobScheduled() {
        JobScheduler itm=(JobScheduler) StrelkaApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    boolean result = false;
        if (itm!=null) {
            try {
                // Scans the pending jobs for jobId; any failure yields false.
                for (JobInfo info : itm.getAllPendingJobs()) {
                    if (info.getId() == AutoDBJobService.jobId) {
                        result = true;
                        break;
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        return result;
    }
    
	@Override
	public void setItemCount(int totalAmount) {
		//dummy
	}

	@Override
	public void reportProgress(int curAmount, int totalAmount,
			int percentsDone) {
		//dummy
	}

	@Override
	public void onResult(int bdchecksum, String bdregn, String bdregk) {
		// Parameters are built only when both bdregn and bdregk are longer than one character;
		// otherwise an empty string is sent.
		requestParams="";
		if (bdregk!=null && bdregk.length()>1
				&& 	bdregn!=null && bdregn.length()>1)
			requestParams="n=" + bdchecksum + "&&r=" + bdregn + "&&k=" + bdregk;
		// The sync runs off the callback thread, and the connector is released right after the
		// thread starts.
		new Thread (new Runnable() {
				public void run() {syncDatabase();}
			}).start();
		if (dbTask!=null) dbTask.release();
		dbTask=null;
	}

	@Override
	public void reportError(String error) {
		//dummy
	}

	@Override
	public void reportInfo(String info) {
		//dummy
	}
	
	protected void syncDatabase() {
		DbSyncClient sync=new DbSyncClient(this, this);
		dbSync=sync;
		String response="-";
		// Repeats while dbSync is still set (onDestroy clears it), the last response was non-empty
		// and the attempt count is below mirrorCount. An empty server response falls back to
		// loadDatabase.
		while (dbSync!=null && response.length() > 0 && 
				sync.attemptCount < DbSyncClient.mirrorCount) {
			response=sync.requestFromServer(requestParams, "getdb");
			if (response == null || response.length() == 0) 
					response = sync.loadDatabase();
		}
		// A non-empty final response asks the scheduler to reschedule the job.
		jobFinished(jobParams, response.length() > 0);
	}
	 
    @Override
    public void onDestroy() {
    	if (dbSync!=null)
    		dbSync.cancelled=true;
    	dbSync=null;
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams=params;
    	// Returning false tells the scheduler that no work is running; a new delayed job is
    	// scheduled first so that a later attempt follows.
    	if (DbsLoadTask.running || GPSService.running) {
            scheduleJob(true);
    	    return false;
    	}
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(
	    		Context.CONNECTIVITY_SERVICE);
	    SettingsStore settings=new SettingsStore(this, 
	    		this.getPackageName());
	    String googleAccount=settings.fetchGoogleAccount();
		NetworkInfo netInfo = null;
	    if (cm!=null) netInfo = cm.getActiveNetworkInfo();
	    if (cm==null || netInfo == null || !netInfo.isConnected() 
	    		||	googleAccount==null
	    		|| googleAccount.length() <= 0) {
            scheduleJob(true);
	    	return false;
	    }
        boolean started=true;
		//start database update
        try {
        	// Any earlier connector is released before a new one is bound; results arrive through
        	// onResult.
        	if (dbTask!=null)
            	dbTask.release();
        	dbTask=null;
    		// Create new ExternalServiceConnector
    		dbTask = new ExternalServiceConnector(this, this);
    		dbTask.bind();
        } catch (Exception e) {
    		// If binding fails, the sync runs on its own thread with the current
    		// requestParams.
    		new Thread (new Runnable() {
    				public void run() {syncDatabase();}
    			}).start();
         	started=true;
    	}
         return started;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
    	// While a sync is running it is flagged cancelled and false is returned, so no retry is
    	// requested. Without a sync, returning true asks for a reschedule.
    	if (dbSync!=null) {
    		dbSync.cancelled=true;
    		return false;
    	}
        return true;
    }
}
