/*
 * Plays three short domino samples through a SoundPool owned by a Playback object, which loads,
 * plays and releases on its own HandlerThread. The gesture methods go through the synchronized
 * play, which creates a new Playback if close has dropped the previous one, so the object can be
 * used again after close. A request for a sample that has not finished loading is parked per
 * sample and played once loading completes. Any play is dropped if it would start later than a
 * small delay after it was requested.
 */
package com.pelrera.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Short effects for domino gestures, played as SoundPool one-shots on a
 * dedicated background thread.
 */
final class DominoSound {
    private static final long MAX_KNOCK_START_DELAY_MS = 105;
    private static final long MAX_START_DELAY_MS = 140;
    /**
     * Indexes into SAMPLES and into the per-sample ids, ready and pending arrays.
     */
    private static final int THROW = 0;
    private static final int PLACE = 1;
    private static final int PASS = 2;
    private static final int[] SAMPLES = {
            R.raw.domino_throw, R.raw.domino_place, R.raw.domino_pass
    };
    private final Context context;
    private Playback playback;

    DominoSound(Context context) {
        this.context = context.getApplicationContext();
        playback = new Playback(this.context);
    }

    void throwTile() { play(THROW, 1); }

    void placeTile() { play(PLACE, 1); }

    void passTurn() { passTurn(false); }

    /** A collapsed pass plays the knock at a slightly lower rate. */
    void passTurn(boolean collapsedPlayerAutomation) {
        play(PASS, collapsedPlayerAutomation ? 0.93f : 1);
    }

    /**
     * Loading, playback and release all run on the playback thread, so closing
     * cannot race a pending play.
     */
    private synchronized void play(int sample, float rate) {
        if (playback == null) playback = new Playback(context);
        playback.play(sample, rate);
    }

    synchronized void close() {
        if (playback == null) return;
        playback.close();
        playback = null;
    }

    private static final class Playback {
        private final HandlerThread thread = new HandlerThread("DominoSound");
        private final Handler handler;
        private final int[] ids = new int[SAMPLES.length];
        private final boolean[] ready = new boolean[SAMPLES.length];
        /**
         * Holds the uptime of the latest waiting request for each sample, with -1 meaning none;
         * there is one entry per sample.
         */
        private final long[] pending = {-1, -1, -1};
        private final float[] pendingRate = {1, 1, 1};
        /**
         * Volatile because close sets it on the caller's thread while the playback thread reads
         * it.
         */
        private volatile boolean closed;
        private SoundPool pool;

        Playback(Context context) {
            thread.start();
            handler = new Handler(thread.getLooper());
            // Posting keeps pool creation on the playback thread, before any play task posted
            // afterwards.
            handler.post(() -> load(context));
        }

        private void load(Context context) {
            if (closed) return;
            try {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                pool = new SoundPool.Builder()
                        .setMaxStreams(3).setAudioAttributes(attributes).build();
                pool.setOnLoadCompleteListener((loaded, id, status) -> {
                    // Comparing the pool ignores callbacks from a pool that has already been
                    // released, and status 0 means the load succeeded.
                    if (closed || pool != loaded || status != 0) return;
                    for (int i = 0; i < ids.length; i++) {
                        if (ids[i] == id) {
                            ready[i] = true;
                            if (pending[i] >= 0) playReady(i, pending[i], pendingRate[i]);
                            pending[i] = -1;
                            return;
                        }
                    }
                });
                for (int i = 0; i < SAMPLES.length; i++) {
                    // An id stays 0 until its load call returns, and play tasks skip samples with
                    // id 0.
                    ids[i] = pool.load(context, SAMPLES[i], 1);
                }
            } catch (RuntimeException ignored) {
                release();
            }
        }

        void play(int sample, float rate) {
            // The timestamp is taken on the caller's thread, so time spent waiting in the handler
            // queue counts toward the start delay.
            long posted = SystemClock.uptimeMillis();
            handler.post(() -> {
                if (closed || pool == null || ids[sample] == 0) return;
                if (ready[sample]) playReady(sample, posted, rate);
                else {
                    // Remember the latest request until the sample has loaded.
                    pending[sample] = posted;
                    pendingRate[sample] = rate;
                }
            });
        }

        private void playReady(int sample, long posted, float rate) {
            long maxDelay = sample == PASS ? MAX_KNOCK_START_DELAY_MS : MAX_START_DELAY_MS;
            // For example, a knock requested at 1000 ms and reached at 1110 ms is 110 ms late,
            // over the 105 ms limit, so it is skipped.
            if (closed || SystemClock.uptimeMillis() - posted > maxDelay) return;
            try {
                // With at most three streams, the priority puts pass at 3, place at 2 and throw at
                // 1; the sound does not loop and plays at the requested rate.
                pool.play(ids[sample], 1, 1, sample == PASS ? 3 :
                        sample == PLACE ? 2 : 1, 0, rate);
            } catch (RuntimeException ignored) {
                release();
            }
        }

        private void release() {
            if (pool == null) return;
            SoundPool value = pool;
            // Clearing the field before releasing makes later tasks see no pool, even if release
            // throws.
            pool = null;
            value.release();
        }

        void close() {
            // Set immediately so queued tasks skip their work; release and quitting are posted so
            // they run after tasks already in the queue.
            closed = true;
            handler.post(() -> {
                try {
                    release();
                } finally {
                    thread.quitSafely();
                }
            });
        }
    }
}
