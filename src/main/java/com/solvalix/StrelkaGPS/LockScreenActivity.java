/*
 * Lock-screen version of the main panel. It is shown over the keyguard, keeps the screen on while
 * GPSService is running, binds to that service and passes the service's local broadcasts to an
 * InfoPanel. Binding happens in onCreate only when the service is already running. Stop, Back,
 * leaving the screen, panel events or destruction all unbind, and the bound flag makes sure the
 * unbinding runs once. Panel icon callbacks go to service methods while a service is connected.
 */
package com.solvalix.StrelkaGPS;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

public class LockScreenActivity extends MainActivity2 {
    InfoPanel lockScreenHelper;
    PowerManager.WakeLock wakeLock;
    ServiceConnection serviceConnection;

    /**
     * Static, so it can be read without an instance; it is true from onCreate until onDestroy.
     */
    static boolean isShowing = false;

    GPSService service = null;
    /**
     * Set when the bind is requested, not when the connection arrives.
     */
    boolean bound = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent.
        setIntent(intent);
    }

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isShowing = true;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.lockscreen);

        getWindow().addFlags(0x00080000); // FLAG_SHOW_WHEN_LOCKED

        lockScreenHelper = new InfoPanel(this);

        if (lockScreenHelper != null) {
            lockScreenHelper.inflateLayout(getResources().getConfiguration());
            lockScreenHelper.setStopText(R.string.fa_StopDialogLockStop);
        }

        // The wake lock is taken only when the service is already running. ACQUIRE_CAUSES_WAKEUP
        // turns the screen on as the lock is acquired, and onDestroy releases it.
        if (GPSService.running) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Strelka");

            wakeLock.acquire();

            bindToService();
        }
    }

    @Override
    protected void onDestroy() {
        isShowing = false;

        if (wakeLock != null)
            wakeLock.release();

        wakeLock = null;

        // reset the screen brightness
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 0;
        getWindow().setAttributes(params);

        // Does nothing if finishLockScreen has already unbound.
        unbindFromService();

        lockScreenHelper.stopPanel();

        lockScreenHelper = null;

        super.onDestroy();
    }

    private class LockScreenConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
            LockScreenActivity.this.service = binder.getService();
            // On connect, the controller is refreshed and then given the service's current state.
            bound = true;

            if (LockScreenActivity.this.service != null && LockScreenActivity.this.service.controller != null)
                LockScreenActivity.this.service.controller.refreshState(1);

            if (LockScreenActivity.this.service != null) {
                LockScreenActivity.this.service.pushStateToController();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;

            // Losing the service closes the lock screen.
            finish();
        }
    }

    private void bindToService() {
        if (!bound) {
            Intent i = new Intent(this, GPSService.class);
            i.putExtra("la", 1);

            serviceConnection = new LockScreenConnection();

            // Flags 0 omit BIND_AUTO_CREATE, so this only connects to a service that already
            // exists. bound is set right away so that repeat calls do not bind twice.
            bindService(i, serviceConnection, 0);
            bound = true;

            if (lockScreenHelper != null) lockScreenHelper.clearViews();

            // The receiver is registered together with the bind and unregistered together with the
            // unbind, so the two stay paired.
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver,
                    new IntentFilter("1"));
        }
    }

    private void unbindFromService() {
        if (bound) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
            if (service != null) {
                // Before unbinding, the controller's notifier is updated and the current state is
                // pushed to it.
                if (service.controller != null) service.controller.updateNotifier(1);
            }
            if (service != null)
                service.pushStateToController();

            unbindService(serviceConnection);
        }
        // Reset whether or not a bind was active.
        bound = false;
        service = null;
    }

    private void finishLockScreen() {
        unbindFromService();

        finish();
    }

    @Override
    public void onStopButtonClick() {
        // The controller's reset timer is started before the screen closes.
        if (service != null)
            if (service.controller != null)
                service.controller.startResetTimer();

        finishLockScreen();
    }

    @Override
    public void onPanelRefresh() {
        finishLockScreen();
    }

    @Override
    public void onPanelStop() {
        finishLockScreen();
    }

    @Override
    public void onAlertIconClick() {
        if (service != null)
            service.ignoreCurrentCamera();
    }

    @Override
    public void onRayIconClick() {
        if (service != null)
            service.toggleRayMode();
    }

    @Override
    public void onAudioIconClick() {
        if (service != null)
            service.toggleSound();
    }

    @Override
    public void onBackPressed() {
        // Back and leaving the screen both act like the stop button.
        onStopButtonClick();
        super.onBackPressed();
    }

    @Override
    public void onUserLeaveHint() {
        onStopButtonClick();
        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        // Inflates the panel again for the new configuration, sets the stop text again, and asks
        // the controller to refresh it.
        if (lockScreenHelper != null && conf != null) {
            lockScreenHelper.inflateLayout(conf);
            lockScreenHelper.setStopText(R.string.fa_StopDialogLockStop);

            if (service != null)
                if (service.controller != null)
                    service.controller.refreshState(1);
        }

        super.onConfigurationChanged(conf);
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions from the panel while it handles a broadcast are discarded.
            try {
                if (lockScreenHelper != null)
                    lockScreenHelper.handleIntent(intent);
            } catch (Exception e) {
            }
        }
    };
}
