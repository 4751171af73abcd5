/*
 * Drives the autostart receiver, the Widget22 home-screen widget with its WidgetService and
 * WidgetActivity, the automation screen, the offline voice-packet list and the GPS,
 * radar-detector, doze, beeper and CIView screens the way the system or a user reaches them. Each
 * test builds its components with Robolectric, calls the receivers and services directly, and
 * checks what they write to the default SharedPreferences, what they draw, or which activities and
 * services they start. Waits go through DbLoadTest.waitFor where the work finishes off the calling
 * thread. The widget tests share addWidget, which installs the provider and returns the new
 * widget's id.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalix.d.BeeperActivity;
import com.solvalix.d.OtherDozeActivity;
import com.solvalix.d.OtherGPSActivity;
import com.solvalix.strelkaobj.CIView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Autostart receiver, home-screen widgets, voice packets and the device screens, run as the system
 * and the user reach them. Every run is unregistered, so the licence-gated paths stay locked.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoWidgetsTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void extCommandsStaysBehindItsKeyCheck() {
        // Every autostart option is switched on, so only the key check can keep the receiver below
        // from starting or stopping anything.
        prefs.edit().putInt("autostartReboot", 1).putInt("autostartNet", 1).putInt("autostartNetAll", 1)
                .putInt("autostartPower", 1).putInt("autostartOnlyAC", 1).putInt("autostartScreen", 1).putInt("autostartGPS", 1).commit();
        // ExtCommands' own actions, the system broadcasts the autostart options react to, and
        // "db_AutoLoad".
        for (String action : new String[]{ExtCommands.actionStartService, ExtCommands.actionStopService,
                ExtCommands.actionLoadDb, Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE",
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_USER_PRESENT, Intent.ACTION_DOCK_EVENT,
                BluetoothAdapter.ACTION_STATE_CHANGED, LocationManager.PROVIDERS_CHANGED_ACTION, "db_AutoLoad"}) {
            // A new receiver for each broadcast, as the system creates one per delivery.
            new ExtCommands().onReceive(app, new Intent(action));
        }
        // Idles 25 s of looper time so that any start the receiver delayed would have been posted
        // before the checks.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    /** A Widget22 put on the home screen; returns its id. */
    int addWidget(ShadowAppWidgetManager shadow) {
        // The provider must be installed before createWidget can bind a widget to Widget22;
        // createWidget then inflates R.layout.w1 for it.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, Widget22.class);
        shadow.addInstalledProvider(info);
        return shadow.createWidget(Widget22.class, R.layout.w1);
    }

    @Test
    public void widgetShowsStateAndSpeed() {
        ShadowAppWidgetManager shadow = shadowOf(AppWidgetManager.getInstance(app));
        int id = addWidget(shadow);

        // onHandleWork is called straight on a created service, so each update is applied at once
        // and can be read right after it.
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
        // Status 2 with a speed of 60 must show "60" in tSpeed.
        service.onHandleWork(new Intent().putExtra("gpsstatus", 2).putExtra("gpsspeed", 60));
        TextView speed = shadow.getViewFor(id).findViewById(R.id.tSpeed);
        assertEquals("60", speed.getText().toString());
        assertEquals(View.VISIBLE, speed.getVisibility());

        // the next work item carries no speed: the stale 60 is not shown again
        service.onHandleWork(new Intent().putExtra("gpsstatus", 1));
        View view = shadow.getViewFor(id);
        assertEquals(View.GONE, view.findViewById(R.id.tSpeed).getVisibility());
        // With status 1 the footer carries the widget_gpsstatus1 text.
        assertEquals(app.getString(R.string.widget_gpsstatus1),
                ((TextView) view.findViewById(R.id.footer)).getText().toString());
    }

    @Test
    public void widgetTapTogglesTrackingAndDoubleTapOpensTheApp() throws Exception {
        // A static flag the test sets for the taps below and clears again at its end.
        MainActivity.resumed = true;
        new Widget22().onReceive(app, new Intent(WidgetService.clickAction));
        // The start happens after the tap returns, so the test waits until a started service is
        // queued; a single tap starts GPSService.
        DbLoadTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        new Widget22().onReceive(app, new Intent(WidgetService.clickAction));
        // Two taps in quick succession: they must open MainActivity without the "start8" extra and
        // start no service.
        new Widget22().onReceive(app, new Intent(WidgetService.clickAction));
        DbLoadTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("start8"));
        assertNull(shadowOf(app).getNextStartedService());
        MainActivity.resumed = false;
    }

    @Test
    public void widgetActivityOptionsChangeTheWidget() {
        // Widget id 7 comes in through the intent; the result intent must hand the same id back.
        Intent intent = new Intent(app, WidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, intent).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.cb3)).isChecked()); // transparent by default, as the service reads it
        // Ticking cb0 stores widget_ShowSpeed = 1, and the screen sets RESULT_OK with the id as
        // the configuration result.
        activity.findViewById(R.id.cb0).performClick();
        assertEquals(1, prefs.getInt("widget_ShowSpeed", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Unticking "transparent" gives the widget its solid frame on the next refresh.
        ShadowAppWidgetManager shadow = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is added only now, so the refresh below has a widget to draw the changed
        // options on.
        int id = addWidget(shadow);
        activity.findViewById(R.id.cb3).performClick();
        // A newly created service for each refresh, so it reads the options as they are stored at
        // that moment.
        Robolectric.buildService(WidgetService.class).create().get().onHandleWork(new Intent().putExtra("gpsstatus", 1));
        // wabtn becoming visible is the solid frame the transparent option hides.
        assertEquals(View.VISIBLE, shadow.getViewFor(id).findViewById(R.id.wabtn).getVisibility());
        // Unticking the caption hides the footer; the speed takes the colour chosen in the picker.
        activity.findViewById(R.id.cbc).performClick();
        activity.findViewById(R.id.twSpeedColor).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPickerView) shadowOf(picker).getView()).setColor(Color.RED);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robolectric.buildService(WidgetService.class).create().get().onHandleWork(
                new Intent().putExtra("gpsstatus", 2).putExtra("gpsspeed", 60));
        assertEquals(View.GONE, shadow.getViewFor(id).findViewById(R.id.footer).getVisibility());
        assertEquals(Color.RED, ((TextView) shadow.getViewFor(id).findViewById(R.id.tSpeed)).getCurrentTextColor());
    }

    @Test
    public void automateGatesOptionsButStoresNetworkChoice() throws Exception {
        AutomateActivity activity = Robolectric.buildActivity(AutomateActivity.class).setup().get();
        CheckBox cradle = activity.findViewById(R.id.cbCradle);
        // The cradle option is gated: the click leaves it unticked, shows a dialog and stores
        // nothing.
        cradle.performClick();
        assertFalse(cradle.isChecked());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.contains("autostartCradle"));

        ((RadioButton) activity.findViewById(R.id.radio11)).performClick();
        // The defaults passed to getInt (0 and 1) are the opposite of the expected values, so both
        // assertions prove the values were written, not read back as defaults.
        assertEquals(1, prefs.getInt("autostartNetWifi", 0));
        assertEquals(0, prefs.getInt("autostartNetMob", 1));

        // the app list that finishes loading after Back opens no picker
        Dialog before = ShadowDialog.getLatestDialog();
        // AppListLoadTask is an inner class, so it is built through the activity instance.
        AutomateActivity.AppListLoadTask load = activity.new AppListLoadTask(activity);
        load.execute();
        // Finishing while the list still loads is what Back does.
        activity.finish();
        DbLoadTest.waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void voicePacketsListFromCacheWhenOffline() {
        // A null active network makes the device offline, so the list must come from the cache
        // alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StringBuilder first = new StringBuilder("head");
        // First line of the cache: "head" followed by 80 names f1.wav to f80.wav, each after a
        // ';'.
        for (int i = 1; i <= 80; i++) first.append(";f").append(i).append(".wav");
        // After the first line come two packet lines, so the list must hold 3 rows: "Default" plus
        // the two.
        prefs.edit().putString("voiceCash", first + "\nmale;Male voice;Calm\nfemale;Female voice;Clear\n").commit();
        ActivityController<VoicePacketActivity> screen = Robolectric.buildActivity(VoicePacketActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount()); // "Default" plus the two packets
        // turning the screen before any download keeps the list
        list = screen.recreate().get().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    @Config(shadows = CoreGpsShadow.class)
    public void gpsScreenShowsSatellitesAndTheFix() {
        // Permission is granted before setup so the screen can listen for GPS from its start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSActivity activity = Robolectric.buildActivity(GPSActivity.class).setup().get();
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // three satellites in view, two of them used in the fix
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int k = 1; k <= 3; k++)
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, k, 30f, 30f, 40f, true, true, k < 3, false, 0f, false, 0f);
        ((CoreGpsShadow) shadowOf(lm)).simulateSatellites(sky.build());
        LinearLayout columns = activity.findViewById(R.id.GPSIndicator);
        // One column per satellite in view; the third column is labelled with its svid, "3".
        assertEquals(3, columns.getChildCount());
        assertEquals("3", ((TextView) columns.getChildAt(2).findViewById(R.id.descrX)).getText().toString());
        TextView status = activity.findViewById(R.id.tw);
        assertTrue(status.getText().toString().startsWith(app.getString(R.string.ststatuslabel1)));
        // The status counts only the satellites used in the fix, giving ": 2".
        assertTrue(status.getText().toString().contains(app.getString(R.string.status_sat) + ": 2"));

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(55.75);
        loc.setLongitude(37.62);
        loc.setAccuracy(5f);
        loc.setTime(System.currentTimeMillis());
        // A fix at 55.75, 37.62; the status must then switch to ststatuslabel2 and show both
        // coordinates with five decimals.
        shadowOf(lm).simulateLocation(loc);
        // Idling delivers the simulated fix to the listener before the status is read.
        ShadowLooper.idleMainLooper();
        String text = status.getText().toString();
        assertTrue(text, text.startsWith(app.getString(R.string.ststatuslabel2)) && text.contains("55.75000, 37.62000"));
        assertFalse(text, text.contains("-999"));
    }

    @Test
    public void radarDetectorListsNamedDevicesAndShowsStoredSliders() {
        // Stored slider values; the screen must show 5 and 40 once it is set up.
        prefs.edit().putInt("lrFreq", 5).putInt("lrIntensive", 40).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice lr = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(lr).setName("BC04-B");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        // Two bonded devices, only one with a name; a list of 1 shows the unnamed one is left out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(lr, unnamed)));

        RadarDetectorActivity activity = Robolectric.buildActivity(RadarDetectorActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.paired_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.sbLrFreq)).getProgress());
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.sbLrIntensive)).getProgress());

        View row = list.getAdapter().getView(0, null, list);
        // Picking the row stores that device's MAC as currentBTmac.
        list.performItemClick(row, 0, 0);
        assertEquals("00:11:22:33:44:55", prefs.getString("currentBTmac", ""));
    }

    @Test
    public void radarDetectorAsksOnceToTurnBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        ActivityController<RadarDetectorActivity> c = Robolectric.buildActivity(RadarDetectorActivity.class).setup();
        // With Bluetooth off the screen asks through startActivityForResult with
        // ACTION_REQUEST_ENABLE.
        Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_CANCELED, null); // declined
        // After the request is declined, a pause and resume must not ask a second time.
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
    }

    @Test
    public void dozeScreenStoresBatteryOption() {
        OtherDozeActivity activity = Robolectric.buildActivity(OtherDozeActivity.class).setup().get();
        CheckBox battery = activity.findViewById(R.id.batteryCheckBox);
        // Starts unticked; one click must store settings_Battery = 1.
        assertFalse(battery.isChecked()); // off until chosen, as GPSService reads it
        battery.performClick();
        assertEquals(1, prefs.getInt("settings_Battery", 0));
    }

    @Test
    public void beeperAndGpsOptionScreensStoreTheirChoice() {
        BeeperActivity beeper = Robolectric.buildActivity(BeeperActivity.class).setup().get();
        Button first = beeper.findViewById(R.id.button1);
        first.performClick();
        // button1 opens a choice dialog; item at index 3 is picked and confirmed with OK.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3", prefs.getString("bpr1", ""));
        // The choice is stored as "3" in bpr1 and shown on the button after the
        // beeper_TrackNumberX text.
        assertEquals(app.getString(R.string.beeper_TrackNumberX) + " 3", first.getText().toString());

        OtherGPSActivity gps = Robolectric.buildActivity(OtherGPSActivity.class).setup().get();
        gps.findViewById(R.id.useOnlyGpsCheckBox).performClick();
        assertEquals(1, prefs.getInt("settings_UseOnlyGps", 0));
    }

    @Test
    public void ciViewDrawsItsDialAndItsDialogStoresTheStroke() {
        // A plain Activity is enough as a context for the view and as a host for its dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CIView view = new CIView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Measured and laid out at exactly 400 × 400 so the draw below has a real size.
        view.layout(0, 0, 400, 400);
        view.setAlert(60);
        view.setSpeed(80);
        // The dial is drawn with an alert at 60 and a speed of 80; the test needs this to finish
        // without throwing.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // its settings dialog stores the pointer stroke on OK
        CIView.showSettingsDialog(activity, view);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.pointerSeek)).setProgress(150);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(150, prefs.getInt(CIView.keyPointerStroke, 0));
    }
}
