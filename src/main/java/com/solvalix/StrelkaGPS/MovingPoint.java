/*
 * Point that follows moving fixes. updateLocation sets the reference fix, and evaluate turns each
 * new fix into accumulated distance, a speed figure and a trigger decision. evaluate returns true
 * after three consecutive sharp turns, when distance passes threshold, or when a suppression
 * cooldown ends.
 */
package com.solvalix.StrelkaGPS;

import android.location.Location;

public class MovingPoint extends TrackedPoint {

    Location lastLocation;
    Location anchorLocation;
    int currentSpeed;
    int cooldown = 0;
    int sharpTurns = 0;
    boolean suppressed = false;
    double distanceKm = 0.0;

    /**
     * Copies the base fields, distance and a copy of lastLocation; the anchor, distanceKm,
     * cooldown and turn count start fresh.
     */
    MovingPoint(MovingPoint mp) {
        super(mp.createdAt, mp.lon, mp.lat, mp.label, mp.speed, mp.accuracy,
                mp.bearing, mp.note, mp.type,
                mp.zone, mp.sector, mp.ttl, mp.weight, mp.speedLimit);
        distance = mp.distance;
        if (mp.lastLocation != null) {
            lastLocation = null;
            lastLocation = new Location(mp.lastLocation);
            currentSpeed = (int) mp.lastLocation.getSpeed();
        }
    }

    MovingPoint(TrackedPoint mp) {
        super(mp.createdAt, mp.lon, mp.lat, mp.label, mp.speed, mp.accuracy,
                mp.bearing, mp.note, mp.type,
                mp.zone, mp.sector, mp.ttl, mp.weight, mp.speedLimit);
        distance = mp.distance;
    }

    /**
     * A null loc keeps the old reference fix but still cancels any cooldown and suppression; the
     * anchor and distanceKm are kept.
     */
    void updateLocation(Location loc) {
        if (loc != null) {
            lastLocation = null;
            lastLocation = new Location(loc);
            currentSpeed = (int) loc.getSpeed();
            sharpTurns = 0;
        }
        cooldown = 0;
        suppressed = false;
    }

    // Обновляет пройденное расстояние и скорость; true при резком повороте,
    // превышении порога или окончании паузы
    boolean evaluate(Location loc, MovingPoint parent) {
        if ((lastLocation != null) && (loc != null)) {
            // When tdiff is 0, distance and speed keep their previous values, but the turn and
            // threshold checks below still run.
            long tdiff = loc.getTime() - lastLocation.getTime();
            if (tdiff != 0) {
                // Until the distance from lastLocation exceeds 200, it is recomputed from that
                // fix. Past 200 an anchor is set, and each later fix adds the step from the anchor
                // and moves the anchor forward.
                if (anchorLocation != null) {
                    double dist = GPSService.distanceBetween(anchorLocation, loc);
                    if (Double.isNaN(dist)) {
                        return false;
                    }
                    distanceKm += dist;
                    anchorLocation = new Location(loc);
                } else {
                    double dist = GPSService.distanceBetween(lastLocation, loc);
                    if (Double.isNaN(dist)) {
                        return false;
                    }
                    distanceKm = dist;
                    if (distanceKm > 200)
                        anchorLocation = new Location(loc);
                }
                // For example, a distance of 500 over a tdiff of 60000 ms gives 3600 * 500 / 60000
                // = 30.
                currentSpeed = (int) Math.abs(3600 * distanceKm / tdiff);
            }
            float angle = Math.abs(lastLocation.getBearing() - loc.getBearing());
            // Folds the bearing gap into 0..180: bearings 350 and 10 differ by 340, which is taken
            // as 20.
            if (angle > 180) angle = 360.0f - angle;
            threshold = 999;
            if (speedLimit > 25) {
                threshold = speedLimit;
            }
            progress = (int) distanceKm;
            if (progress < 1)
                progress = 1;
            // During a cooldown, progress is pinned to threshold and the turn and distance checks
            // are skipped; the call that brings the cooldown to 0 returns true.
            if (cooldown > 0) {
                progress = threshold;
                cooldown--;
                if (cooldown < 1) {
                    suppressed = false;
                    return true;
                }
                return false;
            }
            if (angle > 75) {
                sharpTurns++;
                if (sharpTurns >= 3) {
                    return true;
                }
            } else {
                sharpTurns = 0;
            }
            if (distanceKm > threshold) {
                // Only a point without a parent and with speedLimit above 25 defers: it clears
                // flags[0], sets a 3-call cooldown and returns true on the third later call.
                if ((speedLimit > 25) && (parent == null)) {
                    cooldown = 3;
                    suppressed = true;
                    flags[0] = false;
                    progress = threshold;
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    int getCurrentSpeed() {
        return currentSpeed;
    }
}
