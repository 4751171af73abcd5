/*
 * Turns each update of tracked points into alert output: it picks a current alert, plays a voice
 * hint or tone through a VoicePlayer, and sends that state to an overlay widget, to local
 * broadcasts for the main or lock-screen activity, to a system notification and to an optional
 * Bluetooth device. lockScreenMode decides which of these get used. alertTime, currentAlert and
 * the tone triple alertKind/alertLevel/alertCode are shared between onAlertsUpdated, handleAlert
 * and stopAlarm. A registered EventReceiver mutes alerts during calls and reconnects the device,
 * and destroy unregisters it and releases the widget and link.
 */
package com.solvalix.StrelkaGPS;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings({"deprecation", "WeakerAccess", "unused"})
public class AlertManager {

    // Static master sound switch, flipped by toggleSound and set back to true by every constructor
    // call.
    public static boolean enabled = true;
    OverlayWidget notifier = null;
    // 2 while the screen is interactive, 1 while the keyguard is up, 0 otherwise. It is set by the
    // constructor, resume, pause, setLockScreenMode and refreshState, and it gates sendCommand and
    // broadcastCommand.
    int lockScreenMode = 2;
    boolean lockScreenEnabled = true;

    private NotificationManagerCompat notifyManager;
    // How long startResetTimer keeps suppressed true before resetRunnable clears it.
    static int resetDelayMs = 10000;
    // The tag/id pair names the one alert notification, so showNotification and resetAlerts can
    // cancel it. pendingRequestCode is both the PendingIntent request code and the conversation_id
    // extra.
    static int notificationId = 10017, pendingRequestCode = 10015;
    static String notificationTag = "Alert";

    // The list last passed to onAlertsUpdated, reordered in place so that the current alert sits
    // at index 0.
    ArrayList<TrackedPoint> alerts;
    TrackedPoint currentAlert;
    Alert pendingCandidate;
    // True for resetDelayMs after startResetTimer; while it is set, broadcastCommand does not
    // launch the lock screen.
    boolean suppressed = false;

    Handler handler = null;
    VoicePlayer alarm = null;
    EventReceiver receiver = null;
    // Set 3.5 s ahead when a scheduled alert matched but stayed silent; reset puts it back to -1.
    long suppressUntil = -1;
    // speed is in whole km/h, taken from the last location.
    int speed = 0, sampleCount = 0;
    // Value returned by RadarAlert.scheduleAlert. Above 0 means a scheduled alert is active and is
    // matched against createdAt to find it in the list; -1 means idle.
    long alertTime = -1;
    int speedLimit = 20;
    // toneMs, tonePauseMs and toneHz of the tone last started by handleAlert. handleAlert skips a
    // restart while they match, so every path that stops or replaces playback zeroes them.
    int alertKind = 0, alertLevel = 0, alertCode = 0;
    RadarSettings track;
    AudioManager audioManager;
    GPSService service;

    boolean playWithoutObjects = false;

    private Handler messageHandler = null;
    // No-objects countdown. onAlertsUpdated arms it to 4 with suppressDelay as a speed threshold,
    // and updateTimers counts it down on empty updates.
    int suppressCount = 0, suppressDelay = 5;
    // False from a ringing or off-hook call until the phone goes idle; it blocks playback but not
    // display.
    boolean allowAlerts = true;

    // 0/1 settings; notifyEnabled 1 makes a newly scheduled alert post a notification.
    int androidAuto = 0;
    int notifyEnabled = 0;

    // Created only when detectDeviceType reports 1 for btMac.
    DeviceController bluetoothLink = null;
    // Null when detectDeviceType reports 0, which turns off both the Bluetooth state filter and
    // reconnection.
    String btMac = "";
    // A reading for the GPX track's <r> element (GpxTrackWriter). Nothing here sets it, so the
    // element is left out.
    java.util.Map.Entry<String, Integer> reading = null;

