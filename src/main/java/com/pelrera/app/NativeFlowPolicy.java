/*
 * Guards the native client's bank flow and hand exports. A bank draft is encoded as versioned
 * URL-safe Base64, captured together with its request id, and on acknowledgement is checked
 * against its BankIntent. It is then replaced in storage by a cleared marker that carries the
 * draft, and a pending journal keyed by request id is kept until that point. HandSelectionGate
 * issues revision-numbered tickets so only the latest export selection for the same actor, room
 * and dialog is accepted. validExport checks the returned ids and payload size.
 */
package com.pelrera.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Base64;

/**
 * Pure, Android-independent invariants for the native client.
 */
public final class NativeFlowPolicy {
  /** Marker stored in place of a bank draft once it has been cleared. */
  public static final String DRAFT_CLEARED="cleared-v2";

  /** Shared lock for read-modify-write access to stored bank drafts. */
  public static final Object BANK_STORAGE_LOCK=new Object();

  private NativeFlowPolicy(){}
  /**
   * Null-safe equality where a null left side is unequal to everything, including null.
   */
  private static boolean same(String left,String right){return left!=null&&left.equals(right);}
  private static String value(String input){return input==null?"":input;}
  private static boolean uuid(String input){
    // Accepts only canonical version-4 UUIDs, in either letter case.
    return input!=null&&input.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
  }

  public static String bankDraftKey(String actorId,String clubId,String kind){
    // One storage slot per actor, club and kind, so each actor holds at most one draft per club
    // operation kind.
    return "bank-draft-v2:"+actorId+":"+clubId+":"+kind;
  }

  public static boolean isClearedBankDraft(String stored){
    // Matches both the bare marker and the marker followed by '.' and a draft encoding, as
    // commitBankDraftAcknowledgement writes it.
    return stored!=null&&(stored.equals(DRAFT_CLEARED)||stored.startsWith(DRAFT_CLEARED+"."));
  }

  /** Returns a protected binding only after a known-safe acknowledgement cleared it. */
  public static BankDraftState consumedBankDraft(String stored){
    if(stored==null||!stored.startsWith(DRAFT_CLEARED+"."))return null;
    // Strips the marker and its dot; decode throws if the remainder is not a valid draft.
    return BankDraftState.decode(stored.substring(DRAFT_CLEARED.length()+1));
  }

  /**
   * A durably stored draft proves intent but not that an ambiguous response is
   * safe to clear. This wrapper binds that proof to the request id.
   */
  public static String captureBankDraft(BankIntent intent,String encodedDraft){
    // decode throws for cleared markers and invalid encodings, so only a live draft can be
    // captured.
    BankDraftState draft=BankDraftState.decode(encodedDraft);
    if(!draft.matches(intent))throw new IllegalArgumentException("The protected draft does not match the original bank operation");
    // The result is "requestId.encoding". Neither a UUID nor URL-safe Base64 contains a dot, so
    // originalBankDraft can split it by prefix.
    return intent.requestId+"."+encodedDraft;
  }

  /** Splits and rebinds a captured draft only to its own original operation. */
  public static BankDraftState originalBankDraft(BankIntent intent,String captured){
    String prefix=intent.requestId+".";
    if(captured==null||!captured.startsWith(prefix))throw new IllegalArgumentException("Bank binding belongs to a different original UUID");
    BankDraftState draft=BankDraftState.decode(captured.substring(prefix.length()));
    if(!draft.matches(intent))throw new IllegalArgumentException("Bank binding differs from original operation");
    return draft;
  }

  public static boolean sameBankDraft(BankDraftState left,BankDraftState right){
    // Compares the full encodings, so version and rate fields also count, not only the fields that
    // matches checks against an intent.
    return left!=null&&right!=null&&left.encode().equals(right.encode());
  }

