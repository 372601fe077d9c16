/*
 * Carries one lobby-balance request from NativeApi back to MainActivity.applyLobbyBalances. The
 * constructor stores what was known when the request left, and done hands all of it over unchanged
 * together with the reply, so every check and every paint happens in the activity.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A NativeApi.Callback for loadLobbyBalances. The captured Runnable and flags go first, and lobby
 * and error are appended last, matching the handler's parameter order.
 */
public final class LobbyBalanceResponse implements NativeApi.Callback {
    public LobbyBalanceResponse(MainActivity activity,BooleanSupplier current,Runnable after,boolean shown,String clubId,boolean club,String code) { this.activity=activity; this.current=current; this.after=after; this.shown=shown; this.clubId=clubId; this.club=club; this.code=code; }
    /**
     * Nothing is tested here; a reply that is no longer wanted is dropped by the current supplier
     * at the top of applyLobbyBalances.
     */
    @Override public final void done(JSONObject lobby,NativeApi.ApiError error) { this.activity.applyLobbyBalances(this.current,this.after,this.shown,this.clubId,this.club,this.code,lobby,error); }
    public final MainActivity activity;
    public final BooleanSupplier current;
    public final Runnable after;
    public final boolean shown;
    public final String clubId;
    public final boolean club;
    public final String code;
}
