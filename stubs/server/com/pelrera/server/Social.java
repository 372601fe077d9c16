package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): profiles and their photos, the play rules and
 * reports and table chat, kept in memory (voice is in Notices).
 */
final class Social {
    private static final String RULES = "Trata a los demás con respeto en el chat, la voz, los nombres y los logos. "
            + "Se prohíben las amenazas, el acoso, el odio, el contenido sexual, la explotación de menores, "
            + "el fraude, los datos privados de otras personas y la publicidad no solicitada. Puedes "
            + "denunciar conductas o contenido y bloquear a otros jugadores. Administración revisa las "
            + "denuncias y puede ocultar contenido o suspender el chat y la voz.";
    private final StandInServer server;
    private final Set<String> accepted = new HashSet<>(), blocks = new HashSet<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, List<JSONObject>> chats = new HashMap<>();

    Social(StandInServer server) { this.server = server; }

    void register() {
        server.get("/api/profile", call -> json("profile", profile(account(call, call.q("userId")))));
        server.post("/api/profile/photo", this::changePhoto);
        server.get("/api/profile/photo", call -> {
            StandInServer.Account account = account(call, call.q("userId"));
            if (account.photo == null || !String.valueOf(account.photoVersion).equals(call.q("version")))
                throw call.fail(404, "PHOTO_NOT_FOUND", "El jugador no tiene foto.");
            return account.photo;
        });
        server.get("/api/play-moderation", call -> {
            JSONArray blocked = new JSONArray();
            for (String block : blocks)
                if (block.startsWith(call.actor() + " ")) {
                    StandInServer.Account other = server.accounts.get(block.substring(block.indexOf(' ') + 1));
                    blocked.put(json("id", other.id, "name", other.username));
                }
            return json("accepted", accepted.contains(call.actor()), "rules", json("version", 1, "text", RULES), "blocked", blocked);
        });
        server.post("/api/play-moderation/accept", call -> {
            if (call.n("version", 0) != 1) throw call.fail(409, "RULES_CHANGED", "Las normas cambiaron. Vuelve a leerlas.");
            accepted.add(call.actor());
            return json("accepted", true);
        });
        server.post("/api/play-moderation/report", call -> {
            reports.add(put(Call.copy(call.body), "reporterId", call.actor()));
            return json("saved", true);
        });
        server.post("/api/play-moderation/block", call -> {
            if (server.accounts.get(call.s("targetId")) == null) throw call.fail(404, "PLAYER_NOT_FOUND", "El jugador no existe.");
            boolean block = call.body.optBoolean("blocked");
            if (block) blocks.add(call.actor() + " " + call.s("targetId")); else blocks.remove(call.actor() + " " + call.s("targetId"));
            return json("blocked", block, "targetId", call.s("targetId"));
        });
        server.get("/api/play-moderation/queue", call -> json("reports", Call.array(reports)));
        server.get("/api/chess/chat", call -> json("canSend", true, "messages", Call.array(chats.getOrDefault(call.q("roomId"), List.of())
                .stream().filter(message -> !blocks.contains(call.actor() + " " + message.optString("userId"))).toList())));
        server.post("/api/chess/chat", this::say);
        server.post("/api/table-social/message", this::say);
    }

    boolean accepted(String actor) { return accepted.contains(actor); }

    private StandInServer.Account account(Call call, String userId) {
        StandInServer.Account account = server.accounts.get(userId);
        if (account == null) throw call.fail(404, "PLAYER_NOT_FOUND", "El jugador no existe.");
        return account;
    }

    private static JSONObject profile(StandInServer.Account account) {
        return json("userId", account.id, "username", account.username, "version", account.photoVersion,
                "photoUrl", account.photo == null ? null : "/api/profile/photo?userId=" + account.id + "&version=" + account.photoVersion);
    }

    private JSONObject changePhoto(Call call) {
        StandInServer.Account account = call.account;
        if (call.n("expectedVersion", -1) != account.photoVersion)
            throw call.fail(409, "PROFILE_PHOTO_CHANGED", "Tu foto cambió en otro dispositivo. Vuelve a intentarlo.");
        Object photo = call.body.opt("photoDataUrl");
        account.photo = photo instanceof String ? Base64.getDecoder().decode(((String) photo).substring(((String) photo).indexOf(',') + 1)) : null;
        account.photoVersion++;
        server.changed();
        return json("profile", profile(account), "duplicate", false);
    }

    private JSONObject say(Call call) {
        String text = call.s("text").trim();
        if (text.isEmpty() || text.length() > 300) throw call.fail(400, "INVALID_MESSAGE", "Escribe un mensaje de hasta 300 caracteres.");
        JSONObject message = json("id", Call.uuid(), "roomId", call.s("roomId"), "userId", call.actor(), "username", call.account.username,
                "text", text, "createdAt", Call.now());
        chats.computeIfAbsent(call.s("roomId"), key -> new ArrayList<>()).add(message);
        server.changed();
        return json("message", Call.copy(message));
    }
}
