/*
 * Drives AlertManager and DeviceController directly, without the main screen. setUp builds a
 * manager on a freshly created GPSService and one camera alert. feedAlert pushes that alert
 * through onAlertsUpdated and drains the main looper, so posted work has run before a test checks
 * activities, fields or written bytes. The tests cover the lock screen under a locked keyguard,
 * alerts dropped on a ringing call, the line sent to a bonded Bluetooth alarm device, the media
 * volume given back after voice prompts, and the request to enable Bluetooth. tearDown destroys
 * the manager and clears the static MainActivity.resumed so it does not carry into the next test.
 */
package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/** The alert controller (AlertManager) and the Bluetooth alarm device (DeviceController). */
@RunWith(RobolectricTestRunner.class)
public class CoreAlertTest {
    /**
     * Bluetooth address shared by the bonded-device and adapter-off tests; detectDeviceType and
     * connect both take it.
     */
    static final String MAC = "00:11:22:33:44:55";
    Application app;
    AlertManager manager;
    TrackedPoint camera;
    /**
     * The list handed to onAlertsUpdated; setUp puts the single camera in it.
     */
    ArrayList<TrackedPoint> alerts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = new AlertManager(Robolectric.buildService(GPSService.class).create().get(), (byte) 0, (byte) 0);
        // A type-204 camera 120 m ahead with a 60 km/h limit: inside its first alert band.
        camera = new TrackedPoint(1L, 37.6, 55.7, 204, 60, 5, 90, "", 0, 0, 0, 0, 0, 60);
        // distance is a plain field rather than a constructor argument, so it is set after
        // construction.
        camera.distance = 120;
        alerts.add(camera);
    }

    @After
    public void tearDown() {
        manager.destroy();
        // MainActivity.resumed is static, so it outlives this test instance and is put back to
        // false here.
        MainActivity.resumed = false;
    }

    void feedAlert() {
        Location fix = new Location("gps");
        // 20 m/s is 72 km/h, above the camera's 60 km/h limit.
        fix.setSpeed(20f);
        manager.onAlertsUpdated(alerts, new RadarSettings(app, false, 1), fix);
        // onAlertsUpdated can post work to the main looper; idling runs it before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alertUnderLockedKeyguardOpensLockScreen() {
        // A restricted input mode makes the keyguard read as locked to the manager.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        manager.setLockScreenMode();
        feedAlert();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void ringingPhoneBlocksAlertsWhenSoundOnCallsIsOff() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("settings_isSoundOnCall", 0).commit();
        // An alert is made current first, so the ringing broadcast has something to clear.
        feedAlert();
        Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ring.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ring);
        ShadowLooper.idleMainLooper();
        // Both the gate and the current alert are checked: the call must block new alerts and also
        // drop the one in progress.
        assertFalse(manager.allowAlerts);
        assertEquals(null, manager.currentAlert);
    }

    @Test
    public void bondedAlarmDeviceReceivesTheModeLine() throws Exception {
        // Reading bonded devices and their names needs BLUETOOTH_CONNECT on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("BC04-B");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // A bonded device with this name is detected as type 1.
        assertEquals(1, DeviceController.detectDeviceType(MAC, app));

        DeviceController controller = new DeviceController(app);
        controller.connect(MAC);
        // connect opens the socket off the main thread, so this polls up to 200 times 10 ms, about
        // 2 s, idling the looper each round until connection.socket is set.
        for (int i = 0; i < 200 && controller.connection.socket == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        controller.setMode(0x0f);
        // The shadow socket keeps every byte written to it; the sink is read whole and only its
        // ending is compared.
        InputStream sent = shadowOf(controller.connection.socket).getOutputStreamSink();
        byte[] data = new byte[sent.available()];
        sent.read(data);
        assertTrue(new String(data), new String(data).endsWith(":100301014BA0\r\n"));
        controller.disconnect();
    }

    @Test
    public void promptsInARowGiveTheUsersVolumeBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The user's level before any prompt, which must be back after shutdown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        RadarSettings settings = new RadarSettings(app);
        settings.audioChannel = AudioManager.STREAM_MUSIC;
        settings.audioMaxVolumeLevel = 50; // prompts play at half volume
        VoicePlayer player = new VoicePlayer(app, settings, 0);
        player.playNoObjects(1);
        player.playNoObjects(1); // the next prompt before any shutdown
        player.shutdown();
        // Two prompts with no shutdown between them must still leave the stream at the user's 12,
        // not at a level set for the prompts.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void adapterOffAsksToTurnBluetoothOn() {
        // With the adapter off, detection returns -1 and starts an ACTION_REQUEST_ENABLE activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(-1, DeviceController.detectDeviceType(MAC, app));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }
}
