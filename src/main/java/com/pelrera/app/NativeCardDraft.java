/*
 * Tracks one actor's card choice for a rules-version-2 hand, either cards to draw or cards to
 * reveal. The constructor calls context() to build a fingerprint string from the room and player
 * snapshots and refuses to start without one. toggle, cancel, keep and prepare then edit the
 * sorted index set until submit. due and submit rebuild the fingerprint from a fresh snapshot and
 * compare it with the stored one. submit returns the request body and freezes the draft, so every
 * later edit is ignored.
 */
package com.pelrera.app;

import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure v2 card-selection reducer with its authorization and edit rules. */
public final class NativeCardDraft {
  /**
   * Fixed at construction: the authorized context fingerprint, a copy of the card list, and the
   * selection cap.
   */
  public final String mode, context; public final JSONArray cards;
  /**
   * The TreeSet keeps indices sorted, so submit lists them lowest first whatever order they were
   * toggled in. The cap is compared against this set's size on every add.
   */
  public final int maximumSelection; private final TreeSet<Integer> selected=new TreeSet<>();
  /**
   * submitted is set only by submit and never cleared, so it permanently blocks toggle, cancel,
   * keep and prepare. prepared marks a selection the caller has confirmed for sending.
   */
  private boolean prepared,submitted;

