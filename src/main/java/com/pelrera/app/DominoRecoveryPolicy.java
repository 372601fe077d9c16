package com.pelrera.app;

/**
 * Timing rules for re-reading and confirming domino state.
 */
final class DominoRecoveryPolicy
{
    static final long MIN_FULL_READ_GAP_MS=2_500,STREAM_GRACE_MS=2_400,STREAM_RECONNECT_MS=4_000,MOVE_RECEIPT_MS=450;
    static final int RECEIPT_CONNECT_TIMEOUT_MS=1_500,RECEIPT_READ_TIMEOUT_MS=2_500;
    private DominoRecoveryPolicy(){}

    // EN: Accepts only canonical decimal numerals: no signs, no leading
    //     zero, at most 16 digits and no more than 2^53-1.  Anything else
    //     yields 0.
    static long advertisedVersion(CharSequence raw)
    {
        long out=0;
        // Sixteen digits cannot overflow a long. The leading-zero check also rejects "0", so 0
        // always means no usable version.
        if(raw.length()==0||raw.length()>16||raw.charAt(0)=='0')return 0;
        for(int i=0;i<raw.length();i++){int value=raw.charAt(i)-48;if(value<0||value>9)return 0;out=out*10+value;}
        // 2^53-1 is the largest integer a double holds exactly.
        return out>9_007_199_254_740_991L?0:out;
    }

    // EN: Full reads come sooner while playing, wait at least ten seconds
    //     without a push repair, and back off per failure up to one minute.
    static long fullReadDelay(String status,int failures,boolean pushRepair)
    {
        // Playing with a push repair and 2 failures gives 3500<<2 = 14000 ms. Without a push
        // repair, 10000<<3 = 80000 is capped to 60000.
        long floor="playing".equals(status)?3_500:20_000;
        floor=Math.max(floor,pushRepair?0:10_000);
        return failures<=0?floor:Math.min(60_000,floor<<Math.min(4,failures));
    }

    /**
     * Waits at least one second. The product is taken in long.
     */
    static long retryAfter(long now,int seconds){return now+Math.max(1,seconds)*1_000L;}

    static long receiptProbeAt(long now,long retryAfter,long serverCooldown,boolean accepted)
    {
        // The server cooldown counts only for an accepted move. A probe is never scheduled before
        // now.
        long floor=accepted?serverCooldown:0;
        return Math.max(now,Math.max(retryAfter,floor));
    }

    static boolean confirms(String expected,long expectedVersion,String observed,long observedVersion)
    {
        // Version 0 never confirms. A later observed version still confirms the same value.
        return !expected.isEmpty()&&expected.equals(observed)&&expectedVersion>0&&observedVersion>=expectedVersion;
    }

    static long actionRetryDelay(int attempt)
    {
        // 650 ms for the first attempt, then 4000, 8000, 16000, and 30000 from the fifth attempt
        // on.
        return attempt<=1?650:Math.min(30_000,4_000<<Math.min(3,attempt-2));
    }

    // EN: Turns the server-reported turn deadline of the current seat into a
    //     local deadline and schedules checks once it has passed.
    static final class TurnProbe
    {
        private String room="";
        private int round,seat,attempts;
        private long authorizedThrough,serverSample,localDeadline,nextCheck;

        void observe(String room,int round,int seat,long authorizedThrough,
                     long serverSample,long now)
        {
            // EN: An older sample of the same deadline is ignored; a new
            //     room, round, seat or deadline restarts the checks.
            if(room.isEmpty()||round<1||seat<0||authorizedThrough<=0
               ||serverSample<=0)
            {this.room="";return;}

            boolean same=this.room.equals(room)&&this.round==round&&this.seat==seat
                    &&this.authorizedThrough==authorizedThrough;
            // An equal or older sample is ignored. A newer one re-anchors the deadline but keeps
            // attempts and nextCheck.
            if(same&&serverSample<=this.serverSample)return;
            if(!same)
            {
                this.round=round;
                this.seat=seat;
                this.attempts=0;
                this.nextCheck=0;
            }
            this.room=room;
            this.authorizedThrough=authorizedThrough;
            this.serverSample=serverSample;
            // Only a difference of two server times is used, so the offset between clocks cancels
            // out. The result is clamped to between -1 s and 6 min.
            this.localDeadline=now+Math.max(
                -1_000,Math.min(360_000,authorizedThrough-serverSample));
        }

        boolean expired(long now)
        {
            return !room.isEmpty()&&now>=localDeadline;
        }

        // EN: No check before one second past the local deadline.
        long dueAt()
        {
            if(room.isEmpty())return Long.MAX_VALUE;
            return Math.max(localDeadline+1_000,nextCheck);
        }

        void checked(long now,long jitter)
        {
            // Checks back off from 2.5 seconds, doubling up to 15 seconds.
            nextCheck=now+Math.min(15_000,2_500L<<attempts)+jitter;
            // The cap of 3 bounds the shift. 2500<<3 = 20000 is capped to 15000, so the delays are
            // 2.5, 5, 10 and 15 s plus jitter.
            attempts=Math.min(3,attempts+1);
        }
    }

    // EN: Keeps the highest announced and requested versions of one room; an
    //     announcement is pending only while it is newer than both the given
    //     version and the highest request.
    static final class VersionWatch
    {
        private String room="";
        private long requested,announced;
        /**
         * Switching rooms drops both versions.
         */
        void scope(String room){if(!this.room.equals(room)){this.room=room;requested=0;announced=0;}}
        void announce(long version){announced=Math.max(announced,version);}
        void requested(long version){requested=Math.max(requested,version);}
        void forgetAnnouncement(){announced=0;}
        boolean requestedAtLeast(long version){return requested>=version;}
        /**
         * Returns 0 when nothing is pending.
         */
        long pending(long serverVersion){return announced>Math.max(serverVersion,requested)?announced:0;}
    }
}
