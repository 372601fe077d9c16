package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): the union's clubs, memberships, requests,
 * banks, club tools, notifications and push notices, kept in memory.
 */
final class Clubs {
    private static final String UNION = "Unión", REJECTED = "UNION_MUTATION_REJECTED", BANK_REJECTED = "UNION_BANK_MUTATION_REJECTED";
    private final StandInServer server;
    private final String unionId = Call.uuid();
    private final Map<String, JSONObject> clubs = new LinkedHashMap<>(), requests = new LinkedHashMap<>(),
            selections = new HashMap<>(), admissions = new HashMap<>(), applications = new LinkedHashMap<>();
    private final List<JSONObject> memberships = new ArrayList<>(), notifications = new ArrayList<>();
    private final Map<String, Long> versions = new HashMap<>();
    private final Map<String, byte[]> logos = new HashMap<>();
    private final Map<String, String> installations = new HashMap<>();
    /** Club tools: chip requests to the union, counter exchanges, tournaments, member policies and chat blocks. */
    private final Map<String, JSONObject> chipRequests = new LinkedHashMap<>(), tournaments = new LinkedHashMap<>(), chats = new HashMap<>(),
            passes = new LinkedHashMap<>();
    private final List<JSONObject> exchanges = new ArrayList<>(), operations = new ArrayList<>(), subscriptions = new ArrayList<>();
    private final Map<String, Object> policies = new HashMap<>();
    private final java.util.Set<String> unionAdmins = new java.util.HashSet<>();

    Clubs(StandInServer server) { this.server = server; }

    void register() {
        server.get("/api/union", call -> json("union", json("id", unionId, "name", UNION), "isUnionAdmin", unionAdmins.contains(call.actor()),
                "organizationalOnly", true, "activeClub", activeClub(call.actor()), "clubCount", clubs.values().stream()
                        .filter(club -> !"closed".equals(club.optString("status"))).count(), "memberCount", memberships.stream()
                        .filter(membership -> !membership.has("leftAt") && !"closed".equals(clubs.get(membership.optString("clubId")).optString("status")))
                        .map(membership -> membership.optString("userId")).distinct().count()));
        server.get("/api/union/clubs", call -> page(call, "clubs", clubRows(call.actor())));
        server.get("/api/admin/union-directory", call -> page(call, "clubs", clubRows(call.actor())));
        server.get("/api/union/applications", call -> page(call, "applications", unionAdmins.contains(call.actor())
                ? new ArrayList<>(applications.values()) : mine(applications, "ownerId", call.actor())));
        // The members sheet is the club's members' and the union's administration's; its decisions are the owner's and the administration's.
        server.get("/api/union/members", call -> { viewer(call, call.q("clubId")); return page(call, "members", members(call.q("clubId"))); });
        server.get("/api/union/membership-requests", call -> {
            viewer(call, call.q("clubId"));
            List<JSONObject> rows = mine(requests, "clubId", call.q("clubId"));
            rows.removeIf(row -> !call.q("status").isEmpty() && !call.q("status").equals(row.optString("status")));
            return put(page(call, "requests", rows), "pendingRevision", pendingRevision(call.q("clubId")));
        });
        server.get("/api/union/membership-requests/admission", call -> json("settings", admission(call.q("clubId")), "pending", json("count",
                mine(requests, "clubId", call.q("clubId")).stream().filter(row -> "pending".equals(row.optString("status"))).count(), "revision", pendingRevision(call.q("clubId")))));
        server.post("/api/union/applications", this::apply);
        server.post("/api/union/membership-requests", this::requestMembership);
        server.post("/api/union/membership-requests/decision", this::decide);
        server.post("/api/union/membership-requests/admission", this::changeAdmission);
        server.post("/api/union/membership-requests/decision-batch", this::decideAll);
        server.post("/api/union/members/leave", this::leave);
        server.post("/api/union/members/remove", this::leave);
        server.post("/api/union/clubs/close", this::close);
        server.post("/api/union/active-club", this::select);
        server.post("/api/union/applications/decision", this::decideApplication);
        for (String path : new String[] {"/api/union/applications/affiliate",
                "/api/union/applications/affiliate/decision", "/api/union/applications/delete"})
            server.post(path, call -> { throw call.fail(409, REJECTED, "Sólo la administración de la unión puede hacerlo."); });
        server.get("/api/game/union-wallets", this::wallets);
        server.post("/api/game/union-bank/fund", this::bank);
        server.post("/api/game/union-bank/distribute", this::bank);
        // Club tools and profile
        server.get("/api/union/club-tools", this::tools);
        server.post("/api/union/club-tools/program", this::program);
        server.get("/api/club/requests", call -> {
            if (!unionAdmins.contains(call.actor())) owner(call, call.q("clubId"));
            List<JSONObject> allocations = new ArrayList<>();
            for (JSONObject operation : operations) if (operation.optString("clubId").equals(call.q("clubId"))) allocations.add(operation);
            return json("requests", Call.array(mine(chipRequests, "clubId", call.q("clubId"))), "operations", Call.array(allocations));
        });
        server.post("/api/club/requests", this::chipRequest);
        server.post("/api/club/requests/decision", this::decideChipRequest);
        server.post("/api/union/club-tools/member-policy", this::memberPolicy);
        server.post("/api/union/club-tools/chat", this::chatBlock);
        server.post("/api/union/club-tools/role", this::role);
        server.post("/api/union/club-tools/exchange", this::exchange);
        server.get("/api/union/club-profile", call -> json("profile", profile(club(call, call.q("clubId")), call.actor())));
        server.post("/api/union/club-profile", this::changeProfile);
        server.get("/api/union/club-logo", call -> {
            byte[] logo = logos.get(call.q("clubId") + ":" + call.q("version"));
            if (logo == null) throw call.fail(404, "LOGO_NOT_FOUND", "El club no tiene logo.");
            return logo;
        });
        // Notifications and push
        server.get("/api/club/notifications", this::notifications);
        server.post("/api/club/notifications/read", this::read);
        server.get("/api/union/requests", this::pendingRequests);
        server.post("/api/native/push/registration", call -> {
            installations.put(call.s("installationId"), call.actor());
            return json("registered", true, "installationId", call.s("installationId"));
        });
        server.get("/api/native/push/notification", call -> {
            for (JSONObject notice : notifications)
                if (notice.optString("id").equals(call.q("noticeId")) && notice.optString("recipientId").equals(call.actor())
                        && call.actor().equals(installations.get(call.q("installationId"))))
                    return json("notification", Call.copy(notice));
            throw call.fail(404, "NOTICE_NOT_FOUND", "El aviso ya no existe.");
        });
        server.post("/api/native/push/ack", call -> json("acknowledged", call.s("noticeId")));
    }

