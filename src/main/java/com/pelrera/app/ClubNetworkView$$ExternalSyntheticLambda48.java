package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Runnable holding ten values captured in constructor order.
 */
public final class ClubNetworkView$$ExternalSyntheticLambda48 implements Runnable {
    public final /* synthetic */ ClubNetworkView f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ DebtWithdrawalReview f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ long[] f$5;
    public final /* synthetic */ ClubNetworkView.Node f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ TextView f$8;
    public final /* synthetic */ DebtLiquidationPreview[] f$9;

    public /* synthetic */ ClubNetworkView$$ExternalSyntheticLambda48(ClubNetworkView clubNetworkView, EditText editText, AlertDialog alertDialog, DebtWithdrawalReview debtWithdrawalReview, long value, long[] values, ClubNetworkView.Node node, String label, TextView textView, DebtLiquidationPreview[] debtLiquidationPreviewArr) {
        this.f$0 = clubNetworkView;
        this.f$1 = editText;
        this.f$2 = alertDialog;
        this.f$3 = debtWithdrawalReview;
        this.f$4 = value;
        this.f$5 = values;
        this.f$6 = node;
        this.f$7 = label;
        this.f$8 = textView;
        this.f$9 = debtLiquidationPreviewArr;
    }

    @Override
    public final void run() {
        // Passes every captured value, in the same order, to ClubNetworkView's openBank lambda
        // method.
        this.f$0._lambda$openBank$39$com_pelrera_app_ClubNetworkView(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
