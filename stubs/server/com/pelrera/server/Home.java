package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (test code, not the real one): the home's lobby. It adds the union
 * overview to the lobby read, answers the own debt, the affiliation of one's club to the first
 * club and the account's live events, each computed from the other routes' answers.
 */
final class Home {
    private final StandInServer server;
    /** Outstanding chips per "clubId:userId"; the debt routes add to it. */
    final Map<String, Long> debts = new HashMap<>();
    /** The club each player affiliated to the first club: it is the principal club. */
    private final Map<String, JSONObject> principals = new HashMap<>();
    /** Per account: the live feed (epoch, last documents sent, events). */
    private final Map<String, JSONObject> feeds = new HashMap<>();

    Home(StandInServer server) { this.server = server; }

    void register() {
        StandInServer.Route state = server.routes.get("GET /api/game/state"), union = server.routes.get("GET /api/union");
        server.get("/api/game/state", call -> overview(call, (JSONObject) state.answer(call)));
        server.get("/api/union", call -> principal(call, (JSONObject) union.answer(call)));
        StandInServer.Route lobby = server.routes.get("GET /api/game/lobby-status");
        server.get("/api/game/lobby-status", call -> turns(call, (JSONObject) lobby.answer(call)));
        server.get("/api/union/network/debts/own", this::ownDebt);
        server.post("/api/union/applications/affiliate", this::affiliate);
        server.get("/api/live/events", this::events);
    }