    // ---- reads ----

    private static JSONObject page(Call call, String key, List<JSONObject> rows) {
        int offset = Integer.parseInt(call.query.getOrDefault("offset", "0")), limit = Integer.parseInt(call.query.getOrDefault("limit", "1000"));
        return json(key, Call.array(rows.subList(Math.min(offset, rows.size()), Math.min(offset + limit, rows.size()))), "total", rows.size());
    }

    private static List<JSONObject> mine(Map<String, JSONObject> rows, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows.values()) if (value.equals(row.optString(key))) out.add(Call.copy(row));
        return out;
    }

    private JSONObject membership(String clubId, String userId) {
        for (JSONObject membership : memberships)
            if (membership.optString("clubId").equals(clubId) && membership.optString("userId").equals(userId) && !membership.has("leftAt")) return membership;
        return null;
    }

    private List<JSONObject> members(String clubId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject membership : memberships) {
            StandInServer.Account account = server.accounts.get(membership.optString("userId"));
            if (membership.optString("clubId").equals(clubId) && !membership.has("leftAt"))
                out.add(json("id", membership.optString("id"), "membershipId", membership.optString("id"), "userId", account.id, "username", account.username,
                        "role", membership.optString("role"), "clubRole", membership.optString("clubRole", "owner".equals(membership.optString("role")) ? "owner" : "player"), "joinedAt", membership.optLong("joinedAt"), "version", membership.optLong("version"),
                        "walletBalance", account.balance));
        }
        return out;
    }

    private List<JSONObject> clubRows(String actor) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject club : clubs.values()) {
            JSONObject row = Call.copy(club), mine = membership(club.optString("id"), actor);
            put(put(put(row, "isMember", mine != null), "role", mine == null ? null : mine.optString("role")), "memberCount", members(club.optString("id")).size());
            out.add(put(put(row, "canManageMembers", actor.equals(club.optString("ownerId"))), "canManageProfile", actor.equals(club.optString("ownerId"))));
        }
        return out;
    }

    JSONObject activeClub(String actor) {
        JSONArray mine = new JSONArray();
        JSONObject selection = selections.getOrDefault(actor, json("selectionVersion", 0)), bound = null;
        for (JSONObject membership : memberships)
            if (membership.optString("userId").equals(actor) && !membership.has("leftAt")) {
                JSONObject club = clubs.get(membership.optString("clubId"));
                if ("closed".equals(club.optString("status"))) continue;
                mine.put(json("clubId", club.optString("id"), "membershipId", membership.optString("id"), "role", membership.optString("clubRole", membership.optString("role")),
                        "name", club.optString("name")));
                if (membership.optString("id").equals(selection.optString("membershipId"))) bound = club;
            }
        JSONObject active = json("status", mine.length() == 0 ? "unaffiliated" : bound == null ? "choose-club" : "bound",
                "selectionVersion", selection.optLong("selectionVersion"), "clubs", mine);
        if (bound != null) put(put(active, "binding", Call.copy(selection)), "club", json("id", bound.optString("id"), "name", bound.optString("name")));
        return active;
    }

    private JSONObject club(Call call, String clubId) {
        JSONObject club = clubs.get(clubId);
        if (club == null) throw call.fail(404, REJECTED, "El club ya no existe.");
        return club;
    }

    private JSONObject member(Call call, String clubId) {
        club(call, clubId);
        JSONObject membership = membership(clubId, call.actor());
        if (membership == null) throw call.fail(403, REJECTED, "No eres miembro de este club.");
        return membership;
    }

    private void viewer(Call call, String clubId) {
        club(call, clubId);
        if (!unionAdmins.contains(call.actor())) member(call, clubId);
    }

    private JSONObject owner(Call call, String clubId) {
        JSONObject club = club(call, clubId);
        if (!call.actor().equals(club.optString("ownerId"))) throw call.fail(403, REJECTED, "Sólo el dueño del club puede hacerlo.");
        return club;
    }

    private JSONObject admission(String clubId) {
        return admissions.getOrDefault(clubId, json("autoApprove", false, "version", 0, "updatedAt", null));
    }

    private String pendingRevision(String clubId) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (JSONObject row : requests.values())
            if (row.optString("clubId").equals(clubId) && "pending".equals(row.optString("status"))) ids.append(row.optString("id")).append(',');
        return StandInServer.hash(ids.toString());
    }

    // ---- union writes ----

    private static JSONObject receipt(Call call, String targetId, long version, long at, String clubId) {
        return json("id", Call.uuid(), "requestId", call.requestId(), "targetId", targetId, "version", version, "at", at,
                "clubId", clubId, "actorId", call.actor());
    }

    private static JSONObject answer(JSONObject receipt, Object... more) {
        JSONObject answer = json(more);
        return put(put(put(answer, "receipt", receipt), "duplicate", false), "organizationalOnly", true);
    }

    private JSONObject join(String clubId, String userId, String role, long at) {
        JSONObject membership = json("id", Call.uuid(), "clubId", clubId, "userId", userId, "role", role, "joinedAt", at, "version", 1);
        memberships.add(membership);
        return membership;
    }

    private void notify(String recipientId, String clubId, String kind, String message) {
        notifications.add(0, json("id", Call.uuid(), "recipientId", recipientId, "kind", kind, "title", UNION, "message", message,
                "clubId", clubId, "clubName", clubs.get(clubId).optString("name"), "createdAt", Call.now(), "readAt", null));
        server.changed();
    }

    private JSONObject apply(Call call) {
        String name = call.s("name").trim(), description = call.s("description").trim();
        if (name.length() < 3 || name.length() > 40) throw call.fail(400, REJECTED, "El nombre del club debe tener de 3 a 40 caracteres.");
        long at = Call.now();
        JSONObject application = json("id", Call.uuid(), "ownerId", call.actor(), "ownerUsername", call.account.username, "name", name,
                "description", description, "status", "pending", "version", 1, "createdAt", at, "updatedAt", at, "clubId", null);
        applications.put(application.optString("id"), application);
        // Without a union administrator to decide it, the club is approved at once.
        JSONObject club = unionAdmins.isEmpty() ? found(application, call.actor(), at) : null;
        server.changed();
        return answer(receipt(call, application.optString("id"), 1, at, null), "application", Call.copy(application),
                "club", club, "activeClub", activeClub(call.actor()));
    }

    /** Approves the application: its club opens with the applicant as owner. */
    private JSONObject found(JSONObject application, String decidedBy, long at) {
        String clubId = Call.uuid(), publicId = String.valueOf(100000 + clubs.size() + 1);
        JSONObject club = json("id", clubId, "publicId", publicId, "name", application.optString("name"), "description",
                application.optString("description"), "ownerId", application.optString("ownerId"), "status", "active", "version", 1,
                "createdAt", at, "logoVersion", 0, "logoUrl", null);
        clubs.put(clubId, club);
        join(clubId, application.optString("ownerId"), "owner", at);
        put(put(put(put(application, "status", "approved"), "version", 2), "decidedBy", decidedBy), "decidedAt", at);
        put(put(application, "clubId", clubId), "reason", "");
        return Call.copy(club);
    }

    private JSONObject decideApplication(Call call) {
        JSONObject application = applications.get(call.s("applicationId"));
        if (!unionAdmins.contains(call.actor())) throw call.fail(403, REJECTED, "Sólo la administración de la unión puede hacerlo.");
        if (application == null || !"pending".equals(application.optString("status")) || call.n("expectedVersion", -1) != 1)
            throw call.fail(409, REJECTED, "La solicitud ya fue decidida.");
        long at = Math.max(Call.now(), application.optLong("createdAt"));
        JSONObject club = null;
        if ("approve".equals(call.s("decision"))) club = found(application, call.actor(), at);
        else put(put(put(put(put(application, "status", "rejected"), "version", 2), "decidedBy", call.actor()), "decidedAt", at), "reason", call.s("reason").trim());
        put(application, "updatedAt", at);
        server.changed();
        return answer(receipt(call, application.optString("id"), 2, at, club == null ? null : club.optString("id")), "application", Call.copy(application), "club", club);
    }

    /** Makes the account named username an administrator of the union. */
    void appoint(String username) {
        for (StandInServer.Account account : server.accounts.values()) if (account.username.equals(username)) unionAdmins.add(account.id);
    }

    private JSONObject requestMembership(Call call) {
        JSONObject club = clubs.get(call.s("clubId"));
        for (JSONObject candidate : clubs.values()) if (candidate.optString("publicId").equals(call.s("clubId"))) club = candidate;
        if (club == null || "closed".equals(club.optString("status"))) throw call.fail(404, REJECTED, "No existe un club con ese código.");
        String clubId = club.optString("id");
        if (membership(clubId, call.actor()) != null) throw call.fail(409, REJECTED, "Ya eres miembro de este club.");
        long at = Call.now();
        JSONObject request = json("id", Call.uuid(), "clubId", clubId, "userId", call.actor(), "username", call.account.username,
                "message", call.s("message").trim(), "status", "pending", "version", 1, "createdAt", at, "updatedAt", at);
        requests.put(request.optString("id"), request);
        JSONObject answer = answer(put(receipt(call, request.optString("id"), 1, at, clubId), "clubPublicId", club.optString("publicId")));
        if (admission(clubId).optBoolean("autoApprove")) {
            put(answer, "membership", settle(request, "approve", club.optString("ownerId"), ""));
        } else notify(club.optString("ownerId"), clubId, "membership-request", call.account.username + " pidió entrar en " + club.optString("name") + ".");
        return put(answer, "request", Call.copy(request));
    }

    /** Decides a pending request; an approval makes the membership, which is returned. */
    private JSONObject settle(JSONObject request, String decision, String decidedBy, String reason) {
        long at = Math.max(Call.now(), request.optLong("createdAt"));
        boolean approve = "approve".equals(decision);
        put(put(put(put(request, "status", approve ? "approved" : "rejected"), "version", 2), "decidedBy", decidedBy), "decidedAt", at);
        put(put(request, "updatedAt", at), "reason", reason);
        notify(request.optString("userId"), request.optString("clubId"), "membership-decision",
                (approve ? "Te aceptaron en " : "No te aceptaron en ") + clubs.get(request.optString("clubId")).optString("name") + ".");
        return approve ? Call.copy(join(request.optString("clubId"), request.optString("userId"), "member", at)) : null;
    }

    private JSONObject decide(Call call) {
        JSONObject request = requests.get(call.s("membershipRequestId"));
        if (request == null) throw call.fail(404, REJECTED, "La solicitud ya no existe.");
        if (!unionAdmins.contains(call.actor())) owner(call, request.optString("clubId"));
        if (!"pending".equals(request.optString("status")) || call.n("expectedVersion", -1) != 1)
            throw call.fail(409, REJECTED, "La solicitud ya fue decidida.");
        if (!call.s("decision").matches("approve|reject")) throw call.fail(400, REJECTED, "Decisión desconocida.");
        JSONObject membership = settle(request, call.s("decision"), call.actor(), call.s("reason").trim());
        return answer(receipt(call, request.optString("id"), 2, request.optLong("decidedAt"), request.optString("clubId")),
                "request", Call.copy(request), "membership", membership);
    }

    private JSONObject changeAdmission(Call call) {
        String clubId = call.s("clubId");
        owner(call, clubId);
        JSONObject settings = admission(clubId);
        if (call.n("expectedVersion", -1) != settings.optLong("version") || !(call.body.opt("autoApprove") instanceof Boolean))
            throw call.fail(409, REJECTED, "La configuración cambió. Vuelve a intentarlo.");
        long at = Call.now();
        settings = json("autoApprove", call.body.optBoolean("autoApprove"), "version", settings.optLong("version") + 1, "updatedAt", at);
        admissions.put(clubId, settings);
        return answer(receipt(call, clubId, settings.optLong("version"), at, clubId), "settings", Call.copy(settings));
    }

    private JSONObject decideAll(Call call) throws Exception {
        String clubId = call.s("clubId");
        owner(call, clubId);
        if (!call.s("decision").matches("approve|reject") || !pendingRevision(clubId).equals(call.s("expectedPendingRevision")))
            throw call.fail(409, REJECTED, "Las solicitudes pendientes cambiaron. Vuelve a cargarlas.");
        int count = 0;
        for (JSONObject request : new ArrayList<>(requests.values()))
            if (request.optString("clubId").equals(clubId) && "pending".equals(request.optString("status"))) {
                settle(request, call.s("decision"), call.actor(), "");
                count++;
            }
        if (count == 0) throw call.fail(409, REJECTED, "No hay solicitudes pendientes.");
        return answer(receipt(call, clubId, 1, Call.now(), clubId), "batch", json("decision", call.s("decision"), "count", count));
    }

    private JSONObject leave(Call call) {
        boolean remove = call.path.endsWith("/remove");
        String clubId = call.s("clubId");
        if (remove) owner(call, clubId);
        JSONObject membership = null;
        for (JSONObject candidate : memberships) if (candidate.optString("id").equals(call.s("membershipId")) && !candidate.has("leftAt")) membership = candidate;
        if (membership == null || !membership.optString("clubId").equals(clubId)
                || !membership.optString("userId").equals(remove ? call.s("targetUserId") : call.actor()))
            throw call.fail(404, REJECTED, "La membresía ya no existe.");
        if ("owner".equals(membership.optString("role"))) throw call.fail(409, REJECTED, "El dueño no puede salir del club; puede cerrarlo.");
        if (call.n("expectedVersion", -1) != membership.optLong("version")) throw call.fail(409, REJECTED, "La membresía cambió. Vuelve a intentarlo.");
        long at = Call.now();
        put(put(membership, "version", membership.optLong("version") + 1), "leftAt", at);
        server.changed();
        return answer(receipt(call, membership.optString("id"), membership.optLong("version"), at, clubId),
                "membership", Call.copy(membership), "activeClub", activeClub(call.actor()));
    }

    private JSONObject close(Call call) {
        JSONObject club = owner(call, call.s("clubId"));
        if (call.n("expectedVersion", -1) != club.optLong("version") || "closed".equals(club.optString("status")))
            throw call.fail(409, REJECTED, "El club cambió. Vuelve a intentarlo.");
        put(put(club, "status", "closed"), "version", club.optLong("version") + 1);
        server.changed();
        return answer(receipt(call, club.optString("id"), club.optLong("version"), Call.now(), club.optString("id")),
                "club", Call.copy(club), "activeClub", activeClub(call.actor()));
    }

    private JSONObject select(Call call) {
        JSONObject membership = membership(call.s("clubId"), call.actor());
        if (membership == null) throw call.fail(403, REJECTED, "No eres miembro de ese club.");
        long version = selections.getOrDefault(call.actor(), json("selectionVersion", 0)).optLong("selectionVersion");
        if (call.n("expectedVersion", -1) != version) throw call.fail(409, REJECTED, "Tu club de juego cambió. Vuelve a elegirlo.");
        selections.put(call.actor(), json("clubId", call.s("clubId"), "membershipId", membership.optString("id"), "selectionVersion", version + 1));
        server.changed();
        return answer(receipt(call, call.actor(), version + 1, Call.now(), call.s("clubId")), "activeClub", activeClub(call.actor()));
    }

    // ---- union bank ----

    private JSONObject bankOf(JSONObject club) {
        if (!club.has("bank")) put(club, "bank", json("balance", 0, "version", 0));
        return club.optJSONObject("bank");
    }

    private JSONObject wallets(Call call) {
        JSONObject club = club(call, call.q("clubId"));
        if (!unionAdmins.contains(call.actor())) member(call, call.q("clubId"));
        boolean admin = unionAdmins.contains(call.actor()), owner = call.actor().equals(club.optString("ownerId"));
        List<JSONObject> rows = new ArrayList<>();
        // Only the union's administrators see other members' wallets.
        for (JSONObject member : members(club.optString("id")))
            rows.add(put(json("userId", member.optString("userId"), "username", member.optString("username"), "receivedFromThisClub",
                    bankOf(club).optLong("to " + member.optString("userId"))), "walletBalance", admin ? member.opt("walletBalance") : null));
        for (JSONObject row : rows) if (!admin && !call.actor().equals(row.optString("userId"))) row.remove("walletBalance");
        return json("bank", Call.copy(bankOf(club)), "club", json("id", club.optString("id"), "ownerId", club.optString("ownerId"),
                "name", club.optString("name")), "canFund", admin, "canDistribute", admin || owner, "members", Call.array(rows));
    }

    private JSONObject bank(Call call) {
        boolean fund = call.path.endsWith("/fund");
        JSONObject club = clubs.get(call.s("clubId"));
        long amount = call.n("amount", 0);
        if (club == null || !unionAdmins.contains(call.actor()) && (fund || !call.actor().equals(club.optString("ownerId"))))
            throw call.fail(403, BANK_REJECTED, fund ? "Sólo la administración de la unión asigna fichas al banco." : "Sólo el dueño del club maneja su banco.");
        JSONObject bank = bankOf(club);
        long before = bank.optLong("balance");
        StandInServer.Account target = fund ? null : server.accounts.get(call.s("targetUserId"));
        if (amount < 1 || !fund && (amount > before || target == null || membership(club.optString("id"), target.id) == null))
            throw call.fail(409, BANK_REJECTED, fund ? "El importe no es válido." : "El banco no alcanza o el jugador no es del club.");
        put(put(bank, "balance", before + (fund ? amount : -amount)), "version", bank.optLong("version") + 1);
        long walletBefore = target == null ? 0 : target.balance;
        if (target != null) {
            target.balance += amount;
            put(bank, "to " + target.id, bank.optLong("to " + target.id) + amount);
        }
        server.changed();
        return json("duplicate", false, "clubBankReceipt", json("id", call.actor() + ":" + call.requestId(), "requestId", call.requestId(),
                "kind", fund ? "grant" : "distribute", "clubId", club.optString("id"), "unionId", unionId, "ownerId", club.optString("ownerId"),
                "targetUserId", target == null ? null : target.id, "amount", amount, "bankBefore", before, "bankAfter", bank.optLong("balance"),
                "bankVersion", bank.optLong("version"), "walletBefore", target == null ? null : walletBefore,
                "walletAfter", target == null ? null : target.balance, "minted", fund ? amount : 0, "at", Call.now()));
    }

    // ---- club tools ----

    /** The next version of a numbered setting, when the request expects the current one. */
    private long next(Call call, String key) {
        long version = versions.getOrDefault(key, 0L);
        if (call.n("expectedVersion", -1) != version) throw call.fail(409, "VERSION_CHANGED", "El dato cambió. Vuelve a intentarlo.");
        versions.put(key, version + 1);
        server.changed();
        return version + 1;
    }

    private JSONObject memberPolicy(Call call) {
        owner(call, call.s("clubId"));
        String key = "policy " + call.s("clubId") + " " + call.s("userId") + " " + call.s("kind");
        long version = next(call, key);
        policies.put(key, "restrictions".equals(call.s("kind")) ? call.body.opt("game") : "stake-limits".equals(call.s("kind")) ? call.body.opt("limits") : call.s("text"));
        return json("duplicate", false, "kind", call.s("kind"), "userId", call.s("userId"), "requestId", call.requestId(), "version", version);
    }

    private JSONObject chatBlock(Call call) {
        owner(call, call.s("clubId"));
        long version = next(call, "chat " + call.s("clubId") + " " + call.s("targetUserId")), at = Call.now();
        JSONObject change = json("clubId", call.s("clubId"), "targetUserId", call.s("targetUserId"), "requestId", call.requestId(),
                "actorId", call.actor(), "blocked", call.body.opt("blocked"), "expectedVersion", version - 1, "version", version, "at", at);
        if (call.body.has("durationDays"))
            put(put(change, "durationDays", call.n("durationDays", 0)), "expiresAt", at + call.n("durationDays", 0) * 86_400_000L);
        chats.put(call.s("clubId") + " " + call.s("targetUserId"), json("blocked", call.body.optBoolean("blocked"), "expiresAt", change.optLong("expiresAt")));
        return json("duplicate", false, "change", change);
    }

    private JSONObject role(Call call) {
        owner(call, call.s("clubId"));
        JSONObject membership = membership(call.s("clubId"), call.s("targetUserId"));
        if (membership == null || "owner".equals(membership.optString("role"))) throw call.fail(404, "CLUB_ROLE_REJECTED", "Ese jugador no es miembro del club.");
        long version = next(call, "role " + call.s("clubId") + " " + call.s("targetUserId"));
        // The union membership stays "member"; the club tools role is kept beside it.
        put(membership, "clubRole", call.s("role"));
        JSONObject change = json("id", Call.uuid(), "actorId", call.actor(), "clubId", call.s("clubId"), "targetUserId", call.s("targetUserId"),
                "requestId", call.requestId(), "role", call.s("role"), "parentSpecified", call.body.has("parentId"),
                "expectedVersion", version - 1, "version", version, "at", Call.now());
        if (call.body.has("parentId")) put(change, "parentId", call.body.opt("parentId"));
        return json("duplicate", false, "change", change);
    }

    /**
     * Counter: send chips to a member or several (targetUserIds, each the amount), request chips from them, and the
     * member's answer to a request.
     */
    private JSONObject exchange(Call call) {
        String clubId = call.s("clubId"), action = call.s("action");
        member(call, clubId);
        long at = Call.now();
        JSONObject row = null;
        JSONArray rows = new JSONArray();
        if (action.matches("approve|reject")) {
            for (JSONObject candidate : exchanges) if (candidate.optString("id").equals(call.s("exchangeId"))) row = candidate;
            if (row == null || !"pending".equals(row.optString("status")) || !call.actor().equals(row.optString("senderId")))
                throw call.fail(409, "EXCHANGE_DECIDED", "La solicitud ya no está pendiente.");
            if ("approve".equals(action)) move(call, call.account, server.accounts.get(row.optString("recipientId")), row.optLong("amount"));
            put(put(row, "status", "approve".equals(action) ? "completed" : "rejected"), "updatedAt", at);
        } else {
            JSONArray ids = call.body.has("targetUserIds") ? call.body.optJSONArray("targetUserIds") : new JSONArray().put(call.s("targetUserId"));
            List<StandInServer.Account> targets = new ArrayList<>();
            if (!action.matches("send|request")) throw call.fail(409, "EXCHANGE_UNAVAILABLE", "Esa operación del contador no está disponible.");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                StandInServer.Account target = server.accounts.get(ids.optString(i));
                if (target == null || target == call.account || membership(clubId, target.id) == null)
                    throw call.fail(404, "MEMBER_NOT_FOUND", "Ese jugador no es miembro del club.");
                targets.add(target);
            }
            boolean send = "send".equals(action);
            if (send && call.n("amount", 0) * targets.size() > call.account.balance) throw call.fail(409, "INSUFFICIENT_FUNDS", "No hay fichas suficientes.");
            if (!send && call.n("amount", 0) < 1) throw call.fail(400, "INVALID_AMOUNT", "El importe no es válido.");
            for (StandInServer.Account target : targets) {
                if (send) move(call, call.account, target, call.n("amount", 0));
                StandInServer.Account sender = send ? call.account : target, recipient = send ? target : call.account;
                row = json("id", Call.uuid(), "clubId", clubId, "kind", action, "senderId", sender.id, "senderName", sender.username,
                        "recipientId", recipient.id, "recipientName", recipient.username, "amount", call.n("amount", 0),
                        "status", send ? "completed" : "pending", "createdAt", at, "updatedAt", at);
                exchanges.add(row);
                rows.put(Call.copy(row));
                notify(target.id, clubId, send ? "club-chip-credit" : "exchange", call.account.username + (send ? " te envió fichas." : " te pidió fichas."));
                if (send) put(put(notifications.get(0), "creditedAmount", call.n("amount", 0)), "amountDenominationVersion", 2);
            }
        }
        JSONObject answer = json("requestId", call.requestId(), "duplicate", false);
        if (call.body.has("targetUserIds")) put(answer, "exchanges", rows);
        else put(answer, "exchange", row == null ? null : Call.copy(row));
        for (String echoed : new String[] {"fxIntent", "applyDebt"}) if (call.body.has(echoed)) put(answer, echoed, call.body.opt(echoed));
        return answer;
    }

    private static void move(Call call, StandInServer.Account from, StandInServer.Account to, long amount) {
        if (amount < 1 || amount > from.balance) throw call.fail(409, "INSUFFICIENT_FUNDS", "No hay fichas suficientes.");
        from.balance -= amount;
        to.balance += amount;
    }

    /** GET /api/union/club-tools: one section of a club's tools, as the asking member may see it. */
    private JSONObject tools(Call call) {
        String clubId = call.q("clubId"), section = call.q("section");
        JSONObject membership = member(call, clubId), club = clubs.get(clubId), answer = json("clubId", clubId, "section", section);
        boolean owner = call.actor().equals(club.optString("ownerId"));
        switch (section) {
            case "members": case "counter-members": {
                List<JSONObject> rows = members(clubId);
                // Besides the owner, a super agent moves chips with the club's agents and players, an agent with its players.
                String reach = Map.of("sa", "agent|player", "agent", "player").getOrDefault(membership.optString("clubRole"), "");
                for (JSONObject row : rows) {
                    String userId = row.optString("userId"), role = row.optString("role");
                    boolean managed = owner && !"owner".equals(role), chips = managed || row.optString("clubRole").matches(reach);
                    JSONObject chat = chats.getOrDefault(clubId + " " + userId, json("blocked", false));
                    put(put(row, "clubRoleVersion", versions.getOrDefault("role " + clubId + " " + userId, 0L)), "isOwner", "owner".equals(role));
                    put(chat, "version", versions.getOrDefault("chat " + clubId + " " + userId, 0L));
                    put(put(put(row, "chatRestriction", chat), "canRemove", managed), "canSendChips", chips);
                    put(row, "canRequestChips", chips);
                    if (managed) put(row, "assignableRoles", new JSONArray(List.of("player", "agent", "sa", "gestor")));
                    if (!owner && !userId.equals(call.actor())) row.remove("walletBalance");
                }
                return put(answer, "members", Call.array(rows));
            }
            case "exchanges": {
                JSONArray mine = new JSONArray();
                for (JSONObject row : exchanges)
                    if (row.optString("clubId").equals(clubId) && (call.actor().equals(row.optString("senderId")) || call.actor().equals(row.optString("recipientId"))))
                        mine.put(put(put(Call.copy(row), "canDecide", "pending".equals(row.optString("status")) && call.actor().equals(row.optString("senderId"))),
                                "signedAmount", call.actor().equals(row.optString("recipientId")) ? row.optLong("amount") : -row.optLong("amount")));
                return put(put(put(answer, "exchanges", mine), "available", call.account.balance), "autoReject", false);
            }
            case "access":
                return put(put(put(answer, "clubCreatedAt", club.optLong("createdAt")), "memberJoinedAt", membership.optLong("joinedAt")),
                        "lifecycle", json("canLeave", !owner, "membershipId", membership.optString("id"), "membershipVersion", membership.optLong("version"),
                                "canClose", owner, "clubVersion", club.optLong("version")));
            case "programs": {
                JSONArray list = new JSONArray();
                for (JSONObject tournament : tournaments.values())
                    if (tournament.optString("clubId").equals(clubId) && "open".equals(tournament.optString("status")))
                        list.put(put(Call.copy(tournament), "registered", tournament.optJSONObject("players").has(call.actor())));
                JSONArray mine = new JSONArray();
                for (JSONObject pass : passes.values())
                    if (pass.optString("clubId").equals(clubId) && (call.actor().equals(pass.optString("userId")) || call.actor().equals(pass.optString("issuerId"))))
                        mine.put(Call.copy(pass));
                JSONArray history = new JSONArray();
                for (JSONObject row : subscriptions)
                    if (row.optString("clubId").equals(clubId) && (call.actor().equals(row.optString("userId")) || call.actor().equals(row.optString("issuerId")))) history.put(Call.copy(row));
                return put(put(put(put(answer, "tournaments", list), "passes", mine), "available", call.account.balance), "subscriptionHistory", history);
            }
            case "member-policy": {
                String prefix = "policy " + clubId + " " + call.q("userId") + " ";
                put(put(answer, "userId", call.q("userId")), "canEditRestrictions", owner);
                put(answer, "restrictions", json("game", policies.getOrDefault(prefix + "restrictions", false),
                        "version", versions.getOrDefault(prefix + "restrictions", 0L)));
                put(answer, "stakeLimits", json("limits", policies.getOrDefault(prefix + "stake-limits", new JSONObject()),
                        "version", versions.getOrDefault(prefix + "stake-limits", 0L)));
                for (String kind : new String[] {"alias", "note"})
                    put(answer, kind, json("text", policies.getOrDefault(prefix + kind, ""), "version", versions.getOrDefault(prefix + kind, 0L)));
                return answer;
            }
            case "member-room": return put(answer, "room", null);
            // The report: the stand-in keeps no hands played inside clubs.
            default: return put(put(answer, "tables", new JSONArray()), "hands", 0);
        }
    }

    /** Tournaments: the owner creates and cancels them; members enroll paying the buy-in. */
    private JSONObject program(Call call) {
        String clubId = call.s("clubId"), action = call.s("action");
        member(call, clubId);
        JSONObject tournament = tournaments.get(call.s("tournamentId")), program;
        if ("create".equals(action)) {
            owner(call, clubId);
            if (call.s("name").trim().isEmpty() || call.n("startsAt", 0) <= Call.now() || call.n("buyIn", -1) < 0)
                throw call.fail(400, "INVALID_TOURNAMENT", "Escribe el nombre, la entrada y una fecha futura.");
            program = json("id", Call.uuid(), "clubId", clubId, "name", call.s("name").trim(), "startsAt", call.n("startsAt", 0),
                    "buyIn", call.n("buyIn", 0), "capacity", call.n("capacity", -1), "exclusive", call.body.optBoolean("exclusive"),
                    "status", "open", "players", new JSONObject());
            tournaments.put(program.optString("id"), program);
            program = Call.copy(program);
        } else if (action.matches("ticket|voucher")) {
            // A boleto reserves one tournament's entry, a voucher an amount for any: both paid now from the owner's balance.
            owner(call, clubId);
            boolean ticket = "ticket".equals(action);
            long amount = ticket ? tournament == null ? 0 : tournament.optLong("buyIn") : call.n("amount", 0);
            if (membership(clubId, call.s("targetUserId")) == null || call.n("expiresAt", 0) <= Call.now() || !ticket && amount < 1
                    || ticket && (tournament == null || !"open".equals(tournament.optString("status"))))
                throw call.fail(400, "INVALID_PASS", "Elige miembro, entrada y caducidad.");
            if (amount > call.account.balance) throw call.fail(409, "INSUFFICIENT_FUNDS", "No tienes fichas suficientes.");
            call.account.balance -= amount;
            program = json("id", Call.uuid(), "clubId", clubId, "kind", action, "userId", call.s("targetUserId"), "issuerId", call.actor(),
                    "tournamentId", ticket ? tournament.optString("id") : null, "amount", amount, "expiresAt", call.n("expiresAt", 0), "status", "issued");
            passes.put(program.optString("id"), program);
            program = Call.copy(program);
        } else if ("subscribe".equals(action)) {
            // 30 days of access to the club's exclusive tournaments, granted by the owner to a member.
            owner(call, clubId);
            if (membership(clubId, call.s("targetUserId")) == null) throw call.fail(404, REJECTED, "La membresía ya no existe.");
            program = json("id", Call.uuid(), "clubId", clubId, "issuerId", call.actor(), "issuerName", call.account.username, "userId", call.s("targetUserId"),
                    "recipientName", server.accounts.get(call.s("targetUserId")).username, "grantedAt", Call.now(), "expiresAt", Call.now() + 30L * 86_400_000);
            subscriptions.add(0, program);
            program = Call.copy(program);
        } else if (tournament == null || !tournament.optString("clubId").equals(clubId) || !"open".equals(tournament.optString("status"))) {
            throw call.fail(404, "TOURNAMENT_NOT_FOUND", "El torneo ya no está abierto.");
        } else if ("cancel".equals(action)) {
            owner(call, clubId);
            JSONObject players = tournament.optJSONObject("players");
            for (java.util.Iterator<String> userIds = players.keys(); userIds.hasNext(); ) {
                String userId = userIds.next();
                server.accounts.get(userId).balance += players.optLong(userId);
            }
            for (JSONObject pass : passes.values())
                if (tournament.optString("id").equals(pass.optString("tournamentId")) && !"refunded".equals(pass.optString("status"))) {
                    server.accounts.get(pass.optString("issuerId")).balance += pass.optLong("amount");
                    put(pass, "status", "refunded");
                }
            program = Call.copy(put(tournament, "status", "cancelled"));
        } else if ("enroll".equals(action)) {
            if (tournament.optJSONObject("players").has(call.actor())) throw call.fail(409, "ALREADY_ENROLLED", "Ya estás inscrito.");
            JSONObject pass = passes.get(call.s("passId"));
            if (pass != null && (!"issued".equals(pass.optString("status")) || !call.actor().equals(pass.optString("userId"))
                    || !pass.isNull("tournamentId") && !tournament.optString("id").equals(pass.optString("tournamentId"))))
                throw call.fail(409, "PASS_UNAVAILABLE", "Ese boleto ya no está disponible.");
            long paid = pass == null ? tournament.optLong("buyIn") : 0;
            if (call.account.balance < paid) throw call.fail(409, "INSUFFICIENT_FUNDS", "No tienes fichas suficientes.");
            call.account.balance -= paid;
            if (pass != null) put(put(pass, "status", "used"), "tournamentId", tournament.optString("id"));
            put(tournament.optJSONObject("players"), call.actor(), paid);
            program = json("id", Call.uuid(), "tournamentId", tournament.optString("id"), "userId", call.actor());
        } else throw call.fail(409, "PROGRAM_UNAVAILABLE", "Esa operación de torneos no está disponible.");
        server.changed();
        return json("requestId", call.requestId(), "duplicate", false, "program", put(put(program, "clubId", clubId), "action", action));
    }

    /** A club owner asks the union for chips; the union's administration decides. */
    private JSONObject chipRequest(Call call) {
        JSONObject club = owner(call, call.s("clubId"));
        if (call.n("amount", 0) < 1) throw call.fail(400, "INVALID_AMOUNT", "Escribe cuántas fichas pides.");
        JSONObject request = json("id", Call.uuid(), "clubId", club.optString("id"), "requesterId", call.actor(), "username", club.optString("name"),
                "amount", call.n("amount", 0), "status", "pending", "note", call.s("note"), "createdAt", Call.now());
        chipRequests.put(request.optString("id"), request);
        server.changed();
        return json("requestId", call.requestId(), "duplicate", false, "request", Call.copy(request));
    }

    /** The union's administration approves a club's chip request (the chips go to the owner) or rejects it. */
    private JSONObject decideChipRequest(Call call) {
        JSONObject request = chipRequests.get(call.s("id"));
        if (!unionAdmins.contains(call.actor())) throw call.fail(403, REJECTED, "Sólo la administración de la unión decide las solicitudes.");
        if (request == null || !"pending".equals(request.optString("status")) || !call.s("decision").matches("approve|reject"))
            throw call.fail(409, REJECTED, "La solicitud ya fue decidida.");
        boolean approve = "approve".equals(call.s("decision"));
        put(put(request, "status", approve ? "approved" : "rejected"), "updatedAt", Call.now());
        JSONObject operation = null;
        if (approve) {
            server.accounts.get(request.optString("requesterId")).balance += request.optLong("amount");
            operation = json("id", Call.uuid(), "clubId", request.optString("clubId"), "username", request.optString("username"), "adminUsername", call.account.username,
                    "amount", request.optLong("amount"), "status", "succeeded", "note", request.optString("note"), "createdAt", Call.now(), "updatedAt", Call.now());
            operations.add(0, operation);
        }
        server.changed();
        return json("requestId", call.requestId(), "duplicate", false, "request", Call.copy(request), "operation", operation);
    }

    private static JSONObject profile(JSONObject club, String actor) {
        return json("clubId", club.optString("id"), "name", club.optString("name"), "canManage", actor.equals(club.optString("ownerId")),
                "version", club.optLong("logoVersion"), "logoUrl", club.opt("logoUrl"));
    }

    private JSONObject changeProfile(Call call) {
        JSONObject club = owner(call, call.s("clubId"));
        if (call.n("expectedVersion", -1) != club.optLong("logoVersion")) throw call.fail(409, REJECTED, "El perfil del club cambió.");
        Object logo = call.body.opt("logoDataUrl");
        long version = club.optLong("logoVersion") + 1;
        if (logo instanceof String) {
            String data = (String) logo;
            logos.put(club.optString("id") + ":" + version, Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)));
        }
        put(put(club, "logoVersion", version), "logoUrl", logo instanceof String ? "/api/union/club-logo?clubId=" + club.optString("id") + "&version=" + version : null);
        server.changed();
        return json("profile", profile(club, call.actor()), "requestId", call.requestId(), "duplicate", false);
    }

    // ---- notifications ----

    private int unread(String actor) {
        int count = 0;
        for (JSONObject notice : notifications) if (notice.optString("recipientId").equals(actor) && notice.isNull("readAt")) count++;
        return count;
    }

    private JSONObject notifications(Call call) {
        int limit = Math.min(100, Integer.parseInt(call.query.getOrDefault("limit", "50")));
        List<JSONObject> mine = new ArrayList<>();
        boolean open = call.q("before").isEmpty();
        for (JSONObject notice : notifications) {
            if (!notice.optString("recipientId").equals(call.actor())) continue;
            if (open) mine.add(Call.copy(notice));
            else open = notice.optString("id").equals(call.q("before"));
        }
        boolean more = mine.size() > limit;
        List<JSONObject> shown = mine.subList(0, Math.min(limit, mine.size()));
        return json("notifications", Call.array(shown), "hasMore", more, "nextBefore", more ? shown.get(shown.size() - 1).optString("id") : null,
                "unreadNotifications", unread(call.actor()));
    }

    private JSONObject read(Call call) {
        JSONArray ids = call.body.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            for (JSONObject notice : notifications)
                if (notice.optString("id").equals(ids.optString(i)) && notice.optString("recipientId").equals(call.actor()) && notice.isNull("readAt"))
                    put(notice, "readAt", Call.now());
        server.changed();
        return json("read", true, "ids", ids == null ? new JSONArray() : ids, "unreadNotifications", unread(call.actor()));
    }

    private JSONObject pendingRequests(Call call) {
        int offset = Integer.parseInt(call.query.getOrDefault("offset", "0")), limit = Integer.parseInt(call.query.getOrDefault("limit", "25"));
        List<JSONObject> pending = new ArrayList<>();
        for (JSONObject request : requests.values())
            if ("pending".equals(request.optString("status")) && call.actor().equals(clubs.get(request.optString("clubId")).optString("ownerId")))
                pending.add(put(put(put(Call.copy(request), "kind", "membership"), "clubName", clubs.get(request.optString("clubId")).optString("name")), "canDecide", true));
        List<JSONObject> rows = pending.subList(Math.min(offset, pending.size()), Math.min(offset + limit, pending.size()));
        return json("requests", Call.array(rows), "offset", offset, "limit", limit, "complete", offset + rows.size() >= pending.size(),
                "total", pending.size(), "pendingActionCount", pending.size(), "badgeActionCount", pending.size());
    }
}
