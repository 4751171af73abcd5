/*
 * Runs as a foreground Android service that turns location fixes, real or simulated, into a sorted
 * list of points to alert on and hands that list to an AlertManager. Fixes arrive through
 * locationListener or simulationTask and go to processLocation. It reloads points from DBHelper
 * through reloadPoints when the car leaves the loaded area or the ray mode changes, filters them
 * by distance, heading and mode, and then adds pinned, nearest, nearby and virtual entries. Static
 * fields carry state that other classes can read or set, such as GPS status, ray mode requests and
 * point ids to skip, block or copy; onDestroy resets them. onStartCommand has to run first: it
 * reads settings and registration data, sets up the cipher, builds RadarSettings through
 * applyRayMode, and then starts GPS updates or the demo route.
 */
package com.solvalix.StrelkaGPS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;




/**
 * A second start command while running is true returns at once from onStartCommand, so all per-run
 * state below is set up once per service life.
 */
public class GPSService extends Service {



    /**
     * Set true in onStartCommand and false in onDestroy. processLocation returns early whenever it
     * is false, and setRayMode ignores requests while it is false.
     */
    static boolean running = false;
    /**
     * When true, each fix and, while there is no fix, each satellite update is broadcast as a
     * "Strelka_GPS_Info" intent.
     */
    static boolean broadcastEnabled;


    /**
     * Each id is compared with TrackedPoint.createdAt, and -1 means no request. processLocation
     * consumes them: a blocked point is saved as a user point whose label gets a "b" suffix, a
     * skipped point is excluded and dropped from the pinned or nearest slots, and a copied point
     * is saved unchanged as a user point.
     */
    static long blockedPointId = -1;
    static long skipPointId = -1;
    static long copyPointId = -1;

    /**
     * 0 means live GPS. 1 and 2 load fixed demo point sets. Values above 10 are turned into a
     * point label for a single test point. Any value above 0 replaces GPS with simulationTask.
     */
    static int testMode = 0;
    /**
     * Limits how many fixes in a row the turn filter in processLocation may clamp the heading in
     * one direction before a raw heading passes through.
     */
    static int maxSkips = 3;
    /**
     * The ray mode currently loaded into radarMap. -99 means nothing is loaded, so the first
     * applyRayMode call always rebuilds; the notification text and toggleRayMode handle 0 to 2.
     */
    static int cityMode = -99;
    /**
     * Set by applyRayMode so that processLocation reloads points on the next fix; reloadPoints
     * clears it at its end.
     */
    static boolean rayModeChanged = false;
    /**
     * Last position, heading in degrees and speed in km/h. -9999 and -1 mean no fix yet, and
     * onDestroy checks the range before saving the position to preferences.
     */
    public static double lastLatitude = -9999, lastLongitude = -9999, lastBearing = -9999;
    public static int lastSpeed = -1, notificationId = 1095;
    /**
     * Native methods from the library loaded in the static block. processLocation calls getDAngle
     * and getAC for each candidate point, and onStartCommand calls init once.
     */
    native int getAC(int k, float da, float a, float ca, int dp, int da2);
    native float getDAngle(float ra, float ca);
    /**
     * A value from 1 to 5 makes the next processed fix call autoSavePoint, which maps it to a
     * label and then resets it to 0.
     */
    static int pendingSaveType = 0;
    /**
     * One-shot request: applyRayMode consumes it and sets it back to -1, and processLocation calls
     * applyRayMode only while it is 0 or more.
     */
    static int rayMode = -1;
    native int init(String token_key, String token);


    /**
     * 0 means no provider, 1 means provider on but no current fix, 2 means fixes are arriving.
     * setGpsStatus makes every change except the reset in onCreate.
     */
    static int gpsStatus = 0;
    /**
     * Filled by gpsStatusListener: satsUsed counts satellites used in the fix, and weakSats counts
     * satellites with SNR below 25.
     */
    static int satsUsed = 0, weakSats = 0;

    /**
     * Accuracy of the last processed fix in metres. setGpsStatus puts it back to 1000, and
     * fixValid back to false, whenever the status drops below 2.
     */
    static float accuracy = 1000.0f;
    static boolean fixValid = false;
    /**
     * Pending request consumed by updateGpsListener: 1 adds the satellite listener, -1 removes it,
     * and anything else only clears it.
     */
    static int gpsListenerState = 0;

    /**
     * Location speeds are in m/s; multiplying by 3.6 gives km/h, for example 25 m/s becomes 90
     * km/h.
     */
    static float msToKmh = 3.6f;


    /**
     * widgetCycle sets the period of the speed/radar alternation in updateWidget. widgetStopMode
     * is read from the widget_stopService setting.
     */
    static int widgetCycle = 2, widgetStopMode = 0;


    /**
     * Orders candidates by ascending passCount, which processLocation sets to the distance minus
     * the type offset. The smallest value ends up at index 0, and that entry feeds the widget and
     * comes first in the list given to the controller. As a raw Comparator it casts both
     * arguments, so only TrackedPoint lists may be sorted with it.
     */
    public class CandidateComparator implements Comparator{
        public int compareCandidates(TrackedPoint first, TrackedPoint second) {
            int prioF, prioS;
            prioF = first.passCount;
            prioS = second.passCount;
            return (prioF < prioS? -1 : (prioF == prioS ? 0 : 1));
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareCandidates((TrackedPoint)o1,(TrackedPoint)o2);
        }
    }
    /**
     * Returned from onBind so that in-process clients can reach this instance through
     * LocalBinder.getService.
     */
    final private IBinder binder = new LocalBinder();

	static {
		// Runs once when the class loads, before any instance exists; the native methods cannot be
		// called unless this library loads.
		System.loadLibrary("ac");
	}
    /**
     * Filled from characters of the license key and the device id during the license check in
     * onStartCommand. keyByte2 is then adjusted, and equality with keyByte5 gates the pinned,
     * nearest and statistics steps in processLocation. keyByte1 and keyByte4 go to the
     * AlertManager constructor.
     */
    byte keyByte0, keyByte1, keyByte2, keyByte3, keyByte4, keyByte5;

    /**
     * Set up once in onStartCommand. decryptPayload re-initialises the cipher with this key and IV
     * on every call, so calls do not depend on each other.
     */
    private SecretKeySpec cipherKey;
    private IvParameterSpec cipherIv;
    private Cipher cipher;


    /**
     * Per-mode thresholds and radar types. applyRayMode replaces it, and processLocation stops the
     * service if it cannot be built.
     */
    RadarSettings radarMap;
    /**
     * dbPoints holds the points loaded for the current area. activePoints is cleared and refilled
     * on each fix. The area load fills nearbyPoints, and addNearbyPoint reads it at low speed.
     */
    ArrayList<TrackedPoint> dbPoints;
    ArrayList<TrackedPoint> activePoints;
    ArrayList<TrackedPoint> nearbyPoints;
    AlertManager controller;
    SharedPreferences prefs;
    /**
     * prevLocation is the previous processed fix and is used to derive the heading. queryLocation
     * is where the last reload happened and is used to decide when to reload again.
     */
    Location prevLocation;
    Location queryLocation;

    /**
     * The next time a DB error toast may show; reloadPoints pushes it 10 seconds ahead after each
     * toast so repeated failures do not flood the screen.
     */
    long nextDbErrorTime;


    private BroadcastReceiver actionReceiver = null;


    /**
     * rayModeAuto turns on speed-based switching in updateAutoRayMode. autoRayAllowed turns on the
     * density-based choice in reloadPoints, and manual selection clears it. The sign of
     * hysteresisTimer records which side of rayAutoSpeed the speed is on, and its magnitude
     * records since when.
     */
    boolean rayModeAuto = false, autoRayAllowed = true;
    int defaultRayMode = 1;
    long hysteresisTimer = 0;
    int rayAutoSpeed = 90;
    /**
     * Time in milliseconds the speed must stay on one side of rayAutoSpeed (km/h) before
     * updateAutoRayMode switches; 180000 is three minutes.
     */
    long rayAutoDuration = 180000;


    PowerManager.WakeLock wakeLock = null;
    BroadcastReceiver batteryReceiver;
    boolean licensed = false;
    String licenseKey = "";
    /**
     * Device id values that onStartCommand rejects: the first sends it to ANDROID_ID, and the
     * second makes the id null.
     */
    String emptyImei = "000000000000000";
    String placeholderAndroidId = "9774d56d682e549c";


    String deviceId = "";
    /**
     * Reentrancy guard. processLocation returns at once while it is set, and each exit after
     * setting it clears it again; without that, fixes would stop being processed for good.
     */
    boolean processingFix = false;

    boolean stopOnLowBattery = true;


    /**
     * State of the turn filter. lastHeading -1 means no previous heading. turnCounter counts
     * consecutive clamps, positive for clockwise and negative for counter-clockwise.
     */
    boolean turnFilterEnabled = true;
    int turnCounter = 0;
    float lastHeading = -1;


    /**
     * Set when a point's addEvent reports a change. savePoints writes statistics only while it is
     * set.
     */
    boolean dirtyPoints = false;

    /**
     * Demo route state: simulationTask adds simLatStep and simLonStep degrees once per second.
     */
    Location simulatedLocation;
    float simLatStep;
    float simLonStep;
    Location previousSimLocation = null;

    /**
     * Latitude that ends the demo once a simulated fix falls below it.
     */
    float testOffset = 0;

    boolean autostartGps = false;
    String autostartApps = null;
    boolean autoStopApp = false;


    /**
     * Created on first use with the no-argument Handler constructor, so they post to the looper of
     * the thread that created them.
     */
    private Handler speedHandler = null, simHandler = null;


    boolean makeTrack = false;
    GpxTrackWriter trackRecorder = null;
    /**
     * Above 0 selects a Criteria-based request in startLocationUpdates, otherwise the GPS
     * provider. It starts at -2, is set to 1 by the settings_GpsHuawei option, and is raised by
     * each network fix up to 5.
     */
    int gpsProviderMode = -2;
    boolean showSpeedWidget = false, showRadarWidget = false, slookWidget = false;
    boolean gearEnabled = false, gearScreenOn = false, gearVibro = false;
    /**
     * Thread priority saved at the end of onStartCommand, which onDestroy restores.
     */
    int originalPriority = 0;


    /**
     * pinnedCamera and secondaryCamera follow up to two "227" points as MovingPoint objects.
     * nearestCamera keeps a zoned point after it leaves the list. virtualCamera is built from the
     * "777" type.
     */
    MovingPoint pinnedCamera = null, secondaryCamera = null;
    TrackedPoint nearestCamera = null;
    DecayingPoint virtualCamera = null;
    int widgetCounter = 0;

    private Runnable simulationTask = new Runnable() {
        public void run() {

            simulatedLocation.setLatitude(simulatedLocation.getLatitude() + simLatStep);
            simulatedLocation.setLongitude(simulatedLocation.getLongitude() + simLonStep);
            simulatedLocation.setTime(System.currentTimeMillis());

            // On the first tick the previous point is a copy of the current one, so the elapsed
            // time is near 0 and the speed stays unset. Later ticks are about 1000 ms apart: a
            // 0.00023 degree latitude step is about 25.6 m, giving 25.6*1000/1000 = 25.6 m/s,
            // about 92 km/h.
            if (previousSimLocation == null) {
                previousSimLocation = new Location("gps");
                previousSimLocation.set(simulatedLocation);
            }

            if (previousSimLocation != null) {
                long currentTime = System.currentTimeMillis();
                float distance = distanceBetween(simulatedLocation, previousSimLocation);
                long timeDiff = currentTime - previousSimLocation.getTime();
                float speed = 0;

                if (timeDiff > 0) {
                    speed = distance * 1000 / timeDiff;
                }


                if (speed > 0)
                    simulatedLocation.setSpeed(speed);

                if (controller != null) {
                    controller.onLocation(simulatedLocation);
                    // Reports fixed counts 11 and 7 in place of the satellite figures a receiver
                    // would supply.
                    controller.notifyRange(11, 7);
                }


                // Stamped with the tick time, so the next timeDiff measures the real interval
                // between ticks.
                previousSimLocation.set(simulatedLocation);
                previousSimLocation.setTime(currentTime);
            }
            processLocation(simulatedLocation);

            if (simHandler != null)
                simHandler.postDelayed(this, 1000);

        }
    };

