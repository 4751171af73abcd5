/*
 * Checks DBHelper's record rules against a Robolectric database that DbLoadTest.resetDatabase
 * empties before each test. Each test opens the shared helper through open() and feeds
 * comma-separated records to parseRadarRecord. It then checks the row counts, area queries, the
 * merge of user points, the backup-and-restore sequence used in update mode, and the upgrade of a
 * version 4 file. tearDown closes the helper after each test.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DBHelper's record rules and its table handling. */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {
    Application app;
    DBHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The tests assert exact row counts, so each one must start from an empty database.
        DbLoadTest.resetDatabase();
    }

    @After
    public void tearDown() {
        // The null check covers a test that fails before open() has assigned db.
        if (db != null) db.close();
    }

    /**
     * The helper comes from getInstance and is opened for writing. It is also kept in db so
     * tearDown can close it.
     */
    DBHelper open() {
        db = DBHelper.getInstance(app);
        db.openWriteDatabase();
        return db;
    }

    @Test
    public void csvRecordIsStoredAndFoundInItsArea() {
        open();
        // parseRadarRecord returns 1 when it stores a record and 0 when it refuses one. The second
        // argument is 0 here, 1 in the update test, and 2 for the user record whose id starts with
        // u.
        assertEquals(1, db.parseRadarRecord("1,37.6,55.7,192,60,0,90,Tverskaya", 0, 1, null));
        assertEquals(1, db.countRadars());
        // The bounds are longitude 37.5 to 37.7, then latitude 55.6 to 55.8, around the stored
        // point 37.6, 55.7. The label comes from the fourth field, "192".
        ArrayList<TrackedPoint> found = db.loadRadarsInArea(37.5, 37.7, 55.6, 55.8, null, null);
        assertEquals(1, found.size());
        assertEquals("192", found.get(0).label);
        // A box far away, 30 to 31 by 59 to 60, must return nothing, which shows the area filter
        // is applied.
        assertEquals(0, db.loadRadarsInArea(30, 31, 59, 60, null, null).size());
    }

    @Test
    public void recordsOutOfRangeOrOfUnknownTypeAreRefused() {
        open();
        // Each record differs from the accepted one in a single field, so each 0 comes from the
        // one rule that field breaks.
        assertEquals(0, db.parseRadarRecord("1,37.6,55.7,192,250,0,90,x", 0, 1, null)); // speed over 200
        assertEquals(0, db.parseRadarRecord("1,37.6,55.7,192,60,0,400,x", 0, 1, null)); // bearing
        assertEquals(0, db.parseRadarRecord("1,37.6,55.7,193,60,0,90,x", 0, 1, null));  // type
        assertEquals(0, db.parseRadarRecord("1,37.6,55.7,999,60,0,90,x", 0, 1, null));  // user type in radars
        // None of the refused records may leave a row behind.
        assertEquals(0, db.countRadars());
    }

    @Test
    public void userPointWithDeleteMarkRemovesTheCameraAtItsPlace() {
        open();
        db.parseRadarRecord("1,37.6,55.7,192,60,0,90,x", 0, 1, null);
        // The user record has nine fields, with an extra 5 before the text, and lies about 0.0001
        // degrees from the camera.
        assertEquals(1, db.parseRadarRecord("u1,37.6001,55.7001,192,60,0,90,5,x", 2, 1, null));
        ArrayList<TrackedPoint> found = db.loadRadarsInArea(37.5, 37.7, 55.6, 55.8, null, null);
        // The merge edits the list in place. The camera at the user point's place is removed,
        // which leaves the list empty.
        db.mergeUserPointsInArea(found, 37.5, 37.7, 55.6, 55.8, null);
        assertEquals(0, found.size());
    }

    @Test
    public void updateModeKeepsOtherCamerasAndReplacesType15() {
        open();
        db.parseRadarRecord("1,37.6,55.7,192,60,0,90,a", 0, 1, null);
        db.parseRadarRecord("2,37.61,55.71,15,60,0,90,b", 0, 1, null);
        // The order matters: back up, load type 15 in mode 1, then restore. The first type 15 row
        // is replaced, so the count is 2 and not 3.
        db.backupRadarsExcludingType15();
        assertEquals(1, db.parseRadarRecord("3,37.62,55.72,15,40,0,90,c", 1, 1, null));
        db.restoreRadarsFromTemp();
        assertEquals(2, db.countRadars());
        // A normal insert after the restore must still succeed, which brings the count to 3.
        assertEquals(1, db.parseRadarRecord("4,37.63,55.73,192,60,0,90,d", 0, 1, null));
        assertEquals(3, db.countRadars());
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM radars WHERE fid IS NULL"); // the restored table keeps its key
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void upgradeFromVersion4GivesUuidsAndCreatesStatisticTables() {
        // The test builds a version 4 file by hand with the old schema and a user point that has
        // no fupid. Opening the helper afterwards then runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radars.db"), null);
        old.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT,fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT, foptdist INT)");
        old.execSQL("CREATE TABLE upoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT,fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT, fsendstatus INT)");
        old.execSQL("INSERT INTO upoints (fx,fy,ftype) VALUES (37.6,55.7,'192')");
        old.setVersion(4);
        old.close();

        open();
        // The query works only if the upgrade created the statparent table.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM statparent");
        assertNotNull(c);
        c.close();
        c = db.rawQuery("SELECT fupid FROM upoints");
        c.moveToFirst();
        assertEquals(36, c.getString(0).length()); // a UUID was given
        c.close();
    }
}
