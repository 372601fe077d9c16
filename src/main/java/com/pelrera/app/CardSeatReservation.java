/*
 * Keeps room, seat, amount and admission data across an asynchronous NativeApi request, then hands
 * the answer, with those values, to MainActivity.reserveCardSeat.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A NativeApi.Callback. done() passes the five captured values first, then tables and error, to
 * MainActivity.reserveCardSeat.
 */
public final class CardSeatReservation implements NativeApi.Callback {
    public CardSeatReservation(MainActivity activity,BooleanSupplier still,String roomId,int seat,long amount,String admission) { this.activity=activity; this.still=still; this.roomId=roomId; this.seat=seat; this.amount=amount; this.admission=admission; }
    /**
     * The still supplier is forwarded unevaluated, and tables and error come straight from the
     * callback without any check here.
     */
    @Override public final void done(JSONObject tables,NativeApi.ApiError error) { this.activity.reserveCardSeat(this.still,this.roomId,this.seat,this.amount,this.admission,tables,error); }
    public final MainActivity activity;
    public final BooleanSupplier still;
    public final String roomId;
    public final int seat;
    public final long amount;
    public final String admission;
}
