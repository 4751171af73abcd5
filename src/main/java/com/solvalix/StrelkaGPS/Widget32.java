/*
 * Provider for the larger command widget, whose layout is built by WidgetService.buildCommandViews
 * with every button sending a broadcast back to this class. The start button uses the same
 * one-or-two-tap window as Widget22, through this class's own static counter. The four save
 * buttons pass 1 to 4 to GPSService.setPendingSaveType, and the three ray buttons pass 0 to 2 to
 * GPSService.setRayMode, both only while GPSService.running is true. Otherwise the class only
 * starts WidgetService and forwards resize and delete events.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

public class Widget32 extends AppWidgetProvider {
    /**
     * Taps in the current window for the start button; this count is separate from the one in
     * Widget22.
     */
    static int clickCount = 0;
    static int clickDelay = 600;
    /**
     * Follows the same branches as Widget22.toggleGps. It stops GPSService, or opens
     * FastAddCamActivity with the last fix when widgetStopMode is 1, or starts the service. On API
     * 26 and later it starts the service directly only while MainActivity is resumed; otherwise it
     * launches MainActivity.
     */
    public static void toggleGps(Context context) {
        if (GPSService.running) {
            if (GPSService.widgetStopMode != 1) {
                context.stopService(new Intent(context, GPSService.class));
            } else {
                Intent intent = new Intent(context, FastAddCamActivity.class);
                intent.putExtra("lat", GPSService.lastLatitude);
                intent.putExtra("lng", GPSService.lastLongitude);
                intent.putExtra("dir", (int) (GPSService.lastBearing));
                intent.putExtra("speed", GPSService.lastSpeed);
                int flag = Intent.FLAG_ACTIVITY_NEW_TASK;
                // CLEAR_TASK is added only from Honeycomb, where it is available.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                }
                intent.setFlags(flag);
                context.startActivity(intent);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < 26) {
                context.startService(new Intent(context, GPSService.class));
            } else {
                if (MainActivity.resumed) {
                    context.startForegroundService(new Intent(context, GPSService.class));
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("start8", 1);
                    int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                    intent.setFlags(flag);
                    context.startActivity(intent);
                }
            }
        }
    }

    public static void openMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because this is not an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Forwards the widget id and bounds to WidgetService, which stores the max size, minus 1,
        // for the next redraw.
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra("resize",appWidgetId);
        serviceIntent.putExtra("minH",minHeight);
        serviceIntent.putExtra("minW",minWidth);
        serviceIntent.putExtra("maxH",maxHeight);
        serviceIntent.putExtra("maxW",maxWidth);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            WidgetService.startCompat(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears the per-id size entries written by WidgetService on resize.
        if (appWidgetIds.length>0){
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                for (int wid:appWidgetIds){
                    prefs.edit().remove("w" + wid).commit();
                    prefs.edit().remove("h" + wid).commit();
                }
            }
            catch (Exception e){
                AppLogger.logError(e, 3004, 1001);
            }
        }
        // The service is stopped even when other widget instances still exist.
        context.stopService(new Intent(context, WidgetService.class));
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Called after the last instance of this provider is removed.
        context.stopService(new Intent(context, WidgetService.class));
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String lastClickAction = intent.getAction();
        // A single variable serves two mappings: the save buttons use 1 to 4, and the ray buttons
        // then reuse it with 0 to 2.
        int gpsCommand=0;

        // WidgetService.clickAction is the action bound to startbtn in the command layout.
        if (lastClickAction.equals(WidgetService.clickAction)) {
            clickCount++;

            // a second click within clickDelay opens the main screen, a single one toggles GPS
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // More than one tap in the window opens the main screen; exactly one toggles
                    // GPS.
                    if (clickCount > 1) {
                        openMainActivity(context);
                    } else {
                        toggleGps(context);
                    }
                    clickCount = 0;
                }
            };
            // Only the first tap starts the timer. Taps within the next 600 ms only raise
            // clickCount.
            if (clickCount == 1) {
                new Thread() {
                    public void run() {
                        try {
                            synchronized (this) {
                                // This is an unnotified wait on the thread object, so it works as
                                // a fixed 600 ms delay before posting to the handler.
                                wait(clickDelay);
                            }
                            handler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                        }
                    }
                }.start();
            }
        }
        // Maps button to value: upb1 sends onUPclick1 and gives 1, and so on up to upb4 giving 4.
        if (lastClickAction.equals(WidgetService.upClick1Action)) gpsCommand=1;
        if (lastClickAction.equals(WidgetService.upClick2Action)) gpsCommand=2;
        if (lastClickAction.equals(WidgetService.upClick3Action)) gpsCommand=3;
        if (lastClickAction.equals(WidgetService.upClick4Action)) gpsCommand=4;
        // Save-button taps are dropped while GPSService is not running.
        if (gpsCommand>0 && GPSService.running){
            GPSService.setPendingSaveType(gpsCommand);
        }
        // -1 means no ray button was tapped, which frees 0 to stand for rayb1.
        gpsCommand=-1;
        if (lastClickAction.equals(WidgetService.rayClick1Action)) gpsCommand=0;
        if (lastClickAction.equals(WidgetService.rayClick2Action)) gpsCommand=1;
        if (lastClickAction.equals(WidgetService.rayClick3Action)) gpsCommand=2;
        // The ray mode is set only while GPSService is running: rayb1 gives 0, rayb2 gives 1 and
        // rayb3 gives 2.
        if (gpsCommand>=0 && GPSService.running){
            GPSService.setRayMode(gpsCommand);
        }
                super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
         // No layout is set here. WidgetService redraws every Widget32 instance with
         // buildCommandViews.
         Intent serviceIntent = new Intent(context, WidgetService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            WidgetService.startCompat(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
