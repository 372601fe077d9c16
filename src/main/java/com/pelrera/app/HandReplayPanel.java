/*
 * Builds a replay viewer for one archived hand. ReplayFrames.build turns the hand JSON into one
 * room snapshot per step, and describe pairs each snapshot with its logged event to build a column
 * timeline. The constructor then lays out a header, a miniature table, scrollable step columns and
 * playback controls. Every way of moving (step buttons, arrows, slider, timer) changes index and
 * ends in paint, which redraws the table and restyles buttons and columns for that index. Playback
 * reposts a Runnable on a main-looper Handler every 900 ms until the last frame; stop cancels it,
 * and detaching also closes any open details dialog.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HandReplayPanel extends LinearLayout {
    private static final int INK = 0xffe4eade;
    private static final int PANEL = 0xff252b22;
    private static final int GREEN = 0xff1b997e;
    private static final int GOLD = 0xffe3c678;
    /**
     * Receives the whole hand JSON when the viewing player taps the button to show their own
     * folded cards.
     */
    public interface ShowAction { void show(org.json.JSONObject hand); }
    private final Activity activity;
    private final TableView table;
    private final TextView caption;
    private final SeekBar slider;
    private final Button previous;
    private final Button next;
    private final Button play;
    private final TextView counter;
    private final HorizontalScrollView horizontal;
    private final JSONObject hand;
    private final ArrayList<JSONObject> frames;
    private final ReplayColumns.Timeline timeline;
    /**
     * Step buttons are keyed by step index and column panels by column id, so paint can restyle
     * them without walking the view tree.
     */
    private final HashMap<Integer,LinearLayout> stepButtons=new HashMap<>();
    private final HashMap<String,LinearLayout> columnViews=new HashMap<>();
    /**
     * Bound to the main looper so advance runs on the UI thread, where it may touch views.
     */
    private final Handler clock=new Handler(Looper.getMainLooper());
    private AlertDialog detailsDialog;
    /**
     * Returns at once if playing was cleared, so a post that was already queued does nothing. At
     * the last frame it calls stop instead of reposting. With 5 frames starting at 0, ticks at
     * 900, 1800, 2700 and 3600 ms reach index 4, and the tick at 4500 ms stops playback.
     */
    private final Runnable advance=new Runnable(){public void run(){
        if(!playing) return;
        if(index<frames.size()-1){index++;paint();clock.postDelayed(this,900);}else stop();
    }};
    private int index;
    private boolean playing;

    /**
     * playerId is used both to build the frames and to decide whether to offer the Mostrar button;
     * action and close may be null.
     */
    public HandReplayPanel(Activity activity,org.json.JSONObject hand,String playerId,ShowAction action,Runnable close)throws Exception{
        super(activity); this.activity=activity; this.hand=hand;
        frames=ReplayFrames.build(hand,playerId);
        // paint reads frames.get(index) starting at 0, and describe reads states.get(0), so an
        // empty list is rejected here instead of failing later.
        if(frames.isEmpty())throw new IllegalArgumentException("Empty archive");
        timeline=describe(hand,frames);
        setOrientation(VERTICAL); setBackgroundColor(0xff10140f); setPadding(dp(5),0,dp(5),dp(4));
        LinearLayout top=row();
        TextView title=text("Mano "+hand.optLong("handNumber"),15);
        title.setTag("replay.title");
        // getIdentifier returns 0 when no id resource of that name exists; the title then keeps
        // only its tag.
        int titleIdentifier=activity.getResources().getIdentifier("replay_title","id",activity.getPackageName());
        if(titleIdentifier!=0) title.setId(titleIdentifier);
        title.setContentDescription("Mano "+hand.optLong("handNumber")+" · "+SnapshotRules.variant(hand).label);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setTypeface(null,Typeface.BOLD);
        top.addView(title,new LayoutParams(0,dp(44),1));
        top.addView(button("ⓘ",this::details),new LayoutParams(dp(44),dp(44)));
        // The button appears only when action is non-null and the player whose id matches playerId
        // has both folded and canShow; break limits it to one button.
        if(action!=null){JSONArray players=array(hand,"players");for(int i=0;i<players.length();i++){JSONObject p=players.optJSONObject(i);
            if(p!=null&&p.optString("id").equals(playerId)&&p.optBoolean("folded")&&p.optBoolean("canShow")){
                // Playback stops before control passes to the caller, so the timer does not keep
                // repainting behind it.
                Button show=button("Mostrar",()->{stop();action.show(this.hand);});
                show.setContentDescription("Elegir cartas propias retiradas para mostrar");top.addView(show,new LayoutParams(dp(74),dp(44)));break;
            }}}
        top.addView(button("Cerrar",()->{stop();if(close!=null)close.run();}),new LayoutParams(dp(62),dp(44)));
        addView(top);
        // Orientation is read once here. Landscape puts the table and caption in the left 35% and
        // the columns in the right 65%; portrait stacks them using the same weights.
        boolean landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout split=new LinearLayout(activity); split.setOrientation(landscape?HORIZONTAL:VERTICAL); addView(split,new LayoutParams(-1,0,1));
        table=new TableView(activity);table.setTag("replay.scene");
        table.setContentDescription("Mesa miniatura de seis plazas, paso archivado");
        table.setMinimumHeight(0);table.setReduceMotion(true);table.setPreviewOnly(true);
        caption=text("",11);caption.setSingleLine(true);caption.setEllipsize(TextUtils.TruncateAt.END);
        horizontal=new HorizontalScrollView(activity);horizontal.setTag("replay.columns");horizontal.setFillViewport(true);
        horizontal.setHorizontalScrollBarEnabled(true);
        // The stages row wraps its content inside the horizontal scroller, so 120 dp columns can
        // extend past the screen width; fillViewport stretches the row when the columns are
        // narrower than the screen.
        LinearLayout stages=row();horizontal.addView(stages,new FrameLayout.LayoutParams(-2,-1));
        if(landscape){
            LinearLayout left=new LinearLayout(activity);left.setOrientation(VERTICAL);
            left.addView(table,new LayoutParams(-1,0,1));left.addView(caption,new LayoutParams(-1,dp(22)));
            split.addView(left,new LayoutParams(0,-1,.35f));split.addView(horizontal,new LayoutParams(0,-1,.65f));
        }else{split.addView(table,new LayoutParams(-1,0,.35f));split.addView(caption,new LayoutParams(-1,dp(22)));
            split.addView(horizontal,new LayoutParams(-1,0,.65f));}
        for(ReplayColumns.Column column:timeline.columns){
            LinearLayout group=new LinearLayout(activity);group.setOrientation(VERTICAL);group.setPadding(dp(4),0,dp(4),dp(4));
            group.setBackground(panel(PANEL,0xff434c3d));
            TextView label=text(column.label,11);label.setGravity(Gravity.CENTER);label.setTypeface(null,Typeface.BOLD);
            group.addView(label,new LayoutParams(-1,dp(32)));
            ScrollView scroll=new ScrollView(activity);LinearLayout items=new LinearLayout(activity);items.setOrientation(VERTICAL);
            scroll.addView(items);group.addView(scroll,new LayoutParams(-1,0,1));
            stages.addView(group,new LayoutParams(dp(120),-1));columnViews.put(column.id,group);
            // Each column gets only the items whose column id matches, so every step button lands
            // in exactly the column the timeline assigned it.
            for(ReplayColumns.Item item:timeline.items)if(item.column.equals(column.id)){
                ReplayColumns.Step step=item.step;
                LinearLayout stepButton=new LinearLayout(activity);stepButton.setOrientation(VERTICAL);stepButton.setPadding(dp(5),dp(6),dp(5),dp(6));
                stepButton.setMinimumHeight(dp(40));stepButton.setFocusable(true);stepButton.setClickable(true);
                // A tap stops playback first, so the timer cannot move away from the step just
                // chosen.
                stepButton.setOnClickListener(v->{stop();seek(step.index);});
                stepButton.setTag("replay.step."+step.index);
                stepButton.setContentDescription("Paso "+(step.index+1)+": "+step.label);
                // The avatar row is shown only when the step names an actor; it shows up to the
                // first two letters of the name, upper-cased.
                if(!step.actorName.isEmpty()){
                    LinearLayout person=row();TextView initial=text(initials(step.actorName),10);
                    initial.setGravity(Gravity.CENTER);GradientDrawable avatar=panel(0xff365464,0xffa3bac1);
                    avatar.setCornerRadius(dp(24));initial.setBackground(avatar);
                    person.addView(initial,new LayoutParams(dp(24),dp(24)));TextView nick=text(step.actorName,10);
                    nick.setSingleLine(true);nick.setEllipsize(TextUtils.TruncateAt.END);nick.setTypeface(null,Typeface.BOLD);
                    person.addView(nick,new LayoutParams(0,-2,1));stepButton.addView(person);
                }
                // With an actor shown, action strips the redundant "name · " prefix: label "Ana ·
                // sube 200" with actor "Ana" displays "sube 200".
                stepButton.addView(text(step.actorName.isEmpty()?step.label:action(step),10));
                // paid is nonzero only for events of type action that carry an amount (see
                // describe).
                if(step.paid>0){TextView amount=text(format(step.paid),11);amount.setTextColor(GOLD);amount.setGravity(Gravity.END);stepButton.addView(amount);}
                LayoutParams itemParams=new LayoutParams(-1,-2);itemParams.bottomMargin=dp(5);items.addView(stepButton,itemParams);
                stepButtons.put(step.index,stepButton);
            }
        }
        // When the timeline is incomplete, the notice text comes from the first frame, falling
        // back to a default, and the controls row is hidden further down.
        if(!timeline.complete){
            TextView note=text(frames.get(0).optString("replayNotice","Sólo resultado guardado; no se inventan pasos."),12);
            note.setTextColor(GOLD);addView(note);
        }
        LinearLayout controls=row();
        previous=button("‹",()->{stop();seek(index-1);});previous.setTag("replay.previous");previous.setContentDescription("Paso anterior");
        controls.addView(previous,new LayoutParams(dp(44),dp(44)));
        // The slider maximum is frames-1, so progress maps one to one onto index; Math.max guards
        // the lower bound.
        slider=new SeekBar(activity);slider.setTag("replay.slider");slider.setMax(Math.max(0,frames.size()-1));slider.setProgressTintList(ColorStateList.valueOf(GREEN));
        slider.setThumbTintList(ColorStateList.valueOf(GREEN));
        slider.setContentDescription("Paso de la mano registrada");controls.addView(slider,new LayoutParams(0,dp(44),1));
        next=button("›",()->{stop();seek(index+1);});next.setTag("replay.next");next.setContentDescription("Paso siguiente");
        controls.addView(next,new LayoutParams(dp(44),dp(44)));
        play=button("▶",this::togglePlayback);play.setTag("replay.play");play.setContentDescription("Reproducir o pausar repetición");
        controls.addView(play,new LayoutParams(dp(44),dp(44)));
        counter=text("",11);counter.setGravity(Gravity.CENTER);controls.addView(counter,new LayoutParams(dp(48),dp(44)));
        addView(controls);
        // Only user-driven changes seek, because paint's own setProgress call arrives with user
        // false and would otherwise recurse. Starting a drag stops playback.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int value,boolean user){if(user)seek(value);}
            public void onStartTrackingTouch(SeekBar b){stop();}public void onStopTrackingTouch(SeekBar b){}});
        if(!timeline.complete)controls.setVisibility(GONE);
        paint();
    }
    /**
     * When playback starts on the last frame it restarts from 0. paint runs immediately, and the
     * first advance comes 900 ms later.
     */
    private void togglePlayback(){if(playing)stop();else{
        if(index>=frames.size()-1)index=0;playing=true;play.setText("\u2161");paint();clock.postDelayed(advance,900);}}
    public TableView table(){return table;}
    public int selectedStep(){return index;}
    /**
     * The arrow buttons pass index-1 or index+1 unchecked, so the value goes through
     * ReplayColumns.clamp with the frame count before paint reads frames.get(index).
     */
    public void seek(int value){index=ReplayColumns.clamp(value,frames.size());paint();}
    public void stop(){playing=false;clock.removeCallbacks(advance);if(play!=null)play.setText("▶");}
    /**
     * Removing the pending callback keeps the Handler from repainting a panel that is no longer
     * shown.
     */
    @Override protected void onDetachedFromWindow(){stop();if(detailsDialog!=null){detailsDialog.dismiss();detailsDialog=null;}super.onDetachedFromWindow();}
    /**
     * The frame is wrapped as room with the current time as serverNow. If table.snapshot throws,
     * paint returns early, leaving the caption, counter, slider and highlights on the previous
     * step.
     */
    private void paint(){
        org.json.JSONObject ui=frames.get(index);try{table.snapshot(new org.json.JSONObject().put("room",ui)
                .put("serverNow",System.currentTimeMillis()),0);}catch(Exception ignored){return;}
        caption.setText(ui.optString("replayLabel"));counter.setText((index+1)+"/"+frames.size());slider.setProgress(index);
        previous.setEnabled(index>0);next.setEnabled(index<frames.size()-1);
        // cursor may return null; then no column is highlighted and nothing scrolls.
        ReplayColumns.Item active=timeline.cursor(index);
        for(ReplayColumns.Item item:timeline.items){LinearLayout v=stepButtons.get(item.step.index);if(v==null)continue;
            // Steps after the current one are dimmed to 0.55 alpha, and the current step gets a
            // gold border.
            boolean current=item.step.index==index;v.setSelected(current);v.setAlpha(item.step.index>index?.55f:1);
            v.setBackground(panel(current?0xff665728:0xff30362c,current?GOLD:0xff495143));}
        for(String column:columnViews.keySet())
            columnViews.get(column).setBackground(panel(active!=null&&column.equals(active.column)?0xff232f1e:PANEL,0xff434c3d));
        // The scroll is posted so it runs after layout, when getLeft and getRight hold real
        // positions.
        if(active!=null&&columnViews.containsKey(active.column)){LinearLayout current=columnViews.get(active.column);
            // Scroll just enough to bring the active column into view.
            horizontal.post(()->{if(current.getLeft()<horizontal.getScrollX())horizontal.scrollTo(current.getLeft(),0);
                else if(current.getRight()>horizontal.getScrollX()+horizontal.getWidth())horizontal.scrollTo(current.getRight()-horizontal.getWidth(),0);});}
    }
    /**
     * Stops playback and replaces any open dialog. The dialog lists the variant, room, gross pot,
     * the commission when valid, and each player's contribution, payout and net.
     */
    private void details(){
        stop();if(detailsDialog!=null)detailsDialog.dismiss();
        LinearLayout body=new LinearLayout(activity);body.setOrientation(VERTICAL);body.setPadding(dp(12),dp(6),dp(12),dp(12));
        // A JSON null amountExact counts as absent, so only amount is validated; an invalid
        // commission leaves service null and omits it from the text.
        JSONObject fee=hand.optJSONObject("commission");BigDecimal service=fee==null?null
                :commissionAmount(fee.opt("amount"),fee.isNull("amountExact")?null:fee.opt("amountExact"));
        String serviceText=service==null?"":ChipDisplay.format(service);
        body.addView(text(SnapshotRules.variant(hand).label+" · "+hand.optString("roomName")+"\nBote "+format(hand.optLong("grossPot"))+(service==null?"":" · Comisión "+serviceText),13));
        JSONArray players=array(hand,"players");
        // When net is missing it falls back to payout minus contribution: contribution 300 and
        // payout 800 give +500, shown in green.
        for(int i=0;i<players.length();i++){JSONObject p=players.optJSONObject(i);if(p==null)continue;long net=p.optLong("net",p.optLong("payout")-p.optLong("contribution"));
            TextView row=text(p.optString("name")+"\nAportó "+format(p.optLong("contribution"))+" · Recibió "+format(p.optLong("payout"))+" · "+ChipDisplay.signed(net),12);
            row.setTextColor(net<0?0xffff7a82:net>0?GREEN:INK);body.addView(row);}
        ScrollView scroll=new ScrollView(activity);scroll.addView(body);
        detailsDialog=new AlertDialog.Builder(activity).setTitle("Detalles de la mano").setView(scroll).setPositiveButton("Cerrar",null).create();
        AlertDialog opened=detailsDialog;
        // The listener clears the field only if it still holds this dialog, so a late dismiss of
        // an older dialog cannot forget a newer one.
        opened.setOnDismissListener(ignored->{if(detailsDialog==opened)detailsDialog=null;});
        opened.show();
        // Sizing is applied after show. The height is the smaller of 600 dp and 80% of the screen:
        // at density 3 on a 2000 px screen that is min(1800, 1600) = 1600 px.
        if(opened.getWindow()!=null)opened.getWindow().setLayout(-1,Math.min(dp(600),(int)(getResources().getDisplayMetrics().heightPixels*.80f)));
    }
    /** Commission amount truncated to whole units; null when absent or invalid. */
    static Long commissionFloor(Object rawAmount,Object rawExact){
        // longValue drops the fraction, so an exact value of "12.75" gives 12.
        BigDecimal amount=commissionAmount(rawAmount,rawExact); return amount==null?null:amount.longValue();
    }
    /**
     * amount must be a finite Number between 0 and 2^53−1, the largest integer a double holds
     * exactly.
     */
    private static BigDecimal commissionAmount(Object rawAmount,Object rawExact){
        if(!(rawAmount instanceof Number))return null;
        double amount=((Number)rawAmount).doubleValue();
        if(!Double.isFinite(amount)||amount<0||amount>9007199254740991d)return null;
        // Without an exact string the double is used directly, converted through Double.toString,
        // so 12.5 becomes 12.5.
        if(rawExact==null)return BigDecimal.valueOf(amount);
        if(!(rawExact instanceof String))return null;
        String exact=(String)rawExact;
        // The exact string allows 1–16 integer digits and an optional 1–4 decimal digits, with no
        // sign or exponent. It is accepted only if its double equals amount: amount 12.5 with
        // "12.50" yields 12.50, but with "12.6" yields null.
        if(!exact.matches("[0-9]{1,16}(\\.[0-9]{1,4})?"))return null;
        BigDecimal parsed=new BigDecimal(exact);
        return parsed.doubleValue()==amount&&parsed.compareTo(BigDecimal.valueOf(9007199254740991d))<=0
                ?parsed:null;
    }
    /**
     * Events are indexed by id, so with duplicate ids the later one wins. A frame whose
     * replayEventId matches no event gets an empty type, round -1, no actor and paid 0.
     */
    private static ReplayColumns.Timeline describe(org.json.JSONObject summary,ArrayList<org.json.JSONObject> states){
        ArrayList<ReplayColumns.Step> steps=new ArrayList<>();java.util.HashMap<Long,org.json.JSONObject> events=new java.util.HashMap<>();
        JSONArray eventArray=array(summary,"events");
        for(int j=0;j<eventArray.length();j++){org.json.JSONObject e=eventArray.optJSONObject(j);if(e!=null)events.put(e.optLong("id"),e);}
        for(int i=0;i<states.size();i++){
            org.json.JSONObject ui=states.get(i);org.json.JSONObject before=i==0?null:states.get(i-1);
            org.json.JSONObject e=events.get(ui.optLong("replayEventId"));String actorId=e==null?"":e.optString("playerId");
            long paid=e==null||!e.optString("type").equals("action")?0:e.optLong("amount");boolean seen=false;
            String actorName="";
            JSONArray players=array(ui,"players");
            // seen becomes true if any player in the frame has cards; the actor's name comes from
            // the player whose id equals the event's playerId.
            for(int j=0;j<players.length();j++){org.json.JSONObject p=players.optJSONObject(j);if(p!=null){if(array(p,"cards").length()>0)seen=true;
                if(p.optString("id").equals(actorId))actorName=p.optString("name");
            }}
            steps.add(new ReplayColumns.Step(i,array(ui,"board").length(),seen,ui.optString("phase").equals("finished"),
                    ui.optString("phase").equals("draw"),e==null?"":e.optString("type"),e==null?-1:e.optInt("round",-1),
                    ui.optString("replayLabel"),actorId,actorName,paid));
        }
        // The trace counts as complete only if the summary has traceComplete and the first frame
        // does not set replayComplete to false.
        return ReplayColumns.build(SnapshotRules.variant(summary),
                SnapshotRules.version(summary,"gameRulesVersion"),
                summary.optBoolean("traceComplete")&&states.get(0).optBoolean("replayComplete",true),steps);
    }
    private static String action(ReplayColumns.Step step){
        String prefix=step.actorName+" · ";
        return step.label.startsWith(prefix)?step.label.substring(prefix.length()):step.label;
    }
    /**
     * Takes up to the first two characters, so a one-letter name yields one letter and an empty
     * name yields an empty string.
     */
    private static String initials(String name){
        return name.substring(0,Math.min(2,name.length())).toUpperCase(Locale.ROOT);
    }
    private static String format(long amount){return ChipDisplay.format(amount);}
    /**
     * Never returns null: a null object or a missing key gives an empty array, so callers' loops
     * simply do nothing.
     */
    private static org.json.JSONArray array(org.json.JSONObject object,String key){org.json.JSONArray array=object==null?null:object.optJSONArray(key);return array==null?new org.json.JSONArray():array;}
    private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
    private TextView text(String value,int size){TextView view=new TextView(activity);view.setText(value);
        view.setTextColor(INK);view.setTextSize(size);view.setPadding(dp(3),dp(2),dp(3),dp(2));return view;}
    /**
     * Every button shares this style and runs its action on click.
     */
    private Button button(String value,Runnable action){Button button=new RaisedButton(activity);button.setText(value);
        button.setAllCaps(false);button.setTextSize(12);button.setTextColor(INK);button.setMinimumHeight(dp(40));
        button.setMinHeight(dp(40));button.setPadding(dp(5),dp(3),dp(5),dp(3));button.setBackground(panel(PANEL,0xff495143));
        button.setOnClickListener(v->action.run());return button;}
    private LinearLayout row(){LinearLayout row=new LinearLayout(activity);row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);return row;}
    private GradientDrawable panel(int fill,int stroke){GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(fill);drawable.setCornerRadius(dp(6));drawable.setStroke(dp(1),stroke);return drawable;}
}