    // Loads settings, decides on Bluetooth, registers the receiver, builds the overlay and
    // notification channel, and only then connects the device. Errors while reading settings or
    // registering are logged and leave the defaults in place.
    AlertManager(GPSService service, byte cs, byte cem) {

        this.service = service;
        enabled = true;
        lockScreenMode = isScreenOn() ? 2 : (isKeyguardLocked() ? 1 : 0);

        final int k = cs - 0x19;

        try {
            SharedPreferences localSettings = PreferenceManager.getDefaultSharedPreferences(service);
            btMac = localSettings.getString("currentBTmac", "");
            androidAuto = localSettings.getInt("settings_AndroidAuto", 0);
            notifyEnabled = localSettings.getInt("settings_isNotify", 0);
            lockScreenEnabled = (localSettings.getInt("settings_LockScreen", 1) == 1);
            playWithoutObjects = (localSettings.getInt("playNoObjects", playWithoutObjects ? 1 : 0) == 1);
        } catch (Exception e) {
            AppLogger.logError(e, 1010, 3001);
        }
        // Android Auto output is kept only while AppLogger.logEnabled is set; showNotification
        // checks the same flag again.
        androidAuto = AppLogger.logEnabled ? androidAuto : 0;

        // Type 1 creates the link now and 0 drops the MAC. Any other type keeps the MAC without a
        // link, so EventReceiver can create one once Bluetooth turns on.
        int deviceType = DeviceController.detectDeviceType(btMac, service);
        if (deviceType == 1) {
            bluetoothLink = new DeviceController(this.service);
        } else if (deviceType == 0) {
            btMac = null;
        }

        try {
            IntentFilter filter = new IntentFilter("STRELKA_FINISH_ALERT");
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.addAction("STRELKA_ONOFF_SOUND");
            filter.addAction("com.example.StrelkaGPS.ACTION_MESSAGE_REPLY");
            filter.addAction("com.example.StrelkaGPS.ACTION_MESSAGE_READ");
            if (btMac != null && btMac.length() > 0)
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            receiver = new EventReceiver();
            if (receiver != null) service.registerReceiver(receiver, filter);
            notifyManager = NotificationManagerCompat.from(service);
        } catch (Exception ex) {
            AppLogger.logError(ex, 1003, 3100, "");
        }

        currentAlert = null;
        pendingCandidate = null;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        notifier = new OverlayWidget(this);
        if (notifier != null) notifier.applyMode(lockScreenMode);

        // With the screen on and MainActivity in front, it is restarted with extra "bs" set to 1.
        if (lockScreenMode == 2 && MainActivity.resumed) {
            Intent lockScrIntent = new Intent(service, MainActivity.class);
            lockScrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            lockScrIntent.putExtra("bs", 1);
            service.startActivity(lockScrIntent);
        }
        // Channel "1038" must exist on API 26+ before showNotification builds with it; it has high
        // importance and vibration on.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationChannel channel = new NotificationChannel("1038", "Strelka", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(false);
                channel.enableVibration(true);
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        // Connection errors are swallowed so that a missing device cannot break construction.
        try {
            if (bluetoothLink != null && btMac != null) bluetoothLink.connect(btMac);
        } catch (Exception ex) {
        }
    }

    // Sends the level to the overlay and to the main activity as command 4, and clears the device
    // mode.
    void stopNotifier(int level) {
        if (notifier != null && notifier.refreshState())
            notifier.setGpsStatus(level);
        sendCommand(4, level);
        if (bluetoothLink != null)
            bluetoothLink.resetMode();
    }

    // Uses GPSService.cityMode for the ray text rather than cm, and re-sends the list only when
    // the current alert has a positive createdAt.
    void updateNotifier(int cm) {
        if (notifier != null && notifier.refreshState()) {
            notifier.setRayText(GPSService.cityMode);
            if (currentAlert != null && currentAlert.createdAt > 0) notifier.onAlerts(alerts, speed, currentAlert.createdAt);
        }
    }

    // Only acts when the screen is interactive. The overlay gets the list only if applyMode
    // reports success, while the activity broadcast always goes out.
    void resume() {
        if (isScreenOn()) {
            lockScreenMode = 2;
            if (notifier != null && notifier.applyMode(lockScreenMode) && currentAlert != null)
                if (currentAlert.createdAt > 0) notifier.onAlerts(alerts, speed, currentAlert.createdAt);
            broadcastCommand(1, new AlertInfo(alerts, speed));
        }
    }

