/*
 * Connects a rate picked on a union allocation screen to MainActivity.chooseUnionAllocationRate.
 * The handler receives the captured amount field, sending flag, rate slot, club id and refresh
 * slot, with the picked rate as the last argument.
 */
package com.pelrera.app;

import android.widget.EditText;

import java.util.function.Consumer;

/**
 * A raw Consumer. accept() casts its argument to ChipDisplay.Rate, so any other type throws
 * ClassCastException. The boolean[], Rate[] and Runnable[] are shared by reference.
 */
public final class UnionAllocationRateChoice implements Consumer {
    public UnionAllocationRateChoice(MainActivity activity,EditText amount,boolean[] sending,boolean withdraw,ChipDisplay.Rate[] rate,String clubId,Runnable[] refresh) { this.activity=activity; this.amount=amount; this.sending=sending; this.withdraw=withdraw; this.rate=rate; this.clubId=clubId; this.refresh=refresh; }
    /**
     * The picked rate goes after the captured values, and the handler reads the shared arrays as
     * they stand at call time, not at construction.
     */
    @Override public final void accept(Object obj) { this.activity.chooseUnionAllocationRate(this.amount,this.sending,this.withdraw,this.rate,this.clubId,this.refresh,(ChipDisplay.Rate)obj); }
    public final MainActivity activity;
    public final EditText amount;
    public final boolean[] sending;
    public final boolean withdraw;
    public final ChipDisplay.Rate[] rate;
    public final String clubId;
    public final Runnable[] refresh;
}
