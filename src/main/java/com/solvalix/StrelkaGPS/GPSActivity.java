/*
 * Shows live GPS status. While the activity is resumed it listens for location fixes and satellite
 * status events, copies their values into fields, and rebuilds a styled multi-line status text
 * plus one signal column per visible satellite. onResume starts the updates and onPause stops
 * them, so the listeners are registered only while the activity is in the foreground. Both
 * listeners write the shared fields (fixState, satelliteCount, position values) and then call
 * updateStatusView, which reads them all and may also downgrade a stale fix. A preference, or
 * repeated network-provider fixes, switch the requests from the GPS provider to criteria-based
 * requests.
 */
package com.solvalix.StrelkaGPS;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

public class GPSActivity extends Activity {

    /**
     * Fix states are ordered so that comparisons such as fixState > NO_FIX or fixState < 2 can
     * stand in for checks on several states.
     */
    private static final int NO_FIX = 0;
    private static final int FIX_ACQUIRING = 1;
    private static final int FIX_ACQUIRED = 2;

    TextView statusView;
    LinearLayout indicatorLayout;

    LocationManager locationManager;

    /**
     * Wall-clock milliseconds of the latest fix. 0 means no fix yet, or that updateStatusView
     * cleared it after the fix went stale.
     */
    long lastFixTime = 0l;
    int fixState = NO_FIX;

    /**
     * Starting at -2, three network-provider fixes step it through -1 and 0 to 1, and from then on
     * the criteria request is used. The preference in onCreate can start it at 1 directly.
     */
    int gpsMode = -2; // above 0: updates are requested by criteria instead of the GPS provider

    /**
     * These starting values mean "not known yet". updateStatusView omits the coordinate, speed,
     * altitude and bearing lines while they still hold them.
     */
    double latitude = -999999.0;
    double longitude = -999999.0;
    float speed = -1;
    float bearing = -999;
    double altitude = -999999.0;
    /**
     * updateStatusView treats 0 as no accuracy reported and replaces it with 999.
     */
    float accuracy = 0;
    String provider = "";
    int satelliteCount = 0;

    /**
     * Gets the manager lazily, because stopLocationUpdates nulls it. Returns without registering
     * anything if fine location permission is missing. Otherwise it asks for updates every 1000 ms
     * with no minimum distance.
     */
    protected void startLocationUpdates() {

        if (locationManager == null)
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            if (gpsMode > 0) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                criteria.setBearingRequired(true);
                criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setSpeedRequired(true);
                criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
                // A null Looper makes the callbacks run on the calling thread's looper.
                locationManager.requestLocationUpdates(1000, 0, criteria, locationListener, null);

            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            }