    void pause() {
        // The null command 1 is sent while the mode is still 1; once the mode is 0,
        // broadcastCommand would no longer deliver it to the lock screen.
        if (lockScreenMode == 1 && LockScreenActivity.isShowing) broadcastCommand(1, null);
        lockScreenMode = 0;
        if (notifier != null) notifier.applyMode(lockScreenMode);
    }

    // If the keyguard is really locked, it stays in mode 1 and pushes any alerts; otherwise it
    // acts as a screen-on resume.
    void setLockScreenMode() {
        lockScreenMode = 1;
        if (isKeyguardLocked()) {
            if (notifier != null) notifier.applyMode(lockScreenMode);
            if (alerts != null && alerts.size() > 0)
                broadcastCommand(1, new AlertInfo(alerts, speed));
        } else {
            resume();
        }
    }

    // Delivers an int command under action "1" only to a resumed MainActivity in mode 2.
    void sendCommand(int cmd, int data) {
        if (!MainActivity.resumed || lockScreenMode != 2) return;
        Intent msgIntent = new Intent("1");
        msgIntent.putExtra("cmd", cmd);
        msgIntent.putExtra("d", data);
        LocalBroadcastManager.getInstance(service).sendBroadcast(msgIntent);
    }

    // Wraps the Parcelable in a Bundle under "d". It reaches the main activity in mode 2, or the
    // lock screen in mode 1 for command 1 only.
    void broadcastCommand(int cmd, Parcelable data) {
        if ((lockScreenMode == 2 && MainActivity.resumed) || (lockScreenMode == 1 && cmd == 1 && LockScreenActivity.isShowing)) {
            Intent msgIntent = new Intent("1");
            msgIntent.putExtra("cmd", cmd);
            Bundle bundle = new Bundle();
            bundle.putParcelable("d", data);
            msgIntent.putExtra("d", bundle);
            LocalBroadcastManager.getInstance(service).sendBroadcast(msgIntent);
        }
        // For command 1 with a current alert: in mode 0 with screenTurnOn 1, it opens the lock
        // screen if the keyguard is locked and otherwise briefly wakes the screen. In mode 1 it
        // opens the lock screen unless it is already showing or suppressed.
        if (cmd == 1 && currentAlert != null) {
            if (lockScreenMode == 0 && track != null)
                if (track.screenTurnOn == 1)
                    if (isKeyguardLocked()) {
                        if (lockScreenEnabled && !LockScreenActivity.isShowing && !suppressed) {
                            launchLockScreen();
                        }
                    } else acquireWakeLock();
            if (lockScreenMode == 1 && lockScreenEnabled && !LockScreenActivity.isShowing && !suppressed) {
                launchLockScreen();
            }
        }
    }

    // Forces the mode to cm, then re-sends city mode (command 5) and the alert list.
    void refreshState(int cm) {
        lockScreenMode = cm;
        if (notifier != null) notifier.refreshState();
        sendCommand(5, GPSService.cityMode);
        broadcastCommand(1, new AlertInfo(alerts, speed));
    }

    // Announces the ray mode when sayRayMode is set. In mode 2, if the overlay cannot refresh, the
    // activity gets the list and the mode instead.
    void onTrackChanged(int cm, RadarSettings rs) {
        track = rs;
        if (track != null && track.sayRayMode) startAlarm(cm, track);
        if (lockScreenMode == 2) {
            if (notifier != null && notifier.refreshState()) notifier.setRayText(cm);
            else {
                broadcastCommand(1, new AlertInfo(alerts, speed));
                sendCommand(5, cm);
            }
        }
    }

    void notifyRange(int range, int speedLimit) {
        if (notifier != null && notifier.refreshState()) notifier.onLayoutChanged(range, speedLimit);
        // Command 3 carries range and limit; command 2 below carries the location.
        broadcastCommand(3, new CameraInfo(range, speedLimit));
    }

    void onLocation(Location loc) {
        if (notifier != null && notifier.refreshState()) notifier.onLocation(loc);
        broadcastCommand(2, new LocationSample(loc));
    }