  public static boolean saveBankDraftIfCurrent(StringStore storage,BankDraftState draft,String expectedPrevious)throws Exception{
    String key=bankDraftKey(draft.actor,draft.clubId,draft.kind);
    String current=storage.get(key);
    String encoded=draft.encode();
    // Writes when storage still holds the expected previous value (null matching null) or already
    // holds this exact encoding. For example, expecting "A" while "B" is stored returns false and
    // leaves "B".
    if(!(current==null?expectedPrevious==null:current.equals(expectedPrevious))&&!encoded.equals(current))return false;
    storage.put(key,encoded);
    return true;
  }

  /** Stores a pending journal without ever replacing a different one. */
  public static void persistOriginalPending(StringStore storage,String requestId,String encodedJournal)throws Exception{
    if(!uuid(requestId)||encodedJournal==null||encodedJournal.isEmpty())throw new IllegalArgumentException("Missing original pending journal");
    // Rewriting an identical journal is allowed, so repeating the call with the same value
    // succeeds.
    String key="pending:"+requestId,current=storage.get(key);
    if(current!=null&&!current.equals(encodedJournal))throw new IllegalArgumentException("A different pending journal must not be replaced");
    storage.put(key,encodedJournal);
  }

  public static String commitBankAcknowledgement(StringStore storage,BankIntent intent,String capturedDraft)throws Exception{
    // Any exception here propagates before the journal is touched, so a binding that fails to
    // match keeps its pending entry; all four returned outcomes lead to the journal being
    // overwritten with null.
    String result=commitBankDraftAcknowledgement(storage,intent,capturedDraft);
    // Drop the pending journal only after the draft decision succeeded.
    storage.put("pending:"+intent.requestId,null);
    return result;
  }

  /** A changed draft must not be overwritten and cannot prove that an ambiguous response was read. */
  static String commitBankDraftAcknowledgement(StringStore storage,BankIntent intent,String capturedDraft)throws Exception{
    // Without a captured binding nothing is cleared, but the caller still drops the journal.
    if(capturedDraft==null||capturedDraft.isEmpty())return"unbound";
    // Throws when the capture belongs to another request id or its draft no longer matches the
    // intent.
    BankDraftState bound=originalBankDraft(intent,capturedDraft);
    String key=bankDraftKey(intent.actor,intent.clubId,intent.kind),current=storage.get(key);
    // Clears when the slot is empty or still holds exactly the bound draft; the marker keeps that
    // encoding so consumedBankDraft can recover it.
    if(current==null||current.equals(bound.encode())){
      storage.put(key,DRAFT_CLEARED+"."+bound.encode());
      return"cleared";
    }
    // A cleared marker counts as done; any other stored value is a draft edited after capture and
    // is left untouched.
    if(isClearedBankDraft(current))return"already-cleared";
    return"preserved";
  }

  /**
   * Key-value storage used by the bank methods, which treat a null get result as no stored value.
   */
  public interface StringStore{String get(String key)throws Exception;void put(String key,String value)throws Exception;}

  /** Opaque ticket for one requested hand export. */
  public static final class HandSelection{
    final long ticket;public final String actor,room,dialog;public final long hand;
    private HandSelection(long ticket,String actor,String room,String dialog,long hand){this.ticket=ticket;this.actor=actor;this.room=room;this.dialog=dialog;this.hand=hand;}
  }

  /** Single-threaded UI gate that serializes and binds asynchronous exports. */
  public static final class HandSelectionGate{
    /**
     * Incremented by begin, invalidate and accept; a ticket is current only while its number
     * equals this value.
     */
    private long revision;
    /**
     * Each begin supersedes earlier tickets. For example, issuing tickets 1 and then 2 makes
     * ticket 1 stale.
     */
    public HandSelection begin(String actor,String room,String dialog,long hand){if(actor==null||room==null||dialog==null||hand<1)throw new IllegalArgumentException("Invalid hand selection");return new HandSelection(++revision,actor,room,dialog,hand);}
    public void invalidate(){++revision;}
    public boolean current(HandSelection candidate,String actor,String room,String dialog){return candidate!=null&&candidate.ticket==revision&&same(candidate.actor,actor)&&same(candidate.room,room)&&same(candidate.dialog,dialog);}
    public boolean accept(HandSelection candidate,String actor,String room,String dialog,String acceptedRoom,long acceptedHand){
      // The export's reported room and hand must also equal those selected.
      if(!current(candidate,actor,room,dialog)||!same(candidate.room,acceptedRoom)||candidate.hand!=acceptedHand)return false;
      // The gate closes as soon as a selection is accepted.
      ++revision;return true;
    }
  }

