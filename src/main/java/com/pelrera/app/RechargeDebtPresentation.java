/*
 * Shared views, text and eligibility checks for recording a recharge as debt, used by the debt
 * option and by network bank actions.
 */
package com.pelrera.app;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;

import org.json.JSONObject;

final class RechargeDebtPresentation {
    private RechargeDebtPresentation(){} static final String TITLE="Recargar fichas";
    /**
     * Starts unchecked with a 48dp minimum height; the accessibility description names the club
     * owner in treasury mode and the player otherwise.
     */
    static CheckBox choice(Activity staticActivity,ClubPanel.Palette p,boolean treasury,String tag){CheckBox c=new CheckBox(staticActivity);c.setText("Deuda");c.setTextColor(p.ink);c.setTag(tag);c.setMinimumHeight(p.dp(48));c.setContentDescription(treasury?"Registrar esta recarga como deuda del dueño del club":"Registrar esta recarga como deuda del jugador");c.setChecked(false);return c;}
    static String explanation(boolean treasury){return (treasury?"El dueño del club":"El jugador")+" recibe el importe completo y esa misma cantidad se suma a su deuda actual.";}
    static boolean networkEligible(boolean button,boolean reachability,boolean frame,JSONObject response,JSONObject node,String owner,String ownerName){return networkOffer(button,reachability,frame,response,node)&&NetworkBankMovement.canRecordDebt(node,owner,ownerName);}
    /**
     * An offer needs the button, reachability and no frame, plus configurable, non-read-only club
     * debts and a deposit node that adjusts supply; networkEligible() also requires that
     * canRecordDebt accepts the owner.
     */
    static boolean networkOffer(boolean button,boolean reachability,boolean frame,JSONObject response,JSONObject node){return button&&reachability&&!frame&&response!=null&&Boolean.TRUE.equals(response.opt("canConfigureClubDebts"))&&!Boolean.TRUE.equals(response.opt("readOnly"))&&Boolean.TRUE.equals(node==null?null:node.opt("deposit"))&&NetworkBankMovement.adjustsSupply(node);}
    /**
     * Returns empty text for a zero or negative amount; otherwise the full recharge and the added
     * debt show the same formatted amount k, each in its own color span, with an optional
     * equivalent line between them.
     */
    static CharSequence summary(String prefix,long amount,boolean dark,ChipDisplay.Rate display,ChipDisplay.Rate counted){if(amount<=0)return "";SpannableStringBuilder b=new SpannableStringBuilder();if(prefix!=null&&!prefix.trim().isEmpty())b.append(prefix).append('\n');String k=ChipDisplay.amount(display,amount);line(b,"Recarga íntegra · "+k,dark?0xff8de3b6:0xff126b42);if(counted!=null)b.append("\nEquivalente · ").append(ChipDisplay.amount(counted,amount));b.append('\n');line(b,"Deuda añadida · "+k,dark?0xffff8795:0xffae1839);return b;}
    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from taking this line's color.
     */
    private static void line(SpannableStringBuilder b,String text,int color){int start=b.length();b.append(text);b.setSpan(new ForegroundColorSpan(color),start,b.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}
}
