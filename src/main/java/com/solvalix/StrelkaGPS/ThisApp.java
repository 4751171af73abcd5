/*
 * onCreate puts the application context in a static field that almost every static helper here
 * reads, so those helpers may only be called after it has run. It also sets up error logging and a
 * crash handler that chains to the previous one, and records the package version. On API 26+ it
 * registers an ExtCommands receiver for a set of system and device broadcasts, then opens the
 * database once to run its check. The helpers cover toasts posted to the main thread,
 * notifications, a database-load dialog, great-circle bearing and distance, external-storage
 * folders, and scheduling of automatic database loads.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalix.d.ErrorLog;
import com.solvalix.util.UiMessages;

import java.io.File;
import java.util.Locale;

public class ThisApp extends u0.b_2 {
    /**
     * Handler that was installed before onCreate replaced it; crashes are passed on to it after
     * logging.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public static String versionName;
    public static int versionCode;
    /**
     * Null until onCreate runs.
     */
    private static Context appContext;
    public static boolean isStarting;

    /**
     * View.setBackground exists only from API 16; a null view is ignored.
     */
    @TargetApi(16)
    static void setBackgroundApi16(View view, Drawable backgroundDrawable) {
        if (view != null) view.setBackground(backgroundDrawable);
    }

    static void setBackgroundLegacy(View view, Drawable backgroundDrawable) {
        if (view != null) view.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * A null or unparsable site_version falls back to the built-in number, which never exceeds
     * itself, so no notification is posted. Only a larger value, e.g. "26072", posts notification
     * 1535 and returns true. Notifications.prepare runs in every case.
     */
    static boolean notifyIfNewerVersion(String site_version) {
        Notifications.prepare(appContext);
        int version = 26071;
        try {
            version = (site_version != null) ? Integer.parseInt(site_version) : version;
        } catch (Exception ee) {
            version = 26071;
        }
        if (version > 26071) {
            NotificationManager mNotificationManager = (NotificationManager) ThisApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1535, Notifications.build(appContext, 1535));
            return true;
        }
        return false;
    }

    /**
     * reason 1 or 2 chooses the load or reload message; any other value shows the first_Title
     * text. Yes opens DBActivity and No just dismisses. The time is stored in db_LastDBEmptyDialog
     * only if show() did not throw; its exceptions are swallowed.
     */
    public static void showDbDialog(Activity activity, int reason){
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(activity.getString(R.string.st_Info));
        String msg = activity.getString(R.string.first_Title)+"\n";
        if (reason == 1) msg = activity.getString(R.string.info_NeedLoadDB)+"\n";
        else if (reason == 2) msg = activity.getString(R.string.info_NeedReloadDB)+"\n";
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(activity, DBActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ee) {
                    ErrorLog.log(ee);
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            builder.show();
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("db_LastDBEmptyDialog",System.currentTimeMillis()).apply();
        } catch (Exception ee) {
        }
    }
    public static double bearingTo(Location from, Location to) {
        return bearingDegrees(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north.
     * Example: from (0,0) to (0,1) gives y>0, x=0, so 90 (east); to (0,-1) gives -90, which
     * becomes 270.
     */
    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        // Degrees-to-radians factor (pi/180).
        final double deg2rad = 0.0174532925199433;
        double lat1r = lat1 * deg2rad;
        double lat2r = lat2 * deg2rad;
        double dLon = (lon2 - lon1) * deg2rad;

        double y = Math.sin(dLon) * Math.cos(lat2r);
        double x = Math.cos(lat1r) * Math.sin(lat2r)
                - Math.sin(lat1r) * Math.cos(lat2r) * Math.cos(dLon);
        double brg = Math.atan2(y, x) * 180.0 / Math.PI;
        if (brg < 0.0) brg += 360.0;
        return brg; // 0..360
    }

    /**
     * Spherical law of cosines on the equatorial radius. Math.min clamps rounding just above 1,
     * which would make acos return NaN for identical points. Example: 1 degree along the equator
     * gives acos(cos 1°) = 0.01745 rad, about 111319 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        final double deg2rad = 0.0174532925199433;
        final double earthRadius = 6378137.0; // meters
        double lat1r = lat1 * deg2rad;
        double lat2r = lat2 * deg2rad;
        return Math.acos(Math.min(1.0,
                Math.sin(lat1r) * Math.sin(lat2r) +
                        Math.cos(lat1r) * Math.cos(lat2r) * Math.cos((lon1 - lon2) * deg2rad)
        )) * earthRadius;
    }

    /**
     * Same result as distanceMeters, using the coordinates of two Location objects.
     */
    public static double distanceTo(Location from, Location to) {
        return distanceMeters(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /**
     * Resolves header and message from string resources and applies no icon tint.
     */
    static void showToastRes(int iconResId, int headerResId, int messageResId, int duration) {
        postToast(appContext, iconResId, -1, appContext.getString(headerResId), appContext.getString(messageResId), duration);
    }

    static void showToast(int iconResId, int iconColor, String header, String message, int duration) {
        postToast(appContext, iconResId, iconColor, header, message, duration);
    }

    static void showToastIcon(int iconResId, String header, String message, int duration) {
        postToast(appContext, iconResId, -1, header, message, duration);
    }

    /**
     * Posting to the main looper lets callers use this from any thread. An iconColor of -1 means
     * no tint, so opaque white, which is also -1 as an int, cannot be applied.
     */
    private static void postToast(final Context context, final int iconResId, final int iconColor, final String header, final String message, final int duration) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            // Below API 30 a custom toast view is built. From API 30 UiMessages.showToast is used
            // instead, and iconColor and duration are not passed to it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                final Toast toast = new Toast(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.toast, null, false);
                try {
                    TextView text1 = (TextView) layout.findViewById(R.id.textView1);
                    TextView text2 = (TextView) layout.findViewById(R.id.textView2);
                    ImageView imageView2 = (ImageView) layout.findViewById(R.id.iconView);
                    // The icon is hidden when iconResId is 0 or negative; header and message lines
                    // are hidden when null or empty.
                    if (iconResId > 0) {
                        imageView2.setImageResource(iconResId);
                        if (iconColor != -1) imageView2.setColorFilter(iconColor);
                    } else imageView2.setVisibility(View.GONE);
                    if (header != null && header.length() > 0) {
                        text1.setText(header);
                        text1.setVisibility(View.VISIBLE);
                    } else
                        text1.setVisibility(View.GONE);
                    if (message != null && message.length() > 0) {
                        text2.setText(message);
                        text2.setVisibility(View.VISIBLE);
                    } else {
                        text2.setVisibility(View.GONE);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                toast.setView(layout);
                toast.setDuration(duration);
                toast.show();
            } else{
                UiMessages.showToast(ThisApp.appContext, header, message, iconResId);
            }
            }
        });
    }

    /**
     * Null or empty text does nothing. Otherwise the text goes into the shared
     * Notifications.infoText before notification 1735 is built, and posting the same id again
     * replaces an earlier notice.
     */
    static void notifyMessage(String message) {
        if (message != null && message.length() > 0) {
            Notifications.infoText = message;
            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1735, Notifications.build(appContext, 1735));
        }
    }

    /**
     * Long error toast with the error icon and st_Error header; showError does the same for a
     * plain string.
     */
    static void showErrorRes(int messageResId) {
        showToast(R.drawable.erricon, -1, appContext.getString(R.string.st_Error), appContext.getString(messageResId), Toast.LENGTH_LONG);
    }

    static void showError(String message) {
        showToast(R.drawable.erricon, -1, appContext.getString(R.string.st_Error), message, Toast.LENGTH_LONG);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static File getDefaultDir() {
        return getSubDir("");
    }

    /**
     * Null or empty subDir gives the root of the app's external files folder, and any other name
     * gives a folder under it. The folder is created if missing, but the mkdirs result is not
     * checked. Any exception is swallowed, so the result can be null if it happens before cacheDir
     * is assigned.
     */
    public static File getSubDir(String subDir) {
        File cacheDir = null;
        try {
            if (subDir == null || subDir.length() <= 0) {
                cacheDir = new File(appContext.getExternalFilesDir(null), "");
            } else {
                cacheDir = new File(appContext.getExternalFilesDir(null), File.separatorChar + subDir);
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }catch (Exception ee){
        }
        return cacheDir;
    }

    public static File getGpxDir() {
        return getSubDir("gpx");
    }

    public static File getUserVoicesDir() {
        return getSubDir("uservoices");
    }

    public static File getVoicesDir() {
        return getSubDir("voices");
    }

    /**
     * Short info toast with the st_Att header; showInfo does the same for a plain string.
     */
    static void showInfoRes(int messageResId) {
        showToast(R.drawable.infod, -1, appContext.getString(R.string.st_Att), appContext.getString(messageResId), Toast.LENGTH_SHORT);
    }

    static void showInfo(String message) {
        showToast(R.drawable.infod, -1, appContext.getString(R.string.st_Att), message, Toast.LENGTH_SHORT);
    }

    /**
     * Returns true only when the active network reports connected. With needError an alert is
     * shown when not connected, but only if the ConnectivityManager was obtained.
     */
    public static boolean isNetworkAvailable(boolean needError) {
        final ConnectivityManager conMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
            if (needError) UiMessages.showAlert(appContext,R.string.st_Error, R.string.st_NoConnectionError);
        }
        return false;
    }

    /**
     * Only mode 0 is formatted; any other mode returns "". Locale.FRANCE gives a comma separator.
     * Examples: 850 gives "850" plus st_M, 1000 stays in metres, 1500 gives "1,5" plus st_km,
     * 10000 gives "10,0", and 12345 gives "12".
     */
    static String formatDistance(int distance, int mode) {
        String dStr = "";
        if (mode == 0) {
            dStr = distance + appContext.getString(R.string.st_M);
            if (distance > 1000)
                dStr = String.format(Locale.FRANCE, "%.1f", distance / 1000f) + appContext.getString(R.string.st_km);
            if (distance > 10000)
                dStr = String.format(Locale.FRANCE, "%.0f", distance / 1000f) + appContext.getString(R.string.st_km);
        }
        return dStr;
    }

    /**
     * rerun>0 retries after twice retryInterval and leaves db_LastLoad unchanged. Otherwise
     * db_LastLoad is set to now and the next load is loadInterval away. db_NextLoad is stored even
     * when autostart is off.
     */
    public static void scheduleAutoLoad(int rerun) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        int autostartLoad = sharedPreferences.getInt("autostartDBLoad",0);
        long interval = ExtCommands.loadInterval;
        long nextAutoload = System.currentTimeMillis()+ExtCommands.loadInterval;
        if (rerun>0) {
            interval = ExtCommands.retryInterval*2;
            nextAutoload = System.currentTimeMillis()+interval;
        }else{
            sharedPreferences.edit().putLong("db_LastLoad",System.currentTimeMillis()).apply();
        }
        sharedPreferences.edit().putLong("db_NextLoad",nextAutoload).apply();

        Intent autoLoadIntent = new Intent(appContext, ExtCommands.class);
        autoLoadIntent.setAction("db_AutoLoad");
        // FLAG_ONE_SHOT with FLAG_IMMUTABLE from API 23. The same request code and action let
        // cancel() below remove an alarm set by an earlier call.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingAutoLoadIntent = PendingIntent.getBroadcast(appContext, 0, autoLoadIntent, flags );
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(pendingAutoLoadIntent);

        // With autostartDBLoad 1, an alarm is set below API 23 and the job service is used from
        // API 23 or when no AlarmManager is available.
        if (autostartLoad==1) {
            if (alarmManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.set(AlarmManager.RTC, nextAutoload, pendingAutoLoadIntent);
            }else {
                AutoDBJobService.schedule(rerun>0);
            }
        }
    }

    /**
     * Picks setBackgroundDrawable below API 16 and setBackground from API 16.
     */
    static void setBackgroundCompat(View view, Drawable backgroundDrawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundLegacy(view, backgroundDrawable);
        } else {
            setBackgroundApi16(view, backgroundDrawable);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because getSubDir and the other helpers below read appContext.
        appContext = getApplicationContext();

        isStarting = false;

        ErrorLog.logDir = ThisApp.getSubDir("");
        ErrorLog.debug = isStarting;
        ErrorLog.channel = "site";
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The crash is logged before being handed on, so the usual crash handling still
                // runs.
                ErrorLog.logCrash(e);
                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(t, e); // default behaviour
                }
            }
        });
        // If the package lookup fails, versionName stays null, versionCode stays 0 and ErrorLog
        // keeps its own values.
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
            ErrorLog.versionName = versionName;
            ErrorLog.versionCode = versionCode;

            String device = Build.MANUFACTURER + " " + Build.MODEL;
        } catch (Exception ee) {
        }

        // From API 26 most implicit broadcasts no longer reach receivers declared in the manifest,
        // so ExtCommands is registered at runtime on the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ExtCommands.startAction);
            filter.addAction(ExtCommands.stopAction);
            filter.addAction(android.content.Intent.ACTION_AIRPLANE_MODE_CHANGED);

            filter.addAction(Intent.ACTION_DOCK_EVENT);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);

            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            filter.addAction("android.intent.action.QUICKBOOT_POWERON");
            filter.addAction("com.htc.intent.action.QUICKBOOT_POWERON");

            filter.addAction("com.glsx.boot.ACCON");
            filter.addAction("com.fyt.boot.ACCON");
            filter.addAction("com.glsx.boot.ACCOFF");
            filter.addAction("com.fyt.boot.ACCOFF");

            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(ExtCommands.updateAction);

            getAppContext().registerReceiver(new ExtCommands(), filter);
        }



        // Opens the database once at startup to run check(). The finally block closes it even when
        // check() throws, and any failure is only logged.
        try {
            AppDatabase db = AppDatabase.open(appContext);
            if (db != null) {
                try {
                    db.check();
                } finally {
                    db.close();
                }
            }
        }catch (Exception ee){
            ErrorLog.log(ee);
        }

    }
}
