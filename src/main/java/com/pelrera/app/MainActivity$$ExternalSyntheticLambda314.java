package com.pelrera.app;

import android.widget.EditText;

import java.util.function.Consumer;

/**
 * A raw Consumer. accept() casts its argument to ChipDisplay.Rate, so any other type throws
 * ClassCastException. The boolean[], Rate[] and Runnable[] are shared by reference.
 */
public final class MainActivity$$ExternalSyntheticLambda314 implements Consumer {
    public MainActivity$$ExternalSyntheticLambda314(MainActivity activity,EditText text,boolean[] zs,boolean z,ChipDisplay.Rate[] rates,String s,Runnable[] runnables) { this.f$0=activity; this.f$1=text; this.f$2=zs; this.f$3=z; this.f$4=rates; this.f$5=s; this.f$6=runnables; }
    @Override public final void accept(Object obj) { this.f$0._lambda$showUnionAllocation$111$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,(ChipDisplay.Rate)obj); }
    public final MainActivity f$0;
    public final EditText f$1;
    public final boolean[] f$2;
    public final boolean f$3;
    public final ChipDisplay.Rate[] f$4;
    public final String f$5;
    public final Runnable[] f$6;
}
