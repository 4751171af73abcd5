package com.solvalix.d;

import android.app.Activity;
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

/**
 * Screen for the battery and doze options. Each checkbox is stored right away in the default
 * preferences as an int, 1 when checked and 0 when not.
 */
public class OtherDozeActivity extends Activity {

	SharedPreferences prefs=null;
	CheckBox batteryCheckBox;
	Button revealButton;
	Button batteryButton;
	
	boolean batteryEnabled = true;
	TextView dozeInfoView;
	TextView dozeHintView;
	CheckBox dozeCheckBox;
	boolean dozeCheckEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	   		
	    super.onCreate(savedInstanceState);
	    
	    
	    // The theme has to be set before setContentView, or the inflated views would not pick it
	    // up.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
	    setContentView(Layouts.otherDoze);
	    setTitle(getString(Strings.dozeTitle));
	    
	    // Action bar setup errors are ignored, so the screen still opens when there is no action
	    // bar.
	    try{
	    	getActionBar().setIcon(Drawables.dozeIcon);
	    	getActionBar().setHomeButtonEnabled(true);
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }catch(Exception ex){}
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	    	getWindow().getDecorView().setBackgroundColor(0xff000000);
        	getWindow().setNavigationBarColor(0xff000000);
        }
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if(prefs!=null) try {
	    	// A missing "settings_Battery" key reads as 1 (enabled), and any stored value other
	    	// than 1 reads as disabled. A missing "noCheckDoze" key reads as 0.
	    	batteryEnabled = 1 == prefs.getInt("settings_Battery", 1);
	    	dozeCheckEnabled = (1 == prefs.getInt("noCheckDoze",0))?true:false;
		} catch (Exception e) {
			// If reading fails, both fields keep their declared defaults: battery true, doze check
			// false.
			Utils.logException(e);
		}
	    
	    batteryCheckBox = ((CheckBox)findViewById(Ids.batteryCheckBox));
	    batteryCheckBox.setChecked(batteryEnabled);
	    batteryCheckBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	batteryEnabled = batteryCheckBox.isChecked();
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_Battery",batteryEnabled?1:0).apply();
	        	}
	        	
	        }
	    });
	    
	    batteryButton = (Button) findViewById(Ids.batteryButton);
	    
	    batteryButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		android.app.AlertDialog.Builder builder = null;
	    		builder = new android.app.AlertDialog.Builder(OtherDozeActivity.this);
	    		
	    		builder.setTitle(Strings.batteryDialogTitle);
	    		builder.setMessage(Strings.batteryDialogMessage);
	    		builder.setIcon(Drawables.dozeIcon);
	    		
	    		// Opens the system battery optimization settings
	    		builder.setPositiveButton(Strings.batteryDialogPositive, new DialogInterface.OnClickListener() {
	    			
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.dismiss();
	    				Intent intent = new Intent();
	    				// This is the system screen that lists battery optimization per app.
	    				intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
	    				startActivity(intent);
	    			}
	    		});
	    		builder.setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
	    			
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.cancel();
	    			}
	    		});
	    		builder.create().show();
	    	}
	    });
        
	    // The doze info, hint and checkbox start hidden unless "noCheckDoze" is 1, so an enabled
	    // option stays visible on later visits.
	    dozeInfoView = ((TextView) findViewById(Ids.dozeInfoText));
	    dozeInfoView.setVisibility(dozeCheckEnabled?View.VISIBLE:View.GONE);
	    
	    dozeHintView = ((TextView) findViewById(Ids.dozeHintText));
	    dozeHintView.setVisibility(dozeCheckEnabled?View.VISIBLE:View.GONE);
	    
	    dozeCheckBox = ((CheckBox)findViewById(Ids.dozeCheckBox));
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
	    revealButton = (Button) findViewById(Ids.revealButton);
	    revealButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// This only ever shows the views and is not saved, so they are hidden again on the
	    		// next launch while the option is off.
	    		dozeInfoView.setVisibility(View.VISIBLE);
	    		dozeHintView.setVisibility(View.VISIBLE);
	    		dozeCheckBox.setVisibility(View.VISIBLE);
	    	}
	    });
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(Menus.options, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == Ids.helpMenuItem) {
            
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlPrefix+Utils.urlPath+"165"+Utils.urlSuffix));
            startActivity(browserIntent);
        	return true;
        }else if (id == android.R.id.home) {
        	// Home/up behaves like back and returns to the previous screen.
        	super.onBackPressed();
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
}
