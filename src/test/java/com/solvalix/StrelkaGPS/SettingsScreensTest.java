/*
 * Drives the settings activities under Robolectric the way a user would. Each test builds an
 * activity, clicks its views and answers the dialogs that appear. It then checks what was written
 * to the default shared preferences, or which activity was started. A click often posts its work
 * to the main looper, so the helpers idle the looper before reading the newest dialog and again
 * after pressing a button. Drag gestures are fed as synthetic touch events through touch.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screens, driven as a user does: open, tap, choose, apply. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Reads the application's default preference store, the same one the screens write to, so
     * every assertion sees the values a click has committed.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Idling first lets a dialog that was shown from a posted runnable exist before it is read.
     * The cast requires the newest dialog to be an android.app.AlertDialog, and the result is null
     * if no dialog was ever shown.
     */
    static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * which is one of the DialogInterface button constants. getButton gives null for a button the
     * dialog lacks, so performClick would then throw. The idle afterwards lets listeners posted by
     * the click, such as preference commits or activity starts, run before the caller asserts.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hubRowsOpenTheirScreens() {
        Activity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The rows and screens arrays are parallel: row i must launch screen i, so both arrays
        // change together. getNextStartedActivity removes the intent it returns, so each click is
        // checked only against its own intent.
        int[] rows = {R.id.settingAudioMode, R.id.settingScreenMode, R.id.settingCityMode, R.id.settingOther,
                R.id.settingAuto, R.id.settingVoices};
        Class<?>[] screens = {AudioActivity.class, ScreenModeActivity.class, ProfilesActivity.class, OtherActivity.class,
                AutomateActivity.class, VoicePacketActivity.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void hubDefaultsResetKeepsLocalKeys() {
        // Seeds one key the reset must drop and one, "rc", it must keep, so the test tells a
        // selective reset apart from clearing the whole store.
        prefs().edit().putInt("settings_RayMode", 2).putInt("rc", 7).commit();
        Activity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        hub.findViewById(R.id.settingDefault).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().contains("settings_RayMode"));
        assertEquals(7, prefs().getInt("rc", 0));
    }

    @Test
    public void hubLicensedRowsShowProDialogWhoseBuyOpensShop() {
        Activity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The widget and save-all rows are checked through the shadow's message. Load-all, below,
        // reads the message view of the shown dialog, and its positive button is expected to open
        // the shop.
        for (int row : new int[]{R.id.settingWidget, R.id.settingSaveAll}) {
            hub.findViewById(row).performClick();
            assertEquals(hub.getString(R.string.onlyInPRO), shadowOf(latestDialog()).getMessage().toString());
        }
        hub.findViewById(R.id.settingLoadAll).performClick();
        AlertDialog pro = latestDialog();
        assertEquals(hub.getString(R.string.onlyInPRO),
                ((TextView) pro.findViewById(android.R.id.message)).getText().toString());
        press(pro, DialogInterface.BUTTON_POSITIVE);
        Intent shop = shadowOf(hub).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());

        // The shop is built from the very intent the hub started, so any extras it carries reach
        // the screen. Pressing buy is expected to leave the status at the unpaid text.
        ShopActivity screen = Robolectric.buildActivity(ShopActivity.class, shop).setup().get();
        screen.buyButton.performClick();
        assertEquals(screen.getString(R.string.shop_Unpaid), screen.statusText.getText().toString());
    }

    @Test
    public void audioChannelChoiceIsStored() {
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        audio.findViewById(R.id.audioChannel).performClick();
        AlertDialog dialog = latestDialog();
        ListView list = dialog.getListView();
        // Item 3 is both the int expected in the preferences and the index into the
        // settings_audioChannel array, whose text the row summary must then contain.
        shadowOf(list).performItemClick(3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs().getInt("settings_audioChannel", -1));
        String alarm = audio.getResources().getStringArray(R.array.settings_audioChannel)[3];
        TextView descr = audio.findViewById(R.id.audioChannel).findViewById(R.id.mitemsummary);
        assertTrue(descr.getText().toString().contains(alarm));
        // The other four dialogs store their keys on OK.
        int[] rows = {R.id.audioVolume, R.id.audioVolumeO, R.id.audioDuke, R.id.audioOther};
        String[] keys = {"settings_audioMaxVolumeLevel", "settings_otnVolume", "settings_audioTakeFocus", "settings_audioDelay"};
        // Only the presence of each key is checked, not its value, because OK stores whatever
        // value the dialog opened on.
        for (int i = 0; i < rows.length; i++) {
            audio.findViewById(rows[i]).performClick();
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(keys[i], prefs().contains(keys[i]));
        }
    }

    @Test
    public void screenModeStoresItsOptionsAndGatedColoursShowPro() {
        ScreenModeActivity screen = Robolectric.buildActivity(ScreenModeActivity.class).setup().get();
        // One click on the turn-screen box is expected to store 0. The background box's expected
        // value is instead read from its checked state after the click, so that assertion holds
        // whichever way the box started.
        screen.findViewById(R.id.cbTurnScreen).performClick();
        assertEquals(0, prefs().getInt("settings_ScreenTurnOn", -1));
        screen.findViewById(R.id.cbFon).performClick();
        assertEquals(((android.widget.CheckBox) screen.findViewById(R.id.cbFon)).isChecked() ? 1 : 0, prefs().getInt("settings_HideStart", -1));
        SeekBar size = screen.findViewById(R.id.sbSize);
        size.setProgress(120);
        // setProgress alone saves nothing. The size is written only when tracking stops, so the
        // listener's onStopTrackingTouch is called by hand to trigger the commit.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(120, prefs().getInt("settings_FastAddBtnSize", -1));
        screen.findViewById(R.id.twBgColor).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.twSpeedColor).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The pickers open on the defaults, so OK stores those.
        assertEquals("#D0303030", prefs().getString("fbBgColor", null));
        assertEquals("#FFFFFFFF", prefs().getString("fbSpeedColor", null));

        // The third window-type button is expected to start the designer for a result, with
        // request code 3 matching the button's number.
        screen.findViewById(R.id.wintypebutton3).performClick();
        ShadowActivity.IntentForResult win = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(3, win.requestCode);
        assertEquals(WinTypeActivity.class.getName(), win.intent.getComponent().getClassName());

        // The main colours row is gated: instead of an editor it shows a dialog whose positive
        // button carries the buy-PRO text.
        screen.findViewById(R.id.screenModeColorsMain).performClick();
        AlertDialog pro = latestDialog();
        assertEquals(screen.getString(R.string.buyPRO),
                pro.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void colourPickerSavesTheColourAndRecoloursThePreview() {
        SetMainColorsActivity colours = Robolectric.buildActivity(SetMainColorsActivity.class).setup().get();
        colours.findViewById(R.id.clrBG).performClick();
        AlertDialog picker = latestDialog();
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The picker opens on the default, so OK stores it in "#AARRGGBB" form.
        assertEquals("#FF111111", prefs().getString("colorMainBG", null));

        colours.findViewById(R.id.themes).performClick();
        // Theme item 0 stores "#FDFDFD" without an alpha part. The preview is nonetheless expected
        // to turn opaque, with a 0xFFFDFDFD background and 0xFF070707 title text.
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("#FDFDFD", prefs().getString("colorMainBG", null));
        assertEquals(0xFFFDFDFD, ((ColorDrawable) colours.findViewById(R.id.example1).getBackground()).getColor());
        assertEquals(0xFF070707, ((TextView) colours.findViewById(R.id.ex1Title)).getCurrentTextColor());
    }

    @Test
    public void winTypeDesignerShowsTestAlertsMovesAndResizesTheWindow() {
        // The wintype extra 2 is the same number that appears in the keys checked at the end,
        // win2FC and win2S. visible() attaches the views so that getLeft and getTop return
        // laid-out positions for the touches.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WinTypeActivity.class).putExtra("wintype", 2);
        WinTypeActivity designer = Robolectric.buildActivity(WinTypeActivity.class, intent).setup().visible().get();
        View area = designer.findViewById(R.id.windesigner);
        FrameLayout frame = designer.findViewById(R.id.winframe);
        // Lets posted layout and setup finish before the starting size is read, so before reflects
        // the size actually shown.
        ShadowLooper.idleMainLooper();
        int before = designer.winView.getSize();
        // The preview window holds the test alerts.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        frame.findViewsWithText(found, designer.getString(R.string.rs192), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        // Tap the window to select it, which shows the corner handle; then drag the handle: on a fresh
        // install the resize starts from the size shown.
        touch(area, MotionEvent.ACTION_DOWN, frame.getLeft() + 5, frame.getTop() + 5);
        touch(area, MotionEvent.ACTION_UP, frame.getLeft() + 5, frame.getTop() + 5);
        ShadowLooper.idleMainLooper();
        View handle = designer.findViewById(R.id.rbframe);
        // The handle's centre is taken from its bounds so that the DOWN lands on it. A 40-pixel
        // drag to the left must shrink the size by exactly 40, for example from 200 to 160.
        float hx = (handle.getLeft() + handle.getRight()) / 2f, hy = (handle.getTop() + handle.getBottom()) / 2f;
        touch(area, MotionEvent.ACTION_DOWN, hx, hy);
        touch(area, MotionEvent.ACTION_MOVE, hx - 40, hy);
        touch(area, MotionEvent.ACTION_UP, hx - 40, hy);
        assertEquals(before - 40, designer.winView.getSize());
        // Dragging the window itself moves it.
        int top = ((android.widget.RelativeLayout.LayoutParams) frame.getLayoutParams()).topMargin;
        // Touches 5 pixels inside the frame's top-left corner so they hit the window and not the
        // handle. The 30-pixel downward drag must raise topMargin by the same 30.
        touch(area, MotionEvent.ACTION_DOWN, frame.getLeft() + 5, frame.getTop() + 5);
        touch(area, MotionEvent.ACTION_MOVE, frame.getLeft() + 5, frame.getTop() + 35);
        touch(area, MotionEvent.ACTION_UP, frame.getLeft() + 5, frame.getTop() + 35);
        assertEquals(top + 30, ((android.widget.RelativeLayout.LayoutParams) frame.getLayoutParams()).topMargin);
        // The fill colour from the menu is saved; unregistered, the new size (saved on release) is not.
        shadowOf(designer).clickMenuItem(10);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("#AF828282", prefs().getString("win2FC", null));
        assertFalse(prefs().contains("win2S"));
    }

    /**
     * Builds a single-pointer event with its down time and event time both set to now and meta
     * state 0. recycle returns the event to the pool, so it must not be touched after dispatch.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void fileDialogReturnsTheChosenPath() throws Exception {
        // The directory sits in Robolectric's external storage. The chooser is given the ".dat"
        // extension list in "ext" and 1 for SELECTION_MODE, with which a single tap is expected to
        // return a path.
        File dir = new File(Environment.getExternalStorageDirectory(), "strelka");
        dir.mkdirs();
        File dat = new File(dir, "settings.dat");
        dat.createNewFile();
        new File(dir, "notes.txt").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class)
                .putExtra("ext", new String[]{".dat"}).putExtra("SELECTION_MODE", 1);
        FileDialog chooser = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
        ListView list = chooser.getListView();
        // "..", then the one .dat file; the .txt file is not listed.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the .dat file, because position 0 is the parent entry. The tap must finish
        // the chooser with RESULT_OK and the file's path in RESULT_PATH.
        shadowOf(list).performItemClick(1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(dat.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void profilesRadioSwitchesRayMode() {
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        // Radio 2 must store ray mode 2 and also reveal the cb10 box.
        profiles.findViewById(R.id.radio2).performClick();
        assertEquals(2, prefs().getInt("settings_RayMode", -1));
        assertEquals(View.VISIBLE, profiles.findViewById(R.id.cb10).getVisibility());
        // Unregistered, the voice box cannot be switched on and shows the PRO dialog.
        profiles.findViewById(R.id.cbSayRayMode).performClick();
        assertNotNull(latestDialog());
        // The refused tick still leaves 0 stored under the key, rather than the key being absent,
        // which the -1 fallback would reveal.
        assertEquals(0, prefs().getInt("settings_SayRayMode", -1));
    }

    @Test
    public void cameraSelectionWithEveryTypeTickedReportsAll() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] got = new String[2];
        // The listener copies onEvent's two arguments into got. With every type ticked, the
        // expected report is an empty id string together with the st_All title.
        ColorPickerDialog.showCameraSelection(host, null, false, new Listener() {
            public void onChanged() { }
            public void onEvent(String ids, String titles) { got[0] = ids; got[1] = titles; }
        });
        // The dialog is read as a plain Dialog and without idling the looper, so
        // showCameraSelection must show it synchronously.
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.SelectAll).performClick();
        dialog.findViewById(R.id.button1).performClick();
        assertEquals("", got[0]);
        assertEquals(host.getString(R.string.st_All), got[1]);
    }

    @Test
    public void profileKeepsTypedValuesAcrossRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("mode", 1);
        org.robolectric.android.controller.ActivityController<ProfileActivity> c =
                Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        // Mode 1 selects firstDefaults[1] as the initial text. recreate destroys and rebuilds the
        // activity, so "42" can only survive through saved instance state, and after saving, a new
        // AlertProfile for mode 1 must read back 42.
        assertEquals(String.valueOf(AlertProfile.firstDefaults[1]), c.get().firstValueEdit.getText().toString());
        c.get().firstValueEdit.setText("42");
        c.recreate();
        assertEquals("42", c.get().firstValueEdit.getText().toString());
        c.get().saveButton.performClick();
        assertEquals(42, new AlertProfile(c.get(), true, false, 1).firstValue);
    }

    @Test
    public void fastButtonsGridTakesTheChosenColumnCount() {
        FastAddSettings editor = Robolectric.buildActivity(FastAddSettings.class).setup().get();
        ((android.view.ViewGroup) editor.gridHolder.getParent()).getChildAt(0).performClick();
        shadowOf(latestDialog().getListView()).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(4, prefs().getInt("fb_numcols", 0));
        android.widget.TableRow firstRow = (android.widget.TableRow) editor.grid.getTable().getChildAt(0);
        assertEquals(4, firstRow.getChildCount());
    }
}
