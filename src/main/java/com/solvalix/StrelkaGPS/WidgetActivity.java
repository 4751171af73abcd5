/*
 * Edits how the home-screen widget is displayed and stores each choice in the default
 * SharedPreferences, so the widget service can read it after restartService starts it again. Each
 * checkbox writes an int flag of 1 or 0. The seek bar writes a font percentage. The speed-colour
 * swatch opens a ColorPickerView dialog and stores the picked colour as a string. onCreate first
 * reads every stored value into the views and only then attaches the listeners. It also returns
 * RESULT_OK with the widget id, and the options menu offers back navigation and a help page.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;


public class WidgetActivity extends Activity {
    SharedPreferences prefs = null;
	/**
	 * Font size as a percentage of normal, stored under "widget_KoefFont". The 100 here is only
	 * the default for when nothing has been stored yet.
	 */
	int fontKoef=100;
	CheckBox showSpeedBox,showRadarBox,showBorderBox,transparentBox,stopServiceBox,showCaptionBox;
	TextView fontLabel,speedColorView;
	SeekBar fontSeekBar;
	/**
	 * Replaced in onCreate from "wSpeedColor" when the swatch view exists, and updated again after
	 * each confirmed pick, so the picker always opens on the current colour.
	 */
	int speedColor=-16711936;
	
	/**
	 * Reads fontKoef, so call it after fontKoef changes. The null check lets the activity work
	 * with a layout that has no label.
	 */
	void updateFontLabel(){
		if (fontLabel!=null) fontLabel.setText(getString(R.string.settings_WidgetOpts1)+" "+fontKoef+"%");
	}

    // restart the widget service so it picks up the changed settings
    void restartService(){
        // API 26 restricts starting background services, so those versions go through
        // WidgetService.startCompat. Older versions use plain startService.
        if(Build.VERSION.SDK_INT>=26) {
            WidgetService.startCompat(this, new Intent(this, WidgetService.class));
        }else{
            startService(new Intent(this, WidgetService.class));
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT>=21) setTheme(android.R.style.Theme_Material);
		setContentView(R.layout.widgetactivity);
		setTitle(getString(R.string.settings_Widget));
        if (Build.VERSION.SDK_INT>14) {
            try {getActionBar().setIcon(R.drawable.setwdg);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }catch (Exception ignore){}
			}
        if (Build.VERSION.SDK_INT>=21) {getWindow().getDecorView().setBackgroundColor(0xFF000000);getWindow().setNavigationBarColor(0xFF000000);}
		
		// Every listener below reads and writes this same preferences object, so it must be
		// assigned before any of them is attached.
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// As the widgets' configuration screen it confirms the widget being added.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)));

		showSpeedBox = (CheckBox) findViewById(R.id.cb0);
		showRadarBox = (CheckBox) findViewById(R.id.cb1);
		showCaptionBox=(CheckBox)findViewById(R.id.cbc);
		showBorderBox = (CheckBox) findViewById(R.id.cb2);
		transparentBox=(CheckBox)findViewById(R.id.cb3);
		stopServiceBox=(CheckBox)findViewById(R.id.cb4);
		
		fontLabel = (TextView) findViewById(R.id.tw0);
		speedColorView=(TextView) findViewById(R.id.twSpeedColor);
		fontSeekBar= (SeekBar) findViewById(R.id.sb0);

		// Each checkbox follows one pattern: the stored int decides the initial check state, and a
		// click writes 1 or 0 back and restarts the service. The getInt default sets the state
		// before the key is first written. Speed, radar and stop-service start unchecked; caption,
		// border and transparency start checked.
		if (showSpeedBox!=null) {
			showSpeedBox.setChecked(prefs.getInt("widget_ShowSpeed", 0) == 1);
			showSpeedBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (prefs != null) prefs.edit().putInt("widget_ShowSpeed", showSpeedBox.isChecked() ? 1 : 0).apply();
					restartService();
				}
			});
		}
		
		if (showRadarBox!=null) {
			showRadarBox.setChecked(prefs.getInt("widget_ShowRadar", 0) == 1);
			showRadarBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (prefs != null) prefs.edit().putInt("widget_ShowRadar", showRadarBox.isChecked() ? 1 : 0).apply();
					restartService();
				}
			});
		}
		
		if (showCaptionBox!=null) {
			showCaptionBox.setChecked(prefs.getInt("widget_ShowCaption", 1) == 1);
			showCaptionBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (prefs != null) prefs.edit().putInt("widget_ShowCaption", showCaptionBox.isChecked() ? 1 : 0).apply();
					restartService();
				}
			});
		}

		
		if (showBorderBox!=null) {
			showBorderBox.setChecked(prefs.getInt("widget_ShowBorder", 1) == 1);
			showBorderBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (prefs != null) prefs.edit().putInt("widget_ShowBorder", showBorderBox.isChecked() ? 1 : 0).apply();
					restartService();
				}
			});
		}
		
		if (transparentBox!=null) {
			transparentBox.setChecked(prefs.getInt("widget_Transparent", 1) == 1);
			transparentBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (prefs != null) prefs.edit().putInt("widget_Transparent", transparentBox.isChecked() ? 1 : 0).apply();
					restartService();
				}
			});
		}
		
		if (stopServiceBox!=null) {
			stopServiceBox.setChecked(prefs.getInt("widget_stopService", 0) == 1);
			stopServiceBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (prefs != null) prefs.edit().putInt("widget_stopService", stopServiceBox.isChecked() ? 1 : 0).apply();
					restartService();
				}
			});
		}
		
		// Uses the field's current value, 100, as the default when the key is missing.
		fontKoef=prefs.getInt("widget_KoefFont",fontKoef);
		updateFontLabel();
		if (fontSeekBar!=null) {
			// The progress is set before the listener is attached, so this initial value neither
			// writes to preferences nor restarts the service.
			fontSeekBar.setProgress(fontKoef);
			fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
					// Only values from 6 to 299 are accepted. Dragging to 5 or below leaves
					// fontKoef, the stored value and the label at the last accepted value. Every
					// accepted step writes the value and restarts the service, so dragging can
					// restart it many times.
					if (arg1>5 && arg1<300 && prefs!=null) {
						fontKoef=arg1;
						prefs.edit().putInt("widget_KoefFont",fontKoef).apply();
						updateFontLabel();
						restartService();
					}
				}
			});
		}
	
	
		if (speedColorView!=null){
			// The stored string must be in a form Color.parseColor accepts. "#00FF00" is used when
			// nothing has been saved yet.
			speedColor=Color.parseColor(prefs.getString("wSpeedColor","#00FF00"));
			
			Drawable dr=getResources().getDrawable(R.drawable.fbbg);
			// SRC mode draws the filter colour in place of the drawable's own pixels, so the
			// swatch shows exactly speedColor.
			dr.setColorFilter(speedColor, PorterDuff.Mode.SRC);
			// The background is set through a helper chosen by API level, with the split at 16.
			if (Build.VERSION.SDK_INT<16)ColorPickerDialog.setBackgroundLegacy(speedColorView,dr);
			else ColorPickerDialog.setBackgroundModern(speedColorView,dr);
			speedColorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WidgetActivity.this);
					alertDialogBuilder.setTitle(R.string.settings_FastAddSpeedColorB);
					final ColorPickerView colorPicker =new ColorPickerView(WidgetActivity.this);
					colorPicker.setColor(speedColor);
					alertDialogBuilder.setView(colorPicker);
					alertDialogBuilder.setPositiveButton(R.string.st_OK,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Any failure while saving or repainting is logged, and the dialog
							// still closes.
							try {
								// Both the string and the int are taken from the same picker, so
								// the stored preference and the in-memory speedColor agree.
								String colorString = colorPicker.getColorString();
								prefs.edit().putString("wSpeedColor", colorString).apply();
								speedColor=colorPicker.getColor();
								Drawable dr=getResources().getDrawable(R.drawable.fbbg);
								dr.setColorFilter(speedColor, PorterDuff.Mode.SRC);
								if (Build.VERSION.SDK_INT<16)ColorPickerDialog.setBackgroundLegacy(speedColorView,dr);
								else ColorPickerDialog.setBackgroundModern(speedColorView,dr);
							}catch(Exception e){
								AppLogger.logException(e);
							}
						}
					});
							
					alertDialogBuilder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		switch(id){
            // The toolbar's home arrow behaves like the back button.
            case android.R.id.home: super.onBackPressed();return true;
			case R.id.item1:
				// Opens the help page in a browser activity.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/a118.htm"));
				startActivity(browserIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