            // The satellite status listener is added in both modes, so the signal columns update
            // either way.
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
    }

    /**
     * Receives each fix, may switch request mode, stores the fix values and redraws the status.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            provider = location.getProvider();

            // a network fix steps the mode up and restarts the updates
            if (provider != null && provider.equals(android.location.LocationManager.NETWORK_PROVIDER) && gpsMode < 5) {
                // The mode change happens before the fields are updated. The cap of 5 limits how
                // many times a network fix can restart the updates.
                gpsMode += 1;
                // Stopping first removes the existing registration, so start does not register the
                // listener a second time. Stopping also nulls the manager, which start then
                // fetches again.
                stopLocationUpdates();
                startLocationUpdates();
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();
            bearing = location.getBearing();
            altitude = location.getAltitude();
            accuracy = location.getAccuracy();
            // Drives both the 7-second staleness check and the one-hour "last update" line in
            // updateStatusView.
            lastFixTime = System.currentTimeMillis();

            // isFromMockProvider exists only from API 18. The appended star marks a mock fix in
            // the displayed provider name.
            if (Build.VERSION.SDK_INT > 17 && location.isFromMockProvider() && provider != null)
                provider += "*";

            // Every fix sets FIX_ACQUIRED, since both lower states are below 2.
            if (fixState < 2)
                fixState = FIX_ACQUIRED;

            updateStatusView();
        }

        @Override
        public void onProviderDisabled(String provider) {
            // With the provider off, updateStatusView shows only the red no-fix label.
            fixState = NO_FIX;
            updateStatusView();
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Re-enabling the provider shows the yellow "acquiring" state until a fix arrives.
            fixState = FIX_ACQUIRING;
            updateStatusView();
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            switch (status) {
                default:
                    break;
            }
        }
    };

    /**
     * Removes both listeners and drops the manager reference. When updates were never started,
     * only the null assignment has any effect.
     */
    protected void stopLocationUpdates() {

        if (locationManager != null)
            locationManager.removeGpsStatusListener(gpsStatusListener);

        if (locationManager != null)
            locationManager.removeUpdates(locationListener);

        locationManager = null;
    }


    GpsStatus.Listener gpsStatusListener = new android.location.GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // The permission is checked again because getGpsStatus requires fine location.
            if (locationManager != null && ContextCompat.checkSelfPermission(GPSActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;

                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                        // Passing null makes the manager allocate a new GpsStatus object for each
                        // event.
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                        Iterator<GpsSatellite> satI = satellites.iterator();
                        // The count starts again at zero on each event. Only satellites used in
                        // the fix are counted, but every visible satellite gets a column.
                        satelliteCount = 0;

                        // Columns are rebuilt from scratch on each event, so satellites that have
                        // dropped out disappear.
                        if (indicatorLayout != null) indicatorLayout.removeAllViewsInLayout();

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        while (satI.hasNext()) {
                            GpsSatellite gpsSatellite = satI.next();
                            if (gpsSatellite.usedInFix()) satelliteCount++;

                            // The count is incremented before this try, so a failure while
                            // building one column skips only that column.
                            try {
                                if (indicatorLayout != null) {

                                    float k = (gpsSatellite.getSnr() > 50f) ? 1 : 1;

                                    View ColumnView = inflater.inflate(R.layout.indicator_column, null);
                                    //определяем вес разметки для канала
                                    LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                                    // Every column gets the same weight, so the columns share the
                                    // width equally.
                                    p.weight = 0.1f;
                                    ColumnView.setLayoutParams(p);

                                    TextView levelView = (TextView) ColumnView.findViewById(R.id.levelX);
                                    TextView valueView = (TextView) ColumnView.findViewById(R.id.valueX);
                                    TextView descrView = (TextView) ColumnView.findViewById(R.id.descrX);

                                    if (levelView != null && valueView != null && descrView != null) {

                                        // Green means the satellite is used in the fix; yellow
                                        // means it is only visible.
                                        if (gpsSatellite.usedInFix())
                                            valueView.setBackgroundColor(Color.GREEN);
                                        else
                                            valueView.setBackgroundColor(Color.YELLOW);

                                        levelView.setBackgroundColor(Color.GRAY);
                                        descrView.setText("" + gpsSatellite.getPrn());

                                        //определяем вес разметки для текущего уровня канала
                                        LayoutParams p2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                                        // SNR is scaled against 50 and capped at 1. For example,
                                        // SNR 25 gives a 0.5 bar and 0.5 gray; SNR 60 gives 1.0
                                        // and no gray.
                                        p2.weight = Math.min(1.0f, (float) (gpsSatellite.getSnr() / (50.0f)));
                                        valueView.setLayoutParams(p2);

                                        LayoutParams p3 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                                        p3.weight = 1.0f - p2.weight;
                                        levelView.setLayoutParams(p3);

                                        indicatorLayout.addView(ColumnView);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Satellite data with no fix yet moves the state to acquiring, but never
                        // lowers an acquired state.
                        if (fixState == NO_FIX) {
                            fixState = FIX_ACQUIRING;
                        }

                        updateStatusView();

                        break;

                }
            }
        }

    };

    /**
     * Builds the whole status text from the fields. It writes a colored state line, then, for
     * acquiring or acquired states, the last-update time, satellite count, accuracy bar and every
     * known position value, and it logs a summary. This method can also change fixState and
     * accuracy.
     */
    void updateStatusView() {

        SpannableStringBuilder ssb = new SpannableStringBuilder();


        // A fix older than 7 seconds drops to acquiring. Clearing lastFixTime hides the
        // last-update line and stops this check until the next fix arrives. For example, a call
        // 8000 ms after the fix triggers it.
        if (lastFixTime > 0 && System.currentTimeMillis() - lastFixTime > 7000l) {
            fixState = GPSActivity.FIX_ACQUIRING;
            lastFixTime = 0;
        }

        if (fixState == FIX_ACQUIRED || fixState == FIX_ACQUIRING) {

            int statusColor = Color.rgb(0, 255, 0);

            String s2 = getString(R.string.ststatuslabel2);
            if (fixState == FIX_ACQUIRING) {
                s2 = getString(R.string.ststatuslabel1);
                statusColor = Color.YELLOW;
            }

            // The star marks that updates come from the criteria request.
            if (gpsMode > 0) //Huawei hack mode
                s2 += " *";

            SpannableString ss = new SpannableString(s2);
            ss.setSpan(new ForegroundColorSpan(statusColor), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss);

            ssb.append("\n");

            // The last-update line is shown only for a fix within the past hour.
            if (lastFixTime > 0 && System.currentTimeMillis() - lastFixTime < 3600000l) {

                ss = new SpannableString(getString(R.string.status_lastupd));
                ssb.append(ss);

                ssb.append(": ");

                // %tT turns the millisecond timestamp into hours, minutes and seconds in the
                // default time zone.
                s2 = String.format("%tT", lastFixTime);
                ss = new SpannableString(s2);
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(ss);
                ssb.append("\n");
            }

            statusColor = Color.LTGRAY;

            ss = new SpannableString(getString(R.string.status_sat));
            ssb.append(ss);

            ssb.append(": ");

            // The satellite bar is drawn only with a fix. While acquiring, only the count is
            // shown, in light gray.
            if (fixState == FIX_ACQUIRED) {

                String s = "";
                for (int i = 0; i < 10; i++)
                    s += "\u2588";

                SpannableString stringSpan = new SpannableString(s);

                // 0–2 satellites are red, 3–4 yellow, 5 or more green. curInd caps the colored
                // part at the 10 blocks: 6 satellites color 6 blocks and leave 4 gray, while 14
                // color all 10.
                statusColor = Color.RED;
                if (satelliteCount > 2) statusColor = Color.YELLOW;
                if (satelliteCount > 4) statusColor = Color.GREEN;
                int curInd = (satelliteCount < s.length()) ? satelliteCount : s.length();

                stringSpan.setSpan(new ForegroundColorSpan(Color.GRAY), curInd, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringSpan.setSpan(new ForegroundColorSpan(statusColor), 0, curInd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(stringSpan);
                ssb.append(" ");
            }

            s2 = String.format(Locale.US, "%d", satelliteCount);
            ss = new SpannableString(s2);
            ss.setSpan(new ForegroundColorSpan(statusColor), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssb.append(ss);
        }

        // Covers both acquiring and acquired. The accuracy and position lines appear in either
        // state.
        if (fixState > NO_FIX) {

            ssb.append("\n");

            SpannableString ss = new SpannableString(getString(R.string.status_acc));
            ssb.append(ss);

            ssb.append(": ");

            String s = "";
            for (int i = 0; i < 10; i++)
                s += "\u2588";

            SpannableString stringSpan = new SpannableString(s);

            stringSpan.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // No reported accuracy is written back as 999, so it shows as "999" in red with an
            // empty bar.
            if (accuracy < 0.00001f)
                accuracy = 999f;

            // The percentage is later divided into tenths of the 10-block bar. For example,
            // accuracy 20 gives 80, which colors 8 blocks green; accuracy 70 gives 30, which
            // colors 3 blocks red; anything above 100 gives 0.
            int ac = (accuracy > 100) ? 0 : (int) (100 - accuracy);

            int statusColor = Color.RED;
            if (accuracy < 65) statusColor = Color.YELLOW;
            if (accuracy < 30) statusColor = Color.GREEN;

            if (s.length() > 0) {
                ac /= s.length();
                stringSpan.setSpan(new ForegroundColorSpan(statusColor), 0, ac, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ssb.append(stringSpan);

            String s2 = String.format(Locale.US, "%.0f", accuracy);
            if (s2 != null)
                s2 += getString(R.string.st_M);

            ss = new SpannableString(s2);
            ss.setSpan(new ForegroundColorSpan(statusColor), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" ");
            ssb.append(ss);

            // Shown only once a real fix has replaced the starting values.
            if (latitude > -999999.00 && longitude > -999999.00) {
                ssb.append("\n");

                ss = new SpannableString(getString(R.string.status_coord));
                ssb.append(ss);

                ssb.append(": ");

                s2 = String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
                ss = new SpannableString(s2);
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(ss);
            }


            if (speed >= 0) {
                ssb.append("\n");

                ss = new SpannableString(getString(R.string.status_speed));
                ssb.append(ss);

                ssb.append(": ");

                // Converts metres per second to km/h; for example, 10 m/s becomes "36.0".
                s2 = String.format(Locale.US, "%.1f", 3.6f * speed);

                if (s2 != null)
                    s2 += getString(R.string.st_kmh);

                ss = new SpannableString(s2);
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(ss);
            }

            if (altitude > -999999.0) {
                ssb.append("\n");

                ss = new SpannableString(getString(R.string.status_alt));
                ssb.append(ss);

                ssb.append(": ");

                s2 = String.format(Locale.US, "%.0f", altitude);
                if (s2 != null) s2 += getString(R.string.st_M);
                ss = new SpannableString(s2);
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(ss);
            }

            if (bearing > -999f) {
                ssb.append("\n");

                ss = new SpannableString(getString(R.string.status_angle));
                ssb.append(ss);

                ssb.append(": ");

                s2 = String.format(Locale.US, "%.0f\u00B0", bearing);
                ss = new SpannableString(s2);
                ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ssb.append(ss);
            }

            if (provider != null && provider.length() > 0) {
                ssb.append("\n");

                ss = new SpannableString(getString(R.string.status_provider));
                ssb.append(ss);

                ssb.append(": ");

                ssb.append(provider);
            }

            // A summary is logged on every redraw while in either fix state.
            AppLogger.logDaily(String.format(Locale.US, "Location (%.5f, %.5f) s=%.1f, acc=%.1f, ns=%d", latitude, longitude, speed, accuracy, satelliteCount));

        }

        if (fixState == FIX_ACQUIRING) {
            AppLogger.logDaily("Find GPS...");
        }

        // With no fix, the text is just the red status label.
        if (fixState == NO_FIX) {
            int statusColor = Color.RED;

            String s2 = getString(R.string.ststatuslabel0);

            SpannableString ss = new SpannableString(s2);
            ss.setSpan(new ForegroundColorSpan(statusColor), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss);
            AppLogger.logDaily(" ");
        }

        // The text is set only if the layout supplied the view.
        if (statusView != null)
            statusView.setText(ssb);
    }


    /**
     * Sets up the layout, the action bar icon with an up button, and the view references, then
     * reads the preference that can start in criteria mode. Failures in the action bar or the
     * preference read are ignored, which leaves the defaults in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpslayout);
        setTitle(getString(R.string.gpstitle));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                getActionBar().setIcon(R.drawable.gps);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e2) {
            }
        }

        statusView = (TextView) findViewById(R.id.tw);
        indicatorLayout = (LinearLayout) findViewById(R.id.GPSIndicator);

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A value of 1 makes the first request use criteria. Network fixes can still raise the
            // mode up to 5.
            if (prefs.getInt("settings_GpsHuawei", 0) == 1) gpsMode = 1;
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item1:
                // The help item opens a web page in an external viewer.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://faq.example/astrelkafaq.htm#brokengps")));
                return true;

            // The action bar up button behaves like Back.
            case android.R.id.home:
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Updates are stopped before the superclass pause, so nothing keeps listening in the
        // background.
        stopLocationUpdates();
        AppLogger.logDaily("STOP");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDaily("START");
        startLocationUpdates();
    }
}
