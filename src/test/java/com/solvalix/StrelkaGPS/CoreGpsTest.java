/*
 * Runs GPSService end to end under Robolectric, with CoreGpsShadow installed on LocationManager so
 * satellite status reaches the service. start builds and starts the service from an intent and
 * keeps its controller in the service field for tearDown. fix feeds one GPS location and then
 * advances the main looper one second, so a loop of fixes plays out as one fix per second of
 * simulated time. alerted scans every broadcast the application has sent for the Strelka_Alert
 * action, and openPanel binds a real MainActivity to the running service so the panel's views can
 * be read. Tests cover the foreground notification, the demo run, satellites and speed, a camera
 * on a track, ray-mode broadcasts, low battery and GPX recording.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** GPSService: start, demo run, a camera on the route, ray-mode broadcasts, battery, GPX track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreGpsShadow.class)
public class CoreGpsTest {
    Application app;
    ServiceController<GPSService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // allowStart from CoreMainTest grants location, phone-state and storage permissions and
        // allows overlays.
        CoreMainTest.allowStart();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider that fix reports from.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    ServiceController<GPSService> start(Intent extra) {
        Intent i = new Intent(app, GPSService.class);
        if (extra != null) i.putExtras(extra);
        // create then startCommand runs onCreate and onStartCommand with flags 0 and start id 1;
        // the controller is kept in the service field for later destroy calls.
        return service = Robolectric.buildService(GPSService.class, i).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Some tests stop or destroy the service themselves; the static running flag is checked so
        // it is not destroyed again.
        if (GPSService.running) service.destroy();
    }

    static boolean alerted() {
        // The shadow keeps all broadcasts sent in the test, so once an alert broadcast appears
        // this stays true.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("Strelka_Alert".equals(i.getAction())) return true;
        return false;
    }

    static void fix(LocationManager lm, double lat, double lon, long t) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // 25 m/s is 90 km/h, heading due south at bearing 180, with 5 m accuracy.
        l.setSpeed(25f);
        l.setBearing(180f);
        l.setAccuracy(5f);
        l.setTime(t);
        // Elapsed realtime is stamped from the current clock so the fix is as recent as the looper
        // time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // One second of looper time per fix matches the 1000 ms step callers put between fix
        // times.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void startsInForegroundWithNotification() {
        GPSService s = start(null).get();
        assertTrue(GPSService.running);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        // Straight after start the notification shows the first status label.
        assertEquals(app.getString(R.string.ststatuslabel1), shadowOf(n).getContentText().toString());
    }

    @Test
    public void testModeDemoCameraGivesAlert() {
        Intent e = new Intent();
        e.putExtra("testMode", 1);
        GPSService s = start(e).get();
        // Demo mode needs no fixes: up to 12 simulated seconds are idled, stopping at the first
        // alert broadcast.
        for (int i = 0; i < 12 && !alerted(); i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(alerted());
        assertEquals("15", s.controller.currentAlert.label);
    }

    /** The main screen bound to the running service: its GPS panel. */
    ActivityController<MainActivity> openPanel(GPSService s) {
        // MainActivity's bindService is answered with the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), s.onBind(null));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling delivers the service connection so the panel is filled in before views are read.
        ShadowLooper.idleMainLooper();
        return c;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void panelShowsSpeedAndSatellites() {
        GPSService s = start(null).get();
        MainActivity a = openPanel(s).get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // nine weak satellites in view, two used in the fix, one of them GLONASS
        GnssStatus.Builder sky = new GnssStatus.Builder();
        // Only k == 1 and k == 5 are flagged as used in the fix, which gives the 2 asserted for
        // satsUsed.
        for (int k = 1; k <= 9; k++)
            sky.addSatellite(k == 5 ? GnssStatus.CONSTELLATION_GLONASS : GnssStatus.CONSTELLATION_GPS, k, 20f, 30f, 40f * k,
                    true, true, k == 1 || k == 5, false, 0f, false, 0f);
        ((CoreGpsShadow) shadowOf(lm)).simulateSatellites(sky.build());
        fix(lm, 55.9, 37.85, System.currentTimeMillis());
        assertEquals(2, GPSService.satsUsed);
        // The fix speed of 25 m/s shows as 90 km/h.
        assertEquals("90", text(a, R.id.alertcurspeed));
        ImageView gps = (ImageView) a.findViewById(R.id.iwgps);
        // Nine satellites in view with two used gives the ind3 drawable.
        assertEquals(R.drawable.ind3, shadowOf(gps.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackPassingCameraGivesAlert() {
        // Notifications are turned on so the alert also posts one, checked further down.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("settings_isNotify", 1).commit();
        final int[] played = {0};
        // Sums the bytes written to any AudioTrack, showing the alert played sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
        DBHelper db = DBHelper.getInstance(app);
        // insertUserPoint below takes longitude before latitude: 37.85, then 55.880.
        db.openWriteDatabase();
        // a camera at 55.880/37.85 watching southbound traffic, limit 60
        db.insertUserPoint(-1, UUID.randomUUID().toString(), 37.85, 55.880, "15", 60, 1, 180, "t");
        db.close();
        GPSService s = start(null).get();
        ActivityController<MainActivity> main = openPanel(s);
        MainActivity a = main.get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        // 90 km/h southbound from about 400 m before the camera, 25 m a second
        int k = 0;
        // 0.000225 degrees of latitude is about 25 m, one second at 90 km/h; 55.8836 is 0.0036
        // degrees, about 400 m, north of the camera. At most 12 fixes are sent, stopping at the
        // first alert, and k ends one past the alerting fix.
        for (; k < 12 && !alerted(); k++) fix(lm, 55.8836 - k * 0.000225, 37.85, t + k * 1000L);
        assertTrue(alerted());
        String title = app.getString(R.string.rs15);
        assertEquals(title, text(a, R.id.alertradartitle));
        // The distance text must begin with a non-zero digit.
        assertTrue(text(a, R.id.alertdist), text(a, R.id.alertdist).matches("[1-9][0-9]*.*"));
        assertEquals("60", text(a, R.id.alertspeed));
        assertTrue(played[0] > 0);
        // Collects every posted notification title; one must join the camera title, the 60 limit
        // and the km/h unit.
        String notified = "";
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            notified += shadowOf(n).getContentTitle() + ";";
        assertTrue(notified, notified.contains(title + " 60" + app.getString(R.string.st_kmh) + ";"));
        // leaving the main screen hands the alert to the overlay
        main.pause();
        // After pause the overlay view holds the alert.
        assertNotNull(s.controller.notifier.alertView);
        // Sixteen more fixes: k is at least 1 here, so the last one is at step 16 or later, at
        // least 0.0036 degrees south of the start, at or past the camera's latitude.
        for (int end = k + 16; k < end; k++) fix(lm, 55.8836 - k * 0.000225, 37.85, t + k * 1000L);
        // The run is ended before the statistics table is read.
        service.destroy();
        // Statistics come only with a licence (the key-derived keyByte2 == keyByte5 gate in
        // processLocation): this unregistered run passes the camera and writes none.
        db.openReadDatabase();
        Cursor c = db.rawQuery("SELECT ftype FROM statparent");
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void rayModeBroadcastSetsMode() {
        start(null);
        // MEGA sets rayMode to 2 and HIGHWAY back to 0; each broadcast is idled so the receiver
        // has run before the check.
        app.sendBroadcast(new Intent("com.solvalix.StrelkaGPS.action.RMODE_MEGA"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, GPSService.rayMode);
        app.sendBroadcast(new Intent("com.solvalix.StrelkaGPS.action.RMODE_HIGHWAY"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, GPSService.rayMode);
    }

    @Test
    public void lowBatteryStopsService() {
        // Battery watching is turned on before the service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("settings_Battery", 1).commit();
        GPSService s = start(null).get();
        Intent b = new Intent(Intent.ACTION_BATTERY_CHANGED);
        b.putExtra(BatteryManager.EXTRA_LEVEL, 5);
        b.putExtra(BatteryManager.EXTRA_SCALE, 100);
        b.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sticky, so a receiver registered for ACTION_BATTERY_CHANGED gets it; 5 of 100 while
        // discharging must make the service stop itself.
        app.sendStickyBroadcast(b);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void makeTrackWritesGpx() throws Exception {
        // GPX files go to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("makeTrack", 1).commit();
        ServiceController<GPSService> c = start(null);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long t = System.currentTimeMillis();
        // Four fixes 25 m apart heading south.
        for (int k = 0; k < 4; k++) fix(lm, 55.9 - k * 0.000225, 37.85, t + k * 1000L);
        // The file is read only after destroy, and the check needs the closing gpx tag to be
        // there.
        c.destroy();
        File[] files = StrelkaApplication.getGpxDir().listFiles();
        // One run gives exactly one file.
        assertEquals(1, files.length);
        String gpx = new String(java.nio.file.Files.readAllBytes(files[0].toPath()));
        assertTrue(gpx.contains("<trkpt") && gpx.trim().endsWith("</gpx>"));
    }
}
