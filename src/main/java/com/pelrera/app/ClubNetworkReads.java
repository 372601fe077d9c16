/*
 * Provides a small fixed executor for reads and a tracker that keeps roster reads to one at a
 * time, with a follow-up when the request changed.
 */
package com.pelrera.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Bounded read execution and roster-read coalescing. */
final class ClubNetworkReads {
    private ClubNetworkReads() {}

    /**
     * Two daemon threads and four queue slots; with AbortPolicy, a task beyond those six throws
     * RejectedExecutionException.
     */
    static ExecutorService lane() {
        return new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(4),
                runnable -> {
                    Thread thread = new Thread(runnable, "trio-club-network-read");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    static final class Roster {
        private long revision;
        private long startedRevision;
        private String requested = "";
        private boolean reading;
        private boolean dirty;

        void invalidate() { revision++; }

        /**
         * Bumping revision means a read started before the reset asks for a follow-up when it
         * completes.
         */
        void reset() {
            revision++;
            reading = false;
            dirty = false;
            requested = "";
        }

        /**
         * Starts at most one roster read. A different request or a revision
         * change while a read is pending marks it for a follow-up.
         */
        boolean begin(String club) {
            if (reading) {
                dirty |= !requested.equals(club) || startedRevision != revision;
                return false;
            }
            reading = true;
            dirty = false;
            requested = club;
            startedRevision = revision;
            return true;
        }

        /**
         * True means the finished read is out of date. Example: begin("a"), invalidate(), then
         * complete("a") returns true.
         */
        boolean complete(String currentClub) {
            reading = false;
            return dirty || !requested.equals(currentClub)
                    || startedRevision != revision;
        }
    }
}
