package com.pelrera.app;

import java.util.function.BooleanSupplier;

/**
 * Holds a MainActivity and six captured values. run() passes the six, in constructor order, to its
 * queueTableSeat handler.
 */
public final class MainActivity$$ExternalSyntheticLambda116 implements Runnable {
    public MainActivity$$ExternalSyntheticLambda116(MainActivity activity,BooleanSupplier supplier,String s,String s1,Long l,Long l1,Long l2) { this.f$0=activity; this.f$1=supplier; this.f$2=s; this.f$3=s1; this.f$4=l; this.f$5=l1; this.f$6=l2; }
    @Override public final void run() { this.f$0._lambda$queueTableSeat$137$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6); }
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final String f$2;
    public final String f$3;
    public final Long f$4;
    public final Long f$5;
    public final Long f$6;
}
