/*
 * Builds the "Deuda" checkbox panel for a chip recharge and decides whether the recharge may be
 * sent as a debt for the chosen club and player. Checking the box, a target change or a retry
 * calls refresh(), which chains the Reader lookups (principal, then either the bank node in
 * treasury mode or club access then members) and settles the state in complete(). A generation
 * counter drops callbacks that arrive after the target changed, the box was unchecked or close()
 * ran. A pending intent for the same target locks the box to its earlier choice. The changed
 * callback runs after each user toggle and each finished check so callers can re-read valid().
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RechargeDebtOption {
    /**
     * Lookup source: the three network reads answer through callbacks, while pending() is read
     * synchronously and may throw.
     */
    interface Reader {
        void principal(NativeApi.Callback callback);
        void access(String clubId, NativeApi.Callback callback);
        void members(String clubId, NativeApi.Callback callback);
        JSONObject pending() throws Exception;
    }
    private final Reader reader;
    private final String actor;
    private final boolean treasury;
    private final BooleanSupplier current;
    private final Runnable changed;
    private final LinearLayout panel;
    private final CheckBox choice;
    private final TextView status;
    private final Button retry;
    private String club="";
    private String player="";
    /**
     * The club:player scope captured when the box was checked; valid() fails once it no longer
     * matches scope().
     */
    private String checkedScope="";
    private boolean positive=true;
    private boolean reading;
    /**
     * Set by restorePending() when a pending intent for this target exists or cannot be read; the
     * box then keeps that choice.
     */
    private boolean locked;
    private boolean failed;
    private boolean allowed;
    /**
     * Records a refresh() request that arrived during a read, so complete() runs one more check.
     */
    private boolean dirty;
    /**
     * Guards programmatic setChecked calls so the listener does not treat them as user input.
     */
    private boolean replacing;
    private boolean closed;
    /**
     * Each check captures this value; any increment makes callbacks from older checks return
     * without effect.
     */
    private long generation;
    private String explanation = "Comprobando el permiso para registrar la recarga como deuda…";

    /**
     * Adapts NativeApi into a Reader with every call bound to the owner id.
     */
    RechargeDebtOption(Activity activity,boolean dark,NativeApi api,String owner,boolean treasury,
                       BooleanSupplier current,Runnable changed){this(activity,dark,new Reader(){public void principal(NativeApi.Callback c){api.principalDebtNetwork(owner,c);}public void access(String clubId,NativeApi.Callback c){api.principalDebtAccess(owner,clubId,c);}
                       public void members(String clubId,NativeApi.Callback c){api.principalDebtMembers(owner,clubId,c);}public JSONObject pending() throws Exception{return api.pendingIntent(owner);}},owner,treasury,current,changed);}
    RechargeDebtOption(Activity activity,boolean dark,Reader reader,String owner,boolean treasury,
                       BooleanSupplier current,Runnable changed){this.reader=reader;actor=owner;this.treasury=treasury;this.current=current;this.changed=changed;
        ClubPanel.Palette p=new ClubPanel.Palette(activity,dark);
        panel=new LinearLayout(activity);panel.setOrientation(LinearLayout.VERTICAL);panel.setTag("union.recharge.debtOption");
        choice=RechargeDebtPresentation.choice(activity,p,treasury,"union.recharge.recordDebt");
        panel.addView(choice,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,p.dp(48)));
        status=p.text("",13,p.muted,false);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);panel.addView(status);
        retry=p.button("Reintentar comprobación",null,false,false);retry.setTag("union.recharge.debt.retry");retry.setOnClickListener(v->refresh());panel.addView(retry);
        choice.setOnCheckedChangeListener((button,value)->{if(replacing) return;
            // Reverts the toggle when locked, or when checking while the amount is not positive,
            // the target is incomplete or the option is inactive.
            if(locked || value&&(!positive||!hasTarget()||!active())){replacing=true;button.setChecked(!value);replacing=false;paint();return;}
            // Unchecking discards any running check; checking records the scope that the later
            // check must still match.
            checkedScope=value?scope():"";if(!value)discardCheck();refresh();this.changed.run();});paint();}
    View view(){return panel;}
    private boolean active(){return !closed&&current.getAsBoolean();}
    private String scope(){return club+":"+player;}
    private boolean hasTarget(){return ClubProfilePolicy.uuid(club)&&ClubProfilePolicy.uuid(player);}
    /**
     * Bumping generation invalidates in-flight callbacks; clearing reading lets the next refresh()
     * start at once.
     */
    private void discardCheck(){generation++;failed=false;allowed=false;reading=false;dirty=false;explanation="";}
    /**
     * Only a real change of club or player unchecks the box; the same target just rechecks.
     */
    void target(String clubId,String playerId){if(!club.equals(clubId)||!player.equals(playerId)){discardCheck();club=clubId;player=playerId;replacing=true;choice.setChecked(false);replacing=false;checkedScope="";}refresh();}
    void freeze(){locked=true;paint();}

    void positiveRecharge(boolean value) {
        if (positive == value) return;
        positive = value;
        // A locked choice survives a non-positive amount, and paint() keeps the panel visible for
        // it.
        if (!value && !locked) {
            replacing = true;
            choice.setChecked(false);
            replacing = false;
            checkedScope = "";
            discardCheck();
        }
        paint();
    }

    boolean checked(){return choice.isChecked();}
    /**
     * An unchecked box is always valid; a checked one needs a finished, allowed check for the
     * current scope.
     */
    boolean valid(){return !checked()||(positive&&active()&&allowed&&!reading&&scope().equals(checkedScope));}

    /**
     * restorePending() runs first so a pending intent can lock and set the box before any lookup
     * starts.
     */
    void refresh(){if(!active()) return;restorePending();if(!checked()||locked||!positive||!hasTarget()){paint();return;}
        // Example: job captures generation 3; if target() then raises it to 4, every later
        // callback for job 3 returns early.
        if(reading){dirty=true;return;}reading=true;allowed=false;failed=false;dirty=false;long job=generation;paint();
        reader.principal((response,error)->{if(job!=generation)return;if(error!=null){complete(job,false,"No se pudo comprobar el permiso. "+error.getMessage(),true);return;}if(!RechargeDebtEligibility.principal(response)){complete(job,false,"Solo el administrador principal puede registrar una recarga como deuda.",false);return;}
            if(!ClubProfilePolicy.uuid(club)||!ClubProfilePolicy.uuid(player)){complete(job,false,"Elige el club de destino para comprobar esta deuda.",false);return;}
            if(actor.equals(player)){complete(job,false,"Puedes recargar, pero no registrar una deuda contigo mismo.",false);return;}
            // Treasury mode needs no access or members lookups: the club node is found in the
            // principal response tree and its owner must be the player, with a true deposit bank
            // action.
            if(treasury){JSONObject root=response==null?null:response.optJSONObject("root");JSONObject node=root==null?null:RechargeDebtOption.find(root,club);JSONObject bank=node==null?null:node.optJSONObject("bankActions");
                boolean ok=player.equals(node==null?null:node.opt("ownerId"))&&bank!=null&&Boolean.TRUE.equals(bank.opt("deposit"))&&NetworkBankMovement.canRecordDebt(bank,node.optString("ownerId"),node.optString("ownerUsername"));
                complete(job,ok,ok?"":RechargeDebtEligibility.bankReason(actor,player),false);return;}
            // Only a response for this club with canRecordPlayerDebt true lets the check go on to
            // the members lookup.
            reader.access(club,(access,accessError)->{if(job!=generation)return;if(accessError!=null){complete(job,false,"No se pudo comprobar el club. "+accessError.getMessage(),true);return;}if(access==null||!club.equals(access.opt("clubId"))||!Boolean.TRUE.equals(access.opt("canRecordPlayerDebt"))){complete(job,false,"No hay permiso para registrar deuda de jugadores en este club. Puedes recargar normalmente.",false);return;}
                reader.members(club,(members,membersError)->{if(job!=generation)return;if(membersError!=null){complete(job,false,"No se pudo comprobar el jugador. "+membersError.getMessage(),true);return;}
                    boolean ok=RechargeDebtEligibility.player(access,members,club,player,actor);complete(job,ok,ok?"":"El jugador no puede recibir esta recarga como deuda en el club seleccionado. Puedes recargar normalmente.",false);});});});}

    /**
     * Network errors pass retryAllowed true, which shows the retry button; a pending dirty request
     * starts one fresh check.
     */
    private void complete(long job,boolean ok,String message,boolean retryAllowed){if(job!=generation)return;reading=false;if(!active())return;allowed=ok;explanation=message;failed=retryAllowed;paint();changed.run();if(dirty){dirty=false;refresh();}}
    /**
     * A failed pending read counts as locked, so the box cannot be changed while the earlier send
     * is unknown.
     */
    private void restorePending(){locked=false;try{JSONObject pending=reader.pending();JSONObject payload=pending==null?null:pending.optJSONObject("payload");if(pending==null||!RechargeDebtPolicy.ROUTE.equals(pending.opt("route"))||payload==null||!club.equals(payload.opt("clubId"))||!player.equals(payload.opt("targetUserId"))) return;locked=true;replacing=true;choice.setChecked(RechargeDebtPolicy.requested(payload));replacing=false;checkedScope=checked()?scope():"";}catch(Exception ignored){locked=true;}}
    private void paint(){panel.setVisibility(positive||locked?View.VISIBLE:View.GONE);choice.setEnabled(positive&&active()&&!locked&&hasTarget());
        // Later assignments win: the locked message overrides the reading message, which overrides
        // a stored failure explanation.
        String text=!checked()?"":!scope().equals(checkedScope)?"Cambió el club o el destinatario. Desmarca y vuelve a marcar Deuda para aceptar ese destino.":!allowed?"El permiso o el destinatario cambió. La recarga como deuda no se enviará.":RechargeDebtPresentation.explanation(treasury);if(checked()&&reading)text="Comprobando el permiso para registrar la recarga como deuda…";else if(checked()&&!allowed&&!explanation.isEmpty())text=explanation;if(locked&&checked())text="Se conserva la elección del envío original; reintentar no crea otra recarga.";status.setText(text);status.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE);retry.setVisibility(checked()&&failed&&!reading&&!locked?View.VISIBLE:View.GONE);retry.setEnabled(active()&&!reading&&!locked);}

    /**
     * Depth-first pre-order search matching either "id" or "clubId"; the first match wins and null
     * means not found.
     */
    static JSONObject find(JSONObject node,String id){if(id.equals(node.opt("id"))||id.equals(node.opt("clubId")))return node;JSONArray children=node.optJSONArray("children");if(children==null)return null;for(int i=0;i<children.length();i++){JSONObject child=children.optJSONObject(i),hit=child==null?null:find(child,id);if(hit!=null)return hit;}return null;}
    /**
     * Raising generation also drops callbacks already in flight.
     */
    void close(){closed=true;generation++;}
}
