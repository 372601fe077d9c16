/*
 * Holds one union allocation submission and starts it only when run() is called. At that point all
 * sixteen captured values go, unchanged and in constructor order, to
 * MainActivity.submitUnionAllocation. Nothing is computed here. The single-element arrays are
 * mutable slots shared with the activity, so submitUnionAllocation sees any later write to
 * sending, revision, quote, movement, reviewed, stage or dialog.
 */
package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runnable for showUnionAllocation carrying sixteen values. The arrays (boolean[], long[], int[],
 * String[], RechargeDebtOption[], DebtOperationQuote[], OperationCurrencyPanel.MovementAmount[]
 * and AlertDialog[]) are shared by reference. The handler reads their contents at run time, so
 * writes made after construction are visible. The ArrayList is passed unchecked.
 */
public final class UnionAllocationSubmit implements Runnable {
    /**
     * Stores every argument as given, with no copying and no null checks. The BooleanSupplier
     * still and the Runnable changed are not called here; any use of them happens inside
     * submitUnionAllocation.
     */
    public UnionAllocationSubmit(MainActivity activity,boolean[] sending,BooleanSupplier still,ArrayList targets,RechargeDebtOption[] debt,boolean withdraw,EditText amount,long[] revision,DebtOperationQuote[] quote,OperationCurrencyPanel.MovementAmount[] movement,String[] reviewed,TextView status,DebtWithdrawalReview review,int[] stage,boolean clubAdjustment,AlertDialog[] dialog,Runnable changed) { this.activity=activity; this.sending=sending; this.still=still; this.targets=targets; this.debt=debt; this.withdraw=withdraw; this.amount=amount; this.revision=revision; this.quote=quote; this.movement=movement; this.reviewed=reviewed; this.status=status; this.review=review; this.stage=stage; this.clubAdjustment=clubAdjustment; this.dialog=dialog; this.changed=changed; }
    /**
     * The argument order must match submitUnionAllocation's parameter list. withdraw and
     * clubAdjustment are plain booleans, fixed when the object is built, unlike the array slots
     * beside them.
     */
    @Override public final void run() { this.activity.submitUnionAllocation(this.sending,this.still,this.targets,this.debt,this.withdraw,this.amount,this.revision,this.quote,this.movement,this.reviewed,this.status,this.review,this.stage,this.clubAdjustment,this.dialog,this.changed); }
    public final MainActivity activity;
    public final boolean[] sending;
    public final BooleanSupplier still;
    public final ArrayList targets;
    public final RechargeDebtOption[] debt;
    public final boolean withdraw;
    public final EditText amount;
    public final long[] revision;
    public final DebtOperationQuote[] quote;
    public final OperationCurrencyPanel.MovementAmount[] movement;
    public final String[] reviewed;
    public final TextView status;
    public final DebtWithdrawalReview review;
    public final int[] stage;
    public final boolean clubAdjustment;
    public final AlertDialog[] dialog;
    public final Runnable changed;
}
