/*
 * Turns server notification pages into a checked, newest-first list and merges them into local
 * state. checkedPage validates a whole JSON page into a Page, merge folds that Page into rows, the
 * gap list and the main cursor, and acknowledge marks loaded rows read from a server reply.
 * unreadLoaded builds the id list that acknowledge expects back. Callers read readRevision when
 * they request a page and pass it to merge, so counts from a page requested before a later
 * acknowledge are ignored.
 */
package com.pelrera.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged notification list kept newest first. gaps holds cursors for ranges between a newer page
 * and rows already loaded, and these are served before the main cursor. acknowledged keeps local
 * read times so later pages can't make those rows unread again.
 */
public final class NotificationState {
    /**
     * After every merge this is sorted by createdAt, newest first, and capped at 5000 rows.
     */
    private final java.util.ArrayList<Item> rows = new java.util.ArrayList<>();
    /**
     * Index 0 is what nextCursor returns while any gap remains, and merge edits only that front
     * entry.
     */
    private final java.util.ArrayList<String> gaps = new java.util.ArrayList<>();
    /**
     * Maps ids to the readAt given to acknowledge. No shown code removes entries, so a read time
     * still applies after its row is trimmed or replaced by a later page.
     */
    private final java.util.HashMap<String, Long> acknowledged = new java.util.HashMap<>();
    /**
     * cursor and more track the main older-page position. unread and badge are the last accepted
     * server counts. readRevision goes up once per successful acknowledge.
     */
    private String cursor; private boolean more; private int unread; private int badge; private long readRevision;

