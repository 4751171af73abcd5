/*
 * Plays short spoken prompts and tones through Android's AudioTrack, built from 16-bit mono PCM
 * that is either read from WAV clips or generated as a sine wave. playHint, playRayMode and
 * playNoObjects each stop the previous sound, fill pcmBuffer through loadAsset or loadFile (which
 * share readWav) and writeSilence, then create a static AudioTrack from that buffer; playTone
 * fills its own byte array instead. Before starting, each play method calls requestFocus once per
 * session and ducks the stream volume. Playback ends through a position notification, a Timer or
 * stopPlayback, and shutdown undoes the focus, volume and Bluetooth SCO changes. The play and stop
 * methods synchronize on the instance, and the listener and timer callbacks take the same lock and
 * act only if their track is still the current one.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the focus listener in requestFocus, so onAudioFocusChange receives the
 * changes for the focus requests made there.
 */
public class VoicePlayer implements AudioManager.OnAudioFocusChangeListener {

    private Context context;
    SharedPreferences prefs = null;


    /**
     * Stream used as the legacy stream type, for volume ducking and for focus requests; the full
     * constructor replaces it with the settings value.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    /**
     * readWav accepts a clip only at this rate, and prompt durations are computed from it as bytes
     * / (rate * 2) seconds.
     */
    static int sampleRate = 44100;

    /**
     * The current track. Callbacks compare against it, so a notification or timer from an older
     * track cannot stop a newer one.
     */
    AudioTrack track;
    /**
     * Accumulates the PCM of one prompt. It is null outside a prompt build, so writeSilence does
     * nothing and readWav's write throws and is logged.
     */
    ByteArrayOutputStream pcmBuffer;

    /**
     * Backup stop scheduled for duration + 100 ms after a speech prompt starts.
     */
    Timer timer;

    AudioManager audioManager;
    /**
     * Starts as granted so prompts can play before any request, and stays granted when focusGain
     * is 0 because no request is then made.
     */
    int audioFocus = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    File soundDir = null;
    File fallbackDir = null;
    String voicePacket = "";

    /**
     * Milliseconds of the last built prompt, including the lead-in or replaced by fixedDuration;
     * playHint reads it for the distance correction before recomputing it.
     */
    int duration = 0;
    /**
     * 0 means no focus request is made; values 1 to 4 choose the focus type in requestFocus.
     */
    int focusGain = 0;
    /**
     * When positive, it overrides the computed prompt duration in every speech method.
     */
    int fixedDuration = 0;
    /**
     * Stream volume saved before ducking; -1 means nothing is saved, so only the first duck in a
     * session records the original level.
     */
    int savedVolume = -1;
    /**
     * Percent of the stream's maximum applied while speech plays; 0 or below makes
     * duckStreamVolume restore the saved level instead.
     */
    int startVolume = -100;
    /**
     * Counterpart of startVolume, used while tones play.
     */
    int playVolume = -100;
    int bluetoothMode = 0;

    /**
     * The audio delay in ms, added to the computed prompt duration.
     */
    int leadInMs = 0;

    // 0 - stopped, 1 - speech, 2 - tone
    int playing = 0;


    /**
     * Track gain percentages for prompts and tones, shaped by setTrackVolume.
     */
    int promptVolume = 99;
    int toneVolume = 99;

    /**
     * Set once requestFocus has run and cleared by resetAudio, so the next sound requests focus
     * again.
     */
    boolean focusRequested = false;

    /**
     * The duration argument becomes fixedDuration; the running duration starts at 0 and is
     * computed for each prompt.
     */
    VoicePlayer(Context c, RadarSettings rset, int duration) {
        context = c;


        this.duration = 0;
        fixedDuration = duration;

        startVolume = rset.audioMaxVolumeLevel;
        playVolume = rset.beeperMaxVolumeLevel;

        promptVolume = rset.otnVolume;
        toneVolume = rset.otnBeeperVolume;


        bluetoothMode = rset.audioModeBT;
        leadInMs = rset.audioDelay;

        streamType = rset.audioChannel;
        focusGain = rset.audioTakeFocus;


        playing = 0;
        focusRequested = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Names a subfolder of the voices directory that loadAsset checks before the bundled
        // assets.
        voicePacket = prefs.getString("voicePacket", "");

    }

    /**
     * Leaves the field defaults in place: no voice packet, the music stream, no focus request and
     * null prefs.
     */
    VoicePlayer(Context c) {
        context = c;
    }

