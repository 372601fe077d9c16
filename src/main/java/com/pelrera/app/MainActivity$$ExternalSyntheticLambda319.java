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
public final class MainActivity$$ExternalSyntheticLambda319 implements Runnable {
    public MainActivity$$ExternalSyntheticLambda319(MainActivity activity,boolean[] zs,BooleanSupplier supplier,ArrayList list,RechargeDebtOption[] options,boolean z,EditText text,long[] ls,DebtOperationQuote[] quotes,OperationCurrencyPanel.MovementAmount[] amounts,String[] ss,TextView view,DebtWithdrawalReview review,int[] is,boolean z1,AlertDialog[] dialogs,Runnable runnable) { this.f$0=activity; this.f$1=zs; this.f$2=supplier; this.f$3=list; this.f$4=options; this.f$5=z; this.f$6=text; this.f$7=ls; this.f$8=quotes; this.f$9=amounts; this.f$10=ss; this.f$11=view; this.f$12=review; this.f$13=is; this.f$14=z1; this.f$15=dialogs; this.f$16=runnable; }
    @Override public final void run() { this.f$0._lambda$showUnionAllocation$118$com_pelrera_app_MainActivity(this.f$1,this.f$2,this.f$3,this.f$4,this.f$5,this.f$6,this.f$7,this.f$8,this.f$9,this.f$10,this.f$11,this.f$12,this.f$13,this.f$14,this.f$15,this.f$16); }
    public final MainActivity f$0;
    public final boolean[] f$1;
    public final BooleanSupplier f$2;
    public final ArrayList f$3;
    public final RechargeDebtOption[] f$4;
    public final boolean f$5;
    public final EditText f$6;
    public final long[] f$7;
    public final DebtOperationQuote[] f$8;
    public final OperationCurrencyPanel.MovementAmount[] f$9;
    public final String[] f$10;
    public final TextView f$11;
    public final DebtWithdrawalReview f$12;
    public final int[] f$13;
    public final boolean f$14;
    public final AlertDialog[] f$15;
    public final Runnable f$16;
}
