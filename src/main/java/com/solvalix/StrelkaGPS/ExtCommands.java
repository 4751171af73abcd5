/*
 * Receives system and app broadcasts and decides whether to start or stop GPSService, record or
 * finish a user point, or launch the AutoDBTask database download. onReceive first reads a device
 * identifier and the stored key, and returns early unless the key matches that identifier. It then
 * loads the autostart settings and runs each action-specific branch in turn. Service starts go
 * through the shared startServiceTask runnable, posted with a delay and reading the appContext
 * field set at the start of onReceive. Landscape-only power starts defer to orientationListener,
 * which posts the same runnable once the sensors report a landscape pose.
 */
package com.solvalix.StrelkaGPS;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class ExtCommands extends BroadcastReceiver {

    /**
     * Audio settings live in fields and are reloaded from preferences on every broadcast, so the
     * defaults here only survive when the preference reads fail.
     */
    int audioRoute = 0;
    int audioVolume = 80;
    int audioChannel = 3;

    static String actionStartService = "com.solvalix.StrelkaGPS.action.START_SERVICE";
    static String actionStopService = "com.solvalix.StrelkaGPS.action.STOP_SERVICE";
    static String actionLoadDb = "com.solvalix.StrelkaGPS.action.LOAD_DB";

    /**
     * Upper bound on how far in the future a stored next-load time may lie: 120*60*1000*20 =
     * 144,000,000 ms, which still fits in an int.
     */
    static int maxDbLoadDelay = 120 * 60 * 1000 * 20;
    /**
     * Default spacing between automatic database loads: 120*60*1000 = 7,200,000 ms.
     */
    static int dbLoadIntervalDefault = 120 * 60 * 1000;
    static int dbLoadInterval = dbLoadIntervalDefault;

    /**
     * Both are set at the top of each onReceive call; startServiceTask and orientationListener
     * read appContext later, after onReceive has returned.
     */
    Context appContext;
    Context receiverContext;
    String intentAction = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        intentAction = intent.getAction();
        if (intentAction == null) intentAction = "";
        receiverContext = context;
        appContext = context;

        // A positive value under this preference makes the code skip the telephony identifier and
        // use ANDROID_ID instead.
        int en = 0;
        try {
            SharedPreferences befApps = PreferenceManager.getDefaultSharedPreferences(appContext);
            en = befApps.getInt(""+346783487, 0);
        } catch (Exception e) {
            AppLogger.logError(e, 1010, 3000);
        }
        String un = null;
        try {
            un = getDeviceId(context);
            // The telephony id is accepted only when it has exactly 15 characters and is not all
            // zeros; otherwise ANDROID_ID replaces it.
            if ((un == null) || (en > 0) || (un.length() != 15) || ("000000000000000".equals(un))) {
                un = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (un != null) {
                // Any identifier shorter than 15 characters, or equal to one specific fixed value,
                // becomes null, and the key check below then returns.
                if ((un.length() < 15) || ("9774d56d682e549c".equals(un))) {
                    un = null;
                }
            }
        } catch (Exception ignore) {
            // keep the value obtained so far
        }
        // The key stays empty when loadConfig returns null, and an empty key fails the length
        // check below.
        String key = "";
        SettingsStore settingsStore = new SettingsStore(context, context.getPackageName());
        String[] configParam = settingsStore.loadConfig();
        if (configParam != null) {
            key = configParam[8];
        }
        long db_NextLoad = 0;
        boolean autostartCradle = false;
        boolean autostartOnlyAC = false;
        boolean autostartUSB = false;
        boolean autostartScreen = false;
        boolean autostartPower = false;
        boolean autostartOnlyWireless = false;
        boolean autostartOnlyLand = false;
        boolean autostartReboot = false;
        boolean autostartGPS = false;
        boolean autostartAir = false;
        boolean autostartNet = false;
        boolean autostartNetAll = false;
        boolean autostartNetWifi = false;
        boolean autostartNetMob = false;
        boolean autostartNetOff = false;
        boolean autostartBT = false;
        boolean autostartBTdevice = false;
        String autostartBTdevices = "";
        boolean autostartDBLoad = false;
        boolean autostartDBonlyWIFI = false;
        int autostartDelay = 0;
        // db_upSync defaults to 1, so syncing is on unless the setting is explicitly something
        // else.
        boolean upSync = true;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            db_NextLoad = prefs.getLong("db_NextLoad", 0);
            autostartCradle = (prefs.getInt("autostartCradle", 0) == 1);
            autostartUSB = (prefs.getInt("autostartUSB", 0) == 1);
            autostartScreen = (prefs.getInt("autostartScreen", 0) == 1);
            autostartPower = (prefs.getInt("autostartPower", 0) == 1);
            autostartOnlyAC = (prefs.getInt("autostartOnlyAC", 0) == 1);
            autostartOnlyWireless = (prefs.getInt("autostartOnlyWireless", 0) == 1);
            autostartOnlyLand = (prefs.getInt("autostartOnlyACLand", 0) == 1);
            autostartBT = (prefs.getInt("autostartBluetooth", 0) == 1);
            autostartBTdevice = (prefs.getInt("autostartBluetoothDevice", 0) == 1);
            autostartBTdevices = prefs.getString("autostartBTDevs", "");
            autostartGPS = (prefs.getInt("autostartGPS", 0) == 1);
            autostartAir = (prefs.getInt("autostartAirplane", 0) == 1);
            autostartReboot = (prefs.getInt("autostartReboot", 0) == 1);
            autostartDBLoad = (prefs.getInt("autostartDBLoad", 0) == 1);
            autostartDBonlyWIFI = (prefs.getInt("autostartDBonlyWIFI", 0) == 1);
            autostartDelay = prefs.getInt("systemStartDelay", 0);
            autostartNet = (prefs.getInt("autostartNet", 0) == 1);
            autostartNetAll = (prefs.getInt("autostartNetAll", 0) == 1);
            autostartNetWifi = (prefs.getInt("autostartNetWifi", 0) == 1);
            autostartNetMob = (prefs.getInt("autostartNetMob", 0) == 1);
            autostartNetOff = (prefs.getInt("autostopNet", 0) == 1);

            audioVolume = prefs.getInt("settings_audioVolume", audioVolume);
            audioRoute = prefs.getInt("settings_audioRoute", audioRoute);
            // The channel only changes when the setting is 1; any other value keeps the field's
            // default.
            if (prefs.getInt("settings_audioChannel", 0) == 1) audioChannel = AudioManager.STREAM_NOTIFICATION;
            upSync = (prefs.getInt("db_upSync",1) == 1);

        } catch (Exception e) {
            AppLogger.logError(e, 2011, 1001);
        }

        // key check against the device id; nothing is done without a valid key
        if ((key == null) || (key.length() != 22) || (un == null) || (un.length() <= 14)) return;
        // Each of the checks below must pass; any mismatch returns without acting on the
        // broadcast. The key's first character, two character differences and two characters
        // offset from key positions are compared with fixed characters of the device identifier.
        byte[] unBytes = un.getBytes();
        byte ec = (byte) key.charAt(6);
        byte ef = (byte) key.charAt(16);
        byte e7 = (byte) key.charAt(3);
        int positionIndex = 12;
        byte position = unBytes[positionIndex];
        byte enc = (byte) key.charAt(1);
        byte t = (byte) (enc - 18);
        // If the subtraction drops the byte below 33, adding 93 wraps it back into the printable
        // range.
        if (t < 33) {
            t += 93;
        }
        char keyChar = (char) t;
        int ppositionIndex = 4;
        byte pposition = unBytes[ppositionIndex];
        byte penc = (byte) key.charAt(8);
        byte pt = (byte) (penc - 32);
        if (pt < 33) {
            pt += 93;
        }
        char pkeyChar = (char) pt;

        if ((key.charAt(0) != 'k') || (ec - ef != 49) || (e7 <= 64) || (e7 >= 90) || (keyChar != position) || (pkeyChar != pposition))
            return;

        // Network changes start the service for any network when autostartNetAll is set; otherwise
        // only a matching network type starts it. With no active network, or a non-matching one,
        // autostopNet stops it.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intentAction)) {
            if (!autostartNet) return;
            if (autostartNetAll) {
                Handler handler = new Handler();
                handler.postDelayed(startServiceTask, 1000);
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null) {
                    int nt = ni.getType();
                    if (((autostartNetWifi) && ((nt == ConnectivityManager.TYPE_WIFI) || (nt == ConnectivityManager.TYPE_WIMAX))) || ((autostartNetMob) && (nt == ConnectivityManager.TYPE_MOBILE))) {
                        Handler handler = new Handler();
                        handler.postDelayed(startServiceTask, 1000);
                    } else if (autostartNetOff) {
                        Intent intent1 = new Intent(context, GPSService.class);
                        context.stopService(intent1);
                    }
                } else if (autostartNetOff) {
                    Intent intent1 = new Intent(context, GPSService.class);
                    context.stopService(intent1);
                }
            }
        }

        // Defaults lie outside the accepted ranges (-1001 for coordinates, -1 for direction), so a
        // point whose extras are missing fails the validation below.
        String BTEtype = "";
        double BTElng = -1001;
        double BTElat = -1001;
        int BTEdir = -1;
        int BTEdirtype = 0;
        int BTEspeed = 0;
        int BTEdel = 0;
        if ("com.solvalix.strelkaGPS.action.fromEStrelka".equals(intentAction)) {
            String uuid = intent.getStringExtra("uuid");
            if (intent.hasExtra("del")) BTEdel = intent.getIntExtra("del", 0);
            if (BTEdel == 0) {
                int group = intent.getIntExtra("group", 0);
                // Some incoming group codes are remapped to local type strings. Group 207 ends the
                // whole broadcast, and unknown groups pass through as their decimal text.
                switch (group) {
                    case 1:
                        BTEtype = "227";
                        break;
                    case 2:
                        BTEtype = "15";
                        break;
                    case 3:
                        BTEtype = "192";
                        break;
                    case 4:
                        BTEtype = "155";
                        break;
                    case 207:
                        return;
                    case 193:
                        BTEtype = "199";
                        break;
                    case 299:
                        BTEtype = "204";
                        break;
                    default:
                        BTEtype = "" + group;
                        break;
                }

                BTEspeed = intent.getIntExtra("speed", 0);
                BTElng = intent.getDoubleExtra("lng", -1001);
                BTElat = intent.getDoubleExtra("lat", -1001);
                BTEdir = intent.getIntExtra("dir", -1);
                BTEdirtype = intent.getIntExtra("dirtype", 0);

                // Rounds speed down to a multiple of ten, for example 57 becomes 5.7, truncates to
                // 5, and yields 50.
                BTEspeed = (int) (BTEspeed / 10.0f) * 10;
            }
            // Deletion requests always proceed. New points need coordinates strictly between -299
            // and 299, a non-empty type, a direction from 0 to 360, and a direction type of 0, 1
            // or 2.
            if ((BTEdel == 1) || ((BTElat > -299) && (BTElat < 299) && (BTElng > -299) && (BTElng < 299) && (BTEtype.length() > 0) && (BTEdir >= 0) && (BTEdir <= 360) && (BTEdirtype >= 0) && (BTEdirtype < 3))) {
                DBHelper helper = null;
                try {
                    helper = DBHelper.getInstance(appContext);
                    helper.openWriteDatabase();
                    if (BTEdel == 1) {
                        // On deletion the extras are never read, so uuid and the coordinates are
                        // ignored and the point with id -1 is finished, using the upSync setting.
                        helper.finishUserPoint(-1, upSync);
                    } else {
                        helper.insertUserPoint(-1, uuid, BTElng, BTElat, BTEtype, BTEspeed, BTEdirtype, BTEdir, "");
                    }
                } catch (Exception e) {
                    AppLogger.logError(e, 1041, 1001);
                } finally {
                    // The helper is closed in finally, so the database is released even when the
                    // insert throws.
                    if (helper != null) helper.close();
                }
            }
        }

        // Explicit start and stop actions act regardless of the autostart settings, once the key
        // check has passed.
        if (actionStartService.equals(intentAction)) {
            Handler handler = new Handler();
            handler.postDelayed(startServiceTask, 1000);
        }

        if (actionStopService.equals(intentAction)) {
            Intent intent1 = new Intent(context, GPSService.class);
            context.stopService(intent1);
        }

        // Only a car dock starts the service; other docked states are ignored, and undocking stops
        // it.
        if (Intent.ACTION_DOCK_EVENT.equals(intentAction) && (autostartCradle)) {
            int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
            if (state == Intent.EXTRA_DOCK_STATE_CAR) {
                Handler handler = new Handler();
                handler.postDelayed(startServiceTask, 1000);
            }
            if (state == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
                Intent intent1 = new Intent(context, GPSService.class);
                context.stopService(intent1);
            }
        }

        // Intermediate Bluetooth states such as turning on or off fall through both checks and do
        // nothing.
        if ((autostartBT) && (BluetoothAdapter.ACTION_STATE_CHANGED).equals(intentAction)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                Handler handler = new Handler();
                handler.postDelayed(startServiceTask, 1000);
            }
            if (state == BluetoothAdapter.STATE_OFF) {
                Intent intent1 = new Intent(context, GPSService.class);
                context.stopService(intent1);
            }
        }

        // Acts only on API above 16. Airplane mode turning on starts the service, and turning it
        // off stops it.
        if (autostartAir && (Intent.ACTION_AIRPLANE_MODE_CHANGED).equals(intentAction) && Build.VERSION.SDK_INT > 16) {
            if (intent.getBooleanExtra("state", false)) {
                Handler handler = new Handler();
                handler.postDelayed(startServiceTask, 1000);
            } else {
                Intent intent1 = new Intent(context, GPSService.class);
                context.stopService(intent1);
            }
        }

        // autostartBTDevs holds a comma-separated list of addresses. The service is posted once
        // for every entry equal to the connected device's address.
        if ((BluetoothDevice.ACTION_ACL_CONNECTED).equals(intentAction) && (autostartBTdevice) && autostartBTdevices != null && autostartBTdevices.length() > 0) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String[] allNames = null;
            try {
                allNames = autostartBTdevices.split(",");
            } catch (Exception e) {
                AppLogger.logError(e, 2011, 1021);
            }
            if (allNames != null) {
                for (String deviceName : allNames) {
                    if (device.getAddress().equals(deviceName)) {
                        Handler handler = new Handler();
                        handler.postDelayed(startServiceTask, 1000);
                    }
                }
            }
        }

        // Disconnecting any listed device stops the service, even if another listed device is
        // still connected.
        if ((BluetoothDevice.ACTION_ACL_DISCONNECTED).equals(intentAction) && (autostartBTdevice) && autostartBTdevices != null && autostartBTdevices.length() > 0) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String[] allNames = null;
            try {
                allNames = autostartBTdevices.split(",");
            } catch (Exception e) {
                AppLogger.logError(e, 2011, 1031);
            }
            if (allNames != null) {
                for (String deviceName : allNames) {
                    if (device.getAddress().equals(deviceName)) {
                        Intent intent1 = new Intent(context, GPSService.class);
                        context.stopService(intent1);
                    }
                }
            }
        }

        // With autostartPower off, neither power event does anything.
        if (!autostartPower) {
        } else if (Intent.ACTION_POWER_CONNECTED.equals(intentAction)) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery
            // intent, which reports the current plug type.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, filter);

            // which power source is plugged in
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean isUSBcharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
            boolean isWLcharge = ((Build.VERSION.SDK_INT >= 17) && (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS));
            // "Only AC" accepts any source that is not USB, wireless included. Wireless is
            // recognised only from API 17, and USB needs its own flag.
            if (((autostartOnlyAC) && (!isUSBcharge)) || ((autostartOnlyWireless) && (isWLcharge)) || ((autostartUSB) && (isUSBcharge))) {
                if (autostartOnlyLand) {
                    // With the landscape requirement, the start is not posted here. Both sensors
                    // are registered and orientationListener decides once it has one reading from
                    // each.
                    sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
                    Sensor sensorAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(orientationListener, sensorAccel, SensorManager.SENSOR_DELAY_NORMAL);
                    Sensor sensorMagnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    sensorManager.registerListener(orientationListener, sensorMagnet, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(startServiceTask, 1000);
                }
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intentAction)) {
            Intent intent1 = new Intent(context, GPSService.class);
            context.stopService(intent1);
        }

        // Unlocking starts the service only if it is not already running.
        if (autostartScreen && !GPSService.running && Intent.ACTION_USER_PRESENT.equals(intentAction)) {
            Handler handler = new Handler();
            handler.postDelayed(startServiceTask, 1000);
        }

        // The boot delay setting is in seconds and is clamped to 0..20, then converted to
        // milliseconds with a floor of 50 ms: 5 gives 5000, 0 gives 50, and 30 gives 20000.
        if (autostartReboot && ((Intent.ACTION_BOOT_COMPLETED).equals(intentAction) || (Intent.ACTION_LOCKED_BOOT_COMPLETED).equals(intentAction) || "android.intent.action.QUICKBOOT_POWERON".equals(intentAction) || "com.htc.intent.action.QUICKBOOT_POWERON".equals(intentAction))) {
            if (autostartDelay < 0) autostartDelay = 0;
            if (autostartDelay > 20) autostartDelay = 20;
            autostartDelay = autostartDelay * 1000;
            if (autostartDelay < 50) autostartDelay = 50;
            Handler handler = new Handler();
            handler.postDelayed(startServiceTask, autostartDelay);
        }

        if (autostartGPS && (LocationManager.PROVIDERS_CHANGED_ACTION).equals(intentAction)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                Handler handler = new Handler();
                handler.postDelayed(startServiceTask, 1000);
            }
        }

        // This periodic load runs on every broadcast that passes the key check, but only below API
        // 23. That includes the db_AutoLoad alarm scheduled below, which has no branch of its own.
        if (autostartDBLoad && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            long realDbLoadTime = db_NextLoad;
            // A stored time more than 144,000,000 ms ahead is capped, so a far-future or corrupted
            // value cannot block loading indefinitely.
            if (db_NextLoad > System.currentTimeMillis()+maxDbLoadDelay) {
                realDbLoadTime = System.currentTimeMillis()+maxDbLoadDelay;
            }
            if (System.currentTimeMillis() >= realDbLoadTime) {
                // The new next-load time is always used for the alarm, but it is only persisted
                // when the task is actually started below.
                db_NextLoad = System.currentTimeMillis() + dbLoadInterval;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if ((netInfo != null) && netInfo.isConnected()) {
                    // The task starts only while GPSService is not running, and when Wi-Fi-only is
                    // set, only on a Wi-Fi or WiMAX connection.
                    if (!GPSService.running && (!autostartDBonlyWIFI || (autostartDBonlyWIFI && ((netInfo.getType() == ConnectivityManager.TYPE_WIFI) || (netInfo.getType() == ConnectivityManager.TYPE_WIMAX))))) {
                        SharedPreferences befApps = PreferenceManager.getDefaultSharedPreferences(appContext);
                        befApps.edit().putLong("db_NextLoad", db_NextLoad).apply();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(context.getApplicationContext(), new Intent(context, AutoDBTask.class));
                        } else {
                            context.startService(new Intent(context, AutoDBTask.class));
                        }
                    }
                }
            }
            // The alarm broadcast comes back to this receiver, so the due-time check above repeats
            // at db_NextLoad.
            Intent intentAlarm1 = new Intent(context, ExtCommands.class);
            intentAlarm1.setAction("db_AutoLoad");
            PendingIntent pendingIntentAlarm1 = PendingIntent.getBroadcast(context, 0, intentAlarm1, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the matching PendingIntent first leaves only one pending alarm; set then
            // schedules the new one-shot broadcast at db_NextLoad, in wall-clock time.
            alarmManager.cancel(pendingIntentAlarm1);
            alarmManager.set(AlarmManager.RTC, db_NextLoad, pendingIntentAlarm1);
        }

        // A manual database load bypasses the interval, network and running-service checks.
        if ((actionLoadDb).equals(intentAction) && (context != null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context.getApplicationContext(), new Intent(context, AutoDBTask.class));
            } else {
                context.startService(new Intent(context, AutoDBTask.class));
            }
        }
    }

    /**
     * Runs on the Handler of the thread that posted it and reads appContext from the last
     * onReceive call. It does nothing when the service is already running. On API 26 and later it
     * starts the foreground service directly only while MainActivity is resumed. Otherwise it
     * opens MainActivity in a new, cleared task with the start8 extra.
     */
    private Runnable startServiceTask = new Runnable() {

        public void run() {
            try {
                if (!GPSService.running) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (MainActivity.resumed) {
                            appContext.startForegroundService(new Intent(appContext, GPSService.class));
                        } else {
                            Intent dialogIntent = new Intent(appContext, MainActivity.class);
                            dialogIntent.putExtra("start8", 1);
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            appContext.startActivity(dialogIntent);
                        }
                    } else {
                        appContext.startService(new Intent(appContext, GPSService.class));
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(e, 2011, 1051);
            }
        }
    };


    /**
     * The sensor readings persist between callbacks, so one reading from each sensor can be paired
     * regardless of arrival order.
     */
    SensorManager sensorManager;
    float[] mAccelerometerValues = null;
    float[] mMagnetometerValues = null;
    SensorEventListener orientationListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = new float[3];
            // 16-element arrays are passed to getRotationMatrix, which fills them as 4x4 matrices.
            float[] R = new float[16];
            float[] I = new float[16];
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelerometerValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagnetometerValues = event.values.clone();
            }
            // Orientation is computed only once both an accelerometer and a magnetometer sample
            // have arrived.
            if ((mAccelerometerValues != null) && (mMagnetometerValues != null)) {
                SensorManager.getRotationMatrix(R, I, mAccelerometerValues, mMagnetometerValues);
                SensorManager.getOrientation(R, values);
                values[0] = (float) Math.toDegrees(values[0]);
                values[1] = (float) Math.toDegrees(values[1]);
                values[2] = (float) Math.toDegrees(values[2]);
                // After conversion to degrees, pitch must lie strictly within ±40. Roll must lie
                // between 30 and 150, or between -150 and -30, meaning tilted to either side.
                if ((values[1] < 40) && (values[1] > -40) && ((values[2] > 30) && (values[2] < 150) || (values[2] > -150) && (values[2] < -30))) {
                    // device lies in landscape orientation: start the service
                    Handler handler = new Handler();
                    handler.postDelayed(startServiceTask, 500);
                }
                // The listener unregisters after its first complete evaluation, whether or not the
                // pose qualified. It is a single check per power-connected event, and the cleared
                // readings make the next registration start fresh.
                sensorManager.unregisterListener(orientationListener);
                mAccelerometerValues = null;
                mMagnetometerValues = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Reflection scans the manager's public methods for a signature containing getDeviceId
     * followed by (int). It cuts out the method name between them and invokes it with slot 0.
     * Every match is tried, and a later non-null result overwrites an earlier one.
     */
    private String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String d = "";
        try {
            Class<?> c = Class.forName(tm.getClass().getName());
            Method[] m = c.getMethods();
            for (int i = 0; i < m.length; i++) {
                String mn = m[i].toGenericString();
                int fs = mn.indexOf("getDeviceId");
                int sc = mn.indexOf("(int)");
                if ((fs >= 0) && (sc > fs)) {
                    String mn2 = mn.substring(fs, sc);
                    try {
                        Object res = c.getMethod(mn2, Integer.TYPE).invoke(tm, 0);
                        if (res != null) d = res.toString();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            // Falls back to the plain getDeviceId only when reflection gave fewer than 15
            // characters and READ_PHONE_STATE is granted. This call may return null, which the
            // caller treats as missing.
            if ((d.length() < 15) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                d = tm.getDeviceId();
            }
        } catch (Exception ignored) {
        }
        return d;
    }

}
