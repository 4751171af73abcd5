/*
 * Builds an automation settings screen whose check boxes, radio buttons, delay slider and device
 * and app pickers read and write integer and string flags in the default SharedPreferences.
 * onCreate finds every view and builds stateToken, then calls applySettingsToViews. That method
 * loads the stored flags only when a signature from SettingsStore matches the device id, and in
 * that case decrements loadStep to equal stateToken. Most listeners compare the two values: when
 * they differ, the listener reverts the control and shows ColorPickerDialog's pro dialog. The app
 * picker loads installed packages in AppListLoadTask, then showAppPicker lists them and saves the
 * chosen package names and labels.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class AutomateActivity extends Activity {

	/**
	 * Default preferences, assigned in onCreate before applySettingsToViews runs; every flag below
	 * is stored here as an int where 1 means on.
	 */
	SharedPreferences prefs=null;
	
	LinearLayout dbOptsLayout;
	LinearLayout powerOptsLayout;
	LinearLayout netOptsLayout;
	TextView captionText;
	TextView btDevText;
	TextView delayText;
	TextView appsLabel;
	CheckBox cradleCheckBox;
	CheckBox usbCheckBox;
	CheckBox screenCheckBox;
	CheckBox powerCheckBox;
	CheckBox nonUsbCheckBox;
	CheckBox onlyWirelessCheckBox;
	CheckBox onlyLandCheckBox;
	CheckBox btCheckBox;
	CheckBox btDevCheckBox;
	LinearLayout btDevOptsLayout;
	CheckBox gpsCheckBox;
	CheckBox systemStartCheckBox;
	CheckBox airplaneCheckBox;
	Button btDevButton;
	Button appButton;
	CheckBox netCheckBox;
	CheckBox dbCheckBox;
	CheckBox dbWifiCheckBox;
	CheckBox appCheckBox;
	CheckBox checkVerCheckBox;
	RadioButton radioAll;
	RadioButton radioWifi;
	RadioButton radioMobile;
	CheckBox netStopCheckBox;
	/**
	 * One listener shared by the three network radio buttons and the network-stop box, so any
	 * click rewrites all four network flags together.
	 */
	View.OnClickListener netRadioListener;
	SeekBar delaySeekBar;
	LinearLayout systemStartOptsLayout;
	
	/**
	 * Cached copies of the stored flags. applySettingsToViews resets most of them to false before
	 * loading, but not the network, airplane and app-stop flags, which keep these initial values
	 * when nothing is loaded.
	 */
	boolean cradleOn=false;
	boolean powerOn=false;
	boolean onlyAcOn=false;
	boolean onlyWirelessOn=false;
	boolean onlyAcLandOn=false;
	boolean usbOn=false;
	boolean screenOn=false;
	boolean btOn=false;
	boolean btDevOn=false;
	boolean gpsOn=false;
	boolean rebootOn=false;
	boolean airplaneOn=false;
	boolean netOn=false;
	boolean netAllOn=false;
	boolean netWifiOn=false;
	/**
	 * These two start true and are not reset, so when the stored settings are not loaded the
	 * mobile radio and the stop box still show checked.
	 */
	boolean netMobOn=true;
	boolean netStopOn=true;
	boolean dbLoadOn=false;
	boolean dbWifiOn=false;
	boolean appStopOn=false;
	boolean checkVerOn=false;
	
	/**
	 * Start delay in seconds, clamped to 0..20 to match the slider maximum.
	 */
	int startDelay=0;
	
	/**
	 * Comma-separated Bluetooth names and addresses, in the same order, as stored under
	 * autostartBTNames and autostartBTDevs.
	 */
	String btNames="";
	String btDevs="";
	
	ProgressBar progressBar;
	
	/**
	 * Gate pair: loadStep starts at 360 and drops by one when the signature check passes; onCreate
	 * turns stateToken from 180 into 180*2-1 = 359, so the controls are enabled only after exactly
	 * one successful check.
	 */
	int loadStep=360;
	int stateToken=180;
	
	/**
	 * Built on the background thread by AppListLoadTask, cleared in its onPreExecute and shown by
	 * showAppPicker; stays null if loading failed.
	 */
	ArrayAdapter<AppItem> appAdapter=null;
	
	/**
	 * Taps on the caption while enabled; seven of them open the service autostart dialog.
	 */
	int clickCount=0;
	
	/**
	 * Uses reflection to find a public TelephonyManager method whose generic signature has
	 * getDeviceId followed by "(int)" and calls it with slot 0. If that gives fewer than 15
	 * characters, it falls back to the plain getDeviceId(). Every exception is swallowed, so the
	 * result can be "" or null.
	 */
	private String readDeviceId(Context context) {
		TelephonyManager phoneMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		String deviceId = "";
		try {
			Class phoneManagerClass;
			phoneManagerClass = Class.forName(phoneMgr.getClass().getName());
			Method [] methods = phoneManagerClass.getMethods();
			for (int i=0; i<methods.length; i++) {
				String dmStr = methods[i].toGenericString();
				// For a signature such as "public java.lang.String
				// android.telephony.TelephonyManager.getDeviceId(int)", the substring between
				// these two indexes is "getDeviceId", and that name is then looked up with an int
				// parameter.
				int getDevIdStart = dmStr.indexOf("getDeviceId");
				int intIdx = dmStr.indexOf("(int)");
				if (getDevIdStart>=0 && intIdx>getDevIdStart) {
					String intParamMethodName = dmStr.substring(getDevIdStart, intIdx);
					try {
						Method devIdMethod = phoneManagerClass.getMethod(intParamMethodName, int.class); 
						Object retObj = devIdMethod.invoke(phoneMgr, 0);
						// The loop does not stop at the first match, so the last matching method
						// that returns non-null decides the id.
						if (retObj!=null)
							deviceId = retObj.toString();						
					} catch (Exception e) {
					}					
				}
			}			
		} catch (Exception e) {
			}
		// Also covers the case where reflection found nothing and the id is still the initial
		// empty string; if the fallback call throws, the reflected value is kept.
		try {
			if (deviceId.length()<15)
				deviceId=phoneMgr.getDeviceId();					
		}catch(Exception e){
			}
		// Callers must handle null, which the plain getDeviceId call can return.
		return deviceId;
	}	
	
	/**
	 * Creates one AppItem per installed package and preselects those whose package name appears in
	 * the comma-separated autostartApps preference. When includeSys is false, packages with a null
	 * versionName are skipped.
	 */
	private ArrayList<AppItem> loadInstalledApps(boolean includeSys) {
	    ArrayList<AppItem> appList = new ArrayList<AppItem>();
	    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	    String [] prevAppsArr=null;
	    
	    String prevApps=null;
	    // If prefs is null the exception is logged and prevAppsArr stays null, so no item is
	    // preselected. An empty stored value splits into one empty name, which matches no package.
	    try {
	    	prevApps=prefs.getString("autostartApps","");
	    	prevAppsArr=prevApps.split(",");
	    }catch(Exception e){
	    	AppLogger.logError(e,1031,1041);
	    }
	    
	    for(int i=0;i<packs.size();i++) {
	        PackageInfo p = packs.get(i);
	        // This is the only filter: with includeSys false, a package is dropped only when it
	        // has no versionName.
	        if ((!includeSys)&&(p.versionName == null)) {
	            continue ;
	        }
	        AppItem newInfo = new AppItem();
	        newInfo.label = p.applicationInfo.loadLabel(getPackageManager()).toString();
	        newInfo.packageName = p.packageName;
	        newInfo.versionName = p.versionName;
	        newInfo.versionCode = p.versionCode;
	        newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
	        
	        if (prevAppsArr!=null) {
    		// Exact string match against each stored name; duplicates in the stored list just set
    		// the flag again.
    		for (String pName : prevAppsArr) {    			    
	    		    if (newInfo.packageName.equals(pName))
	    		    	newInfo.setSelected(true);
    			}
	        }
	        appList.add(newInfo);
	    }
	    return appList;
	}	
	
	/**
	 * Resets the cached flags, decides through the device id and the saved signature whether to
	 * load the stored flags, then writes them into the views and installs the listeners. It
	 * expects onCreate to have found all views first. The radio buttons and netStopCheckBox are
	 * used without null checks, so the layout must contain them.
	 */
	void applySettingsToViews() {
		cradleOn=false;
	    powerOn=false;
	    onlyAcOn=false;
	    onlyWirelessOn=false;
	    onlyAcLandOn=false;
	    btOn=false;
	    usbOn=false;
	    screenOn=false;
	    btDevOn=false;
	    gpsOn=false;
	    rebootOn=false;
	    dbLoadOn=false;
	    dbWifiOn=false;
	    // Holds stored app labels for appsLabel; it stays empty unless the signature check passes.
	    String apps="";	    
		btNames="";
		clickCount=0;
		btDevs="";
		checkVerOn=false;
		
		// Integer preference whose key is that number's decimal text; any positive value forces
		// the ANDROID_ID route below.
		int reportCrashes=0;
	    try {
			reportCrashes = PreferenceManager.getDefaultSharedPreferences(this).getInt(String.valueOf(346783487).toString(), 0);
		}catch(Exception e) {
			AppLogger.logError(e,1010,3000);
		    }
		
		String deviceId="";
	    try {				
			deviceId =readDeviceId(this); 
			// The telephony id is replaced by ANDROID_ID when it is null, not exactly 15
			// characters, all zeros, or when the preference above is positive.
			if ((deviceId==null)||(reportCrashes>0)
					||(deviceId.length()!=15)
					||"000000000000000".equals(deviceId)) {
				deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
			}	
			// An id shorter than 15 characters, or equal to the listed literal, becomes null. That
			// skips the check below, so nothing is loaded and the controls stay disabled.
			if (deviceId!=null) {
				if (deviceId.length()<15)
					deviceId=null;
				else if ("9774d56d682e549c".equals(deviceId))
					deviceId=null;
			}						
			} catch (Exception e) {
				}
	    
			// The signature is entry 8 of SettingsStore.loadConfig; a null config leaves it null,
			// and the controls then stay disabled.
			String fSig=null;
		    SettingsStore settingsStore = new SettingsStore(this,getPackageName());
		    String settings[]=settingsStore.loadConfig();
		    if (settings!=null)
		    	fSig=settings[8];
		    
		    // the saved key signature must match the device id before the settings are unlocked
		    if (fSig!=null)
		    if ((fSig.length()==22)&&(deviceId!=null)&&(deviceId.length()>14)) {
		      // Several characters of the signature are shifted and compared with bytes 12 and 4
		      // of the device id. Any failing comparison leaves the stored flags unloaded and
		      // loadStep at 360.
		      byte[] idBytes=deviceId.getBytes();
		      byte cr=(byte)fSig.charAt(6);
		      byte sy=(byte)fSig.charAt(16);
		      byte gnu=(byte)fSig.charAt(3);
		      byte br=(byte)(fSig.charAt(1)-18);
		      if (br<33)
		    	 br+=93;
		      byte one=(byte)(fSig.charAt(8)-32);
		      if (one<33)
		    	one+=93;
		      if ((fSig.charAt(0)=='k')&&(cr-sy==49)
		    		  &&(gnu>'@')&&(gnu<'Z')
		    		  &&(((char)br)==idBytes[12])
		    		  &&(((char)one)==idBytes[4])) {
			    // If prefs is null or a read throws, the flags keep their reset values, yet
			    // loadStep is still decremented below, so the controls become enabled.
			    if (prefs!=null)
				try {
				 cradleOn = prefs.getInt("autostartCradle", 0)==1;
				 powerOn = prefs.getInt("autostartPower", 0)==1;
				 onlyAcOn = prefs.getInt("autostartOnlyAC", 0)==1;
				 onlyWirelessOn = prefs.getInt("autostartOnlyWireless", 0)==1;
				 onlyAcLandOn = prefs.getInt("autostartOnlyACLand", 0)==1;
				 
				 netOn = prefs.getInt("autostartNet", 0)==1;
				 netAllOn = prefs.getInt("autostartNetAll", 0)==1;
				 netWifiOn = prefs.getInt("autostartNetWifi", 0)==1;
				 netMobOn = prefs.getInt("autostartNetMob", 0)==1;		 
				 netStopOn = prefs.getInt("autostopNet", 0)==1;
				 
				 btOn = prefs.getInt("autostartBluetooth", 0)==1;
				 usbOn = prefs.getInt("autostartUSB", 0)==1;
				 screenOn = prefs.getInt("autostartScreen", 0)==1;
				 btDevOn=prefs.getInt("autostartBluetoothDevice", 0)==1;
				 gpsOn = prefs.getInt("autostartGPS", 0)==1;
				 rebootOn = prefs.getInt("autostartReboot", 0)==1;
				 startDelay=prefs.getInt("systemStartDelay", startDelay);
				 airplaneOn = prefs.getInt("autostartAirplane", 0)==1;
				 dbLoadOn = prefs.getInt("autostartDBLoad", 0)==1;
				 dbWifiOn = prefs.getInt("autostartDBonlyWIFI", 0)==1;
				 apps=prefs.getString("autostartAppNames", "");  
				 appStopOn= prefs.getInt("autoStopApp", 0)==1;
				 btDevs=prefs.getString("autostartBTDevs", "");
				 btNames=prefs.getString("autostartBTNames", "");
				 checkVerOn = prefs.getInt("set_CheckNewVer", 0)==1;		 		 
				} catch (Exception e) {
				AppLogger.logError(e,1031,1001);
				}
		    	  // Turns 360 into 359, equal to stateToken. A second successful pass would give
		    	  // 358 and disable every gated listener again; onCreate calls this method only
		    	  // once.
		    	  loadStep--;
		      }
		    }	
		
		if(cradleCheckBox!=null){
			// The stored state is set before the listener is attached, so this initial setChecked
			// does not write back to preferences.
			cradleCheckBox.setChecked(cradleOn);
			cradleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// When enabled, each change is committed at once. When disabled, the box is
					// forced back to unchecked and the pro dialog is shown; the forced setChecked
					// can re-enter this listener with false.
					if(loadStep==stateToken){
					cradleOn=isChecked;
					if(prefs!=null){
						prefs.edit().putInt("autostartCradle", cradleOn?1:0).commit();
						}
					}else{
					cradleOn=false;
					cradleCheckBox.setChecked(cradleOn);	
				        ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}						
				}
			});
		}
		
		if(checkVerCheckBox!=null){
			checkVerCheckBox.setChecked(checkVerOn);
			checkVerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					checkVerOn=isChecked;
					if(prefs!=null){
						prefs.edit().putInt("set_CheckNewVer", checkVerOn?1:0).commit();
						}
					}else{
					checkVerOn=false;
					checkVerCheckBox.setChecked(cradleOn);	
				    ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}						
				}
			});
		}
		
	    // The power options panel follows powerOn both on load and on each enabled change.
	    if(powerCheckBox!=null){
	    	powerCheckBox.setChecked(powerOn);
	    	if(powerOptsLayout!=null)
			powerOptsLayout.setVisibility(powerOn?View.VISIBLE:View.GONE);
	    	powerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){					
					powerOn=isChecked;
					if(powerOptsLayout!=null)
					powerOptsLayout.setVisibility(powerOn?View.VISIBLE:View.GONE);
					if(prefs!=null)
						prefs.edit().putInt("autostartPower", powerOn?1:0).commit();
					}else{
					powerOn=false;
					powerCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }

	    if(nonUsbCheckBox!=null){
	    	nonUsbCheckBox.setChecked(onlyAcOn);
	    	nonUsbCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){					
					onlyAcOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartOnlyAC", onlyAcOn?1:0).commit();
					}else{
				      onlyAcOn=false;
				      nonUsbCheckBox.setChecked(false);
				      ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }

	    if(onlyWirelessCheckBox!=null){
	    	// Below API 17 the box is hidden, but its state and listener are still set.
	    	if(Build.VERSION.SDK_INT<17)
	    		onlyWirelessCheckBox.setVisibility(View.GONE);
	    	onlyWirelessCheckBox.setChecked(onlyWirelessOn);
	    	onlyWirelessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					onlyWirelessOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartOnlyWireless", onlyWirelessOn?1:0).commit();
					}else{
					onlyWirelessOn=false;
					onlyWirelessCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }

	    if(onlyLandCheckBox!=null){
	    	onlyLandCheckBox.setChecked(onlyAcLandOn);
	    	onlyLandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					onlyAcLandOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartOnlyACLand", onlyAcLandOn?1:0).commit();
					}else{
					onlyAcLandOn=false;
					onlyLandCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }

	    // The panel follows netOn on load and again after either branch of the listener, so a
	    // disabled tap leaves it hidden.
	    if(netOptsLayout!=null){
	    	netOptsLayout.setVisibility(netOn?View.VISIBLE:View.GONE);
		    }
	    
	    if(netCheckBox!=null){
	    netCheckBox.setChecked(netOn);
	    netCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(loadStep==stateToken){					
				netOn=isChecked;
				if(prefs!=null)
					prefs.edit().putInt("autostartNet", netOn?1:0).commit();
				}else{
			     netOn=false;
			     netCheckBox.setChecked(false);
			     ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
				}
				
				if(netOptsLayout!=null){
			    	netOptsLayout.setVisibility(netOn?View.VISIBLE:View.GONE);
				    }
			}
	    });
	    }		    
	    
	    // The stop option is shown only when the all-networks choice is off; netRadioListener
	    // keeps this in sync after each click.
	    if(netStopCheckBox!=null)
	    	netStopCheckBox.setVisibility(netAllOn?View.GONE:View.VISIBLE);
	    	
	    
	    if(usbCheckBox!=null){
	    	usbCheckBox.setChecked(usbOn);
	    	usbCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					usbOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartUSB", usbOn?1:0).commit();
					}else{
					usbOn=false;
					usbCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }
	    
	    if(screenCheckBox!=null){
	    	screenCheckBox.setChecked(screenOn);
	    	screenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					screenOn=isChecked;
					// Turning the screen option on shows an explanatory message; the value is
					// saved either way.
					if(screenOn)
					ColorPickerDialog.showInfo(AutomateActivity.this, getString(R.string.automate_SureScreen));
					if(prefs!=null)
						prefs.edit().putInt("autostartScreen", screenOn?1:0).commit();
					}else{
					screenOn=false;
					screenCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }	    
	    
	    if(btCheckBox!=null){
	    	btCheckBox.setChecked(btOn);
	    	btCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					btOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartBluetooth", btOn?1:0).commit();
					}else{
				     btOn=false;
				     btCheckBox.setChecked(false);
				     ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }
	    
	    if(btDevCheckBox!=null){
	    	btDevCheckBox.setChecked(btDevOn);
	    	if(btDevOptsLayout!=null)
			btDevOptsLayout.setVisibility(btDevOn?View.VISIBLE:View.GONE);
	    	// The label shows the stored device names, or the Choose text when none are stored;
	    	// btDevText is assumed present whenever btDevCheckBox is.
	    	if(btDevOn){
	    		if(btNames!=null&&btNames.length()>0)
	    			btDevText.setText(btNames);
	    		else
	    			btDevText.setText(R.string.st_Choose);
	    		}

	    	btDevCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){					
					btDevOn=isChecked;
					if(btDevOptsLayout!=null)
					btDevOptsLayout.setVisibility(btDevOn?View.VISIBLE:View.GONE);
					if(prefs!=null)
						prefs.edit().putInt("autostartBluetoothDevice", btDevOn?1:0).commit();
					}else{
					btDevOn=false;
				    btDevCheckBox.setChecked(false);
				    ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }
	    
	    if(gpsCheckBox!=null){
	    	gpsCheckBox.setChecked(gpsOn);
	    	gpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){					
					// Turning GPS autostart on first shows an explanatory message, then saves the
					// flag.
					if(isChecked)
						ColorPickerDialog.showInfo(AutomateActivity.this, getString(R.string.autostartGPSmessage));
					
					gpsOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartGPS", gpsOn?1:0).commit();
					}else{
					gpsOn=false;
				    gpsCheckBox.setChecked(false);
				    ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }
	    
	    if(systemStartOptsLayout!=null)
	    	systemStartOptsLayout.setVisibility(rebootOn?View.VISIBLE:View.GONE);
	    
	    if(systemStartCheckBox!=null){
	    	systemStartCheckBox.setChecked(rebootOn);
	    	systemStartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){					
					rebootOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartReboot", rebootOn?1:0).commit();
					if(systemStartOptsLayout!=null)
		    			systemStartOptsLayout.setVisibility(rebootOn?View.VISIBLE:View.GONE);
					}else{
					rebootOn=false;
					systemStartCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }
	    
	    if(airplaneCheckBox!=null){
	    	airplaneCheckBox.setChecked(airplaneOn);
	    	airplaneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					airplaneOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartAirplane", airplaneOn?1:0).commit();
					}else{
					airplaneOn=false;
				    airplaneCheckBox.setChecked(false);
				    ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }	    
	    
	    // Only taps made while the controls are enabled count. On the seventh tap, any existing
	    // GPSService alarm is cancelled, the counter resets and a dialog offers to re-enable it.
	    if(captionText!=null){
	    	captionText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(loadStep==stateToken){
						clickCount++;
						if(clickCount>=7){
							  Intent intent = new Intent(AutomateActivity.this,GPSService.class);
							  // Same intent and request code 0, so this PendingIntent matches an
							  // alarm scheduled earlier the same way, and cancel removes it.
							  final PendingIntent serviceIntent = PendingIntent.getService(AutomateActivity.this,0,intent,0);
							  final AlarmManager alarmManager = (AlarmManager)(AutomateActivity.this.getSystemService( Context.ALARM_SERVICE ));
							  if (serviceIntent!=null) {
							      try {
							    	  alarmManager.cancel(serviceIntent);
							      }catch(Exception e){}
							      }
							  
							  AlertDialog.Builder builder = new AlertDialog.Builder(AutomateActivity.this);
							  builder.setTitle(R.string.st_Att);
							  builder.setMessage(R.string.autoGUSummary);
							  builder.setIcon(R.drawable.info);
							  builder.setPositiveButton(R.string.st__On,new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						
										  try {
											  if (serviceIntent!=null) {
											      // Wakes the device to start GPSService 15 000 ms
											      // from now, then every 15 000 ms after that;
											      // choosing the negative button leaves the alarm
											      // cancelled.
											      alarmManager.setRepeating(
											          AlarmManager.RTC_WAKEUP,
											          System.currentTimeMillis()+15*1000, 
											          15*1000, serviceIntent);							      
											      }
											  }catch(Exception e) {}									
								    	 
						                dialog.dismiss();
						                AppLogger.showWarning("Стрелка будет запущена через 15-60с");							    	
						            }
							  		});
							  builder.setNegativeButton(R.string.st__Off, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						
						                AppLogger.showWarning("Автозапуск ГУ отключен!");							    	
						                dialog.cancel();
						            }
						        });
							  AlertDialog alert = builder.create();							  
							  alert.show();
							  clickCount=0;
						}
					}
				}
	    		});
	    }	    
	    
	    // Clamped to the slider range: for example, a stored 35 shows and later saves as 20, and
	    // -3 becomes 0.
	    if (startDelay<0)
	    	startDelay=0;
	    if (startDelay>20)
	    	startDelay=20;
	    
	    if(delaySeekBar!=null){
	    	delaySeekBar.setMax(20);
	    	delaySeekBar.setProgress(startDelay);
	    	if (delayText!=null)
	    		delayText.setText(String.valueOf(startDelay)+getString(R.string.st_S));
	    	
	    	// Not gated by loadStep. Dragging only updates the field and label; the value is
	    	// committed once, when the touch ends.
	    	delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						startDelay=progress;
						if (startDelay<0)
					    	startDelay=0; 
					    if (startDelay>20)
					    	startDelay=20;
						if (delayText!=null)
							delayText.setText(String.valueOf(progress)+getString(R.string.st_S));
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
			
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (startDelay<0)
					    	startDelay=0; 
					    if (startDelay>20)
					    	startDelay=20;
					    if(prefs!=null)
					      	prefs.edit().putInt("systemStartDelay", startDelay).commit();				    					
					}
				});
	    }

	    if(dbCheckBox!=null){
	    	dbCheckBox.setChecked(dbLoadOn);
	    	if(dbOptsLayout!=null)
			dbOptsLayout.setVisibility(dbLoadOn?View.VISIBLE:View.GONE);
	    	dbCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			         // The pending one-shot db_AutoLoad broadcast is cancelled on every change,
			         // before the gate check, so even a disabled tap drops an alarm set earlier.
			         Intent intent = new Intent(AutomateActivity.this,ExtCommands.class);
			         intent.setAction("db_AutoLoad");			         
				     PendingIntent pIntent = PendingIntent.getBroadcast(AutomateActivity.this,0,intent,PendingIntent.FLAG_ONE_SHOT);
					 final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);					
					 alarmManager.cancel(pIntent);

					if(loadStep==stateToken){
					dbLoadOn=isChecked;
					if(dbOptsLayout!=null)
						dbOptsLayout.setVisibility(dbLoadOn?View.VISIBLE:View.GONE);
					if(prefs!=null)
						prefs.edit().putInt("autostartDBLoad", dbLoadOn?1:0).apply();

					// The next load is the last load plus 144,000,000 ms (40 hours); for example,
					// lastLoad 1,000,000,000 gives 1,144,000,000. A last load in the future, or
					// none stored (below 1), gives now plus five minutes instead.
					long lastLoad=prefs.getLong("db_LastLoad",0);
					long tNextLoad=144000000L + lastLoad;
					if (lastLoad>System.currentTimeMillis() || lastLoad<1)
						tNextLoad=System.currentTimeMillis() + 5*60000;
					long nextLoad=tNextLoad;
					
					// Below API 23 a one-shot RTC alarm is set only when checked, and db_NextLoad
					// is stored either way. From API 23 the job service is scheduled or cancelled
					// instead.
					if(Build.VERSION.SDK_INT<23){
						if (isChecked) 
							alarmManager.set(AlarmManager.RTC,nextLoad,pIntent);
						if(prefs!=null) prefs.edit().putLong("db_NextLoad",nextLoad).apply();
					}else if (isChecked)
						AutoDBJobService.scheduleJob(false);
					else
						AutoDBJobService.cancelJob();						
					}else{
					dbLoadOn=false;
					dbCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
					}
				}
	    	});
	    }	    		    		    
	    
	    if(dbWifiCheckBox!=null){
	    	dbWifiCheckBox.setChecked(dbWifiOn);
	    	dbWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					dbWifiOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autostartDBonlyWIFI", dbWifiOn?1:0).apply();
					// From API 23, any enabled change reschedules the job, whether or not database
					// loading itself is on.
					if(Build.VERSION.SDK_INT>=23)
						AutoDBJobService.scheduleJob(false);
					}else{
					dbWifiOn=false;
					dbWifiCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
				}
	    	}
	    });
	    }	    		    		    

	    // Hidden until AppListLoadTask shows it while loading.
	    if(progressBar!=null)
	    	progressBar.setVisibility(View.INVISIBLE);
	    
	    if(appButton!=null){
	    	appButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Each enabled tap reloads the package list in the background; the picker
					// opens from onPostExecute.
					if(loadStep==stateToken){				    
						new AppListLoadTask(AutomateActivity.this).execute();	
					}else
						{
						ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
						}
						
				}
	    	});	    	
	    }
	    
	    if(appsLabel!=null){
	    	if(apps!=null&&apps.length()>0)
	    		appsLabel.setText(apps);
	    	else
	    		appsLabel.setText(R.string.st_Choose);
	    }

	    if(appCheckBox!=null){
	    	appCheckBox.setChecked(appStopOn);
	    	appCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(loadStep==stateToken){
					appStopOn=isChecked;
					if(prefs!=null)
						prefs.edit().putInt("autoStopApp", appStopOn?1:0).commit();
					// Each enabled change, on or off, shows an explanatory toast after saving.
					AppLogger.showToast(AutomateActivity.this, R.drawable.infod,
							getString(R.string.st_Att), getString(R.string.st_AutoStopToast),
							1);					
					}else{
					appStopOn=false;
					appCheckBox.setChecked(false);
					ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
				}
	    	
	    	}
	    });
	    }		    
	        
	    
	    if(btDevButton!=null){
	    	btDevButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(loadStep==stateToken){
					BluetoothAdapter btAdapter=BluetoothAdapter.getDefaultAdapter();
					// The picker opens only when an adapter exists and Bluetooth is on; otherwise
					// an error toast is shown.
					if(btAdapter!=null&&btAdapter.getState()==BluetoothAdapter.STATE_ON){
						if(prefs!=null)
						try {
							// Rereads the stored lists, because the OK handler below updates only
							// preferences and not these fields.
							btDevs=prefs.getString("autostartBTDevs", "");
							btNames=prefs.getString("autostartBTNames", "");
						}catch(Exception e){
							AppLogger.logError(e,1031,1011);
							}
						
						
					    AlertDialog.Builder builder = new AlertDialog.Builder(AutomateActivity.this);
					    builder.setTitle(R.string.settings_BTDevTitle);
					    builder.setIcon(R.drawable.bluetooth);
					    // Bonded devices fill two parallel lists, names and addresses, with one
					    // index per device.
					    Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
					    final List<String> nameStrings = new ArrayList<String>();
					    final List<String> addrStrings = new ArrayList<String>();
				        for (BluetoothDevice bt : pairedDevices) {
				        	nameStrings.add(bt.getName());
				        	addrStrings.add(bt.getAddress());
				        }
					    // Defaults to all false and is shared by the multi-choice callback and the
					    // OK handler; the dialog writes each tap into it.
					    final boolean selection[]=new boolean[nameStrings.size()];

					    String [] selDevsArr=null;
					    
					    if (btDevs!=null&&btDevs.length()>0) {
					    try {
					    	selDevsArr=btDevs.split(",");
					    }catch(Exception e){
					    	AppLogger.logError(e,1031,1021);
					    	}
					    if (selDevsArr!=null) {
					    for (int i=0;i<addrStrings.size();i++) {
					    		selection[i]=false;
				    			// Preselection matches on address, so a renamed device stays
				    			// selected; stored addresses that are no longer bonded are
				    			// ignored.
				    			for (String browser : selDevsArr) {
					    		    if (addrStrings.get(i).equals(browser))
					    		    	selection[i]=true;
					    			}			    			
					    	}
					    }
					    }
					    
					    builder.setMultiChoiceItems(nameStrings.toArray(new String[] {}), selection,
					    	new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which, boolean isChecked) {
									try {
										selection[which]=isChecked;
									} catch (Exception e) {
										AppLogger.logError(e,1031,1022);
										}										 																		
								}});
					    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
								if(prefs!=null) {
									 // Local variables shadow the fields; the lists are rebuilt in
									 // bonded-device order from the selection array.
									 String btDevs="";
									 String btNames="";
									 for(int i=0; i<addrStrings.size(); i++){
										if (selection[i]) {
											if (btDevs.length()>0)
												btDevs+=",";
											btDevs+=addrStrings.get(i);
											if (btNames.length()>0)
												btNames+=",";
											btNames+=nameStrings.get(i);
										    }
										 }
									try {
										// An empty selection removes the keys instead of storing
										// empty strings.
										if(btDevs!=null&&btDevs.length()>0)
											prefs.edit().putString("autostartBTDevs", btDevs).commit();
										else
											prefs.edit().remove("autostartBTDevs").commit();
										if(btNames!=null&&btNames.length()>0)
											prefs.edit().putString("autostartBTNames", btNames).commit();
										else
											prefs.edit().remove("autostartBTNames").commit();
											
									  if (btDevText!=null) {
									    	if(btNames!=null&&btNames.length()>0)
									    		btDevText.setText(btNames);
									    	else
									    		btDevText.setText(R.string.st_Choose); 
									  		}									
									 } catch (Exception e) {
										AppLogger.logError(e,1031,1031);
										}									
									 }
					        	dialog.dismiss();
					        }
					    });
					    builder.show();	
					    
									}else{
										AppLogger.showToast(AutomateActivity.this, R.drawable.infod,
												getString(R.string.st_Error), getString(R.string.settings_BTDevErr),
												1);												 
									}
								}else{
									ColorPickerDialog.showProInfoDialog(AutomateActivity.this);
								}
						}
	    	});
	    }	    
	    

		// Not gated by loadStep. It reads all four controls and commits them in one editor, so
		// each stored flag always mirrors its control after any click.
		netRadioListener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				netAllOn=radioAll.isChecked();
				netWifiOn=radioWifi.isChecked();
				netMobOn=radioMobile.isChecked();
				netStopOn=netStopCheckBox.isChecked();
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("autostartNetAll", netAllOn?1:0);
				ed.putInt("autostartNetWifi", netWifiOn?1:0);
				ed.putInt("autostartNetMob", netMobOn?1:0);
				ed.putInt("autostopNet", netStopOn?1:0);				
				ed.commit();
				netStopCheckBox.setVisibility(netAllOn?View.GONE:View.VISIBLE);
			}
		};	    

		// A click listener does not fire on setChecked, so setting the initial states does not
		// write to preferences.
		radioAll.setChecked(netAllOn);
		radioAll.setOnClickListener(netRadioListener);
		
		  radioWifi.setChecked(netWifiOn);
		  radioWifi.setOnClickListener(netRadioListener);
		  
		  radioMobile.setChecked(netMobOn);
		  radioMobile.setOnClickListener(netRadioListener);

		  netStopCheckBox.setChecked(netStopOn);
		  netStopCheckBox.setOnClickListener(netRadioListener);
		
		  
	}
	    
	
	

	/**
	 * Shows a multi-choice dialog backed by appAdapter. Selection is driven by each row's check
	 * box through AppItem, so the item click listener does nothing. Save joins the selected
	 * package names and labels with commas and stores them, or removes both keys when nothing is
	 * selected. Saving is not gated by loadStep.
	 */
	void showAppPicker() {
	
		
		final Dialog dialog = new Dialog(this);
		// The left-icon feature must be requested before setContentView; the icon itself is set
		// after show.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.autoappdialog);
		dialog.setTitle(R.string.settings_AutoApp);
		dialog.setCancelable(true);
		final ListView list=(ListView)dialog.findViewById(R.id.rlist);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// With a null adapter the list is empty, getCount is 0 and Save removes both stored keys.
		if (appAdapter!=null)
			list.setAdapter(appAdapter);					
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> acs, View v, int itemNum, long id) {
				}
			});
		
		Button btnSave = (Button) dialog.findViewById(R.id.button1);
		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Despite the names, these collect package names and app labels.
				String btDevs="";
				String btNames="";
				for(int i=0; i<list.getCount(); i++){
					// Reads the AppItem objects whose selected flag the row check boxes update,
					// not the ListView's own checked positions.
					AppItem item=(AppItem)list.getAdapter().getItem(i);
					if (item!=null) 
						if (item.isSelected()) {
							if (btDevs.length()>0)
								btDevs+=",";
							btDevs+=item.packageName;
							if (btNames.length()>0)
								btNames+=",";
							btNames+=item.label;
						    }
					 }
				
				dialog.dismiss();							
				
				if(btDevs!=null&&btDevs.length()>0) {
					
					prefs.edit().putString("autostartApps", btDevs).commit();
					prefs.edit().putString("autostartAppNames", btNames).commit();
					
					  if (appsLabel!=null) {
					    		appsLabel.setText(btNames);
					  		}
					
				} else {
					prefs.edit().remove("autostartApps").commit();
					prefs.edit().remove("autostartAppNames").commit();
					 if (appsLabel!=null) {
					    	if(btNames!=null&&btNames.length()>0)
					    		appsLabel.setText(btNames);
					    	else
					    		appsLabel.setText(""); 
					  		}
					}						
				}});
		
		
		dialog.show();
		
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.app);							
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_opts);		

		  setTitle(getString(R.string.settings_Auto));		  
		  // Action bar icon and up navigation are set above API 14; any failure is ignored.
		  if (Build.VERSION.SDK_INT > 14) {
				try {	
					getActionBar().setIcon(R.drawable.setaut);
					getActionBar().setHomeButtonEnabled(true);
					getActionBar().setDisplayHomeAsUpEnabled(true);	
				}catch (Exception e){
				}
			}	    					  
		  
		prefs =PreferenceManager.getDefaultSharedPreferences(this);
		stateToken=180;
		dbCheckBox = (CheckBox)findViewById(R.id.cbDB);
		dbOptsLayout = (LinearLayout)findViewById(R.id.dbOpts);
		captionText = (TextView)findViewById(R.id.twCaption1);
		dbWifiCheckBox=(CheckBox) findViewById(R.id.cbDBwifi);
		cradleCheckBox= (CheckBox)findViewById(R.id.cbCradle);
		powerCheckBox=(CheckBox)findViewById(R.id.cbPower);
		powerOptsLayout = (LinearLayout)findViewById(R.id.powerOpts);
		nonUsbCheckBox=(CheckBox)findViewById(R.id.cbNonUSB);
		onlyWirelessCheckBox=(CheckBox)findViewById(R.id.cbOnlyWireless);
		onlyLandCheckBox=(CheckBox)findViewById(R.id.cbOnlyLand);
		stateToken=stateToken*2;
		gpsCheckBox=(CheckBox)findViewById(R.id.cbGPS);
		systemStartCheckBox=(CheckBox)findViewById(R.id.cbSystemStart);
		airplaneCheckBox=(CheckBox)findViewById(R.id.cbAirplane);
		delaySeekBar=(SeekBar)findViewById(R.id.sliderSystemStartDelay);
		systemStartOptsLayout = (LinearLayout)findViewById(R.id.systemStartOpts);
		delayText = (TextView)findViewById(R.id.twSystemStartDelay);
		netCheckBox=(CheckBox)findViewById(R.id.cbNet);
		btCheckBox=(CheckBox)findViewById(R.id.cbBT);
		usbCheckBox=(CheckBox)findViewById(R.id.cbUSB);
		screenCheckBox=(CheckBox)findViewById(R.id.cbScreen);
		btDevCheckBox=(CheckBox)findViewById(R.id.cbBTDev);
		btDevOptsLayout = (LinearLayout)findViewById(R.id.BTDevOpts);
		netOptsLayout = (LinearLayout)findViewById(R.id.NetOpts);
		btDevButton=(Button)findViewById(R.id.btnBTDev);
		btDevText=(TextView)findViewById(R.id.twBTDev);				
		progressBar=(ProgressBar)findViewById(R.id.appPB);
		appButton=(Button)findViewById(R.id.btnApp);
		appsLabel=(TextView)findViewById(R.id.twApp);
		appCheckBox=(CheckBox)findViewById(R.id.cbApp);
		stateToken=stateToken-1;
		checkVerCheckBox=(CheckBox)findViewById(R.id.cbCheckVer);
		radioAll = (RadioButton)findViewById(R.id.radio10);
		radioWifi = (RadioButton)findViewById(R.id.radio11);
		radioMobile = (RadioButton)findViewById(R.id.radio12);
		netStopCheckBox = (CheckBox)findViewById(R.id.cbNetStop);
		
		
		applySettingsToViews();
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.helpmenu, menu);	    
	   return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home: 
	    	super.onBackPressed();
	        return true;
	    case R.id.item1:
	    	Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/a120.htm"));
	    	startActivity(intent1);
	    	return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
    	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		}
	
	
	/**
	 * Orders AppItem objects by label, ignoring case; compare casts both arguments, so it must
	 * only be given AppItem instances.
	 */
	class AppNameComparator implements Comparator{
	    public int compareNames(AppItem obj1,AppItem obj2){
	       return obj1.label.compareToIgnoreCase(obj2.label);
	    }
		@Override
		public int compare(Object arg0, Object arg1) {
			return(int)(compareNames((AppItem)arg0,(AppItem)arg1));
		}
	}	
	

    /**
     * One installed package as shown in the picker. selected is set by loadInstalledApps from
     * stored names and changed by the row check box.
     */
    class AppItem{
         private Drawable icon;
         private String label="";
         private String packageName="";
         private String versionName="";
         private int versionCode=0;
         boolean selected=false;
         void setSelected(boolean selGPX){
        	 selected=selGPX;
         }
         boolean isSelected(){
        	 return selected;
         }
    }
	
	/**
	 * Binds AppItem rows using the shared ViewHolder. The label view's tag always holds the row's
	 * current AppItem, so the check box listener updates the item shown rather than the one the
	 * recycled view first held.
	 */
	class AppListAdapter extends ArrayAdapter<AppItem> {
	    private final Context context;
	    private final  AppItem[] items;
	 
	    public AppListAdapter(Context context,AppItem[] items) {
		super(context, R.layout.autoappdialogitem, items);
		this.context = context;
		this.items=items;
	    }
	 
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	            convertView = inflater.inflate(R.layout.autoappdialogitem, null);

	            final CheckListAdapter.ViewHolder holder = new CheckListAdapter.ViewHolder();
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	            holder.label = (TextView) convertView.findViewById(R.id.label);
	            holder.check=(CheckBox)convertView.findViewById(R.id.check);
	            // Installed once per new row view; it writes into whatever AppItem is currently
	            // tagged on the label.
	            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                @Override
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                    AppItem element = (AppItem) holder.label.getTag();
	                    if (element!=null)
	                    	element.setSelected(buttonView.isChecked());
	                }
	            });

	            convertView.setTag(holder);
	            // The tag is updated before setChecked below, so the change callback writes the
	            // new item's own state back to that same item. Reversing the order would copy it
	            // into the previously shown item.
	            holder.label.setTag(items[position]);
	        } else {
	            ((CheckListAdapter.ViewHolder) convertView.getTag()).label.setTag(items[position]);
	        }
	        CheckListAdapter.ViewHolder holder = (CheckListAdapter.ViewHolder) convertView.getTag();
	        holder.icon.setImageDrawable(items[position].icon);
	        holder.label.setText(items[position].label);
	        holder.check.setChecked(items[position].selected);

	        return convertView;
	    }
	 
	}

	/**
	 * Row holder of AppListAdapter: the icon, label and check box of one app row.
	 */
	static class CheckListAdapter {
		static class ViewHolder {
			ImageView icon;
			TextView label;
			CheckBox check;
		}
	}

	/**
	 * Loads, sorts and wraps the package list off the UI thread, then opens the picker. The
	 * UI-thread callbacks show and hide the progress bar around the work.
	 */
	class AppListLoadTask extends AsyncTask<Void,Void,Void>{
		Context context;
		public AppListLoadTask(Context acontext) {
			context=acontext;
		}
		@Override
		protected Void doInBackground(Void... arg0) {			
			try {
			    AppNameComparator cmp = new AppNameComparator();
			    
				// Packages without a versionName are skipped; any exception is logged and leaves
				// appAdapter null.
				ArrayList<AppItem> rgFiles=loadInstalledApps(false);
										
				Collections.sort(rgFiles,cmp);
				appAdapter=new AppListAdapter(context,(AppItem[])rgFiles.toArray(new AppItem[0]));
				} catch (Exception e) {	
				AppLogger.logError(e,1031,1051);
				}			
			return null;
		}
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
			}
		
		protected void onPreExecute() {
			if (progressBar!=null)			
				progressBar.setVisibility(View.VISIBLE);
			// Cleared before loading so a failed load cannot show a stale list.
			appAdapter=null;
			}
		
		@Override
		protected void onCancelled() {
			if (progressBar!=null)			
				progressBar.setVisibility(View.INVISIBLE);
			}
		
		protected void onLoadFinished(Void result){
			if (progressBar!=null)			
				progressBar.setVisibility(View.INVISIBLE);
			// The picker is skipped when the activity is finishing, since its dialog would have no
			// window.
			if (!isFinishing())
				showAppPicker();					
		}
	}	
}
