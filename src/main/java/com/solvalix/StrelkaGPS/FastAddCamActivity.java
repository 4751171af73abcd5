/*
 * Shows a quick-action screen at the current position for adding a user point or changing alert
 * settings. onCreate starts from the last fix kept in GPSService static fields, lets intent extras
 * and then saved state override it, rounds the speed down to a multiple of 10 and builds a
 * RadarGrid of choices. When the GPS service is already running, the screen binds to it in
 * onStart. The public action methods then work on the bound service, the database or other
 * activities, and several of them finish the screen. It unbinds in onStop and whenever the user
 * leaves.
 */
package com.solvalix.StrelkaGPS;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

public class FastAddCamActivity extends android.support.v4.app.FragmentActivity {

	  TextView latView = null;
	  TextView lngView = null;
	  TextView dirView = null;
	  TextView dirTypeView = null; 
	  TextView speedView = null;
	  /**
	   * -999 marks a missing coordinate; updateLabels shows "-" for any value not above -999.
	   */
	  double lat = -999;
	  double lng = -999;
	  /**
	   * A value below 0 is shown as "-".
	   */
	  int dir = 45;
	  String type = "";
	  int speed = 0;
	  /**
	   * Picks the string resource named "up_dirtype" plus this number, e.g. 2 gives up_dirtype2.
	   */
	  int dirType = 0;
	  
	  Button incButton = null;
	  Button decButton = null;	  
	  
	  RadarGrid speedGrid = null;	  
	  
	  GPSService service = null;
	  ServiceConnection connection;
	  boolean isBound = false;
	  int pendingId = -1;
	  SharedPreferences prefs = null;
	  
	void updateLabels() {
				  // The resource must exist: getIdentifier returns 0 for an unknown name, and
				  // getString then throws Resources.NotFoundException.
				  String dirTypeText = getString(getResources().getIdentifier("up_dirtype" + dirType, "string", getPackageName()));
	  // Locale.US forces a dot separator with five decimals, e.g. 55.75 is shown as "55.75000".
	  if (latView != null)  latView.setText(getString(R.string.st_LatitudeS)+" "+((lat>-999)?String.format(Locale.US,"%.5f",lat):"-"));
	  if (lngView != null) lngView.setText(getString(R.string.st_LongitudeS)+" "+((lng>-999)?String.format(Locale.US,"%.5f",lng):"-"));
	  if (dirView != null) dirView.setText(getString(R.string.st_DirectionS)+" "+((dir>-1)?dir:"-"));
	  if (dirTypeView != null) dirTypeView.setText(getString(R.string.st_DirTypeS)+" "+dirTypeText);
	  if (speedView != null) speedView.setText(""+speed);
    }
	  
	/**
	 * Static, so other code can check without an instance; it is true between onStart and onStop.
	 */
	static boolean isVisible = false;
	
	/**
	 * Tracks the binding to GPSService.
	 */
	
	 private class ServiceBinding implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Refreshes the controller for client 3 (this screen); unbindGpsService hands the display back.
			service = (((GPSService.LocalBinder) binder).getService());
			isBound = true;
			if ((service != null) && (service.controller != null)) service.controller.refreshState(3);
			if ((service != null) && (service.radarMap != null)) {
				// Highlights the grid cell matching the current porogMode of the radar type stored
				// under id "777".
				PorogRayType ray = (PorogRayType)service.radarMap.getRadarType("777");
				if ((ray != null) && (speedGrid != null)) {
					speedGrid.highlightTag(ray.porogMode);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			service = null;
			isBound = false;
		}
	 };
	 
		/**
		 * isBound is set as soon as binding is requested, not on connect, so a second onStart does
		 * not bind twice.
		 */
		private void  bindGpsService() {
			if (isBound == false) {
				Intent intent = new Intent(FastAddCamActivity.this, GPSService.class);
				connection = new ServiceBinding();
				bindService(intent, connection, android.content.Context.BIND_AUTO_CREATE);         
				isBound = true;
			}
		} 
	  
	@Override
    protected void onStart() {
		super.onStart();
		isVisible = true;
		// Binds only to a service that is already running, so the screen does not start it;
		// otherwise service stays null and the actions skip their service calls.
		if (GPSService.running) {
			bindGpsService();
		}
	}	
	  