    // Entry point for each alert update. It clears currentAlert, keeps alertTime only while the
    // player is still speaking, and returns early on null settings. A non-empty list either
    // continues a scheduled alert or starts one, or plays the head item's tone; an empty list
    // resets the output.
    void onAlertsUpdated(ArrayList<TrackedPoint> list, RadarSettings settings, Location loc) {
        TrackedPoint item;
        currentAlert = null;
        pendingCandidate = null;

        if (alarm == null || !alarm.isPlaying()) alertTime = -1;
        if (settings == null) return;

        track = settings;

        if (loc != null) {
            // m/s to km/h, truncated: 16.7 m/s gives 60.12, so 60.
            speed = (int) (loc.getSpeed() * 3.6f);
        }

        // Muted or in a call, the player is shut down, but the list is still processed for
        // display.
        if (!allowAlerts || !enabled)
            if (alarm != null) {
                alarm.shutdown();
                alarm = null;
            }

        int found = -1, j;
        alerts = list;

        if (alerts != null && alerts.size() != 0) {
            // Searches only when no scheduled alert is active. The first candidate whose type
            // returns a positive time wins, and break stops the search.
            if (alertTime < 1) {
                for (TrackedPoint candidate : alerts) {
                    if (candidate == null) continue;
                    RadarAlert at = settings.getRadarType(candidate.label);
                    if (at != null) {
                        alertTime = at.scheduleAlert(candidate, speed);
                    }
                    if (alertTime > 0) {
                        currentAlert = candidate;
                        if (alarm != null) alarm.stopPlayback();
                        if (notifyEnabled == 1) showNotification();
                        // A voiceMargin below -20 plays regardless of speed. Otherwise speed must
                        // exceed speed + offset: with limit 60 and offset 5, 65 km/h stays silent
                        // and 66 plays. A silent match sets a 3.5 s suppressUntil.
                        if (allowAlerts && enabled && (candidate.tracker.voiceMargin < -20 || speed > candidate.speed + candidate.tracker.voiceMargin) && candidate.tracker.voiceMode > 0) {
                            if (alarm == null)
                                alarm = new VoicePlayer(service, track, currentAlert.tracker.ttl * 1000);
                            if (alarm != null)
                                alarm.playHint(currentAlert.tracker, candidate, speed);
                        } else {
                            suppressUntil = System.currentTimeMillis() + 3500;
                        }
                        // found records the winner's index, and "Strelka_Alert" is then broadcast
                        // system-wide.
                        found = alerts.indexOf(candidate);
                        Intent finishIntent = new Intent();
                        finishIntent.setAction("Strelka_Alert");
                        service.sendBroadcast(finishIntent);
                        break;
                    }
                }
            }
            // No scheduled alert, so the head item becomes current. It is skipped if it is a
            // suppressed MovingPoint. An altMargin below -20 plays at any speed; otherwise with
            // limit 40 and margin 10, 51 km/h plays and 50 does not.
            if (alertTime < 1) {
                item = alerts.get(0);
                if (item != null) {
                    currentAlert = item;
                    boolean isActual = !(item instanceof MovingPoint) || !((MovingPoint) item).suppressed;
                    if (allowAlerts && enabled && isActual && item.tracker != null &&
                            (item.tracker.altMargin < -20 || speed > item.speed + item.tracker.altMargin)) {
                        handleAlert(item);
                    } else if (alarm != null && !alarm.isPlaying()) stopAlarm();
                }
            } else {
                try {
                    // found is -1 when the alert was scheduled on an earlier update, so it is
                    // looked up by createdAt equal to alertTime. Exceptions here leave
                    // currentAlert as it was.
                    if (found < 1) {
                        for (j = 0; j < alerts.size(); j++)
                            if (alerts.get(j).createdAt == alertTime) {
                                found = j;
                                break;
                            }
                    }
                    if (found > 0)
                        alerts.add(0, alerts.remove(found)); //bring current alert to top of list
                    item = alerts.get(0);
                    if (item != null) currentAlert = item;
                } catch (Exception e) {
                }
                // Zeroed so that handleAlert starts the tone afresh once the scheduled alert ends.
                alertKind = 0;
                alertLevel = 0;
                alertCode = 0;
            }

            if (playWithoutObjects && currentAlert != null) {
                RadarAlert at = settings.getRadarType(currentAlert.label);
                // Mode 5001 arms the no-objects countdown at 4, with the type's minSpeed as the
                // speed threshold.
                if (at != null && at.mode == 5001) {
                    suppressCount = 4;
                    suppressDelay = at.minSpeed;
                }
            }

            if (notifier != null && notifier.refreshState() && currentAlert != null)
                notifier.onAlerts(alerts, speed, currentAlert.createdAt);
            broadcastCommand(1, new AlertInfo(alerts, speed));
            // The device is shown the current alert's numericId.
            if (bluetoothLink != null && currentAlert != null) bluetoothLink.setMode(currentAlert.numericId);
        } else {  //alerts ==0
            // With completeVoice on, a phrase still playing is allowed to finish instead of being
            // cut by reset.
            if (!settings.completeVoice || alarm == null || !alarm.isPlaying()) reset();
            updateTimers(settings);
        }
    }

