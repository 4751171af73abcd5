package com.solvalix.StrelkaGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The voice-packet screens against the stand-in site: the list, a download that VoicePlayer then
 * uses, and an object block applied from VPandOBActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoVoicePacketTest {
    Application app;
    SharedPreferences prefs;
    ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the packets go to external storage
        server = new ServerStandIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadedPacketIsWhatVoicePlayerSpeaksWith() throws Exception {
        VoicePacketActivity activity = Robolectric.buildActivity(VoicePacketActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        DbLoadTest.waitFor(() -> list.getAdapter().getCount() == 2); // "Default" and the stand-in's "beep"

        // Stop during the first file ends the download there
        try (ServerSocket slow = new ServerSocket(0)) {
            // Port 0 takes any free port, and the socket never answers by itself, so each file
            // request shows up as one accepted connection whose end the test decides.
            activity.filesUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/";
            list.getAdapter().getView(1, null, list).findViewById(R.id.voicheck).performClick();
            slow.setSoTimeout(5000);
            // Waits at most 5 s for the first file request; a SocketTimeoutException here fails
            // the test.
            Socket first = slow.accept();
            DbLoadTest.press(DialogInterface.BUTTON_POSITIVE); // the progress dialog's Stop
            BufferedReader request = new BufferedReader(new InputStreamReader(first.getInputStream()));
            while (request.readLine().length() > 0) ;
            first.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
            first.close();
            // A shorter window: any connection accepted in these 2 s means a second file was
            // requested after Stop.
            slow.setSoTimeout(2000);
            try {
                slow.accept().close();
                fail("a file was fetched after Stop");
            } catch (SocketTimeoutException expected) {
            }
        }
        activity.filesUrl = prefs.getString("files_Url", "");

        // the demo streams from the stand-in
        String demo = prefs.getString("files_Url", "") + "voices/beep/demo.wav";
        // Gives ShadowMediaPlayer a 200 ms duration and no preparation delay for this URL; without
        // registered info the shadow does not know the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(demo), new ShadowMediaPlayer.MediaInfo(200, 0));
        list.getAdapter().getView(1, null, list).findViewById(R.id.voiPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // prepared off the main thread, then started
        // The player is held in a field, so it is read through reflection to check that playback
        // started.
        Field demoPlayer = VoicePacketActivity.class.getDeclaredField("mediaPlayer");
        demoPlayer.setAccessible(true);
        assertTrue(((MediaPlayer) demoPlayer.get(activity)).isPlaying());

        list.getAdapter().getView(1, null, list).findViewById(R.id.voicheck).performClick();
        DbLoadTest.waitFor(() -> "beep".equals(prefs.getString("voicePacket", "")));
        // Over 1000 bytes shows a real file was written, not an empty or error body.
        assertTrue(new File(StrelkaApplication.getVoicesDir(), "beep/att.wav").length() > 1000);

        VoicePlayer player = new VoicePlayer(app, new RadarSettings(app), 0);
        // A fresh buffer for the PCM that loadAsset reads into.
        player.pcmBuffer = new ByteArrayOutputStream();
        assertEquals(8820, player.loadAsset("att.wav")); // the packet's 0.1 s tone
    }

    @Test
    public void objectBlockFromTheStandInIsApplied() throws Exception {
        // The MODE_OBLOCKS extra opens the screen on its object-block list rather than the voice
        // packets.
        VPandOBActivity activity = Robolectric.buildActivity(VPandOBActivity.class,
                new Intent(app, VPandOBActivity.class).putExtra("func", VPandOBActivity.MODE_OBLOCKS)).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        DbLoadTest.waitFor(() -> list.getAdapter().getCount() == 3);

        // "Cameras only" (oblocks/2.xml) sets the camera alerts from 40 km/h
        list.getAdapter().getView(2, null, list).performClick();
        // The confirmation dialog's OK applies the block; the preferences are written later, so
        // the test waits for them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DbLoadTest.waitFor(() -> prefs.getInt("r192MinSpeed0", 0) == 40 && prefs.getInt("r192MinSpeed2", 0) == 40);
        // and says so
        DbLoadTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast uses its own layout, so its text is read from textView2 in that view.
        assertEquals(app.getString(R.string.settings_LoadAllOK),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView2)).getText().toString());
        // "Standard" puts every type back to its defaults
        list.getAdapter().getView(1, null, list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here idling the main looper is enough, with no wait: the reset is done once the queued
        // work has run, and defaults show up as the key being removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!prefs.contains("r192MinSpeed0"));
    }
}
