/*
 * Backs up, restores and resets the app's default SharedPreferences, saving them as serialized
 * maps in files under the app's external files directory, either kept locally or sent to and
 * fetched from Dropbox. Saving drops device- and account-specific keys, and loading clears the
 * preferences, writes the file's values and then puts those kept keys back from their prior
 * values. Dropbox work runs through SettingsTask, which reports back through onTaskResult. When no
 * unexpired token is stored, startDropboxAction parks the request in the pending fields and starts
 * sign-in, and onResume runs the parked request once a credential comes back.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.solvalix.d.SettingsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SaveSettingsActivity extends Activity implements SettingsTask.Listener {
    /**
     * File extension of a settings backup; Dropbox uploads and downloads add ".temp" after it.
     */
    static String EXTENSION="sdat";
    ProgressBar progressBar;
    /**
     * Base name without extension, set by the choice dialog and read by loadAllSettings and the
     * Dropbox download; an empty value makes loadAllSettings stop with a toast.
     */
    String selectedFile = "";
    SharedPreferences prefs=null;
    /**
     * Set in onCreate from the stored license; it gates both Dropbox items and, with licenseData,
     * the cloud item's visibility.
     */
    boolean licensed=false;
    String licenseData ="";
    /**
     * Request parked by startDropboxAction while Dropbox sign-in runs; an empty pendingAction
     * tells onResume there is nothing to resume.
     */
    String pendingAction="";
    Object pendingArg1="";
    Object pendingArg2="";
    /**
     * Built lazily by startDropboxAction; apiClient is replaced in onResume after a fresh sign-in
     * and passed to each SettingsTask.
     */
    DbxRequestConfig appConfig = null;
    DbxClientV2 apiClient = null;

    // classes a settings file written by saveAllSettings may contain
    private static final Set<String> SETTINGS_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Float", "java.lang.Integer", "java.lang.Long"));

    /**
     * Opens a backup for reading and rejects, during deserialization, any class outside
     * SETTINGS_CLASSES. The caller owns the returned stream and must close it, which also closes
     * the file.
     */
    private static ObjectInputStream openSettingsStream(String path) throws IOException {
        final FileInputStream in = new FileInputStream(path);
        try {
            return new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Superclass descriptors are resolved too, so Number must be listed for
                    // Integer, Long and Float values to deserialize.
                    if (!SETTINGS_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                    return super.resolveClass(desc);
                }
            };
        } catch (IOException e) {
            // The ObjectInputStream constructor reads the stream header and throws on a short or
            // corrupt file; closing here keeps the file handle from leaking when no stream is
            // returned.
            in.close();
            throw e;
        }
    }
	
    /**
     * Restores preferences from selectedFile; fromDropbox 1 reads the ".temp" copy that a Dropbox
     * download wrote and deletes it after a successful restore. Failures are logged and reported,
     * and leave the preferences unchanged, because nothing is applied until the end.
     */
    private void loadAllSettings(int fromDropbox) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // This is the path when OK is pressed in the dialog without picking any entry.
            if ((selectedFile==null)||(selectedFile.length()<1)) {
                AppLogger.showToast(this, R.drawable.erricon, "", getString(R.string.settings_LoadAllFileNotChoosed), Toast.LENGTH_LONG);
                return;
            }
            ObjectInputStream input = null;
            try {
                // With prefs null nothing is read and no message is shown.
                if (prefs!=null) {
                    // values that survive the restore
                    String old_rc=prefs.getString("rc", "");
                    long old_LastLoad=prefs.getLong("db_LastLoad", 0);
                    long old_NextLoad=prefs.getLong("db_NextLoad", 0);
                    int old_oldVersion=prefs.getInt("oldVersion", 0);
                    long old_dt=prefs.getLong("dropbox_token_dt",0);
                    String old_tk=prefs.getString("dropbox_token", null);
                    String old_vp=prefs.getString("voicePacket", null);

                    // For selectedFile "s_x" this gives <external files dir>/s_x.sdat, or
                    // s_x.sdat.temp for a Dropbox restore.
                    String fullPath =getExternalFilesDir(null) + File.separator + selectedFile + "." + EXTENSION;
                    if (fromDropbox==1) {
                        // temporary copy downloaded from Dropbox
                        fullPath+=".temp";
                    }
                    input = openSettingsStream(fullPath);
                    // A file whose top object is not a Map fails the cast with ClassCastException,
                    // which the catch below reports before any preference is touched.
                    Map<String, ?> entries = (Map<String, ?>) input.readObject();
                    SharedPreferences.Editor prefEdit = prefs.edit();
                    // The clear is committed together with the puts below, so every key not
                    // present in the file ends up removed.
                    prefEdit.clear();
                    // Only Boolean, Float, Integer, Long and String values are written; an entry
                    // of any other type, such as a HashSet, is skipped and so is not restored
                    // after the clear.
                    for (Map.Entry<String, ?> entry : entries.entrySet()) {
                        Object v = entry.getValue();
                        String key = entry.getKey();
                        if (v instanceof Boolean)
                            prefEdit.putBoolean(key, ((Boolean) v));
                        else if (v instanceof Float)
                            prefEdit.putFloat(key, ((Float) v));
                        else if (v instanceof Integer)
                            prefEdit.putInt(key, ((Integer) v));
                        else if (v instanceof Long)
                            prefEdit.putLong(key, ((Long) v));
                        else if (v instanceof String)
                            prefEdit.putString(key, ((String) v));
                    }
                    // Put back after the file's values so the prior ones win; each is restored
                    // only when it held a value (rc longer than 10 characters, numbers above 0,
                    // strings non-null). voiceCash is not among them, so a restore leaves it
                    // unset.
                    if (old_rc.length()>10)prefEdit.putString("rc", old_rc);
                    if (old_LastLoad>0)prefEdit.putLong("db_LastLoad", old_LastLoad);
                    if (old_NextLoad>0)prefEdit.putLong("db_NextLoad", old_NextLoad);
                    if (old_oldVersion>0)prefEdit.putInt("oldVersion",old_oldVersion);
                    if (old_tk!=null)prefEdit.putString("dropbox_token",old_tk);
                    if (old_vp!=null)prefEdit.putString("voicePacket",old_vp);
                    if (old_dt>0)prefEdit.putLong("dropbox_token_dt",old_dt);
                    prefEdit.apply();
                    // Deleted only after success; on an exception the temp copy stays on disk.
                    if (fromDropbox==1) (new File(fullPath)).delete();
                    AppLogger.showToast(this, R.drawable.infod, "", getString(R.string.settings_LoadAllOK), Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                // Also catches the InvalidClassException from openSettingsStream and a
                // ClassCastException from a non-map file.
                AppLogger.logException(e);
                AppLogger.showError(getString(R.string.settings_LoadAllErr));
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // saveFile=0 - local save
    // saveFile=1 - dropbox save
    private void saveAllSettings(int saveFile) {
        // saveFile 0 writes a local backup and reports its path; saveFile 1 writes a ".temp" file
        // and hands it to the Dropbox upload. Any other value finds no file and shows the first
        // save error.
        String extStorageState = Environment.getExternalStorageState();
        if(extStorageState.equals(Environment.MEDIA_MOUNTED))
        {
            File dir =getExternalFilesDir(null);
            ObjectOutputStream output=null;
            try {
                File localFile=null;
                if(dir != null)
                {
                    // HH is the 24-hour clock, so saves 12 hours apart get different names.
                    CharSequence timestamp = DateFormat.format("yy_MM_dd_HH_mm_ss", new Date());
                    // The name is built from the current time down to seconds, so two saves in the
                    // same second share a name and the later one replaces the earlier.
                    if (saveFile==0)
                        localFile = new File (dir, "s_" + timestamp + "." + EXTENSION);
                    if (saveFile==1) //temp file
                        localFile = new File (dir, "s_" + timestamp + "." + EXTENSION+".temp");
                }
                if(localFile != null) {
                    // Any file already at this name is removed before the new one is written.
                    if (localFile.exists())
                        localFile.delete();
                    output = new ObjectOutputStream(new FileOutputStream(localFile));
                    if (prefs !=null){
                        Map<String, ?> allEntries = prefs.getAll();
                        // These keys are left out of the backup; loadAllSettings keeps the
                        // device's own values for most of them.
                        allEntries.remove("rc");
                        allEntries.remove("voiceCash");
                        allEntries.remove("db_LastLoad");
                        allEntries.remove("db_NextLoad");
                        allEntries.remove("voicePacket");
                        allEntries.remove("dropbox_token");
                        allEntries.remove("dropbox_token_dt");
                        output.writeObject(allEntries);
                    }
                    // Closed before the upload so the whole map is on disk when SettingsTask reads
                    // the file; the close in finally covers exceptions thrown before this point.
                    output.close();
                    if (saveFile==0)
                        AppLogger.showToast(this, R.drawable.infod, "", getString(R.string.settings_SaveOK)+localFile.getPath(), Toast.LENGTH_LONG);

                    // Action "s" passes the File itself as arg1; the uploaded name comes back as
                    // result.get(0) in onTaskResult.
                    if (saveFile==1)
                        startDropboxAction("s",localFile,null);
                } else {
                    AppLogger.showToast(this, R.drawable.erricon, "", getString(R.string.settings_SaveErr1), Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                AppLogger.showToast(this, R.drawable.erricon, "", getString(R.string.settings_SaveErr2), Toast.LENGTH_LONG);
                AppLogger.logException(e);
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskResult(String action, ArrayList<String> result) {
        // "a" lists Dropbox backups and opens the choice dialog in Dropbox mode, "s" reports an
        // upload, and "l" restores from the downloaded temp file; a null or empty result counts as
        // failure for "s" and "l".
        switch (action) {
            case "a":
                showLoadFileDialog(result, 1);
                break;
            case "s":
                if (result!=null && result.size()>0)
                    AppLogger.showWarning(getString(R.string.settings_SaveOK) + result.get(0));
                else
                    AppLogger.showError(getString(R.string.settings_SaveError));
                break;
            case "l":
                if (result!=null && result.size()>0)
                    loadAllSettings(1);
                else
                    AppLogger.showError(getString(R.string.settings_LoadAllErr));
                break;
        }
        // Hidden after any action, including an unrecognised one.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows files as single-choice items; fromDropbox 0 restores straight from local storage,
     * while 1 first downloads the chosen file. An empty or null list only shows a warning.
     */
    void showLoadFileDialog(final ArrayList<String> files,final int fromDropbox ){
        if ((files!=null)&&(files.size()>0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_loadFromFile);
            builder.setIcon(R.drawable.mset);
            builder.setSingleChoiceItems(files.toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item>=0) {
                        // Kept in the field so the OK handler sees the last tapped entry; without
                        // a tap it keeps its earlier value.
                        selectedFile=files.get(item);
                    }
                }
            });
            builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (fromDropbox==0)
                        loadAllSettings(0);
                    // Downloads <name>.sdat into the same ".temp" path that loadAllSettings(1)
                    // opens once onTaskResult reports "l".
                    if (fromDropbox==1) {
                        String dstName = getExternalFilesDir(null) + File.separator + selectedFile + "." + EXTENSION + ".temp";
                        startDropboxAction("l", selectedFile + "." + EXTENSION, dstName);
                    }
                }
            });
            builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else
            AppLogger.showWarning(getString(R.string.noSettingsFileFound));
    }

    /**
     * Confirmation dialog; only the positive button goes on to PwdActivity.
     */
    void showCloudWarning(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.st_Info);
        builder.setMessage(R.string.settings_CloudWillStop);
        builder.setIcon(R.drawable.pwd);
        builder.setPositiveButton(R.string.st_Understand, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(SaveSettingsActivity.this, PwdActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lists backups in the external files directory by base name without extension; an unavailable
     * directory yields an empty list.
     */
    ArrayList<String> listSettingsFiles() {
        File dir =getExternalFilesDir(null);
        ArrayList<String> res = new ArrayList<String>();
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name=file.getName();
                    // Only the text after the last dot counts, so "s_x.sdat.temp" has extension
                    // "temp" and is left out, while "s_x.SDAT" is listed as "s_x".
                    int pointIdx = name.lastIndexOf(".");
                    String ext = name.substring(pointIdx+ 1, name.length());
                    if (ext.equalsIgnoreCase(EXTENSION)) {
                        res.add(name.substring(0,pointIdx));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Entry point for every Dropbox action: runs it at once with a stored token that has not
     * expired, or parks it and starts PKCE sign-in so onResume can run it. Below Android M it only
     * shows an error.
     */
    void startDropboxAction(String action, Object arg1, Object arg2) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (appConfig==null) appConfig = DbxRequestConfig.newBuilder(getPackageName()).build();
            if (appConfig==null) return;

            String old_tk=null;
            long old_dt=0;
            if (prefs!=null) {
                old_tk = prefs.getString("dropbox_token", null);
                old_dt = prefs.getLong("dropbox_token_dt", 0);
            }
            // stored token has expired
            if (System.currentTimeMillis()>old_dt)
                old_tk = null;
            // A missing expiry time defaults to 0, which is always in the past, so a token without
            // one also leads to sign-in.
            if (old_tk==null) {
                progressBar.setVisibility(View.VISIBLE);
                // Overwrites any earlier parked request, so only the latest action runs after
                // sign-in.
                pendingAction=action;
                pendingArg1=arg1;
                pendingArg2=arg2;
                Auth.startOAuth2PKCE(this, "YOUR_DROPBOX_APP_KEY", appConfig);
            } else {
                // An existing client is reused, so a token stored after it was built does not
                // replace the one it holds.
                if (apiClient==null) apiClient = new DbxClientV2(appConfig, old_tk);
                runSettingsTask(action, arg1, arg2);
            }
        } else
            AppLogger.showError("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f Android 4.4.4 \u0438\u043b\u0438 \u0432\u044b\u0448\u0435");
    }

    /**
     * The progress bar stays visible until onTaskResult hides it.
     */
    private void runSettingsTask(String action, Object arg1, Object arg2) {
        progressBar.setVisibility(View.VISIBLE);
        SettingsTask task =new SettingsTask(this,action,arg1,arg2,apiClient,this);
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the layout is
        // inflated with it.
        if (android.os.Build.VERSION.SDK_INT >= 21)
            setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_savesettings);
        if (android.os.Build.VERSION.SDK_INT > 14) {
            // getActionBar can return null for this theme or window; the catch keeps that from
            // stopping setup.
            try {
                getActionBar().setIcon(R.drawable.mset);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        licenseData ="";
        SettingsStore c = new SettingsStore(this,this.getPackageName());
        String[] vals = c.loadConfig();
        // The first license part must match characters 4 to 8 of the package name. For
        // "com.solvalix.StrelkaGPS" that is "solvalix".
        if (vals!=null &&  vals[0].equals(this.getPackageName().substring(4, 9))) {
            // substring(4, 9) takes five characters, which for "com.solvalix.StrelkaGPS" is
            // "solva", and vals[0] must equal that for the license to count.
            licensed = true; licenseData = c.email;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        progressBar.setVisibility(View.GONE);
// Cloud
        final MenuItemView setCloud = new MenuItemView(this, R.id.settingCloud, R.drawable.pwd, R.string.settings_Cloud, 0, 0);
        setCloud.setDescr(R.string.settings_CloudSummary);
        setCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {showCloudWarning();
            }
        });
        // The cloud item stays visible only for a licensed user whose license email has at least 5
        // characters; the long click below can still reveal it.
        if ((!licensed) || ((licenseData ==null)||(licenseData.length()<5)) )
            setCloud.setVisibility(View.GONE);

//load from local
        MenuItemView loadFromFile = new MenuItemView(this, R.id.loadFromFile, R.drawable.open, R.string.settings_loadFromFile, 0, View.INVISIBLE);
        loadFromFile.setDescr(String.format(getString(R.string.settings_loadFromFileSummary), getExternalFilesDir(null)));
        loadFromFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadFileDialog(listSettingsFiles(),0);
            }
        });
//load from dropbox
        MenuItemView loadFromDropbox = new MenuItemView(this, R.id.loadFromDropbox, R.drawable.setdbx, R.string.settings_loadFromDropbox, 0, 0);
        loadFromDropbox.setDescr(Html.fromHtml("<font color=#FFFF10>" + getString(R.string.st_ExperimentalFunction) +
                "</font><br>"+
                getString(R.string.settings_loadFromDropboxSummary)));
        loadFromDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action "a" receives the extension as arg1, and the resulting list goes to
                // showLoadFileDialog in Dropbox mode.
                if (licensed) startDropboxAction("a",EXTENSION,null);
                else ColorPickerDialog.showProInfoDialog(SaveSettingsActivity.this);
            }
        });

//save all to local
        MenuItemView saveSettings = new MenuItemView(this, R.id.saveSettings, R.drawable.save,R.string.settings_SaveAll, 0, View.INVISIBLE);
        saveSettings.setDescr(String.format(getString(R.string.settings_SaveAllSummaryBefore21), getExternalFilesDir(null)));
        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAllSettings(0);
            }
        });