    // Plays the tone for a unscheduled alert. An altMargin of -99 plays at any speed. The same
    // toneMs/tonePauseMs/toneHz as the last tone returns early, so repeated updates do not restart it.
    // Otherwise any failed condition stops the player.
    void handleAlert(TrackedPoint candidate) {
        if (candidate == null || candidate.tracker == null) return;
        // While a scheduled alert is active, only the tone state is cleared, so the voice is not
        // interrupted.
        if (alertTime >= 1) {
            alertKind = 0;
            alertLevel = 0;
            alertCode = 0;
        } else {
            // Needs beeper 1 and sound enabled; when allowAlerts is false it falls through to
            // stopAlarm.
            if (candidate.tracker.beeper == 1 && (candidate.tracker.altMargin == -99 || speed > candidate.speed + candidate.tracker.altMargin) && enabled) {
                if (alertKind == candidate.tracker.toneMs && alertLevel == candidate.tracker.tonePauseMs && alertCode == candidate.tracker.toneHz)
                    return;
                if (allowAlerts) {
                    if (alarm == null) alarm = new VoicePlayer(service, track, 0);
                    alertKind = candidate.tracker.toneMs;
                    alertLevel = candidate.tracker.tonePauseMs;
                    alertCode = candidate.tracker.toneHz;
                    if (alarm != null)
                        alarm.playTone(alertKind, alertLevel, alertCode, candidate.numericId == 777);
                    return;
                }
            }
            stopAlarm();
        }
    }

    void updateTimers(RadarSettings set) {
        // Plays once, only when the count is exactly 1. Armed at 4, that is the fourth empty
        // update. With minSpeed 30, 40 km/h plays; at 20 km/h the count still runs out and the
        // chance is lost.
        if (playWithoutObjects && enabled && suppressCount == 1 && currentAlert == null && speed > 5 && speed > suppressDelay) {
            if (alarm == null) alarm = new VoicePlayer(service, set, 0);
            if (alarm != null && !alarm.isPlaying()) {
                alertKind = 0;
                alertLevel = 0;
                alertCode = 0;
                alarm.stopPlayback();
                alarm.playNoObjects(set.voices);
                suppressCount = 0;
                suppressDelay = 0;
            }
        }
        suppressCount = suppressCount > 0 ? suppressCount - 1 : 0;
    }

