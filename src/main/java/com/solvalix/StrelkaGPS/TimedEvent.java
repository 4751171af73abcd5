package com.solvalix.StrelkaGPS;

import java.util.Calendar;

public class TimedEvent {
    int slot = -1;
    int kind = 0;
    Calendar time;
    int distance = 0;

    TimedEvent(int index, int type, long ts, int distance) {
        this.slot = index;
        this.time = Calendar.getInstance();
        this.time.setTimeInMillis(ts);
        this.kind = type;
        this.distance = distance;
    }

    /**
     * slot stays -1, time is now, and distance is copied from the point.
     */
    TimedEvent(TrackedPoint tp, int kind) {
        this.time = Calendar.getInstance();
        this.kind = kind;
        this.distance = tp.distance;
    }

}
