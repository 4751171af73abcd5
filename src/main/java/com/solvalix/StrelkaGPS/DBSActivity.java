/*
 * Shows a list of database entries that is synchronised with a server, and lets the user add or
 * edit entries, save them, or clear them all. loadEntries checks the stored credentials and the
 * network, then creates a DbsLoadTask and binds an ExternalServiceConnector. The connector's
 * onResult callback sets the task's request and starts it. In the background the task posts either
 * a delete flag or the current list, then parses the server's answer. showEntries refills the
 * shared entries list that the adapter displays. The task, the list, the edit flag and the error
 * text survive configuration changes through DbsState: the task is detached there and reattached
 * in onCreate.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DBSActivity extends FragmentActivity implements ResultListener
{

    /**
     * Filled from SettingsStore's password; loadEntries refuses to contact the server unless this
     * has at least 10 characters.
     */
    String secret;
    /**
     * Filled from SettingsStore's email; loadEntries requires at least 5 characters.
     */
    String key;

    boolean authorized = false;
	/**
	 * Stays true until state is restored or a button reloads. It picks the loading text and
	 * decides whether an offline failure replaces the list or only shows a toast.
	 */
	boolean initialLoad = true;
	/**
	 * Pending service connection whose onResult starts the load task. It is released after that
	 * answer, before a new load, and in onDestroy.
	 */
	ExternalServiceConnector serverLoader;
	String userName = "";
	/**
	 * True after local edits that are not yet sent. It shows the save button and makes Back ask
	 * before leaving.
	 */
	boolean editMode = false;
	/**
	 * Read by the background task, which then sends a delete flag instead of the list. It is reset
	 * there, or in loadEntries when the load is abandoned.
	 */
	boolean clearRequested = false;
	String errorText;
	
	LinearLayout mainLayout, emptyLayout;
	Button addButton, clearButton, saveButton, repeatButton, pwdButton;
	DbsListAdapter adapter;
	ListView listView;
	/**
	 * The adapter holds this same list instance, so results are copied into it in place rather
	 * than assigned.
	 */
	ArrayList<PickerSettings> entries;
	
	// State kept across configuration changes
	private class DbsState {

		DbsLoadTask loadTask;
		ArrayList<PickerSettings> entries;
		boolean editMode;
		String errorText;
		
		DbsState(DbsLoadTask task, ArrayList<PickerSettings> entryList, boolean editModeFlag, String error) {
			loadTask = task;
			entries = entryList;
			editMode = editModeFlag;
			errorText = error;
		}
	}
	
	TextView emptyTextView;
	DbsLoadTask loadTask;
	ProgressBar progressBar;
	
	/**
	 * Implements ProgressListener, so the sync client reports its info and errors back to this
	 * task.
	 */
	private class DbsLoadTask extends AsyncTask<Void, Integer, Void> implements ProgressListener {

        DbSyncClient client;
		/**
		 * Null while detached during a configuration change; results arriving then are dropped.
		 */
		DBSActivity activity;
		/**
		 * Stays null unless the server returned empty response text.
		 */
		ArrayList<PickerSettings> entries = null;
		/**
		 * Any non-empty text here is treated by showEntries as an error message.
		 */
		String responseText = "";
		String request;
		
		DbsLoadTask(DBSActivity c) {
			activity = c;
			client = new DbSyncClient(this, c.getBaseContext());
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (client != null) {
				// A clear request takes priority, and the list is not sent in the same request.
				if (clearRequested) {
					client.appendKeyValue("dbsdel", "1");
					clearRequested = false;
				} else
				if (DBSActivity.this.entries != null && DBSActivity.this.entries.size() > 0) {
					// Send the current list, one "dbsN" entry per database
					for (int i=0; i< DBSActivity.this.entries.size(); i++) {
						PickerSettings dbsItem = DBSActivity.this.entries.get(i);
						// Null slots are skipped, but the key still uses i, so the key numbers can
						// have gaps.
						if (dbsItem == null) continue;
						try {
							int type = dbsItem.index;
							// Example: index 5 with offset 2 gives "5;2;;;;;". Index 1001, offset
							// 2, minValue 3, label "A", hint "u", null title, suffix "t" gives
							// "1001;2;3;A;u;t;", because null fields are left out rather than kept
							// as empty slots.
							String valueStr = String.valueOf(type) +
									";" + String.valueOf(dbsItem.offset) + ";";
							if (type > 1000 || type == -1) {
								valueStr += String.valueOf(dbsItem.minValue) + ";";
								if (dbsItem.label != null) valueStr += dbsItem.label + ";";
								if (dbsItem.hint != null) valueStr += dbsItem.hint + ";";
								if (dbsItem.title != null) valueStr += dbsItem.title + ";";
								if (dbsItem.suffix != null) valueStr += dbsItem.suffix + ";";
							} else valueStr += ";;;;";
							// Keys are dbs0, dbs1 and so on, in list order.
							client.appendKeyValue("dbs" + String.valueOf(i), valueStr);
						} catch (Exception e) {
							
						}
					}
				}

				// request is null unless onResult or setRequest supplied one before the task ran.
				responseText = client.requestFromServer(request, "getdbs");
				// Entries are parsed only on an empty response and only if the task was not
				// cancelled; otherwise entries stays null.
				if (responseText.length() < 1) {
					if (!isCancelled())
						entries = client.parseServers();
				}
			}
			
			return null;
		}
		
		/**
		 * Clears the activity reference so the old instance receives no callbacks.
		 */
		void detach() {
			activity = null;
		}
		
		@Override
		public void setItemCount(int count) {}
		@Override
		public void reportProgress(int bytesUploaded, int totalBytes,
				int percentComplete) {
		}
		
		void attach(DBSActivity c) {
			activity = c;
		}
		
		@Override
		public void reportError(final String error) {
			// Posted to the UI thread so the toast is shown from there, whatever thread reports
			// the error.
			runOnUiThread(new Runnable() { public void run() {
				try { 
					AppLogger.showToast(activity, R.drawable.infod, getString(R.string.maintitle), error, Toast.LENGTH_LONG);
				} catch (Exception e) {
					AppLogger.logError(e, 1006, 3002);
				}
			}});
		}

		@Override
		protected void onCancelled() {
			// Passing null makes showEntries take the error path.
			entries = null;
			if (activity != null)
				activity.showEntries(null, responseText);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
		
		protected void deliverResult(Void result) {
			if (activity != null)
				activity.showEntries(entries, responseText);
		}
		@Override
		public void reportInfo(String infostr) {
			// Appended text stays in responseText, so it reaches showEntries as error text.
			responseText += infostr;
		}
		
		void setRequest(String req) {
			request = req;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 975 is the request code used when the add button starts DBSEditActivity.
		if (resultCode == RESULT_OK && requestCode == 975 && data != null) {
			if (entries != null)
			{
				
				int pos = data.getIntExtra("pos", -1);
				PickerSettings srv;
				// A non-negative "pos" edits that entry in place; without it a new entry is built.
				if (pos >= 0) srv = entries.get(pos);
						else srv = new PickerSettings();
				int itemIndex = pos;
				// Only extras that are present overwrite a field; the others keep their old or
				// default values.
				if (data.hasExtra("dbname")) srv.label = data.getStringExtra("dbname");
				if (data.hasExtra("dbformat")) srv.minValue = data.getIntExtra("dbformat", -1);
				if (data.hasExtra("dburl")) srv.hint = data.getStringExtra("dburl");	
				if (data.hasExtra("dbtypes")) srv.suffix = data.getStringExtra("dbtypes");	
				if (data.hasExtra("dbdescr")) srv.title = data.getStringExtra("dbdescr");
				if (itemIndex >= 0)	{
					entries.set(itemIndex, srv);
				} else {
					// New entries go before the last element: with 3 entries the new one lands at
					// index 2. An empty list simply receives it.
					if (entries.size() < 1) entries.add(srv);	
					else entries.add(entries.size()-1, srv);
				}
				
				// The change stays local until the user saves it.
				setEditMode(true);
				
			}
		}
	}
	
	@Override
	public void  onResult(final int port, final String userNameResp, final String pwdResp)
	{
		// The request is set only when both the user name and the password are longer than one
		// character, but the task below is started either way.
		if (loadTask != null && userNameResp != null && userNameResp.length() > 1
				&& pwdResp != null && pwdResp.length() > 1)
		try
			{
				// Builds "n=<port>&&r=<user>&&k=<password>".
				final String reqBase64 = "n=" + port + "&&r=" + userNameResp + "&&k=" + pwdResp;
					if (loadTask != null) loadTask.setRequest(reqBase64);
			}
		catch (Exception e)
			{
			
			}
		
		// AsyncTask.execute is called on the main thread.
		runOnUiThread(new Runnable() {
			public void run()
				{
				try
					{
					if (loadTask != null) loadTask.execute();	
					}
				catch (Exception e)
					{
					AppLogger.logError(e, 1006, 3001);
					}
				}});
		// The connection is needed only for this single answer.
		if (serverLoader != null) serverLoader.release();
		serverLoader = null;
	}
	
	/**
	 * Every path ends with the progress bar hidden and loadTask null, so another load can start.
	 */
	void showEntries(ArrayList<PickerSettings> list_entries, String errMessage) {
		
		errorText = errMessage;
		
		// Success needs a list and no error text. An empty list (no sources, or after a clear) is
		// shown as such.
		if (list_entries != null && (errorText == null || errorText.length() < 1)) {
			// Cleared and refilled, not replaced, because the adapter holds this list.
			entries.clear();

			entries.addAll(list_entries);
			
			if (mainLayout != null) mainLayout.setVisibility(View.VISIBLE);
			if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
			// Data fresh from the server has no unsaved edits.
			setEditMode(false);
		} else
		{
			// Falls back to the no-connection message when there is no list and no text.
			if (errorText == null || errorText.length() < 1) errorText = getString(R.string.st_NoConnectionError);
			if (emptyTextView != null) emptyTextView.setText(errorText);
			if (repeatButton != null) repeatButton.setVisibility(View.VISIBLE);
			if (pwdButton != null) pwdButton.setVisibility(View.VISIBLE);
		}
		
		progressBar.setVisibility(View.GONE);
		
	    loadTask = null;
	}

	void setEditMode(boolean flag) {
		editMode = flag;
		
		if (saveButton != null)
			saveButton.setVisibility((flag) ? View.VISIBLE : View.INVISIBLE);
		// The list may have changed, so the adapter is refreshed every time.
		adapter.notifyDataSetChanged();		
		
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The task is detached so the outgoing activity gets no callbacks; onCreate attaches it to
		// the new one.
		if (loadTask != null) 
			loadTask.detach();
		return new DbsState(loadTask, entries, editMode, errorText);
	}
	
	
	/**
	 * Credentials are read again on each call, so a password changed in PwdActivity is picked up
	 * on retry.
	 */
	void loadEntries() {
		ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		SettingsStore sstore = new SettingsStore(this, getPackageName());
		String[] settings = sstore.loadConfig();

		// Stored credentials are used only when the saved config matches these checks against the
		// package name.
		if(settings != null && settings[0].equals(getPackageName().substring(4,9))
				&& settings[2].equals(getPackageName())) {
			authorized = true;
			userName = settings[3];
			secret = sstore.password;
			key = sstore.email;
		}
		
		boolean connected = false;
		// With missing or too-short credentials the user is shown the no-password message and the
		// retry and password buttons.
		if (secret == null || key == null || key.length() < 5 || secret.length() < 10) {
			clearRequested = false;
			emptyTextView.setText(R.string.dbs_ErrorNoPwd);
			progressBar.setVisibility(View.GONE);
			if (repeatButton != null) repeatButton.setVisibility(View.VISIBLE);
			if (pwdButton != null) pwdButton.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			return;
		}
		
		if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected())
		{
			connected = false;
		} else connected = true;
		
		if (connected) {
			if (emptyTextView != null) emptyTextView.setText((initialLoad) ? R.string.dbs_LoadingList : R.string.st_Process);
			
			// Any earlier connection is released before the new one replaces it.
			ExternalServiceConnector tmpConn = serverLoader;
			serverLoader = null;
			if (tmpConn != null) tmpConn.release();
			
			loadTask = new DbsLoadTask(this);
			if (loadTask != null) {
				mainLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			if (repeatButton != null) repeatButton.setVisibility(View.GONE);
			if (pwdButton != null) pwdButton.setVisibility(View.GONE);
				// The task is started from onResult once the service connection answers
				try {
					serverLoader = new ExternalServiceConnector(this, this);
					// onResult runs when the service answers, then sets the request and starts the
					// task.
					serverLoader.bind();
					return;
				}
				catch (Exception e) {
					// If binding throws, the task runs at once without a request.
					loadTask.execute();
					return;
				}
			} else return;

			
		} else
		{
			progressBar.setVisibility(View.GONE);
			clearRequested = false;
			// On the first load there is no list to show, so the message replaces it. Later, the
			// existing list stays visible and only a toast reports the failure.
			if (initialLoad) { 
				emptyLayout.setVisibility(View.VISIBLE);
				mainLayout.setVisibility(View.GONE);
				if (emptyTextView != null) emptyTextView.setText(R.string.st_NoConnectionError);
				return;
			} else {
				emptyLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
				
			}
		}
		
		adapter.notifyDataSetChanged();
	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.dbsactivity);
        setTitle(getString(R.string.radardbstitle));

        // Action bar setup runs only on API levels above 14, and failures there are ignored.
        if (android.os.Build.VERSION.SDK_INT > 14) {
        	try {
        		getActionBar().setIcon(R.drawable.dbs);
        		getActionBar().setHomeButtonEnabled(true);
        		getActionBar().setDisplayHomeAsUpEnabled(true);
        	} catch (Exception e){ }
            }
        
        SettingsStore sstore = new SettingsStore(this, getPackageName());
        String[] settings = sstore.loadConfig();
        
        if (settings != null && settings[0].equals(getPackageName().substring(4,9))
        		&& settings[2].equals(getPackageName())) {
        	authorized = true;
        	userName = settings[3];
        	secret = sstore.password;
        	key = sstore.email;
        }
        boolean loadRequired = false;

        listView = (ListView) findViewById(R.id.dbslist);

        progressBar = (ProgressBar)findViewById(R.id.dbsprogressBar);
        
        mainLayout =  (LinearLayout) findViewById(R.id.dbsMain);
        mainLayout.setVisibility(View.GONE);
        emptyLayout =  (LinearLayout) findViewById(R.id.dbsemptyview);
        emptyTextView = (TextView)findViewById(R.id.dbsemptytextview);
        
        
        // Non-null state means a configuration change, so the list and flags carry over and this
        // is no longer the first load.
        DbsState state = (DbsState)getLastCustomNonConfigurationInstance();
    	if (state != null) {
    		loadTask = state.loadTask;
    		entries = state.entries;
    		editMode = state.editMode;
    		initialLoad = false;
    		errorText = state.errorText;
    	} 
    	

    	// A fresh start has nothing to show and must load. A restored list with no task running is
    	// shown directly.
    	if (entries == null) {
    		entries = new ArrayList<PickerSettings>();
    		loadRequired = true;
        	}
    		else if (loadTask == null)  mainLayout.setVisibility(View.VISIBLE);
    	
    	if (adapter == null) adapter = new DbsListAdapter(this, entries);
    	
    	if (adapter != null && entries != null) {
    		listView.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
    	}
    	
    	registerForContextMenu(listView);
    	
    	
        saveButton = (Button) findViewById(R.id.dbSaveButton);
        // The visibility follows the restored edit flag.
        saveButton.setVisibility((editMode) ? View.VISIBLE : View.INVISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initialLoad = false;
				// clearRequested is false here, so the task sends the current entries.
				loadEntries();
			}
		});
        
        repeatButton = (Button) findViewById(R.id.dbsRepeatBtn);
        repeatButton.setVisibility(View.GONE);
        repeatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initialLoad = false;
				// Clears the error so a new failure message can replace it.
				errorText = "";
				loadEntries();
			}
		});
        
        pwdButton = (Button) findViewById(R.id.dbsPwdBtn);
        pwdButton.setVisibility(View.GONE);
        pwdButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // The new credentials take effect on the next loadEntries.
		        Intent intent = new Intent( DBSActivity.this, PwdActivity.class);
		        startActivity(intent);
			}
		});
        
        addButton = (Button) findViewById(R.id.dbAddButton);
        addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Adding is refused only when the list holds more than 50 entries, so this button
				// can build up to 51.
				if (entries != null && entries.size() > 50)
				{

					AppLogger.showToast(DBSActivity.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.dbs_MaxDBError), Toast.LENGTH_LONG);
					return;
				}
				
				Intent intent = new Intent( DBSActivity.this, DBSEditActivity.class);

				startActivityForResult(intent, 975);
			}
		});
        
        clearButton = (Button) findViewById(R.id.dbClearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				final AlertDialog.Builder dialog = new AlertDialog.Builder(
						DBSActivity.this);
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(getString(R.string.st_Info));
					dialog.setMessage(getString(R.string.dbs_ClearQuestion));

				dialog.setPositiveButton(android.R.string.yes,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								// The flag is set before loading so the task sends the delete flag
								// instead of the list.
								clearRequested = true;
								loadEntries();
							}
						});
				dialog.setNegativeButton(android.R.string.no,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {

							}
						});

				dialog.show();
			}
		});
        
        if (loadTask != null) {
    		loadTask.attach(this);
    		// A task not yet started waits for a new service connection answer
    		if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
    			try {
    				serverLoader = new ExternalServiceConnector(this, this);
    				serverLoader.bind();
    			} catch (Exception e) {
    				loadTask.execute();
    			}
    		}
    		if (emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
    		if (mainLayout != null) mainLayout.setVisibility(View.GONE);
    	} else
		if (errorText == null || errorText.length() <= 0) {
           if (loadRequired)  loadEntries();
		} else {
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			if (emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
			if (mainLayout != null) mainLayout.setVisibility(View.GONE);
			if (emptyTextView != null) emptyTextView.setText(errorText);
			if (repeatButton != null) repeatButton.setVisibility(View.VISIBLE);
			if (pwdButton != null) pwdButton.setVisibility(View.VISIBLE);		
		}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.helpmenu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDestroy() {
		// Releases the connection so it does not outlive the activity.
		if (serverLoader != null) serverLoader.release();
		serverLoader = null;
		super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           case R.id.item1:
        	   startActivity(
        			   new Intent(Intent.ACTION_VIEW, 
        					   Uri.parse("http://help.example/a118.htm")));
               return true;
           case android.R.id.home:
               // The home button behaves like Back, without the unsaved-edits prompt.
               super.onBackPressed();
               return true;
           default:
               return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
			// With unsaved edits, Back asks first. Either way the result is RESULT_CANCELED.
			if (editMode) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    DBSActivity.this);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setTitle(getString(R.string.st_Info));

            dialog.setMessage(getString(R.string.dbse_ExitQuestion));

            dialog.setPositiveButton(android.R.string.yes,
            		new android.content.DialogInterface.OnClickListener() {

            	public void onClick(
            			android.content.DialogInterface dialog,
            			int which) {
            		setResult(RESULT_CANCELED);
            		finish();
            	}
                    });
            dialog.setNegativeButton(android.R.string.no,
            		new android.content.DialogInterface.OnClickListener() {

            	public void onClick(
            			android.content.DialogInterface dialog,
            			int which) {

            	}
                    });

            dialog.show();


            return true;}
    		
			setResult(RESULT_CANCELED);
			finish();
			return true;
    	default:
    		break;
    	}
    	
    	// Other keys are reported as not handled here.
    	return false;
    }
}
