/*
 * Edits the three numeric values of an AlertProfile for the city mode passed in the mode extra.
 * onCreate builds the profile, restores values kept across recreation, titles the screen with the
 * mode name, fills three text fields and gives each of four buttons a listener holding this
 * activity. readValues copies the fields back into the profile. onSaveInstanceState stores the
 * mode and the values, so recreation keeps unsaved edits.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ProfileActivity extends Activity {

    SharedPreferences sp = null;
    String title = "";
    /**
     * Indexes the AlertProfile default arrays and selects one of four mode names.
     */
    int mode = 0;
    String modeName = "";

    EditText  firstValueEdit;
    EditText  secondValueEdit;
    EditText  thirdValueEdit;
    LinearLayout saveButton;
    LinearLayout saveAsButton;
    LinearLayout loadButton;
    LinearLayout deleteButton;
    AlertProfile   profile;
    
    /**
     * Writes the profile values into whichever fields exist.
     */
    final void showValues() {
        if (firstValueEdit != null)
            firstValueEdit.setText(String.valueOf(profile.firstValue));
        if (secondValueEdit != null)
            secondValueEdit.setText(String.valueOf(profile.secondValue));
        if (thirdValueEdit != null)
            thirdValueEdit.setText(String.valueOf(profile.thirdValue));
    }
    
    /**
     * Parses the fields in order, trimming spaces. The first empty or non-integer text stops
     * parsing and makes it return false, but fields parsed before it are already stored in the
     * profile.
     */
    final boolean readValues() {
        boolean readOk=false;
        try {
            if (firstValueEdit != null)
               profile.firstValue = Integer.parseInt(firstValueEdit.getText().toString().trim());
            if (secondValueEdit != null)
               profile.secondValue = Integer.parseInt(secondValueEdit.getText().toString().trim());
            if (thirdValueEdit != null)
               profile.thirdValue = Integer.parseInt(thirdValueEdit.getText().toString().trim());
            readOk=true;
        } catch (Exception e) {}
        return readOk;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        Intent intent = getIntent();

        if (intent!=null && intent.hasExtra("mode")) {
            mode = intent.getIntExtra("mode", mode);
        }
        // Saved state overrides the intent extra.
        if (savedInstanceState != null)
            mode = savedInstanceState.getInt("mode", mode);
        
        profile = new AlertProfile(this, true, false, mode);
        if (profile != null) {
            if (savedInstanceState != null) {
                // Missing keys fall back to the defaults for the mode.
                profile.firstValue = savedInstanceState.getInt("a1", AlertProfile.firstDefaults[mode]);
                profile.secondValue = savedInstanceState.getInt("a2", AlertProfile.secondDefaults[mode]);
                profile.thirdValue = savedInstanceState.getInt("a3", AlertProfile.thirdDefaults[mode]);
            }
            // A mode outside 0 to 3 leaves modeName empty, so the title ends with a dash.
            if (mode==0)
            	modeName = getString(R.string.settings_CityModeItems0);
            if (mode==1)
            	modeName = getString(R.string.settings_CityModeItems1);
            if (mode==2)
            	modeName = getString(R.string.settings_CityModeItems2);
            if (mode==3)
            	modeName = getString(R.string.settings_CityModeItems3);
            setTitle(getString(R.string.profiletitle)+" - "+modeName);
            sp = PreferenceManager.getDefaultSharedPreferences(this);

            
            firstValueEdit = (EditText) findViewById(R.id.et0);
            secondValueEdit = (EditText) findViewById(R.id.et1);
            thirdValueEdit = (EditText) findViewById(R.id.et2);
            
            showValues();
            
            saveButton = (LinearLayout) findViewById(R.id.btnSave);
            saveButton.setOnClickListener(new SaveClickListener(this) );

            saveAsButton = (LinearLayout) findViewById(R.id.btnSaveAs);
            saveAsButton.setOnClickListener(new SaveAsClickListener(this) );

            loadButton = (LinearLayout) findViewById(R.id.btnLoad);
            loadButton.setOnClickListener(new LoadClickListener(this) );
        
            deleteButton = (LinearLayout) findViewById(R.id.btnDel);
            deleteButton.setOnClickListener(new DeleteClickListener(this) );
        }
            
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The result is ignored. On bad input, fields before the failure are saved as typed, and
        // the rest are saved with the profile's earlier values.
        readValues();

        savedInstanceState.putInt("mode", mode);
        savedInstanceState.putInt("a1", profile.firstValue);
        savedInstanceState.putInt("a2", profile.secondValue);
        savedInstanceState.putInt("a3", profile.thirdValue);
        super.onSaveInstanceState(savedInstanceState);
    }
    
}