    /**
     * Accepts only non-negative whole numbers up to 2^53 - 1, the range a double holds exactly.
     * Fractions, NaN and infinities fail.
     */
    private static boolean integer(Object value) {
        if(!(value instanceof Number)) return false;
        double number = ((Number)value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number <= 9_007_199_254_740_991d && number == Math.floor(number);
    }

    /**
     * The badge falls back to the unread count when it is missing, fractional, below unread or
     * above Integer.MAX_VALUE. For example, unread 3 with badge 2 yields 3.
     */
    static int badgeCount(JSONObject payload) {
        // optInt gives 0 for a missing key, and Math.max turns a negative count into 0.
        int unread = Math.max(0, payload.optInt("unreadNotifications"));
        if(!integer(payload.opt("notificationBadgeCount"))) return unread;
        // The integer check has passed, so optLong reads a whole number with no rounding.
        long count = payload.optLong("notificationBadgeCount");
        return count >= unread && count <= Integer.MAX_VALUE ? (int)count : unread;
    }

    /**
     * Non-strings, and strings over maxLength measured before trimming, become empty rather than
     * failing the row.
     */
    private static String optionalText(JSONObject source, String key, int maxLength) {
        Object value = source.opt(key);
        if(!(value instanceof String) || ((String)value).length() > maxLength) return "";
        return ((String)value).trim();
    }

    /**
     * Returns {available, requested, remaining} or three nulls. When available < requested,
     * remaining must be JSON null and stays null. Otherwise it must equal the difference, so 500
     * and 200 need 300. Any inconsistency drops the whole quote.
     */
    private static Long[] transferQuote(JSONObject row) {
        JSONObject quote = row.optJSONObject("transferQuote");
        if(quote == null) return new Long[3];
        if(!integer(quote.opt("available")) || !integer(quote.opt("requested"))) return new Long[3];
        long available = quote.optLong("available"); long requested = quote.optLong("requested");
        // A zero request drops the quote. A missing remaining key drops it too, even in the
        // shortfall case, where the key must be present and hold JSON null.
        if(requested < 1 || !quote.has("remaining")) return new Long[3];
        if(available < requested) return quote.isNull("remaining") ? new Long[]{available,requested,null} : new Long[3];
        if(!integer(quote.opt("remaining"))) return new Long[3];
        long remaining = quote.optLong("remaining"); long expected = available - requested;
        return remaining == expected ? new Long[]{available,requested,expected} : new Long[3];
    }

    /**
     * Validates the whole page and throws IllegalArgumentException on the first bad field, so a
     * partial page is never returned. nextBefore must be present even when it is null.
     */
    public static Page checkedPage(JSONObject body) {
        // hasMore must be a real JSON boolean, not a string. The unread count must fit an int,
        // because it is later read with optInt.
        if(body == null || !(body.opt("hasMore") instanceof Boolean) || !integer(body.opt("unreadNotifications")) ||
                body.optLong("unreadNotifications") > Integer.MAX_VALUE || !body.has("nextBefore"))
            throw new IllegalArgumentException("Invalid notification page");
        JSONArray source = body.optJSONArray("notifications");
        // An empty array is accepted, but more than 100 rows rejects the whole page.
        if(source == null || source.length() > 100) throw new IllegalArgumentException("Invalid notification list");
        java.util.ArrayList<Item> loaded = new java.util.ArrayList<>(); java.util.HashSet<String> ids = new java.util.HashSet<>();
        for(int i=0;i<source.length();i++) {
            JSONObject row = source.optJSONObject(i);
            // Ids must be UUIDs and unique within the page. message must be non-blank and at most
            // 600 chars. readAt must be present, and either null or an integer.
            if(row==null || !ClubProfilePolicy.uuid(row.optString("id")) || !(row.opt("message") instanceof String) ||
                    row.optString("message").trim().isEmpty() || row.optString("message").length()>600 || !integer(row.opt("createdAt")) ||
                    !row.has("readAt") || !(row.isNull("readAt") || integer(row.opt("readAt"))) || !ids.add(row.optString("id")))
                throw new IllegalArgumentException("Invalid notification");
            Long[] quote = transferQuote(row);
            // createdAt and readAt are read with optLong only after their integer checks.
            // canOpenRequest counts only when it is the literal boolean true. creditedAmount is
            // kept only when it is a positive whole number, and otherwise stays null.
            // amountDenominationVersion falls back to 0.
            loaded.add(new Item(row.optString("id"),row.optString("message"),optionalText(row,"title",100),optionalText(row,"kind",40),row.optLong("createdAt"),
                    row.isNull("readAt")?null:row.optLong("readAt"),optionalText(row,"clubId",36),optionalText(row,"clubName",100),optionalText(row,"exchangeId",36),
                    Boolean.TRUE.equals(row.opt("canOpenRequest")),quote[0],quote[1],quote[2],
                    integer(row.opt("creditedAmount")) && row.optLong("creditedAmount")>0?row.optLong("creditedAmount"):null,
                    row.optInt("amountDenominationVersion",0)));
        }
        // A JSON null nextBefore becomes a Java null cursor.
        boolean more = body.optBoolean("hasMore"); String cursor = body.isNull("nextBefore")?null:body.optString("nextBefore");
        // With hasMore, the cursor must be the last row's id, so an empty page can't claim more.
        // Without it, the cursor must be null.
        if(more && (loaded.isEmpty() || !loaded.get(loaded.size()-1).id.equals(cursor)) || !more && cursor!=null) throw new IllegalArgumentException("Invalid cursor");
        return new Page(loaded,more,cursor,body.optInt("unreadNotifications"),badgeCount(body));
    }

    /**
     * Immutable. A read time is added only through seen, which returns a new Item.
     */
    public static final class Item{
        /**
         * Optional text fields hold an empty string, never null, when absent or invalid. A null
         * readAt means unread.
         */
        public final String id,message,title,kind,clubId,clubName,exchangeId; public final long createdAt; public final Long readAt;
        /**
         * available and requested are either both set or both null. remaining is null whenever
         * they are, and also in the shortfall case.
         */
        public final Long available,requested,remaining,creditedAmount; public final int amountDenominationVersion;
        private final boolean opensRequest;
        private Item(String i,String m,String t,String k,long c,Long r,String club,String clubName,String exchange,boolean opens,Long available,Long requested,Long remaining,Long credited,int denomination){id=i;message=m;title=t;kind=k;createdAt=c;readAt=r;clubId=club;this.clubName=clubName;this.exchangeId=exchange;opensRequest=opens;this.available=available;this.requested=requested;this.remaining=remaining;creditedAmount=credited;amountDenominationVersion=denomination;}
        /**
         * Also requires kind club-chip-request, a club name, and UUID club and exchange ids, so
         * the flag alone is not enough.
         */
        public boolean canOpenRequest(){return opensRequest&&"club-chip-request".equals(kind)&&!clubName.isEmpty()&&ClubProfilePolicy.uuid(clubId)&&ClubProfilePolicy.uuid(exchangeId);}
        /**
         * Returns a copy, and an existing readAt wins over value.
         */
        private Item seen(long value){return new Item(id,message,title,kind,createdAt,readAt==null?value:readAt,clubId,clubName,exchangeId,opensRequest,available,requested,remaining,creditedAmount,amountDenominationVersion);}
    }
    /**
     * The constructor is private, so every Page comes out of checkedPage already validated.
     */
    public static final class Page{final java.util.ArrayList<Item> items;final boolean more;final String cursor;final int unread;final int badge;private Page(java.util.ArrayList<Item> i,boolean m,String c,int u,int b){items=i;more=m;cursor=c;unread=u;badge=b;}}
    /**
     * A pending gap is fetched before the main cursor and keeps hasMore true.
     */
    public int unread(){return unread;} public int badge(){return badge;} public String nextCursor(){return gaps.isEmpty()?cursor:gaps.get(0);} public boolean nextIsGap(){return !gaps.isEmpty();} public boolean hasMore(){return !gaps.isEmpty()||more;} public long readRevision(){return readRevision;}
    /**
     * Returns a read-only snapshot, so later merges do not change a list already handed out.
     */
    public java.util.List<Item> items(){return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(rows));}
    /**
     * older marks a page of rows below those loaded. trusted matters only for older pages and
     * decides whether the gap and cursor bookkeeping runs. revision is the readRevision captured
     * when the page was requested.
     */
    public void merge(Page page,boolean older,boolean trusted,long revision){
        // Snapshot of the rows keyed by id, taken before rows is rebuilt.
        java.util.HashMap<String,Item> previous=new java.util.LinkedHashMap<>(); for(Item item:rows)previous.put(item.id,item);
        // overlap turns true when any incoming id is already loaded, meaning the page has reached
        // known rows.
        java.util.ArrayList<Item> proposed=new java.util.ArrayList<>();boolean overlap=false;
        // An incoming row reported unread keeps a known read time. acknowledged is checked first,
        // then the stored row.
        for(Item incoming:page.items){Item old=previous.get(incoming.id);Long known=acknowledged.containsKey(incoming.id)?acknowledged.get(incoming.id):old==null?null:old.readAt;if(incoming.readAt==null&&known!=null)incoming=incoming.seen(known);proposed.add(incoming);overlap|=old!=null;}
        java.util.Map<String,Item> byId=new java.util.LinkedHashMap<>();
        // In both branches incoming rows win. The sort that follows is stable, so rows with equal
        // createdAt keep this insertion order: incoming first for newer pages, stored first for
        // older ones.
        if(older){for(Item item:rows)byId.put(item.id,item);for(Item item:proposed)byId.put(item.id,item);}
        else{for(Item item:proposed)byId.put(item.id,item);for(Item item:rows)byId.putIfAbsent(item.id,item);}
        // Incoming rows replace stored ones in both directions, then all rows are sorted by
        // createdAt, newest first.
        rows.clear();rows.addAll(byId.values());rows.sort(java.util.Comparator.comparingLong((Item item)->item.createdAt).reversed());
        // A newer page with no more is the whole list, so it replaces everything and clears the
        // cursor and gaps.
        if(!older&&!page.more){rows.clear();rows.addAll(proposed);cursor=null;more=false;gaps.clear();}
        else if(older&&trusted){if(overlap)gaps.remove(0);else if(page.more)gaps.set(0,page.cursor);else{gaps.clear();cursor=null;more=false;}}
        else if(!older&&!previous.isEmpty()){if(!overlap&&page.more&&!gaps.contains(page.cursor))gaps.add(0,page.cursor);}
        else{cursor=page.cursor;more=page.more;}
        // Trims the oldest rows past 5000. Counts are taken only if no acknowledge ran since the
        // page was requested, because each acknowledge bumps readRevision.
        if(rows.size()>5_000)rows.subList(5_000,rows.size()).clear();if(revision==readRevision){unread=page.unread;badge=page.badge;}
    }
    /**
     * Returns at most 100 ids, newest first, skipping rows already acknowledged, which matches
     * acknowledge's limit.
     */
    public JSONArray unreadLoaded(){JSONArray ids=new JSONArray();for(Item item:rows)if(item.readAt==null&&!acknowledged.containsKey(item.id)&&ids.length()<100)ids.put(item.id);return ids;}
    /**
     * Returns false and changes nothing unless requested holds 1 to 100 unique UUIDs of loaded
     * rows, and the result echoes exactly those ids in any order.
     */
    public boolean acknowledge(JSONObject result,JSONArray requested,long readAt){
        // read must be the literal boolean true. The returned ids must be an array of the same
        // length as the request.
        if(result==null||requested==null||requested.length()==0||requested.length()>100||!Boolean.TRUE.equals(result.opt("read"))||!integer(result.opt("unreadNotifications"))||
                result.optLong("unreadNotifications")>Integer.MAX_VALUE)return false;JSONArray returned=result.optJSONArray("ids");if(returned==null||returned.length()!=requested.length())return false;
        // Only ids of currently loaded rows can be acknowledged.
        java.util.HashSet<String> allowed=new java.util.HashSet<>(),seen=new java.util.HashSet<>(),visible=new java.util.HashSet<>();for(Item item:rows)visible.add(item.id);
        // allowed.add fails on a repeated id, so any duplicate in the request rejects the call.
        for(int i=0;i<requested.length();i++)if(!ClubProfilePolicy.uuid(requested.optString(i))||!visible.contains(requested.optString(i))||!allowed.add(requested.optString(i)))return false;
        // Each returned id must be unique and requested. With equal lengths, this makes the two
        // sets identical.
        for(int i=0;i<returned.length();i++)if(!seen.add(returned.optString(i))||!allowed.contains(returned.optString(i)))return false;
        // Keeps the badge's surplus over unread, and each newly read row that can open a request
        // adds one. For example, badge 5, unread 3, one such row and server unread 1 give badge 4.
        long badgeDelta=(long)badge-unread; for(String id:allowed)acknowledged.put(id,readAt);
        // Only rows that were unread before this call add to badgeDelta. seen keeps any earlier
        // readAt.
        for(int i=0;i<rows.size();i++){Item row=rows.get(i);if(allowed.contains(row.id)){if(row.readAt==null&&row.canOpenRequest())badgeDelta++;rows.set(i,row.seen(readAt));}}
        // The readRevision bump makes merge skip counts from pages requested before this call. The
        // sum is taken in long and capped, so a large surplus cannot overflow the int badge.
        readRevision++;unread=result.optInt("unreadNotifications");badge=(int)Math.min(Integer.MAX_VALUE,unread+badgeDelta);return true;
    }
}
