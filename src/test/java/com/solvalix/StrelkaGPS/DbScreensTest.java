/*
 * Tests the list screens through Robolectric. Each test starts from a reset database and a local
 * server object, which tearDown stops. The tests drive the screens through their views and read
 * the outcome from shadows: started activities, result intents, toasts and list adapters. The set
 * list loads from the server in the background, so that test polls with DbLoadTest.waitFor. The
 * statistics test saves a pass through DBHelper before it builds the screen that lists it.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The list screens: database sources (unregistered path), settings sets from the server, statistics. */
@RunWith(RobolectricTestRunner.class)
public class DbScreensTest {
    Application app;
    ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DbLoadTest.resetDatabase();
        // A new server is made for each test and stopped in tearDown.
        server = new ServerStandIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dbSourcesScreenUnregisteredAsksForCloudPassword() {
        DBSActivity screen = Robolectric.buildActivity(DBSActivity.class).setup().get();
        // With no account, the empty view shows the no-password message and the password button is
        // visible.
        assertEquals(app.getString(R.string.dbs_ErrorNoPwd), ((TextView) screen.findViewById(R.id.dbsemptytextview)).getText().toString());
        View pwd = screen.findViewById(R.id.dbsPwdBtn);
        assertEquals(View.VISIBLE, pwd.getVisibility());
        pwd.performClick();
        // The next started activity is read from the screen's shadow and must be PwdActivity.
        assertEquals(PwdActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // a server with no sources for the account (or after Clear) gives an empty list, not an error
        screen.showEntries(new ArrayList<>(), "");
        // After an empty list is passed to showEntries, the main list is visible and the empty
        // view is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dbsMain).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.dbsemptyview).getVisibility());

        // Save on the password screen, unregistered, gives the PRO notice.
        PwdActivity pwdScreen = Robolectric.buildActivity(PwdActivity.class).setup().get();
        ((TextView) pwdScreen.findViewById(R.id.eml)).setText("driver@mail.example");
        ((TextView) pwdScreen.findViewById(R.id.pwd)).setText("ABC123");
        // Both fields are filled before OK. Without registration the click gives a toast whose
        // textView2 holds the onlyInPRO text.
        pwdScreen.findViewById(R.id.okbutton).performClick();
        assertEquals(app.getString(R.string.onlyInPRO),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void sourceEditorReturnsTheEnteredSourceOrRefusesAMissingFile() {
        // The editor gets id -1 and an http URL as dburl, and the URL must come back unchanged in
        // the result.
        Intent edit = new Intent().putExtra("id", -1).putExtra("dburl", "http://cams.example/list.txt");
        DBSEditActivity screen = Robolectric.buildActivity(DBSEditActivity.class, edit).setup().get();
        ((TextView) screen.findViewById(R.id.eName)).setText("City cams");
        // Choosing the rNavitel button makes the result carry dbformat 2.
        screen.findViewById(R.id.rNavitel).performClick();
        screen.findViewById(R.id.buttonOK).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("City cams", result.getStringExtra("dbname"));
        assertEquals(2, result.getIntExtra("dbformat", 0));
        assertEquals("http://cams.example/list.txt", result.getStringExtra("dburl"));

        DBSEditActivity bad = Robolectric.buildActivity(DBSEditActivity.class, new Intent().putExtra("id", -1).putExtra("dburl", "missing.txt")).setup().get(); // a file that is not there
        bad.findViewById(R.id.buttonOK).performClick();
        // A dburl naming a file that is not there makes OK cancel instead of returning an entry.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(bad).getResultCode());
    }

    @Test
    public void setListShowsServersPublicSets() throws Exception {
        // One set is added under 0, the same value the screen receives as tp.
        server.addSet(0, "Highway", "long trips", "<strelkasettings title='Highway' descr='long trips'></strelkasettings>");
        SetListActivity screen = Robolectric.buildActivity(SetListActivity.class, new Intent().putExtra("tp", 0)).setup().get();
        ListView list = screen.findViewById(R.id.setlist);
        // The list fills only after the server replies, so the test waits until the adapter exists
        // and holds one item.
        DbLoadTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Highway", ((DbSource) list.getAdapter().getItem(0)).name);
        // The screen's request carried the parameter f with the value slist.
        assertEquals("slist", server.lastParams.get("f"));
    }

    @Test
    public void statisticsListSavedPassAndOpensIt() {
        DBHelper db = DBHelper.getInstance(app);
        db.openWriteDatabase();
        // The pass sits at longitude 37.61 and latitude 55.75, with a uuid and one event holding
        // 72. The detail screen later shows that 72.
        TrackedPoint pass = new TrackedPoint(1L, 37.61, 55.75, 192, 60, 0, 90, "Tverskaya", 0, 0, 0, 0, 0, 0);
        pass.uuid = "pass-1";
        pass.events = new ArrayList<>();
        pass.events.add(new TimedEvent(0, 72, System.currentTimeMillis(), 150));
        db.saveStatistic(pass);
        db.close();

        StatisticActivity screen = Robolectric.buildActivity(StatisticActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.stlist);
        // populateItems makes the ListView build its rows, so getChildAt(0) returns a real row.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // replace(',', '.') keeps the check working whatever decimal separator the locale uses.
        // Latitude and longitude are shown to four places.
        assertEquals("55.7500", ((TextView) row.findViewById(R.id.statitemLat)).getText().toString().replace(',', '.'));
        assertEquals("37.6100", ((TextView) row.findViewById(R.id.statitemLng)).getText().toString().replace(',', '.'));

        // Clicking the row starts StatisticRadarActivity and passes the latitude as a double
        // extra.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatisticRadarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(55.75, open.getDoubleExtra("lat", 0), 0.001);

        // The detail screen is built from that same intent, so it shows the saved pass, and its
        // text contains 72.
        StatisticRadarActivity detail = Robolectric.buildActivity(StatisticRadarActivity.class, open).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.rDetails)).getText().toString().contains("72"));
    }
}
