/*
 * Tests, through Robolectric, the radar type screens, the quick add grid, the threshold screens,
 * the master, the settings backup and the other-tools screen. Most tests press views, then check
 * the default shared preferences and the activities or services that were started or stopped, read
 * from shadows. Dialogs are reached through SettingsScreensTest.latestDialog and pressed with its
 * press helper. The quick add tests find grid cells through button(), which first runs the main
 * looper for a second. One test runs a GPSService under CoreGpsShadow and binds the app to it, so
 * quick add changes that live service.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solvalix.StrelkaGPS.SettingsScreensTest.latestDialog;
import static com.solvalix.StrelkaGPS.SettingsScreensTest.press;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The radar-type screens, quick add, thresholds, the master, the settings backup and diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class RadarScreensTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // prefs is the default SharedPreferences. The screens write their options there, and the
        // tests read the keys back.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void allRadarsListsTypesAndOpensOne() {
        AllRadarsActivity act = Robolectric.buildActivity(AllRadarsActivity.class).setup().get();
        ListView list = act.findViewById(R.id.rlist);
        assertTrue(list.getAdapter().getCount() > 2);
        // Clicking row 0 starts RadarActivity with that row's alertId as the rtype extra.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((RadarAlert) list.getAdapter().getItem(0)).alertId, next.getStringExtra("rtype"));
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0); // the menu footer opens no type
        // Null means the footer row started nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Each ray-mode tab opens the type for its own mode.
        ((TabHost) act.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tag2");
        list.performItemClick(null, 0, 0);
        // After switching to the tab tagged tag2, the same row starts the type with rmode 2.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("rmode", -1));
        // The master button starts ObjMasterEasyActivity.
        act.findViewById(R.id.cmdMasterEasy).performClick();
        assertEquals(ObjMasterEasyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radarStoresItsOptionsAndTestsUntilFinish() {
        // The type is "15" and the mode 0, so every key below ends with type and mode, as in
        // r15OptDist0.
        Intent in = new Intent(app, RadarActivity.class).putExtra("rtype", "15").putExtra("rmode", 0);
        RadarActivity act = Robolectric.buildActivity(RadarActivity.class, in).setup().get();
        CheckBox optDist = act.findViewById(R.id.cbOptDist);
        optDist.performClick();
        // The stored value is compared with the box's state after the click, as 1 or 0, so the
        // check holds whatever state the box started in.
        assertEquals(optDist.isChecked() ? 1 : 0, prefs.getInt("r15OptDist0", -1));
        act.findViewById(R.id.radarsettingsMS).performClick();
        // Choosing item 6 in the min speed list stores 50 under r15MinSpeed0.
        shadowOf(latestDialog()).clickOnItem(6);
        assertEquals(50, prefs.getInt("r15MinSpeed0", -1));
        // The back option is shown for the fast types only.
        in = new Intent(app, RadarActivity.class).putExtra("rtype", "156").putExtra("rmode", 0);
        // A second screen for type 156 is opened, and checking its back box stores 1 under
        // r156IsBack0.
        Robolectric.buildActivity(RadarActivity.class, in).setup().get().findViewById(R.id.cbIsBack).performClick();
        assertEquals(1, prefs.getInt("r156IsBack0", -1));
        Button test = act.findViewById(R.id.buttonTest);
        // Test starts GPSService with testMode 15, the same number as the type, and the button
        // then reads Stop.
        test.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), service.getComponent().getClassName());
        assertEquals(15, service.getIntExtra("testMode", 0));
        assertEquals(act.getString(R.string.st_Stop), test.getText().toString());
        // The screen handles the Strelka_TestFinish broadcast only after the main looper idles,
        // which turns the button back to Test.
        act.sendBroadcast(new Intent("Strelka_TestFinish"));
        ShadowLooper.idleMainLooper();
        assertEquals(act.getString(R.string.st_Test), test.getText().toString());
    }

    @Test
    public void templateSaveWithoutTypesShowsError() {
        // The rtype "shablon" turns the test button into Save. Saving with no types chosen shows a
        // toast.
        Intent in = new Intent(app, RadarActivity.class).putExtra("rtype", "shablon");
        RadarActivity act = Robolectric.buildActivity(RadarActivity.class, in).setup().get();
        Button save = act.findViewById(R.id.buttonTest);
        assertEquals(act.getString(R.string.st_Save), save.getText().toString());
        save.performClick();
        assertNotNull(ShadowToast.getLatestToast());
    }

    /** The quick screen's grid button for an id; the grid takes taps half a second after opening. */
    static View button(FastAddCamActivity act, String id) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TableLayout grid = act.speedGrid.getTable();
        // The loop walks rows and cells and matches the id against each cell's tag stored under
        // the key R.string.rdpopt_Over. It returns null when no cell matches, so a later
        // performClick then fails.
        for (int r = 0; r < grid.getChildCount(); r++) {
            TableRow row = (TableRow) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (id.equals(row.getChildAt(c).getTag(R.string.rdpopt_Over))) return row.getChildAt(c);
        }
        return null;
    }

    @Test
    public void fastAddTogglesSound() {
        FastAddCamActivity act = Robolectric.buildActivity(FastAddCamActivity.class).setup().get();
        // AlertManager.enabled is static, so the test saves it and puts it back at the end for the
        // tests that run later.
        boolean before = AlertManager.enabled;
        button(act, "4010").performClick();
        assertEquals(!before, AlertManager.enabled);
        // The toggle sends STRELKA_ONOFF_SOUND as the first broadcast and closes the screen.
        assertEquals("STRELKA_ONOFF_SOUND", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(act.isFinishing());
        AlertManager.enabled = before;
    }

    @Test
    @Config(shadows = CoreGpsShadow.class)
    public void fastAddChangesRayModeAndSpeedOfRunningService() {
        CoreMainTest.allowStart();
        // fbt_0 and fbt_1 put 2001 and 777 on the first two grid buttons, and porogSpeedLimit1
        // holds 70.
        prefs.edit().putString("fbt_0", "2001").putString("fbt_1", "777").putInt("porogSpeedLimit1", 70).commit();
        ServiceController<GPSService> sc = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        GPSService s = sc.get();
        // From here on, binding to GPSService returns the running service's binder, so the quick
        // add screen works on s.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), s.onBind(null));
        FastAddCamActivity act = Robolectric.buildActivity(FastAddCamActivity.class).setup().get();
        button(act, "2001").performClick();
        // The 2001 button sets the static GPSService.rayMode to 1.
        assertEquals(1, GPSService.rayMode);
        button(act, "777").performClick();
        // The 777 button gives threshold type 777 in the running service's radarMap the limit of
        // 70 stored above.
        assertEquals(70, ((PorogRayType) s.radarMap.getRadarType("777")).porogSpeedLimit);
        // destroy runs the service's onDestroy at the end of the test.
        sc.destroy();
    }

    @Test
    public void masterAppliesMinSpeedToAllTypesAndProfiles() {
        ObjMasterEasyActivity act = Robolectric.buildActivity(ObjMasterEasyActivity.class).setup().get();
        act.findViewById(R.id.masterSetMinSpeed).performClick();
        AlertDialog d = latestDialog();
        // Item 6 followed by OK writes 50 to r15MinSpeed for profiles 0, 1 and 2.
        shadowOf(d).clickOnItem(6);
        press(d, AlertDialog.BUTTON_POSITIVE);
        for (int p = 0; p < 3; p++) assertEquals(50, prefs.getInt("r15MinSpeed" + p, -1));
        // Reopened, the dialog shows the last pick as checked.
        act.findViewById(R.id.masterSetMinSpeed).performClick();
        // Reopened, the dialog has item 6 checked.
        assertEquals(6, latestDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void fastAddShowsSpeedAndSavesPoint() {
        // The speed extra 57 is shown as 50, the multiple of 10 below it, and one plus press then
        // gives 60.
        Intent in = new Intent(app, FastAddCamActivity.class).putExtra("lat", 55.75).putExtra("lng", 37.61)
                .putExtra("speed", 57).putExtra("dir", 90).putExtra("dirtype", 2);
        FastAddCamActivity act = Robolectric.buildActivity(FastAddCamActivity.class, in).setup().get();
        TextView speed = act.findViewById(R.id.twSpeed);
        assertEquals("50", speed.getText().toString());
        act.findViewById(R.id.incButton).performClick();
        assertEquals("60", speed.getText().toString());
        // dirtype 2 shows the up_dirtype2 text, latitude 55.75 prints as 55.75000, and direction
        // 90 prints as " 90".
        assertTrue(((TextView) act.findViewById(R.id.twDirType)).getText().toString()
                .endsWith(act.getString(R.string.up_dirtype2)));
        assertTrue(((TextView) act.findViewById(R.id.twX)).getText().toString().endsWith("55.75000"));
        assertTrue(((TextView) act.findViewById(R.id.twDir)).getText().toString().endsWith(" 90"));
        // Tapping type 15 saves a user point with ftype "15" and speed 60, the value after the
        // plus press, and closes the screen.
        button(act, "15").performClick();
        assertTrue(act.isFinishing());
        Cursor c = DBHelper.getInstance(act).getReadableDatabase().rawQuery("SELECT ftype, fspeed FROM upoints", null);
        assertTrue(c.moveToFirst());
        assertEquals("15", c.getString(0));
        assertEquals(60, c.getInt(1));
        c.close();
    }

    @Test
    public void porogStoresLimitModesSoundAndBeeper() {
        // fbidx "3" makes the keys below end in 3, as in porogSpeedLimit3.
        Intent in = new Intent(app, PorogActivity.class).putExtra("fbidx", "3");
        PorogActivity act = Robolectric.buildActivity(PorogActivity.class, in).setup().get();
        act.findViewById(R.id.buttonSpeed).performClick();
        AlertDialog d = latestDialog();
        // One plus press followed by OK stores 95.
        d.findViewById(R.id.btnAlertPlus).performClick();
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(95, prefs.getInt("porogSpeedLimit3", -1));
        // The pcb1 box stores "3", the fbidx value, under settings_porogRayMode1.
        act.findViewById(R.id.pcb1).performClick();
        assertEquals("3", prefs.getString("settings_porogRayMode1", ""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the sound list reads the user folder
        act.findViewById(R.id.button2).performClick();
        // Item 5 followed by OK stores "5" under porogRT3.
        shadowOf(latestDialog()).clickOnItem(5);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("5", prefs.getString("porogRT3", ""));
        act.findViewById(R.id.toggleButton4).performClick(); // the beeper is on by default
        // After that click, porogBE3 holds 0.
        assertEquals(0, prefs.getInt("porogBE3", -1));
    }

    @Test
    public void beeperDialogRejectsOutOfRangeAndSavesValid() {
        Intent in = new Intent(app, PorogActivity.class).putExtra("fbidx", "2");
        PorogActivity act = Robolectric.buildActivity(PorogActivity.class, in).setup().get();
        act.findViewById(R.id.button4).performClick();
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.beepFreq)).setText("100");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertEquals(-1, prefs.getInt("porogBF2", -1));
        ((EditText) d.findViewById(R.id.beepFreq)).setText(""); // an empty field saves no defaults
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertEquals(-1, prefs.getInt("porogBF2", -1));
        ((EditText) d.findViewById(R.id.beepFreq)).setText("1000");
        // The neutral button starts a beeper with 1000. OK then saves 1000, closes the dialog and
        // clears act.beeper.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNotNull(act.beeper);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals(1000, prefs.getInt("porogBF2", -1));
        assertEquals(null, act.beeper);
    }

    @Test
    public void saveSettingsSavesAndRestoresLocally() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Before the save, settings_RayMode is 2 and voicePacket is vp1.
        prefs.edit().putInt("settings_RayMode", 2).putString("voicePacket", "vp1").commit();
        SaveSettingsActivity act = Robolectric.buildActivity(SaveSettingsActivity.class).setup().get();
        act.findViewById(R.id.saveSettings).performClick();
        // The save writes one .sdat file into the app's external files folder.
        File[] files = act.getExternalFilesDir(null).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".sdat"));
        // Both values are changed and then the file is loaded. settings_RayMode comes back to 2,
        // but voicePacket stays vp2, so the load does not restore it.
        prefs.edit().putInt("settings_RayMode", 0).putString("voicePacket", "vp2").commit();
        act.findViewById(R.id.loadFromFile).performClick();
        AlertDialog d = latestDialog();
        shadowOf(d).clickOnItem(0);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, prefs.getInt("settings_RayMode", -1));
        assertEquals("vp2", prefs.getString("voicePacket", ""));
    }

    @Test
    public void badBackupFileLeavesSettingsAlone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs.edit().putInt("settings_RayMode", 2).commit();
        SaveSettingsActivity act = Robolectric.buildActivity(SaveSettingsActivity.class).setup().get();
        // Three bytes that are not a backup are written as s_bad.sdat, and loading the first
        // listed file must leave settings_RayMode at 2.
        java.nio.file.Files.write(new File(act.getExternalFilesDir(null), "s_bad.sdat").toPath(), new byte[] {1, 2, 3});
        act.findViewById(R.id.loadFromFile).performClick();
        AlertDialog d = latestDialog();
        shadowOf(d).clickOnItem(0);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, prefs.getInt("settings_RayMode", -1));
    }

    @Test
    public void dropboxRowUnregisteredShowsProDialog() {
        SaveSettingsActivity act = Robolectric.buildActivity(SaveSettingsActivity.class).setup().get();
        // Without registration, the Dropbox row shows a dialog with the onlyInPRO message and
        // starts no activity.
        act.findViewById(R.id.saveToDropbox).performClick();
        assertTrue(latestDialog().isShowing());
        assertEquals(act.getString(R.string.onlyInPRO), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherRowsDoWhatTheirNamesSay() {
        OtherActivity act = Robolectric.buildActivity(OtherActivity.class).setup().get();
        // Test1 and Test2 start GPSService with testMode 1 and 2, and the gps log row sets
        // makeTrack to 1. Stop test and kill all each stop GPSService, and kill all also closes
        // the screen.
        act.findViewById(R.id.otherTest1).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("testMode", 0));
        act.findViewById(R.id.othergpsLog).performClick();
        assertEquals(1, prefs.getInt("makeTrack", 0));
        act.findViewById(R.id.otherTest2).performClick();
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("testMode", 0));
        act.findViewById(R.id.otherStopTest).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        act.findViewById(R.id.otherkillAll).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }
}
