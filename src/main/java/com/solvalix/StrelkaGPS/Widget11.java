/*
 * An app widget whose button toggles GPSService or opens quick camera entry on one tap, and opens
 * MainActivity on two quick taps. onUpdate points the button at a broadcast carrying clickAction
 * back to this provider and starts WidgetService. onReceive counts taps in the static clickCount
 * over a delayMs window before acting. Resize, deletion and disabling are passed on to
 * WidgetService and per-widget preferences.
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

public class Widget11 extends AppWidgetProvider {
	public static String clickAction ="onclick";
	/**
	 * Tap window in milliseconds; clickCount holds the taps seen since the first one in the
	 * current window.
	 */
	static int delayMs=600;
	static int clickCount;
	
	/**
	 * While GPSService runs, widgetStopMode 1 opens FastAddCamActivity with the last position,
	 * speed and bearing (cut to int), and any other mode stops the service. When it is stopped,
	 * API 26 and later use startForegroundService only while MainActivity is resumed, and
	 * otherwise launch MainActivity with "start8" set to 1. FLAG_ACTIVITY_CLEAR_TASK exists only
	 * from API 11.
	 */
	public static void handleButtonPress(Context context) {
		if (GPSService.running) {				
			if (GPSService.widgetStopMode != 1) {
				context.stopService(new Intent(context, GPSService.class));
			} else {
				Intent intentAddCam = new Intent(context, FastAddCamActivity.class);
				intentAddCam.putExtra("lat", GPSService.lastLatitude);
				intentAddCam.putExtra("lng", GPSService.lastLongitude);
				intentAddCam.putExtra("dir", (int) GPSService.lastBearing);
				intentAddCam.putExtra("speed", GPSService.lastSpeed);
				if (Build.VERSION.SDK_INT < 11) {
					intentAddCam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					intentAddCam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				context.startActivity(intentAddCam);
			}
		} else {			
			if (Build.VERSION.SDK_INT < 26) {
				context.startService(new Intent(context, GPSService.class));
			} else {
				if ((MainActivity.resumed)) {
					context.startForegroundService(new Intent(context, GPSService.class));
				} else {
					Intent myintent = new Intent(context, MainActivity.class);
					myintent.putExtra("start8",1);
					myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(myintent);
				}
			}
		}
	}
	
	public static void openMainActivity(Context context) {
		Intent myintent = new Intent(context, MainActivity.class);
		myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myintent);
	}
	
	@TargetApi(16) @Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
	super.onAppWidgetOptionsChanged(context, appWidgetManager,
	appWidgetId, newOptions);
	int minWidth =
	newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	int minHeight =
	newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	int maxWidth =
	newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
	int maxHeight =
	newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	Intent svc = new Intent(context, WidgetService.class);
	svc.putExtra("resize", appWidgetId);
	svc.putExtra("minH", minHeight);
	svc.putExtra("minW", minWidth);
	svc.putExtra("maxH", maxHeight);
	svc.putExtra("maxW", maxWidth);
	if (Build.VERSION.SDK_INT >= 26) {
		WidgetService.startCompat(context,svc);
	} else {
		context.startService(svc);
	}
	}

	@Override	
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		if (appWidgetIds.length>0) {
			try {
				SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				for(int wid:appWidgetIds) {
					sPrefs.edit().remove("w"+wid).commit();
					sPrefs.edit().remove("h"+wid).commit();
				}
			} catch(Exception e) {
				AppLogger.logError(e, 3002,1001);
			}
		}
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
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();				
		if (clickAction.equals(action)) {
			clickCount++;
			// Clicks within the delay are counted: one toggles the service, more open the app
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message mesg) {			
					if (clickCount > 1) {
						openMainActivity(context);
					} else {
						handleButtonPress(context);
					}
					clickCount = 0;
				}
			};
			if (clickCount==1) {
				new Thread() {
					public void run() {
						try {
							synchronized (this) {
								wait(delayMs);
							}
							handler.sendEmptyMessage(0);
						} catch (InterruptedException e) {	}
					}
				}.start();
			}
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.w1);				

		Intent intent = new Intent(context, Widget11.class);
		intent.setAction(clickAction);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		widgetView.setOnClickPendingIntent(R.id.wbtn, pIntent);
		
		appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
		Intent svc = new Intent(context, WidgetService.class);
		if (Build.VERSION.SDK_INT >= 26) {			
			WidgetService.startCompat(context,svc);
		} else {
			context.startService(svc);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
