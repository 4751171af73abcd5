/*
 * Manages the local radar database: it shows how many objects are stored and when they were
 * loaded, starts a download, clears the table, opens the user-point list and lets licensed users
 * pick a load mode or a text file. Every download path first creates a DbsLoadTask and then binds
 * an ExternalServiceConnector. The connector's callback, onResult, hands a check string to the
 * task and executes it; if binding throws, the task is executed at once. The fields loadTask,
 * pendingTask and mode are shared by all the listeners, and mode, the chosen file, the account and
 * a first-run flag are kept in the default SharedPreferences. onCancel rebuilds the info line and
 * runs on every resume and after a clear.
 */
package com.solvalix.StrelkaGPS;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class DBActivity extends BaseActivity implements ResultListener {
	/**
	 * The current download task. It is handed over through getTask when the activity is recreated
	 * and picked up again in onCreate.
	 */
	DbsLoadTask loadTask = null;
	/**
	 * Set only in onCreate, when the stored config matches this package. It gates the options
	 * button, the sync and file buttons, and onReset.
	 */
	boolean hasAccess = false;
	String authToken = "";
	MenuItemView loadDbButton, dbOptionsButton;
	TextView infoText = null;
	
	RadioGroup modeRadioGroup;
	RadioButton radioMode0, radioMode1, radioMode2, radioMode10;
	CheckBox mode2CheckBox, pendingCheckBox,mobileCheckBox,mobileModeCheck;
	String emailAccount,licenseKey,userName;
	RelativeLayout constructorLayout;
	ConnectivityManager connectivityManager;
	ExternalServiceConnector pendingTask;
	String selectedFile = "";
	/**
	 * mode is a base value plus option offsets. The bases are 0, 100, 200 and 10. The first check
	 * box adds 1 and the mobile check box adds 2, both only below 10; the mobile-mode box turns
	 * 100 into 101. For example, base 0 with both boxes checked gives 3.
	 */
	int mode = 0, rating = 1;
	SharedPreferences prefs = null;
	
	@Override
	public Object getTask() {
		if(loadTask != null){
			loadTask.dismissDialog();
			return loadTask;
		} else return null;
	}
	
	@Override
	public void onResult(final int requestCode, final String resultValue, final String resultPost) {
		// Both strings must be longer than one character. Otherwise the task runs without a file
		// name being set.
		if(loadTask != null && resultValue!=null && resultValue.length()>1 
				&& resultPost!=null && resultPost.length()>1){
			try{
				// the check result is passed on to the load task
				String fName = "n="+ requestCode + "&&r=" + resultValue + "&&k=" + resultPost;
				
				if(loadTask !=null) loadTask.setFileName(fName);
			}catch(Exception e){}
		}
		// The task is executed on the UI thread whether or not the check data was usable, and the
		// pending check box is cleared there as well.
		runOnUiThread(new Runnable() {
		     public void run() {
		    	 try{
		    		 if(loadTask !=null) loadTask.execute();
		    		 if(pendingCheckBox!= null && pendingCheckBox.isChecked()) pendingCheckBox.setChecked(false);
		    	 } catch(Exception e){AppLogger.logError(e, 1009, 1041);}
		     }
		});
		
		// The connector is released after each result, so the next load click binds a new one.
		if(pendingTask !=null ) pendingTask.release();
		pendingTask = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dbactivity);
		infoText = (TextView) findViewById(R.id.infotext);
		setTitle(getString(R.string.radardbtitle));
		
		int version = android.os.Build.VERSION.SDK_INT;
		
		// Action-bar setup runs only above API 14. Any exception is ignored so that a missing
		// action bar does not stop onCreate.
		if( version > 14){
			try{
				getActionBar().setIcon(R.drawable.mdb);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);	
			}catch(Exception e){};
		}
		
		SettingsStore shopDirect = new SettingsStore(this,getPackageName());
		String simpl[]=null;
		simpl = shopDirect.loadConfig();	
		String emailAccount1 = shopDirect.fetchGoogleAccount();
		if (emailAccount1 != null) emailAccount = emailAccount1;
		
		if (simpl != null) {
			// Access needs the first config entry to equal characters 4 to 8 of the package name
			// and the third entry to equal the whole package name. The fourth entry then becomes
			// the auth token.
			if( simpl[0].equals(getPackageName().substring(4, 9)) 
				&& simpl[2].equals(getPackageName())) {
				hasAccess = true;
				authToken = simpl[3];
				userName = shopDirect.email;
				licenseKey = shopDirect.password;
			}
		}
		
		modeRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		// The mode choices stay hidden until the options button toggles them.
		modeRadioGroup.setVisibility(View.GONE);
		
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored values replace the defaults (mode 0, rating 1, no file) only when they exist.
		if(prefs!=null) try{
			mode = prefs.getInt("db_Mode", mode);
			rating = prefs.getInt("db_Rating", rating);
			selectedFile = prefs.getString("db_FileForLoad", selectedFile);
		} catch(Exception e){AppLogger.logError(e, 1009, 1001);}
		
		loadDbButton = new MenuItemView(this, R.id.cmdDB1, R.drawable.db, R.string.db_LoadDB, 0, 0);
		loadDbButton.setDescr(R.string.db_LoadDBSummary);
		loadDbButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Any earlier task is cancelled before the checks run, even if the click then
				// stops with an error.
				if(loadTask != null) loadTask.cancel(true);
				
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);				
				// Without an active or connecting network the load stops with an error toast.
				if (connManager == null || connManager.getActiveNetworkInfo() == null 
					|| !connManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
					
					AppLogger.showToast(DBActivity.this, R.drawable.erricon,
							getString(R.string.st_Error),
							getString(R.string.st_NoConnectionError),1);
					return;
				}
				
				// The static running flag allows only one load at a time across activity
				// instances.
				if(DbsLoadTask.running) {
					AppLogger.showToast(DBActivity.this, R.drawable.erricon,"",
							getString(R.string.db_inProcError),1);
				} else{
				
					if (pendingTask !=null ) pendingTask.release();
					pendingTask = null;
					
					// With access and an account of at least 5 characters the account dialog is
					// skipped.
					if(hasAccess && emailAccount!=null && emailAccount.length()>=5){
						loadTask = new DbsLoadTask(DBActivity.this, authToken, 0);
						
						try {
							// On a successful bind, onResult executes the task later. If binding
							// throws, the task runs at once without check data.
							pendingTask = new ExternalServiceConnector(DBActivity.this, DBActivity.this);
							pendingTask.bind();	
						} catch (Exception e) {
							if(loadTask !=null) loadTask.execute();
						}
						
					} else { 
						// Otherwise the user is asked for an account. Positive opens the Google
						// account chooser, whose result comes back in onActivityResult as request
						// 997. Neutral asks for an email typed by hand. Negative starts the load
						// without an account.
						AlertDialog.Builder builder = new AlertDialog.Builder(DBActivity.this);
						builder.setTitle(R.string.st_Att);
					    builder.setMessage(R.string.shopAccText);
						builder.setIcon(R.drawable.email);
					    builder.setPositiveButton(R.string.shopAccBtnGP,new DialogInterface.OnClickListener() {
							@Override
								public void onClick(DialogInterface dialog, int which) {										
									dialog.dismiss();
									try{
										// The chooser lists only accounts of type com.google.
										Intent newAccountIntent = AccountManager.newChooseAccountIntent(null, null,
												new String[] {"com.google"}, false, null, null, null, null);
											
										startActivityForResult(newAccountIntent, 997);
									} catch(Exception e2){AppLogger.logException(e2);}
								}
						});
						
					    builder.setNeutralButton(R.string.shopAccBtnEml, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.shopdirect, null);
										
								final EditText input = (EditText) ll.findViewById(R.id.gaccount);
										
								if(input != null)	input.setText(emailAccount);
																			
								AlertDialog.Builder login = new AlertDialog.Builder(DBActivity.this);
								
								login.setTitle(R.string.st_AutoregTitle);
								login.setIcon(R.drawable.reg);
								login.setView(ll);
								
								login.setPositiveButton(R.string.st_OK,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if(input != null) {
													String emailRes = "";
													
													try{
													if(input != null && input.getText() != null ) {
														emailRes = input.getText().toString();
													}
													if(emailRes!=null) emailRes = emailRes.trim();													
													} catch(Exception e3){AppLogger.logError(e3, 1035, 1001);}
													
													input.clearFocus();												
													InputMethodManager imm = (InputMethodManager)getSystemService(
														Context.INPUT_METHOD_SERVICE);
													
													imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
													
													// The address must match the platform email pattern.
													// If it does not, a notice is shown and no load
													// starts.
													if(emailRes == null || !Patterns.EMAIL_ADDRESS.matcher(emailRes).matches() ){
														AppLogger.showNotice(R.drawable.erricon, getString(R.string.errorEmail), "", 0);
													} else{
														dialog.dismiss();														
														// The address is saved under the key "ga". The
														// emailAccount field is not changed here.
														prefs.edit().putString("ga", emailRes).apply();
														loadTask = new DbsLoadTask(DBActivity.this, authToken, 0);
														
														try {
															pendingTask = new ExternalServiceConnector(DBActivity.this, DBActivity.this);
															pendingTask.bind();
														} catch (Exception e) {
															if(loadTask !=null) loadTask.execute();
														}
													}															
												} else AppLogger.showNotice(R.drawable.erricon, getString(R.string.errorEmail), "", 0);
											}
										});

								login.setNegativeButton(R.string.st_Cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});

							AlertDialog alertDialog = login.create();
							alertDialog.show();
							}
						});
					    builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {					 
								dialog.cancel();
								loadTask = new DbsLoadTask(DBActivity.this, authToken, 0);								
								try {
									pendingTask = new ExternalServiceConnector(DBActivity.this, DBActivity.this);
									pendingTask.bind();
									
								} catch (Exception e) {
									if(loadTask !=null) loadTask.execute();
								}
							    }
							});
					 
						AlertDialog alert = builder.create();
						alert.show();
						 
					}
				}
			}
		});
		
		dbOptionsButton = new MenuItemView(this, R.id.cmdDB11, R.drawable.dbs, R.string.db_DBOptions, 0, 0);
		dbOptionsButton.setDescr(R.string.db_DBOptionsSummary);
		// Without access the options button is hidden. Its click handler also falls back to the
		// pro-info dialog.
		if (!hasAccess) dbOptionsButton.setVisibility(View.GONE);
		
		dbOptionsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(hasAccess) modeRadioGroup.setVisibility(modeRadioGroup.getVisibility() == View.GONE?View.VISIBLE:View.GONE);
				else {
					modeRadioGroup.setVisibility(View.GONE);
					ColorPickerDialog.showProInfoDialog(DBActivity.this);
				}
			}
		});
		
		MenuItemView clearDbButton = new MenuItemView(this, R.id.cmdDB2, R.drawable.del, R.string.db_ClearDB, 0, 0);
		clearDbButton.setDescr(R.string.db_ClearDBSummary);
		clearDbButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DBActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.db_ClearDB));
                builder.setMessage(R.string.db_AreYouShureToClearDB);
                builder.setPositiveButton(android.R.string.yes, 
                		new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                		// The table is cleared, then onCancel refreshes the count. The helper is
                		// closed in finally even if clearing throws.
                		DBHelper dbHelper = null;
            			try{
            				dbHelper = DBHelper.getInstance(DBActivity.this);
            				dbHelper.openWriteDatabase();
            				dbHelper.clearTable(0);
            				onCancel();
            			} catch(Exception e){AppLogger.logError(e, 1009, 1011);
            			} finally{
            				if(dbHelper !=null) dbHelper.close();
            			}                    	
                    }
                });
                
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();				
			}
		});
		
		MenuItemView upointsButton = new MenuItemView(this, R.id.cmdDB3, R.drawable.ups, R.string.db_UpointDB, 0, 0);
		upointsButton.setDescr(R.string.db_UpointDBSummary);
		upointsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(DBActivity.this,UPointsActivity.class);
				startActivity(intent);
			}
		});
		
		radioMode0 = (RadioButton) findViewById(R.id.radio0);
		radioMode1 = (RadioButton) findViewById(R.id.radio1);
		radioMode2 = (RadioButton) findViewById(R.id.radio2);
		radioMode10 = (RadioButton) findViewById(R.id.radio10);
		
		mode2CheckBox = (CheckBox) findViewById(R.id.cb2);
		mobileCheckBox = (CheckBox) findViewById(R.id.cb3);
		mobileModeCheck = (CheckBox) findViewById(R.id.cb101);
		constructorLayout = (RelativeLayout) findViewById(R.id.constructor);
		
		// Without a license key of at least 5 characters the constructor layout is hidden and a
		// stored mode 10 falls back to 100.
		if(licenseKey==null || licenseKey.length()<5) {
			constructorLayout.setVisibility(View.GONE);
			if(mode == 10) mode = 100;
		}
		
		modeClickListener = new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				// A radio click sets the base mode from the button id. A check-box click takes the
				// base from whichever radio is checked, and if none is checked mode keeps its old
				// value.
				if(v instanceof RadioButton) switch(((RadioButton) v).getId()){
				case R.id.radio1:
					mode = 100;
					break;
				case R.id.radio2:
					mode = 200;
					break;
				case R.id.radio10:
					mode = 10;
					break;
				default:
					mode = 0;
					break;
				} else {
					if(radioMode0!=null && radioMode0.isChecked()) mode = 0;
					if(radioMode1!=null && radioMode1.isChecked()) mode = 100;
					if(radioMode2!=null && radioMode2.isChecked()) mode = 200;
					if(radioMode10!=null && radioMode10.isChecked()) mode = 10;
				}
			
				// The warning appears only when the box tagged "Mob" is switched on.
				if (v!=null && v instanceof CheckBox
					&& v.getTag()!=null && v.getTag().equals("Mob") 
					&& mobileCheckBox.isChecked()) ColorPickerDialog.showInfo(DBActivity.this,getString(R.string.db_SureMobile));
				
				radioMode0.setChecked(mode == 0);
				radioMode1.setChecked(mode == 100);		
				radioMode2.setChecked(mode == 200);
				radioMode10.setChecked(mode == 10);
				
				// the check boxes add their options to the base mode
				if(mode == 0 && mode2CheckBox.isChecked()) mode++;
				if(mode < 10 && mobileCheckBox.isChecked()) mode += 2;
				if(mode == 100 && mobileModeCheck.isChecked()) mode = 101;
				
				// Modes above 10 do not use the first two boxes, so those boxes are unchecked.
				if (mode > 10) {
					mode2CheckBox.setChecked(false);					
					mobileCheckBox.setChecked(false);
				}
				
				// The mobile-mode box only applies to the 100–199 range, so it is cleared for
				// every other mode before the mode is saved.
				if (mode <100 || mode > 199) mobileModeCheck.setChecked(false);
				prefs.edit().putInt("db_Mode", mode).apply();
				updateModeDescription();
			}
		};
		        
	    // The controls are restored from the stored mode by range. For example, a stored 3 checks
	    // radio0 and both boxes, and a stored 101 checks radio1 and the mobile-mode box.
	    radioMode0.setChecked(mode < 10);
	    radioMode0.setOnClickListener(modeClickListener);
	    radioMode1.setChecked(mode >= 100 && mode < 200);
	    radioMode1.setOnClickListener(modeClickListener);
	    radioMode2.setChecked(mode >= 200 && mode < 300);
	    radioMode2.setOnClickListener(modeClickListener);
	    radioMode10.setChecked(mode == 10);
	    radioMode10.setOnClickListener(modeClickListener);
	    
	    mode2CheckBox.setChecked((mode == 1) || (mode == 3));
        mode2CheckBox.setOnClickListener(modeClickListener);
        
        mobileCheckBox.setChecked((mode == 2) || (mode == 3));
        mobileCheckBox.setOnClickListener(modeClickListener);
        mobileCheckBox.setTag("Mob");
        
        mobileModeCheck.setChecked(mode == 101);
        mobileModeCheck.setOnClickListener(modeClickListener);
            
		updateModeDescription();
		
		Button b = (Button) findViewById(R.id.btn10);
		
		// The sync listener is attached only with access. Without access the button has no handler
		// at all.
		if(b!=null && hasAccess) b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasAccess){
					// On the first use an info dialog is shown. Only its positive button stores
					// dbsFirst=1 and starts the sync; dismissing the dialog leaves the flag unset,
					// so it appears again.
					if(PreferenceManager.getDefaultSharedPreferences(DBActivity.this).getInt("dbsFirst", 0) != 1){
						AlertDialog.Builder dialog = new AlertDialog.Builder(DBActivity.this);
		    	        dialog.setIcon(android.R.drawable.ic_dialog_alert);
		    	        dialog.setTitle(getString(R.string.st_Info));
		    	        dialog.setMessage(R.string.dbs_FirstInfo);
		    	        dialog.setPositiveButton(android.R.string.yes, 
		    	        	new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									try{
										PreferenceManager.getDefaultSharedPreferences(DBActivity.this).edit().putInt("dbsFirst", 1).commit();
				    					startDbSync();										
									}catch(Exception e){AppLogger.logError(e, 1009, 1021);}
								}
		    	        	});
		    	        dialog.show();
					} else startDbSync();
				} else ColorPickerDialog.showProInfoDialog(DBActivity.this);
			}
		});
		
		b = (Button) findViewById(R.id.btn2);
		
		if(b!=null && hasAccess) b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasAccess) showFileChooser();
				else ColorPickerDialog.showProInfoDialog(DBActivity.this);
			}
		});
		
		// a load started before the activity was recreated is still running
		if (DbsLoadTask.running){
			// A load that started before recreation is reattached, and its progress dialog is
			// shown on this instance.
			loadTask = (DbsLoadTask) getRetainedTask();
			if(loadTask !=null ) loadTask.showDialog(this);
		}
		
		try{
			Intent startingIntent = this.getIntent();
			// A caller can pass a "toastMessage" extra to have it shown on start.
			if(startingIntent!=null && startingIntent.hasExtra("toastMessage")){
				AppLogger.showToast(this, R.drawable.infod, getString(R.string.st_Att) , startingIntent.getStringExtra("toastMessage"), 1);
			}
		}catch(Exception e){AppLogger.logException(e);}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// The connector is released so that the binding does not outlive the activity.
		if(pendingTask !=null ) pendingTask.release();
		pendingTask = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // Home in the action bar acts as back.
            super.onBackPressed();
            return true;
		case R.id.item1:
			// The help item opens a help web page in the browser.
			Intent myIntent = new Intent (Intent.ACTION_VIEW , Uri.parse("http://gpsapp.example/adb.htm"));
            startActivity(myIntent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The object count is refreshed every time the screen comes back to the front.
		onCancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onConfirm() {}

	@SuppressLint("NewApi")
	@Override
	protected void onReset() {		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// recreate() exists only from API 11. The activity is rebuilt only while access is
		// missing, so a changed config can be picked up.
		if (!hasAccess && currentapiVersion>=11) this.recreate();
	}

	@Override
	protected void onCancel() {
		// -1 means "not counted". While a load runs the database is not read, so the red empty
		// text is shown. The same happens when counting throws.
		int radarCount = -1;
		if(!DbsLoadTask.running) {
			DBHelper dbHelper = null;
			
			try{
				dbHelper = DBHelper.getInstance(this);
				dbHelper.openReadDatabase();
				radarCount = dbHelper.countRadars();
			}catch(Exception e){AppLogger.logError(e, 1009, 1031);}
			if(dbHelper!=null) dbHelper.close();				
		}
		
		CharSequence sb;
		
		if(radarCount > 0 ) {
			sb = String.format(getString(R.string.db_numObjectsInfo),radarCount);
			// If no load time is stored, the current time is used, so the date shown is today's.
			// The format is day.month.two-digit-year.
			long lLD = PreferenceManager.getDefaultSharedPreferences(this).getLong("db_LastLoad", System.currentTimeMillis());
			
			if(lLD > 0){
				Calendar  calendar = Calendar.getInstance();
				calendar.setTimeInMillis(lLD);
				sb = sb + " " + getString(R.string.st_From) + String.format(" %td.%tm.%ty",calendar,calendar,calendar);
			}
		} else{
			SpannableString ss = new SpannableString(getString(R.string.db_Empty));					
			// The empty text is coloured red over its whole length.
			ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb = ss;
		}
		
		if(infoText!=null) infoText.setText(sb);
	}
	
	@Override
	protected void onResult(Object result, String name) {
		
	}

	View.OnClickListener modeClickListener;
	
	/**
	 * Later checks override or extend earlier ones. For example, mode 3 gives Baza0 followed by
	 * Summary2 and Summary3, and mode 201 gives Baza2, the file name, then ", " and StrelkaOver.
	 */
	void updateModeDescription(){
		String str = "";
		if (mode < 10) str = getString(R.string.db_Baza0);
		if (mode >= 100 && mode < 200) str = getString(R.string.db_Baza1);
		if (mode == 200 || mode == 201) str = getString(R.string.db_Baza2) + " " + selectedFile;
		if (mode == 10) str = getString(R.string.db_Baza10);
		if ( mode == 1 || mode == 3) str = str + " " + getString(R.string.db_Baza0Summary2);
		if ( mode == 2 || mode == 3) str = str + " " + getString(R.string.db_Baza0Summary3);
		if ( mode == 101) str = str + " " + getString(R.string.db_Baza1Summary1);
		if ( mode == 201) str = str + ", " + getString(R.string.db_StrelkaOver);
		
		// The text is parsed as HTML so that the mode description is shown in a coloured font
		// under the load summary.
		loadDbButton.setDescr(Html.fromHtml(getString(R.string.db_LoadDBSummary) + "<br>" + getString(R.string.db_LoadDBDescr)
				+ ": <font color=#FFFF10>" + str + "</font>"));
	}
	
	void showFileChooser(){
		// The folder is "strelka" on external storage, with a trailing separator, when the storage
		// is mounted. Otherwise dirName is empty and no folder is created.
		String dirName = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 
				Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "strelka" +File.separatorChar:"";
		
		if(dirName.length()>0) {
		    File fdir = new File(dirName);
		    if(!fdir.exists()) fdir.mkdirs();
		}
				
		File dir = new File(dirName);
		
		ArrayList<String> oFiles = new ArrayList<String>(5);
		
		int numFiles = 0;
		int selectedFileNum = -1;
		
		if (dir.exists()) {			
			File[] files = dir.listFiles();
			
			if(files!= null) 
			for(int i=0;i<files.length;i++){
				String fname = files[i].getName();
            
				// The extension is the part after the last dot, compared without regard to case. A
				// name with no dot is compared as a whole, so a file named "txt" also matches.
				if(fname.substring(fname.lastIndexOf(".") + 1,fname.length()).equalsIgnoreCase("txt")){
					oFiles.add(fname);
                	
					numFiles++;
					
					// The previously chosen file is preselected by its list index. If it is not
					// found, -1 means no item is preselected.
					if(fname.equalsIgnoreCase(selectedFile)) selectedFileNum = oFiles.indexOf(fname);
				}
			}
		}
		
		
		if(numFiles>0){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.db_TxtDB);
		    builder.setIcon(R.drawable.open);
		    builder.setSingleChoiceItems((String[]) oFiles.toArray(new String[0]), selectedFileNum,
		    		new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        // A tap updates selectedFile at once. Only OK writes it to the preferences;
			        // Cancel does not save it.
			        if(which >=0 && which < oFiles.size()){			        	
			        	selectedFile = oFiles.get(which);        	
			        }
			    }					    	
		    });
		    
		    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	prefs.edit().putString("db_FileForLoad", selectedFile).commit();
			    	dialog.dismiss();
			    	updateModeDescription();
			    }
		    });
		    
		    builder.setNegativeButton(R.string.st_Cancel,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		        }
		    });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
		} else{ AppLogger.showToast(this, R.drawable.erricon, "", getString(R.string.db_NoFilesForLoad), 1);}
	}
	
	void startDbSync(){
		// Sync needs a user name of at least 5 characters and a license key of at least 10
		// characters, and then a connected network.
		if (licenseKey!= null && userName!=null 
			&& userName.length()>=5 && licenseKey.length()>=10) {
			if(connectivityManager!=null && connectivityManager.getActiveNetworkInfo() != null 
					&& connectivityManager.getActiveNetworkInfo().isConnected()) {					    
				
				startActivity(new Intent(this,DBSActivity.class));
				return;
			
			} else { 
				AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_NoConnectionError), 1);
				return;
			}
		}
		
		// Without these credentials the password screen is opened, and an error toast explains
		// why.
		startActivity(new Intent(this,PwdActivity.class));
		AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.dbs_ErrorNoPwd), 1);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		// -1 is Activity.RESULT_OK, so cancelled pickers do nothing.
		if(resultCode == -1){
			
		 	if (requestCode == 1098 && data.getStringExtra("RESULT_PATH").length()>0);	
			
			// account picked in the Google account chooser
			if (requestCode == 997){
				// The picked account name is saved, and the load then starts through the same
				// bind-or-execute path as a button click.
				String emailRes = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				
				prefs.edit().putString("ga", emailRes).apply();
				loadTask = new DbsLoadTask(DBActivity.this, authToken, 0);
				
				try {
					pendingTask = new ExternalServiceConnector(DBActivity.this, DBActivity.this);
					pendingTask.bind();	
				} catch (Exception e) {
					if(loadTask !=null) loadTask.execute();
				}	
			}
		}
	}
	
}
