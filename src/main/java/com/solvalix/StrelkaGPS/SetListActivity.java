/*
 * Lists settings sets fetched from a remote service and lets the user apply one to the local radar
 * settings or, in mode 1, save the current settings as a named entry. Every network action goes
 * through startRequest, which checks stored credentials and connectivity, builds a
 * SettingsSyncTask and tries to bind an ExternalServiceConnector. The connector's callback,
 * onResult(int, String, String), puts the signature into the task URL and executes it; if binding
 * throws, the task executes at once without it. The task's outcome arrives in onResult(Object,
 * String), which refills the list or applies an XML string and then clears request, the field that
 * drives the menu items and progress bars. Across recreation, getTask packs the task, list, mode
 * and open dialog entry into SavedState, which onCreate reads back through getRetainedTask.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class SetListActivity extends BaseActivity implements ResultListener  {

    /**
     * Holder returned by getTask and read back in onCreate, so a running task, the fetched list,
     * the mode and the entry open in the dialog survive recreation of the activity.
     */
    private class SavedState {

        SavedState(SettingsSyncTask req, ArrayList<DbSource> itm, int modet, DbSource sel ) {
            request = req;
            items=itm;
            mode = modet;
            selected = sel;
        }

        SettingsSyncTask request;
        ArrayList<DbSource> items;
        int mode;
        DbSource selected;
    }

    /**
     * Read from the "tp" intent extra. Any value above 0 makes startRequest demand stored
     * credentials; only 1 enables saving and the new-entry menu item.
     */
    int mode = 0;

    /**
     * Non-null while a task is in flight. Menu visibility and the progress bars follow it, and
     * onResult and onReset set it back to null.
     */
    SettingsSyncTask request = null;
    AlertDialog dialog = null;

    ArrayList<DbSource> items;
    SetListAdapter adapter;
    ListView listView;
    Menu optionsMenu;

    boolean authorized = false;
    String token = "";
    String login;
    String password;

    /**
     * Connector bound for the current request; released after its callback, on a new request and
     * in onDestroy, so at most one is held.
     */
    ExternalServiceConnector pendingTask;

    TextView messageView = null;

    /**
     * Working copy of the entry in the dialog, kept current by text watchers; cleared on result,
     * cancel, reset and destroy.
     */
    DbSource selectedEntry = null;

    @Override
    protected void onCancel() {
    }

    /**
     * Acts only while a save task is running and an entry is open: the current radar settings are
     * serialized to XML with the dialog's name and comment and passed to the task as its "xml"
     * parameter.
     */
    @Override
    protected void onConfirm() {
        if (request != null) {
            if (request.command.equals("slsave") && selectedEntry != null) {
                RadarSettings s = new RadarSettings(this);
                String xml = s.buildXml(selectedEntry.name, selectedEntry.comment);
                request.sendCommand("xml", xml);
            }
        }
    }

    /**
     * Starts a task for command what, with extra sent as its "uuid" parameter. It returns early
     * with an error toast, leaving request unchanged, when mode is above 0 and the credentials are
     * too short, or when no network is connected.
     */
    void startRequest(String what,  String extra) {

        boolean clear = false;
        // Every command except "slload" empties the list first, so applying a set keeps the list
        // on screen while a refresh or save clears it until the result refills it.
        if (!what.equals("slload"))
            clear = true;

        if (clear) {
            if (items != null) items.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        SettingsStore store = new SettingsStore(this, getPackageName());

        // Stored credentials are only taken when the saved config belongs to this package
        String[] strs = store.loadConfig();
        if ((strs != null) && (strs[0].equals(getPackageName().substring(4, 9))) && (strs[2].equals(getPackageName()))) {
            authorized = true;
            token = strs[3];
            login = store.password;
            password = store.email;
        }

        // Example: in mode 1 a login of 9 characters fails login.length() < 10 and nothing is
        // sent. These fields are only ever overwritten, never cleared, so values loaded earlier
        // still count.
        if (mode > 0) {
            if ((login == null) || (password == null) || (password.length() < 5) || (login.length() < 10)) {
                String title = getString(R.string.st_Error);
                String msg = getString(R.string.dbs_ErrorNoPwd);
                AppLogger.showToast(this, R.drawable.erricon,title ,msg, Toast.LENGTH_LONG);
                return;
            }
        }


        // A null ConnectivityManager is treated the same as no active network.
        NetworkInfo info = (cManager != null) ? cManager.getActiveNetworkInfo() : null;

        if (info == null || !info.isConnected()) {
            String title = getString(R.string.st_Error);
            String msg = getString(R.string.st_NoConnectionError);
            AppLogger.showToast(this, R.drawable.erricon,title ,msg, Toast.LENGTH_LONG);
            return;
        }

        // Only one ExternalServiceConnector is kept; any earlier one is disconnected before the new request
        // is built.
        if (pendingTask != null)
            pendingTask.release();
        pendingTask = null;


        request = new SettingsSyncTask(this, what);
        if (request != null) {

            // Menu items are hidden so a second request cannot be started from the menu; onResult
            // makes them visible again.
            setProgressBarIndeterminateVisibility(true);
            setProgressBarVisibility(true);
            if (optionsMenu != null) {
                MenuItem mi = optionsMenu.findItem(R.id.item1);
                if (mi != null)
                    mi.setVisible(false);
                mi= optionsMenu.findItem(R.id.item2);
                if (mi != null)
                    mi.setVisible(false);

            }

            // The mode is always sent as "lt"; "uuid" goes only with load and save, which pass the
            // entry id.
            request.sendCommand("lt", "" + mode);
            if (extra != null)
                request.sendCommand("uuid", extra);

            // On success the task runs later, from the connector's callback; only an exception
            // during construction or binding makes it execute here, without a signed URL.
            try {
                pendingTask = new ExternalServiceConnector(this, this);
                pendingTask.bind();
            } catch (Exception e) {
                request.execute();
            }
        }
    }

    /**
     * Reads the mode, loads credentials and any retained state, then either reattaches to a
     * running task, reopens the entry dialog or starts the first list fetch. The window features
     * must be requested before setContentView, which throws otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.setlistactivity);

        Intent i = this.getIntent();
        if (i != null) {
            if (i.hasExtra("tp")) {
                mode = i.getIntExtra("tp", mode);
            }
        }

        if (mode == 0)
            setTitle(R.string.settings_SetList);
        else
            setTitle(getString(R.string.settings_Cloud));

        // Failures here, such as a missing action bar, are ignored and leave the default title
        // bar.
        if (Build.VERSION.SDK_INT > 14) {
            try {
                getActionBar().setIcon(R.drawable.other1);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }
        }

        SettingsStore store = new SettingsStore(this, getPackageName());
        String[] strs = store.loadConfig();

        if ((strs != null) && (strs[0].equals(getPackageName().substring(4, 9))) && (strs[2].equals(getPackageName()))) {
            authorized = true;
            token = strs[3];
            login = store.password;
            password = store.email;
            // A value under 5 characters in password is replaced by the store's Google account, so
            // the length check in startRequest can still pass.
            if (password.length() < 5)
                password = store.fetchGoogleAccount();
        }

        SavedState savedState = (SavedState) getRetainedTask();

        // The retained mode replaces the one just read from the intent.
        if (savedState != null) {
            request = savedState.request;
            items = savedState.items;
            mode = savedState.mode;
        }

        listView = (ListView)findViewById(R.id.setlist);

        if (items == null)
            items = new ArrayList<DbSource>();

        if (items != null) {
            adapter = new SetListAdapter(this, items);
        }

        if ((listView != null) && (adapter != null)) {
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // A retained running task is reattached so its result reaches this instance, and the
        // progress bars are turned on again for the new window.
        if (request != null) {
            request.attach(this);
            setProgressBarIndeterminateVisibility(true);
            setProgressBarVisibility(true);
            if ((savedState != null) && (savedState.selected != null)) {
                showEntryDialog(savedState.selected);
                return;
            }
        } else {
            if ((savedState != null) && (savedState.selected != null)) {
                showEntryDialog(savedState.selected);
                return;
            }

            // Only a fresh start fetches the list; a recreated activity with retained state but no
            // task or open dialog keeps the retained items without a new request.
            if (savedState == null) {
                startRequest("slist", null);
                return;
            }
        }
    }

    /**
     * The menu is kept so startRequest and onResult can toggle it later. Refresh (item1) shows
     * only when idle; new entry (item2) also needs mode 1 and stored credentials.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setlistactivitymenu, menu);

        if (menu != null) {
            MenuItem mi = menu.findItem(R.id.item1);
            if (mi != null)
                mi.setVisible(request == null);
            mi = menu.findItem(R.id.item2);
            if (mi != null)
                mi.setVisible((request == null) && (mode == 1) && authorized);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.item1:
                startRequest("slist", null);
                return true;
            case R.id.item2:
                // A null argument opens the dialog for a new entry with a fresh id.
                showEntryDialog(null);

                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the task before this instance goes away so its callbacks are not delivered to it;
     * the next instance calls attach in onCreate.
     */
    @Override
    public Object getTask() {
        if (request != null)
            request.detach();

        return new SavedState(request,items,mode, selectedEntry);
    }


    /**
     * The connector is released and the dialog dismissed so neither outlives the activity; the
     * task is detached here, not cancelled.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null)
            pendingTask.release();
        pendingTask = null;

        if (request != null)
            request.detach();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        selectedEntry = null;
        super.onDestroy();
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
     * Clears dialog, progress and request but leaves the list and the menu items as they are.
     */
    @Override
    protected void onReset() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        selectedEntry = null;

        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        request = null;
    }

    /**
     * A non-empty error is reported and the activity finishes. An ArrayList result replaces the
     * list contents and a String result is applied as settings XML; in both cases the dialog
     * closes, progress hides, the menu is restored and request becomes null.
     */
    @Override
    protected void onResult(Object o, String error) {

        if ((error != null) && (error.length() > 0)) {
            AppLogger.showError(error);
            finish();
            return;
        }

        if (o != null) {
            if (o instanceof ArrayList)
                if ((items != null) && (adapter != null)) {
                    // The list is changed in place because the adapter was built on this same
                    // object; assigning a new list would leave the adapter showing the old one.
                    items.clear();
                    items.addAll((ArrayList<DbSource>) o);
                    adapter.notifyDataSetChanged();
                }

            if (o instanceof String) {
                RadarSettings s = new RadarSettings(this);
                s.loadFromXml(this, (String) o);
            }
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        selectedEntry = null;

        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        if (optionsMenu != null) {
            MenuItem mi = optionsMenu.findItem(R.id.item1);
            if (mi != null)
                mi.setVisible(true);
            mi= optionsMenu.findItem(R.id.item2);
            if (mi != null)
                mi.setVisible((mode == 1) && authorized);
        }
        request = null;
    }

    /**
     * Connector callback. When intent and signature are each longer than one character they become
     * URL parameters, e.g. id 7, intent "ab", signature "cd" gives "n=7&&r=ab&&k=cd". The task
     * executes either way, and the connector is released afterwards.
     */
    @Override
    public void onResult(int requestId, String intent, String signature) {
        if ((request != null) && (intent != null) && (intent.length() > 1) &&  (signature != null) && (signature.length() > 1)) {
            try {
                String encodedIntent = "n=" + requestId + "&&r=" + intent + "&&k=" + signature;
                request.setUrl(encodedIntent);
            } catch (Exception e) {
            }
        }
        // Execution is posted to the UI thread, so it runs there whichever thread delivers this
        // callback.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (request != null)
                        request.execute();
                } catch(Exception e) {
                    AppLogger.logError(e,1035,1041);
                }
            }
        });

        if (pendingTask != null)
            pendingTask.release();
        pendingTask = null;
    }

    /**
     * Edits go into a copy in selectedEntry, not into the list item, so cancelling leaves the list
     * unchanged. A null selected gives a new entry with an upper-case random UUID as id and empty
     * name and comment.
     */
    public void showEntryDialog(DbSource selected) {
        if (selected != null)
            selectedEntry = new DbSource(selected.id, selected.name, selected.comment);
        else {
            UUID id = UUID.randomUUID();
            selectedEntry = new DbSource(id.toString().toUpperCase(), "", "");
        }
        final android.view.LayoutInflater lInflater = LayoutInflater.from(this);
        final View dView = lInflater.inflate(R.layout.setdialog, null);
        final TextView tMessage = (TextView) dView.findViewById(R.id.tMessage);
        final EditText name = (EditText) dView.findViewById(R.id.etName);
        final EditText comment = (EditText) dView.findViewById(R.id.etComment);
        final ProgressBar pb  = (ProgressBar) dView.findViewById(R.id.pb);



        // The dialog is built and shown only when the layout supplies the name, comment and
        // progress bar views.
        if ((name != null) &&  (comment != null) && (pb != null)) {

           if (tMessage != null) {
               if (selected != null) {
                   if (mode == 0)
                    tMessage.setText(R.string.setdialog_MessageSet);
                   if (mode == 1)
                       tMessage.setText(R.string.setdialog_MessageSetOrSave);
               }

               if ((selected == null) && (mode == 1))
                   tMessage.setText(R.string.setdialog_MessageSave);
           }


            // In mode 0 the fields are read-only; they take the message's text color so the
            // disabled text stays as readable as the message.
            if (mode == 0) {
                if (name != null) {
                    name.setEnabled(false);
                    name.setTextColor( tMessage.getCurrentTextColor() );
                }
                if (comment != null) {
                    comment.setEnabled(false);
                    comment.setTextColor( tMessage.getCurrentTextColor() );
                }
            }

            if (selected != null)  {
                if (name != null) {
                    name.setText(selected.name);
                }
                if (comment != null){
                    comment.setText(selected.comment);
                }
            }
            // Each keystroke updates selectedEntry, so the save command, onConfirm and the
            // retained state all see the current text.
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    if (selectedEntry != null)
                        selectedEntry.name = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            comment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    if (selectedEntry != null)
                        selectedEntry.comment = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            // Visible when a task is already running, such as after the dialog is reopened during
            // a retained request.
            if (pb != null) {
                pb.setVisibility((request != null) ? View.VISIBLE : View.INVISIBLE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.setlist);
            builder.setTitle(getString(R.string.setdialog_Title));
            builder.setView(dView);

            // Apply appears for an existing entry or in mode 0, Save only in mode 1; a new entry
            // in mode 1 therefore gets just Save and Cancel.
            if ((selected != null || (mode == 0)))
            builder.setPositiveButton( R.string.st_SetSet, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            if (mode == 1)
                builder.setNeutralButton( R.string.st_Save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

            // Cancel stops any running task and drops the entry; this button still closes the
            // dialog as usual.
            builder.setNegativeButton( R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (request != null) {
                        request.cancel(true);
                    }
                    selectedEntry = null;
                }
            });


            // Kept in a field so onResult, onReset and onDestroy can dismiss it.
            dialog = builder.create();

            // The keyboard stays hidden when the dialog opens to apply a set, where editing is not
            // the main action.
            if ((selected != null || (mode == 0)))
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Buttons get their own listeners so that a click does not close the dialog
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface d) {


                    // Apply loads the set by its id; the dialog stays open with its progress bar
                    // until onResult dismisses it.
                    Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedEntry != null) {
                                startRequest("slload", selectedEntry.id);

                            }
                            if (pb != null) {
                                pb.setVisibility((request != null) ? View.VISIBLE : View.INVISIBLE);
                            }
                        }
                    });

                    b = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saving needs a non-empty name; the settings XML itself is attached
                            // later, in onConfirm.
                            if (selectedEntry != null) {
                                if  (selectedEntry.name.length() > 0) {
                                    startRequest("slsave", selectedEntry.id);
                                } else {
                                    AppLogger.showToast(SetListActivity.this, R.drawable.erricon,
                                            getString(R.string.st_Error),
                                            getString(R.string.st_DialogError), Toast.LENGTH_LONG);
                                }
                            }
                            if (pb != null) {
                                pb.setVisibility((request != null) ? View.VISIBLE : View.INVISIBLE);
                            }
                        }
                    });
                }
            });

            dialog.show();
        }
    }
}
