/*
 * Shows the radar alert types for one of three modes, which the user picks with three tabs that
 * all share one list layout. onCreate reads the mode and moto flag from preferences and checks a
 * stored config to decide registration. It then builds a RadarSettings adapter for the list and
 * adds a footer with two menu entries. Tapping an alert opens RadarActivity for result 101; the
 * result, tab changes and every resume rebuild the list through refreshList. A delayed runnable
 * counts launches to show advice, and finish can start GPSService when the caller asked for it.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

public class AllRadarsActivity extends Activity {

    /**
     * Replaced by a new instance on every refreshList call, so it always matches the current
     * rayMode.
     */
    RadarSettings radarSettings=null;
    SharedPreferences prefs = null;
    TabHost tabHost;
    ListView listView=null;
    LinearLayout radarsLayout;
    /**
     * Set true only when the stored config passes the checks in onCreate, and it is passed into
     * each RadarSettings.
     */
    boolean registered = false;
    String email;
    String password;
    /**
     * Mode 0, 1 or 2, matching the tab tags tag0, tag1 and tag2.
     */
    int rayMode = 1;
    boolean isMoto = false;
    /**
     * True only between onResume and onPause; rateGetterN reads it so the advice dialog is only
     * shown while the activity is in front.
     */
    boolean resumed = false;
    /**
     * Read from config element 21 and left at 0 if that element is missing or not a number.
     */
    int extraOption = 0;

    ConnectivityManager connectivityManager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.item1:
                startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("http://maker.example/alerts.htm")));
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.allradarsactivity);
        setTitle(getString(R.string.allradarstitle));
        if (Build.VERSION.SDK_INT > 14) {
            try {
                getActionBar().setIcon(R.drawable.mobjset);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ignore) {
            }
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        rayMode = prefs.getInt("settings_RayMode", rayMode);
        isMoto = (prefs.getInt("settings_RayModeMoto", 0) == 1);
        SettingsStore ss = new SettingsStore(this, this.getPackageName());
        String[] ssd = ss.loadConfig();
        // Registration needs a config whose first element equals the five characters at indices 4
        // to 8 of the package name and whose third element equals the full package name.
        if (ssd != null && ssd[0].equals(this.getPackageName().substring(4, 9)) && ssd[2].equals(this.getPackageName())) {
            registered = true;
            if (ssd != null && ssd.length > 21 && ssd[21] != null) {
                try {
                    extraOption = Integer.parseInt(ssd[21]);
                } catch (Exception ignore) {
                }
            }
            password = ss.password;
            email = ss.email;
        }

        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabSpec spec0 = tabHost.newTabSpec("tag0");
        spec0.setContent(R.id.allradars);
        // All three tabs point at the same allradars layout, so switching tabs only changes the
        // mode and the list is rebuilt for it.
        spec0.setIndicator(getString(R.string.settings_CityModeItems0), getResources().getDrawable(R.drawable.empty));
        tabHost.addTab(spec0);
        TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.allradars);
        // The label for mode 1 depends on the moto setting read above.
        spec1.setIndicator(getString(isMoto ? R.string.settings_CityModeItems1m : R.string.settings_CityModeItems1), getResources().getDrawable(R.drawable.empty));
        tabHost.addTab(spec1);
        TabSpec spec2 = tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.allradars);
        spec2.setIndicator(getString(R.string.settings_CityModeItems2), getResources().getDrawable(R.drawable.empty));
        tabHost.addTab(spec2);
        if (rayMode != 1) {
            tabHost.setCurrentTabByTag("tag1");
        } else tabHost.setCurrentTabByTag("tag2");
        // These selections happen before the change listener is attached, so they do not trigger
        // refreshList; the tag built from rayMode decides the starting tab.
        tabHost.setCurrentTabByTag("tag" + String.valueOf(rayMode));
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Any tag other than tag1 or tag2 gives mode 0, and the list is then rebuilt for
                // the new mode.
                rayMode = 0;
                if (tabId == "tag1") rayMode = 1;
                if (tabId == "tag2") rayMode = 2;

                refreshList();
            }
        });
        tabHost.getTabWidget().setStripEnabled(true);
        radarsLayout = (LinearLayout) findViewById(R.id.allradars);
        if (radarsLayout != null) {
            if (radarSettings == null) {
                // Built with the rayMode read from preferences, so the first list matches the
                // starting tab.
                radarSettings = new RadarSettings(this, registered, true, false, rayMode, false, extraOption);
            }
            ArrayAdapter<RadarAlert> ad = radarSettings.createSortedAdapter();
            // Inflated without a parent because the list view adopts it as its footer. It sits in
            // the layout while its rows are set up, since MenuItemView finds them through the activity.
            View footer = getLayoutInflater().inflate(R.layout.allradarsfooter, null);
            radarsLayout.addView(footer);
            MenuItemView mi = new MenuItemView(this, R.id.cmdMasterEasy, R.drawable.other1, R.string.objset_cmdMasterEasy, -1, 0);
            mi.setDescr(R.string.objset_cmdMasterEasyD);
            mi.setOneColor(Color.parseColor("#FFFF55"));
            mi.hideIcon();
            mi.setTitleGravity(17);
            mi.setDescrGravity(17);
            mi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(AllRadarsActivity.this, ObjMasterEasyActivity.class);
                    AllRadarsActivity.this.startActivity(intent);
                }
            });
            // The same variable is reused; the first entry keeps its click listener after mi
            // points to the second.
            mi = new MenuItemView(this, R.id.cmdObjSets, R.drawable.other1, R.string.objset_cmdObjSets, -1, 0);
            mi.setDescr(R.string.objset_cmdObjSetsD);
            mi.setOneColor(Color.parseColor("#FFFF55"));
            mi.hideIcon();
            mi.setTitleGravity(17);
            mi.setDescrGravity(17);
            mi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View vtu) {
                    // With stored credentials the user picks which object set list to open
                    if (password != null && email != null && email.length() >= 5 && password.length() >= 10) {
                        final AlertDialog.Builder adb = new AlertDialog.Builder(AllRadarsActivity.this);
                        adb.setTitle(R.string.setlisttitle);
                        adb.setIcon(R.drawable.other1);
                        // The index of the chosen row is passed to SetListActivity as "tp", and
                        // row 0 is checked first.
                        adb.setSingleChoiceItems(R.array.objsets, 0,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int item) {
                                        // The network is checked when a row is picked; with no
                                        // connection a toast is shown instead, and the dialog
                                        // closes either way.
                                        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                                            final Intent intent = new Intent(AllRadarsActivity.this, SetListActivity.class);
                                            intent.putExtra("tp", item);
                                            AllRadarsActivity.this.startActivity(intent);
                                        } else {
                                            AppLogger.showToast(AllRadarsActivity.this, R.drawable.erricon, getString(R.string.st_Error),
                                                    getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
                                        }
                                        dialog.cancel();
                                    }
                                }
                        );

                        // Despite being the positive button, it only closes the dialog.
                        adb.setPositiveButton(R.string.st_Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int item) {
                                        dialog.cancel();
                                    }
                                }
                        );

                        final AlertDialog ad = adb.create();
                        ad.show();

                    } else {
                        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                            final Intent intent = new Intent(AllRadarsActivity.this, SetListActivity.class);
                            intent.putExtra("tp", 0);
                            AllRadarsActivity.this.startActivity(intent);
                        } else {
                            AppLogger.showToast(AllRadarsActivity.this, R.drawable.erricon, getString(R.string.st_Error),
                                    getString(R.string.st_NoConnectionError), Toast.LENGTH_LONG);
                        }
                        return;
                    }
                }
            });
            // A view can have only one parent, so the footer is detached from the layout before
            // the list adopts it.
            radarsLayout.removeView(footer);
            // Children of a list need AbsListView layout params; the footer fills the width and
            // wraps its own height.
            footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            listView = (ListView) findViewById(R.id.rlist);
            if (listView != null) {
                // The footer is added before the adapter is set, which older Android versions
                // require.
                listView.addFooterView(footer);
                if (ad != null) listView.setAdapter(ad);
                listView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(final AdapterView<?> parent,
                                            final View view, final int position, final long id) {
                        // The list's adapter includes the footer, so a tap on the footer yields an
                        // item that is not a RadarAlert and is ignored.
                        final Object item = listView.getAdapter().getItem(position);
                        if (!(item instanceof RadarAlert)) return;
                        final Intent intent = new Intent(AllRadarsActivity.this, RadarActivity.class);
                        intent.putExtra("rtype", ((RadarAlert) item).alertId);
                        intent.putExtra("rmode", rayMode);
                        intent.putExtra("ismoto", isMoto);
                        // The request code 101 is the one onActivityResult checks for.
                        startActivityForResult(intent, 101);
                    }
                });
            }

        }

        Handler han = new Handler();
        // After 300 ms the runnable runs only if the activity has been resumed by then.
        han.postDelayed(rateGetterN, 300);
        // The caller receives RESULT_OK with its own intent, whatever happens on this screen.
        setResult(RESULT_OK, getIntent());
    }

    void refreshList() {
        if (listView != null) {
            // The spinner depends on the window feature requested at the start of onCreate.
            setProgressBarIndeterminateVisibility(true);
            // The old instance clears its types before it is dropped and rebuilt for the current
            // rayMode.
            if (radarSettings != null) radarSettings.clearTypes();
            radarSettings = null;
            radarSettings = new RadarSettings(this, registered, true, false, rayMode, false, extraOption);
            ArrayAdapter<RadarAlert> ad = radarSettings.createSortedAdapter();
            if (ad != null) {
                listView.setAdapter(ad);
                ad.notifyDataSetChanged();
            }
            setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void finish() {
        Intent iRes = this.getIntent();
        // GPSService is started only if it is not running and the launching intent carries
        // "mustStart" set to true.
        if (!GPSService.running && iRes != null && iRes.hasExtra("mustStart") && iRes.getBooleanExtra("mustStart", false)) {
            // From Android 8 a service started from here must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, GPSService.class));
            } else {
                startService(new Intent(this, GPSService.class));
            }
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        // Only an OK result from the RadarActivity request is used; a returned "rmode" replaces
        // the current mode.
        if (resultCode == RESULT_OK && requestCode == 101) {
            if (intent != null && intent.hasExtra("rmode"))
                rayMode = intent.getIntExtra("rmode", rayMode);
            // If the tab actually changes, the listener also rebuilds the list; the refresh below
            // covers the case where it stays the same.
            if (tabHost != null) {
                if (rayMode == 1) tabHost.setCurrentTabByTag("tag1");
                if (rayMode == 0) tabHost.setCurrentTabByTag("tag0");
                if (rayMode == 2) tabHost.setCurrentTabByTag("tag2");
            }
            refreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ListView listView = this.listView;
        if (tabHost != null) {
            // The tab is reselected from rayMode so the tabs match the mode after returning from
            // another screen.
            if (rayMode == 1) tabHost.setCurrentTabByTag("tag1");
            if (rayMode == 0) tabHost.setCurrentTabByTag("tag0");
            if (rayMode == 2) tabHost.setCurrentTabByTag("tag2");
        }
        // The list is rebuilt on every resume, including the first one after onCreate.
        refreshList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Runnable rateGetterN = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;

            // Count launches and show the advice dialog on selected counts
            int z = -1;
            try {
                if (prefs == null)
                    prefs = PreferenceManager.getDefaultSharedPreferences(AllRadarsActivity.this);
                // The counter starts at -1, so on the first run it is stored as 0 and z is 0; each
                // later run adds one until it reaches 20, after which it stays at 20 and no dialog
                // is shown. If reading or writing fails, z stays -1 and nothing is shown.
                z = prefs.getInt("isStrelkaAdviced", -1);
                if (z < 20) {
                    prefs.edit().putInt("isStrelkaAdviced", ++z).commit();
                }
            } catch (Exception ignore) {
            }
            // Launch counts 0, 7 and 17 show the first message; counts 1, 5 and 19 show the
            // second.
            if (z == 0 || z == 1 || z == 5 || z == 7 || z == 17 || z == 19) {
                int sm = R.string.strelkaAdviceMessage1;
                if (z == 1 || z == 5 || z == 19) {
                    sm = R.string.strelkaAdviceMessage2;
                }
                if (sm > 0) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(AllRadarsActivity.this);
                    adb.setIcon(android.R.drawable.ic_dialog_alert);
                    adb.setTitle(R.string.st_Info);
                    adb.setMessage(sm);
                    // The button only closes the dialog.
                    adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    adb.show();
                }
            }
        }
    };


}
