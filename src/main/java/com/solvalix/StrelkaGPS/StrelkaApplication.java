/*
 * Keeps the process-wide application context in a static field set in onCreate, and every static
 * helper here reads it, so they work only after the Application has been created. The helpers show
 * permission toasts and dialogs chosen by request id, check network connectivity, and return
 * app-specific external folders under a strelka directory, creating them on demand. onCreate also
 * installs an uncaught exception handler that logs every crash. On API 26 and later it registers
 * ExtCommands at runtime for system and app broadcasts.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

public class StrelkaApplication extends Application{
	
	/**
	 * The platform handler is captured before the replacement is installed, so the replacement can
	 * still delegate to it.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static Context appContext;
	
	public static Context getAppContext(){ return appContext;}

    // 7770/7771: GPS permission requests, 7775: AW permission request
    static void showPermissionToast(int id){
    	// Both stay zero for any id other than 7770, 7771 or 7775, so callers must pass one of
    	// those for the toast to get its strings.
    	int ti=0;
    	int su=0;
    	
		if((id==7771)||(id==7770)){
			ti=R.string.perm_GPSTitle;
			su=R.string.perm_GPSSummaryToast;
			}else
			if(id==7775){
				ti=R.string.perm_AWTitle;
				su=R.string.perm_AWSummary;
			}
    	
		AppLogger.showToast(appContext, R.drawable.erricon, appContext.getString(ti), appContext.getString(su), Toast.LENGTH_LONG);
	}
    
	
    /**
     * Uses the same id mapping as showPermissionToast, plus an icon; the activity hosts the dialog
     * and starts the follow-up intents.
     */
    static void showPermissionDialog(Activity act, int id){
    	int ti=0;
    	int su=0;
    	int tk=0;
    	
		if((id==7771)||(id==7770)){
			ti=R.string.perm_GPSTitle;
			su=R.string.perm_GPSSummary;
			tk=R.drawable.gpsred;
			}else
			if(id==7775){
				ti=R.string.perm_AWTitle;
				su=R.string.perm_AWSummary;
				tk=R.drawable.winred;
					}
    	
    	final int actId=id;
    	final Activity actAct=act;
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
    	builder.setTitle(ti);
    	builder.setMessage(su);
    	builder.setIcon(tk);
    	builder.setPositiveButton(R.string.st_Understand, new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int id){
    			dialog.dismiss();
    			
    			// Only the GPS ids open this app's settings page, with the id as request code, so
    			// the calling activity's onActivityResult receives 7770 or 7771. For 7775 the
    			// button only dismisses the dialog.
    			if((actId==7771)||(actId==7770)){
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					        Uri.parse("package:" + actAct.getPackageName()));
					actAct.startActivityForResult(intent, actId); 
    			}
    		}
    	});
    	
    	builder.setNegativeButton(R.string.st_MoreInfo, new DialogInterface.OnClickListener(){
    		// Opens an information page in a browser, whatever the id.
    		public void onClick(DialogInterface dialog, int id){
    			Intent moreInfo=new Intent(Intent.ACTION_VIEW, Uri.parse("http://maker.example/a116.htm"));    				
    					actAct.startActivity(moreInfo);    	
				}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();

    }
	
	
    public static boolean isNetworkAvailable(boolean informIfNot) {
        ConnectivityManager connectivityManager 
        = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available and returns true.
        if((activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting())) return true;

        // The toast appears only for callers that ask for it; the result is false either way.
        if(informIfNot){
	        AppLogger.showToast(appContext, R.drawable.erricon,
	        		appContext.getString(R.string.st_Error),
	        		appContext.getString(R.string.st_NoConnectionError),
	        		Toast.LENGTH_LONG);
        }
        
		return false;
	}
	

    public static File getVoicesDir(){
		
    	// Returns null when external storage is not mounted for reading and writing, so callers
    	// must check.
    	File newdir=null;

    	
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)){ //читать и писать 
 		
    		// The path is the app's external files directory plus strelka/voices; mkdirs also
    		// creates the strelka folder when needed.
    		newdir = new File(appContext.getExternalFilesDir(null), File.separatorChar + "strelka" + File.separatorChar + "voices");
    		
    		if(!newdir.exists()){ newdir.mkdirs(); }
    	
		}
    	return newdir;
    }
        
    
    public static File getUserVoicesDir(){
		
    	File newdir=null;

    	
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)){ //читать и писать 
  		
    		// Same rules as getVoicesDir, with the folder uservoices.
    		newdir = new File(appContext.getExternalFilesDir(null), File.separatorChar + "strelka" + File.separatorChar + "uservoices");
    		
    		if(!newdir.exists()){ newdir.mkdirs(); }
    	
		}
    	return newdir;
    }
    
    public static File getLogDir(){
		
    	File newdir=null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)){ //читать и писать 
							 		
    		// Same rules, with the folder log.
    		newdir = new File(appContext.getExternalFilesDir(null), File.separatorChar + "strelka" + File.separatorChar + "log");
    		
    		if(!newdir.exists()){ newdir.mkdirs(); }
    	
		}
    	return newdir;
    }
    
    
    public static File getGpxDir(){
		
    	File newdir=null;

    	
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)){ //читать и писать 
			
    
    		// Same rules, with the folder gpx.
    		newdir = new File(appContext.getExternalFilesDir(null), File.separatorChar + "strelka" + File.separatorChar + "gpx");
    		
    		if(!newdir.exists()){ newdir.mkdirs(); }
    	
		}
    	return newdir;
    }
    
	
    
	@Override
	public void onCreate() {
		
			// Set first so that the static helpers and the crash handler below can use it.
			appContext=getApplicationContext(); 
		
			
	          // save reference to default exception handler
	          defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	 
	          Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
	         
	            @Override
	            public void uncaughtException(Thread thread, Throwable ex) {
	            	
					// Every uncaught exception is logged. The platform's handler runs in debug mode,
					// and always for the main thread, whose dead looper would leave the app frozen.
					AppLogger.logException(ex);
	              // call original handler, if present and debug or the main thread died
	              if (defaultHandler != null && (AppLogger.debugEnabled || thread == Looper.getMainLooper().getThread())) {
	                defaultHandler.uncaughtException(thread, ex);
	              }
	            }
	          });
	                	 
			
			
			// From API 26, receivers declared in the manifest no longer get most implicit
			// broadcasts, so these actions are registered at runtime. Using the application
			// context means the receiver lasts as long as the process.
			if(Build.VERSION.SDK_INT>=26){
		        IntentFilter theFilter = new IntentFilter();
		        
		        theFilter.addAction(ExtCommands.actionStartService);
		        theFilter.addAction(ExtCommands.actionStopService);

		        theFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		        theFilter.addAction(Intent.ACTION_DOCK_EVENT);
		        theFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		        theFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		        theFilter.addAction(Intent.ACTION_USER_PRESENT);
		        theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		        theFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		        theFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
		        theFilter.addAction("com.htc.intent.action.QUICKBOOT_POWERON");
		        theFilter.addAction("android.location.PROVIDERS_CHANGED");
		        theFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		        theFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		        theFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		        theFilter.addAction(ExtCommands.actionLoadDb);
			
		 appContext.registerReceiver(new ExtCommands(),theFilter);
			}
		
		super.onCreate();
	}


	@Override
	public void onTerminate() {
		// onTerminate runs only in emulated processes, never on real devices, so this log appears
		// only there.
		AppLogger.logDebug("onTerminate");
	     super.onTerminate();
	    }
}
