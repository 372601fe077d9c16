/*
 * A dialog that lets the actor send chips to, or collect chips from, between one and twenty club
 * players, optionally applying debt on a withdrawal. open builds the views, restores any matching
 * exchange intent the api holds as pending, and wires typing, the all switch, currency binding and
 * the debt toggle into draftEdited and resetReview. In debt mode, resetReview schedules a
 * debounced startReview that quotes each target in turn through quoteMember; otherwise it renders
 * a plain preview. confirm sends a body built from the finished review, or resends the pending
 * payload. paint derives every control state from the shared flags sending, pending, storageReady
 * and reading, while a revision counter discards stale quote callbacks.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CounterOperationDialog {
    /**
     * EXCHANGE_LIMIT is the per-target ceiling used when collecting or when exchange is
     * authorized; QUOTE_LIMIT stops an all-mode review whose probed balance exceeds it before the
     * second quote.
     */
    private static final long EXCHANGE_LIMIT = 1_000_000_000L, QUOTE_LIMIT = 5_000_000_000L;
    /**
     * Debounce delay between the last draft change and startReview.
     */
    private static final long INPUT_PAUSE_MS = 200L;

    private final Activity activity;
    private final boolean dark;
    private final NativeApi api;
    private final String actor, clubId, action, kind, label;
    private final boolean collect;
    private final BooleanSupplier current;
    private final Runnable changed;
    private final ClubPanel.Palette colors;
    private final List<Target> targets=new ArrayList<>();
    /**
     * Defaults to no debt access, so debtAccess must be set before open for the debt review to be
     * added.
     */
    private BooleanSupplier debtAccess=()->false;
    /**
     * localMaximum is the limit derived from known balances; maximum is the working limit,
     * narrowed further by quote results and reset to localMaximum on open and whenever the debt
     * toggle changes.
     */
    private long localMaximum, maximum;
    private ChipDisplay.Rate boundRate;
    private OperationCurrencyPanel currency;
    private AlertDialog dialog;
    private Switch all;
    private TextView caption, status, preview;
    private EditText amount;
    private Button submit, refresh;
    private DebtWithdrawalReview withdrawalDebt;
    /**
     * Payload of a stored exchange intent that matches this movement; while non-null, editing is
     * locked and confirm resends it instead of building a new body.
     */
    private JSONObject pending;
    private Review review;
    private final Handler handler=new Handler(Looper.getMainLooper());
    private final Runnable quoteAfterTyping=this::startReview;
    /**
     * Bumped by every reset and by dismissal; each Review keeps the value it started with and is
     * dropped once they differ.
     */
    private long revision;
    /**
     * setting is true while code writes the amount or switch so listeners do not reset; reading
     * marks a quote chain in flight, and rerun asks endRead to start another when it ends.
     */
    private boolean storageReady, sending, reading, rerun, setting;
    /**
     * refreshedRates limits automatic currency refreshes after a rate mismatch to one per draft;
     * targetsAuthorized turns false when memberBalances finds a target without the permission
     * flag.
     */
    private boolean refreshedRates, targetsAuthorized=true;

    CounterOperationDialog(Activity activity, boolean dark, NativeApi api, String actor,
                           String clubId, String action, List<JSONObject> players,
                           long availableChips, boolean exchangeAuthorized,
                           BooleanSupplier current, Runnable changed) {
        if (!"send".equals(action) && !"collect".equals(action)) throw new IllegalArgumentException("Invalid Counter action");
        this.activity=activity; this.dark=dark; this.api=api; this.actor=actor;
        this.clubId=clubId; this.action=action; this.current=current; this.changed=changed;
        collect="collect".equals(action); kind=collect?"withdraw":"deposit";
        label=collect?"Confirmar retiro":"Confirmar ingreso";
        colors=new ClubPanel.Palette(activity, dark);
        for (JSONObject value:players) targets.add(new Target(value));
        // For a send without exchange authorization and with a non-negative pool, the pool is
        // split evenly by integer division, e.g. 1,000 chips over 3 targets gives 333 each; the
        // other cases use EXCHANGE_LIMIT.
        localMaximum=collect||exchangeAuthorized||availableChips<0L
                ?EXCHANGE_LIMIT:Math.min(EXCHANGE_LIMIT,availableChips/Math.max(1, targets.size()));
        // When collecting, each player's clubAvailableChips that passes
        // TableManagementPolicy.integer lowers the limit to the smallest such balance.
        if (collect) for (JSONObject value:players) if (TableManagementPolicy.integer(value.opt("clubAvailableChips"),0L))
            localMaximum=Math.min(localMaximum, value.optLong("clubAvailableChips"));
    }

    void debtAccess(BooleanSupplier access) { debtAccess = access; }

    void open() {
        // Opening twice, while not current, or with an invalid target scope does nothing.
        if (dialog != null || !current.getAsBoolean() || !validScope()) return;
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(colors.dp(20), colors.dp(8), colors.dp(20), colors.dp(12));
        currency=new OperationCurrencyPanel(activity, dark, api, actor, this::active, this::bindCurrency);
        root.addView(currency.view());
        all=new Switch(activity); all.setTag("club.counter.operation.all");
        all.setText("Retirar todas las fichas disponibles"); all.setTextColor(colors.ink);
        if (collect) root.addView(all, new LinearLayout.LayoutParams(-1, colors.dp(48)));
        // While the all switch is on, only the "MN" currency may be selected.
        currency.maySelect(code -> !all.isChecked() || "MN".equals(code));
        caption=colors.text("", 14, colors.ink, true); root.addView(caption);
        amount=new EditText(activity); amount.setTag("club.counter.operation.amount");
        amount.setSingleLine(true); amount.setTextColor(colors.ink); amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Builds the text the edit would produce and accepts it only if it has up to 140 digits,
        // optionally followed by one comma or dot and up to 12 digits; otherwise it returns the
        // replaced span, discarding the edit.
        amount.setFilters(new InputFilter[]{(s,a,b,destination,c,d)->{
            String next=destination.subSequence(0,c).toString()+s.subSequence(a,b)+
                    destination.subSequence(d,destination.length());
            return next.matches("[0-9]{0,140}([.,][0-9]{0,12})?")?null:destination.subSequence(c,d);
        }});
        root.addView(amount, new LinearLayout.LayoutParams(-1, colors.dp(48)));
        status=colors.text("", 13, colors.accent, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        preview=colors.text("", 14, colors.ink, false); preview.setTag("club.counter.operation.preview");
        root.addView(preview);
        if (collect && debtAccess.getAsBoolean()) {
            // Toggling debt application resets maximum to localMaximum, because earlier quotes may
            // have narrowed it for the other mode.
            withdrawalDebt=new DebtWithdrawalReview(activity, colors,
                    "club.counter.operation.applyDebt", selected -> {
                maximum=localMaximum; draftEdited(); });
            withdrawalDebt.show(true); root.addView(withdrawalDebt.view());
        }
        ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(root);
        // Buttons get null listeners here and real ones after show, because getButton only returns
        // them once the dialog is shown, and custom click listeners keep a click from dismissing
        // automatically.
        AlertDialog created=new AlertDialog.Builder(activity, colors.alertTheme())
                .setTitle(collect?"Retirar fichas":"Ingresar fichas").setView(scroll)
                .setNegativeButton("Cancelar", null).setNeutralButton("Actualizar", null)
                .setPositiveButton(label, null).create();
        dialog=created;
        // Ignores dismissals of an earlier dialog; bumping revision makes in-flight quote
        // callbacks end without rendering.
        created.setOnDismissListener(opened->{
            if (dialog!=opened) return; dialog=null; revision++;
            handler.removeCallbacks(quoteAfterTyping); currency.close();
            boundRate=null; review=null; reading=rerun=sending=false;
        });
        colors.skinAlert(created); created.show(); created.setCanceledOnTouchOutside(true);
        submit=created.getButton(AlertDialog.BUTTON_POSITIVE); submit.setTag("club.counter.operation.confirm");
        submit.setOnClickListener(view->confirm());
        refresh=created.getButton(AlertDialog.BUTTON_NEUTRAL); refresh.setOnClickListener(view->refresh());
        all.setOnCheckedChangeListener((button,value)->draftEdited());
        amount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value,int start,int count,int after) { }
            public void onTextChanged(CharSequence value,int start,int before,int count) { }
            public void afterTextChanged(Editable value) { draftEdited(); }
        });
        // restorePending runs before currency.refresh, so the currency lock and restored switch
        // are in place when a rate later arrives through bindCurrency.
        maximum=localMaximum; restorePending(); currency.refresh(); paint();
    }

    void close() { if (dialog!=null) dialog.dismiss(); }

    /**
     * Closes the dialog if debt access was lost while the debt review is shown; otherwise it
     * rereads the pending intent, allows another automatic rate refresh, and reviews again.
     */
    void refresh() {
        if (dialog==null || sending) return;
        if (withdrawalDebt!=null&&!debtAccess.getAsBoolean()) {
            close(); return;
        }
        if (!current.getAsBoolean()) {
            status.setText("El permiso o el club ya no están disponibles."); paint(); return;
        }
        restorePending(); refreshedRates=false; currency.refresh(); resetReview(); paint();
    }

    /**
     * Recomputes the send limit when the pool changes, e.g. 900 chips over 3 targets gives 300; it
     * is ignored when collecting or when the pool is negative without authorization. The limit
     * drops at once, and maximum is reset to it only while editable.
     */
    void available(long availableChips, boolean exchangeAuthorized) {
        if (collect||!exchangeAuthorized&&availableChips<0L) return;
        long value=exchangeAuthorized?EXCHANGE_LIMIT:
                Math.min(EXCHANGE_LIMIT,availableChips/Math.max(1,targets.size()));
        if (localMaximum==value) return;
        localMaximum=value; maximum=Math.min(maximum,value);
        if (active()&&pending==null&&!sending){maximum=value;resetReview();}
    }

    /**
     * The dialog counts as usable only while shown, current, with all targets authorized and, if
     * the debt review exists, with debt access still granted.
     */
    private boolean active() {
        return dialog!=null&&dialog.isShowing()&&current.getAsBoolean()&&targetsAuthorized&&
                (withdrawalDebt==null||debtAccess.getAsBoolean());
    }

    /**
     * Matches each target by userId; a missing entry or a permission flag other than true clears
     * authorization. When collecting, the smallest clubAvailableChips becomes the source limit.
     */
    void memberBalances(JSONArray balances) {
        boolean allOwned=true; long sourceLimit=EXCHANGE_LIMIT;
        for (Target target:targets) {
            JSONObject found=null;
            for (int index=0;balances!=null&&index<balances.length();index++) {
                JSONObject item=balances.optJSONObject(index);
                if (item!=null&&target.id.equals(item.opt("userId"))) { found=item; break; }
            }
            if (found==null||!Boolean.TRUE.equals(found.opt(collect?"canCollectChips":"canSendChips"))) allOwned=false;
            if (collect&&found!=null&&TableManagementPolicy.integer(found.opt("clubAvailableChips"),0L))
                sourceLimit=Math.min(sourceLimit,found.optLong("clubAvailableChips"));
        }
        boolean wasAuthorized=targetsAuthorized;
        targetsAuthorized=allOwned;
        // Clearing targetsAuthorized makes active() false, which blocks edits and submission while
        // keeping the draft text.
        if (!allOwned) { if (status!=null) status.setText("El jugador o el permiso ya no están disponibles. Tu borrador se conserva."); paint(); return; }
        // Resets when a collect limit changed or authorization was regained; in that reset, the
        // collect limits are replaced outright rather than narrowed.
        if (active()&&!sending&&pending==null&&((collect&&sourceLimit!=maximum)||!wasAuthorized)) {
            if (collect) { localMaximum=sourceLimit; maximum=sourceLimit; }
            resetReview();
        }
    }

    private static final class Target {
        final String id, name;
        Target(JSONObject value){id=value.optString("userId"); name=value.optString("username", "Jugador");}
    }

    private static final class Review {
        /**
         * Snapshot of the revision, all mode, currency code and raw draft at quote start; quotes
         * are appended in target order.
         */
        final long revision; final boolean all; final String code, raw;
        final List<DebtOperationQuote> quotes=new ArrayList<>();
        Review(long revision,boolean all,String code,String raw){this.revision=revision;this.all=all;this.code=code;this.raw=raw;}
    }

    /**
     * Requires a uuid club id and 1 to 20 distinct uuid targets, none of them the actor.
     */
    private boolean validScope() {
        if (!ClubProfilePolicy.uuid(clubId)||targets.isEmpty()||targets.size()>20) return false;
        Set<String> unique=new HashSet<>();
        for (Target target:targets) if (!ClubProfilePolicy.uuid(target.id)||actor.equals(target.id)||!unique.add(target.id)) return false;
        return true;
    }

    /**
     * With the same rate and no pending intent, debt mode resets only when the current non-all
     * review's fx intent no longer matches, or when no review exists and none is being read;
     * normal mode always resets. A new rate rebinds the amount field.
     */
    private void bindCurrency(ChipDisplay.Rate rate) {
        if (!active()||rate==null) { paint(); return; }
        if (boundRate!=null&&boundRate.equals(rate)&&pending==null) {
            if (appliesDebt()) {
                if (review!=null&&!review.all&&!currency.matches(review.quotes.get(0).fxIntent)||
                        review==null&&!reading) resetReview();
            } else resetReview();
            paint(); return;
        }
        String draft=entered(); long fallback=Long.MIN_VALUE;
        // Only a currency-code change converts the old draft into chips; otherwise fallback stays
        // Long.MIN_VALUE and nothing is restored.
        if (boundRate!=null&&!boundRate.code.equals(rate.code)&&draft!=null) fallback=estimate(boundRate,draft,fallback);
        setting=true; ChipInput.bind(amount, rate);
        if (pending!=null) {
            JSONObject request=pending.optJSONObject("fxIntent");
            if (request!=null) amount.setText(request.optString("amount").replace('.', ','));
            else if (!all.isChecked()) ChipInput.set(amount, pending.optLong("amount"));
        } else if (fallback>=0L) {
            // Re-expresses the converted chip value in the new currency, capped by maximumInput
            // for the new rate.
            ChipInput.restore(amount, OperationCurrencyPanel.maximumInput(rate, fallback), Long.MIN_VALUE);
            amount.setSelection(amount.length());
        }
        setting=false; boundRate=rate; resetReview();
    }

    private String entered(){return DebtFxIntent.amount(amount.getText().toString());}

    /**
     * Converts a draft to whole chips as draft × numerator / denominator, rounded half up; e.g.
     * "2.5" at 10/1 gives 25. A result that does not fit a long returns fallback.
     */
    private static long estimate(ChipDisplay.Rate rate,String draft,long fallback) {
        try { return new BigDecimal(draft).multiply(rate.numerator)
                .divide(rate.denominator,0,RoundingMode.HALF_UP).longValueExact(); }
        catch (ArithmeticException ignored) { return fallback; }
    }

    /**
     * User-driven changes reset the review and allow one more automatic rate refresh.
     */
    private void draftEdited(){if(setting)return;refreshedRates=false;resetReview();}

    /**
     * Does nothing while setting, inactive, sending or pending. Bumping revision invalidates any
     * running quote chain. Normal mode renders synchronously; debt mode schedules a debounced
     * quote only when all mode is on or a draft exists.
     */
    private void resetReview() {
        if (setting||!active()||sending||pending!=null) return;
        revision++; review=null; handler.removeCallbacks(quoteAfterTyping);
        if (currency.ready()&&!all.isChecked()) clampDraft();
        if (!appliesDebt()) { renderNormal(); paint(); return; }
        if (all.isChecked()||entered()!=null) {
            preview.setText(""); status.setText("Comprobando el importe y la deuda…");
            handler.postDelayed(quoteAfterTyping, INPUT_PAUSE_MS);
        } else {
            preview.setText(""); status.setText(maximum==0L?"No hay fichas disponibles para este movimiento.":"");
        }
        paint();
    }

    /**
     * Rewrites the amount to maximum when the draft's chip value exceeds it, e.g. a draft worth
     * 450 against a maximum of 300; an overflowing conversion falls back to Long.MAX_VALUE and is
     * clamped too. Returns whether it rewrote.
     */
    private boolean clampDraft() {
        String draft=entered(); ChipDisplay.Rate rate=currency.rate();
        if (draft==null||rate==null||estimate(rate,draft,Long.MAX_VALUE)<=maximum) return false;
        setting=true; try { OperationCurrencyPanel.setMaximum(amount,maximum); }
        finally { setting=false; } return true;
    }

    private void startReview() {
        if (!active()||!appliesDebt()||sending||pending!=null||!storageReady||!currency.ready()) return;
        // A read already in flight is not interrupted; rerun makes endRead start a fresh one
        // afterwards.
        if (reading){rerun=true;return;}
        String draft=entered();
        if (!all.isChecked()&&(draft==null||maximum==0L)) return;
        // Another operation pending for the actor blocks new quotes until it is confirmed.
        if (api.hasPending(actor)){status.setText("Confirma la operación pendiente antes de hacer otro movimiento.");paint();return;}
        Review snapshot=new Review(revision, all.isChecked(), currency.code(), draft);
        // All mode starts with the probe amount "1" and the probe flag set.
        reading=true; rerun=false; quoteMember(snapshot, snapshot.all?"1":snapshot.raw, snapshot.all);
    }

    // In "all" mode each member is first quoted with a probe amount to read the available balance,
    // then quoted again with that balance.
    private void quoteMember(Review snapshot,String draft,boolean promotional) {
        // The target index equals the number of quotes collected, so the chain quotes targets in
        // order, one request at a time.
        Target target=targets.get(snapshot.quotes.size());
        AlertDialog expected=dialog;
        // All mode sends an empty currency code, since it is limited to "MN".
        String requestCode=snapshot.all?"":snapshot.code;
        api.principalDebtOperationQuote(actor,clubId,target.id,kind,requestCode,draft,
                (result,error)->{
                    // Callbacks for a replaced dialog touch nothing; a stale revision still ends
                    // the read so a queued rerun can fire.
                    if (dialog!=expected) return;
                    if (!active()||snapshot.revision!=revision) { endRead(); return; }
                    if (error!=null) { failRead(error.getMessage()); return; }
                    DebtOperationQuote quote;
                    // Quotes are validated against the request; a malformed one fails the review.
                    try{quote=DebtOperationQuote.read(result,clubId,target.id,kind,requestCode,draft);}
                    catch(IllegalArgumentException ignored){failRead("No se pudo comprobar el desglose. Actualiza para intentarlo de nuevo.");return;}
                    // The probe result stops on a zero or over-limit balance; otherwise the same
                    // target is quoted again for its exact balance. Nothing is appended yet, so
                    // the index is unchanged.
                    if (promotional) {
                        if (quote.summary.available==0L){failRead(target.name+" no tiene fichas disponibles.");return;}
                        if (quote.summary.available>QUOTE_LIMIT){failRead("El saldo de "+target.name+" supera el importe disponible para revisar en una operación.");return;}
                        quoteMember(snapshot,Long.toString(quote.summary.available),false); return;
                    }
                    // The second all-mode quote must cover the whole available balance; a
                    // difference means the balance moved between the two calls.
                    if (snapshot.all&&quote.summary.available!=quote.summary.amount) {
                        failRead("Cambió el saldo de "+target.name+". Actualiza el resumen."); return;
                    }
                    if (!snapshot.all) {
                        if (!currency.matches(quote.fxIntent)) {
                            failRead("Cambió el tipo de cambio. Actualiza el resumen.");
                            if (!refreshedRates) { refreshedRates=true; currency.refresh(); }
                            return;
                        }
                        // The quote's maximum narrows the working limit; e.g. maximum 500, quote
                        // maximum 300 and amount 400 rewrites the amount to 300 and restarts,
                        // abandoning this chain through the revision bump.
                        maximum=Math.min(maximum,quote.summary.maximum);
                        if (quote.summary.amount>maximum){setting=true;OperationCurrencyPanel.setMaximum(amount,maximum);
                            setting=false;reading=rerun=false;resetReview();return;}
                        if(clampDraft()){reading=rerun=false;resetReview();return;}
                        // Later targets must be quoted the same amount and fx intent as the first,
                        // because bodyFor sends a single amount and fx intent for all targets.
                        if (quote.summary.amount>maximum||!snapshot.quotes.isEmpty()&&
                                (quote.summary.amount!=snapshot.quotes.get(0).summary.amount||
                                !DebtFxIntent.same(snapshot.quotes.get(0).fxIntent,quote.fxIntent))) {
                            failRead("Cambió el importe permitido. Actualiza el resumen.");return;}
                    }
                    snapshot.quotes.add(quote);
                    // Continues with the next target, or publishes the review once every target is
                    // quoted.
                    if (snapshot.quotes.size()<targets.size()) quoteMember(snapshot,snapshot.all?"1":snapshot.raw,snapshot.all);
                    else { review=snapshot; renderReview(snapshot); endRead(); }
                });
    }

    /**
     * A requested rerun is posted immediately, with no debounce, after any queued run is removed.
     */
    private void endRead(){reading=false;if(rerun){rerun=false;handler.removeCallbacks(quoteAfterTyping);handler.post(quoteAfterTyping);}paint();}

    private void failRead(String message){review=null;preview.setText("");status.setText(message);endRead();}

    /**
     * Builds one block per target in order; a code other than "MN" adds the chip equivalent of
     * each amount.
     */
    private void renderReview(Review snapshot) {
        SpannableStringBuilder text=new SpannableStringBuilder();
        for (int index=0;index<targets.size();index++) {
            DebtLiquidationPreview summary=snapshot.quotes.get(index).summary;
            if(index>0)text.append("\n\n");
            text.append(DebtPreviewText.quote(targets.get(index).name,summary,dark,currency.rate(),null));
            if (!"MN".equals(snapshot.code))text.append("\nEquivalente · ").append(ChipDisplay.amount(currency.chipsRate(),summary.amount));
        }
        preview.setText(text); status.setText("Vista previa del movimiento");
    }

    private boolean appliesDebt() { return withdrawalDebt!=null&&withdrawalDebt.checked(); }

    private OperationCurrencyPanel.MovementAmount normalAmount() {
        return currency.movementAmount(entered(), maximum);
    }

    private void renderNormal() {
        OperationCurrencyPanel.MovementAmount draft=all.isChecked()?null:normalAmount();
        String noun=collect?"Retiro":"Ingreso";
        preview.setText(all.isChecked()?"Retiro de las fichas disponibles de cada jugador.":
                draft==null?"":noun+" · "+ChipDisplay.amount(currency.rate(),draft.chips));
        status.setText(maximum==0L?"No hay fichas disponibles para este movimiento.":"");
    }

    /**
     * Claims the api's stored intent only for the exchange route and this movement, locking the
     * currency to its fx code or "MN" and restoring the switch and amount under setting.
     * storageReady becomes true only if reading succeeds, and confirm and startReview need it.
     */
    private void restorePending() {
        pending=null; storageReady=false; JSONObject intent=null;
        try {
            intent=api.pendingIntent(actor);
            JSONObject payload=intent==null?null:intent.optJSONObject("payload");
            if (intent!=null&&"/api/union/club-tools/exchange".equals(intent.opt("route"))&&
                    ownMovement(payload)) {
                pending=payload;
                JSONObject request=pending.optJSONObject("fxIntent");
                currency.lockTo(request==null?"MN":request.optString("code"));
                setting=true; all.setChecked(payload.optBoolean("allAvailable"));
                if(request!=null)amount.setText(request.optString("amount").replace('.', ','));
                else if(!all.isChecked()&&boundRate!=null)ChipInput.set(amount,payload.optLong("amount"));
                setting=false; preview.setText(""); if(withdrawalDebt!=null)withdrawalDebt.reset();
                status.setText("Movimiento pendiente. Comprueba el mismo envío.");
            } else {
                currency.unlock();
            }
            storageReady=true;
        } catch (Exception ignored) {
            status.setText("No se pudo comprobar el movimiento anterior. Vuelve a abrir esta pantalla.");
        }
    }

    private boolean ownMovement(JSONObject payload) {
        if (payload==null||!clubId.equals(payload.opt("clubId"))||
                !ClubProfilePolicy.uuid(payload.optString("requestId"))) return false;
        // Without debt access, payloads carrying debt fields are not claimed.
        if(!debtAccess.getAsBoolean()&&(payload.has("debtWithdrawal")||Boolean.TRUE.equals(payload.opt("recordDebt"))))return false;
        String payloadAction=payload.optString("action");
        // A "send-batch" payload also matches a send.
        if (!action.equals(payloadAction)&&(!"send".equals(action)||!"send-batch".equals(payloadAction))) return false;
        if(collect&&!Boolean.TRUE.equals(payload.opt("clubOnly")))return false;
        if(targets.size()==1)return targets.get(0).id.equals(payload.opt("targetUserId"));
        // For several targets, the ids must have the same count and include every target.
        JSONArray ids=payload.optJSONArray("targetUserIds"); if(ids==null||ids.length()!=targets.size())return false;
        Set<String> value=new HashSet<>(); for(int index=0;index<ids.length();index++)value.add(ids.optString(index));
        for(Target target:targets)if(!value.contains(target.id))return false; return true;
    }

    /**
     * Normal mode needs "MN" and a positive maximum for all mode, or a valid amount otherwise.
     * Debt mode needs a current-revision review in the same mode, and for amounts also the same
     * raw draft and a matching fx intent.
     */
    private boolean ready() {
        if(!currency.ready())return false;
        if(!appliesDebt()) return all.isChecked()?"MN".equals(currency.code())&&maximum>0L:normalAmount()!=null;
        if(review==null||review.revision!=revision)return false;
        if(review.all)return all.isChecked()&&"MN".equals(currency.code());
        return !all.isChecked()&&review.raw.equals(entered())&&
                currency.matches(review.quotes.get(0).fxIntent);
    }

    /**
     * Debt mode takes the amount and fx intent from the first quote, which quoteMember keeps equal
     * across targets; normal mode sends applyDebt false.
     */
    private JSONObject bodyFor(Review snapshot) throws JSONException {
        JSONObject body=new JSONObject().put("clubId",clubId).put("action",action).put("denominationVersion",2);
        if(targets.size()==1)body.put("targetUserId",targets.get(0).id);
        else { JSONArray ids=new JSONArray(); for(Target target:targets)ids.put(target.id); body.put("targetUserIds",ids); }
        if(collect)body.put("clubOnly",true);
        if(appliesDebt()) {
            body.put("debtWithdrawal",targets.size()==1?DebtWithdrawalReview.single(snapshot.quotes.get(0).summary):DebtWithdrawalReview.many(snapshot.quotes));
            if(snapshot.all)return body.put("allAvailable",true);
            DebtOperationQuote quote=snapshot.quotes.get(0);
            return body.put("amount",quote.summary.amount).put("fxIntent",quote.fxIntent);
        }
        body.put("applyDebt",false);
        if(all.isChecked())return body.put("allAvailable",true);
        OperationCurrencyPanel.MovementAmount draft=normalAmount();
        return body.put("amount",draft.chips).put("fxIntent",draft.fxIntent);
    }

    private void confirm() {
        if (!active()||!storageReady||sending)return;
        // A pending intent is resent as is; a new movement needs a ready review and no other
        // pending operation.
        boolean retry=pending!=null; if(!retry&&(!ready()||api.hasPending(actor)))return;
        JSONObject body; try{body=retry?pending:bodyFor(review);}catch(JSONException error){status.setText("No se pudo preparar el movimiento.");return;}
        // Locks the currency and blocks cancel while the request is in flight.
        AlertDialog expected=dialog; sending=true; currency.lockTo(currency.code()); expected.setCancelable(false);
        status.setText("Confirmando el movimiento…"); paint();
        NativeApi.Callback completed=(value,error)->{
            if(dialog!=expected)return; sending=false;
            if(!active()){close();return;} expected.setCancelable(true);
            // On success, closes the dialog, notifies the owner and shows the receipt.
            if(error==null){expected.dismiss(); changed.run(); DebtCashReceipt.show(activity,dark,value);}
            else {
                // Rereads storage, since a failed send may have left the request pending; a 409 in
                // debt mode with nothing pending quotes again, and COUNTER_FX_REJECTED refreshes
                // the rates.
                restorePending();
                review=null; status.setText(pending==null?error.getMessage():"Movimiento pendiente. Comprueba el mismo envío.");
                if(appliesDebt() && pending==null&&error.status==409)resetReview();
                if(pending==null&&error.data!=null&&
                        "COUNTER_FX_REJECTED".equals(error.data.optString("code")))currency.refresh();
                paint();
            }
        };
        // If the original request cannot be found for a retry, a status-0 error goes through the
        // same callback so the dialog leaves the sending state.
        if(!retry)api.mutate(actor,"/api/union/club-tools/exchange",body,completed);
        else if(!api.retryCounterOperation(actor,clubId,body.optString("requestId"),completed))
            completed.done(null,new NativeApi.ApiError(0,"No se encontró el movimiento original.",null));
    }

    /**
     * Recomputes every control from the shared state; it is called after each state change rather
     * than updating views piecemeal.
     */
    private void paint() {
        if (dialog==null||submit==null) return;
        boolean canEdit=active()&&!sending&&pending==null;
        if(withdrawalDebt!=null)withdrawalDebt.enabled(canEdit);
        boolean allAvailable=all.isChecked();
        caption.setText((targets.size()==1?"Importe":"Importe por jugador")+" · "+AccountCurrencyState.name(currency.code()));
        caption.setVisibility(allAvailable?View.GONE:View.VISIBLE);
        amount.setContentDescription(caption.getText());
        amount.setVisibility(allAvailable?View.GONE:View.VISIBLE);
        amount.setEnabled(canEdit&&currency.ready());
        all.setEnabled(canEdit&&"MN".equals(currency.code()));
        refresh.setEnabled(active()&&!sending);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!sending);
        submit.setText(sending?"Confirmando…":pending==null?label:"Comprobar el mismo envío");
        // Submission needs an active dialog and readable storage, then either a pending intent to
        // resend or a ready review with no other pending operation.
        submit.setEnabled(active()&&storageReady&&!sending&&(pending!=null||ready()&&
                !api.hasPending(actor)));
    }
}
