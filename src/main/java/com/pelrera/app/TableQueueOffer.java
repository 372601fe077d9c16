/*
 * Packages a deferred table-queue offer as a Runnable, so it can be posted or scheduled and later
 * delivered on whatever thread runs it. The still supplier travels with the call unread, and each
 * run() calls the activity's handler once with the same stored values.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Holds a MainActivity and six captured values. run() passes the six, in constructor order, to its
 * offerTableQueue handler.
 */
public final class TableQueueOffer implements Runnable {
    public TableQueueOffer(MainActivity activity,BooleanSupplier still,String game,String roomId,Long buyIn,Long stake,Long passFee) { this.activity=activity; this.still=still; this.game=game; this.roomId=roomId; this.buyIn=buyIn; this.stake=stake; this.passFee=passFee; }
    @Override public final void run() { this.activity.offerTableQueue(this.still,this.game,this.roomId,this.buyIn,this.stake,this.passFee); }
    public final MainActivity activity;
    public final BooleanSupplier still;
    public final String game;
    public final String roomId;
    public final Long buyIn;
    public final Long stake;
    public final Long passFee;
}
