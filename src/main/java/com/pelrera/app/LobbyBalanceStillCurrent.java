/*
 * Freezes the identity of one lobby-balance load (actor, load counter, sign-in generation, club
 * selection version, club id, currency code) so MainActivity can later ask whether that load is
 * still the one it wants.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * BooleanSupplier whose result is whatever isLobbyBalanceLoadCurrent returns. The inner
 * BooleanSupplier is passed through to it, not evaluated here.
 */
public final class LobbyBalanceStillCurrent implements BooleanSupplier {
    public LobbyBalanceStillCurrent(MainActivity activity,String expectedActor,long load,long signedIn,long selection,String clubId,String code,BooleanSupplier current) { this.activity=activity; this.expectedActor=expectedActor; this.load=load; this.signedIn=signedIn; this.selection=selection; this.clubId=clubId; this.code=code; this.current=current; }
    /**
     * Asked anew at every call, so it turns false as soon as any captured value stops matching the
     * activity's live state, including a sign-out seen through the inner supplier.
     */
    @Override public final boolean getAsBoolean() { return this.activity.isLobbyBalanceLoadCurrent(this.expectedActor,this.load,this.signedIn,this.selection,this.clubId,this.code,this.current); }
    public final MainActivity activity;
    public final String expectedActor;
    public final long load;
    public final long signedIn;
    public final long selection;
    public final String clubId;
    public final String code;
    public final BooleanSupplier current;
}