//save to dropbox
        MenuItemView saveToDropbox = new MenuItemView(this, R.id.saveToDropbox, R.drawable.setdbx, R.string.settings_saveToDropbox, 0, 0);
        saveToDropbox.setDescr(Html.fromHtml("<font color=#FFFF10>" + getString(R.string.st_ExperimentalFunction) +
                "</font><br>"+
                getString(R.string.settings_saveToDropboxSummary)));
        saveToDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving to Dropbox first writes the temp file locally, then starts the upload
                // from saveAllSettings.
                if (licensed) saveAllSettings(1);
                else ColorPickerDialog.showProInfoDialog(SaveSettingsActivity.this);
            }
        });
//set default
        MenuItemView setDefault = new MenuItemView(this, R.id.resetSettings, R.drawable.setdef, R.string.settings_Default, 0, View.INVISIBLE);
        setDefault.setDescr(R.string.settings_DefaultSummary);
        // Hidden from the start, and nothing here makes it visible again, so its handler can't be
        // reached from this screen.
        setDefault.setVisibility(View.GONE);
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SaveSettingsActivity.this);
                builder.setTitle(R.string.settings_Default);
                builder.setMessage(R.string.settings_DefaultMessage);
                builder.setIcon(R.drawable.setdef);
                builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Removes every key, including the Dropbox token and the other values
                            // that a restore keeps.
                            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
                                editor.remove(entry.getKey());
                            editor.apply();
                        }
                    }
                });
                builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