  /**
   * Construction throws unless the snapshot lets this actor choose in this mode. The cards are
   * copied through a JSON round trip, so later edits to the snapshot cannot change them.
   */
  public NativeCardDraft(JSONObject room,JSONObject me,String actor,String mode) throws Exception {
    // Because context() already checked that the cards array exists with the right length and
    // distinct ids, the copy on the next line cannot fail for those reasons.
    context=context(room,me,actor,mode); if(context==null)throw new IllegalArgumentException("No hay cartas autorizadas para elegir.");
    this.mode=mode; cards=new JSONArray(me.getJSONArray("cards").toString());
    // In draw mode the rules variant sets the cap. In show mode every card may be picked.
    maximumSelection=mode.equals("draw")? SnapshotRules.variant(room).maxDrawCards:cards.length();
  }
  /**
   * Returns a fingerprint of every field that must stay unchanged for a selection to remain valid,
   * or null when the actor may not choose. Draw needs an active seat and either its own turn or a
   * place in the simultaneous pending list. Show needs a finished hand with a result.
   */
  public static String context(JSONObject room,JSONObject me,String actor,String mode){
    // The actor must match both the player's own id and the room's meId. A snapshot without
    // gameRulesVersion counts as version 1 and is refused.
    if(room==null||me==null||actor==null||!actor.equals(me.optString("id"))||!actor.equals(room.optString("meId"))||room.optInt("gameRulesVersion",1)!=2)return null;
    if(!"draw".equals(mode)&&!"show".equals(mode))return null; JSONObject can=room.optJSONObject("can"), draw=room.optJSONObject("draw"); if(can==null)return null;
    // The simultaneous flag decides both which permission draw mode needs and whether the turn
    // player enters the fingerprint.
    boolean simultaneous=draw!=null&&draw.optBoolean("simultaneousSelection");
    if(mode.equals("draw")){if(!room.optString("phase").equals("draw")||me.optBoolean("folded")||me.optBoolean("leaving")||me.optBoolean("sittingOut"))return null;
      // In simultaneous draw, the actor's turn does not matter. Instead the actor must appear in
      // pendingPlayerIds, the room must allow prepareDraw, and the room mode must be "player".
      if(simultaneous){JSONArray pending=draw.optJSONArray("pendingPlayerIds");boolean own=false;if(pending!=null)for(int i=0;i<pending.length();i++)own|=actor.equals(pending.optString(i));if(!can.optBoolean("prepareDraw")||!own||!room.optString("mode").equals("player"))return null;}
      else if(!room.optBoolean("myTurn")||!can.optBoolean("draw"))return null;}
    else if(!room.optString("phase").equals("finished")||room.optJSONObject("result")==null||!can.optBoolean("show"))return null;
    // The hand must hold exactly the variant's private card count, each card with a distinct
    // non-empty id, so each index maps to exactly one id.
    JSONArray cards=me.optJSONArray("cards"); if(cards==null||cards.length()!=SnapshotRules.variant(room).privateCards)return null; JSONArray ids=new JSONArray(); HashSet<String>seen=new HashSet<>();
    // For example, two cards that both carry the id "a" fail at the second seen.add, and a card
    // with no id fails the isEmpty test. Either case returns null.
    for(int i=0;i<cards.length();i++){JSONObject card=cards.optJSONObject(i); if(card==null||card.optString("id").isEmpty()||!seen.add(card.optString("id")))return null; ids.put(card.optString("id"));}
    // During simultaneous selection the turn player is stored as JSON null, so a changing turn
    // player does not alter the fingerprint.
    return new JSONArray().put(mode).put(room.optString("id")).put(room.optLong("handNumber")).put(room.optString("phase")).put(room.optInt("street")).put(draw==null?-1:draw.optInt("round")).put(simultaneous?JSONObject.NULL:room.optString("turnPlayerId")).put(actor).put(me.optInt("seat")).put(ids).toString();
  }
  /**
   * Ignored after submit or for out-of-range indices. Removing a card always works, but adding one
   * is refused at the cap. Any change drops the prepared flag, so a stale preparation is never
   * sent.
   */
  public void toggle(int index){if(submitted||index<0||index>=cards.length())return;if(selected.remove(index)){prepared=false;return;}if(selected.size()<maximumSelection){selected.add(index);prepared=false;}}
  /**
   * count and selected only read the index set and never change the prepared or submitted flags.
   */
  public int count(){return selected.size();} public boolean selected(int index){return selected.contains(index);}
  /**
   * cancel and keep have the same effect: both empty the selection and drop the prepared flag, and
   * both do nothing after submit.
   */
  public void cancel(){if(!submitted){prepared=false;selected.clear();}} public void keep(){if(!submitted){selected.clear();prepared=false;}}
  /**
   * prepare does not look at the selection, so an empty show can be prepared. submit is the step
   * that refuses it.
   */
  public void prepare(){if(!submitted)prepared=true;} public boolean prepared(){return prepared;} public boolean submitted(){return submitted;}
  /**
   * A prepared draft is due only while it is still this actor's turn, before the deadline, and
   * with an unchanged context.
   */
  public boolean due(JSONObject room,JSONObject me,String actor,long now){return prepared&&!submitted&&ownTurn(room,actor)&&room.optLong("turnDeadlineAt")>now&&context.equals(context(room,me,actor,mode));}
  /**
   * All four conditions must hold: the phase is draw, myTurn is set, turnPlayerId equals the
   * actor, and can.draw is true. A null room gives false.
   */
  public static boolean ownTurn(JSONObject room,String actor){return room!=null&&room.optString("phase").equals("draw")&&room.optBoolean("myTurn")&&actor.equals(room.optString("turnPlayerId"))&&room.optJSONObject("can")!=null&&room.optJSONObject("can").optBoolean("draw");}
  /**
   * Takes the same room, player and actor arguments as context(), together with the current time
   * in the same units as turnDeadlineAt. A show skips the turn and deadline checks.
   */
  public JSONObject submit(JSONObject room,JSONObject me,String actor,long now)throws Exception{
    // Revalidates against the fresh snapshot, and a show must reveal at least one card. On any
    // mismatch it throws and leaves the draft unsubmitted.
    if(submitted||!context.equals(context(room,me,actor,mode))||(mode.equals("draw")&&(!ownTurn(room,actor)||room.optLong("turnDeadlineAt")<=now))||(mode.equals("show")&&selected.isEmpty()))throw new IllegalArgumentException("Las cartas o el turno cambiaron.");
    // The TreeSet yields indices in ascending order, and the ids follow that order. Setting
    // submitted makes any second submit throw.
    JSONArray ix=new JSONArray(),ids=new JSONArray();for(int i:selected){ix.put(i);ids.put(cards.getJSONObject(i).getString("id"));}submitted=true;prepared=false;return new JSONObject().put("indices",ix).put("cardIds",ids).put("type",mode).put("roomId",room.getString("id")).put("handNumber",room.getLong("handNumber")).put("version",room.getLong("version"));}
}