    /**
     * Appends the PCM samples of one WAV stream to pcmBuffer and returns the number of bytes
     * appended, or 0 when the header does not match or reading fails; the stream is closed in
     * finally. The step counter doubles as the error code given to AppLogger, so a logged failure
     * shows how far parsing got.
     */
    private int readWav(InputStream is) {

        ByteBuffer bb;
        int readSize = 0;

        int step = 3002;

        try {
            if (is != null) {

                // The first 36 bytes hold the RIFF header and the standard fmt fields; the offsets
                // noted beside each read are byte positions within this block.
                bb = ByteBuffer.allocate(36);
                bb.order(ByteOrder.LITTLE_ENDIAN);

                step++; //3003

                int subchunk1Size = 0;

                int audioFormat = 0;
                int channels = 0;
                int samplerate = 0;
                int bits = 0;

                int reads = 0;


                // Fills the header buffer from the start of the stream; any bytes not delivered
                // stay zero and then fail the format test below.
                is.read(bb.array(), bb.arrayOffset(), bb.capacity());

                step++; //3004


                ((Buffer) bb).rewind();

                ((Buffer) bb).position(bb.position() + 20);
                audioFormat = bb.getShort();// 20
                channels = bb.getShort();// 22
                samplerate = bb.getInt();// 24
                ((Buffer) bb).position(bb.position() + 6);
                bits = bb.getShort();// 34


                // Scan for the "data" chunk; a byte that breaks the match is checked again as a possible 'd'
                reads = is.read();
                // Other chunks may sit between the header and the data, so the stream is read byte
                // by byte until the four-letter marker; reaching end of stream sets the size to 0.
                while (true) {

                    if (reads < 0) {
                        subchunk1Size = 0;
                        break;
                    }
                    if (reads != 'd') {
                        reads = is.read();
                        continue;
                    }
                    reads = is.read();
                    if (reads != 'a')
                        continue;
                    reads = is.read();
                    if (reads != 't')
                        continue;
                    reads = is.read();
                    if (reads != 'a')
                        continue;

                    // chunk size, little endian
                    if ((reads = is.read()) < 0) {
                        subchunk1Size = 0;
                        break;
                    }
                    // Example: size bytes 40 1F 00 00 give 0x1F40 = 8000 bytes, which is 4000
                    // samples.
                    subchunk1Size = reads & 0x000000FF;

                    if ((reads = is.read()) < 0) {
                        subchunk1Size = 0;
                        break;
                    }
                    subchunk1Size = subchunk1Size | ((reads & 0x000000FF) << 8);

                    if ((reads = is.read()) < 0) {
                        subchunk1Size = 0;
                        break;
                    }
                    subchunk1Size = subchunk1Size | ((reads & 0x000000FF) << 16);

                    if ((reads = is.read()) < 0) {
                        subchunk1Size = 0;
                        break;
                    }
                    subchunk1Size = subchunk1Size | ((reads & 0x000000FF) << 24);

                    break;
                }


                // Only PCM (format 1), mono, 16-bit audio at sampleRate with a data size from 1 to
                // 200000 bytes is accepted. Anything else is logged and adds nothing, so the
                // prompt simply leaves that clip out.
                if (audioFormat == 1 && channels == 1 &&
                        samplerate == sampleRate && bits == 16
                        && subchunk1Size >= 1 && subchunk1Size <= 200000) {

                    step++; //3005


                    byte[] pcmData = new byte[subchunk1Size];
                    // Reads the declared size in one call and appends the whole array to
                    // pcmBuffer.
                    is.read(pcmData, 0, pcmData.length);

                    step++; //3006
                    pcmBuffer.write(pcmData);
                    readSize = subchunk1Size;

                } else {
                    AppLogger.logError(null, 1002, 3004, "fmt=" + audioFormat + " ch=" + channels + " rate=" + samplerate + " bits=" + bits + " dataSize=" + subchunk1Size);
                }
            } else {
                AppLogger.logError(null, 1002, 3009);
            }


        } catch (Exception e) {
            AppLogger.logError(e, 1002, step);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    AppLogger.logError(e, 1002, 3010, "");
                }
            }

        }


        return readSize;
    }


    /**
     * Maps a 0–100 percentage to track gain by cubing it: 50 gives 0.125 and 80 gives 0.512, while
     * 100 and above clamp to 0.999. Returns the track's status code so callers can require a
     * non-negative result.
     */
    int setTrackVolume(AudioTrack track, int v) {
        float vf = (float) v / 100.000f;
        vf = (float) Math.pow(vf, 3.00f);
        if (vf > 0.999f) vf = 0.999f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return track.setVolume(vf);
        else
            return track.setStereoVolume(vf, vf);
    }

    /**
     * Reads a named clip, preferring the selected voice packet's folder under the voices directory
     * and falling back to the bundled asset of the same name. Returns the bytes appended to
     * pcmBuffer, or 0 if the file cannot be opened or parsed.
     */
    public int loadAsset(String file) {
        int res = 0;

        AssetManager assetManager = null;
        InputStream inputStream = null;
        try {


            if (voicePacket != null && voicePacket.length() >= 1) {

                File input = new File(StrelkaApplication.getVoicesDir() + File.separator + voicePacket + File.separator + file);
                if (input.exists()) {
                    inputStream = new FileInputStream(input);
                } else {
                    assetManager = context.getResources().getAssets();
                    inputStream = assetManager.open(file);
                }
            } else {
                assetManager = context.getResources().getAssets();
                inputStream = assetManager.open(file);
            }


        } catch (Exception e) {
            AppLogger.logError(e, 1002, 30022);
        }

        if (inputStream != null) {
            res = readWav(inputStream);
        }


        return res;


    }

    /**
     * Requests audio focus with the configured type. In Bluetooth mode it first switches the audio
     * mode, starts SCO and forces focusGain to 1. The result is stored in audioFocus, which the
     * play methods check before starting.
     */
    void requestFocus() {

        audioFocus = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        int focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (bluetoothMode == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    setModeInCommunication();
                else
                    setModeInCall();
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();

                // Overwrites the configured value, so later calls on this instance also use
                // transient focus.
                focusGain = 1;
            }
            // focusGain 1 keeps transient focus, 2 lets others duck, 3 takes permanent focus and 4
            // takes exclusive transient focus where supported; 0 skips the request and leaves
            // audioFocus granted.
            if (focusGain > 0) {
                if (focusGain == 2)
                    focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                if (focusGain == 3)
                    focusType = AudioManager.AUDIOFOCUS_GAIN;
                if (focusGain == 4) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
                    else
                        focusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                }

                // From Android O the request carries navigation-guidance attributes and this
                // instance as listener; earlier versions use the stream-based call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(streamType).build();

                    AudioFocusRequest focusRequest =
                            new AudioFocusRequest.Builder(focusType)
                                    .setAudioAttributes(mPlaybackAttributes)
                                    .setOnAudioFocusChangeListener(this)
                                    .build();

                    audioFocus = audioManager.requestAudioFocus(focusRequest);
                } else {

                    audioFocus = audioManager.requestAudioFocus(this, streamType, focusType);
                }
            }
            // Set even when no request was made, so the play methods do not call again until
            // resetAudio.
            focusRequested = true;
        }

    }


    /**
     * Positive v sets the stream to v percent of its maximum, e.g. max 15 and v 60 give 9, with a
     * floor of 1; 0 or below restores the saved level. The original is saved only while nothing is
     * saved yet, so repeated ducks keep the first level. Exceptions from volume changes are
     * ignored.
     */
    void duckStreamVolume(int v) {
        if (audioManager != null) {
            if (v > 0) {
                int maxStreamVolume = audioManager.getStreamMaxVolume(streamType);

                int duckVolume = (int) ((float) maxStreamVolume * (float) v / 100.000f);
                if (duckVolume < 1) duckVolume = 1;

                try {
                    if (savedVolume < 0) savedVolume = audioManager.getStreamVolume(streamType);
                    audioManager.setStreamVolume(streamType, duckVolume, 0);
                } catch (Exception e) {
                }
            } else {
                if (savedVolume >= 0) {
                    try {
                        audioManager.setStreamVolume(streamType, savedVolume, 0);
                        savedVolume = -1;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Plays a generated sine tone on a looping static track until stopPlayback. The buffer holds
     * one beep, or when isTwotone a beep, an equal silence and a second beep, followed by msPause
     * of silence. Example: msLong 200, msPause 100 and two-tone at 8000 Hz give dur 1600, count
     * 4800 + 800 = 5600 samples and 11200 bytes.
     */
    synchronized void playTone(int msLong, int msPause, double hz, boolean isTwotone) {

        int duration = 100;
        // Non-positive values fall back to 100 ms and 100 Hz.
        if (msLong > 0) duration = msLong;


        double frequency = 100;
        if (hz > 0.00000) frequency = hz;

        // Sine wave at frequency Hz, sampled at 8 kHz
        final int mSampleRate = 8000;

        int count = (int) (duration * mSampleRate / 1000);
        if (isTwotone) count = count * 3;
        count = count + (msPause * mSampleRate / 1000);

        double[] samples = new double[count];


        byte[] generatedSnd = new byte[(int) (samples.length * 2)];


        int dur = (int) (duration * mSampleRate / 1000);

        for (int i = 0; i < dur; i++) {
            // The phase comes from the absolute sample index, so sample i sits at i * frequency /
            // 8000 cycles.
            samples[i] = Math.sin(2 * Math.PI * i / (mSampleRate / frequency));
            if (samples[i] > 0.5000 && samples[i] < 0.9000) {
                samples[i] += 0.0000001;
            }

        }

        if (isTwotone) {
            int dur2 = dur * 2;

            for (int i = dur; i < dur2; i++) {
                samples[i] = 0.00f;
            }

            // The second beep continues the index from dur2 rather than restarting at 0.
            for (int i = dur2; i < dur * 3; i++) {
                samples[i] = Math.sin(2 * Math.PI * i / (mSampleRate / frequency));
                if (samples[i] > 0.5000 && samples[i] < 0.9000) {
                    samples[i] += 0.0000001;
                }
            }
        }


        // The pause after the last beep stays silent.
        for (int i = dur * ((isTwotone) ? 3 : 1); i < count; i++)
            samples[i] = 0.00f;

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        int i = 0;

        for (i = 0; i < samples.length; ++i) {
            // Values in −1..1 scale to the signed 16-bit range and are stored low byte first, as
            // 16-bit PCM expects.
            int dVal = (int) (samples[i] * 32767.0);
            short val = (short) dVal;


            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);

        }

        int step = 3054;

        if (samples.length > 0 && generatedSnd.length > 0) {
            // Any prompt or tone in progress is released first, and the new track replaces it.
            stopPlayback();
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                        //Set AudioTrack
                    AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(streamType).build();

                    AudioFormat mFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();

                    track = new AudioTrack.Builder().setAudioAttributes(mPlaybackAttributes)
                            .setAudioFormat(mFormat)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(generatedSnd.length)
                            .build();


                } else {

                    track = new AudioTrack(
                            streamType,
                            mSampleRate,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            generatedSnd.length, AudioTrack.MODE_STATIC);
                }

                // playing 2 marks a tone, so isPlaying, which checks for 1, reports false while
                // tones play.
                this.playing = 2;
                step = 3055;
                int r1 = track.write(generatedSnd, 0, generatedSnd.length);
                // Sets the playback rate to the 8000 Hz the samples were generated at.
                int r2 = track.setPlaybackRate(mSampleRate);

                // A loop count of -1 repeats the whole buffer indefinitely, so the tone only ends
                // through stopPlayback or shutdown.
                int r3 = track.setLoopPoints(0, samples.length - 1, -1);

                int r4 = setTrackVolume(track, toneVolume);

                if (r1 >= 0 && r2 >= 0 && r3 >= 0 && r4 >= 0) {
                    if (!focusRequested) {
                        requestFocus();
                    }
                    if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // Tones duck with playVolume, where speech uses startVolume.
                        duckStreamVolume(playVolume);
                        track.play();
                        return;

                    } else {
                        AppLogger.logError(null, 1002, 3055, "Error audio request");
                    }
                } else {
                    AppLogger.logError(null, 1002, 3055, "r1=" + r1 + " r2=" + r2 + " r3=" + r3 + " r4=" + r4);
                }
                // Reached when a track call failed or focus was denied; releases the track and
                // undoes the focus and volume changes.
                shutdown();
            } catch (Exception e) {
                AppLogger.logError(e, 1002, step);
            }
        }
    }


    /**
     * Plays the clip for a mode: reg below 0 picks raymodeauto.wav, reg 1 with moto picks
     * raymode1m.wav, and any other reg picks raymode<reg>.wav. Nothing is loaded when delay is 0
     * or less, and a buffer under 2 bytes returns without playing or calling shutdown.
     */
    synchronized void playRayMode(int reg, int delay, boolean moto) {

        stopPlayback();

        int step = 3070;

        try {

            // A fresh buffer for each prompt; readWav appends to it through loadAsset.
            pcmBuffer = new ByteArrayOutputStream();
        } catch (Exception e) {
            AppLogger.logError(e, 1002, 3070, "");
        }

        String rayFile = "";


        if (delay > 0) {
            soundDir = StrelkaApplication.getVoicesDir();
            if (reg >= 0) {
                if (reg == 1 && moto == true) {
                    rayFile = "raymode1m.wav";
                } else {
                    rayFile = "raymode" + reg + ".wav";
                }
            } else {
                rayFile = "raymodeauto.wav";
            }
            loadAsset(rayFile);
        }


        // audioFocus still holds the last request's result, so a denied focus skips playback until
        // resetAudio sets it back to granted.
        if (pcmBuffer != null && this.audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            byte[] buffer = pcmBuffer.toByteArray();

            int bufferSize = buffer.length;
            if (bufferSize < 2) {
                return;
            }

            int soundsize = bufferSize;

            // Converts bytes to ms for 16-bit mono: 88200 bytes / (44100 * 2) gives 1000 ms. The
            // lead-in is added, and a positive fixedDuration replaces the result.
            this.duration = (int) (1000.0f * (float) soundsize / ((float) sampleRate * 2.0));

            if (leadInMs > 0) duration = duration + leadInMs;

            if (fixedDuration > 0) duration = fixedDuration;

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                        //Set AudioTrack
                    AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(streamType).build();

                    AudioFormat mFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();

                    track = new AudioTrack.Builder().setAudioAttributes(mPlaybackAttributes)
                            .setAudioFormat(mFormat)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(bufferSize)
                            .build();


                } else {
                    track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STATIC);
                }

                step = 3071;
                int r1 = track.write(pcmBuffer.toByteArray(), 0, bufferSize);

                // Positions count frames of 2 bytes, so bufferSize / 2 is the last frame; the
                // periodic notification at that interval stops the track at its end.
                int r2 = track.setNotificationMarkerPosition(bufferSize / 2);
                int r3 = track.setPositionNotificationPeriod((bufferSize / 2));

                track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                    public void onMarkerReached(AudioTrack track) {
                    }

                    public void onPeriodicNotification(AudioTrack track) {
                        synchronized (VoicePlayer.this) {
                            // Acts only if this track is still current, so a late callback cannot
                            // stop a newer prompt.
                            if (VoicePlayer.this.track == track) stopPlayback();
                        }
                    }
                });

                int r4 = setTrackVolume(track, promptVolume);

                int r5 = track.setPlaybackRate(VoicePlayer.sampleRate);


                if (r1 >= 0 && r2 >= 0 && r3 >= 0 && r4 >= 0 && r5 >= 0) {
                    if (!focusRequested) {
                        requestFocus();
                    }
                    if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                        playing = 1;
                        duckStreamVolume(startVolume);
                        track.play();

                        final AudioTrack current = track;
                        // Backup stop 100 ms after the expected end, in case the position
                        // notification does not arrive; the captured track keeps it from stopping
                        // a newer one.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (VoicePlayer.this) {
                                    if (track == current) stopPlayback();
                                }
                            }

                        }, duration + 100);
                        return;

                    } else {
                        AppLogger.logError(null, 1002, 3071, "Error audio request");
                    }
                } else {
                    AppLogger.logError(null, 1002, 3071, "r1=" + r1 + " r2=" + r2 + " r3=" + r3 + " r4=" + r4 + " r5=" + r5);
                }
                shutdown();

            } catch (Exception e) {
                AppLogger.logError(e, 1002, step, "");
            }
        }
    }

    /**
     * Builds and plays the spoken prompt for an alert and a point: optional vibration, lead-in
     * silence, a custom sound, then voice clips chosen by the alert's flags and the point's
     * fields, all appended to one pcmBuffer in that order. Clips that fail to load are left out.
     * If the buffer holds 4 bytes or fewer, or focus is denied, the method ends with shutdown.
     */
    synchronized void playHint(Alert obj, TrackedPoint pt, float speedMs) {

        if (obj.vibrate == 1) {
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 550 ms before the sound; failures are only logged.
                v.vibrate(550);
            } catch (Exception e) {
                AppLogger.logError(e, 1002, 3020, "");
            }
        }

        int step = 3021;

        stopPlayback();


        try {

            pcmBuffer = new ByteArrayOutputStream();
        } catch (Exception e) {
            AppLogger.logError(e, 1002, step, "");
        }


        if (leadInMs > 0) {
            // Written first so the silence precedes every clip; writeSilence rounds down to whole
            // 50 ms blocks.
            writeSilence(leadInMs);
        }

        // Values 1 to 40 select a bundled numbered sound, zero-padded below 10, e.g. "7" loads
        // soundPrefix + "07.wav". Negative, larger or non-numeric values are treated as a file
        // name in the user voices directory. "0", and other strings that parse to 0, load nothing.
        if (obj.customSound != null && obj.customSound.length() > 0 && obj.customSound.equals("0") == false) {
            int param = -1;

            try {
                param = Integer.parseInt(obj.customSound);
            } catch (Exception e) {
                param = -1;
            }

            if (param >= 0 && param <= 40) {

                String file = Alert.soundPrefix + obj.customSound + ".wav";
                if (param < 10) file = Alert.soundPrefix + "0" + obj.customSound + ".wav";

                if (param > 0) {
                    loadAsset(file);
                }
            } else {
                loadFile(obj.customSound);
            }


        }


        if (obj.voiceMode > 0) {

            soundDir = StrelkaApplication.getVoicesDir();

            if (soundDir == null) {
                obj.voiceMode = 1;
            }

            boolean b1 = false;

            String file = "";


            b1 = (pt instanceof MovingPoint && ((MovingPoint) pt).suppressed);
            // b1 and suppressed hold the same test; when true the label clip becomes o927 and the
            // distance, limit and speed clips are left out.
            boolean suppressed = (pt instanceof MovingPoint && ((MovingPoint) pt).suppressed);

            if (obj.sayAttention == 1) {
                loadAsset("att.wav");

            }
            // The label clip is o<label>.wav; extra clips follow for the listed labels in sector
            // 1, for zone 1, and for ttl 6 or 7.
            if (obj.sayType == 1 && pt.label != null && pt.label.length() > 0) {
                String loadFile = "";
                if (suppressed) {
                    loadFile = "o927";
                } else {
                    loadFile = "o" + pt.label;
                }

                file = loadFile + ".wav";
                loadAsset(file);

                if (pt.sector == 1) {
                    if (pt.label.equals("15") || pt.label.equals("192") || pt.label.equals("227") || pt.label.equals("16") || pt.label.equals("68")) {
                        loadAsset("i.wav");
                        loadAsset("o156.wav");
                    }
                }

                if (pt.zone == 1) {
                    loadAsset("bck.wav");
                }
                if (pt.ttl == 6) {
                    loadAsset("shosse.wav");
                }

                if (pt.ttl == 7) {
                    loadAsset("dubl.wav");
                }

            }
            if (obj.sayDistance == 1 && pt.distance > 0 && b1 == false) {
                float spd = speedMs;
                // distance covered while the prompt is being spoken
                float decelerationD = (this.duration) * spd / 3600.0f;
                float trueDistance = pt.distance - decelerationD;
                // The remaining distance is rounded down to hundreds and spoken only above 100.
                // Example: duration 2000 and speed 72 give 40, so distance 540 becomes 500 and
                // d500m.wav is loaded. this.duration here still holds the previous prompt's value,
                // since it is recomputed below.
                int tenner = ((int) (trueDistance / 100.0f)) * 100;
                if (tenner > 100) {
                    loadAsset("d" + tenner + "m.wav");
                }

            }
            // The limit clip needs a speed above 0 and below 200; the speed clip needs a speed
            // below 150 and is rounded down to tens, e.g. 67 gives s60.wav.
            if (obj.sayLimit == 1 && pt.speed > 0 && pt.speed < 200 && b1 == false) {
                loadAsset("limit.wav");
            }
            if (obj.saySpeed == 1 && pt.speed > 0 && pt.speed < 150 && b1 == false) {
                int spd = (int) (pt.speed / 10.0f);
                loadAsset("s" + spd * 10 + ".wav");
            }

        }


        // A null buffer or a denied earlier focus request ends here with shutdown.
        if (pcmBuffer == null || audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            shutdown();
            return;
        }

        byte[] buffer = pcmBuffer.toByteArray();

        int bufferSize = buffer.length;

        int soundsize = bufferSize;

        this.duration = (int) (1000.0f * (float) soundsize / ((float) sampleRate * 2.0));

        if (leadInMs > 0) duration = duration + leadInMs;

        if (fixedDuration > 0) duration = fixedDuration;
        // Playback needs more than 4 bytes; a shorter buffer falls through to shutdown.
        if (bufferSize > 4) {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                        //Set AudioTrack
                    AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(streamType).build();

                    AudioFormat mFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(VoicePlayer.sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();

                    track = new AudioTrack.Builder().setAudioAttributes(mPlaybackAttributes)
                            .setAudioFormat(mFormat)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(bufferSize)
                            .build();


                } else {

                    track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STATIC);
                }


                step++;//3022
                int r1 = track.write(pcmBuffer.toByteArray(), 0, bufferSize);


                int r2 = track.setNotificationMarkerPosition(bufferSize / 2);
                int r3 = track.setPositionNotificationPeriod((bufferSize / 2));

                track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                    public void onMarkerReached(AudioTrack track) {
                    }

                    public void onPeriodicNotification(AudioTrack track) {
                        synchronized (VoicePlayer.this) {
                            if (VoicePlayer.this.track == track) stopPlayback();
                        }
                    }
                });

                int r4 = setTrackVolume(track, promptVolume);
                int r5 = track.setPlaybackRate(VoicePlayer.sampleRate);

                if (r1 >= 0 && r2 >= 0 && r3 >= 0 && r4 >= 0 && r5 >= 0) {
                    if (!focusRequested) {
                        requestFocus();
                    }
                    if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                        playing = 1;
                        duckStreamVolume(startVolume);
                        track.play();

                        final AudioTrack current = track;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (VoicePlayer.this) {
                                    if (track == current) stopPlayback();
                                }
                            }
                        }, duration + 100);
                        return;

                    } else {
                        AppLogger.logError(null, 1002, 3022, "Error audio request");
                    }
                } else {
                    AppLogger.logError(null, 1002, 3022, "r1=" + r1 + " r2=" + r2 + " r3=" + r3 + " r4=" + r4 + " r5=" + r5);
                }
                shutdown();
                // Returns so that the shutdown below runs only for a short buffer or a caught
                // exception.
                return;

            } catch (Exception e) {
                AppLogger.logError(e, 1002, step, "");
            }
        }
        shutdown();
    }


    /**
     * Works like loadAsset but reads only from the user voices directory, with no fallback; a
     * missing file returns 0 and adds nothing.
     */
    public int loadFile(String file) {
        int res = 0;


        InputStream inputStream = null;

        try {

            File input = new File(StrelkaApplication.getUserVoicesDir() + File.separator + file);

            if (input.exists()) {
                inputStream = new FileInputStream(input);
            }

        } catch (Exception e) {
            AppLogger.logError(e, 1002, 30022);
        }

        if (inputStream != null) {
            res = readWav(inputStream);
        }


        return res;


    }

    /**
     * Undoes requestFocus and duckStreamVolume. In Bluetooth mode it stops SCO and returns to
     * normal mode; it then restores the saved volume, abandons focus if a type was configured, and
     * clears the flags so the next sound requests focus again.
     */
    void resetAudio() {
        if (audioManager != null && bluetoothMode == 1) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();

            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        if (audioManager != null && savedVolume >= 0) {
            try {
                audioManager.setStreamVolume(streamType, savedVolume, 0);
            } catch (Exception e) {
            }
            savedVolume = -1;
        }

        if (audioManager != null && focusGain > 0) {
            audioManager.abandonAudioFocus(this);
        }

        focusRequested = false;
        audioFocus = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * Follows the same flow as playRayMode with the single clip noobjects.wav, which is loaded
     * only when noObjectsSpk is positive.
     */
    synchronized void playNoObjects(int noObjectsSpk) {

        stopPlayback();

        int step = 3070;

        try {

            pcmBuffer = new ByteArrayOutputStream();
        } catch (Exception e) {
            AppLogger.logError(e, 1002, 3070, "");
        }

        String rayFile = "";


        if (noObjectsSpk > 0) {
            soundDir = StrelkaApplication.getVoicesDir();
            rayFile = "noobjects.wav";

            loadAsset(rayFile);
        }


        if (pcmBuffer != null && this.audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            byte[] buffer = pcmBuffer.toByteArray();

            int bufferSize = buffer.length;
            if (bufferSize < 2) {
                return;
            }

            int soundsize = bufferSize;

            this.duration = (int) (1000.0f * (float) soundsize / ((float) sampleRate * 2.0));

            if (leadInMs > 0) duration = duration + leadInMs;

            if (fixedDuration > 0) duration = fixedDuration;

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                        //Set AudioTrack
                    AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(streamType).build();

                    AudioFormat mFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();

                    track = new AudioTrack.Builder().setAudioAttributes(mPlaybackAttributes)
                            .setAudioFormat(mFormat)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(bufferSize)
                            .build();


                } else {
                    track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STATIC);
                }

                step = 3071;
                int r1 = track.write(pcmBuffer.toByteArray(), 0, bufferSize);

                int r2 = track.setNotificationMarkerPosition(bufferSize / 2);
                int r3 = track.setPositionNotificationPeriod((bufferSize / 2));

                track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                    public void onMarkerReached(AudioTrack track) {
                    }

                    public void onPeriodicNotification(AudioTrack track) {
                        synchronized (VoicePlayer.this) {
                            if (VoicePlayer.this.track == track) stopPlayback();
                        }
                    }
                });

                int r4 = setTrackVolume(track, promptVolume);

                int r5 = track.setPlaybackRate(VoicePlayer.sampleRate);


                if (r1 >= 0 && r2 >= 0 && r3 >= 0 && r4 >= 0 && r5 >= 0) {
                    if (!focusRequested) {
                        requestFocus();
                    }
                    if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                        playing = 1;

                        duckStreamVolume(startVolume);

                        track.play();

                        final AudioTrack current = track;
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (VoicePlayer.this) {
                                    if (track == current) stopPlayback();
                                }
                            }

                        }, duration + 100);
                        return;

                    } else {
                        AppLogger.logError(null, 1002, 3071, "Error audio request");
                    }
                } else {
                    AppLogger.logError(null, 1002, 3071, "r1=" + r1 + " r2=" + r2 + " r3=" + r3 + " r4=" + r4 + " r5=" + r5);
                }
                shutdown();

            } catch (Exception e) {
                AppLogger.logError(e, 1002, step, "");
            }
        }

    }

    /**
     * Appends duration / 50 blocks of 4410 zero bytes, each block 50 ms of 16-bit mono at 44100
     * Hz; e.g. 120 ms gives 2 blocks, 100 ms, and the remainder is dropped. Does nothing when
     * pcmBuffer is null, and returns 0 in every case.
     */
    public int writeSilence(int duration) {
        int count = duration / 50;
        if (pcmBuffer != null) {
            try {
                byte[] zero = new byte[4410];
                Arrays.fill(zero, (byte) 0);
                for (int i = 0; i < count; i++) {
                    pcmBuffer.write(zero);
                }
            } catch (Exception e) {
                AppLogger.logError(e, 1002, 3035);
            }
        }
        return 0;
    }


    /**
     * True only for a speech prompt (playing 1) whose track is playing; tones never count.
     */
    synchronized boolean isPlaying() {
        return (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && this.playing == 1);
    }


    /**
     * Stops and releases the current track, closes and drops pcmBuffer and cancels the timer, but
     * keeps focus, volume and Bluetooth state, which shutdown handles. With nothing active it only
     * clears the fields.
     */
    synchronized void stopPlayback() {

        if (track != null) {

            try {
                if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    track.stop();
                    // playing returns to 0 only when the track was not already stopped.
                    playing = 0;
                }
            } catch (Exception e) {
                AppLogger.logError(e, 1002, 3030, "");
            }
            try {
                if (track != null) {

                    track.release();
                }
            } catch (Exception e) {
                AppLogger.logError(e, 1002, 3030, "r");
            }


        }


        // Cleared even if stop or release threw, so callbacks comparing against track stop acting.
        track = null;


        try {
            if (pcmBuffer != null) {
                pcmBuffer.close();
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1002, 3031, "");
        }

        // writeSilence and readWav's writes have no buffer until a play method creates a new one.
        pcmBuffer = null;

        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1002, 3031, "");
        }

        timer = null;
    }

    /**
     * Stops playback and then undoes the audio changes through resetAudio. Clearing audioManager
     * makes duckStreamVolume and resetAudio do nothing until requestFocus fetches the service
     * again.
     */
    synchronized void shutdown() {
        stopPlayback();


        resetAudio();


        audioManager = null;
    }

    /**
     * Called from requestFocus in Bluetooth mode; does nothing before audioManager is set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void setModeInCommunication() {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    void setModeInCall() {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * Reacts only in Bluetooth mode: a transient loss drops SCO and returns to normal mode, and
     * regained focus sets in-call mode and restarts SCO. Other changes, and every change outside
     * Bluetooth mode, leave playback as it is.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {


        if (audioManager != null && bluetoothMode == 1) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();

                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);

                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
        }


    }

}
