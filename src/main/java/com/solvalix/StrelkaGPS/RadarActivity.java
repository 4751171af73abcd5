/*
 * Lets the user edit the alert settings for one radar type, or, when started with type "shablon",
 * apply a template to a chosen set of camera types. onCreate reads the rtype, rmode and ismoto
 * extras, picks a layout, sets isLicensed from the stored config, and then calls either setupTabs
 * or setupShablonViews. In the settings path, three tabs map to radarMode 0 to 2. Each tab switch
 * builds a new RadarAlert for that mode and rebinds the views through setupSettingsViews, whose
 * handlers write each change straight to the default SharedPreferences under keys built from
 * radarType and radarMode. A broadcast receiver resets the test button when a test finishes, and
 * the back key returns the current mode to the caller.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class RadarActivity  extends Activity {
	/**
	 * Fields start at neutral defaults. radarType starts as "" because onCreate returns early when
	 * no rtype extra replaces it.
	 */
	public RadarActivity(){
		settings=null;
		testButton=null;
		defaultButton=null;
		optDistCheckBox=null;
		isBackCheckBox=null;
		optDistInfoButton=null;
		isBackInfoButton=null;
		captionText=null;

		radarType="";
		radarMode=0;
		isMoto=false;
		prefs=null;

		isTemplate=false;
		templateType=-1;
		selectedTypes=null;
		isLicensed=false;
		shablonView=null;
		testFinishReceiver=null;
	};

	RelativeLayout minSpeedLayout;
	TextView minSpeedText;
    ImageButton minSpeedInfoButton;
	RelativeLayout backSettingsLayout;

	/**
	 * Created once, either at setup or on the first template radio click, then reused; cleared in
	 * onDestroy.
	 */
	Alert shablonView;
	LinearLayout distanceInfoLayout;
	/**
	 * The RadarAlert for the current radarType and radarMode; it is replaced on every tab switch,
	 * so listeners must read this field at click time.
	 */
	RadarAlert settings;
	Button testButton,defaultButton;
	CheckBox optDistCheckBox, isBackCheckBox;
	ImageButton optDistInfoButton, isBackInfoButton;
	TextView optDistText;
	TextView captionText;

	String radarType;
	/**
	 * 0, 1 or 2, matching tabs tag0 to tag2; it is also the suffix of every preference key, so
	 * each mode keeps its own stored values.
	 */
	int radarMode;
	boolean isMoto;
	SharedPreferences prefs;


	boolean isTemplate;
	/**
	 * Set by the template radio buttons: rdp10 gives 3, rdp11 gives 2, rdp12 gives 1. It stays -1
	 * until setupShablonViews sets the default of 3.
	 */
	int templateType;
	/**
	 * Comma-separated codes from the camera selection dialog; null until the user picks, which
	 * makes Save and Default show an error toast.
	 */
	String selectedTypes;
	LinearLayout shablonLayout;
	boolean isLicensed;

	View.OnClickListener shablonClickListener;
	/**
	 * Registered only in setupTabs, so it stays null in template mode and onDestroy skips
	 * unregistering.
	 */
	private BroadcastReceiver testFinishReceiver;
	/**
	 * Returns true, so in settings mode the back key always finishes and returns rmode.
	 */
	private boolean canFinishOnBack() {
		return true;
	}

	@SuppressWarnings("deprecation")
	void setupTabs(){
		// Built before the tabs so the first setupSettingsViews call below already has settings to
		// show.
		settings=RadarAlert.create(this, isLicensed, radarType, radarMode);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag0");
		// All three tabs share the one content view R.id.scroll. A tab switch does not swap views;
		// it refills the same views from a new RadarAlert.
		tabSpec.setContent(R.id.scroll);
		tabSpec.setIndicator(getString(R.string.settings_CityModeItems0), getResources().getDrawable(R.drawable.empty));
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setContent(R.id.scroll);
		// Only the middle tab's label depends on isMoto.
		tabSpec.setIndicator(isMoto?getString(R.string.settings_CityModeItems1m):getString(R.string.settings_CityModeItems1), getResources().getDrawable(R.drawable.empty));
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setContent(R.id.scroll);
		tabSpec.setIndicator(getString(R.string.settings_CityModeItems2), getResources().getDrawable(R.drawable.empty));
		tabHost.addTab(tabSpec);
		// tag1 is the fallback; modes 0 and 2 override it. A larger mode, such as 5, still shows
		// tag1 while radarMode stays 5 until the user switches tabs.
		tabHost.setCurrentTabByTag("tag1");
		if(radarMode==0) tabHost.setCurrentTabByTag("tag0");
		if(radarMode==2) tabHost.setCurrentTabByTag("tag2");

		// The listener is attached after the initial tab is chosen, so that choice does not fire
		// it; the explicit call below does the first bind instead.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
            	radarMode=0;
            	if(tabId=="tag1") radarMode=1;
            	if(tabId=="tag2") radarMode=2;
            	// Builds settings again for the new mode and rebinds every view, so the shown
            	// values and the preference keys follow the selected tab.
            	settings=RadarAlert.create(RadarActivity.this, isLicensed, radarType, radarMode);
            	setupSettingsViews();
            }
        });
		setupSettingsViews();

		IntentFilter filter = new IntentFilter();
		filter.addAction("Strelka_TestFinish");

		testFinishReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This only restores the label to Test, so the button toggle and the label agree
				// once the service reports that the test has ended.
				if (intent.getAction().equals("Strelka_TestFinish") && (testButton != null)) {
					testButton.setText(R.string.st_Test);
				}
			}
		};
		// Unregistered in onDestroy.
		registerReceiver(testFinishReceiver, filter);
		
		setResult(RESULT_OK);
	}
	
	/**
	 * Expects settings to be set first; the reverse, fastMode and alertId reads below check it for
	 * null.
	 */
	void setupSettingsViews(){
		// Views are looked up again on every call, because both setupTabs and each tab change call
		// this method.
		minSpeedLayout = (RelativeLayout) findViewById(R.id.radarsettingsMS);
		backSettingsLayout = (RelativeLayout) findViewById(R.id.radarsettingsBack);
		minSpeedText = (TextView) findViewById(R.id.twMS);
		minSpeedInfoButton = (ImageButton) findViewById(R.id.infobuttonMinSpeed);
		optDistCheckBox = (CheckBox) findViewById(R.id.cbOptDist);
		isBackCheckBox = (CheckBox) findViewById(R.id.cbIsBack);
		optDistInfoButton = (ImageButton) findViewById(R.id.infobuttonOptDist);
		isBackInfoButton = (ImageButton) findViewById(R.id.infobuttonIsBack);
		optDistText = (TextView) findViewById(R.id.twOptDist);
		testButton = (Button) findViewById(R.id.buttonTest);
		
		if(settings!=null){
			setTitle(settings.title);
			if(minSpeedText!=null){
				// For example, minSpeed 40 gives the label text, " - 40", then the km/h string.
				minSpeedText.setText(getString(R.string.rdpopt_MinSpeed)+" - "+settings.minSpeed+getString(R.string.st_kmh));
			}
			if(optDistCheckBox!=null){
				optDistCheckBox.setChecked(settings.optDist);
			}
			if(backSettingsLayout!=null){
				// The back option row is shown only for fastMode alerts.
				backSettingsLayout.setVisibility(settings.fastMode?View.VISIBLE:View.GONE);
			}
			if(settings.fastMode){
				if(isBackCheckBox!=null) isBackCheckBox.setChecked(settings.back);
			}
			if(optDistText!=null){
				optDistText.setVisibility(settings.reverse?View.GONE:View.VISIBLE);
			}
		}
		else setTitle(getString(R.string.maintitle)+" - "+getString(R.string.allradarstitle));
		
		try {
			// prefs is loaded here. The handlers below skip writing when it is null.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e2) {
			AppLogger.logError(e2, 1036, 1001);
		}
		
		if(minSpeedLayout!=null){
			minSpeedLayout.setVisibility(View.VISIBLE);
			minSpeedLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			          AlertDialog.Builder d = new AlertDialog.Builder(RadarActivity.this);
			          d.setTitle(R.string.rdpopt_MinSpeed);
			          d.setIcon(R.drawable.setmins);
			          // Offered minimum speeds. _p preselects index 3 (20 km/h) when the stored
			          // value is not in the list; for example, 25 preselects 20, while 60
			          // preselects index 7.
			          final int[] mSNumberArray=new int[]{5,10,15,20,30,40,50,60,70,80,90};
			          int _p=3;
			          String[] mSSpeeds=new String[mSNumberArray.length];
			          for(int i=0;i<mSNumberArray.length;i++){
			            mSSpeeds[i]=String.valueOf(mSNumberArray[i]) + " " + getString(R.string.st_kmh);
			            if(mSNumberArray[i]==settings.minSpeed) _p=i;
			          }
			          d.setSingleChoiceItems(mSSpeeds, _p, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
					              // prefs is fetched again at selection time rather than relying
					              // on the value loaded during setup.
					              prefs = PreferenceManager.getDefaultSharedPreferences(RadarActivity.this);
					              if(prefs!=null){
						              try {
						            	  settings.minSpeed=mSNumberArray[item];
						            	  // A radarType of "5" in mode 1 writes the key
						            	  // "r5MinSpeed1", so each type and mode pair stores its
						            	  // own value.
						            	  prefs.edit().putInt("r" + radarType + "MinSpeed" +radarMode, settings.minSpeed).commit();
						              } catch (Exception e1) {	AppLogger.logError(e1, 1036, 1011); }
						              if(minSpeedText!=null) minSpeedText.setText(getString(R.string.rdpopt_MinSpeed)+" - "+settings.minSpeed+getString(R.string.st_kmh));
					              } else AppLogger.showToast(RadarActivity.this, R.drawable.erricon, "", getString(R.string.st_Error), 1);
				          }
			          });
			          // The choice is already saved when tapped; OK only closes the dialog.
			          d.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
			        	  public void onClick(DialogInterface dialog, int item) {
			        		  dialog.dismiss();
			        	  }
			          });
			          d.show();				
				}
			});
		}

		if(optDistCheckBox!=null){
			// Hidden for reverse alerts, like optDistText and the info button below.
			optDistCheckBox.setVisibility((settings!=null && settings.reverse)?View.GONE:View.VISIBLE);
			optDistCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(prefs!=null)
						try {
							settings.optDist=optDistCheckBox.isChecked();
							// Stored as int 1 or 0 under "r<type>OptDist<mode>", not as a boolean.
							prefs.edit().putInt("r" + radarType + "OptDist" +radarMode, settings.optDist?1:0).commit();
						} catch (Exception e) { AppLogger.logError(e, 1036, 1021); }
				}
			});
		}
		
		// Attached only for fastMode alerts; for other alerts the back row is hidden above.
		if(isBackCheckBox!=null && settings!=null && settings.fastMode){
			isBackCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(prefs!=null){
						// The warning toast appears only when the option is turned on; the value
						// is saved in both directions.
						if(isBackCheckBox.isChecked())
							AppLogger.showToast(RadarActivity.this, R.drawable.info, getString(R.string.st_Att), getString(R.string.rdp_IsBackAttention), 1);
						try {
							settings.back=isBackCheckBox.isChecked();
							prefs.edit().putInt("r" + radarType + "IsBack" +radarMode, settings.back?1:0).commit();
						} catch (Exception e) { AppLogger.logError(e, 1036, 1021); }
					}
				}
			});
		}
		
		if(optDistInfoButton!=null){
			optDistInfoButton.setVisibility((settings!=null && settings.reverse)?View.GONE:View.VISIBLE);
			optDistInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		  			ColorPickerDialog.showHelp(RadarActivity.this, 13);
				}
			});
		}
		
		if(isBackInfoButton!=null){
			isBackInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		  			ColorPickerDialog.showHelp(RadarActivity.this, 26);
				}
			});
		}
		
		if(minSpeedInfoButton!=null){
			minSpeedInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		  			ColorPickerDialog.showHelp(RadarActivity.this, 12);
				}
			});
		}
		
		
		distanceInfoLayout = (LinearLayout) findViewById(R.id.radardistanceinfo);

        if(distanceInfoLayout!=null && settings!=null){
        	// The alert builds its own distance panel, which replaces the old contents; a null
        	// view leaves the previous panel in place.
        	View v=settings.buildView();
        	if(v!=null){
        		distanceInfoLayout.removeAllViews();
    			distanceInfoLayout.addView(v);
        	}
        }
		
        // Toggles a test. When settings exist and GPSService is not running, it starts the service
        // with testMode set to alertId and raymode set to the current mode, and relabels the
        // button Stop. Otherwise it stops the service.
        testButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent ii = new Intent(RadarActivity.this, GPSService.class);
				if((settings!=null) && !GPSService.running){
					ii.putExtra("testMode", Integer.valueOf(settings.alertId));
					ii.putExtra("raymode", Integer.valueOf(radarMode));
                    // From Android O, a service started from here must go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(ii);
                    else
                        startService(ii);
					testButton.setText(R.string.st_Stop);
				} else {
					// This stop branch is also taken when settings is null, even if no test is
					// running.
					RadarActivity.this.stopService(ii);
					testButton.setText(R.string.st_Test);
				}
			}
		});

        // The Test button is hidden only for alertId "208". It is shown for any other id and when
        // settings is null.
        if (settings!=null && settings.alertId.equals("208")) {
            testButton.setVisibility(View.GONE);
        }
        else {
            testButton.setVisibility(View.VISIBLE);
        }

	}
	
	/**
	 * Template mode reuses the buttonTest view as a Save button and shows the Default button;
	 * neither setupTabs nor the test receiver runs here.
	 */
	void setupShablonViews(){
		setTitle(R.string.rshablon);
		shablonLayout= (LinearLayout) findViewById(R.id.shablonLayout);
		captionText = (TextView) findViewById(R.id.twCaption);
		Button bTypes = (Button) findViewById(R.id.bTypes1);
		final RadioButton rdp10=(RadioButton) findViewById(R.id.rdp10);
		final RadioButton rdp11=(RadioButton) findViewById(R.id.rdp11);
		final RadioButton rdp12=(RadioButton) findViewById(R.id.rdp12);

		ImageButton infobutton = (ImageButton) findViewById(R.id.infobutton);
		if(infobutton!=null){
			infobutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		  			ColorPickerDialog.showHelp(RadarActivity.this, 24);
				}
			});
		}
		
		final RadioButton rdp50=(RadioButton) findViewById(R.id.rdp50);
		final RadioButton rdp51=(RadioButton) findViewById(R.id.rdp51);
		final RadioButton rdp52=(RadioButton) findViewById(R.id.rdp52);
		defaultButton = (Button) findViewById(R.id.buttonDef1);
		testButton = (Button) findViewById(R.id.buttonTest);
		
    	bTypes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener's onEvent stores the chosen codes in selectedTypes and
                        // shows their labels; onChanged does nothing.
                        ColorPickerDialog.showCameraSelection(RadarActivity.this, null, false, new Listener() {
                            @Override
                            public void onChanged() {
                            }
                            @Override
                            public void onEvent(String codes, String labels) {
                        		selectedTypes=codes;
                        		((TextView)findViewById(R.id.tTypes)).setText(labels);
                            }
                        });

                    }
		});
		
		// Shared by rdp10 to rdp12. It only acts on a checked radio button when the distance panel
		// exists, creating shablonView if needed, then passes the mapped templateType to it.
		shablonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((v instanceof RadioButton) && ((RadioButton)v).isChecked() && (distanceInfoLayout!=null)){
					if(shablonView==null){
						shablonView=new Alert(RadarActivity.this, "shablon", 1, radarMode, 0, 300, 50, 50,true,-1, -1, -1);
						View vi = shablonView.createView();
			        	if(vi!=null){
			        		distanceInfoLayout.removeAllViews();
			    			distanceInfoLayout.addView(vi);
		        		}
					}
					int v0=v.getId();
					if(v0==R.id.rdp10){ templateType=3;
					} else if(v0==R.id.rdp11){ templateType=2;
					} else if(v0==R.id.rdp12){ templateType=1;}
					shablonView.setTemplateType(templateType);
				}
			}
		};
		// The defaults are set before the listeners are attached, and templateType 3 matches the
		// checked rdp10.
		rdp10.setChecked(true);
		rdp50.setChecked(true);
		templateType=3;

		rdp10.setOnClickListener(shablonClickListener);
		rdp11.setOnClickListener(shablonClickListener);
		rdp12.setOnClickListener(shablonClickListener);
		
		optDistInfoButton = (ImageButton) findViewById(R.id.infobuttonOptDist);
		if(optDistInfoButton!=null){
			optDistInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		  			ColorPickerDialog.showHelp(RadarActivity.this, 18);
				}
			});
		}		

		distanceInfoLayout = (LinearLayout) findViewById(R.id.radardistanceinfo);
        if(distanceInfoLayout!=null){
        	// This usually creates shablonView at setup, so the lazy creation in the click
        	// listener runs only if it is still null.
        	if(shablonView==null){
				shablonView=new Alert(RadarActivity.this, "shablon", templateType, radarMode, 0, 300, 50, 50,true,-1, -1, -1);
				View vi = shablonView.createView();
	        	if(vi!=null){
	        		distanceInfoLayout.removeAllViews();
	    			distanceInfoLayout.addView(vi);
        		}
			}
        	shablonView.setTemplateType(templateType);
        }
		
    	testButton.setText(R.string.st_Save);
    	testButton.setTextColor(Color.WHITE);
    	testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Save: for example, "3,7" gives two lookups. tt0 is 0, 1 or 2 for rdp50, rdp51 or
            	// rdp52. A type is saved only if its alerts array has at least templateType
            	// entries, so templateType 3 needs a length of 3 or more. The success toast shows
            	// even when no type qualified.
            	if((selectedTypes!=null) && (selectedTypes.length()>0)){
            		String[] ss=selectedTypes.split(",");
            		RadarSettings rh=new RadarSettings(RadarActivity.this, isLicensed, true, false, -1, false, 0);
            		int tt0=rdp51.isChecked()?1:0;
            		if(rdp52.isChecked()) tt0=2;
    				for(String s:ss){
    					RadarAlert p=rh.getRadarType(s);
    					if((p!=null) && (p.alerts!=null) && (p.alerts.length>=templateType))
    						shablonView.saveTemplate(p, templateType, tt0);
    				}
    				AppLogger.showToast(RadarActivity.this, R.drawable.infod, "",RadarActivity.this.getString(R.string.shablonOK), 0);
                	
            	} else {
            		AppLogger.showToast(RadarActivity.this, R.drawable.erricon, RadarActivity.this.getString(R.string.st_Error), RadarActivity.this.getString(R.string.shablonErr1), 0);
            	}
            }
    	});
    	defaultButton.setVisibility(View.VISIBLE);
    	// Default filters types the same way as Save but calls applyDefault. tt0 is recomputed on
    	// each pass, yet it is the same value each time.
    	defaultButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if((selectedTypes!=null) && (selectedTypes.length()>0)){
            		String[] ss=selectedTypes.split(",");
            		RadarSettings rh=new RadarSettings(RadarActivity.this, isLicensed, true, false, -1, false, 0);
    				for(String s:ss){
            			RadarAlert p=rh.getRadarType(s);
            			int tt0=rdp51.isChecked()?1:0;
            			if(rdp52.isChecked()) tt0=2;
    					if((p!=null) && (p.alerts!=null) && (p.alerts.length>=templateType))
    						shablonView.applyDefault(p, templateType, tt0);
                	}
    				AppLogger.showToast(RadarActivity.this, R.drawable.infod, "",RadarActivity.this.getString(R.string.shablonOK), 0);
                	
            	} else {
            		AppLogger.showToast(RadarActivity.this, R.drawable.erricon, RadarActivity.this.getString(R.string.st_Error), RadarActivity.this.getString(R.string.shablonErr1), 0);
            	}
            }
    	});
    	// The result is OK whether or not anything was saved.
    	setResult(RESULT_OK);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		if(i!=null && i.hasExtra("rtype")){
			radarType=i.getStringExtra("rtype");
		}
		if(i!=null && i.hasExtra("rmode")){
			radarMode=i.getIntExtra("rmode", radarMode);
		}
		if(i!=null && i.hasExtra("ismoto")){
			isMoto=i.getBooleanExtra("ismoto", isMoto);
		}

		// Without an rtype extra, no layout is set and neither setup path runs.
		if(radarType.length()<1) return;
		if(radarType.equals("shablon")) isTemplate=true;
		// A negative mode falls back to 1, the middle tab.
		if(radarMode<0) radarMode=1;

		if(isTemplate) setContentView(R.layout.radaractivityshablon);
		else setContentView(R.layout.radaractivity);
		
		// Action bar icon and up navigation; an exception, such as a missing action bar, is
		// ignored.
		if(android.os.Build.VERSION.SDK_INT>14)
			try {
				  getActionBar().setIcon(R.drawable.mobjset);
				  getActionBar().setHomeButtonEnabled(true);
				  getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception en) { }

		isLicensed=false;
		SettingsStore cr = new SettingsStore(this, this.getPackageName());
		String[] sa=cr.loadConfig();
		// Licensed only when the config has more than 15 entries and entry 15 equals "16".
		if((sa!=null) && (sa.length>15) ){
			if(sa[15].equals(String.valueOf(1)+String.valueOf(6)))
				isLicensed=true;
		}
		
		if(isTemplate) setupShablonViews();
		else setupTabs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Unregisters only when setupTabs registered the receiver.
		if(testFinishReceiver != null) unregisterReceiver(testFinishReceiver);
		if(settings!=null) settings.resetAll();
		settings=null;
		shablonView=null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Template mode uses default back handling, with no rmode extra.
			if(isTemplate){
				return super.onKeyDown(keyCode, event);
			} else {
				if(!canFinishOnBack()) {
					return( super.onKeyDown( keyCode, event ) );
				} else {
					// Returns the last selected mode so the caller can follow the tab the user
					// left on.
					Intent ii = new Intent();
					ii.putExtra("rmode", radarMode);
					setResult(RESULT_OK,ii);
					finish();
					return(true);
				}
			}
		default:
			return( super.onKeyDown(keyCode, event) );
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // App icon pressed
			// Up goes through onBackPressed, not onKeyDown, so the result carries no rmode extra.
			super.onBackPressed();
			return(true);
		case R.id.item1:
			// The help menu item opens a help page in the browser.
			Intent launchBrowser = new Intent("android.intent.action.VIEW",
					Uri.parse("http://radar-help.example/alerts.htm"));
			startActivity(launchBrowser);
			return(true);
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

}
