/*
 * Shows a modal form that records a debt owed by a player, or by a club when clubDebt is set, with
 * the amount entered in a currency chosen through OperationCurrencyPanel. Each user edit or
 * currency change asks the native API for a quote, and saving is enabled only by a quote that
 * still matches the typed amount and currency. Submitting sends a new debt mutation built from
 * that quote. When a stored pending intent exists for the same record, submitting instead retries
 * it by its requestId, with the amount locked. A generation counter, bumped on open and on
 * dismiss, makes replies from an earlier dialog session return without touching the views.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayerDebtDialog {
  private final Activity activity;
  private final boolean dark; private final ClubPanel.Palette colors;
  private final NativeApi api; private final String actor, clubId, playerId, playerName;
  private final boolean clubDebt;
  private final java.util.function.BooleanSupplier current;
  private final Runnable changed; private AlertDialog dialog;
  private EditText amount; private Button save;
  private TextView preview, status, caption;
  private OperationCurrencyPanel currency;
  private DebtOperationQuote quote; private JSONObject pending;
  /**
   * generation tags each async request so that replies after a dismiss or reopen are dropped.
   * reading and dirty allow one quote request at a time, and dirty asks for one more read when
   * inputs changed meanwhile. setting marks text written by code so the watcher does not treat it
   * as a user edit. maximum starts at a default cap and is replaced by each quote's summary
   * maximum.
   */
  private long generation, maximum = 5_000_000_000L; private boolean sending, reading, dirty, amountBound, setting, storageReady, principalContext;

  PlayerDebtDialog(Activity activity,boolean dark,NativeApi api,String actor,String clubId,
      String playerId,String playerName,java.util.function.BooleanSupplier current,Runnable changed) {
    // Delegates with clubDebt false, so the debtor is the player and open refuses a debt the actor
    // would record against themselves.
    this(activity,dark,api,actor,clubId,playerId,playerName,current,changed,false);
  }

  PlayerDebtDialog(Activity activity,boolean dark,NativeApi api,String actor,String clubId,
      String playerId,String playerName,java.util.function.BooleanSupplier current,
      Runnable changed,boolean clubDebt) {
    this.activity=activity; this.api=api; this.actor=actor; this.clubId=clubId; this.playerId=playerId;
    this.playerName=playerName; this.current=current; this.changed=changed; this.dark=dark;
    this.clubDebt=clubDebt; colors=new ClubPanel.Palette(activity,dark);
  }
  /**
   * Chooses the principal-debt API calls over the club-debt ones for both quotes and mutations; it
   * is read at each call, not captured at open.
   */
  void principalContext(boolean value){principalContext=value;}

  /**
   * Views and callbacks act only while this dialog is still showing and the caller's current check
   * still passes.
   */
  private boolean active(){return dialog!=null&&dialog.isShowing()&&current.getAsBoolean();}

  void open(){
    // Does nothing when the context is gone, when a player would record a debt on themselves, when
    // playerId is not a UUID, or when a dialog is already open.
    if(!current.getAsBoolean()||(!clubDebt&&actor.equals(playerId))||!ClubProfilePolicy.uuid(playerId)||dialog!=null) return;
    generation++; reading=false; dirty=false;
    LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(colors.dp(20),colors.dp(7),colors.dp(20),colors.dp(10));
    root.addView(colors.text(playerName,16,colors.ink,true));
    root.addView(colors.text("Registra la deuda sin asignar ni retirar fichas.",13,colors.muted,false));
    amount=new EditText(activity); amount.setTag("club.counter.debt.amount"); amount.setSingleLine(true); amount.setTextColor(colors.ink); amount.setInputType(InputType.TYPE_CLASS_NUMBER);
    caption=colors.text("Importe · Fichas",14,colors.ink,true);
    currency=new OperationCurrencyPanel(activity,dark,api,actor,this::active,this::currencyChanged);
    root.addView(currency.view()); root.addView(caption);
    root.addView(amount,new LinearLayout.LayoutParams(-1,colors.dp(48)));
    preview=colors.text("",14,colors.ink,false); preview.setTag("club.counter.debt.preview"); root.addView(preview);
    status=colors.text("",13,colors.accent,false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
    // The positive button gets a null listener here, and its own click listener is set after
    // show(), so a click runs submit instead of dismissing; the dialog closes only after a
    // successful reply.
    AlertDialog built=new AlertDialog.Builder(activity,colors.alertTheme()).setTitle(clubDebt?"Registrar deuda del club":"Registrar deuda").setView(root)
        .setNegativeButton("Cancelar",null).setPositiveButton("Registrar deuda",null).create();
    dialog=built;
    // Comparing with built keeps a late dismiss of an earlier dialog from clearing a newer one;
    // bumping generation voids in-flight quote and submit replies.
    dialog.setOnDismissListener(ignored->{if(this.dialog==built){this.dialog=null; generation++; currency.close();}});
    colors.skinAlert(dialog); dialog.show(); dialog.setCanceledOnTouchOutside(true); save=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    save.setTag("club.counter.debt.submit"); save.setOnClickListener(v->submit());
    amount.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      // Text written by code skips the reset; a user edit drops the stale quote and requests a new
      // one.
      public void onTextChanged(CharSequence s,int a,int b,int c){if(!setting){quote=null;preview.setText("");readQuote();}paint();}
      public void afterTextChanged(Editable s){}});
    // restorePending runs before the currency refresh so that a pending intent can lock the
    // currency before rates arrive.
    restorePending(); currency.refresh(); paint();
  }

  private void currencyChanged(ChipDisplay.Rate rate){
    if(!active()||rate==null){paint();return;}
    // Long.MIN_VALUE means no earlier amount and fails the non-negative check below, so nothing is
    // carried over.
    long previousCents=amountBound?ChipInput.read(amount,Long.MIN_VALUE):Long.MIN_VALUE;
    ChipDisplay.Rate previousRate=amountBound?ChipInput.rate(amount):null;
    setting=true; ChipInput.bind(amount,rate); OperationCurrencyPanel.limitPrecision(amount); amountBound=true;
    // A pending record without fxIntent gets its stored amount back; with no pending record, a
    // real rate change re-enters the earlier amount under the new rate.
    if(pending!=null&&!pending.has("fxIntent"))ChipInput.set(amount,pending.optLong("amount"));
    else if(pending==null&&previousRate!=null&&!previousRate.equals(rate)&&previousCents>=0)ChipInput.set(amount,previousCents);
    setting=false; caption.setText("Importe · "+AccountCurrencyState.name(currency.code()));
    amount.setContentDescription(caption.getText()); quote=null; readQuote(); paint();
  }

  private void readQuote(){
    if(!active()||pending!=null||!currency.ready())return;
    if(reading){dirty=true;return;}
    // Clamps an over-limit entry to maximum while setting is true, so the watcher does not start a
    // second read.
    if(amountBound&&ChipInput.aboveMaximum(amount,maximum)){
      setting=true; OperationCurrencyPanel.setMaximum(amount,maximum); setting=false;
    }
    String value=DebtFxIntent.amount(amount.getText().toString()),code=currency.code();
    if(value==null){quote=null;paint();return;} reading=true; dirty=false; long ticket=generation;
    status.setText("Comprobando el resumen…");
    NativeApi.Callback got=(json,error)->{if(ticket!=generation)return;reading=false;if(!active())return;
      // If the currency or normalized amount changed while waiting, the reply is ignored and dirty
      // triggers a fresh read at the end.
      if(!code.equals(currency.code())||!value.equals(DebtFxIntent.amount(amount.getText().toString()))){
        dirty=true;
      } else try{if(error!=null)throw error;DebtOperationQuote next=DebtOperationQuote.read(json,clubId,playerId,"record",code,value);
        maximum=next.summary.maximum;
        // An amount above the server maximum is clamped and re-quoted rather than accepted; a
        // quote whose fxIntent no longer matches the panel clears the quote and refreshes rates.
        if(next.summary.amount>next.summary.maximum){quote=null;setting=true;OperationCurrencyPanel.setMaximum(amount,next.summary.maximum);setting=false;dirty=true;}
        else if(!currency.matches(next.fxIntent)){quote=null;status.setText("La tasa cambió. Estamos comprobando el resumen.");currency.refresh();}
        else{quote=next;preview.setText(DebtPreviewText.quote(playerName,next.summary,dark,currency.rate(),currency.chipsRate()));status.setText("Sin asignación ni retiro de fichas.");}
      }catch(Exception exception){quote=null;status.setText(error==null?"No se pudo comprobar el resumen.":error.getMessage());}
      paint(); if(dirty){dirty=false;readQuote();}};
    if(principalContext)api.principalDebtOperationQuote(actor,clubId,playerId,"record",clubDebt,code,value,got);
    else api.clubDebtOperationQuote(actor,clubId,playerId,"record",clubDebt,code,value,got);
  }

  private void restorePending(){
    // storageReady stays false if reading or checking the stored intent throws, which keeps save
    // disabled until the dialog is reopened.
    pending=null; storageReady=false; try{JSONObject body=api.pendingIntent(actor);JSONObject prepared=body==null?null:body.optJSONObject("payload");
      boolean samePlayer=clubDebt?DebtMutationPolicy.sameClubRecord(prepared,clubId,playerId):DebtMutationPolicy.sameRecord(prepared,clubId,playerId);
      // Only an intent on the debts route for this same debtor counts; a missing or non-UUID
      // requestId throws, because a retry finds the record by it.
      if(body!=null&&"/api/union/network/debts".equals(body.opt("route"))&&samePlayer){
        if(!ClubProfilePolicy.uuid(prepared.optString("requestId")))throw new IllegalStateException();
        pending=prepared;JSONObject fx=prepared.optJSONObject("fxIntent");currency.lockTo(fx==null?"MN":fx.optString("code"));setting=true;
        // The stored amount uses a dot and the field shows a comma, e.g. "12.50" appears as
        // "12,50".
        amount.setText(fx==null?"":fx.optString("amount").replace('.',','));setting=false;
        preview.setText("Registro original pendiente de confirmar.");status.setText("Registro pendiente. Confirma la misma deuda.");}
      if(pending==null)currency.unlock();storageReady=true;
    }catch(Exception ignored){status.setText("No se pudo comprobar el registro anterior. Vuelve a abrir esta pantalla.");}
  }

  private void submit(){
    // A retry needs no fresh quote; a new record needs a quote, a ready currency and no other
    // pending intent for the actor.
    if(!active()||sending||!storageReady)return; boolean retry=pending!=null;
    if(!retry&&(quote==null||!currency.ready()||api.hasPending(actor)))return; JSONObject prepared=null;
    // The payload takes the quote's summary amount, not the field text, so only a server-quoted
    // amount is sent.
    if(!retry)try{prepared=new JSONObject().put("clubId",clubId).put("amount",quote.summary.amount).put("denominationVersion",2);
      if(clubDebt)prepared.put("kind","club").put("expectedDebtorId",playerId); else prepared.put("debtorUserId",playerId);
      if(quote.fxIntent!=null)prepared.put("fxIntent",new JSONObject(quote.fxIntent.toString()));}catch(JSONException ignored){return;}
    sending=true;status.setText("Confirmando deuda…");paint();long ticket=generation;
    // sending is cleared before the stale check, so a late reply never leaves it set;
    // restorePending then re-reads storage, so an intent still pending switches the form to retry
    // mode.
    NativeApi.Callback sent=(json,error)->{sending=false;if(ticket!=generation||!active())return;restorePending();
      if(error==null){changed.run();dialog.dismiss();}else{quote=null;status.setText(error.getMessage());paint();
        if(pending==null)currency.refresh();}};
    // A false return means no stored request was found, and it is reported through the same
    // callback as an API error with status 0.
    if(retry){if(!(principalContext
        ?api.retryPrincipalDebtMutation(actor,"/api/union/network/debts",pending.optString("requestId"),sent)
        :api.retryDebtMutation(actor,"/api/union/network/debts",pending.optString("requestId"),sent))){
      sent.done(null,new NativeApi.ApiError(0,"No se encontró el registro original.",null));}
    } else if(principalContext)api.mutatePrincipalDebt(actor,"/api/union/network/debts",prepared,sent);
    else api.mutate(actor,"/api/union/network/debts",prepared,sent);
  }

  void refresh(){
    if(dialog==null)return;
    // A lost context keeps the draft and only shows a notice.
    if(!current.getAsBoolean())status.setText("El jugador o el permiso ya no están disponibles. Tu borrador se conserva.");
    else{currency.refresh();readQuote();}
    paint();
  }
  private void paint(){
    // The amount stays locked while sending or while a pending intent fixes the record.
    if(save==null)return;amount.setEnabled(!sending&&pending==null);
    save.setText(sending?"Confirmando…":(pending==null?"Registrar deuda":"Confirmar la misma deuda"));
    save.setEnabled(active()&&!sending&&storageReady&&(pending!=null||(quote!=null&&currency.ready()&&!api.hasPending(actor))));
  }
  void close(){if(dialog!=null)dialog.dismiss();}
}
