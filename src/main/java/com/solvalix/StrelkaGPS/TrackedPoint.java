/*
 * Holds one stored point: its position, numeric id and text label, speed, bearing, flags,
 * timestamps and an optional list of recorded speed events. Both constructors funnel into
 * initialize, which resets the per-point state. Later, reset clears the flags, timestamps and
 * front and back counters without touching events. isNearby matches a point by box, label and
 * heading, and addEvent records a TimedEvent when the current speed exceeds the attached Alert's
 * startValue by at least speed.
 */
package com.solvalix.StrelkaGPS;

import android.location.Location;

import java.util.ArrayList;
import java.util.UUID;

public class TrackedPoint {
    long createdAt;
    int type;
    double lon;
    double lat;
    /* Время последнего срабатывания */
    long[] lastSeen;
    int frontCount;
    int backCount;
    int numericId;
    String label;
    String note;
    int speed;
    int bearing;
    int accuracy;
    /**
     * Copied by the MovingPoint constructors and by TimedEvent; initialize does not set it.
     */
    int distance = 0;
    int level = 0;
    int speedLimit = 0;
    int passCount = 0;
    /**
     * threshold and progress are filled in by MovingPoint.evaluate and printed by describe.
     */
    int threshold = 0;
    int progress = 0;
    int zone = 0;
    int sector = 0;
    int ttl = 0;
    int weight = 0;
    float angle = 0;
    float offset = 0;
    int alertMode = 0;
    String uuid = null;
    int status = 0;
    ArrayList<TimedEvent> events;
    /**
     * Three entries created by initialize; flags[0] is also cleared by DecayingPoint.tick and
     * MovingPoint.evaluate.
     */
    boolean[] flags;
    Alert tracker;
    boolean active;

    TrackedPoint(long createdAt, double lon, double lat,
                 int id, int speed, int accuracy,
                 int bearing, String note, int typeCode,
                 int zone, int sector, int ttl, int weight, int speedLimit) {
        initialize(createdAt, lon, lat, id, speed, accuracy,
                bearing, note, typeCode,
                zone, sector, ttl, weight, speedLimit);

    }

    /**
     * A label that Integer.valueOf cannot parse leaves numericId at 0, and initialize then
     * rewrites label as the id text. So "A12" becomes "0", while "12" stays "12".
     */
    TrackedPoint(long createdAt, double lon, double lat,
                 String label, int speed, int accuracy,
                 int bearing, String note, int typeCode,
                 int zone, int sector, int ttl, int weight, int speedLimit) {
        try {
            numericId = Integer.valueOf(label).intValue();
        } catch (Exception e) {
        }
        initialize(createdAt, lon, lat, numericId, speed, accuracy,
                bearing, note, typeCode,
                zone, sector, ttl, weight, speedLimit);
    }

    /**
     * Only position and speed are copied, with provider "gps"; bearing and accuracy stay unset.
     */
    Location toLocation() {
        Location result = new Location("gps");
        result.setLatitude(lat);
        result.setLongitude(lon);
        result.setSpeed(speed);
        return result;
    }

    /**
     * level starts equal to the type code, and a null note becomes empty. Each lastSeen slot
     * starts at -1, the same value reset restores.
     */
    void initialize(long createdAt, double lon, double lat,
                    int id, int speed, int accuracy, int bearing, String note, int typeCode,
                    int zone, int sector, int ttl, int weight, int speedLimit
    ) {
        this.createdAt = createdAt;
        this.lon = lon;
        this.lat = lat;
        this.numericId = id;
        this.label = "" + id;
        this.speed = speed;
        this.accuracy = accuracy;
        this.bearing = bearing;
        if (note != null)
            this.note = note;
        else
            this.note = "";
        this.type = typeCode;
        this.level = typeCode;
        this.zone = zone;
        this.sector = sector;
        this.ttl = ttl;
        this.weight = weight;

        flags = new boolean[3];
        lastSeen = new long[3];
        lastSeen[0] = -1L;
        lastSeen[1] = -1L;
        lastSeen[2] = -1L;
        tracker = null;
        active = false;
        this.speedLimit = speedLimit;
        frontCount = 0;
        backCount = 0;
    }

    void setTracker(Alert t) {
        tracker = t;
    }

    boolean isNearby(double ln, double lt, String label, double extraLongitude, double extraLatitude, int heading, int allowance) {
        // Bounds are strict, so a point exactly extraLongitude or extraLatitude away counts as
        // outside; the label must also match exactly.
        if ((this.lon < ln + extraLongitude) && (this.lon > ln - extraLongitude) &&
                (this.lat > lt - extraLatitude) && (this.lat < lt + extraLatitude)) {
            if (this.label.equals(label)) {
                // dist is the absolute heading gap in 0..360, so the 360 - dist test catches
                // wrap-around: heading 355 and bearing 3 give 352, and 360 - 352 = 8 passes.
                float dist = heading - this.bearing;
                if (dist < 0) dist = -dist;
                // allowance 0 ignores heading, 1 needs a gap within 10 degrees forward, 2 also
                // accepts the opposite direction, and any other value fails.
                if (allowance == 0)
                    return true;
                else if (allowance == 2) {
                    // Направление вперёд или назад
                    float rdist = 180 - dist;
                    // For example, heading 90 and bearing 275 give dist 185 and rdist -5, whose
                    // magnitude of 5 is under 10.
                    if ((dist < 10) || (360 - dist < 10) || ((rdist < 0 ? -rdist : rdist) < 10)) return true;
                    return false;
                } else if (allowance == 1) {
                    // Направление вперёд
                    if ((dist < 10) || (360 - dist < 10)) return true;
                } else {
                    return false;
                }
            }
        } else
            return false;
        return false;
    }

    boolean addEvent(int currentSpeed) {
        boolean result = false;
        if ((tracker != null) && (tracker.enabled)) {
            // Needs an enabled tracker with a positive startValue and a current speed at least the
            // limit above it. The uuid is made on the first event and then kept.
            if ((tracker.startValue > 0) && (currentSpeed - tracker.startValue >= speed)) {
                if (uuid == null) uuid = UUID.randomUUID().toString();
                // For example, startValue 60 and speed 20 need a currentSpeed of 80 or more; the
                // event list is created lazily with room for 32.
                TimedEvent te = new TimedEvent(this, currentSpeed);
                if (events == null) events = new ArrayList(32);
                if (events != null) events.add(te);

                result = true;
            }
        }
        return result;
    }

    String describe() {
        // String.format uses the default locale, so the coordinates may print with a comma as the
        // decimal separator.
        String result = String.format("[%.4f, %.4f]", lat, lon) + ", " + label + ", d=" + distance + ", " + speed + ", " + accuracy + ", " + bearing + ", " + note + ", " + ttl;
        // Moving points add their current speed and progress/threshold.
        if (this instanceof MovingPoint) {
            MovingPoint mp = (MovingPoint) this;
            result += ", ~" + mp.getCurrentSpeed() + ", " + progress + "/" + threshold;
        }
        return result;
    }

    /**
     * Clears only the flags, timestamps and counters; events, uuid, tracker and active are left as
     * they are.
     */
    void reset() {
        if (flags != null) {
            flags[0] = false;
            flags[1] = false;
            flags[2] = false;
        }
        if (lastSeen != null) {
            lastSeen[0] = -1L;
            lastSeen[1] = -1L;
            lastSeen[2] = -1L;
        }
        frontCount = 0;
        backCount = 0;
    }

}
