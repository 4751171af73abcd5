package com.solvalix.StrelkaGPS;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's GPS for GPSService under Robolectric: Robolectric refuses the old GpsStatus listener
 * above API 30, while the app (targetSdk 28) may still use it. This shadow accepts the listener;
 * fixes are handed in with simulateLocation as usual. Use with @Config(shadows = CoreGpsShadow.class).
 */
@Implements(LocationManager.class)
public class CoreGpsShadow extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