  public static boolean validExportIdentity(String actor,String entry){return uuid(actor)&&uuid(entry);}
  public static boolean validExport(String actor,String entry,String expectedActor,String expectedEntry,String payload){
    // Both ids must be version-4 UUIDs equal to the expected ones, and the payload must be
    // non-empty and at most 2,097,152 characters.
    return validExportIdentity(actor,entry)&&same(actor,expectedActor)&&same(entry,expectedEntry)&&payload!=null&&!payload.isEmpty()&&payload.length()<=2_097_152;
  }

  /**
   * Durable identity of one exact bank operation. Including the semantic kind
   * prevents one club request UUID from ever binding two different routes.
   */
  public static final class BankIntent{
    public final int moneyVersion;
    public final String actor,route,requestId,clubId,kind,target,note;public final long amount;
    /**
     * Defaults to money version 1.
     */
    public BankIntent(String actor,String route,String requestId,String clubId,long amount,String target,String note){this(actor,route,requestId,clubId,amount,target,note,1);}

    public BankIntent(String actor,String route,String requestId,String clubId,long amount,String target,String note,int moneyVersion){
      // Version 2 raises the amount ceiling from 1,000,000,000 to 5,000,000,000, and only the fund
      // and distribute routes are accepted.
      if((moneyVersion!=1&&moneyVersion!=2)||!uuid(actor)||!uuid(requestId)||!uuid(clubId)||amount<1||amount>(moneyVersion==2?5_000_000_000L:1_000_000_000L)
          ||(!"/api/game/union-bank/fund".equals(route)&&!"/api/game/union-bank/distribute".equals(route)))throw new IllegalArgumentException("Invalid original bank intent");
      this.moneyVersion=moneyVersion;this.actor=actor;this.route=route;this.requestId=requestId;this.clubId=clubId;this.amount=amount;
      // The route suffix decides the kind: "/fund" becomes "grant", and the other allowed route
      // becomes "distribute". A null target or note becomes empty, and the note is trimmed to
      // match the trimmed comparison in BankDraftState.matches.
      kind=route.endsWith("/fund")?"grant":"distribute";this.target=value(target);this.note=value(note).trim();
      // A distribute needs a UUID target, while a grant must have none.
      if((kind.equals("distribute")&&!uuid(this.target))||(kind.equals("grant")&&!this.target.isEmpty()))throw new IllegalArgumentException("Invalid original bank target");
    }
    public String key(){return clubId+":"+kind;}
  }

