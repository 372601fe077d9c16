package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): the bolita draws of Florida, club bolita plays,
 * the candado budget, the sports day and the team emblems, kept in memory.
 */
final class Suerte {
    private static final ZoneId FLORIDA = ZoneId.of("America/New_York"), HAVANA = ZoneId.of("America/Havana");
    private static final long CLOSE_LEAD = 15 * 60_000L, MIN_STAKE = 5, MAX_STAKE = 50_000, SELECTION_CAP = 100_000;
    private static final String[] TYPES = {"fijo", "corrido", "parle", "centena", "candado"};
    private static final int[] MULTIPLIERS = {75, 25, 700, 500, 4000};
    private static final int PAYOUT_PERCENT = 90, PAYOUT_VERSION = 1;
    private static final String LEAGUE = "serie-nacional";
    private static final String[][] TEAMS = {{"industriales", "Industriales"}, {"santiago", "Santiago de Cuba"},
            {"pinar", "Pinar del Río"}, {"matanzas", "Matanzas"}, {"villa-clara", "Villa Clara"}, {"camaguey", "Camagüey"}};
    private static final LocalTime[] KICKOFFS = {LocalTime.of(13, 0), LocalTime.of(16, 0), LocalTime.of(19, 30)};
    private final StandInServer server;
    private final Clubs clubs;
    private final List<JSONObject> plays = new ArrayList<>();
    private long candadoBudget;

    Suerte(StandInServer server, Clubs clubs) { this.server = server; this.clubs = clubs; }

    void register() {
        server.get("/api/bolita/results", call -> results(call.q("label"), call));
        server.get("/api/bolita/club", call -> state(call, true));
        server.post("/api/bolita/club/quote", call -> {
            int type = check(call);
            return put(put(put(Call.copy(call.body), "maxAdditionalStakePoints", room(call, type)), "payoutVersion", PAYOUT_VERSION),
                    "denominationVersion", 2);
        });
        server.post("/api/bolita/club/plays", this::play);
        server.get("/api/bolita/club/candado-fund", call -> candado());
        server.post("/api/bolita/club/candado-fund", call -> {
            if (!"set-budget".equals(call.s("action")) || call.n("denominationVersion", 0) != 2 || call.n("amountPoints", -1) < 0)
                throw call.fail(400, "CANDADO_INVALID", "El límite de Candado no es válido.");
            candadoBudget = call.n("amountPoints", 0);
            return put(put(candado(), "receipt", json("requestId", call.requestId(), "action", "set-budget",
                    "amountPoints", candadoBudget, "at", Call.now())), "duplicate", false);
        });
        server.get("/api/sports/day", this::sportsDay);
        server.get("/api/sports/emblems/" + LEAGUE + "/*", this::emblem);
    }

    // ---- draws ----

    private static ZonedDateTime draw(LocalDate date, String period) {
        return ZonedDateTime.of(date, "midday".equals(period) ? LocalTime.of(13, 30) : LocalTime.of(21, 45), FLORIDA);
    }

    /** The first draw of the period whose betting, closed 15 minutes before it, is still open. */
    private static ZonedDateTime next(String period, long now) {
        ZonedDateTime today = draw(Instant.ofEpochMilli(now).atZone(FLORIDA).toLocalDate(), period);
        return today.toInstant().toEpochMilli() - CLOSE_LEAD > now ? today : today.plusDays(1);
    }

