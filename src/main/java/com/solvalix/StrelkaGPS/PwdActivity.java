/*
 * Screen for setting a cloud email and a six-character password and starting a DbsLoadTask with
 * them. onCreate and onReset both read the SettingsStore config to fill licensed, licenseLevel,
 * pwdHash and email. The send and ok buttons create a new DbsLoadTask and bind an
 * ExternalServiceConnector; its onResult callback sets the request parameters on the task, starts
 * it on the UI thread and releases the connector. If binding throws, the task is executed at once
 * instead. The reset button removes the stored "pwd" preference and hides the password icon.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.MessageDigest;

public class	PwdActivity	extends	BaseActivity	implements ResultListener	{

	@Override	protected	void	onCancel()	{	};
	@Override	protected	void	onConfirm()	{	};
	@Override	protected	void	onResult(Object f,String	username){};
	ImageView okIcon = null;
	EditText pwdField  = null;
	EditText emailField  = null;
	String email = null;
	/**
	 * Most recent task; each button click cancels it before a new one is created, and getTask
	 * hands it on after dismissing its dialog.
	 */
	DbsLoadTask syncTask = null;
	byte[] infoMessage = null;
	/**
	 * Either the stored password or a 40-character upper-case hex SHA-1; it counts as set only
	 * when longer than 10 characters, and reset empties it.
	 */
	String pwdHash = null;
	/**
	 * Set only when the stored config matches this package; the ok button refuses to proceed
	 * without it.
	 */
	boolean licensed = false;
	String licenseLevel = "";
	@Override
	public Object getTask(){
		if(syncTask != null){
			syncTask.dismissDialog();
			return syncTask;
		}
		return null;
	}
	/**
	 * Connector bound by a button click; a new click releases any earlier one first, and onResult
	 * releases and clears it.
	 */
	ExternalServiceConnector pendingRequest;

	@Override
	public void onResult(int num, String size,String key){
		if(syncTask != null){
			if(size != null && size.length() > 1 && key != null && key.length() > 1){
				try{
					// Hand the request parameters to the task before it runs
					String paramString = "n=" + num + "&&r=" + size + "&&k=" + key;
					syncTask.setFileName(paramString);
				}catch(Exception e){}
			}
		}
		// Execution is posted to the UI thread rather than run inside this callback.
		runOnUiThread(new Runnable(){
				public void run(){
					try{
						if(syncTask != null){
							syncTask.execute();
						}
					}catch(Exception e){AppLogger.logError(e,1035,1041);}
				}
			});
		// The connector is released once the start is queued, whether or not parameters were set.
		if(pendingRequest != null){
			pendingRequest.release();	
		}	
		pendingRequest = null;	}

    TextView statusView = null;
    /**
     * Re-reads the config as onCreate does and refreshes the icon. When a hash longer than 10
     * characters exists, it also shows infoMessage as a toast, then clears the password field.
     */
    @Override	protected	void	onReset()	{
		try{
			SettingsStore ss = new SettingsStore(this,getPackageName());
			String[] lic = ss.loadConfig();
			// The stored config must belong to this package
			if(lic != null && lic[0].equals(getPackageName().substring(4,9)) && lic[2].equals(getPackageName())){
				licensed = true;
				licenseLevel = lic[3];
				pwdHash = ss.password;		
				email = ss.email;
				// An email shorter than 5 characters is replaced by the result of
				// fetchGoogleAccount.
				if(email.length() < 5){
					email = ss.fetchGoogleAccount();
				}	
			}
			okIcon =	(ImageView)	findViewById(R.id.okpwd);
			if(okIcon != null && pwdHash != null && pwdHash.length() > 10){
				okIcon.setVisibility(View.VISIBLE);
				// Built with the platform default charset from the bytes stored in onCreate.
				String infoText =  new String(infoMessage);
				AppLogger.showToast(getBaseContext(), R.drawable.infod, "", infoText,1);
			}else{
				okIcon.setVisibility(View.GONE);
			}
			if(pwdField != null){
				pwdField.setText("");
			}	
		}catch(Exception e){AppLogger.logError(e,1035,1011);}	
	}

	@Override	public	void	onCreate(Bundle	icicle)	{	
		super.onCreate(icicle);
	    setContentView(R.layout.pwddialog);
		setTitle(getString(R.string.settings_Cloud));
		// Action bar icon and up navigation are set only on API levels above 14; any failure there
		// is ignored.
		if (android.os.Build.VERSION.SDK_INT > 14){	
			try{
				getActionBar().setIcon(R.drawable.pwd);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}catch(Exception e){}
		}
		SettingsStore ss = new SettingsStore(this,getPackageName());
		String[] lic = ss.loadConfig();
		if(lic != null && lic[0].equals(getPackageName().substring(4,9)) && lic[2].equals(getPackageName())){
			licensed = true;
			licenseLevel = lic[3];
			pwdHash = ss.password;		
			email = ss.email;	
			if(email.length() < 5){
				email = ss.fetchGoogleAccount();
			}
		}
		// Bytes of the message that onReset later shows as a toast.
		byte[] bmsg = {-48,-97,-48,-80,-47,-128,-48,-66,-48,-69,-47,-116,32,-47,-125,-47,-127,-48,-65,-48,-75,-47,-120,-48,-67,-48,-66,32,-47,-125,-47,-127,-47,-126,-48,-80,-48,-67,-48,-66,-48,-78,-48,-69,-48,-75,-48,-67,33};
		infoMessage =  bmsg; 
		okIcon =	(ImageView)	findViewById(R.id.okpwd);
		// The icon is shown only when a stored hash longer than 10 characters exists.
		if(okIcon != null && pwdHash != null && pwdHash.length() > 10){
			okIcon.setVisibility(View.VISIBLE);
		}else{
			okIcon.setVisibility(View.GONE);
		}
		pwdField = (EditText) findViewById(R.id.pwd);
		emailField = (EditText) findViewById(R.id.eml);
		if(emailField != null){
			emailField.setText(email);
		}	
		((Button) findViewById(R.id.sendbutton)).setOnClickListener(new View.OnClickListener(){
				public void onClick(final View v){
					String emailString = "" ;
					if(emailField != null){
						try{
							emailString = emailField.getText().toString();
							if(emailString != null){
								emailString = emailString.trim();
							}
						}catch(Exception e){AppLogger.logError(e,1035,1001);}
						pwdField.clearFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(pwdField.getWindowToken(), 0);
					}
					if(emailString != null && emailString.length() > 5){
						try{
							SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(PwdActivity.this);
							SharedPreferences.Editor ed = sPref.edit();
							ed.putString("eml",emailString);
							ed.commit();
						}catch(Exception e){AppLogger.logError(e,1035,1021);}
						if(syncTask != null){
							syncTask.cancel(true);
						}
						ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						// Accepts a connection that is either connected or still connecting.
						if(cManager != null && cManager.getActiveNetworkInfo() != null && cManager.getActiveNetworkInfo().isConnectedOrConnecting()){
							if(DbsLoadTask.running || AutoDBTask.isRunning){
								AppLogger.showToast(PwdActivity.this,R.drawable.erricon,"",getString(R.string.db_inProcError),1);
							}else{
								if(pendingRequest != null){
									pendingRequest.release();	
								}	
								pendingRequest = null;			
								syncTask = new DbsLoadTask(PwdActivity.this,licenseLevel,1);
								try{
									// A successful bind leads to onResult, which executes the
									// task; if bind throws, the task runs here without request
									// parameters.
									pendingRequest = new ExternalServiceConnector(PwdActivity.this,PwdActivity.this);
									pendingRequest.bind();
								}catch(Exception e){
									syncTask.execute();
								}	
							}	
						}else{
							AppLogger.showToast(PwdActivity.this,R.drawable.erricon,getString(R.string.st_Error),getString(R.string.st_NoConnectionError),1);
						}
					}else{
						AppLogger.showToast(PwdActivity.this,R.drawable.erricon,getString(R.string.st_Error),getString(R.string.db_mustSetEmail),1);
					}
			}
		});

		((Button) findViewById(R.id.okbutton)).setOnClickListener(new View.OnClickListener(){
				// The password is trimmed and stripped of everything but ASCII letters and digits,
				// so " ab-12 3x " becomes "ab123x". Checks fail in this order: not licensed, email
				// of 5 characters or fewer, password length not exactly 6.
				public void onClick(final View v){
					String pwdInCaps = "";
					String emailString = "" ;
					if(pwdField != null && emailField != null){
						try{
							pwdInCaps = pwdField.getText().toString();
							if(pwdInCaps != null){
								pwdInCaps = pwdInCaps.trim();
							}
							if(pwdInCaps != null){
								pwdInCaps = pwdInCaps.replaceAll("[^A-Za-z0-9]", "");
							}
							emailString = emailField.getText().toString();
							if(emailString != null){
								emailString = emailString.trim();
							}
						}catch(Exception e){AppLogger.logError(e,1035,1001);}
						pwdField.clearFocus();
						if (PwdActivity.this.getCurrentFocus() != null) PwdActivity.this.getCurrentFocus().clearFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(pwdField.getWindowToken(), 0);
					}
					if(licensed){
						if(emailString != null && emailString.length() > 5){
							if(pwdInCaps != null && pwdInCaps.length() == 6){
								try{
									// Upper-case hex SHA-1 of the password
									MessageDigest md = MessageDigest.getInstance("SHA-1");
									// After filtering, the password holds only ASCII letters and
									// digits.
									byte[] buff = pwdInCaps.getBytes();
									md.update(buff,0,buff.length);
									byte[] digest = md.digest();
									StringBuilder sb = new StringBuilder();
									for(byte b : digest){
										// Each digest byte becomes two upper-case hex digits, so
										// byte -1 gives "FF" and the 20-byte digest gives 40
										// characters.
										sb.append(String.format("%02X", b));
									}
									pwdHash = sb.toString();
								}catch(Exception e){AppLogger.logError(e,1035,1011);}
								if(syncTask != null){
									syncTask.cancel(true);
								}	
								ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
								// If hashing threw, pwdHash keeps its earlier value; the length
								// test stops an emptied, reset value from being sent.
								if(cManager != null && cManager.getActiveNetworkInfo() != null && cManager.getActiveNetworkInfo().isConnectedOrConnecting() && pwdHash != null && pwdHash.length() > 10){
									if(DbsLoadTask.running || AutoDBTask.isRunning){
										AppLogger.showToast(PwdActivity.this,R.drawable.erricon,"",getString(R.string.db_inProcError),1);
									}else{
										if(pendingRequest != null){
											pendingRequest.release();	
										}	
										pendingRequest = null;			
										syncTask = new DbsLoadTask(PwdActivity.this,licenseLevel,2);
										// The hash goes to the task's helper, and the stored "pwd"
										// entry is removed while the email is saved, all before
										// binding. With no helper, nothing is started.
										if(syncTask != null && syncTask.helper != null){
											syncTask.helper.password = pwdHash;
											SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(PwdActivity.this);
											SharedPreferences.Editor ed = sPref.edit();
											ed.remove("pwd");
											ed.putString("eml",emailString);
											ed.commit();
											try{
												pendingRequest = new ExternalServiceConnector(PwdActivity.this,PwdActivity.this);
												pendingRequest.bind();
											}catch(Exception e){
												syncTask.execute();
											}	
										}
									}	
								}else{
									AppLogger.showToast(PwdActivity.this,R.drawable.erricon,getString(R.string.st_Error),getString(R.string.st_NoConnectionError),1);
								}
							}else{
								AppLogger.showToast(PwdActivity.this,R.drawable.erricon,getString(R.string.st_Error),getString(R.string.db_mustSetPwdORCB),1);
							}
						}else{
							AppLogger.showToast(PwdActivity.this,R.drawable.erricon,getString(R.string.st_Error),getString(R.string.db_mustSetEmail),1);
						}
					}else{
						AppLogger.showToast(PwdActivity.this,R.drawable.erricon,getString(R.string.st_Error),getString(R.string.onlyInPRO),1);
					}	
				}
		});
		((Button) findViewById(R.id.resbutton)).setOnClickListener(new View.OnClickListener(){
				public void onClick(final View v){
					AlertDialog.Builder	adb	=new AlertDialog.Builder(PwdActivity.this);
					adb.setTitle(R.string.settings_ResetPwdTitle);
					adb.setMessage(R.string.settings_ResetPwdMessage);
					adb.setIcon(R.drawable.setdef);
					// Confirming removes the stored "pwd" preference, empties pwdHash, hides the
					// icon and clears the field; cancelling changes nothing.
					adb.setPositiveButton(R.string.st_OK,new DialogInterface.OnClickListener(){
							public void	onClick(final DialogInterface dialog,final int which)	{
								dialog.dismiss();
								SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(PwdActivity.this);
								SharedPreferences.Editor ed = sPref.edit();
								ed.remove("pwd");
								ed.commit();
								pwdHash = "";
								if(okIcon != null){
									okIcon.setVisibility(View.GONE);
								}
								if(pwdField != null){
									pwdField.setText("");
								}
							}
					});
					adb.setNegativeButton(R.string.st_Cancel,new DialogInterface.OnClickListener(){
							public void	onClick(final DialogInterface dialog,final int which){
								dialog.cancel();
							}
					});
					final	AlertDialog	ad	=adb.create();
					ad.show();
			}
		});
	}

	@Override	public	boolean	onCreateOptionsMenu(final	Menu menu)	{
		final	MenuInflater inflater	=getMenuInflater();
		inflater.inflate(R.menu.helpmenu,menu);
		return	super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home acts as back, and item1 opens a help page through ACTION_VIEW. Any other item goes to
	 * the superclass.
	 */
	@Override	public	boolean	onOptionsItemSelected(final	MenuItem item)	{
		switch(item.getItemId())	{
			case	android.R.id.home:
				super.onBackPressed();
				return	true;
			case	R.id.item1:
				final	Intent	intent;
				intent	=new Intent(Intent.ACTION_VIEW,Uri.parse("http://help-site.example/a139.htm"));
				startActivity(intent);
				return	true;
			default:
				return	super.onOptionsItemSelected(item);
		}
	}
}