//long click on the summary shows the hidden cloud setting
        TextView twSummary=(TextView) findViewById(R.id.twSummary);
        // The summary may be missing from the layout; without it the hidden cloud item can only
        // appear through the license check.
        if (twSummary!=null) {
            twSummary.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setCloud.setVisibility(View.VISIBLE);
                    return true;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // item1 opens the help page in a browser; the home button acts as Back.
        switch (item.getItemId()) {
            case R.id.item1:{
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://help-site.example/a118.htm")
                );
                startActivity(browserIntent);
                return true;
            }
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This runs on every resume, not only after sign-in. Only an action parked by
     * startDropboxAction is run, once; otherwise this just hides the progress bar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DbxCredential credential = Auth.getDbxCredential();
            // A credential left over from an earlier sign-in does nothing unless an action is
            // parked, and a resume without a parked action just hides the progress bar.
            if (credential==null||appConfig==null||prefs==null||pendingAction.length()<1) {
                progressBar.setVisibility(View.GONE);
                return;
            }

            // Stores the new token and its expiry so the next startDropboxAction can skip sign-in
            // until that time passes.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dropbox_token", credential.getAccessToken());
            editor.putLong("dropbox_token_dt", credential.getExpiresAt());
            editor.apply();
            apiClient = new DbxClientV2(appConfig, credential);
            runSettingsTask(pendingAction, pendingArg1, pendingArg2);
            // Cleared after starting the task so a later resume does not run the same action
            // again.
            pendingAction="";
        } else {
            // Shown on every resume on devices below Android M.
            AppLogger.showError("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f Android 4.4.4 \u0438\u043b\u0438 \u0432\u044b\u0448\u0435");
            progressBar.setVisibility(View.GONE);
        }

    }
}