    private static JSONObject results(String period, Call call) {
        if (!period.matches("midday|evening")) throw call.fail(400, "BOLITA_INVALID_PERIOD", "Ese sorteo no existe.");
        long now = Call.now(), drawAt = next(period, now).toInstant().toEpochMilli();
        ZonedDateTime last = draw(Instant.ofEpochMilli(now).atZone(FLORIDA).toLocalDate(), period);
        if (last.toInstant().toEpochMilli() > now) last = last.minusDays(1);
        // Pick 3 and Pick 4 follow from the draw's date and period, so every read of one draw agrees.
        int seed = (last.toLocalDate() + period).hashCode() & 0x7FFFFFFF;
        String pick3 = String.format("%03d", seed % 1000), pick4 = String.format("%04d", seed / 1000 % 10000);
        JSONObject result = json("period", period, "drawDate", last.toLocalDate().toString(), "drawAt", last.toInstant().toEpochMilli(),
                "pick3", pick3, "pick4", pick4, "fijo", pick3.substring(1), "centena", pick3,
                "corridos", new JSONArray().put(pick4.substring(0, 2)).put(pick4.substring(2)));
        return json("period", period, "status", "confirmed", "serverNow", now, "result", result,
                "nextDraw", json("drawDate", next(period, now).toLocalDate().toString(), "drawAt", drawAt, "closesAt", drawAt - CLOSE_LEAD));
    }

    // ---- club plays ----

    /** The player's club bolita wallet; a version 1 answer (no denominationVersion) for a version 1 request. */
    private JSONObject state(Call call, boolean version2) {
        JSONObject active = clubs.activeClub(call.actor()), club = active.optJSONObject("club"), binding = active.optJSONObject("binding");
        JSONObject multipliers = new JSONObject();
        for (int type = 0; type < TYPES.length; type++) put(multipliers, TYPES[type], MULTIPLIERS[type]);
        JSONArray mine = new JSONArray();
        for (int index = plays.size() - 1; index >= 0; index--)
            if (plays.get(index).optString("userId").equals(call.actor())) mine.put(plays.get(index));
        JSONObject state = json("club", club == null ? null : json("id", club.optString("id"), "name", club.optString("name"),
                        "membershipId", binding.optString("membershipId"), "selectionVersion", binding.optLong("selectionVersion")),
                "balanceCents", club == null ? 0 : call.account.balance * 100, "minStakePoints", MIN_STAKE, "maxStakePoints", MAX_STAKE,
                "payoutPercent", PAYOUT_PERCENT, "payoutVersion", PAYOUT_VERSION, "multipliers", multipliers,
                "bankAvailable", club != null, "playCommentSupported", true, "plays", mine);
        return version2 ? put(state, "denominationVersion", 2) : state;
    }

    /** The selection must name the player's bound club and an open draw; returns the play type. */
    private int check(Call call) {
        JSONObject active = clubs.activeClub(call.actor()), binding = active.optJSONObject("binding");
        if (binding == null || !binding.optString("clubId").equals(call.s("clubId"))
                || !binding.optString("membershipId").equals(call.s("membershipId"))
                || binding.optLong("selectionVersion") != call.n("selectionVersion", -1))
            throw call.fail(409, "BOLITA_CLUB_CHANGED", "El club activo cambió.");
        if (!call.s("period").matches("midday|evening")
                || !next(call.s("period"), Call.now()).toLocalDate().toString().equals(call.s("drawDate")))
            throw call.fail(409, "BOLITA_DRAW_CLOSED", "El sorteo ya cerró.");
        int type = List.of(TYPES).indexOf(call.s("play"));
        JSONArray numbers = call.body.optJSONArray("numbers");
        boolean valid = type >= 0 && numbers != null && numbers.length() == (type == 2 ? 2 : type == 4 ? 3 : 1);
        for (int index = 0; valid && index < numbers.length(); index++)
            valid = numbers.optString(index).matches(type == 3 ? "[0-9]{3}" : "[0-9]{2}");
        if (!valid) throw call.fail(400, "BOLITA_INVALID_PLAY", "La jugada no es válida.");
        return type;
    }

    /** Stake points the selection still takes: candado is bounded by what is left of its budget. */
    private long room(Call call, int type) {
        long staked = 0;
        for (JSONObject play : plays)
            if (play.optString("drawDate").equals(call.s("drawDate")) && play.optString("period").equals(call.s("period"))
                    && play.optString("play").equals(call.s("play")) && play.optJSONArray("numbers").toString().equals(String.valueOf(call.body.optJSONArray("numbers"))))
                staked += play.optLong("stakePoints");
        return Math.max(0, type == 4 ? candado().optLong("availablePoints") : SELECTION_CAP - staked);
    }

