/*
 * Plays table cues as sound: pass, pot-arrival, deal and draw use short SoundPool samples, and
 * other cues use ToneGenerator tones queued on the main looper. Nothing plays until enable(true);
 * attach supplies the application context and loads samples if sound is already enabled. Tones are
 * serialized with a gap between them and dropped when they would lag too far; samples are skipped
 * until loaded or when late. Disabling and any playback error release the audio resources, which
 * the next play creates again.
 */
package com.pelrera.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * Local playback for {@link TableCuePolicy} cues: short samples for pass, pot
 * and card motion, generated tones for the rest.
 */
final class NativeTableSound {
    private static final long TONE_SPACING_MS = 60L;
    /**
     * postAtTime runs on the uptimeMillis clock, the same clock as requestedAt.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private Context context;
    private SoundPool samples;
    private ToneGenerator tone;
    /**
     * Slots: 0 pass, 1 pot arrival, 2 card motion.
     */
    private final int[] sampleIds = new int[3];
    private final boolean[] loaded = new boolean[3];
    /**
     * Uptime at which the tone queue is free again.
     */
    private long nextAt;
    private boolean enabled;

    void attach(Context ctx) {
        context = ctx.getApplicationContext();
        if (enabled) loadSamples();
    }
    void enable(boolean on) {
        enabled = on;
        if (!on) close();
        else loadSamples();
    }
    boolean enabled() { return enabled; }

    void play(TableCuePolicy.Cue cue) {
        if (!enabled || cue == null) return;
        if (cue == TableCuePolicy.Cue.PASS || cue == TableCuePolicy.Cue.POT_ARRIVAL
            || cue == TableCuePolicy.Cue.DEAL || cue == TableCuePolicy.Cue.DRAW)
            playSample(cue == TableCuePolicy.Cue.PASS
                ? 0 : cue == TableCuePolicy.Cue.POT_ARRIVAL ? 1 : 2,
                SystemClock.uptimeMillis());
        else {
            int type, duration;
            switch (cue) {
                case TURN: type = ToneGenerator.TONE_PROP_PROMPT; duration = 135; break;
                case BET: type = ToneGenerator.TONE_PROP_BEEP; duration = 45; break;
                default: type = ToneGenerator.TONE_PROP_ACK; duration = 170; break;
            }
            long requestedAt = SystemClock.uptimeMillis();
            // A BET at 1000 plays at once and frees the queue at 1105; a TURN requested at 1010
            // waits 95 ms and frees it at 1300.
            long now = Math.max(requestedAt, nextAt);
            // Drop tones that would queue up too far behind earlier ones.
            if (now - requestedAt > 350L) return;
            nextAt = now + duration + TONE_SPACING_MS;
            clock.postAtTime(() -> {
                if (!enabled) return;
                try {
                    if (tone == null)
                        tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 32);
                    tone.startTone(type, duration);
                } catch (RuntimeException ignored) { close(); }
            }, now);
        }
    }

    private void loadSamples() {
        if (context == null || samples != null) return;
        try {
            samples = new SoundPool.Builder().setMaxStreams(3)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
            samples.setOnLoadCompleteListener((pool, id, status) -> {
                // Ignores callbacks from a released pool and failed loads, so a slot counts as
                // ready only once its own load succeeds.
                if (pool != samples || status != 0) return;
                for (int i = 0; i < sampleIds.length; i++)
                    if (sampleIds[i] == id) loaded[i] = true;
            });
            sampleIds[0] = samples.load(context, R.raw.domino_pass, 1);
            sampleIds[1] = samples.load(context, R.raw.card_pot_arrival, 1);
            // Card motion is looked up by name; if the resource is absent its slot never loads,
            // and deal and draw stay silent.
            int motion = context.getResources().getIdentifier(
                "card_motion", "raw", context.getPackageName());
            if (motion != 0) sampleIds[2] = samples.load(context, motion, 1);
        } catch (RuntimeException ignored) { releaseSamples(); }
    }

    private void playSample(int index, long requestedAt) {
        if (!enabled) return;
        loadSamples();
        // Skip samples that are not loaded yet or would play too late.
        if (samples == null || !loaded[index]
            || SystemClock.uptimeMillis() - requestedAt > 140L) return;
        float gain = index == 0 ? .50f : index == 1 ? .55f : .42f;
        try {
            // Pot arrival gets priority 3 over 2, so it wins when all three streams are busy; the
            // pass sample plays 4% faster.
            samples.play(sampleIds[index], gain, gain,
                index == 1 ? 3 : 2, 0, index == 0 ? 1.04f : 1f);
        } catch (RuntimeException ignored) { releaseSamples(); }
    }

    private void releaseSamples() {
        if (samples != null) { samples.release(); samples = null; }
        Arrays.fill(loaded, false);
        Arrays.fill(sampleIds, 0);
    }

    void close() {
        // Drops tones still waiting in the queue and resets the spacing so the next tone plays at
        // once.
        clock.removeCallbacksAndMessages(null);
        nextAt = 0;
        if (tone != null) { tone.release(); tone = null; }
        releaseSamples();
    }
}
