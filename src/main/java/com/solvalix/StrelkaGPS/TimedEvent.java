/*
 * Holds one speed sample. The first constructor takes a slot, speed, millisecond timestamp and
 * distance; the second stamps the current time, copies the point's distance and leaves slot at -1.
 */
package com.solvalix.StrelkaGPS;

import java.util.Calendar;

public class TimedEvent {
    int slot = -1;
    int realSpeed = 0;
    Calendar time;
    int distance = 0;

    TimedEvent(int index, int speed, long ts, int distance) {
        this.slot = index;
        this.time = Calendar.getInstance();
        this.time.setTimeInMillis(ts);
        this.realSpeed = speed;
        this.distance = distance;
    }

    TimedEvent(TrackedPoint tp, int speed) {
        this.time = Calendar.getInstance();
        this.realSpeed = speed;
        this.distance = tp.distance;
    }

}
