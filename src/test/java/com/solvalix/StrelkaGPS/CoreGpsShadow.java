package com.solvalix.StrelkaGPS;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's GPS for GPSService under Robolectric: Robolectric refuses the old GpsStatus listener
 * above API 30, while the app (targetSdk 28) may still use it. This shadow accepts the listener and
 * hands it the sky given with simulateSatellites; fixes are handed in with simulateLocation as
 * usual. Use with @Config(shadows = CoreGpsShadow.class).
 */
@Implements(LocationManager.class)
public class CoreGpsShadow extends ShadowLocationManager {
    final Set<GpsStatus.Listener> listeners = new LinkedHashSet<>();
    GpsStatus status;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus old) {
        return status;
    }

    /** The receiver sees these satellites: the listeners hear GPS_EVENT_SATELLITE_STATUS. */
    public void simulateSatellites(GnssStatus sky) {
        status = GpsStatus.create(sky, 0);
        for (GpsStatus.Listener l : new ArrayList<>(listeners)) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
