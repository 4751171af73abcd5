/*
 * Settings screen for battery and doze options that keeps two integer preferences in step with two
 * checkboxes. onCreate reads both keys once into boolean fields, sets the checkbox states from
 * them, and attaches listeners that write 1 or 0 back with apply on every click. The doze checkbox
 * and its two text views start hidden unless the stored doze flag is 1, and the reveal button can
 * show them later. The battery button opens a confirmation dialog whose positive choice launches
 * the system battery-optimization settings. The options menu opens a help page or acts as the back
 * key.
 */
package com.solvalix.d;

import com.solvalix.StrelkaGPS.AppLogger;
import com.solvalix.StrelkaGPS.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class OtherDozeActivity extends Activity {

	/**
	 * Loaded once in onCreate; each listener checks it for null before writing, so a null leaves
	 * the screen working but nothing is saved.
	 */
	SharedPreferences prefs=null;
	CheckBox batteryCheckBox;
	Button revealButton;
	Button batteryButton;
	
	/**
	 * The initial true is replaced by the stored value when the read succeeds, so it lasts only if
	 * the prefs are null or getInt throws.
	 */
	boolean batteryEnabled = true;
	TextView dozeInfoView;
	TextView dozeHintView;
	CheckBox dozeCheckBox;
	/**
	 * Drives both the doze checkbox state and the starting visibility of the doze views.
	 */
	boolean dozeCheckEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	   		
	    super.onCreate(savedInstanceState);
	    
	    
	    // The theme is set before setContentView so the inflated layout picks it up.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
	    setContentView(R.layout.otherdoze);
	    setTitle(getString(R.string.dozeTitle));
	    
	    // getActionBar can return null under some themes; any exception is swallowed so the screen
	    // still opens without the icon or up arrow.
	    try{
	    	getActionBar().setIcon(R.drawable.doze);
	    	getActionBar().setHomeButtonEnabled(true);
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }catch(Exception ex){}
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	    	getWindow().getDecorView().setBackgroundColor(0xff000000);
        	getWindow().setNavigationBarColor(0xff000000);
        }
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if(prefs!=null) try {
	    	// A missing "settings_Battery" key reads as 0 (disabled), as GPSService reads it, and
	    	// any stored value other than 1 reads as disabled. A missing "noCheckDoze" key reads as 0.
	    	batteryEnabled = 1 == prefs.getInt("settings_Battery", 0);
	    	dozeCheckEnabled = 1 == prefs.getInt("noCheckDoze",0);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	    
	    batteryCheckBox = ((CheckBox)findViewById(R.id.batteryCheckBox));
	    batteryCheckBox.setChecked(batteryEnabled);
	    batteryCheckBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	// Reads the box after the click has toggled it, so the field and the stored value
	        	// match what the user now sees.
	        	batteryEnabled = batteryCheckBox.isChecked();
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_Battery",batteryEnabled?1:0).apply();
	        	}
	        	
	        }
	    });
	    
	    batteryButton = (Button) findViewById(R.id.batteryButton);
	    
	    batteryButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		android.app.AlertDialog.Builder builder = null;
	    		builder = new android.app.AlertDialog.Builder(OtherDozeActivity.this);
	    		
	    		builder.setTitle(R.string.batteryDialogTitle);
	    		builder.setMessage(R.string.batteryDialogMessage);
	    		builder.setIcon(R.drawable.doze);
	    		
	    		// Opens the system battery optimization settings
	    		builder.setPositiveButton(R.string.batteryDialogPositive, new DialogInterface.OnClickListener() {
	    			
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.dismiss();
	    				// The action is given as a plain string; on a device with no matching
	    				// settings screen the exception is logged and nothing else happens.
	    				Intent intent = new Intent();
	    				intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
	    				try {
	    					startActivity(intent);
	    				} catch (ActivityNotFoundException e) {
	    					AppLogger.logException(e);
	    				}
	    			}
	    		});
	    		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
	    			
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.cancel();
	    			}
	    		});
	    		builder.create().show();
	    	}
	    });
        
	    dozeInfoView = ((TextView) findViewById(R.id.dozeInfoText));
	    // With the stored flag at 0 all three doze views start GONE; with 1 they are visible and
	    // the box is checked.
	    dozeInfoView.setVisibility(dozeCheckEnabled?View.VISIBLE:View.GONE);
	    
	    dozeHintView = ((TextView) findViewById(R.id.dozeHintText));
	    dozeHintView.setVisibility(dozeCheckEnabled?View.VISIBLE:View.GONE);
	    
	    dozeCheckBox = ((CheckBox)findViewById(R.id.dozeCheckBox));
	    dozeCheckBox.setVisibility((dozeCheckEnabled?View.VISIBLE:View.GONE));
	    dozeCheckBox.setChecked(dozeCheckEnabled);
	    
	    dozeCheckBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	dozeCheckEnabled = dozeCheckBox.isChecked();
	        	if(prefs!=null) {
	        		prefs.edit().putInt("noCheckDoze", dozeCheckEnabled?1:0).apply();
	        	}
	        }
	    });
	    
	    // Reveals the hidden doze options
	    revealButton = (Button) findViewById(R.id.revealButton);
	    // Only ever shows the doze views; it neither hides them again nor changes the stored flag.
	    revealButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		dozeInfoView.setVisibility(View.VISIBLE);
	    		dozeHintView.setVisibility(View.VISIBLE);
	    		dozeCheckBox.setVisibility(View.VISIBLE);
	    	}
	    });
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The help and home items handled below come from this shared menu resource.
	    inflater.inflate(R.menu.options, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.helpMenuItem) {
            
        	// Hands the help page to whatever app handles ACTION_VIEW for this URI.
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/a165.htm"));
            startActivity(browserIntent);
        	return true;
        }else if (id == android.R.id.home) {
        	// The up arrow behaves like the back key and finishes this screen.
        	super.onBackPressed();
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
}
