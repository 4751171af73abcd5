/*
 * Holds the settings of one radar alert type and decides which of its range-banded Alert entries
 * applies to a tracked point. The static create factory maps an id string to a subclass or to a
 * bare instance, then widens maxDistance to the largest active range. scheduleAlert claims an
 * entry for a point, and selectAlert checks speed, weekday, distance, ttl and zone conditions
 * while adjusting the point's hysteresis counters. The options optDist, minSpeed and back are read
 * from SharedPreferences in loadResources and can be overridden from XML. They are written back by
 * savePref, savePreferences or toXml, and buildView shows one toggle row per entry.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

public class RadarAlert {
    Context context;
    String alertId;
    int mode = 0;
    int variant = -1;
    String title;
    String description;
    int iconId;
    int smallIconId;
    int radius;

    /**
     * The array stays null for the bare instances built for ids ending in "b". Each method here
     * checks for null before walking it.
     */
    Alert[] alerts = null;
    boolean enabled = true;
    int counter = 0;
    int priority = 0;
    int delay = 1000;
    int offset = 0;
    boolean optDist = false;
    /**
     * -1 marks that no value was stored; BasicRadarAlert swaps it for defaultSpeed.
     */
    int minSpeed = -1;
    boolean fastMode = false;
    boolean back = false;
    boolean active = false;
    boolean reverse = false;

    boolean fixed = false;
    /**
     * These three are static, so all instances share them. selectAlert sets a counter to
     * resetValue on firing and then lowers it by stepValue on each later firing while it is above
     * lowThreshold, giving 7, 6, 5, 4, 3, 2, 2.
     */
    static int resetValue = 7;
    static int lowThreshold = 2;
    static int stepValue = 1;
    int defaultSpeed = 20;
    /**
     * Acts as the floor for updateMaxDistance, so ranges of 50 or less leave it unchanged.
     */
    int maxDistance = 50;

    /**
     * loadResources stores the color argument in the variant field, so it ends up in the
     * preference key suffix.
     */
    protected RadarAlert(Context context, String id, int color, int m)
    {
        loadResources(context, id, color);
    }

    protected RadarAlert(Context context, String id, int color, int m, int rad) {
        loadResources(context, id, color);
        radius = rad;
    }

    protected RadarAlert(Context context, String id, int color, int m, int rad, int del, int off) {
        loadResources(context, id, color);
        radius = rad;
        delay = del;
        offset = off;
    }

    /**
     * Sorts ids into group 1 or group 2; any id not listed, including the "b" forms, gives 0.
     */
    static int kindOf(String id)
    {
        if (id.equals("15") || id.equals("192"))
        {
            return 1;
        }

        if (id.equals("16") || id.equals("156") ||
                id.equals("155") || id.equals("227") ||
                id.equals("927") || id.equals("68") ||
                id.equals("198") || id.equals("202"))
        {
            return 1;
        }

        if (id.equals("200") || id.equals("206") ||
                id.equals("199"))
        {
            return 2;
        }

        return 0;
    }

    /**
     * The branches are separate ifs rather than else-ifs, but each compares against a distinct
     * literal, so at most one matches. A null or unknown id returns null. Ids ending in "b" get a
     * bare RadarAlert with only resources and preferences loaded and no alerts array.
     */
    static RadarAlert create(Context context, boolean active, String id, int variant)
    {
        RadarAlert alert = null;

        if (id != null) {
            if (id.equals("192")) {
                alert = new ThreeRayType(context, active, "192", variant, 10, 500, 65);
            }

            if (id.equals("206")) {
                alert = new ThreeRayType(context, active, "206", variant, 9, 400, 0);
            }

            if (id.equals("15")) {
                alert = new ThreeRayType(context, active, "15", variant, 8, 700, 100);
            }

            if (id.equals("16")) {
                alert = new TwoRayType(context, active, "16", variant, 5, 600, 50);
            }

            if (id.equals("156")) {
                alert = new BasicRadarAlert(context, active, "156", variant, 4, 600, 30);
            }

            if (id.equals("68")) {
                alert = new BasicRadarAlert(context, active, "68", variant, 3, 1100, 0);
            }

            if (id.equals("194")) {
                alert = new BasicRadarAlert(context, active, "194", variant, 0, 1000, 0);
            }

            if (id.equals("197")) {
                alert = new BasicRadarAlert(context, active, "197", variant);
            }

            if (id.equals("198")) {
                alert = new BasicRadarAlert(context, active, "198", variant);
            }

            if (id.equals("199")) {
                alert = new ThreeRayType(context, active, "199", variant, 0, 1000, 30);
            }
            if (id.equals("200")) {
                alert = new BasicRadarAlert(context, active, "200", variant);
            }

            if (id.equals("201")) {
                alert = new BasicRadarAlert(context, active, "201", variant);
            }

            if (id.equals("202")) {
                alert = new BasicRadarAlert(context, active, "202", variant);
            }
            if (id.equals("203")) {
                alert = new BasicRadarAlert(context, active, "203", variant);
            }
            if (id.equals("204")) {
                alert = new BasicRadarAlert(context, active, "204", variant);
            }
            if (id.equals("207")) {
                alert = new BasicRadarAlert(context, active, "207", variant);
            }
            if (id.equals("907")) {
                alert = new BasicRadarAlert(context, active, "907", variant);
            }
            if (id.equals("208")) {
                alert = new BasicRadarAlert(context, active, "208", variant);
            }

            if (id.equals("210")) {
                alert = new ThreeRayType(context, active, "210", variant, 0, 360, 0);
            }

            if (id.equals("211")) {
                alert = new ThreeRayType(context, active, "211", variant, 0, 360, 0);
            }

            if (id.equals("227")) {
                alert = new BasicRadarAlert(context, active, "227", variant, 7, 900, 110);
            }

            if (id.equals("927")) {
                alert = new BasicRadarAlert(context, active, "927", variant, 6, 900, 0);
            }

            if (id.equals("999")) {
                alert = new ThreeRayType(context, active, "999", variant, 3, 1200, 0);
            }

            if (id.equals("155")) {
                alert = new BasicRadarAlert(context, active, "155", variant);
            }

            if (id.equals("777")) {
                alert = new PorogRayType(context, "777", variant);
            }
            if (id.equals("902")) {
                alert = new OneRayType(context, "902", variant);
            }
            if (id.equals("904")) {
                alert = new OneRayType(context, "904", variant);
            }
            if (id.equals("905")) {
                alert = new OneRayType(context, "905", variant);
            }

            if (id.equals("192b")) {
                // Passing 0 as color sets variant to 0, so these instances read preference keys
                // ending in 0.
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("206b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("15b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("16b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("68b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("194b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("197b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("198b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("199b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("200b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("201b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("202b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("203b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("204b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("207b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("227b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("927b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("155b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }
            if (id.equals("156b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }

            if (id.equals("210b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }

            if (id.equals("211b")) {
                alert = new RadarAlert(context, id, 0, 0);
            }

            if (id.equals("1000")) {
                // Variant is forced to 0 for these ids, whatever the caller passed.
                alert = new BasicRadarAlert(context, active, "1000", 0);
            }
            if (id.equals("1001")) {
                alert = new BasicRadarAlert(context, active, "1001", 0);
            }
            if (id.equals("2000")) {
                alert = new BasicRadarAlert(context, active, "2000", 0);
            }
            if (id.equals("2001")) {
                alert = new BasicRadarAlert(context, active, "2001", 0);
            }
            if (id.equals("2002")) {
                alert = new BasicRadarAlert(context, active, "2002", 0);
            }
            if (id.equals("3000")) {
                alert = new BasicRadarAlert(context, active, "3000", 0);
            }
            if (id.equals("4000")) {
                alert = new BasicRadarAlert(context, active, "4000", 0);
            }
            if (id.equals("4001")) {
                alert = new BasicRadarAlert(context, active, "4001", 0);
            }
            if (id.equals("4010")) {
                alert = new BasicRadarAlert(context, active, "4010", 0);
            }
            if (id.equals("4020")) {
                alert = new BasicRadarAlert(context, active, "4020", 0);
            }
        }

        if (alert != null)
        {
            // This runs after the subclass constructor has built the alerts array, so the active
            // ranges are already known.
            alert.updateMaxDistance();
        }

        return alert;
    }

    /**
     * Returns point.createdAt when an entry was claimed for the point, or -1 when none was.
     * point.flags and point.lastSeen must be at least as long as alerts, because they are indexed
     * by slot.
     */
    long scheduleAlert(TrackedPoint point, float speed)
    {
        long mLeft = -1;

        if (alerts != null) {
            // For numeric id 208 the band check is skipped: slot 0 is claimed the first time the
            // point is seen and never again.
            if (point.numericId == 208) {
                if (point.flags[0] == false) {
                    point.setTracker(alerts[0]);
                    point.flags[0] = true;
                    mLeft = point.createdAt;
                }
            } else {
                int i = 0;
                int lastRange = 0;
                for (Alert alert : alerts) {
                    // Once an entry is claimed, every later slot is flagged so it cannot claim
                    // this point. This happens only when createdAt was positive, since the test is
                    // mLeft > 0.
                    if (mLeft > 0) {
                        point.flags[i] = true;
                    } else {
                        // An entry is claimed when the distance falls in its band (lastRange,
                        // range], the entry is on, and its slot was not claimed before.
                        if (point.distance > lastRange && point.distance <= alert.range && alert.state == 1 && point.flags[i] == false) {
                            mLeft = point.createdAt;
                            point.setTracker(alert);
                            point.flags[i] = true;
                            if (alert.ttl > 0) {
                                // ttl counts in seconds: a ttl of 30 sets an expiry 30000 ms from
                                // now. After that time selectAlert rejects this slot.
                                point.lastSeen[i] = System.currentTimeMillis() + alert.ttl * 1000;
                            }
                        }
                        // lastRange advances past every entry here, disabled ones included,
                        // whereas selectAlert advances only past entries whose state is 1.
                        lastRange = alert.range;
                    }
                    i++;
                }
            }
        }
        return mLeft;
    }

    /**
     * Walks the entries in array order and returns the first one whose band contains distance and
     * whose conditions hold, or null. The band starts after the range of the previous enabled
     * entry.
     */
    Alert selectAlert(int distance, TrackedPoint point, float speed)
    {
        if (alerts != null)
        {
            // This local shadows the field of the same name. Since the method returns as soon as
            // it turns true, it never carries over between entries.
            boolean enabled = false;
            int lastRange = 0;
            int i = 0;
            // Calendar.getInstance uses the default time zone, so the weekend test follows
            // device-local days.
            int DoW = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            for (Alert alert : alerts)
            {
                // With ranges 300, 600 and 1000 and the 600 entry off, lastRange stays 300 past
                // it. A distance of 500 then falls in the band of the 1000 entry.
                if (distance > lastRange && distance <= alert.range)
                {
                    // A speedMargin below -20 turns off the speed test; otherwise speed must
                    // exceed point.speed + speedMargin - frontCount, e.g. 60 + 5 - 7 gives 58. A
                    // positive ttl window must not have expired. With both fastMode and back on,
                    // only zone 1 passes. With optDist on and point.level at least 1, distance
                    // must be below level.
                    if (alert.state == 1
                            && (alert.speedMargin < -20 || speed > point.speed + alert.speedMargin - point.frontCount)
                            && (alert.weekendOnly == false || (alert.weekendOnly && (DoW == Calendar.SATURDAY || DoW == Calendar.SUNDAY)))
                            && (optDist == false || point.level < 1 || (optDist && distance < point.level))
                            && (alert.ttl < 0 || point.lastSeen[i] < 0 || point.lastSeen[i] > System.currentTimeMillis())
                            && (fastMode == false || back == false || (fastMode == true && back == true && point.zone == 1)))
                    {
                        enabled = true;
                    }

                    if (enabled)
                    {
                        // Right after the first firing, frontCount lowers the speed threshold by
                        // 7. Each later firing takes 1 off that lowering until it reaches 2.
                        if (alert.speedMargin >= -20)
                        {
                            if(point.frontCount < 1)
                            {
                                point.frontCount = resetValue;
                            }
                            else if(point.frontCount > lowThreshold)
                            {
                                point.frontCount = point.frontCount - stepValue;
                            }
                        }

                        if (alert.altMargin > -20)
                        {
                            if (point.backCount < 1)
                            {
                                point.backCount = resetValue;
                            }
                            else if(point.backCount > lowThreshold)
                            {
                                point.backCount = point.backCount - stepValue;
                            }
                        }

                        return alert;
                    }

                    // An entry in band that did not fire clears the counters, so the next firing
                    // restarts them at resetValue.
                    if (alert.speedMargin >= -20)point.frontCount = 0;
                    if (alert.altMargin >= -20)point.backCount = 0;
                }

                if (alert.state == 1)
                {
                    lastRange = alert.range;
                }
                i++;
            }
        }

        return null;
    }

    public CharSequence getTitle()
    {
        return title;
    }

    View getExtraView()
    {
        return null;
    }

    /**
     * Stores context, id and variant, then looks up resources by name. Each lookup has its own
     * catch, so one missing resource does not stop the others.
     */
    void loadResources(Context context, String type, int variant)
    {
        this.context = context;
        this.alertId = type;
        this.variant = variant;

        try
        {
            // getIdentifier returns 0 for a missing name, getString then throws, and title stays
            // null after the error is logged.
            title = context.getString(context.getResources().getIdentifier("r" + alertId , "string", context.getPackageName()));
        }
        catch(Exception ex)
        {
            AppLogger.logError(ex, 2002, 9000);
        }

        try
        {
            // replace strips every "b", so "192b" shows the same description as "192".
            String t = alertId.replace("b", "");
            description = context.getString(context.getResources().getIdentifier("rs" + t, "string", context.getPackageName()));
        }
        catch(Exception ex)
        {
            AppLogger.logError(ex, 2002, 9001);
        }

        try
        {
            smallIconId = R.drawable.rs204;
            // The preset drawable survives only if the lookup throws; otherwise the lookup result
            // replaces it.
            smallIconId = context.getResources().getIdentifier("rs" + alertId, "drawable", context.getPackageName());
        }
        catch(Exception ex)
        {
            AppLogger.logError(ex, 2002, 1099);
        }

        try
        {
            iconId = R.drawable.r204;
            iconId = context.getResources().getIdentifier("r" + alertId, "drawable", context.getPackageName());
        }
        catch(Exception ex)
        {
            AppLogger.logError(ex, 2002, 9003);
        }

        try
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The variant-specific key wins, then the generic key, then the current field value.
            // For id "200" and variant 1 the keys are "r200OptDist1" and then "r200OptDist".
            optDist = pref.getInt("r" + alertId + "OptDist" + variant, pref.getInt("r" + alertId + "OptDist", optDist ? 1 : 0)) == 1;
            minSpeed = pref.getInt("r" + alertId + "MinSpeed" + variant, pref.getInt("r" + alertId + "MinSpeed", minSpeed));
            back = pref.getInt("r" + alertId + "IsBack" + variant, pref.getInt("r" + alertId + "IsBack", back ? 1 : 0)) == 1;
        }
        catch(Exception ex)
        {
            AppLogger.logError(ex, 2002, 9004);
        }
    }

    /**
     * Writes only the variant-specific key, so it overrides the generic key on the next
     * loadResources.
     */
    void savePref(String name, int value, int variant)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if(name.equals("OptDist"))editor.putInt("r" + alertId + "OptDist" + variant, value);
        if(name.equals("MinSpeed"))editor.putInt("r" + alertId + "MinSpeed" + variant, value);
        if(name.equals("IsBack"))editor.putInt("r" + alertId + "IsBack" + variant, value);
        // apply writes in the background. A name other than the three listed leaves the editor
        // empty.
        editor.apply();
    }

    /**
     * Overrides the preference values with the attributes that toXml writes. OD and BK count as on
     * only for the exact text "1".
     */
    void readXml(XmlPullParser xml)
    {
        if(xml == null)return;

        for(int i = 0;i<xml.getAttributeCount();i++)
        {
            if(xml.getAttributeName(i).equals("OD"))
            {
                optDist = xml.getAttributeValue(i).equals("1");
            }
            if(xml.getAttributeName(i).equals("MS"))
            {
                // Unparseable text gives 0 here, not -1, so BasicRadarAlert will not replace it
                // with defaultSpeed.
                minSpeed = parseIntSafe(xml.getAttributeValue(i));
            }
            if(xml.getAttributeName(i).equals("BK"))
            {
                back = xml.getAttributeValue(i).equals("1");
            }
        }
    }

    void setEnabled(boolean state)
    {
        enabled = state;
    }

    /**
     * Returns 0 for null or for text Integer.parseInt rejects; a value such as "-1" parses
     * normally.
     */
    int parseIntSafe(String s)
    {
        if(s == null)
        {
            return 0;
        }

        int value = 0;

        try
        {
            value = Integer.parseInt(s);
        }
        catch(Exception ex)
        {

        }
        return value;
    }

    public CharSequence getDescription()
    {
        return  description;
    }

    /**
     * Routes an option element to the entry chosen by its IDX attribute. A missing IDX, or one
     * outside 1 to 3, leaves index at -1 and nothing is parsed.
     */
    void readOption(XmlPullParser xml)
    {
        if(xml == null || alerts == null)return;
        int index = -1;

        try
        {
            for (int i = 0; i < xml.getAttributeCount(); i++) {
                if (xml.getAttributeName(i).equals("IDX")) {
                    index = parseIntSafe(xml.getAttributeValue(i));

                    // IDX 1..3 maps to array slots 2..0
                    if (index > 0 && index < 4) {
                        index = 3 - index;
                    } else {
                        index = -1;
                    }
                    break;
                }
            }
        }
        catch(Exception ex)
        {

        }

        // With a single-entry array only IDX 3 reaches slot 0; IDX 1 maps to slot 2 and is ignored
        // as out of range.
        if(index < alerts.length && index >= 0 && alerts[index] !=null)alerts[index].parseXml(xml);
    }

    public int getIcon()
    {
        return iconId;
    }

    public int getSmallIcon() {return smallIconId;}

    boolean isEnabled(){return enabled;}

    /**
     * Only raises maxDistance, to the largest range among entries whose state is 1. Disabled
     * entries do not count.
     */
    void updateMaxDistance()
    {
        if(alerts != null)
        {
            for (Alert alert : alerts)
            {
                if(alert.range > maxDistance && alert.state == 1)
                {
                    maxDistance = alert.range;
                }
            }
        }
    }

    /**
     * Builds a vertical list with a title row per entry, each followed by that entry's extra view
     * if it has one. context must be an Activity, since it is cast to get the inflater.
     */
    View buildView()
    {
        View dialogView = null;
        if(alerts !=null && alerts.length>0)
        {
            LayoutInflater inflater;
            LinearLayout v = new LinearLayout(context);
            dialogView = v;
            v.setOrientation(LinearLayout.VERTICAL);
            for(int i = 0;i<alerts.length;i++) {
                View item = null;
                inflater = ((Activity) context).getLayoutInflater();
                item = inflater.inflate(R.layout.radaroptionstitle, null);

                if(item !=null) {
                    // For an inactive type every entry after the first is marked -1, which makes
                    // its row open the info dialog instead of toggling.
                    if(this.active == false && i>0)
                    {
                        alerts[i].state = -1;
                    }

                    item.setTag(alerts[i]);
                    final ImageView icon = (ImageView) item.findViewById(R.id.rticon);
                    // Icons are set only when there is more than one entry.
                    if (icon != null && alerts[i].iconRes > 0 && alerts.length > 1) {
                        icon.setImageResource(alerts[i].iconRes);
                    }

                    final TextView titleView = (TextView) item.findViewById(R.id.rtTitle);

                    if (titleView != null && alerts[i].caption.length() > 0) {
                        String title = context.getString(R.string.st_Alert);
                        // Ordinals run in reverse of the array: with three entries, slot 2 is
                        // First and slot 0 is Third. This matches the reversed IDX mapping in
                        // readOption.
                        if (alerts.length > 1) {
                            String prefix = "";
                            if (alerts.length - i == 1)
                                prefix = context.getString(R.string.st_First);
                            if (alerts.length - i == 2)
                                prefix = context.getString(R.string.st_Second);
                            if (alerts.length - i == 3)
                                prefix = context.getString(R.string.st_Third);
                            title = prefix + " " + title.toLowerCase();
                        }
                        titleView.setText(title);
                    }

                    final TextView stateView = (TextView) item.findViewById(R.id.rtState);

                    if (stateView != null) {
                        if (alerts[i].state == 1) {
                            stateView.setText(R.string.st_OnShort);
                            stateView.setTextColor(Color.rgb(200, 255, 200));
                            if (titleView != null) titleView.setTextColor(Color.WHITE);
                        } else {
                            stateView.setText(R.string.st_OffShort);
                            stateView.setTextColor(Color.DKGRAY);
                            if (titleView != null) titleView.setTextColor(Color.DKGRAY);
                        }
                    }

                    v.addView(item);
                    final View extra = alerts[i].buildExtra();
                    if (extra != null) v.addView(extra);

                    // The extra view starts hidden unless its entry is on, and the click handler
                    // below shows or hides it as the state flips.
                    if (extra != null) {
                        if (alerts[i].state != 1) extra.setVisibility(View.GONE);
                    }
                    // The handler reads the entry from the row tag rather than from the loop
                    // index, then toggles it and repaints the state text, the colors and the extra
                    // view.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Alert alert = null;
                            try {
                                alert = (Alert) view.getTag();
                            } catch (Exception ex) {
                                AppLogger.logError(ex, 2002, 9005);
                            }
                            if (alert == null) return;

                            if (alert.state == -1) {
                                ColorPickerDialog.showProInfoDialog(context);
                            } else {
                                alert.toggle();

                                if (stateView != null && alert != null) {

                                    if (alert.state == 1) {
                                        stateView.setText(R.string.st_OnShort);
                                        stateView.setTextColor(Color.rgb(220, 255, 220));
                                        if (titleView != null) titleView.setTextColor(Color.WHITE);
                                        if (extra == null) return;
                                        extra.setVisibility(View.VISIBLE);
                                    } else {
                                        stateView.setText(R.string.st_OffShort);
                                        stateView.setTextColor(Color.DKGRAY);
                                        if (titleView != null) titleView.setTextColor(Color.DKGRAY);
                                        if (extra == null) return;
                                        extra.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        return dialogView;
    }

    /**
     * Refreshes only the extra panels that are currently on screen.
     */
    void resetAll()
    {
        if(alerts != null && alerts.length>0)
        {
            for(int i = 0;i<alerts.length;i++)
            {
               if(alerts[i] !=null && alerts[i].extraPanel !=null && alerts[i].extraPanel.isShown()) alerts[i].extraPanel.refresh();
            }
        }
    }

    /**
     * The attributes MS, OD and BK are the ones readXml reads back, and each entry appends its own
     * element inside RT. readXml does not read T.
     */
    String toXml()
    {
        String head = "<RT" +
                " T='"+ alertId + "'" +
                " MS='"+ minSpeed + "'" +
                " OD='"+ (optDist ? 1 : 0) + "'" +
                " BK='"+ (back ? 1 : 0) + "'" +
                " >";

        if(alerts != null && alerts.length>0)
        {
            for(int i = 0;i<alerts.length;i++)
            {
                head+=alerts[i].toXml();
            }
        }

        head+="</RT>";
        return head;
    }

    /**
     * Writes the variant-specific keys and lets each entry add its own values to the same editor,
     * so everything lands in one synchronous commit.
     */
    void savePreferences()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt("r" + alertId + "OptDist" + variant, optDist ? 1 : 0);
        editor.putInt("r" + alertId + "MinSpeed" + variant, minSpeed);
        editor.putInt("r" + alertId + "IsBack" + variant, back ? 1 : 0);


        if(alerts != null && alerts.length>0)
        {
           for(int i = 0;i<alerts.length;i++)
           {
               alerts[i].saveTo(editor);
           }
        }
        editor.commit();
    }
}
