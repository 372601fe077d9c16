/*
 * Parses a player's club payload into the first affiliation club and the principal club, then
 * answers membership checks and builds Spanish explanations for affiliating a club. read accepts
 * either a wrapper holding activeClub or the club object itself, and returns null when required
 * ids are missing or malformed. Membership checks search the clubs array kept from the payload.
 * copyToCache writes a filtered subset back into a cache object.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayerPrincipalClub {
  /**
   * An empty id means the server sent JSON null. firstStatus is "active", "closed" or empty, and
   * principalSince is JSONObject.NULL or a whole number.
   */
  final String firstId, principalId, firstName, firstCode, firstStatus; final Object principalSince;
  private final JSONObject active;
  private PlayerPrincipalClub(JSONObject active,String firstId,String principalId,Object principalSince,
      String firstName,String firstCode,String firstStatus){
    this.active=active; this.firstId=firstId; this.principalId=principalId; this.principalSince=principalSince;
    this.firstName=firstName; this.firstCode=firstCode; this.firstStatus=firstStatus;}
  static PlayerPrincipalClub read(JSONObject payload){
    if(payload==null)return null; JSONObject active=payload.optJSONObject("activeClub"); if(active==null)active=payload;
    // Both keys must be present even when null; a present but invalid id makes nullableId return
    // null and rejects the payload.
    if(!active.has("firstAffiliationClubId")||!active.has("principalClubId"))return null;
    String firstId=nullableId(active.opt("firstAffiliationClubId")),principalId=nullableId(active.opt("principalClubId"));
    if(firstId==null||principalId==null)return null; Object since=active.opt("principalClubSince");
    // since must be a non-negative whole number: 42 passes, while 1.5 and -1 return null.
    if(since==null)since=JSONObject.NULL; if(since!=JSONObject.NULL&&!whole(since))return null;
    JSONObject first=active.optJSONObject("firstAffiliationClub");String name="",code="",status="";
    // First club data is used only when its id matches firstId, and publicId is kept only for an
    // active club.
    if(first!=null&&firstId.equals(first.optString("id"))&&!firstId.isEmpty()){String value=first.optString("status");
      if("active".equals(value)||"closed".equals(value)){status=value;name=first.optString("name").trim();
        if("active".equals(value))code=publicCode(first.opt("publicId"));}}
    // Being listed in clubs marks the first club active and fills a missing name or code, unless
    // it was reported closed.
    JSONObject membership=member(active,firstId); if(membership!=null&&!"closed".equals(status)){status="active";
      if(name.isEmpty())name=membership.optString("name").trim();if(code.isEmpty())code=publicCode(membership.opt("publicId"));}
    return new PlayerPrincipalClub(active,firstId,principalId,since,name,code,status);
  }
  /**
   * Returns "" for a missing value or JSON null, the value itself for a UUID string, and null
   * otherwise, so read can tell an absent id from an invalid one.
   */
  private static String nullableId(Object value){if(value==null||value==JSONObject.NULL)return "";
    return value instanceof String&&ClubProfilePolicy.uuid((String)value)?(String)value:null;}
  private static boolean whole(Object value){if(!(value instanceof Number))return false;double n=((Number)value).doubleValue();
    // 9007199254740991 is the largest integer a double holds exactly, so larger values could not
    // be compared reliably.
    return Double.isFinite(n)&&n>=0&&n<=9007199254740991d&&Math.floor(n)==n;}
  /**
   * Six digits with no leading zero: "123456" passes, while "012345" and "12345" give "".
   */
  private static String publicCode(Object value){return value instanceof String&&((String)value).matches("[1-9][0-9]{5}")?(String)value:"";}
  private static JSONObject member(JSONObject active,String id){if(id.isEmpty())return null;JSONArray clubs=active.optJSONArray("clubs");
    if(clubs!=null)for(int i=0;i<clubs.length();i++){JSONObject row=clubs.optJSONObject(i); if(row!=null&&id.equals(row.optString("clubId")))return row;}
    return null;}
  /**
   * Both checks also require the club to appear in clubs, so a principal id without a membership
   * makes both return false.
   */
  boolean principal(String id){return !principalId.isEmpty()&&principalId.equals(id)&&member(active,id)!=null;}
  boolean secondary(String id){return !principalId.isEmpty()&&!principalId.equals(id)&&member(active,id)!=null;}
  static String secondaryExplanation(){
    return "Las fichas personales que permanezcan disponibles 8 horas vuelven a tu club principal. No incluye fichas en mesa ni de administración.";}
  boolean canAffiliate(){return !firstId.isEmpty()&&!"closed".equals(firstStatus);}
  /**
   * Changes whenever the first club's id, status or code changes, e.g. "<id>:active:123456".
   */
  String affiliationKey(){return firstId+":"+firstStatus+":"+firstCode;}
  String affiliationExplanation(){
    if(firstId.isEmpty())return "Primero debes tener una afiliación aprobada a un club. Después podrás afiliar tu club propio a ese primer club.";
    String target=firstName.isEmpty()?"tu primer club":firstName;
    if("closed".equals(firstStatus))return "Tu primer club, "+target+", está cerrado. Se conserva el código escrito; no se elegirá otro club automáticamente.";
    return "Tu club debe afiliarse a "+target+(firstCode.isEmpty()?". Introduce su código autorizado.":" · "+firstCode+".")+" Será tu principal cuando se apruebe la afiliación.";
  }
  String creationExplanation(){
    if(firstId.isEmpty())return "Para afiliarlo necesitarás primero una afiliación aprobada. Crear la solicitud aún no cambia tu club principal.";
    if("closed".equals(firstStatus))return "Tu primer club está cerrado. Crear esta solicitud no cambia tu club principal ni el destino de afiliación.";
    return affiliationExplanation();
  }
  String initialAffiliationCode(String current,boolean firstEdited,boolean principalEdited){
    // Prefills the first club's code only while neither field was edited and the input is empty;
    // otherwise it keeps the given text.
    return !firstEdited&&!principalEdited&&current.isEmpty()&&canAffiliate()?firstCode:current;}
  /**
   * With no known code, any code is accepted.
   */
  boolean acceptsCode(String code){return canAffiliate()&&(firstCode.isEmpty()||firstCode.equals(code));}
  boolean matchesPreview(JSONObject payload,JSONObject preview,String code){
    // The preview must be for the typed code. Its parent matches when parentId is firstId, or when
    // the payload's union belongs to the first club and the union's UUID id equals parentId.
    if(preview==null||!acceptsCode(code)||!code.equals(preview.optString("parentPublicId")))return false;
    String parentId=preview.optString("parentId");
    if(firstId.equals(parentId))return true;
    JSONObject union=payload==null?null:payload.optJSONObject("union");
    return union!=null&&firstId.equals(union.optString("clubId"))&&ClubProfilePolicy.uuid(parentId)&&parentId.equals(union.optString("id"));
  }
  static void copyToCache(JSONObject payload,JSONObject affiliations)throws JSONException{
    // Leaves the cache unchanged when read rejects the payload.
    PlayerPrincipalClub loaded=read(payload);if(loaded==null)return;
    // Empty ids go back as JSON null, restoring the shape read expects.
    affiliations.put("firstAffiliationClubId",loaded.firstId.isEmpty()?JSONObject.NULL:loaded.firstId);
    affiliations.put("principalClubId",loaded.principalId.isEmpty()?JSONObject.NULL:loaded.principalId);
    affiliations.put("principalClubSince",loaded.principalSince);
    JSONObject first=loaded.active.optJSONObject("firstAffiliationClub");
    // Uses the same filters as read: only a matching active or closed first club is cached, and
    // publicId is added only for an active club with a valid code.
    if(first!=null&&!loaded.firstId.isEmpty()&&loaded.firstId.equals(first.optString("id"))&&
        ("active".equals(first.optString("status"))||"closed".equals(first.optString("status")))){
      JSONObject cached=new JSONObject().put("id",loaded.firstId).put("name",first.optString("name"))
          .put("status",first.optString("status"));String code=
          "active".equals(first.optString("status"))?publicCode(first.opt("publicId")):"";
      if(!code.isEmpty())cached.put("publicId",code);affiliations.put("firstAffiliationClub",cached);}
  }
}
