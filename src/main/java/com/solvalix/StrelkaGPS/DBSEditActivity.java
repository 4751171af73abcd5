/*
 * Edits one database entry (name, source, format, types and description) and hands it back to the
 * caller as result extras. onCreate sets defaults, overlays intent extras and then saved state,
 * wires the views and listeners, and calls fillInputs to copy the fields into the widgets.
 * readInputs copies the widgets back before the OK check and before state is saved. The source is
 * either a URL or the name of a .txt file in the strelka folder on external storage, selected by
 * useFile. Only OK with a non-empty name and a passing source check returns RESULT_OK; every other
 * exit leaves RESULT_CANCELED.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DBSEditActivity extends android.support.v4.app.FragmentActivity {

	/**
	 * Both default to -1 for a new entry and are passed back unchanged in the result, so the
	 * caller can tell which entry was edited.
	 */
	int dbId;
	int dbPos;
	/**
	 * The text fields hold trimmed values with semicolons replaced by commas once readInputs has
	 * run.
	 */
	String dbName;
	/**
	 * Comma-separated radar type ids; empty means no filter, and fillInputs then shows st_All.
	 */
	String dbTypes;
	/**
	 * 1, 2 or 3, matching the igo, navitel and primo radio buttons; defaults to 1.
	 */
	int dbFormat;
	/**
	 * Holds a full URL in link mode, or a bare file name relative to defaultFolder in file mode.
	 */
	String dbUrl;
	String dbDescr;

	EditText nameInput = null;
	EditText urlInput = null;
	EditText descrInput = null;
	RadioButton igoRadio = null;
	RadioButton navitelRadio = null;
	RadioButton primoRadio = null;
	Button typesButton = null;
	TextView typesView = null;
	Button okButton = null;
	Button cancelButton = null;

	RadioButton fileRadio = null;
	RadioButton linkRadio = null;
	LinearLayout fileLayout = null;
	TextView fileView = null;
	Button fileButton = null;
	
	
	/**
	 * Selects which widget readInputs reads dbUrl from and which check OK applies.
	 */
	boolean useFile = false;	
	
	String defaultFolder = null;
	
	/**
	 * Used here only to turn type ids into display titles.
	 */
	RadarSettings typePicker = null;
	
	// A non-empty value without "http" is treated as a file name in the local folder
	boolean isLocalPath(String path) {
		return (path != null) && (path.length() > 0) && (!path.contains("http"));
	}
	
	/**
	 * Copies the widgets into the fields, e.g. " a;b " becomes "a,b". If no format radio is
	 * checked, dbFormat keeps its previous value. dbTypes is not read here because the type picker
	 * writes it directly.
	 */
	void readInputs() {

		dbName = nameInput.getText().toString();
		if (dbName != null) dbName = dbName.trim().replace(";", ",");
		dbUrl = (useFile)?fileView.getText().toString():urlInput.getText().toString();
		if (dbUrl != null) dbUrl = dbUrl.trim().replace(";", ",");
		dbDescr = descrInput.getText().toString();
		if (dbDescr != null) dbDescr = dbDescr.trim().replace(";", ",");
		if (igoRadio.isChecked()) dbFormat = 1;
		if (navitelRadio.isChecked()) dbFormat = 2;
		if (primoRadio.isChecked()) dbFormat = 3;
	}
	
	/**
	 * Copies the fields into the widgets and shows or hides the file row or the URL box to match
	 * useFile. It needs the views from onCreate, so it runs last there.
	 */
	void fillInputs() {
		
		nameInput.setText(dbName);
		RadioButton checked = null;
		if (useFile){
			fileView.setText(dbUrl);
			fileLayout.setVisibility(View.VISIBLE);
			urlInput.setVisibility(View.GONE);
			checked = fileRadio;
		} else {
			urlInput.setText(dbUrl);
			fileLayout.setVisibility(View.GONE);
			urlInput.setVisibility(View.VISIBLE);
			checked = linkRadio;
		}
		checked.setChecked(true); 
		
		descrInput.setText(dbDescr);
		switch (dbFormat) {
		case 1:igoRadio.setChecked(true);break;
		case 2:navitelRadio.setChecked(true);break;
		case 3:primoRadio.setChecked(true);break;
		}
		// Example: dbTypes "5, 7,99" looks up "5", "7" and "99" after trimming, skips ids with no
		// known type and joins the rest with ", "; if none resolve, st_All is shown instead.
		String typesString = "";
		if ((dbTypes != null) && (dbTypes.length()>0)){
			if (typePicker == null) typePicker = new RadarSettings(this,true,false,false,-1,false,0);
			String[] typesIds = dbTypes.split(",");
			String aType = null;
			for (int i=0;i<typesIds.length;i++){
				aType = typesIds[i];
				if (aType != null) {
					RadarAlert curRad = typePicker.getRadarType(aType.trim());
					if (curRad != null) {
						if (typesString.length()>0) typesString += ", ";
						typesString += curRad.title;
					}
				}
			}
		} 
		if (typesString.length()>0) {
			typesView.setText(typesString);
		} else {
			typesView.setText(R.string.st_All);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A non-empty path returned under request code 1098 becomes the new source and is shown in
		// the file field.
		if (resultCode == RESULT_OK)
			if (requestCode == 1098) {
				String path = intent.getStringExtra("RESULT_PATH");
				if ((path.length()>0)){
					if (fileView != null) fileView.setText(path);
					dbUrl = path;
				}
			} 
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.dbseditactivity);
      setTitle(getString(R.string.maintitle)+" - "+getString(R.string.editdbstitle));
      // Set first so that leaving by any route other than a valid OK reports a cancel.
      setResult(RESULT_CANCELED);

      // Defaults for a new entry; they stay in place when the intent carries no "id".
      dbId = -1;
      dbPos = -1;
      dbName = getString(R.string.dbs_newName);
      dbTypes = "";
      dbFormat = 1;
      dbDescr = "";
      dbUrl = "";
      defaultFolder = Environment.getExternalStorageDirectory().toString()+File.separatorChar+"strelka";
      
      Intent intent = getIntent();
      
      // The intent counts as editing an existing entry only when it has "id"; every other field is
      // replaced only if its own extra is present.
      if ((intent != null) && (intent.hasExtra("id"))) {
    	dbId = intent.getIntExtra("id", -1);
    	dbPos = intent.getIntExtra("pos", -1);
    	if (intent.hasExtra("dbname")) dbName = intent.getStringExtra("dbname");
        if (intent.hasExtra("dbformat")) dbFormat = intent.getIntExtra("dbformat", dbFormat);    	
        if (intent.hasExtra("dburl")) dbUrl = intent.getStringExtra("dburl"); 
        if (intent.hasExtra("dbtypes")) dbTypes = intent.getStringExtra("dbtypes"); 
        if (intent.hasExtra("dbdescr")) dbDescr = intent.getStringExtra("dbdescr"); 
      }      
      
      // Read after the intent, so edits saved before the activity was recreated win over the
      // original extras.
      if (savedInstanceState != null) {
    		dbId =  savedInstanceState.getInt("id",-1);
            dbPos =  savedInstanceState.getInt("pos",-1);
            dbName =  savedInstanceState.getString("dbname");
            dbFormat = savedInstanceState.getInt("dbformat", dbFormat);
            dbUrl = savedInstanceState.getString("dburl");
            dbTypes = savedInstanceState.getString("dbtypes");
            dbDescr = savedInstanceState.getString("dbdescr");    	  
      }
      // Derived only after both sources have been applied, so a restored file name reopens in file
      // mode.
      useFile = isLocalPath(dbUrl);
      
      nameInput = (EditText)findViewById(R.id.eName);
      urlInput = (EditText)findViewById(R.id.eUrl);
      descrInput = (EditText)findViewById(R.id.eDescr);
      igoRadio = (RadioButton)findViewById(R.id.rIgo);
      navitelRadio = (RadioButton)findViewById(R.id.rNavitel);
      primoRadio = (RadioButton)findViewById(R.id.rPrimo);
      typesButton = (Button)findViewById(R.id.bTypes);
      typesView = (TextView)findViewById(R.id.tTypes);
      
      fileRadio = (RadioButton)findViewById(R.id.rFile);
      linkRadio = (RadioButton)findViewById(R.id.rLink);
      fileLayout = (LinearLayout)findViewById(R.id.layoutFile);
      fileView = (TextView)findViewById(R.id.tFile);
      fileButton = (Button)findViewById(R.id.bFile);
      
		if (typePicker == null) typePicker = new RadarSettings(this,true,false,false,-1,false,0);
      
      // The radios only switch visibility and useFile; both widgets keep their text, so switching
      // back restores the earlier value.
      fileRadio.setOnClickListener(
			new RadioButton.OnClickListener() {
		    	public void onClick(View v) {
		    		if (fileLayout != null) fileLayout.setVisibility(View.VISIBLE);
		    		if (urlInput != null) urlInput.setVisibility(View.GONE);
		    		useFile = true;
		    	}
		    }
	   );
      
      linkRadio.setOnClickListener(
  			new RadioButton.OnClickListener() {
  		    	public void onClick(View v) {
  		    		if (fileLayout != null) fileLayout.setVisibility(View.GONE);
  		    		if (urlInput != null) urlInput.setVisibility(View.VISIBLE);
  		    		useFile = false;
  		    	}
  		    }
  	   );      
      
	fileButton.setOnClickListener(
			new Button.OnClickListener() {
		    	public void onClick(View v) {
		    		// The chooser only opens in file mode.
		    		if (useFile) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DBSEditActivity.this);
						builder.setTitle(R.string.stChooseFile);
						builder.setIcon(R.drawable.setbrt);
							
						// -1 means no item is preselected when the current source matches no
						// listed file.
						int selectedFile = -1;
						File rFolderFile = new File(defaultFolder);
						final ArrayList<String> fileNames = new ArrayList<String>(10);
						if (rFolderFile.exists()){
							File[] files = rFolderFile.listFiles();
							String fileName = null;
							for (int i=0; (files != null) && (i<files.length); i++){
									fileName = files[i].getName();
									long fileSize = files[i].length();
									String fileSizeStr = String.valueOf(fileSize);
									if (fileSize > 1024) fileSizeStr = String.valueOf(fileSize/1024)+"k";
									if (fileSize > 1048576) fileSizeStr = String.valueOf(fileSize/1048576)+"m";							
									String fSuffix = " ["+fileSizeStr+"]";
									// Keeps names whose text after the last dot equals "txt"
									// ignoring case; a name without a dot is compared whole.
									if (files[i].getName().substring(files[i].getName().lastIndexOf(".")+1, files[i].getName().length()).equalsIgnoreCase("txt")){
										fileNames.add(files[i].getName());
										// Preselects the file whose name matches the current
										// source, ignoring case.
										if (fileName.equalsIgnoreCase(dbUrl)) selectedFile = fileNames.indexOf(fileName);
									}
							}
						}
						builder.setSingleChoiceItems(
								fileNames.toArray(new String[0]),
								selectedFile,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {	
										if ((fileNames != null) && (fileNames.size() >= which)){
											// Choosing an item updates the source at once; the OK
											// button below only closes the dialog.
											dbUrl = fileNames.get(which);
											fileView.setText(dbUrl);
										}
									}
								});						
						
						
						
						builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						        dialog.dismiss();
						    }
						});								
						
						builder.show();									
						
		    		}
		    	}
		    }
	   );
      
	typesButton.setOnClickListener(
				new Button.OnClickListener() {
			    	public void onClick(View v) {
			    		String[] tpSet = null;
			    		// The picker receives the current ids, or null when there are none;
			    		// onEvent replaces dbTypes and the shown title together.
			    		if ((dbTypes != null) && (dbTypes.length()>0)) tpSet = dbTypes.split(",");
			    		ColorPickerDialog.showCameraSelection(DBSEditActivity.this, tpSet, true, new Listener(){

							@Override
							public void onChanged() {
								// do nothing
							}

							@Override
							public void onEvent(String selectedTypes,
									String selectedTitle) {
								dbTypes = selectedTypes;
								if (typesView != null) typesView.setText(selectedTitle);								
							}
			    			
			    		});
			    	}
			    }
		   );      

      okButton = (Button)findViewById(R.id.buttonOK);
      okButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// Reads the widgets first, so the check sees what is on screen and not the values
        	// loaded at start.
        	readInputs();
        	boolean valid = false;
        	if (useFile) {
        		// File mode requires the file to exist under defaultFolder; link mode requires
        		// URLUtil.isValidUrl to accept the text.
        		File testFile = new File(defaultFolder+File.separatorChar+dbUrl);
        		valid = testFile.exists(); 
        	} else {
        		valid = URLUtil.isValidUrl(dbUrl); 
        	}
          if ((dbUrl != null) && (dbName != null) && (valid) && (dbName.length() > 0)) {
        	  Intent intent = new Intent();
        	  intent.putExtra("id", dbId);
        	  intent.putExtra("pos", dbPos);
        	  intent.putExtra("dbname", dbName);
        	  intent.putExtra("dbformat", dbFormat);     
        	  intent.putExtra("dbtypes", dbTypes);         	  
        	  intent.putExtra("dburl", dbUrl);
        	  intent.putExtra("dbdescr", dbDescr); 
        	  setResult(RESULT_OK, intent);
        	  finish();
          } else {
        	  // On failure the screen stays open with the user's input kept.
        	  AppLogger.showToast(DBSEditActivity.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.dbse_Error), Toast.LENGTH_LONG);
          }
        }
      });  
      
      cancelButton = (Button)findViewById(R.id.buttonCancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	  setResult(RESULT_CANCELED);
        	  finish();
        }
      });        
      
	  fillInputs();
      
 }    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 
		// Back asks for confirmation; only "yes" finishes with RESULT_CANCELED. Returning true
		// consumes the key in either case.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			AlertDialog.Builder alert = new AlertDialog.Builder(DBSEditActivity.this);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle(getString(R.string.st_Info));
			alert.setMessage(getString(R.string.dbse_ExitQuestion));
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	        	  setResult(RESULT_CANCELED);
	        	  finish();
				}
			});
			alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show(); 
			return true;	  
		}
		return false;
	}    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Reads the widgets first, so unsaved edits survive recreation and are restored in
    	// onCreate.
    	readInputs();
    	outState.putInt("id", dbId);
    	outState.putInt("pos", dbPos);
    	outState.putString("dbname", dbName);
    	outState.putInt("dbformat", dbFormat);
    	outState.putString("dbtypes", dbTypes); 
    	outState.putString("dburl", dbUrl);
    	outState.putString("dbdescr", dbDescr); 
      super.onSaveInstanceState(outState);
    }                       
}