  public static final class BankDraftState{
    public final int moneyVersion;
    public final String actor,clubId,kind,id,revision,amount,note,target,input,code,numerator,denominator;
    public BankDraftState(String actor,String clubId,String kind,String id,String revision,String amount,String note,String target){this(actor,clubId,kind,id,revision,amount,note,target,"","","","");}
    public BankDraftState(String actor,String clubId,String kind,String id,String revision,String amount,String note,String target,String input,String code,String numerator,String denominator){this(actor,clubId,kind,id,revision,amount,note,target,input,code,numerator,denominator,1);}
    public BankDraftState(String actor,String clubId,String kind,String id,String revision,String amount,String note,String target,String input,String code,String numerator,String denominator,int moneyVersion){
      // Identity fields must be version-4 UUIDs and text fields are length-capped; the amount
      // stays text and is parsed only in matches.
      if((moneyVersion!=1&&moneyVersion!=2)||!uuid(actor)||!uuid(clubId)||!uuid(id)||!uuid(revision)||(!"grant".equals(kind)&&!"distribute".equals(kind))
          ||value(amount).length()>12||value(note).length()>160||value(target).length()>36)throw new IllegalArgumentException("Invalid bank draft identity");
      this.moneyVersion=moneyVersion;this.actor=actor;this.clubId=clubId;this.kind=kind;this.id=id;this.revision=revision;
      this.amount=value(amount);this.note=value(note);this.target=value(target);this.input=value(input);
      this.code=value(code);this.numerator=value(numerator);this.denominator=value(denominator);
      // Rate fields are all-or-nothing. Without a currency code, input, numerator and denominator
      // must be empty; with one, numerator and denominator must be positive integers without
      // leading zeros, and money version 2 accepts a larger set of codes.
      if(this.code.isEmpty()){if(!this.input.isEmpty()||!this.numerator.isEmpty()||!this.denominator.isEmpty())throw new IllegalArgumentException("Unexpected bank draft rate");}
      else if(!this.code.matches(moneyVersion==2?"MN|USD|EUR|RUB|BRL|T":"USD|EUR|RUB")||!this.input.matches("[0-9,.]{0,286}")||!this.numerator.matches("[1-9][0-9]{0,131}")||!this.denominator.matches("[1-9][0-9]{0,131}"))throw new IllegalArgumentException("Invalid bank draft rate");
    }
    public boolean matches(BankIntent intent){
      // Target must match exactly, while the stored note is trimmed before comparison with the
      // already-trimmed intent note.
      if(intent==null||moneyVersion!=intent.moneyVersion||!same(actor,intent.actor)||!same(clubId,intent.clubId)||!same(kind,intent.kind)||!note.trim().equals(intent.note)||!target.equals(intent.target))return false;
      // Surrounding spaces are tolerated, so " 250 " matches 250; non-numeric text makes the draft
      // not match.
      try{return Long.parseLong(amount.trim())==intent.amount;}catch(NumberFormatException error){return false;}
    }
    public String encode(){
      try{
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(bytes);
        // The leading int records the layout: 2 for eight fields without a rate, 3 for twelve
        // fields in money version 1, and 4 for twelve fields in money version 2, which always
        // writes the rate fields.
        out.writeInt(moneyVersion==2?4:code.isEmpty()?2:3);for(String field:new String[]{actor,clubId,kind,id,revision,amount,note,target})out.writeUTF(field);
        if(moneyVersion==2||!code.isEmpty())for(String field:new String[]{input,code,numerator,denominator})out.writeUTF(field);
        // URL-safe Base64 without padding contains no dot, so the encoding can follow a request id
        // or the cleared marker after a dot.
        out.flush();return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
      }catch(Exception error){throw new IllegalArgumentException("Could not encode bank draft",error);}
    }
    public static BankDraftState decode(String encoded){
      // Cleared markers and inputs over 4096 characters are rejected before decoding.
      if(encoded==null||encoded.length()>4096||isClearedBankDraft(encoded))throw new IllegalArgumentException("No original bank draft binding");
      try{
        DataInputStream input=new DataInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(encoded)));
        int version=input.readInt();if(version!=2&&version!=3&&version!=4)throw new IllegalArgumentException("Unsupported bank draft");
        // Layout 2 uses the eight-field constructor, while layouts 3 and 4 read twelve fields as
        // money version 1 or 2; either way the constructor rechecks every invariant.
        BankDraftState decoded=version==2
            ?new BankDraftState(input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF())
            :new BankDraftState(input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),input.readUTF(),version==4?2:1);
        // Leftover bytes make the encoding invalid, and every failure is rethrown as
        // IllegalArgumentException.
        if(input.available()!=0)throw new IllegalArgumentException("Trailing bank draft bytes");return decoded;
      }catch(Exception error){throw new IllegalArgumentException("Invalid bank draft binding",error);}
    }
  }
}