    // The clear-task flags leave a single lock screen instance on top of home.
    public void launchLockScreen() {
        Intent lockScrIntent = new Intent(service, LockScreenActivity.class);
        lockScrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        service.startActivity(lockScrIntent);
    }

    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock is released at once, so the
    // device's own timeout governs afterwards.
    public void acquireWakeLock() {
        // briefly wake the screen
        PowerManager.WakeLock lock = ((PowerManager) service.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Strelka");
        lock.acquire();
        lock.release();
    }

    // Replaces any earlier alert notification using currentAlert, which must be non-null. The
    // title comes from string resource "rs"+label plus the speed and unit, and the large icon from
    // drawable "r"+label.
    public void showNotification() {
        notifyManager.cancel(notificationTag, notificationId);
        final String n_title = service.getString(service.getResources().getIdentifier("rs" + currentAlert.label, "string", service.getPackageName())) + " " + currentAlert.speed + service.getString(R.string.st_kmh),
                n_subtitle = currentAlert.note;
        int icon = service.getResources().getIdentifier("r" + currentAlert.label, "drawable", service.getPackageName());

        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new NotificationCompat.Builder(service, "1038")
                : new NotificationCompat.Builder(service);
        builder.setLargeIcon(BitmapFactory.decodeResource(service.getApplicationContext().getResources(), icon))
                .setSmallIcon(R.drawable.icon)
                .setColor(-1)
                .setLights(-0x00010000, 1000, 200)
                .setOnlyAlertOnce(true)
                .setContentTitle((CharSequence) n_title)
                .setContentText((CharSequence) n_subtitle)
                .setOngoing(false)
                .setAutoCancel(true)
                .setDefaults(-1)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= 23) {
            builder.setCategory("reminder");
        }
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(1);
        }
        if (Build.VERSION.SDK_INT >= 22) {
            // Vibration starts at once with buzzes of 500, 500 and 300 ms, separated by 300 ms
            // pauses.
            builder.setVibrate(new long[]{0, 500, 300, 500, 300, 300});
        }
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(2);
        }

        // The reply PendingIntent stays mutable so the system can add the RemoteInput result. Both
        // intents use actions that EventReceiver listens for.
        if (androidAuto == 1 && AppLogger.logEnabled) {
            // Android Auto: present the alert as an unread conversation
            PendingIntent readPendingIntent = PendingIntent.getBroadcast(service.getApplicationContext(), pendingRequestCode,
                    buildActionIntent(pendingRequestCode, "com.example.StrelkaGPS.ACTION_MESSAGE_READ"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                    .setLabel("Reply by voice")
                    .build();
            PendingIntent replyIntent = PendingIntent.getBroadcast(service.getApplicationContext(), pendingRequestCode,
                    buildActionIntent(pendingRequestCode, "com.example.StrelkaGPS.ACTION_MESSAGE_REPLY"), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(n_subtitle)
                    .setLatestTimestamp(System.currentTimeMillis())
                    .setReadPendingIntent(readPendingIntent).setReplyAction(replyIntent, remoteInput);
            unreadConvBuilder.addMessage(n_title);
            NotificationCompat.CarExtender extender = new NotificationCompat.CarExtender().setUnreadConversation(unreadConvBuilder.build());
            builder.extend(extender);
        }

        builder.setContentIntent(PendingIntent.getActivity(service.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(service)
                .notify(notificationTag, notificationId, builder.build());
    }

    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even if it is in the stopped
    // state.
    private Intent buildActionIntent(int pendingRequestCode, String action) {
        return new Intent().addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES).setAction(action).putExtra("conversation_id", pendingRequestCode);
    }

    void hideNotifier() {
        if (notifier != null) notifier.reload();
    }

    boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) this.service.getSystemService(Context.POWER_SERVICE);
        // isInteractive on API 20+, the older isScreenOn below.
        return Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : (Build.VERSION.SDK_INT < 20 ? powerManager.isScreenOn() : false);
    }

    boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) this.service.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    // Clears every output: the device mode, the overlay, an empty AlertInfo for the activities,
    // the alert notification and notification 101.
    void resetAlerts() {
        if (bluetoothLink != null) bluetoothLink.resetMode();
        if (notifier != null && notifier.refreshState()) {
            notifier.hideAlert();
        }
        broadcastCommand(1, new AlertInfo());
        notifyManager.cancel(notificationTag, notificationId);
        notifyManager.cancel(101);
    }

    // Stops playback before muting; unmuting does not replay anything.
    void toggleSound() {
        if (enabled)
            stopAlarm();
        enabled = !enabled;
    }

    // Drops the player so the next play creates a fresh one, and zeroes the tone triple so
    // handleAlert will not skip.
    public void stopAlarm() {
        alertKind = 0;
        alertLevel = 0;
        alertCode = 0;
        if (alarm != null) alarm.shutdown();
        alarm = null;
    }

    // Cuts any current playback to announce the ray mode.
    void startAlarm(int cm, RadarSettings set) {
        if (enabled) {
            if (alarm == null) alarm = new VoicePlayer(service, set, 0);
            if (alarm != null) {
                alertKind = 0;
                alertLevel = 0;
                alertCode = 0;
                alarm.stopPlayback();
                alarm.playRayMode(cm, set.voices, set.rayModeMoto);
            }
        }
    }

    // alertTime -1 lets the next update search for a new scheduled alert.
    void reset() {
        resetAlerts();
        stopAlarm();
        if (bluetoothLink != null) bluetoothLink.resetMode();
        alertTime = -1;
        suppressUntil = -1;
        currentAlert = null;
    }

    // reset runs first, while the notifier and the link still exist, before they are torn down and
    // the receiver is unregistered.
    synchronized void destroy() {
        reset();
        if (notifier != null) {
            notifier.destroy();
            notifier = null;
        }
        if (bluetoothLink != null) {
            bluetoothLink.resetMode();
            bluetoothLink.disconnect();
            bluetoothLink = null;
        }
        if (alerts != null) alerts.clear();
        alerts = null;
        if (handler != null)
            handler.removeCallbacks(resetRunnable);
        suppressed = false;
        if (receiver != null) service.unregisterReceiver(receiver);
        receiver = null;
    }

    // The handler is created lazily on the calling thread's Looper. Removing the runnable first
    // means repeated calls extend the suppression window rather than stack it.
    void startResetTimer() {
        if (handler == null)
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                }
            };
        if (handler != null) {
            handler.removeCallbacks(resetRunnable);
            handler.postDelayed(resetRunnable, resetDelayMs);
        }
        suppressed = true;
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            AlertManager.this.suppressed = false;
        }
    };

    public class EventReceiver extends BroadcastReceiver {
        public EventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles call-state muting, the sound toggle and Bluetooth reconnection.
            if (intent != null && intent.getAction() != null) {
                if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                    String phoneState = null;
                    if (intent != null && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                        try {
                            phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        } catch (Exception ex) {
                        }
                    }
                    // Acts only when isSoundOnCall is off. Ringing or off-hook adjusts audio
                    // routing per audioRoute, blocks alerts and resets output; idle allows alerts
                    // again.
                    if (phoneState != null && track != null) {
                        if (!track.isSoundOnCall) {
                            if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                                AlertManager.this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                                if (AlertManager.this.audioManager != null) {
                                    if (track.audioRoute == 1)
                                        AlertManager.this.audioManager.setSpeakerphoneOn(false);
                                    if (track.audioRoute > 0) {
                                        AlertManager.this.audioManager.setMode(AudioManager.MODE_NORMAL);
                                        AlertManager.this.audioManager.setMode(-1);
                                    }
                                }
                                allowAlerts = false;
                                reset();
                            }
                            if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                                allowAlerts = true;
                            }
                        }
                    }
                }
                if (intent.getAction().equals("STRELKA_ONOFF_SOUND")) {
                    // Stops playback only when the static enabled flag is already off.
                    if (!enabled) stopAlarm();
                }
                if (btMac != null && bluetoothLink == null && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {                 // reconnect the device once Bluetooth is on
                    // A missing extra defaults to STATE_OFF, so no reconnect happens.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (DeviceController.detectDeviceType(btMac, context) == 1)
                            bluetoothLink = new DeviceController(AlertManager.this.service);
                        if (bluetoothLink != null)
                            try {
                                bluetoothLink.connect(btMac);
                            } catch (Exception e) {

                            }
                    }
                }

                // Android Auto read and reply actions are only logged.
                if (intent.getAction().equals("com.example.StrelkaGPS.ACTION_MESSAGE_REPLY")) {
                    AppLogger.logVerbose("ANDROIDAUTO_MESSAGE_READ");
                }
                if (intent.getAction().equals("com.example.StrelkaGPS.ACTION_MESSAGE_READ")) {
                    AppLogger.logVerbose("ANDROIDAUTO_MESSAGE_REPLY");
                }
            }
        }
    }
}