    private JSONObject read(Call call, String path, String... query) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) values.put(query[i], query[i + 1]);
        return (JSONObject) server.routes.get("GET " + path).answer(new Call("GET", path, values, null, call.account));
    }

    private static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static int sum(JSONObject counts) {
        int total = 0;
        for (java.util.Iterator<String> keys = counts.keys(); keys.hasNext(); ) total += counts.optInt(keys.next());
        return total;
    }

    /** unionOverview: players with a session, tables and occupied tables per game; clubPresence per club of the player; each card room's rules. */
    private JSONObject overview(Call call, JSONObject answer) throws Exception {
        JSONObject counts = read(call, "/api/game/lobby-status").optJSONObject("counts"), cards = counts.optJSONObject("cards");
        int total = answer.optJSONArray("rooms").length() + read(call, "/api/domino/tables").optJSONArray("tables").length()
                + read(call, "/api/chess/tables").optJSONArray("tables").length();
        int occupied = counts.optInt("chess") + sum(counts.optJSONObject("domino")) + sum(cards);
        HashSet<String> online = new HashSet<>(server.sessions.values());
        JSONArray presence = new JSONArray(), clubs = read(call, "/api/union").optJSONObject("activeClub").optJSONArray("clubs");
        for (int i = 0; i < clubs.length(); i++) {
            String clubId = clubs.optJSONObject(i).optString("clubId");
            JSONArray members = read(call, "/api/union/members", "clubId", clubId).optJSONArray("members");
            int here = 0;
            for (int m = 0; m < members.length(); m++) if (online.contains(members.optJSONObject(m).optString("userId"))) here++;
            presence.put(json("clubId", clubId, "online", here));
        }
        put(answer, "clubPresence", presence);
        for (JSONObject room : rows(answer.optJSONArray("rooms"))) put(room, "rules", json("maxPlayers", 6));
        return put(answer, "unionOverview", json("onlinePlayers", online.size(), "tables", json("total", total, "occupied", occupied,
                "chess", counts.optInt("chess"), "domino", sum(counts.optJSONObject("domino")), "cardVariants", cards)));
    }

    /** Gives the player's domino seat a turnKey (table and version) and a deadline while the table waits on that seat. */
    private JSONObject turns(Call call, JSONObject answer) throws Exception {
        for (JSONObject seat : rows(answer.optJSONArray("seats"))) {
            JSONObject table = "domino".equals(seat.optString("game"))
                    ? read(call, "/api/domino/table", "roomId", seat.optString("roomId")).optJSONObject("table") : null;
            for (JSONObject player : table == null ? List.<JSONObject>of() : rows(table.optJSONArray("players")))
                if (call.actor().equals(player.optString("userId")) && "playing".equals(table.optString("phase")) && player.optInt("seat") == table.optInt("turn"))
                    put(put(seat, "turnKey", table.optString("id") + ":" + table.optLong("version")), "deadlineAt",
                            answer.optLong("serverNow") + table.optLong("turnSeconds", 30) * 1000);
        }
        return answer;
    }

    /** The first club the player joined as a member, and the principal club (the affiliated own club, else that first one). */
    private JSONObject principal(Call call, JSONObject answer) throws Exception {
        JSONObject active = answer.optJSONObject("activeClub"), first = null, mine = principals.get(call.actor());
        for (JSONObject club : rows(active.optJSONArray("clubs")))
            if (first == null && !"owner".equals(club.optString("role"))) first = club;
        put(active, "firstAffiliationClubId", first == null ? null : first.optString("clubId"));
        for (JSONObject club : rows(read(call, "/api/union/clubs").optJSONArray("clubs")))
            if (first != null && club.optString("id").equals(first.optString("clubId")))
                put(active, "firstAffiliationClub", json("id", club.optString("id"), "name", club.optString("name"),
                        "status", club.optString("status"), "publicId", club.optString("publicId")));
        put(active, "principalClubId", mine != null ? mine.optString("clubId") : first == null ? null : first.optString("clubId"));
        put(active, "principalClubSince", mine == null ? null : mine.optLong("at"));
        return answer;
    }

    private JSONObject ownDebt(Call call) throws Exception {
        String clubId = call.q("clubId"), name = null;
        long outstanding = 0;
        for (JSONObject row : rows(read(call, "/api/union/clubs").optJSONArray("clubs")))
            if (row.optString("id").equals(clubId) && row.optBoolean("isMember")) name = row.optString("name");
        for (Map.Entry<String, Long> debt : debts.entrySet())
            if (debt.getKey().endsWith(":" + call.actor()) && (clubId.isEmpty() || debt.getKey().startsWith(clubId + ":"))) outstanding += debt.getValue();
        if (!clubId.isEmpty() && name == null) throw call.fail(404, "CLUB_NOT_FOUND", "No eres miembro de ese club.");
        return json("scope", clubId.isEmpty() ? "account" : "club", "clubId", clubId.isEmpty() ? null : clubId, "clubName", name,
                "outstanding", outstanding, "outstandingUnits", String.valueOf(outstanding), "denominationVersion", 2);
    }

    /** Affiliates the player's approved club (application) to the first club, named by its public code. */
    private JSONObject affiliate(Call call) throws Exception {
        JSONObject application = null, club = null, parent = null;
        for (JSONObject row : rows(read(call, "/api/union/applications").optJSONArray("applications")))
            if (row.optString("id").equals(call.s("applicationId"))) application = row;
        if (application == null || !"approved".equals(application.optString("status")))
            throw call.fail(404, "APPLICATION_NOT_FOUND", "No tienes un club aprobado para afiliar.");
        String first = read(call, "/api/union").optJSONObject("activeClub").optString("firstAffiliationClubId");
        for (JSONObject candidate : rows(read(call, "/api/union/clubs").optJSONArray("clubs"))) {
            if (candidate.optString("id").equals(application.optString("clubId"))) club = candidate;
            if (candidate.optString("publicId").equals(call.s("parentPublicId"))) parent = candidate;
        }
        if (parent == null || !parent.optString("id").equals(first))
            throw call.fail(409, "AFFILIATION_PARENT_MISMATCH", "Ese código no es el de tu primer club.");
        principals.put(call.actor(), json("clubId", club.optString("id"), "at", Call.now()));
        server.changed();
        JSONObject receipt = json("id", Call.uuid(), "requestId", call.requestId(), "targetId", application.optString("id"), "version", 2,
                "at", application.optLong("decidedAt"), "clubId", club.optString("id"), "actorId", call.actor(), "action", "application-affiliate");
        return json("receipt", receipt, "duplicate", false, "organizationalOnly", true, "application", application, "club", club,
                "affiliation", json("parentId", parent.optString("id"), "parentName", parent.optString("name"),
                        "parentPublicId", parent.optString("publicId")), "activeClub", read(call, "/api/union").optJSONObject("activeClub"));
    }

    /**
     * GET /api/live/events?after=<revision>: the events after that revision. Each read compares the
     * account's lobby status, union, account and notices with what the feed last sent; what changed makes
     * one event (the first one a reset) with its topics and, for the lobby status, the new status.
     */
    private JSONObject events(Call call) throws Exception {
        JSONObject feed = feeds.computeIfAbsent(call.actor(), actor -> json("epoch", Call.uuid(), "sequence", 0, "events", new JSONArray()));
        JSONObject status = read(call, "/api/game/lobby-status");
        status.remove("serverNow");
        JSONObject[] documents = {status, read(call, "/api/union"), server.account(call.account), read(call, "/api/club/notifications")};
        String[] names = {"lobby-status", "union", "account", "notifications"};
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            if (!documents[i].toString().equals(feed.optString("last:" + names[i]))) {
                topics.add(names[i]);
                put(feed, "last:" + names[i], documents[i].toString());
            }
        if (topics.contains("union")) topics.add("club");
        if (topics.contains("account")) topics.add("wallets");
        JSONArray events = feed.optJSONArray("events"), after = new JSONArray();
        if (!topics.isEmpty()) {
            long sequence = feed.optLong("sequence") + 1;
            put(feed, "sequence", sequence);
            JSONObject event = json("revision", feed.optString("epoch") + ":" + sequence, "reset", sequence == 1, "topics", Call.array(topics));
            if (topics.contains("lobby-status")) put(event, "lobbyStatus", status);
            events.put(event);
        }
        String since = call.q("after");
        boolean past = !since.startsWith(feed.optString("epoch") + ":");
        for (int i = 0; i < events.length(); i++) {
            if (past) after.put(events.optJSONObject(i));
            past |= events.optJSONObject(i).optString("revision").equals(since);
        }
        return json("events", after);
    }
}
