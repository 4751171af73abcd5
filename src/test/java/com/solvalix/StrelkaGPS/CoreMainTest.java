/*
 * Exercises MainActivity and the smaller screens around it: the menu, the Start button, the GPS
 * panel, the lock screen, the about screen and the starter countdown. panelController creates a
 * GPSService with a new AlertManager, registers its binder for bindService and sets the static
 * running and gpsStatus flags, so MainActivity opens on its GPS panel. broadcastAlert then sends
 * an alert over LocalBroadcastManager as the panel receives it. Since GPSService keeps running,
 * gpsStatus, cityMode and skipPointId in static fields, setUp and tearDown put them back.
 * allowStart is shared with the other test classes.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The main screen, the Start button, the GPS panel and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class CoreMainTest {
    Application app;
    GPSService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // running is static; it is cleared so each test begins with the service seen as stopped.
        GPSService.running = false;
    }

    @After
    public void tearDown() {
        // Only tests using panelController set service, and only their controller needs
        // destroying.
        if (service != null) service.controller.destroy();
        GPSService.running = false;
        GPSService.gpsStatus = 0;
        GPSService.cityMode = -99;
        GPSService.skipPointId = -1;
    }

    @Test
    public void mainScreenShowsVersionUnregisteredAndEmptyDatabase() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String info = ((TextView) a.findViewById(R.id.mrInfo1)).getText().toString();
        // Without a licence the info text holds the unregistered label, the version label followed
        // by a space, and the empty-database text.
        assertTrue(info, info.contains(a.getString(R.string.stUnReg)));
        assertTrue(info, info.contains(a.getString(R.string.st_Version) + " "));
        assertTrue(info, info.contains(a.getString(R.string.db_Empty)));
        // The empty database also brings up the load prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt message is the load-database string plus a newline.
        assertEquals(a.getString(R.string.info_NeedLoadDB) + "\n", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void startButtonStartsGpsServiceAndClosesTheMenu() {
        allowStart();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.buttonStart).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
        // A short click starts the normal run, with no testMode extra.
        assertFalse(started.hasExtra("testMode"));
        // The menu finishes once the service is started.
        assertTrue(a.isFinishing());
    }

    @Test
    public void longPressOnStartRunsTestMode() {
        allowStart();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.buttonStart).performLongClick();
        // A long click starts the service with testMode 1, the demo run checked in CoreGpsTest.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("testMode", 0));
    }

    @Test
    public void startWithoutPermissionsStartsNothing() {
        // allowStart is not called, so the permissions are missing and the click must start
        // nothing and keep the menu open.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.buttonStart).performClick();
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertFalse(a.isFinishing());
    }

    @Test
    public void suppressedSectionShowsThe927Icon() {
        MainActivity a = openPanel();
        // A type-227 point wrapped as a MovingPoint; marking it suppressed must switch the panel
        // icon to r927.
        MovingPoint section = new MovingPoint(new TrackedPoint(1L, 37.6, 55.7, 227, 60, 5, 90, "", 0, 0, 0, 0, 0, 60));
        section.suppressed = true;
        broadcastAlert(section);
        android.widget.ImageView icon = (android.widget.ImageView) a.findViewById(R.id.alertradar);
        assertEquals(R.drawable.r927, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    MainActivity openPanel() {
        return panelController().get();
    }

    ActivityController<MainActivity> panelController() {
        // onCreate runs, but no start command is sent.
        service = Robolectric.buildService(GPSService.class).create().get();
        // The controller is replaced by one built here, so tests can set currentAlert on it.
        service.controller = new AlertManager(service, (byte) 0, (byte) 0);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.onBind(null));
        // running true and gpsStatus 2 make MainActivity open on the GPS panel rather than the
        // menu.
        GPSService.running = true;
        GPSService.gpsStatus = 2;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers the bound connection so the panel is filled in.
        ShadowLooper.idleMainLooper();
        return c;
    }

    void broadcastAlert(TrackedPoint point) {
        ArrayList<TrackedPoint> alerts = new ArrayList<>();
        alerts.add(point);
        // Action "1", cmd 1 and an AlertInfo under "d" inside a bundle make up the message the
        // panel reads.
        Intent message = new Intent("1");
        message.putExtra("cmd", 1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("d", new AlertInfo(alerts, 72));
        message.putExtra("d", bundle);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(message);
        // LocalBroadcastManager delivers on the main looper, so idling runs the receiver.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void panelButtonsIgnoreSwitchRayModeToggleSoundAddAPointAndStop() {
        MainActivity a = openPanel();
        TrackedPoint camera = new TrackedPoint(5L, 37.6, 55.7, 101, 60, 5, 90, "", 0, 0, 0, 0, 0, 60);
        service.controller.currentAlert = camera;
        // Tapping the radar icon skips the current alert: its id 5 goes into skipPointId.
        a.findViewById(R.id.alertradar).performClick();
        assertEquals(5L, GPSService.skipPointId);
        GPSService.cityMode = 1; // as an unregistered start leaves it
        a.findViewById(R.id.iwray).performClick();
        // The ray button moves cityMode from 1 to 2.
        assertEquals(2, GPSService.cityMode);
        boolean sound = AlertManager.enabled;
        a.findViewById(R.id.iwaudio).performClick();
        // The sound button flips the static AlertManager.enabled, whatever it started as.
        assertEquals(!sound, AlertManager.enabled);
        a.findViewById(R.id.iwaddup).performClick();
        assertEquals(FastAddCamActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.stopButton).performClick();
        // Stop stops the service and the screen falls back to the menu with its Start button.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(a.findViewById(R.id.buttonStart));
    }

    @Test
    public void returningAfterTheServiceStoppedShowsTheMenu() {
        ActivityController<MainActivity> c = panelController();
        // Pause and stop, then clear running as if the service ended meanwhile; on return the menu
        // must show.
        c.pause().stop();
        GPSService.running = false; // stopped while the screen was away
        c.start().resume();
        assertNotNull(c.get().findViewById(R.id.buttonStart));
    }

    @Test
    public void lockScreenOpensAndBackClosesIt() {
        ActivityController<LockScreenActivity> c = Robolectric.buildActivity(LockScreenActivity.class).setup();
        LockScreenActivity a = c.get();
        // isShowing is static and follows the activity's lifetime: true while open, false after
        // destroy.
        assertTrue(LockScreenActivity.isShowing);
        assertEquals(a.getString(R.string.fa_StopDialogLockStop),
                ((TextView) a.findViewById(R.id.stopButton)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertFalse(LockScreenActivity.isShowing);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The about screen's content has a TextView as its first child.
        TextView text = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(text);
        assertTrue(text.getText().toString().startsWith(a.getString(R.string.app_name) + "\n" + a.getString(R.string.st_Version)));
    }

    @Test
    public void starterCountsDownThenStartsGpsService() {
        ActivityController<StarterActivity> c = Robolectric.buildActivity(StarterActivity.class).setup();
        c.recreate(); // turned during the countdown: only the new screen starts the service
        // Three simulated seconds cover the countdown; exactly one start follows, and the next
        // query returns null.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(c.get().isFinishing());
    }

    static void allowStart() {
        // Grants what the Start button needs: fine location, phone state and storage permissions,
        // plus drawing over other apps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }
}
