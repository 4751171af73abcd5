/*
 * Builds the settings screen. onCreate reads the stored config through SettingsStore to decide
 * whether the gated features are unlocked, then gives each MenuItemView in the layout a click
 * handler that opens a sub-screen or shows a dialog. Widget options, save and load work only when
 * unlocked; otherwise they show the pro-info dialog. Saving serializes the whole preference map to
 * a file on external storage. Loading goes through a file picker, returns in onActivityResult, and
 * rebuilds the preferences from that file through a class-restricted object stream while keeping
 * four bookkeeping keys. Closing the screen can start the GPS service when the launching intent
 * asks for it.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity
{

    /**
     * Default shared preferences, assigned in onCreate. Every dialog handler and the load path
     * read or write through this field, so it must be set before any click can arrive.
     */
    SharedPreferences prefs = null;
    /**
     * Holds SettingsStore.password when unlocked and stays "" otherwise. The cloud item stays
     * hidden at start unless this has at least 5 characters.
     */
    String key;
    /**
     * Filled from SettingsStore.email, or from fetchGoogleAccount when the email is shorter than 5
     * characters. It is only assigned in this class and never read.
     */
    String keyCheck;
    /**
     * Set to true only when the loaded config passes the package check in onCreate. It gates the
     * widget options, save, load and revealing the cloud item.
     */
    boolean unlocked = false;
    /**
     * Copied from conf[4]. Saving to a file goes ahead only when this equals "33".
     */
    String mode = "";
    /**
     * Copied from conf[6]. It is only assigned in this class and never read.
     */
    String token = "";
    /**
     * Counts taps on the title. It is never reset while the activity lives, so the fifth tap and
     * every later one show the cloud item again.
     */
    int tapCount = 0;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.settings);
        setTitle (this.getString (R.string.settingstitle));
        // The action bar calls sit inside a try because getActionBar can return null under some
        // themes. Any exception just leaves the bar unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            try
            {
                getActionBar ().setIcon (R.drawable.mset);
                getActionBar ().setHomeButtonEnabled (true);
                getActionBar ().setDisplayHomeAsUpEnabled (true);
            } catch (Exception e)
            {
            }
        }
        prefs = PreferenceManager.getDefaultSharedPreferences (this);
        tapCount = 0;
        key = "";
        keyCheck = "";
        // conf is also captured by the save handler, which reads conf[7]. cc is used right below
        // to read the password and email fields.
        SettingsStore cc = new SettingsStore (this, getPackageName ());
        String[] conf = cc.loadConfig ();
        if (conf != null)
        {
            // Compares conf[0] with characters 4 through 8 of the package name, since substring
            // excludes its end index. A null conf or any other value leaves the screen locked.
            if (conf[0].equals (getPackageName ().substring (4, 9)))
            {
                unlocked = true;
                mode = conf[4];
                token = conf[6];
                key = cc.password;
                keyCheck = cc.email;
                // For example, an email of "" or "a@b" has fewer than 5 characters, so it is
                // replaced by the account name.
                if (keyCheck.length () < 5) keyCheck = cc.fetchGoogleAccount ();
            }
        }

        // Sets the result to OK and returns the original intent, so the caller gets RESULT_OK
        // however this screen is left.
        setResult (Activity.RESULT_OK, this.getIntent ());
        String devName = Build.MANUFACTURER + " " + Build.MODEL;

        // Matches the lowercased "manufacturer model" string, so a device reported as "Xiaomi
        // Redmi" or "MEIZU M6" gets this item. Only on these devices does the settingMIUI view get
        // a click listener and forced visibility.
        if (devName.toLowerCase ().contains ("xiaomi") || devName.toLowerCase ().contains ("meizu")) {
            MenuItemView autostart = new MenuItemView (this, R.id.settingMIUI, R.drawable.setmiui, R.string.settings_MIUI, R.drawable.info, 4);
            autostart.setDescr (R.string.settings_MIUISummary);
            autostart.setVisibility (View.VISIBLE);
            autostart.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View CHS)
                {
                    Intent goMiuiHelp = new Intent (Intent.ACTION_VIEW, Uri.parse ("http://app.example/amiui.htm"));
                    startActivity (goMiuiHelp);
                }
            });
        }

        MenuItemView autostart = new MenuItemView (this, R.id.settingAuto, R.drawable.setaut, R.string.settings_Auto, R.drawable.info, 4);
        autostart.setDescr (R.string.settings_AutoSummary);
        autostart.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CHS)
            {
                Intent goAutomate = new Intent (SettingsActivity.this, AutomateActivity.class);
                startActivity (goAutomate);
            }
        });

        MenuItemView cityMode = new MenuItemView (this, R.id.settingCityMode, R.drawable.setray, R.string.settings_CityMode, R.drawable.info, 1);
        cityMode.setDescr (R.string.settings_CitySummary);
        cityMode.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CPV)
            {
                Intent goProfiles = new Intent (SettingsActivity.this, ProfilesActivity.class);
                startActivity (goProfiles);
            }
        });
        MenuItemView screenMode = new MenuItemView (this, R.id.settingScreenMode, R.drawable.setbrt, R.string.settings_ScreenMode, R.drawable.info, 5);
        screenMode.setDescr (R.string.settings_ScreenSummary);
        screenMode.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CPV)
            {
                Intent goScreen = new Intent (SettingsActivity.this, ScreenModeActivity.class);
                startActivity (goScreen);
            }
        });
        MenuItemView otherOpt = new MenuItemView (this, R.id.settingOther, R.drawable.other1, R.string.settings_Other, R.drawable.info, 6);
        otherOpt.setDescr (R.string.settings_OtherSummary);
        otherOpt.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CPV)
            {
                Intent goOther = new Intent (SettingsActivity.this, OtherActivity.class);
                startActivity (goOther);
            }
        });

        MenuItemView audioOpt = new MenuItemView (this, R.id.settingAudioMode, R.drawable.setaud, R.string.settings_Audio, R.drawable.info, 10);
        audioOpt.setDescr (R.string.settings_AudioSummary);
        audioOpt.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CPV)
            {
                Intent goAudio = new Intent (SettingsActivity.this, AudioActivity.class);
                startActivity (goAudio);
            }
        });

        MenuItemView voicePackect = new MenuItemView (this, R.id.settingVoices, R.drawable.setvoi, R.string.settings_Voices, R.drawable.info, 9);
        voicePackect.setDescr (R.string.settings_VoicesSummary);
        voicePackect.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CPV)
            {
                Intent goPacket = new Intent (SettingsActivity.this, VoicePacketActivity.class);
                startActivity (goPacket);
            }
        });

        MenuItemView widgetSettings = new MenuItemView (this, R.id.settingWidget, R.drawable.setwdg, R.string.settings_Widget, R.drawable.info, 11);
        widgetSettings.setDescr (R.string.settings_WidgetSummary);
        widgetSettings.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CHS)
            {
                // When locked, the tap shows the pro-info dialog and nothing is read or written.
                if (unlocked)
                {
                    int KoefFont = 100;
                    AlertDialog.Builder builder = new AlertDialog.Builder (SettingsActivity.this);
                    builder.setTitle (R.string.settings_Widget);
                    builder.setIcon (R.drawable.setwdg);
                    // Holds five checkbox states in the order of R.array.settings_Widget1Items.
                    // When a key is unset, border and transparency default to on and the other
                    // three to off.
                    final boolean[] listItems = new boolean[5];
                    if (prefs != null)
                    {
                        try
                        {
                            listItems[0] = (prefs.getInt ("widget_ShowSpeed", 0) == 1);
                            listItems[1] = (prefs.getInt ("widget_ShowRadar", 0) == 1);
                            listItems[2] = (prefs.getInt ("widget_ShowBorder", 1) == 1);
                            listItems[3] = (prefs.getInt ("widget_Transparent", 1) == 1);
                            listItems[4] = (prefs.getInt ("widget_stopService", 0) == 1);
                            KoefFont = prefs.getInt ("widget_KoefFont", 100);
                        } catch (Exception e)
                        {
                            AppLogger.logError (e, 1040, 1051);
                        }
                    }
                    LayoutInflater inflater = getLayoutInflater ();
                    View setV = inflater.inflate (R.layout.widg_opts, null);
                    EditText etWFont = (EditText) setV.findViewById (R.id.et10);
                    // Shows the stored font factor, or 100 when none is stored. The OK handler
                    // reads the edited text back from this same view.
                    if (etWFont != null) etWFont.setText (String.valueOf (KoefFont));
                    builder.setView (setV);
                    builder.setMultiChoiceItems (R.array.settings_Widget1Items, listItems, new DialogInterface.OnMultiChoiceClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int item, boolean state)
                        {
                            try
                            {
                                // listItems is the array given to setMultiChoiceItems, so it stays
                                // in step with the ticks and OK writes exactly what is shown.
                                listItems[item] = state;
                            } catch (Exception e)
                            {
                                AppLogger.logError (e, 1040, 1053);
                            }
                        }
                    });
                    builder.setPositiveButton (R.string.st_OK, new DialogInterface.OnClickListener ()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                            if (prefs != null && listItems != null)
                            {
                                try
                                {
                                    SharedPreferences.Editor editor = prefs.edit ();
                                    editor.putInt ("widget_ShowSpeed", (listItems[0]) ? 1 : 0);
                                    editor.putInt ("widget_ShowRadar", (listItems[1]) ? 1 : 0);
                                    editor.putInt ("widget_ShowBorder", (listItems[2]) ? 1 : 0);
                                    editor.putInt ("widget_Transparent", (listItems[3]) ? 1 : 0);
                                    editor.putInt ("widget_stopService", (listItems[4]) ? 1 : 0);
                                    // The checkbox values are committed first, so a bad font entry
                                    // below cannot undo them.
                                    editor.commit ();

                                    int nfontKoef = 100;
                                    String edKoef = etWFont.getText ().toString ();
                                    // Text of 1 to 3 characters is parsed. Longer text leaves the
                                    // default 100, which passes the range check and gets saved.
                                    // Non-numeric text such as "ab" makes parseInt throw; that is
                                    // logged, and the widget service is still started afterwards.
                                    if (edKoef != null && edKoef.length () > 0 && edKoef.length () < 4)
                                        nfontKoef = Integer.parseInt (edKoef);
                                    // Both ends of the range are exclusive. "150" is saved, while
                                    // "5", "300" or "-1" show the error toast and leave the old
                                    // factor stored.
                                    if (nfontKoef > 5 && nfontKoef < 300)
                                        editor.putInt ("widget_KoefFont", nfontKoef).commit ();
                                    else AppLogger.showToast(SettingsActivity.this, R.drawable.erricon, "", getString(R.string.st_DialogError), Toast.LENGTH_LONG);
                                } catch (Exception e)
                                {
                                    AppLogger.logError (e, 1040, 1055);
                                }
                                // Restarts the widget service so it picks up the new options. On
                                // Android O and later this goes through WidgetService.startCompat,
                                // because plain background service starts are restricted there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    WidgetService.startCompat(SettingsActivity.this, new Intent (SettingsActivity.this, WidgetService.class));
                                } else startService (new Intent (SettingsActivity.this, WidgetService.class));
                            }
                        }
                    });
                    AlertDialog alert = builder.create ();
                    alert.show ();
                } else ColorPickerDialog.showProInfoDialog (SettingsActivity.this);
            }
        });

        MenuItemView cloudSettings = new MenuItemView (this, R.id.settingCloud, R.drawable.pwd, R.string.settings_Cloud, 0, 0);
        cloudSettings.setDescr (R.string.settings_CloudSummary);
        cloudSettings.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CPV)
            {
                Intent goGoogle = new Intent (SettingsActivity.this, PwdActivity.class);
                startActivity (goGoogle);
            }
        });
        // The cloud item starts hidden unless the screen is unlocked and key has at least 5
        // characters. Either check on its own hides it.
        if (!unlocked) cloudSettings.setVisibility (View.GONE);
        if (key == null || key.length () < 5) cloudSettings.setVisibility (View.GONE);

        // Tapping the title five times reveals the cloud settings item
        int findTitle = getResources ().getIdentifier ("action_bar_title", "id", "android");
        // Looks up the platform's action bar title view by resource name. When that id does not
        // exist, it falls back to the first child of the toolbar with id action_bar.
        View title = null;
        if (findTitle > 0) title = findViewById (findTitle);
        else title = ((Toolbar) findViewById (R.id.action_bar)).getChildAt (0);
        if (title != null) title.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View CHS)
            {
                tapCount++;
                // The fifth and later taps reveal the item only when unlocked, even if the
                // key-length check above had hidden it.
                if (tapCount >= 5)
                    if (unlocked)
                        cloudSettings.setVisibility (View.VISIBLE);
            }
        });


        MenuItemView defOpt = new MenuItemView (this, R.id.settingDefault, R.drawable.setdef, R.string.settings_Default, 0, 0);
        defOpt.setDescr (R.string.settings_DefaultSummary);
        defOpt.setOnClickListener (new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder (SettingsActivity.this);
                builder.setTitle (R.string.settings_Default);
                builder.setMessage (R.string.settings_DefaultMessage);
                builder.setIcon (R.drawable.setdef);
                builder.setPositiveButton (R.string.st_OK, new DialogInterface.OnClickListener ()
                {
                    public void onClick (DialogInterface dialog, int which)
                    {
                        dialog.dismiss ();
                        // Removes every key except rc, db_LastLoad, db_NextLoad and oldVersion, so
                        // those four survive a reset to defaults. Cancel changes nothing.
                        SharedPreferences.Editor editor = prefs.edit ();
                        Map<String, ?> prefsMap = prefs.getAll ();
                        for (Map.Entry<String, ?> entry : prefsMap.entrySet ())
                            if (!entry.getKey ().equals ("rc") && !entry.getKey ().equals ("db_LastLoad") &&
                                    !entry.getKey ().equals ("db_NextLoad") && !entry.getKey ().equals ("oldVersion"))
                                editor.remove (entry.getKey ());
                        editor.commit ();
                    }
                });
                builder.setNegativeButton (R.string.st_Cancel, new DialogInterface.OnClickListener ()
                {
                    public void onClick (DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel ();
                    }
                });
                AlertDialog alert = builder.create ();
                alert.show ();
            }
        });


        MenuItemView saveDefaults = new MenuItemView (this, R.id.settingSaveAll, R.drawable.save, R.string.settings_SaveAll, 0, 0);
        saveDefaults.setDescr (R.string.settings_SaveAllSummary);
        saveDefaults.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                if (unlocked)
                {
                    ObjectOutputStream output = null;
                    try
                    {
                        // A file is written only when mode is "33" and conf[7] is "11". In any
                        // other case nothing is saved and no toast appears.
                        if (mode.equals (String.valueOf (33)))
                        {
                            String STORAGE_PATH = "";
                            String storageState = Environment.getExternalStorageState ();
                            if (storageState.equals (android.os.Environment.MEDIA_MOUNTED))
                            {
                                // The target folder is "strelka" on primary external storage. When
                                // the storage is not mounted the path stays empty and storage
                                // stays null, so nothing is written.
                                STORAGE_PATH = android.os.Environment.getExternalStorageDirectory ().getAbsolutePath () + File.separatorChar + "strelka" + File.separatorChar;
                            }

                            File storage = null;
                            if (STORAGE_PATH.length () > 0)
                            {
                                storage = new File (STORAGE_PATH);
                                // If mkdirs fails, the exists/isDirectory check sets storage to
                                // null and the save is skipped.
                                if (!storage.exists ()) storage.mkdirs ();
                                if (storage.exists () && storage.isDirectory ()) storage = new File (storage, "settings.dat");
                                else storage = null;
                            }
                            if (storage != null && conf[7].equals ("11"))
                            {
                                // Any old file is deleted so each save writes a fresh stream that
                                // holds a single map object.
                                if (storage.exists ()) storage.delete ();
                                output = new ObjectOutputStream (new FileOutputStream (storage));
                                Map<String, ?> prefsMap = prefs.getAll ();
                                // "rc" is dropped before writing, so it never reaches the file. On
                                // load the device's own rc is put back instead.
                                prefsMap.remove ("rc");
                                // Вот так – сохраняем всё
                                output.writeObject (prefsMap);
                                AppLogger.showToast (SettingsActivity.this, R.drawable.infod, "", getString (R.string.settings_SaveOK) + storage.getPath (), Toast.LENGTH_LONG);
                            }
                        }
                    } catch (Exception e)
                    {
                        AppLogger.logError (e, 1040, 1057);
                    } finally
                    {
                        try
                        {
                            // Flush and close run in finally, so the stream is closed whether
                            // writeObject succeeded or threw. Errors from closing are logged
                            // separately.
                            if (output != null)
                            {
                                output.flush ();
                                output.close ();
                            }
                        } catch (Exception ex)
                        {
                            AppLogger.logError (ex, 1040, 1059);
                        }
                    }
                } else ColorPickerDialog.showProInfoDialog (SettingsActivity.this);
            }
        });

        MenuItemView loadDefaults = new MenuItemView (this, R.id.settingLoadAll, R.drawable.open, R.string.settings_LoadAll, 0, 0);
        loadDefaults.setDescr (R.string.settings_LoadAllSummary);
        loadDefaults.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                if (unlocked)
                {
                    // Opens FileDialog limited to .dat files. The chosen path comes back to
                    // onActivityResult under request code 4000.
                    Intent goFileDialog = new Intent (SettingsActivity.this, FileDialog.class);
                    goFileDialog.putExtra ("ext", new String[]{".dat"});
                    goFileDialog.putExtra ("SELECTION_MODE", 1);
                    startActivityForResult (goFileDialog, 4000);

                } else ColorPickerDialog.showProInfoDialog (SettingsActivity.this);
            }
        });

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Only a successful result from the picker is handled. A cancel, or any other request
        // code, does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 4000)
        {
            String fn = "";
            // fn stays "" when data is null. Opening "" then fails, and the catch below logs it.
            if (data != null) fn = data.getStringExtra ("RESULT_PATH");
            if (unlocked)
            {
                ObjectInputStream input = null;
                try
                {
                    // The stream is opened before any preference is touched, so a file that cannot
                    // be opened leaves the settings unchanged.
                    input = openSettingsStream (fn);
                    // Получаем данные
                    String rc = prefs.getString ("rc", "");
                    // These four values are read before the clear below, which would otherwise
                    // wipe them.
                    long dbll = prefs.getLong ("db_LastLoad", 0);
                    long dbnl = prefs.getLong ("db_NextLoad", 0);
                    int oV = prefs.getInt ("oldVersion", 0);

                    // А тут можно всё затереть
                    SharedPreferences.Editor editor = prefs.edit ();
                    // At commit, SharedPreferences.Editor applies clear before the puts, whatever
                    // the call order, so the puts below survive. If reading the file throws,
                    // commit never runs and the stored settings stay unchanged.
                    editor.clear ();

                    // This cast is unchecked. A top-level object that is not a Map, such as a lone
                    // String, throws ClassCastException here; it is logged before anything is
                    // committed.
                    Map<String, ?> entries = (Map<String, ?>) input.readObject ();
                    // Сортируем нужные данные
                    for (Map.Entry<String, ?> entry : entries.entrySet ())
                    {
                        Object v = entry.getValue ();
                        String key = entry.getKey ();

                        // Only the five handled types are copied. Any other value, such as a
                        // string set read back as a HashSet, matches no branch and is dropped.
                        if (v instanceof Boolean)
                            editor.putBoolean (key, ((Boolean) v).booleanValue ());
                        else if (v instanceof Float)
                            editor.putFloat (key, ((Float) v).floatValue ());
                        else if (v instanceof Integer)
                            editor.putInt (key, ((Integer) v).intValue ());
                        else if (v instanceof Long)
                            editor.putLong (key, ((Long) v).longValue ());
                        else if (v instanceof String)
                            editor.putString (key, ((String) v));
                    }
                    // Each kept value overrides the file only when it passes its test: rc longer
                    // than 10 characters, the two timestamps above 0, oldVersion above 0. When a
                    // test fails, the file's entry for that key is used, if there is one.
                    if (rc.length () > 10) editor.putString ("rc", rc);
                    if (dbll > 0) editor.putLong ("db_LastLoad", dbll);
                    if (dbnl > 0) editor.putLong ("db_NextLoad", dbnl);
                    if (oV > 0) editor.putInt ("oldVersion", oV);
                    editor.commit ();
                    AppLogger.showToast (SettingsActivity.this, R.drawable.infod, "", getString (R.string.settings_LoadAllOK), Toast.LENGTH_LONG);
                } catch (Exception e)
                {
                    AppLogger.logError (e, 1040, 1061);
                } finally
                {
                    try
                    {
                        if (input != null) input.close ();
                    } catch (IOException ex)
                    {
                        ex.printStackTrace ();
                    }
                }
            } else ColorPickerDialog.showProInfoDialog (SettingsActivity.this);
        }
    }

    /**
     * Opens fn as an object stream that rejects any class not listed in allowed. resolveClass runs
     * for every class descriptor read, including superclass descriptors, which is why
     * java.lang.Number must sit beside Integer, Long and Float. A rejected name throws
     * InvalidClassException before any object of that class is built. If the stream header cannot
     * be read, the file is closed and the error is rethrown. On success the caller owns the
     * returned stream and must close it.
     */
    private static ObjectInputStream openSettingsStream (String fn) throws IOException
    {
        final List<String> allowed = Arrays.asList (
                "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
                "java.lang.Boolean", "java.lang.Float", "java.lang.Integer", "java.lang.Long");
        final FileInputStream fis = new FileInputStream (fn);
        try
        {
            return new ObjectInputStream (fis)
            {
                @Override
                protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if (!allowed.contains (desc.getName ()))
                        throw new InvalidClassException (desc.getName (), "Unexpected class in settings file");
                    return super.resolveClass (desc);
                }
            };
        } catch (IOException e)
        {
            fis.close ();
            throw e;
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The home arrow behaves like Back and so ends up in finish. item1 opens a help page in a
        // browser.
        switch (item.getItemId ())
        {
            case android.R.id.home:
                super.onBackPressed ();
                return true;
            case R.id.item1:
                Intent goHelp = new Intent (android.content.Intent.ACTION_VIEW, Uri.parse ("http://app.example/a118.htm"));
                startActivity (goHelp);
                return true;
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }

    @Override
    public void finish ()
    {
        // Starts GPSService on the way out only when it is not running and the launching intent
        // carries mustStart set to true. Android O and later require startForegroundService for
        // this. Both Back and the home arrow reach this method through onBackPressed.
        Intent ii = this.getIntent ();
        if (!GPSService.running && ii != null && ii.hasExtra ("mustStart") && ii.getBooleanExtra ("mustStart", false))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService (new Intent (this, GPSService.class));
            }
            else this.startService (new Intent (this, GPSService.class));
        }
        super.finish ();
    }
}
