package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Runnable that passes a string, a long and a BooleanSupplier to the loadLobbyBalances handler.
 */
public final class MainActivity$$ExternalSyntheticLambda351 implements Runnable {
    public MainActivity$$ExternalSyntheticLambda351(MainActivity activity,String s,long l,BooleanSupplier supplier) { this.f$0=activity; this.f$1=s; this.f$2=l; this.f$3=supplier; }
    @Override public final void run() { this.f$0._lambda$loadLobbyBalances$294$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3); }
    public final MainActivity f$0;
    public final String f$1;
    public final long f$2;
    public final BooleanSupplier f$3;
}
