/*
 * Decides whether a client-facing game snapshot JSON is acceptable, and resolves which club a
 * wallet belongs to. valid() checks the top-level fields, every room summary, the current room,
 * its board and each player, then finishes with drawValid and CardPotBreakdown.valid. Shared
 * helpers do the small checks: integer for whole numbers, version for rule-version fields, variant
 * for the GameVariant, face for card shape by deck size and profileValid for rule profiles.
 * version throws on a bad value, and valid catches any exception and returns false, so a throw
 * anywhere in the chain becomes a rejection.
 */
package com.pelrera.app;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SnapshotRules {
  /**
   * Upper bound on the length of the top-level rooms array in valid.
   */
  static final int MAX_ROOM_SUMMARIES = 100;
  private SnapshotRules() {}
  // Whole number no smaller than min and within the exactly representable double range.
  static boolean integer(Object v, long min) { if (!(v instanceof Number)) return false; double d=((Number)v).doubleValue(); return Double.isFinite(d)&&d>=min&&d<=9007199254740991d&&Math.floor(d)==d; }
  /**
   * An absent field counts as version 1, and a present one must be the integer 1 or 2 (2.0 gives
   * 2; 3 or 1.5 throws). Callers rely on the throw, which valid turns into false.
   */
  static int version(JSONObject profile,String name){ if (!profile.has(name)) return 1; Object v=profile.opt(name); if(!integer(v,1)||((Number)v).longValue()>2) throw new IllegalArgumentException("Invalid rules version"); return ((Number)v).intValue(); }
  public static GameVariant variant(JSONObject profile){ return GameVariant.of(profile!=null ? profile.optString("variant",null):null); }
  private static boolean keys(JSONObject o,String...names){ if(o.length()!=names.length)return false; for(String n:names) if(!o.has(n))return false; return true; }
  /**
   * Version-1 rooms never have draw rounds whatever the variant; version 2 takes the variant's
   * count. A bad version throws here too.
   */
  static int drawRounds(JSONObject room){ return version(room,"gameRulesVersion")==1 ? 0 : variant(room).drawRounds; }
  /**
   * Accepts two credential shapes: a "variants" array of objects carrying an id, or a
   * "supportedVariants" array of plain ids. Either one matching the TRES_TRES id is enough, and a
   * null credential or missing arrays give false.
   */
  static boolean supportsTresTres(JSONObject credential){
    if(credential==null) return false;
    JSONArray summaries=credential.optJSONArray("variants");
    if(summaries!=null) for(int i=0;i<summaries.length();i++){
      JSONObject path=summaries.optJSONObject(i);
      if(path!=null&&GameVariant.TRES_TRES.id.equals(path.opt("id"))) return true;
    }
    JSONArray ids=credential.optJSONArray("supportedVariants");
    if(ids!=null) for(int i=0;i<ids.length();i++)
      if(GameVariant.TRES_TRES.id.equals(ids.opt(i))) return true;
    return false;
  }
  /**
   * Because && binds tighter than ||, this reads as absent, or false, or (true and createdAt a
   * positive integer). Any other value, such as the string "true", fails.
   */
  static boolean temporaryValid(JSONObject o) { return !o.has("temporary")||Boolean.FALSE.equals(o.opt("temporary"))||Boolean.TRUE.equals(o.opt("temporary"))&&integer(o.opt("createdAt"),1); }
  /**
   * A present variant must be a non-empty string. Ranking or hand version 2 needs game rules 2 and
   * a variant whose modern ranking is 2. The two union-policy versions are read only so that a bad
   * value throws. TRES_TRES needs rules 2 and a variantSpec, which must have exactly four keys
   * with positive counts the variant accepts. rulesProfile may be absent only at rules 1. It must
   * hold exactly 8 keys (9 with maxDrawCards for TRES_TRES); each of the 8 is required to match,
   * so no extra key can pass.
   */
  static boolean profileValid(JSONObject o) { if(!temporaryValid(o)) return false; if(o.has("variant")&&(!(o.opt("variant") instanceof String)||o.optString("variant").isEmpty())||!GameVariant.known(o.optString("variant",null)))return false; GameVariant selected=variant(o); int rule=version(o,"gameRulesVersion"), ranking=version(o,"rankingRulesVersion"), hand=version(o,"handRankingRulesVersion"); if((ranking==2||hand==2)&&(rule!=2||selected.modernRankingVersion()!=2)) return false; version(o,"unionPolicyVersion"); version(o,"handUnionPolicyVersion"); if(selected==GameVariant.TRES_TRES&&(rule!=2||!o.has("variantSpec"))) return false; JSONObject spec=o.optJSONObject("variantSpec"); if(o.has("variantSpec")&&(spec==null||!keys(spec,"label","privateCards","communityCards","bettingRounds")||!integer(spec.opt("privateCards"),1)||!integer(spec.opt("communityCards"),1)||!integer(spec.opt("bettingRounds"),1)||!selected.matchesWireSpec(spec.optString("label"),spec.optLong("privateCards"),spec.optLong("communityCards"),spec.optLong("bettingRounds")))) return false; JSONObject p=o.optJSONObject("rulesProfile"); if(p==null) return !o.has("rulesProfile")&&rule==1; boolean tres=selected==GameVariant.TRES_TRES; if(p.length()!=(tres?9:8))return false; if(tres&&(!integer(p.opt("maxDrawCards"),1)||p.optInt("maxDrawCards")!=selected.maxDrawCards))return false; if(!tres&&p.has("maxDrawCards"))return false; return integer(p.opt("gameRulesVersion"),1)&&p.optInt("gameRulesVersion")==rule&&integer(p.opt("deckSize"),1)&&p.optInt("deckSize")==selected.deckSize(rule)&&integer(p.opt("drawRounds"),0)&&p.optInt("drawRounds")==drawRounds(o)&&p.optString("id").equals(rule==1?"legacy-v1":selected.rulesProfileId)&&p.optString("discardPolicy").equals(rule==1?"no-recycling":selected.discardPolicy)&&integer(p.opt("drawCost"),0)&&p.optLong("drawCost")==0&&"keep".equals(p.opt("drawTimeout"))&&Boolean.TRUE.equals(p.opt("aceHigh")); }
  /**
   * The rank set depends on deck size: a 40-card deck allows 2, otherwise 2 is rejected. The id
   * must equal rank plus suit, e.g. rank "7", suit "H", id "7H".
   */
  static boolean face(JSONObject c,JSONObject room){ if(c==null)return false; String r=c.optString("rank"),s=c.optString("suit"); return r.matches(variant(room).deckSize(version(room,"gameRulesVersion"))==40?"A|2|3|4|5|6|7|J|Q|K":"A|3|4|5|6|7|J|Q|K")&&s.matches("S|H|D|C")&&(r+s).equals(c.opt("id")); }
  /**
   * Compares only ids; anything that is not a JSONObject, including a null slot, never matches.
   */
  static boolean sameCard(Object a,Object b){ return a instanceof JSONObject&&b instanceof JSONObject&&((JSONObject)a).optString("id").equals(((JSONObject)b).optString("id")); }
  private static boolean bool(JSONObject o,String name){ return !o.has(name)||o.opt(name) instanceof Boolean; }
  private static boolean optionalTime(JSONObject o,String name){ return !o.has(name)||o.isNull(name)||integer(o.opt(name),1); }
  /**
   * An explicit walletClubId always wins, even when it is invalid: a bad value yields "" rather
   * than falling back. The unionAccess fallback is used only when backgroundSafe is false and
   * access is bound with canPlay true.
   */
  static String walletClubId(JSONObject snapshot,boolean backgroundSafe){
    if(snapshot==null)return "";
    if(snapshot.has("walletClubId")){
      Object id=snapshot.opt("walletClubId");
      return id instanceof String&&ClubProfilePolicy.uuid((String)id)?(String)id:"";
    }
    JSONObject access=snapshot.optJSONObject("unionAccess");
    if(backgroundSafe||access==null||!"bound".equals(access.opt("status"))
        ||!Boolean.TRUE.equals(access.opt("canPlay"))) return "";
    Object id=access.opt("clubId");
    return id instanceof String&&ClubProfilePolicy.uuid((String)id)?(String)id:"";
  }
  /**
   * Besides matching the resolved wallet club, the unionAccess block must also be bound, playable
   * and name the same club, even when walletClubId was given explicitly.
   */
  static boolean walletMatchesClub(JSONObject snapshot,boolean backgroundSafe,String clubId){
    if(!ClubProfilePolicy.uuid(clubId)||!clubId.equals(walletClubId(snapshot,backgroundSafe)))return false;
    JSONObject access=snapshot.optJSONObject("unionAccess");
    return access!=null&&"bound".equals(access.opt("status"))&&Boolean.TRUE.equals(access.opt("canPlay"))
        &&clubId.equals(access.opt("clubId"));
  }
  /**
   * With size 3, [2,0] passes, while [1,1] (repeat), [3] (out of range) and a null array fail. At
   * most size entries, each a non-negative integer below size.
   */
  private static boolean indices(JSONArray a,int size){ if(a==null||a.length()>size)return false; java.util.HashSet<Integer> seen=new java.util.HashSet<>(); for(int i=0;i<a.length();i++) if(!integer(a.opt(i),0)||a.optInt(i)>=size||!seen.add(a.optInt(i)))return false; return true; }
  // Replays the draw changes from the initial cards and requires the result to equal the current hand.
  private static boolean privateTrace(JSONObject player,JSONObject room){
    // With neither trace field there is nothing to replay; having only one fails the null checks
    // below. cards is non-null because valid checks it before calling.
    if(!player.has("initialCards")&&!player.has("drawChanges")) return true;
    JSONArray initial=player.optJSONArray("initialCards"), changes=player.optJSONArray("drawChanges"),
      cards=player.optJSONArray("cards"); int size=cards.length();
    // Each change is one draw, so there can be no more changes than the room has draw rounds.
    if(initial==null||initial.length()!=size||changes==null||changes.length()>drawRounds(room)) return false;
    JSONObject[] current=new JSONObject[size]; java.util.HashSet<String> ids=new java.util.HashSet<>();
    for(int i=0;i<size;i++){
      current[i]=initial.optJSONObject(i); if(!face(current[i],room)||!ids.add(current[i].optString("id")))return false;
    }
    int max=variant(room).maxDrawCards, lastRound=-1; long lastEvent=0;
    for(int i=0;i<changes.length();i++){
      // eventId must strictly increase from 1 and round must strictly increase below drawRounds.
      // With 2 rounds, rounds 0 then 1 pass, but 1 then 0 fail.
      JSONObject c=changes.optJSONObject(i); if(c==null||!integer(c.opt("eventId"),1)||c.optLong("eventId")<=lastEvent||!integer(c.opt("round"),0)||c.optInt("round")<=lastRound||c.optInt("round")>=drawRounds(room)) return false;
      JSONArray slots=c.optJSONArray("indices"),replacement=c.optJSONArray("cards");
      if(!indices(slots,size)||slots.length()>max||replacement==null||replacement.length()!=slots.length()) return false;
      // board holds the hand before this change, discarded cards included, so a replacement may
      // not bring back a card being thrown away; added stops repeats within one change.
      java.util.HashSet<String> board=new java.util.HashSet<>(), added=new java.util.HashSet<>();
      for(int b=0;b<size;b++) board.add(current[b].optString("id"));
      for(int j=0;j<slots.length();j++){
        JSONObject card=replacement.optJSONObject(j); if(!face(card,room)||board.contains(card.optString("id"))||!added.add(card.optString("id"))) return false;
      }
      // Slots are overwritten only after every replacement passed, so a rejected change never
      // alters current.
      for(int j=0;j<slots.length();j++) current[slots.optInt(j)]=replacement.optJSONObject(j);
      lastEvent=c.optLong("eventId"); lastRound=c.optInt("round");
    }
    // The replayed hand must match the shown cards slot by slot; a null slot in cards fails.
    for(int i=0;i<size;i++) if(!sameCard(current[i],cards.opt(i))) return false;
    return true;
  }
  // Rejects server-only keys anywhere in the snapshot, and nesting deeper than 24 levels.
  private static boolean noPrivateState(Object value,int depth){ if(depth>24) return false; if(value instanceof JSONObject){ JSONObject o=(JSONObject)value; Iterator<String> keys=o.keys(); while(keys.hasNext()){ String k=keys.next(); if(k.matches("deck|discards|rankings|password|passwordHash|salt|token|sessions|durableRequests|chipLedger|commissionLedger|handEvents|finishedRecord|legacyFinishedPresentation|handUnionBindings|seatUnionBinding|nextUnionBinding|codeHash")||!noPrivateState(o.opt(k),depth+1))return false; } } else if(value instanceof JSONArray){ JSONArray a=(JSONArray)value; for(int i=0;i<a.length();i++) if(!noPrivateState(a.opt(i),depth+1))return false; } return true; }
  private static boolean drawValid(JSONObject room,java.util.HashSet<String> ids){
    // Outside the draw phase the draw object must be absent or JSON null.
    if(!"draw".equals(room.optString("phase"))) return !room.has("draw")||room.isNull("draw");
    if(version(room,"gameRulesVersion")!=2) return false; JSONObject draw=room.optJSONObject("draw");
    // street is tied to the draw round: round 0 requires street 1.
    if(draw==null||!integer(draw.opt("round"),0)||draw.optInt("round")>=drawRounds(room)||!integer(draw.opt("maxCards"),1)||draw.optInt("maxCards")!=variant(room).maxDrawCards||room.optInt("street")!=draw.optInt("round")+1) return false;
    JSONArray pending=draw.optJSONArray("pendingPlayerIds"), completed=draw.optJSONArray("completedPlayerIds");
    // At least one player must still be pending, and the two lists together cover at most six
    // seats.
    if(pending==null||pending.length()==0||completed==null||pending.length()+completed.length()>6) return false;
    java.util.HashSet<String> actors=new java.util.HashSet<>(), pendingIds=new java.util.HashSet<>();
    // Each entry must be a string naming a player in this room. The shared actors set stops an id
    // appearing twice or in both lists.
    for(JSONArray list:new JSONArray[]{pending,completed}) for(int i=0;i<list.length();i++) if(!(list.opt(i) instanceof String)||!ids.contains(list.optString(i))||!actors.add(list.optString(i)))return false; else if(list==pending) pendingIds.add(list.optString(i));
    if(!pending.optString(0).equals(room.optString("turnPlayerId"))) return false;
    // Pending players must still be active and hold the full private hand they will draw from.
    JSONArray players=room.optJSONArray("players"); for(int i=0;i<players.length();i++){ JSONObject p=players.optJSONObject(i); if(pendingIds.contains(p.optString("id"))&&(p.optBoolean("folded")||p.optBoolean("leaving")||p.optBoolean("sittingOut")||p.optJSONArray("cards").length()!=variant(room).privateCards))return false; }
    // During a draw every betting action must be explicitly false, not merely absent.
    JSONObject can=room.optJSONObject("can"); for(String action:new String[]{"check","call","raise","fold"}) if(!Boolean.FALSE.equals(can.opt(action)))return false;
    // can.draw must be a Boolean equal to whether this viewer is a player, it is their turn, and
    // they are the turn player.
    return can.opt("draw") instanceof Boolean&&can.optBoolean("draw")==("player".equals(room.optString("mode"))&&room.optBoolean("myTurn")&&room.optString("meId").equals(room.optString("turnPlayerId")));
  }
  /**
   * Any exception during the checks, including a bad rules version, makes the snapshot invalid.
   */
  public static boolean valid(JSONObject s){ try{
    // The room key must exist even when its value is null, and the private-key scan covers the
    // whole snapshot before anything else is read.
    if(s==null||!s.has("room")||s.optJSONArray("rooms")==null||!integer(s.opt("walletBalance"),0)||!noPrivateState(s,0))return false;
    // Each summary needs a valid profile, a non-empty id and a player count from 0 to 6.
    JSONArray rooms=s.optJSONArray("rooms"); if(rooms.length()>MAX_ROOM_SUMMARIES)return false; for(int i=0;i<rooms.length();i++){ JSONObject r=rooms.optJSONObject(i); if(r==null||!profileValid(r)||r.optString("id").isEmpty()||!integer(r.opt("count"),0)||r.optLong("count")>6)return false; }
    // A missing room object is accepted only when the key holds JSON null, not some other
    // non-object value.
    JSONObject room=s.optJSONObject("room"); if(room==null)return s.isNull("room"); if(!profileValid(room)||room.optString("id").isEmpty()||!integer(room.opt("version"),1)||!integer(room.opt("handNumber"),0)||!room.optString("phase").matches("waiting|betting|draw|finished")||room.optJSONObject("can")==null||room.optJSONArray("board")==null||room.optJSONArray("players")==null||!integer(room.opt("pot"),0)||!integer(room.opt("currentBet"),0)||!integer(room.opt("toCall"),0))return false;
    // resultExpiresAt may be non-null only in the finished phase.
    if(room.has("mode")&&!room.optString("mode").matches("player|spectator")||!bool(room,"myTurn")||!optionalTime(room,"resultExpiresAt")||!"finished".equals(room.optString("phase"))&&room.has("resultExpiresAt")&&!room.isNull("resultExpiresAt")) return false;
    if(room.has("eligiblePlayerCount")&&(!integer(room.opt("eligiblePlayerCount"),0)||room.optLong("eligiblePlayerCount")>6)) return false;
    if(room.has("waitingReason")&&!room.isNull("waitingReason")&&!room.optString("waitingReason").matches("need-funded-players|next-hand-delay")) return false;
    GameVariant selected=variant(room); int rule=version(room,"gameRulesVersion"); JSONArray board=room.optJSONArray("board"),players=room.optJSONArray("players");
    // Under rules 2 the board size is fixed by phase. Waiting shows none, draw shows all, and
    // betting shows the initial community cards on street 0 and all of them later. The finished
    // phase is only capped.
    if(board.length()>selected.communityCards||players.length()>6)return false; if(rule==2){ if(!integer(room.opt("street"),0)||room.optInt("street")>=selected.bettingRounds)return false; String phase=room.optString("phase"); if(phase.equals("waiting")&&board.length()!=0||phase.equals("draw")&&board.length()!=selected.communityCards||phase.equals("betting")&&board.length()!=(room.optInt("street")==0?selected.initialCommunityCards:selected.communityCards))return false; }
    // cards spans the board and every hand, so a card id seen twice anywhere at the table is
    // rejected.
    java.util.HashSet<String> cards=new java.util.HashSet<>(), playerIds=new java.util.HashSet<>(); java.util.HashSet<Integer> seats=new java.util.HashSet<>();
    for(int i=0;i<board.length();i++){ JSONObject c=board.optJSONObject(i); if(!face(c,room)||!cards.add(c.optString("id")))return false; }
    // Seats run 0 to 5 and, like player ids, must be unique.
    for(int i=0;i<players.length();i++){ JSONObject p=players.optJSONObject(i); if(p==null||p.optString("id").isEmpty()||!playerIds.add(p.optString("id"))||!integer(p.opt("seat"),0)||p.optInt("seat")>5||!seats.add(p.optInt("seat"))||!integer(p.opt("chips"),0)||!integer(p.opt("bet"),0)) return false;
      // autoStandAt and autoStandReason must come together, with a reason of turn-timeout or
      // empty-stack. Under rules 2 a hand is either empty or exactly the variant's private card
      // count.
      if(p.has("totalBet")&&!integer(p.opt("totalBet"),0))return false; if(p.optJSONArray("cards")==null)return false; for(String f:new String[]{"folded","allIn","leaving","sittingOut","paused"})if(!bool(p,f))return false; if(!optionalTime(p,"autoStandAt")||p.has("autoStandAt")&&!p.isNull("autoStandAt")&&!p.optString("autoStandReason").matches("turn-timeout|empty-stack")||p.has("autoStandReason")&&!p.isNull("autoStandReason")&&(p.isNull("autoStandAt")||!p.optString("autoStandReason").matches("turn-timeout|empty-stack"))) return false; JSONArray hand=p.optJSONArray("cards"); if(hand.length()>selected.privateCards||rule==2&&hand.length()!=0&&hand.length()!=selected.privateCards)return false;
      // Null slots are skipped, so they are neither shape-checked nor counted as duplicates.
      for(int j=0;j<hand.length();j++){ if(hand.isNull(j))continue; JSONObject c=hand.optJSONObject(j); if(!face(c,room)||!cards.add(c.optString("id")))return false; }
      // Shown indices must point into the hand and may be non-empty only once the hand is
      // finished.
      if(p.has("shownIndices")&&(!indices(p.optJSONArray("shownIndices"),hand.length())||!room.optString("phase").equals("finished")&&p.optJSONArray("shownIndices").length()>0))return false;
      // Draw trace fields may appear only on the viewer's own player (meId) and must replay
      // correctly.
      if((p.has("initialCards")||p.has("drawChanges"))&&(!p.optString("id").equals(room.optString("meId"))||!privateTrace(p,room)))return false;
    }
    return drawValid(room,playerIds)&&CardPotBreakdown.valid(room);
  }catch(Exception ex){ return false; }}}
