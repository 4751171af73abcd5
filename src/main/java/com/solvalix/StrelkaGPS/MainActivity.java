/*
 * The main screen switches one container between two views: a status menu with registration,
 * version and radar database details, and a live panel shown while GPSService runs. Starting
 * tracking launches the service, swaps in the panel and binds to it. Updates then arrive as local
 * broadcasts with action "1" and are handed to the panel. Binding follows visibility: onResume
 * reconnects when the service is running, and onPause unbinds and releases the screen wake lock.
 * On a lit screen in status mode, onResume also runs checkDatabase, which may offer a database
 * load or show version notes.
 */
package com.solvalix.StrelkaGPS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Calendar;

@SuppressWarnings("all")
public class MainActivity extends com.solvalix.StrelkaGPS.MainActivity2 {

	TextView infoTextView = null;
	boolean booted = false;
	/**
	 * oldVersion is the last version code whose new-version note was shown; checkDatabase reloads
	 * it from preferences before comparing it with versionCode.
	 */
	int oldVersion = 0, versionCode = 0;
	/**
	 * -1 means not counted yet or counting failed. updateInfoText resets it before counting, and
	 * checkDatabase recounts whenever it is zero or below.
	 */
	int dbObjectCount = -1;
	FrameLayout container;
	PowerManager.WakeLock wakeLock;
	String versionName;
	/**
	 * When set, the next onResume on a lit screen calls startTracking(0) once, clears the flag and
	 * skips the rest of the resume path.
	 */
	boolean pendingStart=false;
	/**
	 * These three flags are reloaded from preferences on each onResume; the defaults there are on,
	 * on and off.
	 */
	boolean animateStart = true;
	boolean hideStart = true;
	boolean skipCheckOnStart = false;
	int counter=0;
	Handler handler = new Handler();
	int requestCode=83461;
	InfoPanel gpsScreen = null;
	MainMenu statusScreen = null;
	GPSService service = null;
	ServiceConnection serviceConnection;
	/**
	 * bound is set when bindService is called, before onServiceConnected runs, so repeated
	 * connectService calls bind only once.
	 */
	boolean bound = false;
	/**
	 * True while the database prompt is open or about to be shown; it stops checkDatabase from
	 * stacking prompts and suppresses the new-version note.
	 */
	boolean reloadPending = false;
	/**
	 * Static, so other code can read it without an instance; true between onResume and onPause,
	 * and startTracking clears it early when hideStart is on.
	 */
	static boolean resumed;
	/**
	 * Drops the status menu, empties the container and builds a fresh panel for the current
	 * orientation before taking the wake lock.
	 */
	private void startGpsMode(){
		statusScreen = null;
		if(container != null)
			container.removeAllViews();
		gpsScreen = new InfoPanel(this);
		if(gpsScreen != null){
			Configuration config = this.getResources().getConfiguration();
			gpsScreen.inflateLayout(config);
			gpsScreen.setStopText(R.string.mr_Stop);
			gpsScreen.clearViews();
		}
		// Keep device awake while active
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The screen stays bright while the panel is shown. The lock is released in
		// startStatusMode and onPause; a lock still held from an earlier call is released first.
		if( wakeLock != null)
			wakeLock.release();
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Strelka");
		wakeLock.acquire();
	}
	/**
	 * Reverses startGpsMode: releases the wake lock, drops the panel, builds a new status menu and
	 * fills its info line.
	 */
	private void startStatusMode(){
		if( wakeLock != null)
			wakeLock.release();
		wakeLock = null;
		if(gpsScreen != null)
			gpsScreen.clearViews();
		gpsScreen = null;
		if(container != null)
			container.removeAllViews();
		statusScreen = new MainMenu(this);
		if(statusScreen != null){
			statusScreen.applyOrientation(this.getResources().getConfiguration());
		}
		updateInfoText();
	}
	/**
	 * On connect it takes the service from the local binder, then asks the controller to refresh
	 * and pushes state so the panel shows current data at once. A lost connection falls back to
	 * the status view.
	 */
	private class GpsConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			service = ((GPSService.LocalBinder)localBinder).getService();
			bound=true;
			if(service != null && service.controller != null)
				service.controller.refreshState(2);
			if(service != null)
				service.pushStateToController();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
			bound = false;
			startStatusMode();
		}
	}
	/**
	 * Binds with flags 0, so it never creates the service and only attaches to one that is already
	 * started. It is synchronized with disconnectService so bound and the receiver registration
	 * change together.
	 */
	synchronized private void connectService(){
		if(bound==false){
			Intent intent = new Intent(this, GPSService.class);
			serviceConnection = new GpsConnection();
			bindService(intent, serviceConnection, 0);
			bound = true;
			if(gpsScreen != null)
				gpsScreen.clearViews();
			LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
					new IntentFilter("1"));
		}
	}
	/**
	 * The receiver is unregistered first so no broadcast reaches the panel during teardown; the
	 * controller is told and state pushed before unbinding. The fields are reset even when nothing
	 * was bound.
	 */
	synchronized private void disconnectService(){
		if(bound){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
			if(service != null && service.controller != null)
				service.controller.updateNotifier(2);
			if(service != null)
				service.pushStateToController();
			unbindService(serviceConnection);
		}
		bound = false;
		service = null;
	}
	/**
	 * Forwards each local broadcast to the panel if one exists; any exception is swallowed so a
	 * bad message cannot crash the activity.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent message) {

			try {
				if (gpsScreen != null)
					gpsScreen.handleIntent(message);
			} catch (Exception ex) { }
		}
	};
	/**
	 * Does anything only on API 26 and up, and only when the service is not already running: it
	 * starts the service in the foreground and closes this activity one second later through
	 * finishRunnable.
	 */
	private Runnable startServiceRunnable = new Runnable() {
	public void run() {

		try {

			if (!GPSService.running) {

				if (Build.VERSION.SDK_INT >= 26){
					Intent intent = new Intent(MainActivity.this, GPSService.class);
					startForegroundService(intent);
					Handler han = new Handler();
					han.postDelayed(finishRunnable, 1000);

				}

			}

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		}
	};

	private Runnable finishRunnable = new Runnable() {
	public void run() {

		try {

			finish();

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		}
	};
    /**
     * Returns true only when location, phone state and storage are all granted. Otherwise it
     * returns false and either asks the system directly or, when requestCode is 7771 or any of the
     * three needs a rationale, shows the app's own dialog. For example, after one denial of
     * location the rationale check is true, so the dialog path runs.
     */
    public boolean checkPermissions( int requestCode ){
		boolean checkLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;

		boolean checkPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;

		boolean checkStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		if ( checkLocationPermission && checkPhoneStatePermission && checkStoragePermission )
			return true;
		if ( requestCode != 7771 && !ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION ) &&
				!ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_PHONE_STATE ) &&
				!ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
			StrelkaApplication.showPermissionDialog(this,requestCode);
		return false;
	}

    /**
     * testMode is stored in the static field before start and sent as an extra only when above
     * zero. The service is started before binding because connectService uses flags 0 and would
     * not create it.
     */
    public void startTracking(int testMode){
		GPSService.testMode = testMode;
		Intent startServiceIntent = new Intent(MainActivity.this, GPSService.class);
		if(testMode > 0)
			startServiceIntent.putExtra("testMode", testMode);
		if( hideStart ){
			resumed = false;
		}

		if(Build.VERSION.SDK_INT >= 26)
			startForegroundService(startServiceIntent);
		else
			startService(startServiceIntent);
		MainActivity.this.startGpsMode();
		connectService();
	}

	/**
	 * An intent with "bs" switches to the panel and binds; one with "us" unbinds and shows the
	 * status menu. If both are present both blocks run, ending in status mode.
	 */
	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		if(intent != null && intent.hasExtra("bs")){
			connectService();
			startGpsMode();
		}
		if(intent != null && intent.hasExtra("us")){
			disconnectService();
			startStatusMode();
		}
	}

	/**
	 * Unbinds before stopService, since Android keeps a started service alive while a client is
	 * still bound.
	 */
	public void stopTracking() {
		disconnectService();
		MainActivity.this.stopService(new Intent(MainActivity.this, GPSService.class));
		MainActivity.this.startStatusMode();
	}

	@Override
	public void onStopButtonClick() {
		stopTracking();
	}
	@Override public void onPanelRefresh() {}
	@Override public void onPanelStop() {}
	@Override public void onAlertIconClick() {
		if(service != null)
			service.ignoreCurrentCamera();
	}
	@Override public void onRayIconClick() {
		if(service != null)
			service.toggleRayMode();
	}
	@Override public void onAudioIconClick() {
		if(service != null)
			service.toggleSound();
	}

	@SuppressLint("NewApi")
    void updateInfoText() {
		versionName = "";
		Context ctx = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int inactiveColor = Color.parseColor(prefs.getString("colorMainIcon", MainMenu.defaultIconColor));
		boolean autostart = prefs.getInt("autostartDBLoad", 0) == 1;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(getString(R.string.st_Copyright) + " " + getString(R.string.app_name) + " - ");
		SettingsStore SMS = new SettingsStore(this, getPackageName());
		SpannableString regText;
		String tmpRegText = null;
		String[] SMSData = null;
		SMSData = SMS.loadConfig();
		// The config is accepted only when its first entry equals the five characters at indices 4
		// to 8 of the package name and its second entry is "StrelkaGPS".
		if (SMSData != null
				&& SMSData[0].equals(getPackageName().substring(4, 9))
				&& SMSData[1].equals("StrelkaGPS")) {
				tmpRegText = getString(R.string.stReg);
			// Entry 21 is optional; a missing, null or non-numeric value leaves the registration
			// text unchanged.
			if(SMSData.length > 21){
				if(SMSData[21] != null){
					try
					{
						int reg = Integer.parseInt(SMSData[21]);
						if(reg == 97)
							tmpRegText = tmpRegText + "+R";
					}
					catch(Exception ex)
					{

					}
				}
			}
			if (tmpRegText != null) {
				regText = new SpannableString(tmpRegText);
				regText.setSpan(new ForegroundColorSpan(inactiveColor), 0,
						regText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				regText = null;
			}
			// The auto-load job is scheduled only in the registered branch, on API 23 and up, when
			// the preference is 1 and no job is pending.
			if (Build.VERSION.SDK_INT >= 23 && autostart && !AutoDBJobService.isJobScheduled()) {
				// Schedule the automatic database load job
				AutoDBJobService.scheduleJob(false);
			}
		} else {
			regText = new SpannableString(getString(R.string.stUnReg));
			regText.setSpan(new ForegroundColorSpan(inactiveColor), 0,
					regText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if( regText != null )
			ssb.append(regText);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pinfo.versionName;
			versionCode = pinfo.versionCode;
			ssb.append(" - " + getString(R.string.st_Version) + " "
					+ versionName);
		} catch (Exception ex) {
		}
		// The count stays -1 if opening or counting fails, which leads to the empty message below;
		// the helper is closed in either case.
		dbObjectCount = -1;
		DBHelper dbhelper = null;
		try {
			dbhelper = DBHelper.getInstance(this);
			dbhelper.openReadDatabase();
			dbObjectCount = dbhelper.countRadars();
		} catch (Exception ex) {
			AppLogger.logError(ex, 1030, 1011);
		}
		if (dbhelper != null) {
			dbhelper.close();
		}
		ssb.append("\n");
		if (dbObjectCount > 0) {
			String number = "" + dbObjectCount;
			// Integer division rounds down, for example 12345 becomes "~12" plus the thousand
			// suffix; exactly 1000 is still shown in full.
			if (dbObjectCount > 1000) {
				number = "~" + (dbObjectCount / 1000) + getString(R.string.st_Thousand);
			}
			number = String.format(getString(R.string.db_numObjectsInfo), number);
			long dbLoadTime = -1L;
			try {
				// A missing key defaults to the current time, so the date shown is today's; the
				// format is day.month.two-digit year.
				dbLoadTime = prefs.getLong("db_LastLoad", System.currentTimeMillis());
				}catch (Exception ex){}
			if( dbLoadTime > 0 ) {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(dbLoadTime);
				number += " " + getString(R.string.st_From) + String.format(" %td.%tm.%ty", date, date, date);
			}
			ssb.append(number);
		} else {
			SpannableString ss = new SpannableString(
					getString(R.string.db_Empty));
			ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(ss);
		}
		if(statusScreen != null)
			statusScreen.setInfoText(ssb);
	}

	/**
	 * Expects statusScreen to be set, since it reorients it without a null check. It decides
	 * between the database prompt, a device hint and the new-version note.
	 */
	void checkDatabase() {
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pinfo.versionName;
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		statusScreen.applyOrientation(this.getResources().getConfiguration());
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String modelInfo = manufacturer + " " + model;
		boolean showSupportInfo=!reloadPending;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long dbLoadTime = prefs.getLong("db_LastLoad", 0);
		// Cut-offs for 10 and 14 days; 10 days is 864,000,000 ms, so a load time below now minus
		// that counts as stale.
		long calcLongTime = System.currentTimeMillis() - 1000L * 60L * 60L * 24L * 10L;
		long calcVeryLongTime = System.currentTimeMillis() - 1000L * 60L * 60L * 24L * 14L;
		if(dbObjectCount <=0 ){
			DBHelper dbhelper = null;
			try {
				dbhelper = DBHelper.getInstance(this);
				dbhelper.openReadDatabase();
				dbObjectCount =  dbhelper.countRadars();
			} catch (Exception ex) {
				AppLogger.logError(ex, 1030, 1011);
			}
			if (dbhelper != null)
				dbhelper.close();

		}
		// Prompts when the database is empty or older than 10 days and no prompt is pending. Empty
		// gives the load message with no No button; 10 to 14 days and over 14 days give the two
		// reload messages, both with a No button that clears reloadPending.
		if ((dbObjectCount < 1 || calcLongTime > dbLoadTime ) && ! reloadPending ) {
			String sInfo=getString(R.string.first_Title) + "\n";
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad
					.setIcon(android.R.drawable.ic_dialog_alert);
			ad.setTitle(getString(R.string.st_Info));
			if (dbObjectCount < 1) {
				sInfo = getString(R.string.info_NeedLoadDB) + "\n";
			}
			else {
				if (calcVeryLongTime > dbLoadTime) {
					sInfo = getString(R.string.info_NeedReloadDB2) + "\n";
					ad.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									reloadPending = false;
								}
							});
				} else {
					sInfo = getString(R.string.info_NeedReloadDB) + "\n";
					ad.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									reloadPending = false;
								}
							});
				}
			}
			ad.setMessage(sInfo);
			ad.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							reloadPending = false;
					try {
						Intent intent = new Intent(MainActivity.this, DBActivity.class);
						MainActivity.this.startActivity(intent);
					} catch (Exception ex) {
						AppLogger.logError(ex, 1030, 1021);
					}
						}
					});
			ad.show();
			// Set after show so a following onResume does not open a second prompt; it also blocks
			// the version note on this pass.
			reloadPending = true;
			showSupportInfo=false;
		}
		else {
				// Matches the lowercased manufacturer and model text; a counter in preferences
				// makes the hint appear on the first and fifth matching checks only.
				if ((modelInfo.toLowerCase().contains("xiaomi") || modelInfo.toLowerCase().contains("miezu"))){
						int cntr = 0;
						try{
							cntr = prefs.getInt("xiaomi", 0);
						}catch(Exception ex){}
						cntr++;
						if(cntr == 1 || cntr == 5)
							ColorPickerDialog.showInfo(this, String.format(getString(R.string.st_Xiaomi)));
						try{prefs.edit().putInt("xiaomi", cntr).apply();}catch(Exception ex){
							AppLogger.logError(ex, 1030, 1031);}
				}
		}
		// The note is shown once per higher versionCode; saving versionCode afterwards stops it
		// from reappearing.
		oldVersion = prefs.getInt("oldVersion", oldVersion);
		if (showSupportInfo) {
			if (oldVersion < versionCode) {
				ColorPickerDialog.showInfo(this, String.format(getString(R.string.st_NewVer), versionName));
				try{prefs.edit().putInt("oldVersion", versionCode).apply();oldVersion = versionCode;}catch(Exception ex){
					AppLogger.logError(ex, 1030, 1031);}
			}
		}

	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

	/**
	 * The panel is re-inflated and the controller asked to refresh so it redraws its content; the
	 * status menu is reoriented and its text rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		if(config != null){
			if(gpsScreen != null){
                gpsScreen.inflateLayout(config);
				gpsScreen.setStopText(R.string.mr_Stop);
				if( service != null && service.controller != null)
					service.controller.refreshState(2);
			}
			if(statusScreen != null){
				statusScreen.applyOrientation(config);
				updateInfoText();
			}
		}
		super.onConfigurationChanged(config);
	}
	/**
	 * The first view depends on whether GPSService is already running. A warning toast appears
	 * when the app's source path is under external storage.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main);
	    container = (FrameLayout)findViewById(R.id.container);
		if( ! GPSService.running){
			statusScreen = new MainMenu(this);
			if(statusScreen != null)
				statusScreen.applyOrientation(this.getResources().getConfiguration());
		}
		else{
			gpsScreen = new InfoPanel(this);
			if(gpsScreen != null){
                gpsScreen.inflateLayout(this.getResources().getConfiguration());
				gpsScreen.setStopText(R.string.mr_Stop);
			}
		}
		try {
			String ad = getApplicationInfo().sourceDir;
			if(ad.startsWith(Environment.getExternalStorageDirectory().getPath()))
				AppLogger.showToast(this,R.drawable.erricon,
					getString(R.string.st_Error),getString(R.string.sdcard_error),Toast.LENGTH_LONG);

		} catch (Exception ex) {
			AppLogger.logError(ex, 1030, 1001);
		}
        checkPermissions(7770);
		try{

			Intent intent = getIntent();
			if(intent != null){

				// With start8 equal to 1, the service start runs after 1.5 s, and on API 26 and up
				// the activity then finishes about a second later.
				if (intent.hasExtra("start8")) {
					if (intent.getIntExtra("start8",0) == 1) {
						Handler handler=new Handler();
							handler.postDelayed(startServiceRunnable, 1500);
					}

				}

				if(intent.hasExtra("toastMessage")){
					AppLogger.showToast(this, R.drawable.infod,
							getString(R.string.st_Att),
							intent.getStringExtra("toastMessage"), Toast.LENGTH_LONG);
				}

			}
		}catch(Exception ex){
		}
		// Cleared so checkDatabase in the first onResume may show its prompt.
		reloadPending = false;
	}
	@Override
	protected void onDestroy() {
		disconnectService();
		if(gpsScreen != null)
			gpsScreen.stopPanel();
		statusScreen = null;
		gpsScreen = null;
		super.onDestroy();
	}
	/**
	 * The panel stops receiving and the service is unbound whenever the activity leaves the
	 * foreground; onResume reconnects if the service is still running.
	 */
	@Override
	protected void onPause() {
		resumed= false;
		if(wakeLock != null)
			wakeLock.release();
		wakeLock = null;
        if(gpsScreen != null ){
			gpsScreen.clearViews();
		}
		disconnectService();
		super.onPause();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			 String permissions[], int[] grantResults) {
		if ((requestCode == 7770 || requestCode == 7771 ) && grantResults.length == 3
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				&& grantResults[1] == PackageManager.PERMISSION_GRANTED
				&& grantResults[2] == PackageManager.PERMISSION_GRANTED
				)
			{

			if (statusScreen != null){
			}
		}
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
	/**
	 * Everything runs only when the screen is interactive. Order matters: a pending start wins,
	 * then a running service shows the panel, and only otherwise does the status menu run its
	 * database checks.
	 */
	@Override
	protected void onResume() {
        super.onResume();
		resumed = true;
		if( isScreenOn() ) {
			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if(prefs != null)
				{
					animateStart = prefs.getInt("settings_AnimateStart", 1) == 1;
					hideStart = prefs.getInt("settings_HideStart", 1) == 1;
					skipCheckOnStart = prefs.getInt("noCheckOnStart", 0) == 1;
				}
			}
			catch(Exception ex)
			{
				AppLogger.logError(ex, 1030, 1001);
			}
			if (pendingStart) {
				startTracking(0);
				pendingStart = false;
				return;
			}
			if (GPSService.running) {
				connectService();
				startGpsMode();
				return;
			}
			if (statusScreen == null)
				startStatusMode();
            checkDatabase();
           updateInfoText();
		}
	}
	/**
	 * On API 23 and up it returns true if overlays are allowed; otherwise it opens the settings
	 * screen and returns false, and if that fails the app's dialog is shown. Below 19 it returns
	 * true.
	 */
	public boolean checkOverlayPermission(){

			if (Build.VERSION.SDK_INT >= 23) {
				if(Settings.canDrawOverlays(this)) return true;
				try {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 7775);
					return false;
				} catch (Exception ex) {
				}
			}
			else
			{

				if(Build.VERSION.SDK_INT < 19)
					return true;

				// Between API 19 and 22 a reflective checkOp call probes the permission. Success
				// returns true; an exception whose stack trace mentions SYSTEM_ALERT_WINDOW falls
				// through to the dialog, while any other exception is logged and treated as
				// granted.
				if( ! OverlayPermissionHelper.isCheckRequired() || OverlayPermissionHelper.hasOverlayPermission(this) ) {

					try {
						AppOpsManager manager = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
						Method dispatchMethod = AppOpsManager.class.getMethod( "checkOp", int.class, int.class, String.class );
						//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
						dispatchMethod.invoke( manager, 24, Binder.getCallingUid(), getApplicationContext().getPackageName() );
						return true;
					} catch ( Exception e ) {

						String stack = Log.getStackTraceString(e);
						if(stack != null && stack.contains("SYSTEM_ALERT_WINDOW"))
							;
						else {
							AppLogger.logException(e);
							return true;
						}
					}
				}
			}
			StrelkaApplication.showPermissionDialog(this,7775);
			return false;

	}
	/**
	 * Uses isInteractive on API 20 and up and isScreenOn below it; either way false means the
	 * screen is off.
	 */
	boolean isScreenOn() {
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		if(Build.VERSION.SDK_INT >= 20 ){
			if(powerManager.isInteractive())
				return true;
		}
		if(Build.VERSION.SDK_INT < 20){
			if(powerManager.isScreenOn())
				return true;
		}
		return false;
	}

}
