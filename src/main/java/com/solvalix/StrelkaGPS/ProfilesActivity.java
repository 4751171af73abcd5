/*
 * Lets the user pick and store radar-alert settings in the default SharedPreferences: the ray mode
 * (0, 1, 2 or off), per-mode ray widths, automatic switching by speed and duration, voice alerts
 * and a moto mode. onCreate reads the stored values, wires the radio buttons, check boxes and seek
 * bars, and applies the PRO state that SettingsStore.loadConfig reports. Every listener writes its
 * own preference key as soon as the user changes a value, so nothing is saved when the screen
 * closes. The auto-mode controls are shown or hidden by refreshSeekBarVisibility, which depends on
 * both autoRayMode and the visibility of the auto check box.
 */
package com.solvalix.StrelkaGPS;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ProfilesActivity extends Activity {
	
	RadioButton radioMode0 ;
	RadioButton radioMode1 ;
	RadioButton radioMode2 ;
	RadioButton radioModeOff ;
	
	Button rayButton0;
	Button rayButton1;
	Button rayButton2;
	/**
	 * Built only when the PRO state is unlocked, so rayButton0..2 are wired to open the width
	 * dialog only in that case.
	 */
	View.OnClickListener rayButtonListener;
	CheckBox autoModeCheckBox;
	CheckBox sayModeCheckBox;
	
	SeekBar speedSeekBar ;
	TextView speedText;
	SeekBar durationSeekBar ;
	TextView durationText;

	ImageView motoButton;
	
	TextView rayWidthText;
	TextView speedCaption;
	TextView durationCaption;
	
	
	SharedPreferences prefs=null;
	
	/**
	 * Set to 10 in onCreate and incremented once to 11 before the check boxes are wired; the
	 * check-box listeners compare its string form with expectedCheckValue.
	 */
	int checkValue=10;
	/**
	 * Filled from element 7 of the loaded config; stays empty when the config or that element is
	 * null, and then no check-box click can match it.
	 */
	String expectedCheckValue="";
	
	/**
	 * Width of the ray for the mode being edited in the width dialog; it is shared by the dialog's
	 * buttons and saveRayWidth.
	 */
	int   rayWidth=50;
	boolean autoRayMode = false; //Признак автоматического режима
	boolean sayRayMode = true; //Признак голосового оповещения в режиме радара
	int autoSpeed=90; //Условная скорость для переключения на автоматический режим радар детектора
	int autoDuration=3; //Продолжительность снижения скорости для отключения автоматического режима радар детектора
	int rayMode = -1; //Текущий режим RAY по умолчанию
	
	boolean motoMode=false; //Текущий МОТО режим
	
	boolean unlocked=false;  // признак PRO версии
	
	/**
	 * Shows the six speed and duration controls only when auto mode is on and the auto check box
	 * is visible; otherwise they are GONE. The check box is visible only for modes 1 and 2, so in
	 * mode 0 or off these controls stay hidden even if autoRayMode is true. Nothing happens before
	 * the check box has been found.
	 */
	private void refreshSeekBarVisibility(){
        if (autoModeCheckBox != null) {
        	if (speedSeekBar!=null) speedSeekBar.setVisibility(autoRayMode&&(autoModeCheckBox.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        	if (durationSeekBar!=null) durationSeekBar.setVisibility(autoRayMode&&(autoModeCheckBox.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        	if (speedText!=null) speedText.setVisibility(autoRayMode&&(autoModeCheckBox.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        	if (durationText!=null) durationText.setVisibility(autoRayMode&&(autoModeCheckBox.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        	if (speedCaption !=null) speedCaption.setVisibility(autoRayMode&&(autoModeCheckBox.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        	if (durationCaption!=null) durationCaption.setVisibility(autoRayMode&&(autoModeCheckBox.getVisibility()==View.VISIBLE)?View.VISIBLE:View.GONE);
        }	
	}	

	/**
	 * The starting width is the built-in default for the mode, RAY_WIDE_BY_MODE[index]. A stored
	 * "settings_RayWide"+index value replaces it if there is one. index must be 0, 1 or 2.
	 */
	void  showRayWidthDialog(final int index){
		rayWidth = RadarSettings.RAY_WIDE_BY_MODE[index]; 

		if (prefs!=null)
			try
			{
				rayWidth = prefs.getInt("settings_RayWide"+index, rayWidth);
			} catch (Exception e){AppLogger.logError(	e, 1034, 1001);}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Index 2 and 1 get their own titles; any other index uses the mode 0 title.
		builder.setTitle(  (index==2)? R.string.settings_CityModeItems2  : (index==1)? R.string.settings_CityModeItems1:R.string.settings_CityModeItems0);
		builder.setIcon(R.drawable.setray);
		
		LayoutInflater li = getLayoutInflater();
		View graphview = li.inflate(R.layout.raymode_opts, null);
		// If the layout cannot be inflated the dialog is not shown, and rayWidth keeps the value
		// that was just loaded.
		if (graphview==null) return;
		rayWidthText=(TextView)graphview.findViewById(R.id.textRay);
		if (rayWidthText!=null) rayWidthText.setText(rayWidth+getString(R.string.st_M));
		
		( (Button)(graphview.findViewById(R.id.btnPlus))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Steps of 5; a step is taken only while the width is below DEFAULT_DISTANCE, and
				// every step is saved at once.
				if (rayWidth<RadarSettings.DEFAULT_DISTANCE) {
					rayWidth+=5;
					saveRayWidth(index);
				}
			}});

		( (Button)(graphview.findViewById(R.id.btnMinus))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Lowers the width only while it is above MIN_RAY_WIDE; the buttons change the
				// value in steps of 5.
				if (rayWidth>RadarSettings.MIN_RAY_WIDE) {
					rayWidth-=5;
					saveRayWidth(index);
				}
			}});
	
		
		// The plus and minus buttons have already saved each change, so OK only closes the dialog.
		builder.setPositiveButton(R.string.st_OK , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}});
		
		builder.setView(graphview);
		AlertDialog ad = builder.create();
		ad.show();		
	}

	
	//Сохранение и отображение нового значения радиуса
	void saveRayWidth(int index){
		if (prefs!=null)
	    	prefs.edit().putInt("settings_RayWide"+index, rayWidth).commit();
		if (rayWidthText!=null) rayWidthText.setText(rayWidth+getString(R.string.st_M));
	}  
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raymode);
	    setTitle(getString(R.string.profilestitle));

	    // The action bar icon and Up navigation are set only above API 14. Any exception is
	    // swallowed, such as a null action bar on a theme that has none.
	    if (Build.VERSION.SDK_INT > 14) {
	    		try{
			        final ActionBar actionBar = getActionBar();
			        actionBar.setIcon(R.drawable.setray);
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
	    		}
	    		catch (Exception e){}
        }

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkValue=10;

	    if (prefs!=null)
	    try
	    {
	    	rayMode = prefs.getInt("settings_RayMode", rayMode);
	    	// Booleans are stored as ints, 1 for true. When a key is missing, auto mode defaults
	    	// to off and voice alerts to on.
	    	autoRayMode = (prefs.getInt("settings_RayModeAuto", 0)==1);
	    	sayRayMode = (prefs.getInt("settings_SayRayMode", 1)==1);
	    	// These are raw seek-bar progress values and not km/h or minutes; the offsets are
	    	// added only for display below.
	    	autoSpeed =prefs.getInt("settings_RayModeAutoSpeed", 30);
	    	autoDuration=prefs.getInt("settings_RayModeAutoDuration", 2);
	    	motoMode=(prefs.getInt("settings_RayModeMoto", 0)==1);
	    } catch (Exception e){AppLogger.logError(	e, 1034, 1001);}

		SettingsStore sst = new SettingsStore(this, this.getPackageName());
		
		String[] versionName=sst.loadConfig();
		// Unlocks PRO only when element 0 of the config equals characters 4 to 8 of the package
		// name. A null config leaves it locked.
		if (versionName!=null&&versionName[0].equals(this.getPackageName().substring(4,9))) 
			unlocked=true; //PRO версия?

		if (versionName!=null && versionName[7]!=null) {
			expectedCheckValue = versionName[7];
		}

		
		// When locked, auto mode is forced off in memory; the stored preference changes only when
		// the check box is clicked.
		if (!unlocked) autoRayMode=false;
		
	    radioMode0 = (RadioButton)findViewById(R.id.radio0);
	    radioMode1 = (RadioButton)findViewById(R.id.radio1);
	    radioMode2 = (RadioButton)findViewById(R.id.radio2);
	    radioModeOff = (RadioButton)findViewById(R.id.radio3);
	    
	    // One listener serves all four radio buttons. It maps the clicked id to rayMode, with any
	    // unknown id treated as mode 0, and shows the auto check box only for modes 1 and 2. Then
	    // it re-checks exactly one radio, saves the mode with apply and refreshes the seek bars.
	    // It reads autoModeCheckBox, which is assigned later in onCreate, so it depends on clicks
	    // coming only after onCreate has finished.
	    radioModeListener = new View.OnClickListener() {
			@Override public void onClick(View view) {
	            // Check which radio button was clicked
	            switch(view.getId()) {
	                case R.id.radio0:
	                	rayMode=0;
	                	autoModeCheckBox.setVisibility(View.GONE);
	                    break;
	                case R.id.radio1:
	                	rayMode=1;
	                	autoModeCheckBox.setVisibility(View.VISIBLE);
	                    break;
	                case R.id.radio2:
	                	rayMode=2;
	                	autoModeCheckBox.setVisibility(View.VISIBLE);
	                    break;
	                case R.id.radio3:
	                	rayMode=-1;
	                	autoModeCheckBox.setVisibility(View.GONE);
	                    break;
	                default:
	                	rayMode=0;
	                	autoModeCheckBox.setVisibility(View.GONE);
	                    break;
	            }
	            radioMode0.setChecked(rayMode== 0);
	            radioMode1.setChecked(rayMode== 1);		    	    
	            radioMode2.setChecked(rayMode== 2);
	            radioModeOff.setChecked(rayMode== -1);
				if (prefs!=null)
					try
					{
				    	prefs.edit().putInt("settings_RayMode", rayMode).apply();
					} catch (Exception e){AppLogger.logError(	e, 1034, 1001);}
				refreshSeekBarVisibility();
		}
	};
	    
	    radioMode0.setChecked(rayMode== 0);
	    radioMode0.setOnClickListener(radioModeListener);
	    radioMode1.setChecked(rayMode== 1);
	    radioMode1.setOnClickListener(radioModeListener);
	    radioMode2.setChecked(rayMode== 2);
	    radioMode2.setOnClickListener(radioModeListener);
	    radioModeOff.setChecked(rayMode== -1);
	    radioModeOff.setOnClickListener(radioModeListener);

	    // In moto mode, radio 1 gets the moto label.
	    if (motoMode)  radioMode1.setText(R.string.settings_CityModeItems1m); 
	    
	    if(unlocked)
	    {
		    rayButtonListener = new View.OnClickListener() {
				@Override public void onClick(View view) {
		            // Maps btn0, btn1 and btn2 to width indexes 0, 1 and 2; any other id falls
		            // back to 0.
		            int rw=0;
		            switch(view.getId()) {
		                case R.id.btn0:
		                	rw=0;
		                    break;
		                case R.id.btn1:
		                	rw=1;
		                    break;
		                case R.id.btn2:
		                	rw=2;
		                    break;
		                default:
		                	rw=0;
		                    break;
		            }
		            showRayWidthDialog(rw);
				}
			};
			rayButton0=(Button)findViewById(R.id.btn0);
		    rayButton1=(Button)findViewById(R.id.btn1);
		    motoButton=(ImageView)findViewById(R.id.motobtn);
		    rayButton2=(Button)findViewById(R.id.btn2);
		    
		    if(motoButton!=null)
		    if(unlocked)
		    {
		    	motoButton.setVisibility(View.VISIBLE);
		    	// The moto icon's tint shows the current moto state; the same two colours are set
		    	// again when it is toggled.
		    	motoButton.setColorFilter(motoMode?-256:-3355444);
		    	
				motoButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ProfilesActivity.this); 
						builder.setTitle(	R.string.settings_CityModeItems1m);
						builder.setMessage(motoMode?R.string.settings_MotoDialogTextOff:R.string.settings_MotoDialogTextOn);
						builder.setIcon(R.drawable.bike);

						builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// Runs only after the user confirms. Toggles moto mode, saves it,
								// and updates the icon and the radio 1 label.
								motoMode=!motoMode;
								if (prefs!=null)
									prefs.edit().putInt("settings_RayModeMoto", motoMode?1:0).apply();
								
								motoButton.setColorFilter(motoMode?-256:-3355444);
					    		radioMode1.setText(motoMode?R.string.settings_CityModeItems1m:R.string.settings_CityModeItems1); 
					    		
								dialog.dismiss();
								// Loads the radar types and writes the new moto state as the
								// "IsBack" pref, but only for types that have alerts and fastMode
								// set.
								RadarSettings rs = new RadarSettings(ProfilesActivity.this, true, true, false, -1, false, 0);
								for(String rti:RadarSettings.RADAR_TYPE_IDS){
									RadarAlert ra=rs.getRadarType(rti);
									if (ra!=null&&ra.alerts!=null&&ra.fastMode) ra.savePref("IsBack", motoMode?1:0, 1);
								}
								// Turning moto mode on or off also switches to mode 1 through a
								// simulated click, so the radio listener saves it. If auto mode is
								// checked, a simulated click unchecks it, and that listener saves
								// auto mode as off.
								if (rayMode!=1) radioMode1.performClick(); 
								if (autoModeCheckBox.isChecked()) autoModeCheckBox.performClick();
						}});

						builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel(); 
						}});
						AlertDialog ad = builder.create();
						ad.show();				
				}});		    	
		    }
		    else
		    	motoButton.setVisibility(View.GONE);
	    }

	    if (unlocked)
	    {
		    rayButton0.setOnClickListener(rayButtonListener);
		    rayButton1.setOnClickListener(rayButtonListener);
		    rayButton2.setOnClickListener(rayButtonListener);
	    }	    
	    
	    // Brings checkValue to 11. This must run before any check-box click, because the listeners
	    // compare this value.
	    checkValue++;
	    autoModeCheckBox=(CheckBox)findViewById(R.id.cb10);
	    if (autoModeCheckBox!=null) {
	    	if (!unlocked) autoRayMode=false;
	    	autoModeCheckBox.setChecked(autoRayMode);
	    	// Initial visibility matches the radio listener: visible only for modes 1 and 2
	    	// (rayMode > 0).
	    	autoModeCheckBox.setVisibility(rayMode>0?View.VISIBLE:View.GONE);
	    	autoModeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (autoModeCheckBox!=null&&unlocked)
						autoRayMode = autoModeCheckBox.isChecked();
					else
						autoRayMode=false;
					// If the stored check value does not equal the current checkValue, the box is
					// unchecked, the PRO info dialog is shown and auto mode is saved as off.
					if (!expectedCheckValue.equals(String.valueOf(checkValue)))
					{
						autoModeCheckBox.setChecked(false);
						ColorPickerDialog.showProInfoDialog(ProfilesActivity.this);
						autoRayMode=false;//Здесь и далее дополнительная проверка для защиты от потрошения
					}
					// Uses commit, so the new value is stored before the seek bars are refreshed.
					prefs.edit().putInt("settings_RayModeAuto", autoRayMode?1:0).commit();
				    refreshSeekBarVisibility();
				}});
	    }
	    
	    sayModeCheckBox=(CheckBox)findViewById(R.id.cbSayRayMode);
	    if (sayModeCheckBox!=null) {
	    	// When locked, the box shows unchecked even if voice alerts are stored as on.
	    	if (!unlocked) sayRayMode=false;
	    	sayModeCheckBox.setChecked(sayRayMode);
	    	sayModeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (sayModeCheckBox!=null&&unlocked)
					sayRayMode = sayModeCheckBox.isChecked();
					else
						sayRayMode=false;
					// Same comparison as for the auto check box; on a mismatch, voice alerts are
					// turned off and saved as 0.
					if (!expectedCheckValue.equals(String.valueOf(checkValue)))
					{
						sayModeCheckBox.setChecked(false);
						ColorPickerDialog.showProInfoDialog(ProfilesActivity.this);
						sayRayMode=false;//Здесь и далее дополнительная проверка для защиты от потрошения
					}
					if (sayModeCheckBox!=null) prefs.edit().putInt("settings_SayRayMode", sayRayMode?1:0).commit();
				}});
	    }
	    	
	    speedSeekBar=(SeekBar)findViewById(R.id.rsb1);
	    speedText=(TextView)findViewById(R.id.rtw1);
	    speedCaption=(TextView)findViewById(R.id.textView1);
	    durationCaption=(TextView)findViewById(R.id.textView2);
	    speedText=(TextView)findViewById(R.id.rtw1);
	    if (speedSeekBar!=null&&speedText!=null) {
	    	// Progress 0..70 is shown as 60..130 km/h by adding 60. For example, the default 30 is
	    	// shown as 90 km/h. The raw progress is saved only when the drag ends.
	    	speedSeekBar.setMax(70);
	    	speedSeekBar.setProgress(autoSpeed);
	    	speedText.setText((autoSpeed+60)+getString(R.string.st_kmh));
			speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
					speedText.setText((arg1+60)+getString(R.string.st_kmh));
				}
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					if (speedSeekBar!=null) prefs.edit().putInt("settings_RayModeAutoSpeed", speedSeekBar.getProgress()).commit();
				}
			});
	    }

	    durationSeekBar=(SeekBar)findViewById(R.id.rsb2);
	    durationText=(TextView)findViewById(R.id.rtw2);
	    if (durationSeekBar!=null&&durationText!=null) {
	    	// Progress 0..14 is shown as 1..15 minutes by adding 1. For example, the default 2 is
	    	// shown as 3 minutes.
	    	durationSeekBar.setMax(14);
	    	durationSeekBar.setProgress(autoDuration);
	    	durationText.setText((autoDuration+1)+getString(R.string.st_Minute));
			durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
					durationText.setText((arg1+1)+getString(R.string.st_Minute));
				 }
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					if (durationSeekBar!=null) prefs.edit().putInt("settings_RayModeAutoDuration", durationSeekBar.getProgress()).commit();
			}});
	    }
	    
	    // Sets the first visibility from the loaded values now that all the controls have been
	    // found.
	    refreshSeekBarVisibility();
	    
	}				

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.helpmenu, menu);
    	return super.onCreateOptionsMenu(menu);
    	}
	
	@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	       // Handle presses on the action bar items
	       switch (item.getItemId()) {

	           // The help item opens a fixed help page with an ACTION_VIEW intent, which the
	           // system sends to a browser.
	           case R.id.item1:
	        	    Uri uri;
	        		uri = Uri.parse("http://helpsite.example/a131.htm");
	        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                startActivity(intent);
	               return true;
	           // The action bar's Up button acts the same as Back.
	           case android.R.id.home:
	        	   super.onBackPressed();
	        	   return true;
	           default:
	               return super.onOptionsItemSelected(item);
	       }

	}
	@Override
	  protected void onResume() {
	    super.onResume();
	  }
	
	/**
	 * Assigned in onCreate and shared by all four mode radio buttons.
	 */
	View.OnClickListener radioModeListener;
}
