package com.pelrera.app;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A raw Consumer for chooseUnlockedChessSeat. accept() casts its argument to String. Null passes
 * the cast, and any non-String throws ClassCastException.
 */
public final class MainActivity$$ExternalSyntheticLambda630 implements Consumer {
    public MainActivity$$ExternalSyntheticLambda630(MainActivity activity,BooleanSupplier supplier,String s,long l,String s1,long l1,String s2) { this.f$0=activity; this.f$1=supplier; this.f$2=s; this.f$3=l; this.f$4=s1; this.f$5=l1; this.f$6=s2; }
    @Override public final void accept(Object obj) { this.f$0._lambda$chooseUnlockedChessSeat$231$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,(String)obj); }
    public final MainActivity f$0;
    public final BooleanSupplier f$1;
    public final String f$2;
    public final long f$3;
    public final String f$4;
    public final long f$5;
    public final String f$6;
}
