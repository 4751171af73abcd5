/*
 * Turns a list of nearby GPS events into alerts shown in a system overlay window, with sound, a
 * countdown and an optional screen wake-up. processEvents runs on each location update. While no
 * timed alert is active, it picks the first event whose distance has entered a not-yet-shown
 * enabled level, shows that level's window in the second frame, starts a Countdown and sets a
 * STRELKA_FINISH_ALERT alarm that APReceiver handles to close it. refreshWindows then keeps a
 * first frame and an AlertOverlay for the first event whose level has showTime 0. Both frames live
 * in one layout added by createWindow, and stopAlert removes it and resets the shared state.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Locale;

public final class AlertProcessor {
	Context context;

	AudioManager audioManager;
	ArrayList<GpsEvent> events;
	int speedKmh;
	int lastIndex;
	int alertMode;
	/**
	 * Id of the event whose timed alert is running. Any value below 1 means none, and only then
	 * can processEvents choose a new level.
	 */
	long activeAlertTime;
	int defaultLeft;
	int alertState;
	WindowManager windowManager;
    WindowManager.LayoutParams windowParams;
	AlertProfile profile;
	AlertLevel currentEvent;

	/**
	 * Window number shown in the first frame; a different number forces refreshWindows to rebuild
	 * it.
	 */
	int lastWindowNumber;

	RelativeLayout alertLayout;
	FrameLayout secondFrame;
	FrameLayout firstFrame;
	/**
	 * Position, size, alpha and rotation of each frame, read from preferences per window number
	 * and orientation. The defaults are 20, 20, 0, 155 and 0.
	 */
	int firstLeft, firstTop, firstSize,firstAlpha, firstRotation;
	int secondLeft, secondTop, secondSize,secondAlpha, secondRotation;
	AlertWindow   secondWindow;
	AlertWindow firstWindow;

	Countdown countdown;
	PowerManager.WakeLock wakeLock;
	AlertOverlay alertView;
	/**
	 * Level x, y and z of the running AlertOverlay, compared so that an unchanged level does not
	 * restart it; stopAlertView sets them back to 0.
	 */
	int lastX;
	int lastY;
	int lastZ;
	/**
	 * False while the device is muted and the profile does not alert when muted. It blocks the
	 * overlay and the countdown, but windows are still shown.
	 */
	boolean alertEnabled;

    /**
     * Id of the event being alerted, or of the first event when no timed alert runs. It is -1
     * after a stop or a null location.
     */
    long lastEventTime;
    AlertProcessor$APReceiver receiver;

	AlertProcessor(Context c, int alertModefv) {
        secondFrame = null;
        firstFrame = null;
        secondWindow = null;
        firstWindow = null;
        countdown = null;
        receiver = null;
        speedKmh = lastIndex = 0;
        alertMode = 0;
        activeAlertTime = -1;
        defaultLeft = 20;
        alertState = 0;
        lastWindowNumber = 0;
        context = c;
        alertMode = alertModefv;
        firstLeft = firstTop = 20;
        firstSize = 0;
        firstAlpha = 155;
        firstRotation = 0;
        secondLeft = secondTop = 20;
        secondSize = 0;
        secondAlpha = 155;
        secondRotation = 0;
        lastX=lastY=lastZ=0;
        alertEnabled = true;
        lastEventTime = -1;
        // The receiver also hears configuration changes but acts only on STRELKA_FINISH_ALERT. A
        // registration failure is logged and construction continues.
        try {
            IntentFilter intentFilter = new IntentFilter("STRELKA_FINISH_ALERT");
            intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            receiver = new AlertProcessor$APReceiver(this);
            context.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            Logger.error(e);
        }
        currentEvent = null;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

	/**
	 * Keeps the first frame and the AlertOverlay in step with the first event whose level has
	 * showTime 0. newRangeValue is the worked time from processEvents, passed on to
	 * AlertWindow.update.
	 */
	private void refreshWindows(int newRangeValue) {
        int winNumber=0;
		long geom=0;

		for (GpsEvent gpsEvent : events) {

            if (gpsEvent.level.showTime == 0) {
                geom = gpsEvent.id;
                winNumber = gpsEvent.level.windowNumber;
                // With speedMargin 0 the overlay runs at any speed. Otherwise the speed must
                // exceed the limit plus the margin; for example, limit 60 and margin 10 need more
                // than 70 km/h.
                if (alertEnabled && (gpsEvent.level.speedMargin==0 || speedKmh > gpsEvent.speedLimit+gpsEvent.level.speedMargin)) {
                    // overlayMode 1 starts the overlay only while no timed alert runs; every other
                    // case stops it.
                    if (gpsEvent.level.overlayMode == 1 && activeAlertTime < 1) {
                        // Only a change of x, y or z replaces the overlay, so repeated updates for
                        // the same level leave it running.
                        if(((lastX!=gpsEvent.level.x )||(lastY!=gpsEvent.level.y)||(lastZ!=gpsEvent.level.z)) && alertEnabled) {
                            if (alertView != null) alertView.stop();

                        	lastX=gpsEvent.level.x;
                        	lastY=gpsEvent.level.y;
                        	lastZ=gpsEvent.level.z;
                            alertView = new AlertOverlay(context, lastX,
                                    lastY, lastZ, profile.soundSetting, profile.volumeSetting);
                            alertView.start();

                        }
                    } else
                        stopAlertView();
                } else
                    stopAlertView();
				// Only the first showTime-0 event is used.
				break;
			}
		}
        if (winNumber > 0 && geom > 0) {
			if ((firstFrame != null) && (firstWindow != null))
				firstWindow.update(events, speedKmh, geom, newRangeValue);
			// The frame is rebuilt when it is absent, when no second window exists, or when the
			// window number changed. Otherwise only the update above runs.
			if (firstFrame == null || secondWindow == null
					|| winNumber != lastWindowNumber) {
				createWindow();
				// Preference keys are the prefix plus one letter; for example, window 2 in
				// landscape reads win2lL, win2lT, win2lS, win2lA and win2lR.
				String winPrefix = "win"+String.valueOf(winNumber);
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				   winPrefix+="l";
				try {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					firstLeft = sp.getInt(winPrefix+"L", 20);
					firstTop = sp.getInt(winPrefix+"T", 20);
				    firstSize = sp.getInt(winPrefix+"S", 0);
					firstAlpha = sp.getInt(winPrefix+"A", 155);
					firstRotation = sp.getInt(winPrefix+"R", 0);
				} catch (Exception ee) {Logger.error(ee);}
				if (firstFrame == null)
					firstFrame = (FrameLayout) alertLayout.findViewById(R.id.winframe);
				firstWindow = new AlertWindow(context, winNumber, firstSize, firstRotation, firstAlpha);
				if ((firstFrame != null) && (firstWindow != null)){
					// The extra 4 px per axis holds the 2 px padding set below on each side.
					int winW = 4+firstWindow.getWidth();
					int winH = 4+firstWindow.getHeight();
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(winW,
							winH);
					rlp.leftMargin = firstLeft;
					rlp.topMargin = firstTop;
					rlp.bottomMargin = 0;
					rlp.rightMargin = 0;
					firstFrame.setLayoutParams(rlp);
					firstFrame.setPadding(2, 2, 2, 2);
					firstWindow.update(events, speedKmh, geom, newRangeValue);
					firstFrame.removeAllViews();
					LinearLayout windowLayout = firstWindow.layout;
					if (windowLayout!=null)
                       firstFrame.addView(windowLayout);
					lastWindowNumber = winNumber;
					// The size AlertWindow settled on replaces the stored one and is used as the
					// rectangle width below.
					firstSize = firstWindow.size;
                    if ((firstFrame != null) && (secondWindow != null)) {
                        Rect firstrc;
                        firstrc = new Rect(firstLeft,
                                firstTop, firstLeft + firstSize,
                                firstTop + firstWindow.getHeight());
                        Rect secondrc;
                        secondrc = new Rect(secondLeft,
                                secondTop, secondLeft + secondSize,
                                secondTop + secondWindow.getHeight());
                        // A first window that overlaps the timed second window is hidden;
                        // APReceiver makes it visible again when the second one ends.
                        if (firstrc.intersects(secondrc.left,
                                secondrc.top, secondrc.right,secondrc.bottom)) {
                            firstFrame.setVisibility(View.INVISIBLE);
                        }
                    }
				}
			}
		} else {
			// With no usable event, the references are dropped so the next such event rebuilds the
			// frame.
			firstFrame = null;
			firstWindow = null;
			lastWindowNumber = 0;
            // The overlay stops only when no showTime-0 event was found; an event with window
            // number 0 keeps its overlay.
            if (geom<1)
            	stopAlertView();
        }

	}

	/**
	 * Inflates the alert layout and adds it once, as a non-focusable system-alert overlay at the
	 * top right. While windowManager and alertLayout both exist, nothing happens. acquireScreen is
	 * called first so that mode 3 wakes and unlocks the screen.
	 */
	private void createWindow() {

        if (windowManager == null || alertLayout == null) {
            acquireScreen();
            try {
                windowParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                windowParams.setTitle("Strelka Alert");
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            } catch(Exception e){
                Logger.error(e);
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            alertLayout = (RelativeLayout) inflater.inflate(R.layout.alertwin, null);
            windowManager.addView(alertLayout, windowParams);
            alertLayout.setOnTouchListener(new AlertTouchListener(this) );

        }
	}

    /**
     * Zeroing x, y and z lets the next refreshWindows start a fresh overlay, even for the same
     * level.
     */
    private void stopAlertView() {
        if (alertView!=null) {
            alertView.stop();
        }
        lastX=0;
        lastY=0;
        lastZ=0;
        alertView = null;
    }

    @SuppressWarnings("deprecation")
    private void acquireScreen() {
      // Only alertMode 3 wakes the screen and starts ScreenUnLocker.
      if (alertMode == 3) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "");
            wakeLock.acquire();
        }
        // -1 means no keyguard is showing, so nothing is started; 0 means an insecure keyguard and
        // 1 a secure one. Below API 16 the keyguard is not queried and 0 is used.
        int unlockType = -1;
        if (Build.VERSION.SDK_INT >= 16) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                if (km.isKeyguardSecure())
                    unlockType = 1;
                else
                    unlockType = 0;
            }
        } else {
            unlockType = 0;
        }
        Logger.debug("unlockType=" + unlockType);
        if (unlockType < 0)
            return;
        Intent intent = new Intent(context, ScreenUnLocker.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isSecKG", unlockType == 1);
        context.startActivity(intent);
      }
    }

    /**
     * Ends everything at once: the wake lock, the overlay layout, the AlertOverlay and the
     * countdown. It then resets the alert state and broadcasts Strelka_StopAlert. Errors while
     * removing the window are logged and the reset still runs.
     */
    final void stopAlert() {
		try {
            if (wakeLock != null)
                try {
                    wakeLock.release();
                } catch (Exception e) {
                }
            if (windowManager != null)
                if (alertLayout != null) {
                    // Frame and window references must go with the layout, since createWindow
                    // inflates a new one and the frames are looked up again from it.
                    firstFrame = null;
                    secondFrame = null;

                    firstWindow = null;
                    secondWindow = null;
                    windowManager.removeView(alertLayout);
                    alertLayout = null;
                }
		} catch (Exception e) {
			Logger.error(e);
		}
        stopAlertView();
        if (countdown != null) countdown.stop();
        alertState = 0;
		lastWindowNumber = 0;
		activeAlertTime = -1;
        lastEventTime = -1;
		context.sendBroadcast(new Intent("Strelka_StopAlert"));

    }

	/**
	 * Entry point for each location update. The profile supplies type rules and sound settings,
	 * and the given list replaces events.
	 */
	final void processEvents(ArrayList<GpsEvent> arrayList, AlertProfile profile, Location location) {
        Intent intent;
        PendingIntent pendingIntent;

        lastEventTime = -1;
        // A null location returns before anything else changes, leaving lastEventTime at -1.
        if (location == null)
            return;
        this.profile = profile;
        alertEnabled=true;
        // Converts m/s to km/h and truncates; 20 m/s gives 72.
        speedKmh = (int) (3.6F * location.getSpeed());
        if (!profile.alertWhenMuted && ExtCommands.muted) {
            alertEnabled = false;
            if (countdown != null)
                countdown.stop();
            countdown = null;
			if(alertView!=null)
				stopAlertView();
        }
		events = arrayList;
		int threadWorkedTime=0;
		// An empty or null list closes every window.
		if (events == null || events.size()==0) {
			stopAlert();
			return;
		}
		// Only the first event that has a type rule can supply threadWorkedTime, and only when it
		// is a TimedGpsEvent; isAudio is cleared after that event.
		boolean isAudio = true;

        // A new timed alert is chosen only while none is active; otherwise only the windows are
        // refreshed.
        if(activeAlertTime <1) {
		for (GpsEvent gpsEvent : events) {
            TypeRule typeRule = profile.getTypeRule(gpsEvent.type);
            if (typeRule == null)
                continue;
            if (isAudio && (gpsEvent instanceof TimedGpsEvent)) {
                TimedGpsEvent winevent = (TimedGpsEvent) gpsEvent;
                threadWorkedTime = winevent.workedTime;
            }
            long newActiveTime = -1;
			if (typeRule.levels != null) {
				int oldK = 0;
				int idx = 0;
				// the first enabled level reached by the distance fires; later levels are marked as shown
				for (AlertLevel ruW : typeRule.levels) {
					if (newActiveTime > 0) {
                        gpsEvent.levelsShown[idx] = true;
                    } else {
						// Levels are checked as distance bands from the previous maximum
						// (exclusive) to this one (inclusive). For example, with maximum distances
						// 300, 600 and 1000 and a distance of 450, level 0 is skipped, level 1
						// fires and level 2 is then marked. A disabled level still advances the
						// band.
						if (gpsEvent.distance > oldK && gpsEvent.distance <= ruW.maxDistance && ruW.enabled == 1 && !gpsEvent.levelsShown[idx]) {
							newActiveTime = gpsEvent.id;
                            gpsEvent.level = ruW;
							gpsEvent.levelsShown[idx] = true;
						}
						oldK = ruW.maxDistance;
					}
					idx++;
				}
			}
            // Reassigned for every event that has a rule, so an event that fires nothing resets it
            // to -1 and the loop goes on.
            activeAlertTime = newActiveTime;
            if (activeAlertTime > 0) {
                lastEventTime = activeAlertTime;
                currentEvent = gpsEvent.level;
                // A timed alert stops the AlertOverlay.
                stopAlertView();
                    if (activeAlertTime > 0 && currentEvent.windowNumber > 0) {
                        // createWindow calls acquireScreen only when it builds the layout, so an
                        // existing layout needs this call to wake the screen.
                        if (windowManager != null && alertLayout != null)
                            acquireScreen();
                        createWindow();
                        String winPrefix = "win"+String.valueOf(currentEvent.windowNumber);
                        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            winPrefix+="l";
                        try {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            secondLeft = sp.getInt(winPrefix+"L", 20);
                            secondTop = sp.getInt(winPrefix+"T", 20);
                            secondSize = sp.getInt(winPrefix+"S", 0);
                            secondAlpha = sp.getInt(winPrefix+"A", 155);
                            secondRotation = sp.getInt(winPrefix+"R", 0);
                        } catch (Exception ee) {Logger.error(ee);}
                        if (secondFrame == null)
                            secondFrame = (FrameLayout) alertLayout.findViewById(R.id.winframe2);
                        secondWindow = new AlertWindow(context, currentEvent.windowNumber, secondSize, secondRotation, secondAlpha);
                        // secondSize takes the size AlertWindow settled on before the overlap test
                        // uses it as the width.
                        if ((secondFrame != null) && (secondWindow != null)) {
                            secondSize = secondWindow.size;
                            if (firstFrame != null) {
                                Rect firstrc = new Rect(firstLeft,
                                        firstTop, firstLeft + firstSize,
                                        firstTop + firstWindow.getHeight());
                                Rect secondrc = new Rect(secondLeft,
                                        secondTop, secondLeft + secondSize,
                                        secondTop + secondWindow.getHeight());
                                if (firstrc.intersects(secondrc.left,
                                        secondrc.top, secondrc.right,
                                        secondrc.bottom))
                                    firstFrame.setVisibility(View.INVISIBLE);
                            }
                            int winW = 4+secondWindow.getWidth();
                            int winH = 4+secondWindow.getHeight();
                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(winW,
                                    winH);
                            rlp.leftMargin = secondLeft;
                            rlp.topMargin = secondTop;
                            rlp.bottomMargin = 0;
                            rlp.rightMargin = 0;
                            secondFrame.setLayoutParams(rlp);
                            secondFrame.setPadding(2, 2, 2, 2);
                            secondWindow.update(events,speedKmh, activeAlertTime, 0);
                            secondFrame.removeAllViews();
                            LinearLayout windowLayout = secondWindow.layout;
                            if (windowLayout!=null)
                               secondFrame.addView(windowLayout);

                        }
                    }
                    if (countdown != null) {
                        countdown.stop();
                    }
                    countdown = null;
                    // showTime is in seconds; 0 means the window ends with the countdown.
                    int secondTime = currentEvent.showTime*1000;
                    if (alertEnabled && (gpsEvent.level.speedMargin == 0 || speedKmh > gpsEvent.speedLimit+gpsEvent.level.speedMargin ))
                        countdown = new Countdown(context, profile.soundSetting, currentEvent, gpsEvent,speedKmh, profile.countdownSetting, profile.voiceSetting, secondTime, profile.volumeSetting);

					intent = new Intent();
					intent.setAction("STRELKA_FINISH_ALERT");
					// The unadjusted time is sent, so showTime 0 gives 0 and APReceiver keeps the
					// first window instead of stopping the alert.
					intent.putExtra("winShowTime", secondTime);
					pendingIntent = PendingIntent.getBroadcast(context,35, intent,
							PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Without a showTime, the alarm waits for the countdown plus 500 ms, and never
                    // less than 3 s. For example, an 1800 ms countdown gives 2300 ms, which is
                    // raised to 3000.
                    if (secondTime == 0 && (countdown != null))
                        secondTime=countdown.getDuration() + 500;
                    if (secondTime < 3000)
                        secondTime = 3000;
                    // Cancelling the same PendingIntent first replaces any pending finish alarm.
                    manager.cancel(pendingIntent);
                    manager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + secondTime, pendingIntent);
                    intent = new Intent();
                    intent.setAction("Strelka_Alert");
                    // audiotime carries the adjusted duration.
                    intent.putExtra("audiotime",secondTime);
                    context.sendBroadcast(intent);
					if (GPSService.logAlerts && (GPSService.logMode==0))
					  Logger.write(String.format(Locale.US,"ALERT: %d (%.5f, %.5f) t=%s, s=%s, a=%d, d=%d", gpsEvent.id, gpsEvent.latitude, gpsEvent.longitude, gpsEvent.type, gpsEvent.speedLimit, gpsEvent.azimuth, gpsEvent.distance));
                break;
            }
            isAudio = false;
		}
        }
        // With no timed alert, the first event's id is reported.
        if (activeAlertTime < 1) {
            lastEventTime = events.get(0).id;
        } else {
            lastEventTime = activeAlertTime;
        }
        refreshWindows(threadWorkedTime);
        if (secondWindow != null)
            secondWindow.update(events, speedKmh, activeAlertTime, 0);
    }


    /**
     * Stops the alert, empties and drops the event list, and unregisters the receiver.
     */
    final void destroy() {
		stopAlert();
		if (events!=null)
			events.clear();
		events = null;
        if (receiver != null)
            context.unregisterReceiver(receiver);
        receiver = null;
	}
}
