/*
 * Home-screen widget provider that turns taps on its button into GPS actions and hands all drawing
 * to WidgetService. A broadcast with the "onclick" action opens a 600 ms window. One tap in that
 * window runs toggleGps, and two or more open MainActivity. The tap count is a static field shared
 * by every instance of this provider. Resize, update and delete events are forwarded to
 * WidgetService, which keeps each widget's size in default shared preferences under "w"+id and
 * "h"+id.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.app.PendingIntent;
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
import android.widget.RemoteViews;

public class Widget22 extends AppWidgetProvider {
    /**
     * Taps counted in the current window; the handler in onReceive resets it to 0 when the window
     * closes.
     */
    static int clickCount = 0;
    /**
     * Window length in milliseconds, passed to wait() in the timer thread.
     */
    static int clickDelay = 600;
    /**
     * Must keep the same value as WidgetService.clickAction. The speed layout built by that
     * service sends that action back to this class, and onReceive compares it against this field.
     */
    public static String clickAction = "onclick";

    /**
     * Has three outcomes. If GPSService is running, it stops the service, unless widgetStopMode is
     * 1, in which case it opens FastAddCamActivity filled with the last fix. If the service is
     * stopped, it starts it.
     */
    public static void toggleGps(Context context) {
        if (GPSService.running){
            if (GPSService.widgetStopMode!=1) {
                context.stopService(new Intent(context, GPSService.class));
            }
            else{
                Intent intent = new Intent(context, FastAddCamActivity.class);
                intent.putExtra("lat", GPSService.lastLatitude);
                intent.putExtra("lng", GPSService.lastLongitude);
                // The bearing is cast to int, so a value such as 271.8 is sent as 271.
                intent.putExtra("dir", (int)(GPSService.lastBearing));
                intent.putExtra("speed", GPSService.lastSpeed);
                int flag = Intent.FLAG_ACTIVITY_NEW_TASK;
                // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb, so older releases get
                // NEW_TASK alone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                }
                intent.setFlags(flag);
                context.startActivity(intent);
            }
        }else{
            // From API 26 startForegroundService is called only while MainActivity is resumed.
            // Otherwise MainActivity is launched with the extra "start8" set to 1.
            if (android.os.Build.VERSION.SDK_INT < 26) {
                context.startService(new Intent(context, GPSService.class));
            } else{
                if (MainActivity.resumed) {
                    context.startForegroundService(new Intent(context, GPSService.class));
                }else {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("start8",1);
                    int flag =  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                    intent.setFlags(flag);
                    context.startActivity(intent);
                }
            }
        }
    }
    public static void openMainActivity(Context context){
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context here is a receiver context, not an activity.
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
        // Sends the new bounds to WidgetService with the widget id under "resize". That service
        // stores maxW and maxH, each minus 1, only when both exceed 50 after the subtraction.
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
        // Removes the size entries that WidgetService saved on resize, so a deleted id leaves no
        // stored size. Each key is committed separately, and a failure is logged without stopping
        // the rest of the callback.
        if (appWidgetIds.length>0){
            try{
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                for (int wid:appWidgetIds){
                    prefs.edit().remove("w" + wid).commit();
                    prefs.edit().remove("h" + wid).commit();
                }
            }
            catch(Exception e){
               AppLogger.logError(e, 3003, 1001);
            }
        }
        // WidgetService is stopped on every deletion, whether or not other instances remain.
        context.stopService(new Intent(context, WidgetService.class));
        super.onDeleted(context, appWidgetIds);
   }

    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, WidgetService.class));
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String lastClickAction = intent.getAction();
        if (clickAction.equals(lastClickAction)) {
            // Example: a tap at 0 ms makes the count 1 and starts the timer. A tap at 300 ms makes
            // it 2 and starts nothing. At 600 ms the handler sees 2 and opens MainActivity. A lone
            // tap leaves the count at 1, so toggleGps runs.
            clickCount++;

            // a second click within clickDelay opens the main screen, a single one toggles GPS
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (clickCount>1){
                        openMainActivity(context);
                    }else{
                        toggleGps(context);
                    }
                    // Resetting here lets the next tap open a fresh window.
                    clickCount=0;
                }
            };
            // Only the first tap starts a timer. Later taps in the window just raise the count
            // that the handler reads.
            if (clickCount==1){
                new Thread() {
                    public void run() {
                        try {
                            synchronized(this){
                                // Nothing notifies this thread object, so the wait acts as a 600
                                // ms pause.
                                wait(clickDelay);
                            }
                            // The message is handled on the looper of the thread that created the
                            // handler inside onReceive, not on this background thread.
                            handler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                        }
                    }
                }.start();
            }
        }
        super.onReceive(context, intent);
    }
     @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
         // Draws a first w1 layout whose wbtn sends the click action back here. It then starts
         // WidgetService, which replaces the layout of each Widget22 instance with the full speed
         // view.
         RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.w1);
         Intent intent = new Intent(context, Widget22.class);
         intent.setAction(clickAction);
         widgetView.setOnClickPendingIntent(R.id.wbtn,
                 PendingIntent.getBroadcast(context, 0, intent, 0));
         appWidgetManager.updateAppWidget(appWidgetIds,widgetView);
         Intent serviceIntent = new Intent(context, WidgetService.class);
         // On API 26 and later the work is queued through JobIntentService via startCompat;
         // earlier releases use startService.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
             WidgetService.startCompat(context, serviceIntent);
         } else {
             context.startService(serviceIntent);
         }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