    /**
     * Watchdog that each fix with bearing and speed re-arms for 7 seconds. If it fires, no such
     * fix came in time, so the status drops from 2 to 1 and fixValid is cleared.
     */
    private Runnable speedPollTask = new Runnable() {
        public void run() {
            if (gpsStatus > 1) {
                setGpsStatus(1);
                fixValid = false;
            }
            if (speedHandler != null)
                speedHandler.postDelayed(this, 7000);
        }
    };


    LocationManager locationManager;

    LocationListener locationListener = new LocationListener() {
        // Handles live fixes: status goes to 2 on any fix, but only fixes carrying both bearing
        // and speed re-arm the watchdog and reach processLocation.
        public void onLocationChanged(Location location) {

            String locProviderName = location.getProvider();
            // Each fix from the network provider raises gpsProviderMode and restarts updates. From
            // -2, three such fixes reach 1, which switches to the Criteria-based request; it stops
            // rising at 5.
            if (location != null && locProviderName != null && locProviderName.equals("network")) {
                if (gpsProviderMode < 5) {
                    gpsProviderMode++;
                    stopLocationUpdates();
                    startLocationUpdates();
                }
            }

            if (gpsStatus < 2)
                setGpsStatus(2);

            // The broadcast carries the raw fix values together with the current satellite count
            // and status.
            if (broadcastEnabled && location != null) {
                if (gpsListenerState != 0)
                    updateGpsListener();

                Intent in = new Intent("Strelka_GPS_Info");
                in.putExtra("lat", location.getLatitude());
                in.putExtra("lng", location.getLongitude());
                in.putExtra("speed", location.getSpeed());
                in.putExtra("alt", location.getAltitude());
                in.putExtra("acc", location.getAccuracy());
                in.putExtra("angle", location.getBearing());
                in.putExtra("numsat", satsUsed);
                in.putExtra("status", gpsStatus);
                sendBroadcast(in);
            }
            if (location != null && location.hasBearing() && location.hasSpeed()) {
                if (speedHandler == null)
                    speedHandler = new Handler()
                    {
                        @Override
                        public void handleMessage(Message msg) {
                        }
                    };
                if (speedHandler != null) {
                    speedHandler.removeCallbacks(speedPollTask);
                    speedHandler.postDelayed(speedPollTask, 7000);
                }
                processLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
            // With GPS autostart on and a status above 0, turning the provider off stops the
            // service. Otherwise the location settings screen opens (a Service needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity), the status drops to 0 and an error
            // toast shows.
            if (autostartGps && gpsStatus > 0) {
                stopSelf();
            } else{
                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                callGPSSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callGPSSettingIntent);
                if (gpsStatus > 0)
                    setGpsStatus(0);

                AppLogger.showToast(GPSService.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.noGPS), 1);
                AppLogger.showToast(GPSService.this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.noGPS), 1);
            }
        }

        public void onProviderEnabled(String provider) {
            setGpsStatus(1);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if(null == locationManager) {
                return;
            }
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // getGpsStatus needs the fine location permission; without it the update is
                    // ignored and the counts stay as they were.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(StrelkaApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        return;
                    GpsStatus status = locationManager.getGpsStatus(null);
                    int tmpSatsUsed = 0, tmpWeakSats = 0;
                    fixValid = false;
                    boolean hasGlonass = false;

                    for (GpsSatellite sat : status.getSatellites()){
                        if(sat.usedInFix()){
                            tmpSatsUsed++;
                            // A used satellite with a PRN from 66 to 87 sets hasGlonass.
                            if (sat.getPrn() > 65 && sat.getPrn() < 88)
                                hasGlonass = true;
                        }
                        if (sat.getSnr() < 25)
                            tmpWeakSats++;
                    }

                    satsUsed = tmpSatsUsed;
                    weakSats = tmpWeakSats;
                    // fixValid becomes true only with more than 7 satellites below SNR 25 and at
                    // least one used satellite in the PRN range above. For example, 8 weak
                    // satellites with PRN 70 used gives true, while 7 weak ones gives false.
                    if (tmpWeakSats > 7 && hasGlonass)
                        fixValid = true;



                    if (controller != null)
                        controller.notifyRange(satsUsed, weakSats);

                    // Sent only while there is no fix, and numsat here carries weakSats; once
                    // fixes arrive, locationListener broadcasts the fuller data.
                    if (broadcastEnabled && gpsStatus < 2) {
                        if (gpsListenerState != 0)
                            updateGpsListener();

                        Intent in = new Intent("Strelka_GPS_Info");
                        in.putExtra("numsat", weakSats);
                        in.putExtra("status", gpsStatus);
                        sendBroadcast(in);
                    }
                    break;
            }
        }};


    /**
     * Parses two hex digits per byte, so "0aFF" gives {10, -1}. Null or strings shorter than 2
     * give null, an odd trailing digit is ignored, and a non-hex pair throws NumberFormatException
     * to the caller.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        } else if (hex.length() < 2) {
            return null;
        } else {
            int l = hex.length() / 2;
            byte[] data = new byte[l];

            for (int i = 0; i < l ; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return data;
        }
    }

    /**
     * First tries each public TelephonyManager method whose signature contains "getDeviceId"
     * followed later by "(int)", calling it by reflection with slot 0; the last non-null result
     * wins. If that gives fewer than 15 characters and READ_PHONE_STATE is granted, it falls back
     * to getDeviceId(). Every failure is swallowed, so the result may be "" or null.
     */
    private String readDeviceId(Context paramContext) {
        TelephonyManager localTelephonyManager = (TelephonyManager)paramContext.getSystemService(Context.TELEPHONY_SERVICE);
        String resultDeviceId = "";
        try {
            Class localClass = Class.forName(localTelephonyManager.getClass().getName());
            Method[] localMethods = localClass.getMethods();
            for (int i = 0; i < localMethods.length; i++) {
                String str = localMethods[i].toGenericString();
                int j = str.indexOf("getDeviceId");
                int m = str.indexOf("(int)");
                if (j < 0)
                    continue;
                if (m <= j)
                    continue;
                // Cuts the signature from the method name to the parameter list, leaving the bare
                // name needed by getMethod.
                str = str.substring(j, m);
                try {
                    Method localMethod3 = localClass.getMethod(str, new Class[]{int.class});
                    Object localObject2 = localMethod3.invoke(localTelephonyManager, new Object[]{0});
                    if (localObject2 != null)
                        resultDeviceId = localObject2.toString();
                } catch (Exception localException) {	}
            }
        } catch (Exception localException) {	}
        try {
            if (resultDeviceId.length() < 15)
                if (ContextCompat.checkSelfPermission(paramContext, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
                    resultDeviceId = localTelephonyManager.getDeviceId();
        } catch (Exception localException) {	}
        return resultDeviceId;
    }


    /**
     * Requests fixes every 1000 ms with no minimum distance, either from the GPS provider or by
     * Criteria asking for fine accuracy, bearing and speed, and then attaches the satellite
     * listener. Without fine location permission it does nothing. Callers must call
     * stopLocationUpdates first so the listener is not registered twice.
     */
    protected void startLocationUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (gpsProviderMode > 0) {
                    Criteria cr = new Criteria();
                    cr.setAccuracy(Criteria.ACCURACY_FINE);
                    cr.setPowerRequirement(Criteria.POWER_HIGH);
                    cr.setBearingRequired(true);
                    cr.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                    cr.setSpeedRequired(true);
                    cr.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
                    locationManager.requestLocationUpdates(1000, 0, cr, locationListener, null);
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, locationListener);
                }

                if (locationManager != null)
                    locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
    }

    /**
     * Switches to mode 0 after the speed has stayed above rayAutoSpeed for rayAutoDuration, and
     * back to defaultRayMode after it has stayed at or below for as long. With 90 km/h and 180000
     * ms, driving at 100 km/h from time t makes hysteresisTimer = t, and a switch is requested
     * after t + 180 s. Dropping to 80 km/h stores -now, which restarts the wait. The request goes
     * through setRayMode, and processLocation applies it right after this call.
     */
    void updateAutoRayMode(float speed)
    {
        int newMode = defaultRayMode;

        if (speed > rayAutoSpeed && hysteresisTimer <= 0)
            hysteresisTimer = System.currentTimeMillis();
        if (speed <= rayAutoSpeed && hysteresisTimer >= 0)
            hysteresisTimer = -System.currentTimeMillis();

        // switch only after the speed stayed on one side of the threshold long enough
        if (System.currentTimeMillis() - (Math.abs(hysteresisTimer)) <= rayAutoDuration)
            return;

        if (hysteresisTimer > 0)
            newMode = 0;
        if (hysteresisTimer < 0)
            newMode = defaultRayMode;

        if (newMode != cityMode)
            setRayMode(newMode);
    }

    /**
     * When leaving the fix state, the controller is reset before the status changes. The
     * assignment must come before buildStatusNotification, which reads gpsStatus for the icon and
     * text. Each call also clears the widget and refreshes the foreground notification.
     */
    public void setGpsStatus(int sts)
    {


        if (gpsStatus > 1 && sts <= 1 && controller != null)
        {
            controller.reset();
        }

        gpsStatus = sts;
        clearWidget();
        if (controller != null)
            controller.stopNotifier(gpsStatus);

        if (gpsStatus < 2) {
            fixValid = false;
            accuracy = 1000;
        }
        if (broadcastEnabled && gpsStatus < 2) {

            Intent in = new Intent("Strelka_GPS_Info");
            in.putExtra("status", gpsStatus);
            sendBroadcast(in);

        }

        updateGpsListener();
        startForeground(notificationId, buildStatusNotification());
    }



    /**
     * Sends the status to WidgetService, and at speeds above 5 km/h with a fix, the speed or the
     * next point. widgetCounter runs 1,2,3,4,0 when widgetCycle is 2, so two of every five calls
     * prefer speed and three prefer the next point, each falling back to the other when its widget
     * option or data is missing.
     */
    public void updateWidget(int spd, String next, int nextD)
    {
        if (widgetCounter++ >= widgetCycle*2)
            widgetCounter = 0;

        Intent i = new Intent(this, WidgetService.class);
        i.putExtra("gpsstatus", gpsStatus);
        if (spd > 5 && gpsStatus > 1) {
            if (widgetCounter < widgetCycle) {
                if (showSpeedWidget) {
                    i.putExtra("gpsspeed", spd);
                } else if (showRadarWidget && next.length() > 0 && nextD > 0) {
                    i.putExtra("nextCam", next);
                    i.putExtra("nextCamDist", nextD);
                }
            } else {
                if (showRadarWidget && next.length() > 0 && nextD > 0){
                    i.putExtra("nextCam", next);
                    i.putExtra("nextCamDist", nextD);
                } else if (showSpeedWidget) {
                    i.putExtra("gpsspeed", spd);
                }
            }
        }

            // From API 26 the widget service is started through WidgetService.startCompat; older
            // versions use startService.
            if (android.os.Build.VERSION.SDK_INT >= 26)
                WidgetService.startCompat(this, i);
            else
                startService(i);
    }

    @SuppressLint("NewApi")
    void processLocation(Location location)
    {
        if (processingFix || location == null)
            return;

        // On API 18 and later, fixes from a mock provider are logged and dropped unless debug
        // logging is on.
        if (Build.VERSION.SDK_INT > 17 && location.isFromMockProvider()) {
            if (!AppLogger.debugEnabled) {
                AppLogger.logError(null, 1571, 1);
                return;
            }
        }
        processingFix = true;
        String rstr = "";

        // Ends the demo once the simulated latitude falls below testOffset. Modes 1 to 9 only
        // stop; modes above 10 also broadcast "Strelka_TestFinish". Mode 10 has neither check.
        if (testMode > 0) {
            if (testMode > 0 && testMode < 10)
                if (location.getLatitude() < testOffset)
                    stopSelf();

            if (testMode > 10)
                if (location.getLatitude() < testOffset){
                    sendBroadcast(new Intent("Strelka_TestFinish"));
                    stopSelf();
                }
        }

        try {
            // Raises this thread to priority -11 if it is lower; errors from the priority call are
            // ignored.
            if (android.os.Process.getThreadPriority(android.os.Process.myTid()) > -11)
                android.os.Process.setThreadPriority(-11);
        } catch (Exception e){}


        if (controller != null)
            controller.onLocation(location);
        accuracy = location.getAccuracy();

        float spd = location.getSpeed() * msToKmh;

        if (prevLocation == null) {
            prevLocation = new Location(LocationManager.GPS_PROVIDER);
            prevLocation.set(location);
            processingFix = false;
            return;
        }

        // Heading is the bearing from the previous fix to this one, not the provider's bearing.
        // initialBearing already returns 0 to 360, and the adjustment only covers negative values.
        float az = bearingBetween(prevLocation, location);
        if (az >= -180 && az < 0)
            az += 360;

        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();
        lastBearing = az;
        lastSpeed = (int)spd;

        // The loaded area is reused until the car is more than MAX_DISTANCE minus THIRD_DISTANCE
        // from where it was loaded. For example, with 5000 and 2000 a reload happens after moving
        // more than 3000 m.
        float activeRange = radarMap.MAX_DISTANCE - radarMap.THIRD_DISTANCE;
        float displ = 0;

        if (queryLocation != null)
            displ = distanceBetween(location, queryLocation);

        if (!GPSService.running) {
            processingFix = false;
            return;
        }

        if ((queryLocation != null && displ > activeRange) ||
                queryLocation == null || dbPoints == null || rayModeChanged) {
            reloadPoints(location);
        }

        if (activePoints == null)
            activePoints = new ArrayList<TrackedPoint>(5);

        if (dbPoints != null && activePoints != null) {

            // Order matters: the auto mode may post a rayMode request that applyRayMode applies on
            // this same fix. A second applyRayMode call covers radarMap being null, and if it is
            // still null the service stops.
            if (rayModeAuto)
                updateAutoRayMode(spd);

            if (pendingSaveType > 0)
                autoSavePoint();

            if (rayMode >= 0)
                applyRayMode();

            if (radarMap == null)
                applyRayMode();

            if (radarMap == null) {
                stopSelf();
                AppLogger.logError(null, 1571, 4);
                processingFix = false;
                return;
            }

            activePoints.clear();

            // Below 5 km/h the heading is unreliable, so points are not scanned. addNearbyPoint
            // may add one close point instead, and the turn filter state is reset.
            if (spd >= 5) {



                // limit sudden heading jumps to a per-mode step
                if (turnFilterEnabled) {
                    // Limits jumps above the per-mode step from DISTANCE_STEPS. For example, with
                    // step 30, lastHeading 10 and raw 60, the heading becomes 40 and turnCounter
                    // 1. A third clamp the same way brings the counter to maxSkips, after which
                    // raw headings pass until a jump within the step resets the counter to 0. A
                    // jump the other way restarts counting at -1 or 1. The diff is wrapped first,
                    // so 350 to 10 counts as +20.
                    if (lastHeading >= 0) {
                        float diff = az - lastHeading;

                        if (diff > 180)
                            diff -= 360;
                        if (diff < -180)
                            diff += 360;
                        if (cityMode >= 0 && cityMode < 3 && Math.abs(diff) > radarMap.DISTANCE_STEPS[cityMode]) {
                            if (diff > 0 && turnCounter >= 0 && turnCounter < maxSkips) {
                                turnCounter++;
                                az = lastHeading + radarMap.DISTANCE_STEPS[cityMode];
                            }
                            if (diff > 0 && turnCounter < 0) {
                                turnCounter = 1;
                                az = lastHeading + radarMap.DISTANCE_STEPS[cityMode];
                            }
                            if (diff < 0 && turnCounter <= 0 && turnCounter > -maxSkips) {
                                turnCounter--;
                                az = lastHeading - radarMap.DISTANCE_STEPS[cityMode];
                            }
                            if (diff < 0 && turnCounter > 0) {
                                turnCounter = -1;
                                az = lastHeading - radarMap.DISTANCE_STEPS[cityMode];
                            }

                            if (az >= 360)
                                az -= 360;
                            if (az < 0)
                                az += 360;
                        } else
                            turnCounter = 0;
                    }
                    lastHeading = az;
                }

                if (!GPSService.running){
                    processingFix = false;
                    return;
                }

                rstr = "";

                for (int i = 0; i < dbPoints.size(); i++) {
                    TrackedPoint rs = dbPoints.get(i);
                    if (rs == null) continue;

                    // A skipped or blocked point is marked active, which here excludes it from the
                    // scan below, and the controller's suppress counters are cleared.
                    // controller.reset() is called for each match.
                    if (skipPointId > 0 && rs.createdAt == skipPointId ||
                            blockedPointId > 0 && rs.createdAt == blockedPointId) {
                        rs.active = true;
                        dbPoints.get(i).active = true;

                        if (controller != null) {
                            controller.suppressCount = 0;
                            controller.suppressDelay = 0;
                        }

                        if (blockedPointId > 0) {
                            String guid = UUID.randomUUID().toString();
                            String msgBlocked = getString(R.string.db_UpointBlocked);
                            DBHelper db = null;
                            try {
                                db = DBHelper.getInstance(this);
                                db.openWriteDatabase();
                                db.insertUserPoint(-1, guid, rs.lon, rs.lat, rs.label + "b", 0, rs.accuracy, rs.bearing, msgBlocked + " " + rs.note);
                            } catch(Exception e) {
                                AppLogger.logError(e, 1010, 3021);
                            } finally {
                                if (db != null)
                                    db.close();
                            }

                            AppLogger.showToast(getBaseContext(), R.drawable.infod, "", getString(R.string.db_UpointBlocked), 0);
                            blockedPointId = -1;
                        }

                        if (pinnedCamera != null && skipPointId == pinnedCamera.createdAt)
                            pinnedCamera = null;
                        if (nearestCamera != null && skipPointId == nearestCamera.createdAt)
                            nearestCamera = null;
                        skipPointId = -1;
                        controller.reset();
                    }
                    // Points marked active are excluded; only the others can be copied or become
                    // candidates.
                    if (!rs.active) {
                        if (copyPointId > 0 && rs.createdAt == copyPointId) {
                            String guid = UUID.randomUUID().toString();
                            DBHelper db = null;
                            try {
                                db = DBHelper.getInstance(this);
                                db.openWriteDatabase();
                                db.insertUserPoint(-1, guid, rs.lon, rs.lat, rs.label, rs.speed, rs.accuracy, rs.bearing, rs.note);
                            } catch(Exception e) {
                                AppLogger.logError(e, 1010, 3031);
                            } finally {
                                if (db != null)
                                    db.close();
                            }

                            copyPointId = -1;
                            AppLogger.showToast(getBaseContext(), R.drawable.infod, "", getString(R.string.db_UpointCopy), 0);
                        }

                        // Points with no configured type for their label, or when the car is
                        // slower than the type's minSpeed, are skipped before any distance work.
                        RadarAlert ra = radarMap.getRadarType(rs.label);
                        if (ra == null || spd < ra.minSpeed)
                            continue;

                        Location rsLoc = rs.toLocation();
                        int dist = (int) distanceBetween(rsLoc, location);
                        // Only points within the type's maxDistance in metres go on to the angle
                        // checks.
                        if (dist < ra.maxDistance) {

                            float z2;
                            int isAngOK = 0;

                            z2 = bearingBetween(location, rsLoc);
                            // standbyOn is true for the point whose createdAt matches the
                            // controller's alertTime, and computeRayAngle takes it as its second
                            // argument.
                            boolean standbyOn = (controller != null && rs.createdAt == controller.alertTime);
                            float a = radarMap.computeRayAngle(dist, standbyOn, rs.sector, ra.fixed, fixValid, cityMode);
                            float da = getDAngle(z2, az);

                            // point is behind: forget its tracking state
                            if (da > 150 && !rs.label.equals("227") && rs.zone==0) {
                                if (rs.events != null)
                                    rs.events.size();
                                rs.reset();
                            }

                            // A native result of 1 accepts the point; the later checks can only
                            // turn it back to 0.
                            isAngOK = getAC(dist, da, a, az, rs.bearing, rs.accuracy);


                            // In city modes the result is rechecked. cLevel is at least 350 m, or
                            // 650 m for zone 1 with sector up to 1, and zone 1 or sector above 5
                            // points further than that are rejected. Otherwise, sectored points
                            // need both the heading and the bearing to the point within a
                            // tolerance of the point's bearing: 12.3 degrees, 7.85 for sectors 6
                            // and 7, and 90% of that in mode 2. For example, heading 100, point
                            // bearing 95 and bearing to point 104 give 5 and 9, which is accepted.
                            if (cityMode > 0 && isAngOK == 1) {

                                int cLevel = rs.level;
                                if (rs.level < 350)
                                    cLevel = 350;

                                if (rs.zone == 1 && rs.sector <= 1)
                                    cLevel = 650;

                                if ((rs.zone == 1 || rs.sector > 5) && dist > cLevel)
                                    isAngOK = 0;
                                else {
                                    if (rs.sector > 0) {
                                        float maxIntroFlag = 12.3f;
                                        float zonDif, zbearDif;
                                        if (rs.sector == 6 || rs.sector == 7)
                                            maxIntroFlag = 7.85f;
                                        if (cityMode == 2)
                                            maxIntroFlag = maxIntroFlag * 0.90f;
                                        zonDif = Math.abs(az - rs.bearing);
                                        if (zonDif > 180)
                                            zonDif = 360 - zonDif;
                                        zbearDif = Math.abs(z2 - rs.bearing);
                                        if (zbearDif > 180)
                                            zbearDif = 360 - zbearDif;
                                        if (zonDif < maxIntroFlag && zbearDif < maxIntroFlag)
                                            isAngOK = 1;
                                        else
                                            isAngOK = 0;
                                    }
                                }
                            }

                            // Without a license, points with numeric ids 192, 156 and 16 are
                            // accepted only within 150 m.
                            if (!licensed && (rs.numericId == 192 || rs.numericId == 156 || rs.numericId == 16) && dist > 150)
                                isAngOK = 0;

                            if (isAngOK == 1) {
                                Alert al = ra.selectAlert(dist, rs, spd);

                                if (AppLogger.debugEnabled)
                                    rstr += String.format(Locale.US, "rid=%d: ca=%.1f, ra=%.1f, da=%.1f, a=%.1f, isAngOK=%d, rdpr=%b #", rs.createdAt, az, z2, da, a, isAngOK, al != null);

                                if (al != null) {

                                    // passCount is the distance minus the type offset with a floor
                                    // of 2: 300 m with offset 50 gives 250, and 40 m with offset
                                    // 50 gives 2.
                                    rs.distance = dist;
                                    rs.threshold = ra.maxDistance;
                                    rs.passCount = dist;
                                    rs.passCount = dist - ra.offset;
                                    if (rs.passCount < 2)
                                        rs.passCount = 2;
                                    rs.alertMode = ra.mode;
                                    // Relative angle wrapped into -180..180, so a bearing to the
                                    // point of 10 with heading 350 gives -340 + 360 = 20.
                                    rs.angle = z2 - az;
                                    if (rs.angle > 180)
                                        rs.angle = rs.angle - 360;
                                    if (rs.angle < -180)
                                        rs.angle = rs.angle + 360;
                                    rs.offset = a;
                                    rs.setTracker(al);
                                    activePoints.add(rs);
                                }

                            }
                        }

                        if (!GPSService.running){
                            processingFix = false;
                            return;
                        }
                    }
                }
            } else {
                addNearbyPoint(location);
                lastHeading = -1;
                turnCounter = 0;
            }


            // Sorting comes before the pinned and nearest steps, because those insert at index 0
            // and must stay in front.
            if (activePoints.size() > 0)
                Collections.sort(activePoints, new CandidateComparator());

            // These steps run only when the keyByte2 and keyByte5 values from the license check in
            // onStartCommand match.
            if (keyByte2 == keyByte5){
                updatePinnedCameras(location);
                addNearestCamera(location);
            }


            if (keyByte2 == keyByte5)
                flagAlertablePoints();
            addVirtualCamera();

            if (GPSService.running == false) {
                processingFix = false;
            }

            // The controller gets the final list, in which index 0 is the most urgent entry, along
            // with the current settings and fix.
            if (controller != null)
                controller.onAlertsUpdated(activePoints, radarMap, location);

            String next = "";
            int nextD = 0;
            if (activePoints != null && activePoints.size() > 0){
                next = activePoints.get(0).label;
                nextD = activePoints.get(0).distance;
            }
            if (showSpeedWidget || showRadarWidget)
                updateWidget((int)spd, next, nextD);

            // prevLocation moves to this fix only after a full pass, so the next heading is
            // measured from here.
            if (prevLocation == null){
                prevLocation = new Location(location);
            } else {
                prevLocation.set(location);
            }

            // The track writer gets each processed fix, together with the per-point debug text
            // when debug logging is on.
            if (makeTrack && trackRecorder != null)
                trackRecorder.writePoint(location, rstr);

            processingFix = false;
            // A skip request lasts one full pass; after that, exclusion relies on the active flag
            // set during the scan.
            skipPointId = -1;
        } else
            processingFix = false;

    }

    /**
     * Returns the initial bearing in degrees from start to end, 0 to 360 clockwise from north.
     */
    public static float bearingBetween(Location startLocation, Location endLocation) {
        return (float) initialBearing(startLocation.getLatitude(),startLocation.getLongitude(),endLocation.getLatitude(),endLocation.getLongitude());
    }

    /**
     * Returns the great-circle distance in metres computed by greatCircleDistance.
     */
    public static float distanceBetween(Location startLocation, Location endLocation) {
        return (float) greatCircleDistance(startLocation.getLatitude(),startLocation.getLongitude(),endLocation.getLatitude(),endLocation.getLongitude());
    }

    /**
     * Static, so other components can request a mode; it is ignored unless the service is running
     * and is applied by applyRayMode on the next fix.
     */
    static void setRayMode(int mode) {
        if (running)
            rayMode = mode;
    }

    /**
     * Request picked up by the next processed fix; see pendingSaveType for the values.
     */
    static void setPendingSaveType(int saveMode) {
        pendingSaveType = saveMode;
    }

    /**
     * Launches each package in the comma-separated autostartApps list on a background thread, 300
     * ms apart. Empty entries and packages without a launch intent are skipped, and each failure
     * is logged without stopping the rest.
     */
    private void launchAutostartApps() {

        new Thread(new Runnable() {
            public void run() {
                if (autostartApps != null && autostartApps.length() > 0) {
                    try {
                        String[] arr = autostartApps.split(",");
                        if (arr != null) {
                            for (String str : arr) {
                                if (str == null || str.length() <= 0)
                                    continue;
                                Intent intentCar = getPackageManager().getLaunchIntentForPackage(str);
                                if (intentCar != null) {
                                    try {
                                        startActivity(intentCar);
                                        TimeUnit.MILLISECONDS.sleep(300);
                                    } catch (Exception e) {
                                        AppLogger.logError(e, 1010, 3011);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        AppLogger.logError(e, 1010, 3015);
                    }
                }
            }
        }).start();
    }

    /**
     * Through a root shell, force-stops each package in autostartApps (lower-cased) and then exits
     * the shell. If the shell cannot start, it only brings up the home screen.
     */
    private void forceStopAutostartApps()
    {
        DataOutputStream os = null;
        Process process= null;

        try {
            // One shell receives every command; os ends up wrapping its stream and is reused in
            // finally to send exit and close it.
            process = Runtime.getRuntime().exec("su");
            if (process != null && autostartApps != null && autostartApps.length() > 0) {
                try {
                    String[] arr = autostartApps.split(",");
                    if (arr != null) {
                        for (String str : arr) {
                            if (str == null || str.length() <= 0)
                                continue;
                            try{
                                os = new DataOutputStream(process.getOutputStream());
                                os.writeBytes("am force-stop "+str.toLowerCase()+"\n");
                                os.flush();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                } catch(Exception e) {
                    AppLogger.logError(e, 1010, 3015);
                }
            }
        } catch (Exception e) {
        } finally {
            if (process != null) {
                try {
                    if (os == null)
                        os = new DataOutputStream(process.getOutputStream());
                    os.writeBytes("exit\n");
                    os.flush();
                    os.close();
                } catch (Exception e) {
                }
            }
        }

        // no root shell: just go to the home screen
        if (process == null) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StrelkaApplication.getAppContext().startActivity(homeIntent);
        }
    }

    /**
     * Reloads the limits of the "777" type from the given mode and drops virtualCamera so
     * addVirtualCamera rebuilds it with the new values; null or empty modes change nothing.
     */
    void updatePorogMode(String mode) {
        if (radarMap != null && mode != null && mode.length() > 0) {
            PorogRayType rt = (PorogRayType) radarMap.getRadarType("777");
            if (rt != null)
                rt.loadPorog(mode);
            virtualCamera = null;
        }
    }

    /**
     * Detaches both listeners and drops locationManager, so startLocationUpdates fetches it again.
     */
    protected void stopLocationUpdates() {
        if (locationManager != null)
            locationManager.removeGpsStatusListener(gpsStatusListener);
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        locationManager = null;
    }

    /**
     * Used below 5 km/h when nothing is active. Adds the first nearby point whose type's first
     * alert has type 1 and that lies within 40 m, or within half its level when the level is 40 to
     * 200 (level 120 allows 60 m).
     */
    void addNearbyPoint(Location location)
    {
        if (activePoints != null && activePoints.size() < 1)
        {
            if (nearbyPoints != null && nearbyPoints.size() > 0){
                for (int i=0; i < nearbyPoints.size(); i++)
                {
                    TrackedPoint nPoint = nearbyPoints.get(i);
                    if (nPoint==null)
                        continue;
                    RadarAlert ra = radarMap.getRadarType(nPoint.label);
                    if (ra == null || ra.alerts[0] == null)
                        continue;
                    if (ra.alerts[0].type == 1)
                    {
                        int md = (int)distanceBetween(nPoint.toLocation(), location);

                        int dif = 40;
                        if (nPoint.level >= 40 && nPoint.level <= 200)
                            dif = nPoint.level / 2;
                        if (md < dif)
                        {
                            activePoints.add(nPoint);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decrypts a hex string with the cipher prepared in onStartCommand. Null or empty input gives
     * null. On any exception it logs and returns whatever was decrypted so far, which is null if
     * doFinal failed.
     */
    public byte[] decryptPayload(String orig){
        if ((orig == null) || (orig.length() == 0)) {
            return null;
        } else {
            byte[] enc = null;
            byte[] dec = null;
            try {
                cipher.init(Cipher.DECRYPT_MODE, cipherKey, cipherIv);
                enc = hexToBytes(orig);
                dec = cipher.doFinal(enc);

                // drop the zero bytes left by the block padding
                if (dec.length > 0) {
                    // cz counts every zero byte in the result, and that many bytes are then cut
                    // from the end; 16 decrypted bytes ending in 3 zero bytes give 13 bytes back.
                    int cz = 0;
                    int n = dec.length - 1;
                    while (n >= 0) {
                        if (dec[n] == 0)
                            cz++;
                        n--;
                    }

                    if (cz > 0) {
                        byte[] byteResult = new byte[dec.length - cz];
                        System.arraycopy(dec, 0, byteResult, 0, dec.length - cz);
                        return byteResult;
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(e, 1010, 3071);
            }
            return dec;
        }
    }

    /**
     * Only when no other point is active: builds virtualCamera once from the "777" type if its
     * limit is at least 50 and a mode is loaded, advances it with lastSpeed, and adds it when its
     * target speed is below the current speed and it is not already active. startCooldown runs
     * before each such add.
     */
    void addVirtualCamera() {
        int targetSpeed = 0;

        if (activePoints != null && activePoints.size() < 1 ) {
            if (virtualCamera == null) {
                PorogRayType rt = (PorogRayType) radarMap.getRadarType("777");

                if (rt != null && rt.porogSpeedLimit >= 50 && rt.porogMode.length() > 0) {
                    try {
                        virtualCamera = new DecayingPoint(rt.porogSpeedLimit);
                        virtualCamera.setTracker(radarMap.getRadarType("777").alerts[0]);
                        virtualCamera.flags[0] = false;
                        virtualCamera.distance = 1;
                    } catch(Exception e) {
                        virtualCamera = null;
                    }
                }
            }

            if (virtualCamera != null) {
                virtualCamera.tick(lastSpeed);
                targetSpeed = virtualCamera.speed;

                if (targetSpeed < lastSpeed && !virtualCamera.active) {
                    virtualCamera.startCooldown();
                    activePoints.add(virtualCamera);
                }
            }
        }
    }

    /**
     * Like setRayMode, but it also turns off the density-based choice in reloadPoints, so the
     * manual mode stays.
     */
    void setRayModeManual(int idx)
    {
        if (running)
            rayMode = idx;
        autoRayAllowed = false;
    }

    /**
     * Keeps a zoned point (not "227") once it comes within max(lastSpeed, 70) metres, for example
     * 70 m at 50 km/h and 90 m at 90 km/h. When it is no longer in the list, it stays at index 0
     * while within 125 m and not skipped. Its distance shrinks as the car approaches, and once the
     * distance stops shrinking it gets threshold 125, distance 1 and passCount equal to the real
     * distance. Beyond 125 m it is reset and forgotten.
     */
    void addNearestCamera(Location location)
    {
        int myspeed = lastSpeed;
        if (myspeed < 70)
            myspeed = 70;

        boolean hasCamera = false;
        for (TrackedPoint nPoint : activePoints) {
            if (nPoint.zone > 0 && nPoint.distance < myspeed && !nPoint.label.equals("227")) {
                nearestCamera = nPoint;
                hasCamera = true;
            }
        }

        if (!hasCamera && nearestCamera != null) {
            double rdist = distanceBetween(nearestCamera.toLocation(), location);
            // 125000/1000d is 125 metres.
            if (rdist < 125000/1000d && skipPointId != nearestCamera.createdAt) {
                if (nearestCamera.distance > rdist)
                    nearestCamera.distance = (int)rdist;
                else {
                    nearestCamera.threshold = 125;
                    nearestCamera.distance = 1;
                    nearestCamera.passCount = (int)rdist;
                }

                activePoints.add(0, nearestCamera);
            } else {
                nearestCamera.reset();
                nearestCamera = null;
            }
        }
    }

    /**
     * Marks the controller's current alert active, which excludes it, and records its id so the
     * next processLocation pass drops it from the pinned or nearest slot and resets the
     * controller.
     */
    void ignoreCurrentCamera() {
        if (controller != null && controller.currentAlert != null) {
            controller.currentAlert.active = true;
            skipPointId = controller.currentAlert.createdAt;
        }
    }

    /**
     * Tracks "227" points across fixes. The first one seen becomes pinnedCamera, and the loop ends
     * for that fix. Later fixes update the pinned one and, if present, a second one with the
     * current fix, lastBearing and lastSpeed. The second one, when first seen, becomes
     * secondaryCamera. Without a license, pinnedCamera is cleared.
     */
    void updatePinnedCameras(Location location) {
        boolean freshCamera = true;

        for (TrackedPoint pinb : activePoints) {
            if (!pinb.label.equals("227"))
                continue;

            if (pinnedCamera == null) {
                pinnedCamera = new MovingPoint(pinb);
                pinnedCamera.tracker = pinb.tracker;
                pinnedCamera.flags[0] = true;
                break;
            }

            if (pinnedCamera != null && pinb.createdAt == pinnedCamera.createdAt) {
                Location sloc = new Location(location);
                sloc.setTime(System.currentTimeMillis());
                sloc.setBearing((float)lastBearing);

                // lastSpeed is in km/h, so the speed given to updateLocation is in km/h.
                sloc.setSpeed(lastSpeed);

                pinnedCamera.updateLocation(sloc);
                freshCamera = false;
            }

            if (pinnedCamera != null && pinb.createdAt != pinnedCamera.createdAt &&
                    secondaryCamera == null) {
                secondaryCamera = new MovingPoint(pinb);
                secondaryCamera.tracker = pinb.tracker;
                secondaryCamera.flags[0] = true;
                pinb.flags[0] = true;
            }

            if (pinnedCamera != null && secondaryCamera != null &&
                    pinb.createdAt == secondaryCamera.createdAt) {
                Location sloc = new Location(location);
                sloc.setTime(System.currentTimeMillis());
                sloc.setBearing((float)lastBearing);

                sloc.setSpeed(lastSpeed);

                secondaryCamera.updateLocation(sloc);
            }
        }

        if (!licensed)
            pinnedCamera = null;

        if (pinnedCamera != null)
        {
            RadarAlert ra = radarMap.getRadarType(pinnedCamera.label);
            if (ra != null && lastSpeed >= ra.minSpeed)
            {
                location.setTime(System.currentTimeMillis());
                location.setBearing((float)lastBearing);
                // When evaluate returns true or the point is skipped, the pinned camera is reset
                // and the secondary one, if any, is promoted with its flag cleared.
                if (pinnedCamera.evaluate(location, secondaryCamera) || skipPointId == pinnedCamera.createdAt) {
                    pinnedCamera.reset();
                    pinnedCamera = null;

                    if (secondaryCamera != null) {
                        pinnedCamera = new MovingPoint(secondaryCamera);
                        pinnedCamera.tracker = secondaryCamera.tracker;
                        pinnedCamera.flags[0] = false;
                        secondaryCamera = null;
                    }
                }
            }
        }

        if (!licensed)
            pinnedCamera = null;

        // freshCamera stays true when no list entry matched the pinned id on this fix. A pinned
        // camera that is not active is then put at index 0 with distance 1, provided the car is at
        // least at the type's minSpeed.
        if (pinnedCamera != null && !pinnedCamera.active && freshCamera)
        {
            RadarAlert ra = radarMap.getRadarType(pinnedCamera.label);
            if (ra != null && lastSpeed >= ra.minSpeed)
            {
                pinnedCamera.distance = 1;
                activePoints.add(0, pinnedCamera);
            }
        }
    }

    /**
     * Records lastSpeed on each active point; any point reporting a change marks dirtyPoints so
     * savePoints writes its statistics later.
     */
    void flagAlertablePoints()
    {
        for (TrackedPoint tp : activePoints) {
            if (tp != null) {
                if (tp.addEvent(lastSpeed))
                    dirtyPoints = true;
            }
        }
    }

    /**
     * Saves statistics, then loads the points inside a box around the fix that covers
     * MAX_DISTANCE, adds user points and the demo points of the current test mode, and records
     * queryLocation. Points currently in use are excluded from the load by id and added back as
     * objects, so their tracking state survives. When allowed, the ray mode is also picked from
     * how many cameras were loaded.
     */
    void reloadPoints(Location location)
    {
        double mls = (radarMap.MAX_DISTANCE + 1);
        float lonInc = 0.2f;
        float latInc = 0.3f;
        double tempDistPad = mls;
        String skippedIds = "";
        savePoints();


        // find the latitude/longitude padding that covers the search radius
        while (tempDistPad > radarMap.MAX_DISTANCE && latInc > 0) {
            Location tmpLoc = new Location(LocationManager.GPS_PROVIDER);
            tmpLoc.set(location);
            tmpLoc.setLatitude(location.getLatitude() + latInc);
            tempDistPad = distanceBetween(location, tmpLoc);
            latInc -= 0.01f;
        }

        // The loop stops one step after the first offset within MAX_DISTANCE, so adding 0.02 gives
        // one step beyond it. With 5000 m, 0.05 degrees (about 5566 m) is too far, 0.04 (about
        // 4453 m) fits, latInc ends at 0.03, and the pad is 0.05. If the search runs down to 0.01
        // or less, the pad falls back to 0.3.
        float latPad = latInc > 0.01f ? (latInc + 0.02f) : 0.3f;

        tempDistPad = mls;
        // Same search along longitude. Degrees of longitude shrink with latitude, so this pad is
        // usually larger than the latitude pad.
        while (tempDistPad > radarMap.MAX_DISTANCE && lonInc > 0) {
            Location tmpLoc = new Location(LocationManager.GPS_PROVIDER);
            tmpLoc.set(location);
            tmpLoc.setLongitude(location.getLongitude() + lonInc);
            tempDistPad = distanceBetween(location, tmpLoc);
            lonInc -= 0.01f;
        }


        float lonPad = lonInc > 0.01f ? (lonInc + 0.02f) : 0.3f;

        double minLon, maxLon, minLat, maxLat;
        minLon = location.getLongitude() - lonPad;
        maxLon = location.getLongitude() + lonPad;
        minLat = location.getLatitude() - latPad;
        maxLat = location.getLatitude() + latPad;

        // Ids of the current candidates go into the exclusion list so the reload does not create
        // fresh copies of them.
        if (activePoints != null)
            for (TrackedPoint rs : activePoints){
                if (skippedIds.length() > 0)
                    skippedIds += ",";
                skippedIds += String.valueOf(rs.createdAt);
            }

        ArrayList<TrackedPoint> skipped = new ArrayList<TrackedPoint>();
        // Excluded points within SECOND_DISTANCE are also kept out of the reload. Those further
        // than minDistance (15 m, or half of lastSpeed above 30 km/h, e.g. 50 m at 100 km/h) are
        // kept as objects, while closer ones are dropped from this load.
        if (dbPoints != null) {
            float minDistance = 15;
            if (lastSpeed > 30)
                minDistance = lastSpeed * 0.5f;
            for (TrackedPoint tp : dbPoints) {
                if (tp != null) {
                    if (tp.active)
                    {
                        float distPoint = Math.abs(distanceBetween(tp.toLocation(), location));
                        if (distPoint < radarMap.SECOND_DISTANCE) {
                            if (skippedIds.length() > 0) skippedIds += ",";
                            skippedIds += String.valueOf(tp.createdAt);
                            if (distPoint > minDistance)
                                skipped.add(tp);
                        }
                    }
                }
            }
        }

        if (dbPoints != null)
            dbPoints.clear();
        dbPoints = null;

        int errStage = 7050;
        DBHelper db = null;

        try {
            db = DBHelper.getInstance(this);
            db.openReadDatabase();
            errStage = 7051;

            // The DB returns points in the box minus the excluded ids, and it also receives
            // nearbyPoints. If this fails, dbPoints stays null and is later replaced by an empty
            // list.
            dbPoints = db.loadRadarsInArea(minLon, maxLon, minLat, maxLat, skippedIds, nearbyPoints);
            db.close();
        } catch(Exception e) {
            AppLogger.logError(e, 1010, errStage);


            // Error toasts are limited to one per 10 seconds through nextDbErrorTime.
            long renewTime = System.currentTimeMillis();
            if (nextDbErrorTime < renewTime) {
                AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.db_openError), 1);
                nextDbErrorTime = renewTime + 10000;
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        errStage++;

        // Candidates and kept excluded points are added back outside test modes, so their counters
        // and flags carry across the reload.
        if (dbPoints != null && activePoints != null && testMode < 1)
            dbPoints.addAll(activePoints);

        if (dbPoints != null && testMode < 1)
            dbPoints.addAll(skipped);

        if (dbPoints == null)
            dbPoints = new ArrayList<TrackedPoint>();

        // Degrees of latitude per metre used to place demo points: 340 m * 0.000009055 is about
        // 0.0031 degrees.
        final float ldist = 0.000009055f;
        // Demo points get flag 1 in this argument position when the mode is 1 and the moto variant
        // is on.
        int test_moto = (radarMap != null && radarMap.rayModeMoto && cityMode == 1) ? 1 : 0;

        // demo points placed south of the simulated start position
        if (testMode == 1) {
            int pamat1;
            pamat1 = 340;
            if (radarMap != null && licensed) {
                pamat1 = radarMap.getRadarType("15").maxDistance;
            }
            // The demo route runs south from latitude 55.887, so the first point is placed one
            // alert range south of the start (340 m unless licensed) and the rest further south.
            // Unlicensed spacing is shorter.
            float rmLon = 55.887f - (float)(test_moto == 1 ? 650 : pamat1)*ldist;
            dbPoints.add(new TrackedPoint(99999992, 37.8501, rmLon, "15", 80, 1, 179, "Тест 1 из 5", 0, test_moto, 0, 1, 2, 0));
            rmLon -= 0.0003f;
            dbPoints.add(new TrackedPoint(99999993, 37.8499, rmLon, "206", 80, 1, 181, "Тест 2 из 5", 0, test_moto, 0, 0, 2, 0));
            if (licensed) {
                rmLon -= 0.0032f;
            } else
                rmLon -= 0.0027f;
            dbPoints.add(new TrackedPoint(99999991, 37.8500, rmLon, "192", 60, 1, 182, "Тест 3 из 5", 0, 1, 1, 0, 2, 0));
            if (licensed) {
                rmLon -= 0.0030f;
            } else
                rmLon -= 0.0023f;
            dbPoints.add(new TrackedPoint(99999994, 37.8490, rmLon, "16", 0, 1, 181, "Тест 4 из 5", 0, test_moto, 0, 0, 2, 0));
            if (radarMap != null)
                rmLon -= ((radarMap.getRadarType("227").maxDistance - 30) * ldist);
            else
                rmLon -= (150 * ldist);
            dbPoints.add(new TrackedPoint(9991, 37.8501, rmLon, "227", 60, 1, 178, "Автодория-330м", 0, test_moto, 0, 0, 2, 330));
            rmLon -= 0.0030f;
            dbPoints.add(new TrackedPoint(9992, 37.8500, rmLon, "227", 60, 1, 182, "Автодория-330м", 0, test_moto, 0, 0, 2, 330));

            if (licensed) {
                rmLon -= 0.0040f;
            } else
                rmLon -= 0.0027f;

            // The end latitude lies a little past the last point, so the run stops after the final
            // point has been passed.
            rmLon -= 0.002715f;

            testOffset = rmLon;
        }

        if (testMode == 2) {
            float rmLon = 0;
            int pamat = 350;
            if (radarMap != null && licensed)
                pamat = radarMap.getRadarType("227").maxDistance;
            rmLon = 55.887f - (float)(pamat)*ldist;

            dbPoints.add(new TrackedPoint(9991, 37.8501, rmLon, "227", 60, 1, 177, "Автодория-330м", 0, 0, 0, 0, 2, 330));
            if (licensed) {
                rmLon -= 0.0040f;
            } else
                rmLon -= 0.0027f;
            dbPoints.add(new TrackedPoint(9992, 37.8500, rmLon, "227", 60, 1, 182, "Автодория-330м", 0, 0, 0, 0, 2, 330));
            if (licensed) {
                rmLon -= 0.0040f;
            } else
                rmLon -= 0.0027f;
            dbPoints.add(new TrackedPoint(9993, 37.8500, rmLon, "227", 60, 1, 182, "Автодория-550м", 0, 0, 0, 0, 2, 550));

            if (licensed) {
                rmLon -= 0.0070f;
            } else
                rmLon -= 0.0027f;
            rmLon -= 0.0006335f;
            testOffset = rmLon;
        }

        // The test mode number becomes the label of one test point placed one alert range south of
        // the start (100 m if the type is unknown, 225 m unlicensed). For label "227" the end is
        // fixed, and the last argument is 630 minus the range.
        if (testMode > 10) {
            float rmLon;
            int pamat;
            String rs = String.valueOf(testMode);
            int distVariance = 0;
            pamat = 100;
            RadarAlert ra = null;
            if (radarMap != null)
                ra = radarMap.getRadarType(rs);
            if (ra != null)
                pamat = ra.maxDistance;
            if (!licensed) pamat = 225;
            rmLon = 55.887f - (float)(pamat)*0.00000905f;
            testOffset = rmLon;


            String rdesc = "Test";

            if (rs.equals("227")) {
                testOffset = 55.880665f;
                distVariance = 630 - pamat;
                rdesc = "Test "+distVariance+"m";
            }

            // Labels 68, 16, 156 and 193 get speed 0 on the test point, all others 60.
            int rspeed = (testMode != 68 && testMode != 16 && testMode != 156 && testMode != 193) ? 60 : 0;
            dbPoints.add(new TrackedPoint(99999999, 37.85, rmLon, rs, rspeed, 1, 179, rdesc, 0, test_moto, 0, 0, 2, distVariance));
        }

        db = null;
        try {
            if (dbPoints == null)
                dbPoints = new ArrayList<TrackedPoint>(20);

            db = DBHelper.getInstance(this);
            db.openReadDatabase();
            errStage++;
            // User points in the same box are merged into dbPoints, skipping the excluded ids.
            db.mergeUserPointsInArea(dbPoints, minLon, maxLon, minLat, maxLat, skippedIds);
            db.close();
        } catch(Exception e) {
            AppLogger.logError(e, 1010, errStage);


            long renewTime = System.currentTimeMillis();
            if (nextDbErrorTime < renewTime) {
                AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error), getString(R.string.db_openError), 1);
                nextDbErrorTime = renewTime + 10000;
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // queryLocation is stored only after a successful load; while dbPoints is null it stays
        // null, which forces another reload on the next fix.
        if (dbPoints != null) {
            if (queryLocation == null)
                queryLocation = new Location(LocationManager.GPS_PROVIDER);
            queryLocation.set(location);

            // pick the ray mode from the density of cameras around
            if (autoRayAllowed) {
                // Counts loaded points with the listed numeric ids, stopping once the count passes
                // DEFAULT_ANGLE. More than DEFAULT_ANGLE picks mode 2, more than DEFAULT_ZOOM mode
                // 1, otherwise mode 0, and the choice is applied at once.
                int rcount = 0;
                for (TrackedPoint rp1 : dbPoints) {
                    if (rp1 == null)
                        continue;
                    if (rp1.numericId == 192 || rp1.numericId == 15 ||
                            rp1.numericId == 227 || rp1.numericId == 156 ||
                            rp1.numericId == 16 || rp1.numericId == 68)
                        rcount++;

                    if (rcount > radarMap.DEFAULT_ANGLE)
                        break;
                }

                if (rcount > radarMap.DEFAULT_ANGLE)
                    rayMode = 2;
                else if (rcount > radarMap.DEFAULT_ZOOM)
                    rayMode = 1;
                else
                    rayMode = 0;
                applyRayMode();
            }
        } else
            queryLocation = null;

        // Cleared last, because applyRayMode above sets it again and would otherwise trigger
        // another reload on the next fix.
        rayModeChanged = false;

        if (dbPoints != null){
            String rayCount = " "+dbPoints.size();
        }
    }

    /**
     * Sends speed 0 and no point, so only the GPS status reaches the widget.
     */
    public void clearWidget() {
        updateWidget(0, "", 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Notification buildLollipopNotification() {
        String status = getString(R.string.ststatuslabel0);
        int icon = R.drawable.notify0;
        Notification.Builder builder = null;
        String rBody = getString(R.string.ststatuslabel0);

        if (gpsStatus == 1) {
            status = getString(R.string.ststatuslabel1);
            icon = R.drawable.notify1;

        }

        if (gpsStatus == 2) {
            status = getString(R.string.ststatuslabel2);
            icon = R.drawable.notify2;
            String m = getString(R.string.settings_CityModeItems0);
            switch (cityMode) {
                case 0:
                    m = getString(R.string.settings_CityModeItems0);
                    break;

                case 1:
                    if (radarMap != null && radarMap.rayModeMoto)
                        m = getString(R.string.settings_CityModeItems1m);
                    else
                        m = getString(R.string.settings_CityModeItems1);
                    break;

                case 2:
                    m = getString(R.string.settings_CityModeItems2);
                    break;
            }
            status = m + ", " + status;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later, channel "1037" is created each time without sound, lights or
            // vibration; creating an existing channel again is allowed by the platform.
            builder = new Notification.Builder(this, "1037");
            try {
                CharSequence name = getString(R.string.NotifyChanelSS);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel("1037", name, importance);

                mChannel.enableLights(false);
                mChannel.enableVibration(false);

                mChannel.setSound(null, null);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        } else
            builder = new Notification.Builder(this);

        builder.setSmallIcon(icon)
                .setAutoCancel(false)
                .setTicker(status)
                .setContentText(status)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.maintitle));

        Intent stopAndDestroyIntent = new Intent(this, ExtCommands.class);
        stopAndDestroyIntent.setAction(ExtCommands.actionStopService);

        Intent i1 = new Intent(this, FastAddCamActivity.class);
        i1.putExtra("lat", lastLatitude);
        i1.putExtra("lng", lastLongitude);
        i1.putExtra("dir", (int) lastBearing);
        i1.putExtra("speed", lastSpeed);
        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int icon1 = R.drawable.actionstop;
        int icon2 = R.drawable.actionadd;

        // The close action broadcasts to ExtCommands, and the add action opens FastAddCamActivity
        // with the values known when the notification was built.
        builder.addAction(icon1, "ЗАКРЫТЬ", PendingIntent.getBroadcast(this, 0, stopAndDestroyIntent, 0));
        builder.addAction(icon2, "ФУНКЦИИ", PendingIntent.getActivity(this, 0, i1, 0));

        builder.setStyle(new Notification.MediaStyle().
                        setShowActionsInCompactView(0, 1));

        android.support.v4.app.TaskStackBuilder stackBuilder = android.support.v4.app.TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        // NO_CLEAR and ONGOING_EVENT keep the notification from being swiped away while the
        // service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        return notification;



    }

    /**
     * From API 21 it uses buildLollipopNotification, except on Huawei devices below API 23, which
     * get this compat notification without actions. Below API 21 the compat notification keeps its
     * actions.
     */
    public Notification buildStatusNotification() {

        String brand = Build.MANUFACTURER + " " + Build.MODEL;
        boolean useOldStyle = true;

        if (brand != null && brand.length() > 1 && brand.toUpperCase().contains("HUAWEI")) {
            if (Build.VERSION.SDK_INT < 23)
                useOldStyle = false;
        }

        if (Build.VERSION.SDK_INT >= 21 && useOldStyle)
            return buildLollipopNotification();

        int icon = R.drawable.icon;
        if (Build.VERSION.SDK_INT >= 20)
            icon = R.drawable.notify0;
        String status = getString(R.string.ststatuslabel0);
        String rBody = getString(R.string.ststatuslabel0);

        if (gpsStatus == 1) {
            status = getString(R.string.ststatuslabel1);

            icon = R.drawable.iconyel;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH)
                icon = R.drawable.notify1;

            rBody = getString(R.string.ststatuslabel1);
        }

        if (gpsStatus == 2) {
            icon = R.drawable.icongrn;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH)
                icon = R.drawable.notify2;
            status = getString(R.string.ststatuslabel2);
            String m = getString(R.string.settings_CityModeItems0);
            switch(cityMode) {
                case 0:
                    m = getString(R.string.settings_CityModeItems0);
                    break;

                case 1:
                    if (radarMap != null && radarMap.rayModeMoto)
                        m = getString(R.string.settings_CityModeItems1m);
                    else
                        m = getString(R.string.settings_CityModeItems1);
                    break;

                case 2:
                    m = getString(R.string.settings_CityModeItems2);
                    break;
            }
            status = m + ", " + status;
        }

        String message = getString(R.string.app_name) + ": " + status;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setAutoCancel(false)
                .setTicker(message)
                .setContentText((CharSequence) message)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle((CharSequence) getString(R.string.maintitle));

        if (Build.VERSION.SDK_INT >= 26) {
            // This path uses channel "Main", which is not created in this class.
            builder.setChannelId("Main");
        }

        if (useOldStyle) {
            Intent stopAndDestroyIntent = new Intent(this, ExtCommands.class);
            stopAndDestroyIntent.setAction(ExtCommands.actionStopService);

            Intent i = new Intent(this, FastAddCamActivity.class);
            i.putExtra("lat", lastLatitude);
            i.putExtra("lng", lastLongitude);
            i.putExtra("dir", (int) lastBearing);
            i.putExtra("speed", lastSpeed);
            i.setFlags(Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);

            int icon1 = R.drawable.actionstop;
            int icon2 = R.drawable.actionadd;


            builder.addAction(icon1, "ЗАКРЫТЬ", PendingIntent.getBroadcast(this, 0, stopAndDestroyIntent, 0));
            builder.addAction(icon2, "ФУНКЦИИ", PendingIntent.getActivity(this, 0, i, 0));
        }

        android.support.v4.app.TaskStackBuilder stackBuilder = android.support.v4.app.TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Writes statistics for each loaded point that has events, in one transaction. It does nothing
     * when nothing is loaded or dirtyPoints is false; reloadPoints and onDestroy call it before
     * dbPoints is discarded.
     */
    void savePoints() {
        if (dbPoints == null)
            return;

        if (!dirtyPoints)
            return;

        DBHelper db = null;
        int saveStage = 7060;
        try {
            db = DBHelper.getInstance(this);
            db.openWriteDatabase();
            db.beginTransaction();
            saveStage = 7061;

            for (TrackedPoint p : dbPoints)
            {
                if (p != null && p.events != null && p.events.size() > 0) {
                    db.saveStatistic(p);
                }
            }

            db.commitTransaction();
            db.close();

        } catch(Exception e) {
            AppLogger.logError(e, 1010, saveStage);
        } finally {
            if (db != null) {
                db.rollbackTransaction();
                db.close();
            }
        }
    }


    /**
     * Cycles the loaded mode 0, 1, 2 and back to 0 (from 2 it becomes 3, which wraps to 0), turns
     * off density-based selection and applies the mode at once. Demo runs refuse this.
     */
    void toggleRayMode()
    {
        if (testMode > 0) {
            AppLogger.showToast(this, R.drawable.infod, getString(R.string.raymode_notForDemo), "", 0);
            return;
        }

        rayMode = cityMode + 1;
        if (rayMode > 2)
            rayMode = 0;

        autoRayAllowed = false;
        applyRayMode();
    }

    /**
     * Rebuilds RadarSettings only when the requested mode differs from the loaded one or none is
     * loaded. On a rebuild it drops virtualCamera, forces a point reload, refreshes the
     * notification when GPS is on, tells the controller and shows the mode name. A rayMode of -1
     * with no map loads mode -1.
     */
    void applyRayMode() {
        if (rayMode != cityMode || radarMap == null) {
            if (radarMap != null)
                radarMap.clearTypes();

            radarMap = null;
            virtualCamera = null;
            rayModeChanged = true;

            cityMode = rayMode;

            radarMap = new RadarSettings(this, licensed, cityMode);

            if (radarMap == null) stopSelf();

            String m = "";
            int tIcon;
            switch (cityMode) {
                case -1:
                    m = getString(R.string.settings_CityModeItemsAuto);
                    tIcon = R.drawable.rauto;
                    break;

                case 0:
                    m = getString(R.string.settings_CityModeItems0);
                    tIcon = R.drawable.r2000;
                    break;

                case 1:
                    m = radarMap.rayModeMoto ? getString(R.string.settings_CityModeItems1m) : getString(R.string.settings_CityModeItems1);
                    tIcon = radarMap.rayModeMoto ? R.drawable.r2001m : R.drawable.r2001;
                    break;

                case 2:
                    m = getString(R.string.settings_CityModeItems2);
                    tIcon = R.drawable.r2002;
                    break;

                default:
                    tIcon = R.drawable.infod;
                    break;
            }

            hysteresisTimer = 0;
            if (gpsStatus > 0)
                startForeground(notificationId, buildStatusNotification());

            if (controller != null && radarMap != null)
                controller.onTrackChanged(cityMode, radarMap);

            AppLogger.showToast(this, tIcon, Color.parseColor("#00AA00"), getString(R.string.raymode_LoadedTitle) + " " + m, "", 0);

        }
        // The request is consumed even when nothing changed, so processLocation does not call this
        // again on every fix.
        rayMode = -1;
    }


    void toggleSound()
    { if (controller != null) controller.toggleSound(); }

    /**
     * Saves a user point at the last position and heading, with speed 60 and accuracy 0, labelled
     * from pendingSaveType (1 to 5 give 192, 206, 15, 16, 227; other values give an empty label).
     * It then shows a toast and clears the request.
     */
    void autoSavePoint() {
        String rguid = UUID.randomUUID().toString();
        String msg = getString(R.string.db_UpointAutoSaved);
        String label = "";
        if (pendingSaveType == 1)
            label = "192";
        if (pendingSaveType == 2)
            label = "206";
        if (pendingSaveType == 3)
            label = "15";
        if (pendingSaveType == 4)
            label = "16";
        if (pendingSaveType == 5)
            label = "227";
        DBHelper db = null;
        try {
            db = DBHelper.getInstance(this);
            db.openWriteDatabase();
            db.insertUserPoint(-1, rguid, lastLongitude, lastLatitude, label, 60, 0, (int)lastBearing, msg);
        } catch(Exception e) {
            AppLogger.logError(e, 1010, 3031);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        AppLogger.showToast(getBaseContext(), R.drawable.infod, "",getString(R.string.db_UpointAdded), 0);
        pendingSaveType = 0;
    }

    void updateGpsListener() {
        if (broadcastEnabled && locationManager != null && gpsListenerState == 1)
            locationManager.addGpsStatusListener(gpsStatusListener);

        if (locationManager != null && gpsListenerState == -1)
            locationManager.removeGpsStatusListener(gpsStatusListener);

        gpsListenerState = 0;
    }

    /**
     * Replays the last fix, the status and the satellite counts into the controller so it catches
     * up with the current state.
     */
    public void pushStateToController()
    {
        if (controller != null) {
            if (prevLocation != null)
                controller.onLocation(prevLocation);

            controller.stopNotifier(gpsStatus);

            controller.notifyRange(satsUsed, weakSats);
        }
    }

    /**
     * Binder for in-process clients; getService returns the running instance directly.
     */
    public class LocalBinder extends Binder {
        GPSService getService() {
            return GPSService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GPSService.gpsStatus = 0;

        fixValid = false;
        if (Build.VERSION.SDK_INT >= 26)
            startForeground(notificationId, buildStatusNotification());
    }

    @Override
    public void onDestroy() {
        // The position is saved only when it lies within -1000..1000, which excludes the -9999
        // value set before any fix. If prefs was never set, the exception is swallowed.
        if (lastLatitude > -1000 && lastLatitude < 1000 && lastLongitude > -1000 && lastLongitude < 1000){
            try
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("lastLat", (float)lastLatitude);
                editor.putFloat("lastLong", (float)lastLongitude);
                editor.apply();
            }catch (Exception innerEx) {}
        }
        if (simHandler != null)
            simHandler.removeCallbacks(simulationTask);

        if (wakeLock != null)
            wakeLock.release();
        wakeLock = null;

        if (speedHandler != null)
            speedHandler.removeCallbacks(speedPollTask);

        if (autoStopApp && autostartApps != null && autostartApps.length() > 0)
            forceStopAutostartApps();

        if (android.os.Process.getThreadPriority(android.os.Process.myTid()) < originalPriority)
            android.os.Process.setThreadPriority(originalPriority);

        // Statistics are saved before dbPoints is cleared below; the reverse order would lose
        // them.
        savePoints();

        if (makeTrack && trackRecorder != null)
            trackRecorder.endTrack();
        trackRecorder = null;
        pinnedCamera = null;
        secondaryCamera = null;
        nearestCamera = null;

        stopLocationUpdates();

        if (radarMap != null)
            radarMap.clearTypes();
        radarMap = null;

        if (nearbyPoints != null)
            nearbyPoints.clear();
        nearbyPoints = null;

        if (dbPoints != null)
            dbPoints.clear();
        dbPoints = null;


        GPSService.running = false;

        if (actionReceiver != null){
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        GPSService.satsUsed = 0;
        GPSService.weakSats = 0;
        GPSService.testMode = 0;
        GPSService.cityMode = -99;
        GPSService.rayMode = -1;
        GPSService.skipPointId = -1;
        GPSService.blockedPointId = -1;
        GPSService.accuracy = 1000.0f;
        // Runs after running is cleared and refreshes the foreground notification to status 0
        // before stopForeground removes it.
        setGpsStatus(0);



        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if (controller != null) {
            // Sends command 10 to the controller before it is destroyed and dropped.
            controller.sendCommand(10, 0);
            controller.destroy();
        }
        controller = null;

        stopForeground(true);


        super.onDestroy();

    }

    @Override
    public void onLowMemory() {

        AppLogger.logDebug("LowMemory\n\n");
        AppLogger.logError(null, 1010, 0, "LowMemory\n\n");
        setGpsStatus(0);
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (GPSService.running)
            return START_STICKY;

        if (!checkPermissions()){
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (!checkOverlayPermission()) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }


        GPSService.running = true;
        GPSService.lastLatitude = -9999;
        GPSService.lastLongitude = -9999;
        GPSService.lastBearing = -9999;
        GPSService.lastSpeed = -1;
        dirtyPoints = false;

        pinnedCamera = null;
        secondaryCamera = null;

        nearbyPoints = new ArrayList<>();
        int willex = 0;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A non-zero value of this setting makes the ANDROID_ID path below be used even when a
            // telephony id was found.
            willex = prefs.getInt("346783487".toString(), 0);
        } catch(Exception e) {
            AppLogger.logError(e, 1010, 3000);
            willex = 0;
        }




        try {
            deviceId = readDeviceId(this);

            // The telephony id is kept only when it has exactly 15 characters and differs from
            // emptyImei; otherwise ANDROID_ID is used. Anything shorter than 15 characters, or
            // equal to placeholderAndroidId, leaves deviceId null, which turns off both the
            // license check and the native init.
            if (deviceId == null || willex > 0 || deviceId.length() != 15 || emptyImei.equals(deviceId)) {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if (deviceId == null || placeholderAndroidId.equals(deviceId) || deviceId.length() < 15)
                deviceId = null;

        } catch(Exception e) {
        }



        // The IV string is the fixed prefix plus characters 9 to 16 of the package name, 16 ASCII
        // characters in all.
        String x = "km.h@m.s" + getPackageName().substring(9, 17);

        // AES-256 key for the registration data
        String k35 = "REPLACE_WITH_32_BYTE_AES_KEY_000";


        this.testMode = 0;
        if (intent != null && intent.hasExtra("testMode"))
            this.testMode = intent.getIntExtra("testMode", 0);

        byte av = 'A';
        // algorithm is read from these bytes first; the array is then changed in place to give the
        // middle part of the transformation string.
        byte[] algBytes = new byte[]{av, (byte)(av + 4), (byte)83};
        String algorithm = new String(algBytes);
        algBytes[0] += 2;
        algBytes[1] -= 3;
        algBytes[2] -= 16;

        cipherIv = new IvParameterSpec(x.getBytes());

        cipherKey = new SecretKeySpec(k35.getBytes(),algorithm);
        try {
            // The transformation is algorithm, mode and padding joined by File.separatorChar,
            // which is '/' on Android. If getInstance fails, cipher stays null.
            cipher = Cipher.getInstance(algorithm + File.separatorChar + new String(algBytes) + File.separatorChar + (new String(new byte[]{78, 111, 80, 97, 100, 100, 105, 110, 103})));
        } catch (Exception e) {

        }

        this.cityMode = -99;
        this.rayMode = -1;
        GPSService.skipPointId = -1;
        GPSService.blockedPointId = -1;
        GPSService.copyPointId = -1;

        String rc = "";
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            rc = prefs.getString("rc", "").trim();
            stopOnLowBattery = prefs.getInt("settings_Battery", 0) == 1;
            showSpeedWidget = prefs.getInt("widget_ShowSpeed", 0) == 1;
            showRadarWidget = prefs.getInt("widget_ShowRadar", 0) == 1;
            slookWidget = prefs.getInt("widget_SLook", 0) == 1;
            gearEnabled = prefs.getInt("settings_GearEnable", 0) == 1;
            gearScreenOn = prefs.getInt("settings_GearScreenOn", 0) == 1;
            gearVibro = prefs.getInt("settings_GearVibro", 0) == 1;
            rayMode = prefs.getInt("settings_RayMode", rayMode);
            // Ray mode -1 in settings means automatic selection by camera density; any fixed mode
            // instead allows the optional speed-based switching.
            autoRayAllowed = (rayMode == -1);
            if (rayMode != -1) {
                rayModeAuto = prefs.getInt("settings_RayModeAuto", 0) == 1;
                // Settings store offsets: a stored speed of 30 gives 90 km/h, and a stored
                // duration of 2 gives (2+1)*60*1000 = 180000 ms.
                int rautspeed = prefs.getInt("settings_RayModeAutoSpeed", rayAutoSpeed - 60);
                rayAutoSpeed = rautspeed + 60;
                int rautim = prefs.getInt("settings_RayModeAutoDuration", 2);
                rayAutoDuration = (rautim + 1) * 60 * 1000;
            }
            autostartGps = prefs.getInt("autostartGPS", 0) == 1;
            autostartApps = prefs.getString("autostartApps", "");
            autoStopApp = prefs.getInt("autoStopApp", 0) == 1;
            makeTrack = prefs.getInt("makeTrack", 0) == 1;
            // trackOnce turns on track recording for this run only and is cleared in settings at
            // once.
            int trackOnce = prefs.getInt("trackOnce", 0) == 1 ? 1 : 0;
            gpsProviderMode = prefs.getInt("settings_GpsHuawei", 0) == 1 ? 1 : gpsProviderMode;
            if (trackOnce != 0) {
                makeTrack = true;
                prefs.edit().putInt("trackOnce", 0).commit();
            }
            widgetStopMode = prefs.getInt("widget_stopService", 0);
        } catch (Exception e) {
            AppLogger.logError(e, 1010, 3001);
        }

        launchAutostartApps();

        // Demo runs default to mode 1 and may take a mode from the "raymode" extra; every request
        // is clamped to -1..2.
        if (testMode > 0) {
            autoRayAllowed = false;
            rayMode = 1;
        }
        if (testMode > 0 && intent != null && intent.hasExtra("raymode"))
            rayMode = intent.getIntExtra("raymode", 1);

        if (rayMode < -1)
            rayMode = -1;
        if (rayMode > 2)
            rayMode = 2;

        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent rintent) {

                    if (rintent != null) {
                        // Stops the service when the battery is below 10% of the scale, the status
                        // is not charging and the low-battery setting is on. For example, level 9
                        // of scale 100 gives 9.
                        int level = rintent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = rintent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        int status = rintent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                        boolean charging = status != BatteryManager.BATTERY_STATUS_CHARGING;
                        if (charging && (level * 100 / scale) < 10 && stopOnLowBattery) {
                            stopSelf();
                            AppLogger.showToast(getBaseContext(), R.drawable.erricon, "", getString(R.string.st_LowBattery), 1);
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, iFilter);
        }


        // registration data: token 8 (and 9) is the license key, token 11 the native token
        String lic = "";
        // Tokens are counted from 0.
        if (rc != null && rc.length() > 0) {
            try {
                byte[] expectedData = decryptPayload(rc);
                if (expectedData != null && expectedData.length > 0) {
                    String decoded = new String(expectedData);
                    if (decoded.length() > 0) {
                        StringTokenizer st = new StringTokenizer(decoded, ",");
                        int n = 0;

                        while (st.hasMoreTokens()) {
                            try {
                                String tk = st.nextToken();

                                if (n == 11) {
                                    lic = tk;
                                }

                                // While the key is 2 to 21 characters long, each token is appended
                                // to it with a comma. The continue skips n++, so later tokens are
                                // also treated as index 9 until the key reaches 22 characters or
                                // more.
                                if (n == 9) {
                                    boolean validRegistration = (licenseKey.length() > 1 && licenseKey.length() < 22);
                                    if (validRegistration) {
                                        licenseKey += "," + tk;
                                        continue;
                                    }
                                }

                                if (n == 8)
                                    licenseKey = tk;

                                n++;
                                if (n > 22)
                                    break;
                            } catch (Exception spex) {
                            }
                        }
                    }
                }
            } catch(Exception e) {
            }
        }

        // Only modes 1 and 2 from settings become the mode that updateAutoRayMode returns to;
        // otherwise it stays 1.
        int defaultRay = rayMode;
        if (defaultRay > 0)
            defaultRayMode = defaultRay;

        radarMap = null;
        // license key must match the device id
        if (licenseKey != null && licenseKey.length() == 22 && deviceId != null && deviceId.length() > 14)
        {
            byte cc0 = 0;
            byte cc1 = 0;
            byte cc2 = 0;
            byte cc3 = 0;

            byte[] arr = deviceId.getBytes();

            cc0 = (byte)licenseKey.charAt(6);
            cc1 = (byte)licenseKey.charAt(16);
            cc2 = (byte)licenseKey.charAt(3);
            cc3 = (byte)licenseKey.charAt(1);
            keyByte0 = (byte)licenseKey.charAt(5);
            keyByte1 = (byte)licenseKey.charAt(7);
            keyByte2 = (byte)licenseKey.charAt(9);
            keyByte3 = (byte)arr[10];
            keyByte4 = (byte)arr[2];
            keyByte5 = (byte)arr[14];

            // Subtracting 18 and wrapping below 33 by adding 93 keeps the value in 33..125: 'A'
            // (65) gives 47, and '0' (48) gives 30, which wraps to 123.
            int cc5 = (byte)(cc3 - 18);
            if (cc5 < 33) {
                cc5 += 93;
                cc5 = (byte)cc5;
            }

            int cc6 = (byte)((byte)licenseKey.charAt(8) - 32);
            if (cc6 < 33) {
                cc6 += 93;
                cc6 = (byte)cc6;
            }

            // The key counts as valid only if it starts with 'k', two of its characters differ by
            // 49, its fourth character is between 65 and 89, and the two derived values equal
            // characters 12 and 4 of the device id. A failed check turns off GPS autostart.
            if (licenseKey.charAt(0) == 'k' && cc0 - cc1 == 49 && cc2 > 64 && cc2 < 90
                    && (char)cc5 == arr[12] && (char)cc6 == arr[4]) {
                licensed = true;
            } else {
                autostartGps = false;
                virtualCamera = null;
            }

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");

        filter.addAction("com.solvalix.StrelkaGPS.action.RMODE_HIGHWAY");
        filter.addAction("com.solvalix.StrelkaGPS.action.RMODE_CITY");
        filter.addAction("com.solvalix.StrelkaGPS.action.RMODE_MEGA");


        // Screen and configuration events are passed on to the controller. The three mode actions
        // map to 0, 1 and 2 through setRayMode and are applied on the next fix.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context paramContext, Intent intent)
            {
                if (intent == null)

                    return;

                String action = intent.getAction();
                if (action == null)
                    return;

                if (action.equals("android.intent.action.CONFIGURATION_CHANGED")) {
                    if (controller != null)
                        controller.hideNotifier();
                } else if (action.equals("android.intent.action.USER_PRESENT")) {
                    if (controller != null)
                        controller.resume();
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    if (controller != null)
                        controller.pause();
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    if (controller != null)
                        controller.setLockScreenMode();
                } else {

                    int szzd;
                    if ("com.solvalix.StrelkaGPS.action.RMODE_CITY".equals(action)) {
                        szzd = 1;
                    } else if ("com.solvalix.StrelkaGPS.action.RMODE_HIGHWAY".equals(action)) {
                        szzd = 0;
                    } else if ("com.solvalix.StrelkaGPS.action.RMODE_MEGA".equals(action)) {
                        szzd = 2;
                    } else if (action.equals("notifyOnStop")) {
                        stopSelf();
                        return;
                    } else
                        return;

                    setRayMode(szzd);
                }
            }
        };
        registerReceiver(actionReceiver, filter);


        if (controller == null) {
            controller = new AlertManager(this , keyByte1, keyByte4 );
        }

        // Without a license the service always runs in mode 1.
        if (!licensed) {
            rayMode = 1;
            cityMode = 1;
        }

        // Builds radarMap for the first time, because cityMode is -99 here; every later step needs
        // it.
        applyRayMode();

        // The native init runs only with a device id.
        if (deviceId != null && lic != null)
            init(deviceId, lic);

        // Subtracts 57, or adds 36 when the result would fall below 33: 'z' (122) becomes 65, and
        // '0' (48) becomes 84.
        keyByte2 = (byte)(keyByte2 - 57 < 33 ? keyByte2 + 36 : keyByte2 - 57);
        prevLocation = null;
        queryLocation = null;

        // Demo runs report a fix and 999 satellites at once, start at latitude 55.887 and move
        // south each second, by about 25.6 m in modes 1 and 2 and 23.4 m in modes above 10. A
        // partial wake lock keeps the CPU running while the screen is off.
        if (testMode > 0) {
            makeTrack = false;
            trackRecorder = null;
            setGpsStatus(2);
            satsUsed = 999;
            weakSats = 999;
            simulatedLocation = new Location("gps");
            if (testMode == 1) {
                simulatedLocation.setLatitude(55.887);
                simulatedLocation.setLongitude(37.85);
                simLatStep = -0.00023f;
                simLonStep = 0.0f;
            }
            if (testMode == 2) {
                simulatedLocation.setLatitude(55.887);
                simulatedLocation.setLongitude(37.85);
                simLatStep = -0.00023f;
                simLonStep = 0.0f;
            }
            if (testMode > 10) {
                simulatedLocation.setLatitude(55.887);
                simulatedLocation.setLongitude(37.85);
                simLatStep = -0.00021f;
                simLonStep = 0.0f;
            }
            if (simHandler == null)
                simHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    }
                };

            if (simHandler != null) {
                simHandler.removeCallbacks(simulationTask);
                simHandler.postDelayed(simulationTask, 1000 );
                wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Strelka");
                wakeLock.acquire();
            }
        }
        else {
            // Any earlier listener is removed before a fresh LocationManager is fetched. Status 1
            // is set only when the GPS provider is on; otherwise just the foreground notification
            // is shown. Updates and track recording start only with both location and phone
            // permissions.
            if (locationManager != null)
                locationManager.removeUpdates(locationListener);
            locationManager = null;

            if (locationManager == null) {
                locationManager = (LocationManager)  getSystemService(Context.LOCATION_SERVICE);

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    setGpsStatus(1);
                } else {
                    startForeground(notificationId,	buildStatusNotification());
                }

                if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    if (makeTrack) {
                        trackRecorder = new GpxTrackWriter(this);
                        trackRecorder.startTrack();
                    }
                }
            }
        }

        // The starting priority is saved for onDestroy, and the thread is raised to -8.
        originalPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(-8);



        return Service.START_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    // spherical law of cosines, metres
    private static double greatCircleDistance(double lat1, double lng1, double lat2, double lng2) {
        // Uses the equatorial Earth radius in metres. Math.min clamps rounding above 1.0 so acos
        // does not return NaN for identical or nearly identical points. A 0.00023 degree latitude
        // step gives about 25.6 m.
        double earthRadius = 6378137;

        double lat1R = lat1 * 0.0174532925199433;
        double lat2R = lat2 * 0.0174532925199433;
        double dist = Math.acos(Math.min(1.0, Math.sin(lat1R) * Math.sin(lat2R)
                + Math.cos(lat1R) * Math.cos(lat2R) * Math.cos((lng1 - lng2) * 0.0174532925199433))) * earthRadius;
        return dist;
    }

    /**
     * Forward azimuth from point 1 to point 2 in degrees: atan2 gives -180..180, and negative
     * values are shifted to 0..360, so due south is 180 and due west is 270.
     */
    private static double initialBearing(double lat1, double lng1, double lat2, double lng2)
    {
        double lat1R = lat1 * 0.0174532925199433;
        double lat2R = lat2 * 0.0174532925199433;
        double dlon = (lng2-lng1) * 0.0174532925199433;
        double y = Math.sin(dlon) * Math.cos(lat2R);
        double x = Math.cos(lat1R) * Math.sin(lat2R) - Math.sin(lat1R)
                * Math.cos(lat2R) * Math.cos(dlon);
        double brng = Math.atan2(y, x);
        double rbrng = (brng) * 180 / Math.PI;
        if (rbrng < 0)
            rbrng += 360;

        return rbrng;
    }


    /**
     * On API 23 and later it needs canDrawOverlays; otherwise it opens the overlay settings screen
     * and returns false. Below API 19 it returns true. From 19 to 22 it calls
     * AppOpsManager.checkOp by reflection with op code 24. An exception that mentions
     * SYSTEM_ALERT_WINDOW counts as denied, and any other exception is logged and counts as
     * granted. Denial shows permission toast 7775.
     */
    public boolean checkOverlayPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (Settings.canDrawOverlays(this)) {
                return true;
            }
            try {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return false;
            } catch (Exception e) {
            }
        } else {
            if (Build.VERSION.SDK_INT < 19)
                return true;
            if (!OverlayPermissionHelper.isCheckRequired() || OverlayPermissionHelper.hasOverlayPermission(this)) {
                try {
                    AppOpsManager appOpsMgr = (AppOpsManager) getSystemService(GPSService.APP_OPS_SERVICE);
                    Method checkOpMethod = AppOpsManager.class.getMethod("checkOp", new Class[] {Integer.TYPE, Integer.TYPE, String.class});

                    // only the missing SYSTEM_ALERT_WINDOW permission makes this call throw
                    checkOpMethod.invoke(
                            appOpsMgr,
                            24,
                            Binder.getCallingUid(),
                            getApplicationContext().getPackageName()
                    );

                    return true;

                } catch (Exception e) {
                    String ex = Log.getStackTraceString(e);
                    if (ex == null || !ex.contains("SYSTEM_ALERT_WINDOW")) {
                        AppLogger.logException(e);
                        return true;
                    }
                }
            }
        }
        StrelkaApplication.showPermissionToast(7775);
        return false;
    }

    /**
     * All three permissions must be granted; otherwise permission toast 7771 shows and false is
     * returned.
     */
    public boolean checkPermissions()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            StrelkaApplication.showPermissionToast(7771);
            return false;
        }
        return true;
    }


}
