package com.solvalix.StrelkaGPS;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

/**
 * The beeper: a sine tone of signal ms (repeated tones times, a signal-long gap between), then
 * pause ms of silence, looped on an audio stream until dispose(). The buffer is built and looped
 * the way VoicePlayer.playTone does it: 16-bit mono PCM at 8 kHz in a static AudioTrack.
 */
class BeepPlayer {
    static final int sampleRate = 8000;

    AudioTrack track;
    int frames;

    /** Returns null when the track cannot be built. */
    static BeepPlayer init(int stream, int signalMs, int freqHz, int tones, int pauseMs) {
        try {
            BeepPlayer bp = new BeepPlayer();
            int sig = signalMs * sampleRate / 1000;
            if (tones < 1) tones = 1;
            bp.frames = sig * (2 * tones - 1) + pauseMs * sampleRate / 1000;
            byte[] pcm = new byte[bp.frames * 2];
            for (int t = 0; t < tones; t++) {
                // Each tone starts after its predecessor and the equally long gap.
                int start = 2 * t * sig;
                for (int i = 0; i < sig; i++) {
                    short val = (short) (Math.sin(2 * Math.PI * i * freqHz / sampleRate) * 32767.0);
                    pcm[2 * (start + i)] = (byte) (val & 0x00ff);
                    pcm[2 * (start + i) + 1] = (byte) ((val & 0xff00) >>> 8);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bp.track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build())
                        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(pcm.length)
                        .build();
            } else {
                bp.track = new AudioTrack(stream, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
            }
            bp.track.write(pcm, 0, pcm.length);
            return bp;
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        }
    }

    /** Loop count -1 repeats the buffer until dispose(). */
    void start() {
        track.setLoopPoints(0, frames, -1);
        track.play();
    }

    void dispose() {
        try {
            track.stop();
        } catch (Exception ignore) {
        }
        track.release();
    }
}
