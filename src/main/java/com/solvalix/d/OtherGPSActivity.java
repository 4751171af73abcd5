/*
 * Settings screen that binds five integer GPS preferences to five checkboxes. onCreate reads each
 * key into an int field that already holds 0 as its default, checks the matching box when the
 * value is positive, and attaches a listener that stores 1 or 0 with apply on each click. The
 * mock-location and accuracy boxes stay hidden unless their stored value is positive, and the
 * reveal button shows them. The options menu opens a help page or acts as the back key.
 */
package com.solvalix.d;

import com.solvalix.StrelkaGPS.AppLogger;
import com.solvalix.StrelkaGPS.R;
import android.app.Activity;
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

public class OtherGPSActivity extends Activity {

	SharedPreferences prefs=null;
	
	CheckBox useOnlyGpsBox;
	CheckBox disableDialogBox;
	CheckBox mockLocationBox;
	CheckBox lostSignalBox;
	CheckBox accuracyBox;
	Button revealButton;	
	
	/**
	 * After a click each flag holds 0 or 1, but a value read from storage is kept as is; for
	 * example, a stored 2 checks its box, and the next click rewrites it as 0 or 1.
	 */
	int useOnlyGps = 0;
	int disableGpsDialog = 0;
	int lostSignal = 0;
	int accuracy = 0;
	int mockLocation = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	   		
	    super.onCreate(savedInstanceState);
	    
	    // The theme is set before setContentView so the inflated layout uses it.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTheme(android.R.style.Theme_Material);
	    setContentView(R.layout.othergps);
	    setTitle(getString(R.string.gpsTitle));
	    // Any failure here, such as a null action bar, is ignored so the screen still opens.
	    try{
	        getActionBar().setIcon(R.drawable.gps);
	    	getActionBar().setHomeButtonEnabled(true);
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }catch(Exception ex){}
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	    	getWindow().getDecorView().setBackgroundColor(0xff000000);
        	getWindow().setNavigationBarColor(0xff000000);
        }
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if(prefs!=null) try {
	    	// A missing key keeps the field's 0. If a key holds another type, getInt throws and
	    	// the catch logs it, so that key and every key read after it stay at 0.
	    	useOnlyGps = prefs.getInt("settings_UseOnlyGps", useOnlyGps);
	    	disableGpsDialog = prefs.getInt("settings_DisableGpsDialog", disableGpsDialog);
	    	lostSignal = prefs.getInt("settings_lostSignal", lostSignal);
	    	mockLocation = prefs.getInt("settings_Mock", mockLocation);
	    	accuracy = prefs.getInt("settings_Accuracy", accuracy);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	    
	    useOnlyGpsBox = ((CheckBox)findViewById(R.id.useOnlyGpsCheckBox));
	    useOnlyGpsBox.setChecked(useOnlyGps>0);
	    useOnlyGpsBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	// Reads the box after the click has toggled it, so the field and the stored value
	        	// follow the visible state.
	        	useOnlyGps = useOnlyGpsBox.isChecked()?1:0;
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_UseOnlyGps",useOnlyGps).apply();
	        	}
	        	
	        }
	    });
	    disableDialogBox = ((CheckBox)findViewById(R.id.disableGpsDialogCheckBox));
	    disableDialogBox.setChecked(disableGpsDialog>0);
	    disableDialogBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	disableGpsDialog = disableDialogBox.isChecked()?1:0;
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_DisableGpsDialog", disableGpsDialog).apply();
	        	}
	        	
	        }
	    });
	    
	    lostSignalBox = ((CheckBox)findViewById(R.id.lostSignalCheckBox));
	    lostSignalBox.setChecked(lostSignal>0);
	    lostSignalBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	lostSignal = lostSignalBox.isChecked()?1:0;
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_lostSignal", lostSignal).apply();
	        	}
	        	
	        }
	    });
	    
	    mockLocationBox = ((CheckBox)findViewById(R.id.mockCheckBox));
	    // Hidden unless the stored value is positive, so once a user enables it, it stays visible
	    // on later visits.
	    mockLocationBox.setVisibility(mockLocation>0?View.VISIBLE:View.GONE);
	    mockLocationBox.setChecked(mockLocation>0);
	    mockLocationBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	mockLocation = mockLocationBox.isChecked()?1:0;
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_Mock", mockLocation).apply();
	        	}
	        	
	        }
	    });
	    
	    accuracyBox = ((CheckBox)findViewById(R.id.accuracyCheckBox));
	    accuracyBox.setVisibility(accuracy>0?View.VISIBLE:View.GONE);
	    accuracyBox.setChecked(accuracy>0);
	    accuracyBox.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View v) {
	        	accuracy = accuracyBox.isChecked()?1:0;
	        	if(prefs!=null) {
	        		prefs.edit().putInt("settings_Accuracy", accuracy).apply();
	        	}
	        	
	        }
	    });
	    
	    
	    // Reveals the hidden advanced options
	    revealButton = (Button) findViewById(R.id.revealButton);
	    // Only shows the two advanced boxes; it leaves their checked state and stored values
	    // unchanged.
	    revealButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(mockLocationBox!=null) mockLocationBox.setVisibility(View.VISIBLE);
	    		if(accuracyBox!=null) accuracyBox.setVisibility(View.VISIBLE);
	    	}
	    });
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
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