    private JSONObject play(Call call) {
        int type = check(call);
        long stake = call.n("stakePoints", 0);
        if (call.body.has("payoutVersion") && call.n("payoutVersion", 0) != PAYOUT_VERSION)
            throw call.fail(409, "BOLITA_PAYOUT_CHANGED", "El premio cambió.");
        if (stake < MIN_STAKE || stake > MAX_STAKE) throw call.fail(400, "BOLITA_INVALID_STAKE", "El importe no es válido.");
        if (stake > room(call, type)) throw call.fail(409, "BOLITA_BANK_CAPACITY", "La jugada supera el cupo disponible.");
        if (stake > call.account.balance) throw call.fail(409, "BOLITA_INSUFFICIENT_FUNDS", "Fichas insuficientes.");
        call.account.balance -= stake;
        JSONObject play = put(put(put(Call.copy(call.body), "id", call.requestId()), "status", "pending"), "createdAt", Call.now());
        play.remove("requestId");
        plays.add(put(Call.copy(play), "userId", call.actor()));
        return put(put(state(call, call.body.has("denominationVersion")), "play", play), "replayed", false);
    }

    private JSONObject candado() {
        long collected = 0;
        for (JSONObject play : plays) if ("candado".equals(play.optString("play"))) collected += play.optLong("stakePoints");
        long reserved = Math.min(candadoBudget, collected);
        return json("denominationVersion", 2, "budgetPoints", candadoBudget, "reservedPoints", reserved,
                "availablePoints", candadoBudget - reserved, "collectedPoints", collected);
    }

    // ---- sports ----

    /** The day's games: the six teams meet in a rotation that moves one place each day. */
    private JSONObject sportsDay(Call call) {
        LocalDate date;
        try { date = LocalDate.parse(call.q("date")); }
        catch (DateTimeException invalid) { throw call.fail(400, "SPORTS_INVALID_DATE", "La fecha no es válida."); }
        List<String[]> order = new ArrayList<>(List.of(TEAMS).subList(1, TEAMS.length));
        Collections.rotate(order, (int) Math.floorMod(date.toEpochDay(), 5L));
        order.add(0, TEAMS[0]);
        JSONArray matches = new JSONArray();
        long now = Call.now();
        for (int index = 0; index < 3; index++) {
            String[] home = order.get(index), away = order.get(5 - index);
            long start = ZonedDateTime.of(date, KICKOFFS[index], HAVANA).toInstant().toEpochMilli();
            String status = now >= start + 3 * 3_600_000L ? "final" : now >= start ? "en-juego" : "programado";
            int seed = (date + home[0]).hashCode() & 0x7FFFFFFF;
            matches.put(json("id", date + "-" + home[0], "league", "Serie Nacional", "start", start, "status", status,
                    "home", team(home), "away", team(away),
                    "score", "programado".equals(status) ? null : new JSONArray().put(seed % 10).put(seed / 10 % 10)));
        }
        return json("date", date.toString(), "serverNow", now, "matches", matches);
    }

    private static JSONObject team(String[] team) {
        return json("id", team[0], "name", team[1], "emblem", "/api/sports/emblems/" + LEAGUE + "/" + team[0]);
    }

    /** A small PNG in the team's own colour. */
    private Object emblem(Call call) throws Exception {
        String id = call.path.substring(call.path.lastIndexOf('/') + 1);
        for (String[] team : TEAMS)
            if (team[0].equals(id)) {
                BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, team[1].hashCode() & 0xFFFFFF);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        throw call.fail(404, "EMBLEM_NOT_FOUND", "Ese equipo no tiene escudo.");
    }
}