	public void saveWaypoint(String info) {
			if ((lat > -9999) && (lng > -9999)) {
	        	int dp = RadarAlert.kindOf(info);
	        	String comment = getString(R.string.db_UpointAutoSaved);        					
				DBHelper dbhInputs = null; 
				try {						
					dbhInputs = DBHelper.getInstance(FastAddCamActivity.this);
					dbhInputs.openWriteDatabase();
					// Each point gets a fresh random UUID. When the database does not open or the
					// insert throws, the screen stays open without setting a result.
					if (dbhInputs.insertUserPoint(-1, UUID.randomUUID().toString(), lng, lat, info, speed, dp, dir, comment).length() > 0) return;								
				} catch (Exception exc) {
					AppLogger.logError(exc, 2022, 1001);
					return;
				} finally {
					if (dbhInputs != null) dbhInputs.close();    			
				}
				// Reached only when the insert returned an empty string. It reports RESULT_OK with
				// the original intent, shows a toast and closes.
				setResult(RESULT_OK, this.getIntent());
		    	AppLogger.showToast(this, R.drawable.infod, "", getString(R.string.db_UpointAdded), Toast.LENGTH_LONG);
				finish();
		    }
			else AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_FastAddError), Toast.LENGTH_LONG);
	}
	
	/**
	 * A null type does nothing and leaves the screen open.
	 */
	public void sendTypeToService(String type) {
		if (type != null) {
			  if (service != null)  service.updatePorogMode(type);
			
			finish();
		 }
	}	
	  
	@Override
    protected void onStop() {
	      isVisible = false;
	      unbindGpsService();
		super.onStop();
	}	  
	  
	/**
	 * The speed reaches the service only while it is running and bound, but the screen closes in
	 * every case.
	 */
	public void sendSpeedToService(int speedValue) {
		if (GPSService.running) {
			if (service != null) service.setRayModeManual(speedValue);
		}
		finish();
	}	  
	  
		/**
		 * Leaving through home or back unbinds right away and closes the screen, so it does not
		 * stay behind in the background.
		 */
		private void unbindAndFinish() {
			unbindGpsService();
			finish();
		}

		@Override
		public void onUserLeaveHint() {
			unbindAndFinish();
			super.onUserLeaveHint();
		}
		  

		@Override
		public void onBackPressed() {
			unbindAndFinish();
			super.onBackPressed();
		}
	  
	private void  unbindGpsService() {
		// The hand-back happens while the service reference is still held, because it is cleared below.
		if (isBound == true) {
			if ((service != null) && (service.controller != null)) service.controller.updateNotifier(3);
			unbindService(connection);
		}
		// Cleared even when nothing was bound, so the next onStart binds again from scratch.
		isBound = false;
		service = null;
	}	  
	  
    /**
     * Stops GPSService before opening the target; unlike the other actions, it does not finish
     * this screen.
     */
    public void openSettings() {
      stopService(new Intent(FastAddCamActivity.this, GPSService.class));
      Intent i = new Intent(FastAddCamActivity.this, SettingsActivity.class);
      i.putExtra("mustStart", true);
      startActivity(i);

    }    
    
    public void openAllRadars() {
      stopService(new Intent(FastAddCamActivity.this, GPSService.class));
      Intent i = new Intent(FastAddCamActivity.this, AllRadarsActivity.class);
      i.putExtra("mustStart", true);
      startActivity(i);

    }    
    
    public void openMain() {
      Intent i = new Intent(FastAddCamActivity.this, MainActivity.class);
      startActivity(i);
    }
    
	  
    /**
     * Stops the service, reports RESULT_OK and closes.
     */
    public void stopTrackingAndFinish() {
      Intent serviceIntent2 = new Intent(FastAddCamActivity.this, GPSService.class);
      stopService(serviceIntent2);      
      setResult(RESULT_OK, this.getIntent());
      finish();
    }
    
    /**
     * Stores the createdAt of the current alert in the static GPSService.blockedPointId; the
     * screen closes whether or not an alert was present.
     */
    public void applyDirection() {
		if (GPSService.running) {
			if ((service != null) && (service.controller != null) && (service.controller.currentAlert != null)) GPSService.blockedPointId = service.controller.currentAlert.createdAt;		
		}
		finish();
    	
    }    
    
    /**
     * Flips the static sound flag and broadcasts STRELKA_ONOFF_SOUND so that listeners can follow
     * the change.
     */
    public void toggleSound() {
    	AlertManager.enabled = !(AlertManager.enabled);
        Intent serviceIntent = new Intent();            	
        serviceIntent.setAction("STRELKA_ONOFF_SOUND");
        sendBroadcast(serviceIntent);
    	finish();
    }    
  
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);      
      setContentView(R.layout.fastaddcamactivity);
      // Cancel is the default result; only saveWaypoint and stopTrackingAndFinish replace it with
      // RESULT_OK.
      setResult(RESULT_CANCELED, this.getIntent());
	  // Keeps the display on and lets the screen appear above the lock screen.
	  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  | 
			  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      
	  
	  // Precedence is last GPS fix, then intent extras, then saved state, each overriding the one
	  // before.
	  lat = GPSService.lastLatitude;
	  lng = GPSService.lastLongitude;
	  dir = (int) GPSService.lastBearing;
	  speed = GPSService.lastSpeed;	  
	  
	  Intent intent = this.getIntent();
	  if (intent != null) {
	        lng = intent.getDoubleExtra("lng",lng);
	        lat = intent.getDoubleExtra("lat",lat);
	        speed = intent.getIntExtra("speed",speed);
	        dir = intent.getIntExtra("dir",dir);
	        dirType = intent.getIntExtra("dirtype",dirType);
	    }
	  
      if (savedInstanceState != null) {
          type = savedInstanceState.getString("type");
          lng = savedInstanceState.getDouble("lng",lng);
          lat = savedInstanceState.getDouble("lat",lat);
          speed = savedInstanceState.getInt("speed",speed);
          dir = savedInstanceState.getInt("dir",dir);
          dirType = savedInstanceState.getInt("dirtype",dirType);          
      }	  
	  
	  // Rounds toward zero to a multiple of 10, e.g. 57 becomes 5.7, then 5, then 50.
	  speed = 10*((int)(speed/10.0f));
      
		latView = (TextView) findViewById(R.id.twX);
		lngView =  (TextView) findViewById(R.id.twY);
		dirView = (TextView) findViewById(R.id.twDir);
		dirTypeView =  (TextView) findViewById(R.id.twDirType); 
		speedView =  (TextView) findViewById(R.id.twSpeed);		
	    
	    incButton = (Button) findViewById(R.id.incButton);
	    decButton = (Button) findViewById(R.id.decButton);
	    
	    incButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps of 10, kept between 0 and 200: 190 goes to 200, and 200 stays at 200.
				if (speed < 200) speed = speed + 10;
				if (speedView != null) speedView.setText(""+speed);
			}	
	    });
	    
	    decButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (speed >0) speed = speed - 10;
				if (speedView != null) speedView.setText(""+speed);
			}	
	    });	    

      DisplayMetrics dm = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(dm); 		  
      
	  LinearLayout layRoot = (LinearLayout) findViewById(R.id.tbl);
	  layRoot.removeAllViews();
		// The grid is sized to the full screen in pixels and replaces whatever the layout held.
		speedGrid = new RadarGrid(this, dm.widthPixels, dm.heightPixels, 1);
		layRoot.addView(speedGrid.getTable());
		
		updateLabels();
      
    }
  
  
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back closes the screen directly; onStop then unbinds.
			finish();
			return true;	  
		}
		return false;
	}	      
    
    @Override
    protected void onPause() {
    	if (speedGrid != null) speedGrid.scheduleDelayElapsed(500);
    	super.onPause();
    }	    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (speedGrid != null) speedGrid.scheduleDelayElapsed(500);
    }	      
    
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

    	// Saves the values onCreate reads back, so a speed changed with the buttons survives
    	// recreation.
    	outState.putInt("speed", speed);	
    	outState.putDouble("lng",lng);
    	outState.putDouble("lat",lat);
    	outState.putInt("dir",dir);
    	outState.putInt("dirtype",dirType);    	
      	
      super.onSaveInstanceState(outState);
    }

}
