/*
 * Redraws every home-screen widget instance of the app each time a work item arrives. Each item
 * reloads the appearance settings from default shared preferences and may store a resized widget's
 * maximum size. It then takes GPS status, speed and next-camera data from the intent extras, walks
 * the installed providers of this package and pushes new RemoteViews to every Widget11, Widget22
 * and Widget32 instance. Widget11 and Widget22 get the speed layout from buildSpeedViews, and
 * Widget32 gets the button layout from buildCommandViews. Those builders read the instance fields,
 * so they show whatever the last onHandleWork loaded.
 */
package com.solvalix.StrelkaGPS;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetService extends JobIntentService {
    /**
     * These action strings link the layouts built here to the providers' onReceive methods, which
     * compare incoming actions with them.
     */
    public static String clickAction = "onclick";
    public static String upClick1Action = "onUPclick1";
    public static String upClick2Action = "onUPclick2";
    public static String upClick3Action = "onUPclick3";
    public static String upClick4Action = "onUPclick4";
    public static String upClick5Action = "onUPclick5";
    public static String rayClick1Action = "onRBclick1";
    public static String rayClick2Action = "onRBclick2";
    public static String rayClick3Action = "onRBclick3";
    /**
     * Default widget sizes, used when no "w"+id or "h"+id entry is stored for a widget.
     */
    static int widget11DefaultWidth=72;
    static int widget11DefaultHeight=72;
    static int widget22DefaultWidth=144;
    static int widget22DefaultHeight=144;
    static int widget32DefaultWidth=216;
    static int widget32DefaultHeight=144;

     /**
      * All work for this service is queued under job id 1001. JobIntentService expects one fixed
      * id per service class.
      */
     static void startCompat(Context context, Intent intent) {
        enqueueWork(context, WidgetService.class, 1001, intent);
    }
    /**
     * Multiplier applied only to Widget11 sizes; 1 keeps the stored values.
     */
    float scale = 1;
    /**
     * Icon rule used by both builders: 1 is yellow, above 1 is green, and any other value is red.
     */
    int gpsStatus = 0;
    int gpsSpeed = 0;
    /**
     * Suffix of the drawable name for the next camera's icon; it is empty when the intent carried
     * no camera.
     */
    String nextCamName;
    int nextCamDistance = 0;
    boolean showBorder=true;
    boolean transparent=true;
    /**
     * Percentage that scales the shorter side of the widget before the text sizes are derived.
     */
    int fontCoefficient=100;
    boolean showCaption=true;
    int speedColor=Color.GREEN;
    /**
     * Sets the start button's icon with the same red, yellow or green rule as buildSpeedViews and
     * hides the speed text. It then gives each button a broadcast to Widget32 carrying its own
     * action.
     */
    public RemoteViews buildCommandViews(Context context, int width, int height) {
        RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.wcmd);
        int iconId = R.drawable.iconbigred;
        if (gpsStatus == 1) {
            iconId = R.drawable.iconbigyel;
        }
        if (gpsStatus > 1) {
            iconId = R.drawable.iconbiggrn;
        }
        widgetView.setViewVisibility(R.id.tSpeed,View.GONE);
        widgetView.setViewVisibility(R.id.startbtn,View.VISIBLE);
        widgetView.setImageViewResource(R.id.startbtn, iconId);
        bindActionButton(widgetView, clickAction, R.id.startbtn );
        bindActionButton(widgetView, upClick1Action, R.id.upb1 );
        bindActionButton(widgetView, upClick2Action, R.id.upb2 );
        bindActionButton(widgetView, upClick3Action, R.id.upb3 );
        bindActionButton(widgetView, upClick4Action, R.id.upb4 );
        bindActionButton(widgetView, rayClick1Action, R.id.rayb1 );
        bindActionButton(widgetView, rayClick2Action, R.id.rayb2 );
        bindActionButton(widgetView, rayClick3Action, R.id.rayb3 );
        return widgetView;
    }
    public RemoteViews buildSpeedViews(Context context, int width, int height, Class<?> clazz) {
        RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.w1);
        // ch is the shorter side scaled by fontCoefficient, using integer maths. For example,
        // 144x144 at 100 gives 144, and 150x200 at 85 gives 12750/100 = 127.
        int ch=(width<height)? width : height;
        ch=ch*fontCoefficient/100;
        int iconId = R.drawable.iconbigred;
        if (gpsStatus == 1) {
            iconId = R.drawable.iconbigyel;
        }
        if (gpsStatus > 1) {
            iconId = R.drawable.iconbiggrn;
        }
        // The caption starts as the app title and is replaced by a status string for status 1 or
        // 2.
        String infoStr = context.getString(R.string.maintitle);
        if (gpsStatus == 1) {
            infoStr = context.getString(R.string.widget_gpsstatus1);
        }
        if (gpsStatus == 2) {
            infoStr = context.getString(R.string.widget_gpsstatus2);
        }
        int infoColor = Color.WHITE;
        // With a fix and a camera ahead, the icon becomes the drawable named "r"+nextCamName. The
        // caption becomes the distance followed by st_M, for example 350 and then st_M, in yellow.
        if (gpsStatus > 1 && nextCamName.length()>0 && nextCamDistance>0) {
            iconId = getResources().getIdentifier("r" + nextCamName,
                    "drawable", getPackageName());
            infoStr = ""+nextCamDistance+context.getString(R.string.st_M);
            infoColor = Color.rgb(225,225,25);
        }
        // Below 5 the icon stays visible. At 5 or more the speed number replaces it, sized ch/2.8
        // (144/2.8 ≈ 51.4); speeds of three digits use ch/3.5 (≈ 41.1) so they fit.
        if (gpsStatus > 1 && gpsSpeed >= 5 ) {
            widgetView.setViewVisibility(R.id.btn, View.GONE);
            widgetView.setViewVisibility(R.id.tSpeed, View.VISIBLE);
            float textSize = ch / 2.8f;
            if (gpsSpeed>99) {
                textSize = ch / 3.5f;
            }
            widgetView.setFloat(R.id.tSpeed, "setTextSize", textSize);
            widgetView.setTextViewText(R.id.tSpeed, "" + gpsSpeed);
            widgetView.setTextColor(R.id.tSpeed, speedColor);
            infoStr = context.getString(R.string.st_kmh);
            infoColor = Color.GREEN;
        } else {
            widgetView.setViewVisibility(R.id.tSpeed, View.GONE);
            widgetView.setViewVisibility(R.id.btn, View.VISIBLE);
            widgetView.setImageViewResource(R.id.btn, iconId);
        }
        // The caption is always sized ch/6.3, so 144 gives about 22.9.
        widgetView.setFloat(R.id.footer, "setTextSize", ch / 6.3f);
        widgetView.setTextColor(R.id.footer, infoColor);
        widgetView.setTextViewText(R.id.footer, infoStr);
        widgetView.setViewVisibility(R.id.footer, showCaption ? View.VISIBLE : View.GONE);
        // All three frame views are hidden first, then at most one is shown. A border without
        // transparency shows wabtn, a border with transparency shows wfbtn, neither shows wbbtn,
        // and transparency without a border shows none.
        widgetView.setViewVisibility(R.id.wbbtn,View.GONE);
        widgetView.setViewVisibility(R.id.wabtn,View.GONE);
        widgetView.setViewVisibility(R.id.wfbtn,View.GONE);
        if (showBorder && !transparent){
            widgetView.setViewVisibility(R.id.wabtn,View.VISIBLE);
        } else
        if (showBorder && transparent){
            widgetView.setViewVisibility(R.id.wfbtn,View.VISIBLE);
        } else
        if (!showBorder && !transparent){
            widgetView.setViewVisibility(R.id.wbbtn,View.VISIBLE);
        }
        // clazz decides which provider receives the tap, so Widget11 and Widget22 each get taps
        // only from their own instances.
        Intent intent = new Intent(this, clazz);
        intent.setAction(clickAction);
        widgetView.setOnClickPendingIntent(R.id.wbtn,
                    PendingIntent.getBroadcast(this, 0, intent, 0));
        return widgetView;
    }
    /**
     * Every button targets Widget32. Because each button's action differs, the PendingIntents stay
     * distinct even though all use request code 0. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with the same action.
     */
    RemoteViews bindActionButton(RemoteViews widgetView, String actionStr, int actionBtn ){
            Intent intent = new Intent(this, Widget32.class);
            intent.setAction(actionStr);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
            widgetView.setOnClickPendingIntent(actionBtn, pendingIntent);
       return widgetView;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These settings are stored as ints, where 1 means on; a missing key counts as on.
        showBorder = prefs.getInt("widget_ShowBorder",1)==1;
        transparent = prefs.getInt("widget_Transparent",1)==1;
        // The current field value is the default, so it stays 100 until a setting is saved.
        fontCoefficient = prefs.getInt("widget_KoefFont",fontCoefficient);
        showCaption = prefs.getInt("widget_ShowCaption",1)==1;
        try {
            // An unparsable color string leaves speedColor at its previous value (green at first)
            // and logs the error.
            speedColor = Color.parseColor(prefs.getString("wSpeedColor","#00FF00"));
        } catch (Exception e) {
            AppLogger.logError(e, 3001, 1001);
        }
        // With a null intent, the status, speed and camera fields keep the values from the
        // previous work item.
        if (intent!=null) {
            if (intent.hasExtra("resize")) {
                int wid = intent.getIntExtra("resize", 0);
                // A widget id of 0 is ignored.
                if (wid>0) {
                    int mh = intent.getIntExtra("maxH", 0);
                    int mw = intent.getIntExtra("maxW", 0);
                    mh = mh - 1;
                    mw = mw - 1;
                    // Example: maxW 301 and maxH 201 are stored as 300 and 200. If either size is
                    // 50 or less after subtracting 1, nothing is stored, and any earlier entry or
                    // the default remains.
                    if (mh > 50 && mw > 50) {
                        try {
                            prefs.edit().putInt("w" + wid, mw).putInt("h" + wid, mh).apply();
                        }
                        catch (Exception e){
                            AppLogger.logError(e, 3001, 1001);
                        }

                    }
                }
            }
            // Status falls back to the service's current value when the intent has none. gpsSpeed
            // is cleared on every work item, like the camera data below.
            gpsStatus = GPSService.gpsStatus;
            if (intent.hasExtra("gpsstatus")) {
                gpsStatus = intent.getIntExtra("gpsstatus", gpsStatus);
            }
            gpsSpeed = 0;
            if (intent.hasExtra("gpsspeed")) {
                gpsSpeed = intent.getIntExtra("gpsspeed", gpsSpeed);
            }
            // Camera data is cleared on every item, so a camera absent from the intent is not
            // shown.
            nextCamName = "";
            nextCamDistance=0;
            if (intent.hasExtra("nextCam")) {
                nextCamName = intent.getStringExtra("nextCam");
            }
            if (intent.hasExtra("nextCamDist")) {
                nextCamDistance = intent.getIntExtra("nextCamDist", 0);
            }
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        for ( AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()
                )
        {
            // The installed-provider list covers every app, so only providers of this package are
            // handled. Each matching short class name triggers a redraw of every instance of that
            // class.
            if (info.provider.getPackageName().equals(getPackageName())) {
                if (info.provider.getShortClassName().equals(".Widget11")) {
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                            Widget11.class));
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        for (int wid : appWidgetIds) {
                            int w = widget11DefaultWidth;
                            int h = widget11DefaultHeight;
                            try {
                                w = prefs.getInt("w" + wid, widget11DefaultWidth);
                                h = prefs.getInt("h" + wid, widget11DefaultHeight);
                            }
                            catch (Exception e){
                                AppLogger.logError(e, 3001, 1011);
                            }
                            // Widget11 sizes pass through scale before text sizes are derived from
                            // them.
                            w=(int)(w * scale);
                            h=(int)(h * scale);
                            RemoteViews widgetView = buildSpeedViews(this, w, h, Widget11.class);
                            AppWidgetManager.getInstance(this).updateAppWidget(wid, widgetView);
                        }
                    }
                }
                if (info.provider.getShortClassName().equals(".Widget22")) {
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                            Widget22.class));
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        for (int wid : appWidgetIds) {
                            int w = widget22DefaultWidth;
                            int h = widget22DefaultHeight;
                            try {
                                w = prefs.getInt("w" + wid, widget22DefaultWidth);
                                h = prefs.getInt("h" + wid, widget22DefaultHeight);
                            }
                            catch (Exception e){
                                AppLogger.logError(e, 3001, 1021);
                            }
                            // Widget22 sizes are used as stored, with no scaling.
                            RemoteViews widgetView = buildSpeedViews(this, w, h, Widget22.class);
                            AppWidgetManager.getInstance(this).updateAppWidget(wid, widgetView);
                        }
                    }
                }
                if (info.provider.getShortClassName().equals(".Widget32")) {
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(),
                            Widget32.class));
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        for (int wid : appWidgetIds) {
                            int w = widget32DefaultWidth;
                            int h = widget32DefaultHeight;
                            try {
                                w = prefs.getInt("w" + wid, widget32DefaultWidth);
                                h = prefs.getInt("h" + wid, widget32DefaultHeight);
                            }
                            catch (Exception e){
                                AppLogger.logError(e, 3001, 1031);
                            }
                            // Widget32 always gets the command layout, whatever its stored size.
                            RemoteViews widgetView = buildCommandViews(this, w, h);
                            AppWidgetManager.getInstance(this).updateAppWidget(wid, widgetView);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
