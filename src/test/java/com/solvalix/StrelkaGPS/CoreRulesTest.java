/*
 * Checks RadarAlert, which turns a radar type id and a licence flag into alert slots, each with a
 * range, speed margin, state and custom sound. create is tested for slot counts and ranges,
 * selectAlert for the speed margin and the camera's stored optimal distance, stored preferences
 * for how far they may change a range, toXml and readOption for a round trip of slot settings, and
 * buildView for the on/off row.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Radar types and their alert slots. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    TrackedPoint point(int limit, int optDist) {
        // A type-15 camera with the given limit; optDist goes into the slot read back as the
        // camera's optimal distance when ra.optDist is set.
        return new TrackedPoint(1L, 37.85, 55.88, "15", limit, 1, 180, "", optDist, 0, 0, 0, 0, 0);
    }

    @Test
    public void createBuildsSlotsByIdAndLicence() {
        RadarAlert free = RadarAlert.create(RuntimeEnvironment.getApplication(), false, "15", 1);
        // Without a licence type 15 gets three slots, the first 150 m and the reach 302 m; with
        // one, the third slot reaches 2000 m. Type 16 has two slots, 192b exists with no slots,
        // and 12345 gives null.
        assertEquals(3, free.alerts.length);
        assertEquals(150, free.alerts[0].range);
        assertEquals(302, free.maxDistance);
        RadarAlert pro = RadarAlert.create(RuntimeEnvironment.getApplication(), true, "15", 1);
        assertEquals(2000, pro.alerts[2].range);
        assertEquals(2, RadarAlert.create(RuntimeEnvironment.getApplication(), true, "16", 1).alerts.length);
        assertNull(RadarAlert.create(RuntimeEnvironment.getApplication(), true, "192b", 1).alerts);
        assertNull(RadarAlert.create(RuntimeEnvironment.getApplication(), true, "12345", 1));
    }

    @Test
    public void selectAlertHonoursSpeedMarginAndOptimalDistance() {
        RadarAlert ra = RadarAlert.create(RuntimeEnvironment.getApplication(), false, "15", 1);
        // Margin 0 leaves the limit of 60 alone to decide: 50 gives no slot, 70 gives the first.
        ra.alerts[0].speedMargin = 0;
        assertNull(ra.selectAlert(100, point(60, 0), 50));
        assertSame(ra.alerts[0], ra.selectAlert(100, point(60, 0), 70));
        // the camera's stored optimal distance (TrackedPoint.level) now counts
        ra.optDist = true;
        // With the first argument at 100, a stored distance of 80 gives no slot and 120 gives one.
        assertNull(ra.selectAlert(100, point(60, 80), 70));
        assertNotNull(ra.selectAlert(100, point(60, 120), 70));
    }

    @Test
    public void storedRangeNeverWidensTheUnregisteredBand() {
        // Stored ranges for slots 2 and 0 of type 15.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("r15RG2_1", 2000).putInt("r15RG0_1", 100).commit();
        RadarAlert ra = RadarAlert.create(RuntimeEnvironment.getApplication(), false, "15", 1);
        // The stored 2000 is ignored without a licence, keeping 302, while the narrower 100
        // replaces 150.
        assertEquals(302, ra.alerts[2].range);
        assertEquals(100, ra.alerts[0].range);
    }

    @Test
    public void slotSettingsSurviveXmlRoundTrip() throws Exception {
        RadarAlert a = RadarAlert.create(RuntimeEnvironment.getApplication(), true, "155", 1);
        a.alerts[0].speedMargin = 10;
        a.alerts[0].customSound = "7";
        String xml = a.alerts[0].toXml();
        RadarAlert b = RadarAlert.create(RuntimeEnvironment.getApplication(), true, "155", 1);
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        // next moves the parser onto the slot's start tag, where readOption begins reading.
        p.next();
        b.readOption(p);
        assertEquals(10, b.alerts[0].speedMargin);
        assertEquals("7", b.alerts[0].customSound);
        a.alerts[0].customSound = "Don't & go.wav"; // a file from the user's voices folder
        p.setInput(new StringReader(a.alerts[0].toXml()));
        p.next();
        b.readOption(p);
        // The apostrophe and ampersand must be escaped by toXml and restored by readOption.
        assertEquals("Don't & go.wav", b.alerts[0].customSound);
    }

    @Test
    public void slotRowToggles() {
        // buildView inflates rows, so a real Activity is used as the context.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        RadarAlert ra = RadarAlert.create(act, true, "15", 1);
        LinearLayout v = (LinearLayout) ra.buildView();
        View row = v.getChildAt(0);
        assertEquals(1, ra.alerts[0].state);
        // A click on the first row turns its state from 1 to 0 and its label to the short Off
        // text.
        row.performClick();
        assertEquals(0, ra.alerts[0].state);
        assertEquals(act.getString(R.string.st_OffShort), ((TextView) row.findViewById(R.id.rtState)).getText().toString());
    }
}
