/*
 * Runs the database screens and background jobs against ServerStandIn, which records the
 * parameters, user points and password requests it receives. setUp clears the DBHelper singleton
 * and the static running flags of DbsLoadTask and AutoDBTask, then starts the server, which
 * tearDown stops. The work runs on background threads, so waitFor polls a condition while draining
 * the main looper for posted results, and press clicks a button on the latest dialog. Tests check
 * the load, clear and user-point buttons, that a loaded database reaches the main screen and
 * GPSService alerts, password requests, scheduled and foreground auto-loading, and the update
 * download.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The database jobs against the server stand-in: load, clear, user points, password, auto-load, update. */
@RunWith(RobolectricTestRunner.class)
public class DbLoadTest {
    Application app;
    ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetDatabase();
        server = new ServerStandIn(app);
    }

    /** A fresh DBHelper and no load task left running from an earlier test. */
    static void resetDatabase() throws Exception {
        // The singleton is reached by reflection; with it null, the next getInstance builds a
        // helper for this test's application.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static flags outlive a test instance, so they are put back to false.
        DbsLoadTask.running = false;
        AutoDBTask.isRunning = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s, running main-looper work between checks so
        // results posted back, such as onPostExecute, are delivered.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle and check: a condition met on the final round still passes, and a timeout
        // fails with a message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.call());
    }

    static void press(int button) {
        // Clicks the given button on the most recent dialog and runs what the click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int countRadars() {
        DBHelper db = DBHelper.getInstance(app);
        db.openReadDatabase();
        int n = db.countRadars();
        db.close();
        return n;
    }

    @Test
    public void dbScreenLoadsDatabaseFromServerClearsItAndOpensUserPoints() throws Exception {
        ActivityController<DBActivity> controller = Robolectric.buildActivity(DBActivity.class).setup();
        final DBActivity screen = controller.get();
        TextView info = screen.findViewById(R.id.infotext);
        assertEquals(app.getString(R.string.db_Empty), info.getText().toString());
        // unregistered: no database options, the sync button does nothing
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.cmdDB11).getVisibility());
        screen.findViewById(R.id.btn10).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.cmdDB1).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // no account: the load runs without one
        // loadTask is checked for null first because it is set only once the load begins.
        waitFor(() -> screen.loadTask != null && screen.loadTask.getStatus() == AsyncTask.Status.FINISHED);

        // The server saw the getdb call and the database now holds 8 radars.
        assertEquals("getdb", server.lastParams.get("f"));
        assertEquals(8, countRadars());
        // unregistered, the screen is made anew after a load
        info = controller.get().findViewById(R.id.infotext);
        // info now comes from the recreated activity; its text begins with the count of 8 objects.
        assertTrue(info.getText().toString().startsWith(String.format(app.getString(R.string.db_numObjectsInfo), 8)));
        // The main screen counts them too.
        TextView mainInfo = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mrInfo1);
        assertTrue(mainInfo.getText().toString(), mainInfo.getText().toString().contains(String.format(app.getString(R.string.db_numObjectsInfo), "8")));

        controller.get().findViewById(R.id.cmdDB2).performClick();
        // Confirming the clear empties the table and the info text goes back to empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, countRadars());
        assertEquals(app.getString(R.string.db_Empty), info.getText().toString());

        controller.get().findViewById(R.id.cmdDB3).performClick();
        // The user-points button opens UPointsActivity.
        assertEquals(UPointsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = CoreGpsShadow.class)
    public void loadedDatabaseEndsTheMainScreenPromptAndGpsServiceWarnsOfItsCameras() throws Exception {
        final DBActivity screen = Robolectric.buildActivity(DBActivity.class).setup().get();
        screen.findViewById(R.id.cmdDB1).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> screen.loadTask != null && screen.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // reloadPending is false: with radars present the main screen shows no load prompt.
        assertFalse(main.reloadPending); // no database prompt
        assertFalse(((TextView) main.findViewById(R.id.mrInfo1)).getText().toString().contains(app.getString(R.string.db_Empty)));

        // southbound at 90 km/h towards the stand-in's Ligovsky camera (type 15) at 59.9300/30.3350
        CoreMainTest.allowStart();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        long t = System.currentTimeMillis();
        // Starts 0.0036 degrees, about 400 m, north of the camera and moves 25 m south per fix, at
        // most 12 fixes.
        for (int k = 0; k < 12 && !CoreGpsTest.alerted(); k++) CoreGpsTest.fix(lm, 59.9336 - k * 0.000225, 30.3350, t + k * 1000L);
        assertTrue(CoreGpsTest.alerted());
        assertEquals("15", gps.get().controller.currentAlert.label);
        // Destroyed here because this class's tearDown only stops the server.
        gps.destroy();
    }

    @Test
    public void userPointsAreSentToServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DBHelper db = DBHelper.getInstance(app);
        db.openWriteDatabase();
        // One user point, so the screen counts 1.
        db.insertUserPoint(0, UUID.randomUUID().toString(), 37.61, 55.75, "192", 60, 0, 90, "mine");
        db.close();

        final UPointsActivity screen = Robolectric.buildActivity(UPointsActivity.class).setup().get();
        TextView info = screen.findViewById(R.id.infotext);
        assertEquals(String.format(app.getString(R.string.up_Count), 1), info.getText().toString());

        screen.findViewById(R.id.btnLoad).performClick();
        // loadTask is read without a null check, so the click must set it at once.
        waitFor(() -> screen.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("loadup", server.lastParams.get("f"));
        assertEquals(1, server.userPoints.size());
        // After sending, the local count stays at 1 while the server holds the point.
        assertEquals(String.format(app.getString(R.string.up_Count), 1), info.getText().toString());
    }

    @Test
    public void pwdScreenAsksServerForPasswordByEmail() throws Exception {
        final PwdActivity screen = Robolectric.buildActivity(PwdActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.eml)).setText("driver@mail.example");
        screen.findViewById(R.id.sendbutton).performClick();
        // Done only when the server has the request and the load task's running flag has dropped.
        waitFor(() -> !server.passwordRequests.isEmpty() && !DbsLoadTask.running);
        assertEquals("driver@mail.example", server.passwordRequests.get(0));
        // The typed email is also saved under eml.
        assertEquals("driver@mail.example", PreferenceManager.getDefaultSharedPreferences(app).getString("eml", ""));
    }

    @Test
    public void autoLoadSchedulesJob1573AndItsRunLoadsDatabase() throws Exception {
        // Auto-load is turned on and ga given a value before scheduling.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("autostartDBLoad", 1).putString("ga", "driver@mail.example").commit();
        AutoDBJobService.scheduleJob(false);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1573);
        // Job 1573 is pending and needs any network.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        final AutoDBJobService service = Robolectric.buildService(AutoDBJobService.class).create().get();
        // Returning true means the work goes on in the background; the test then waits for the job
        // to be marked finished.
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(8, countRadars());
    }

    @Test
    public void autoLoadServiceLoadsDatabaseInForegroundAndStops() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ga", "driver@mail.example").commit();
        final AutoDBTask service = Robolectric.buildService(AutoDBTask.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        // The service goes to the foreground while it loads, then stops itself when done.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(8, countRadars());
    }

    @Test
    public void updateScreenDownloadsPackageFromServer() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        RandomAccessFile file = new RandomAccessFile(apk, "rw");
        // A file of 5000100 bytes for the server to offer as the update.
        file.setLength(5000100);
        file.close();
        server.setUpdate(apk);

        final NewVersionActivity screen = Robolectric.buildActivity(NewVersionActivity.class, new Intent()).setup().get();
        screen.findViewById(R.id.btnLoad).performClick();
        // downloadTask is cleared when the download ends; the saved file must then match the
        // offered one in length.
        waitFor(() -> screen.downloadTask == null);
        assertEquals(apk.length(), screen.apkFile.length());
    }
}
