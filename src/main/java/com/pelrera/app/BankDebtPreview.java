/*
 * Defers a call to ClubNetworkView.previewBankDebt by storing its receiver and arguments in final
 * fields, so the call can be handed around as a Runnable. Nothing is read from the widgets at
 * construction. reviewGeneration and debtPreview are arrays, so run() sees whatever their elements
 * hold at that moment.
 */
package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Runnable holding ten values captured in constructor order.
 */
public final class BankDebtPreview implements Runnable {
    public final ClubNetworkView view;
    public final EditText input;
    public final AlertDialog dialog;
    public final DebtWithdrawalReview debtReview;
    public final long maximum;
    public final long[] reviewGeneration;
    public final ClubNetworkView.Node selected;
    public final String debtOwner;
    public final TextView entitlement;
    public final DebtLiquidationPreview[] debtPreview;

    /**
     * Only stores references. The caller must keep the argument order, which run() repeats apart
     * from view, the call's receiver.
     */
    public BankDebtPreview(ClubNetworkView view, EditText input, AlertDialog dialog, DebtWithdrawalReview debtReview, long maximum, long[] reviewGeneration, ClubNetworkView.Node selected, String debtOwner, TextView entitlement, DebtLiquidationPreview[] debtPreview) {
        this.view = view;
        this.input = input;
        this.dialog = dialog;
        this.debtReview = debtReview;
        this.maximum = maximum;
        this.reviewGeneration = reviewGeneration;
        this.selected = selected;
        this.debtOwner = debtOwner;
        this.entitlement = entitlement;
        this.debtPreview = debtPreview;
    }

    @Override
    public final void run() {
        // Passes every captured value, in the same order, to
        // ClubNetworkView.previewBankDebt.
        this.view.previewBankDebt(this.input, this.dialog, this.debtReview, this.maximum, this.reviewGeneration, this.selected, this.debtOwner, this.entitlement, this.debtPreview);
    }
}
