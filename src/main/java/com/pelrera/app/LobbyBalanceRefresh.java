/*
 * Wraps one deferred call to MainActivity.refreshLobbyBalances, holding its three arguments from
 * construction so the call can be posted as a plain Runnable.
 */
package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Runnable that passes a string, a long and a BooleanSupplier to refreshLobbyBalances.
 */
public final class LobbyBalanceRefresh implements Runnable {
    public LobbyBalanceRefresh(MainActivity activity,String expectedActor,long load,BooleanSupplier current) { this.activity=activity; this.expectedActor=expectedActor; this.load=load; this.current=current; }
    /**
     * The fields are final, so every run passes the same actor, load and supplier. The supplier is
     * evaluated only by the callee.
     */
    @Override public final void run() { this.activity.refreshLobbyBalances(this.expectedActor,this.load,this.current); }
    public final MainActivity activity;
    public final String expectedActor;
    public final long load;
    public final BooleanSupplier current;
}
