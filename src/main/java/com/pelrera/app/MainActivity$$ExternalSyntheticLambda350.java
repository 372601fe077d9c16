package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * BooleanSupplier whose result is whatever the loadLobbyBalances handler returns. The inner
 * BooleanSupplier is passed through to it, not evaluated here.
 */
public final class MainActivity$$ExternalSyntheticLambda350 implements BooleanSupplier {
    public MainActivity$$ExternalSyntheticLambda350(MainActivity activity,String s,long l,long l1,long l2,String s1,String s2,BooleanSupplier supplier) { this.f$0=activity; this.f$1=s; this.f$2=l; this.f$3=l1; this.f$4=l2; this.f$5=s1; this.f$6=s2; this.f$7=supplier; }
    @Override public final boolean getAsBoolean() { return this.f$0._lambda$loadLobbyBalances$293$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,this.f$7); }
    public final MainActivity f$0;
    public final String f$1;
    public final long f$2;
    public final long f$3;
    public final long f$4;
    public final String f$5;
    public final String f$6;
    public final BooleanSupplier f$7;
}
