package com.pelrera.server;

import static com.pelrera.server.Call.json;
import static com.pelrera.server.Call.put;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server (not the real one): the chess a table screen needs to move on. Each
 * piece moves as far as it plainly reaches (no check, castling or en passant); taking the king ends
 * the match; a stand asked for during a match takes effect when it ends. Money: the stake goes into
 * the pot on sitting down, the pot less 5 % to the winner.
 */
final class Chess {
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1";
    private static final String FILES = "abcdefgh";
    private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}},
            LINES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}, DIAGONALS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}},
            ALL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private Chess() {}

    /** The table as a player (or, with mine null, anyone) sees it: clock run down to now, seats and actions. */
    static JSONObject view(JSONObject view, JSONObject mine) {
        boolean playing = "playing".equals(view.optString("phase"));
        JSONArray players = view.optJSONArray("players"), colors = new JSONArray();
        String free = "wb";
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            put(player, "name", player.optString("username"));
            free = free.replace(player.optString("color"), "");
        }
        for (char color : free.toCharArray()) colors.put(String.valueOf(color));
        JSONObject clock = view.optJSONObject("clock");
        String color = mine == null ? "" : mine.optString("color"), turn = playing ? clock.optString("activeColor") : "";
        if (playing) {
            String side = "w".equals(turn) ? "whiteMs" : "blackMs";
            put(clock, side, Math.max(0, clock.optLong(side) - (Call.now() - clock.optLong("turnStartedAt"))));
        }
        clock.remove("turnStartedAt");
        boolean move = playing && turn.equals(color), offered = view.has("drawOfferFrom");
        JSONObject position = view.optJSONObject("position");
        put(position, "legalMoves", move ? legalMoves(position.optString("fen")) : new JSONArray());
        put(put(view, "yourColor", mine == null ? null : color), "availableColors", colors);
        put(view, "standAfterHand", mine != null && mine.optBoolean("standAfterHand"));
        return put(view, "actions", json("presence", mine != null, "join", mine == null && colors.length() > 0, "move", move,
                "search", mine != null && !playing && !view.optBoolean("searching"),
                "leave", mine != null && !playing, "stand", mine != null && !playing, "standAfterHand", mine != null && playing,
                "resign", mine != null && playing,
                "offerDraw", mine != null && playing && !offered,
                "acceptDraw", mine != null && playing && offered && !color.equals(view.optString("drawOfferFrom"))));
    }

    /** Fails before anything changes when the caller's chips do not cover the stake (of a table or a create request). */
    static JSONObject afford(Call call, JSONObject table) {
        if (call.account.balance < table.optLong("stake")) throw call.fail(409, "INSUFFICIENT_FUNDS", "No tienes fichas suficientes para la entrada.");
        return table;
    }

    /** Whether the account plays from an agent's play wallet: the agent wallets route has one for it. */
    static boolean agent(StandInServer server, StandInServer.Account account) {
        try {
            return !((JSONObject) server.routes.get("GET /api/game/agent-wallets").answer(new Call("GET", "/api/game/agent-wallets", Map.of(), null, account))).isNull("wallets");
        } catch (Exception failure) { throw new IllegalStateException(failure); }
    }

    /** A new match on a full table: the start position and both clocks at the table's initial time. */
    static void start(JSONObject table) {
        long initial = table.optJSONObject("timeControl").optLong("initialSeconds", 600) * 1000;
        put(put(put(table, "phase", "playing"), "matchId", Call.uuid()), "moves", new JSONArray());
        put(table, "position", json("fen", START));
        put(table, "clock", json("activeColor", "w", "whiteMs", initial, "blackMs", initial, "turnStartedAt", Call.now()));
        for (String key : new String[] {"drawOfferFrom", "result", "settlement", "searching"}) table.remove(key);
    }

    /** Every move of the side to move; a pawn reaching the last rank gives one move per promotion. */
    static JSONArray legalMoves(String fen) {
        char[] board = board(fen);
        boolean white = "w".equals(fen.split(" ")[1]);
        JSONArray moves = new JSONArray();
        for (int from = 0; from < 64; from++) {
            char piece = Character.toLowerCase(board[from]);
            if (piece == '.' || Character.isUpperCase(board[from]) != white) continue;
            int row = from / 8, col = from % 8, step = white ? -1 : 1;
            if (piece == 'p') {
                if (free(board, row + step, col)) {
                    add(moves, board, from, row + step, col);
                    if (row == (white ? 6 : 1) && free(board, row + 2 * step, col)) add(moves, board, from, row + 2 * step, col);
                }
                for (int side = -1; side <= 1; side += 2)
                    if (inside(row + step, col + side) && taken(board, row + step, col + side, !white)) add(moves, board, from, row + step, col + side);
                continue;
            }
            for (int[] way : piece == 'n' ? KNIGHT : piece == 'r' ? LINES : piece == 'b' ? DIAGONALS : ALL)
                for (int r = row + way[0], c = col + way[1]; inside(r, c) && !taken(board, r, c, white); r += way[0], c += way[1]) {
                    add(moves, board, from, r, c);
                    if ("nk".indexOf(piece) >= 0 || board[r * 8 + c] != '.') break;
                }
        }
        return moves;
    }

    /** Plays the caller's move; true when it took the king. */
    static boolean move(Call call, JSONObject table, String color) {
        JSONObject position = table.optJSONObject("position"), clock = table.optJSONObject("clock");
        String fen = position.optString("fen"), promotion = call.s("promotion");
        if (!"playing".equals(table.optString("phase")) || !color.equals(clock.optString("activeColor")))
            throw call.fail(409, "NOT_YOUR_TURN", "No es tu turno.");
        boolean known = false;
        JSONArray legal = legalMoves(fen);
        for (int i = 0; i < legal.length(); i++)
            known |= legal.optJSONObject(i).optString("from").equals(call.s("from"))
                    && legal.optJSONObject(i).optString("to").equals(call.s("to"))
                    && legal.optJSONObject(i).optString("promotion").equals(promotion);
        if (!known) throw call.fail(409, "ILLEGAL_MOVE", "Esa jugada no es posible.");
        char[] board = board(fen);
        int from = index(call.s("from")), to = index(call.s("to"));
        char captured = board[to];
        board[to] = promotion.isEmpty() ? board[from] : "w".equals(color) ? Character.toUpperCase(promotion.charAt(0)) : promotion.charAt(0);
        board[from] = '.';
        String next = "w".equals(color) ? "b" : "w", spent = "w".equals(color) ? "whiteMs" : "blackMs";
        long now = Call.now();
        put(clock, spent, clock.optLong(spent) - (now - clock.optLong("turnStartedAt"))
                + table.optJSONObject("timeControl").optLong("incrementSeconds") * 1000);
        put(put(clock, "activeColor", next), "turnStartedAt", now);
        JSONObject record = json("from", call.s("from"), "to", call.s("to"), "color", color);
        if (!promotion.isEmpty()) put(record, "promotion", promotion);
        if (captured != '.') put(record, "captured", String.valueOf(Character.toLowerCase(captured)));
        table.optJSONArray("moves").put(record);
        put(position, "fen", fen(board, next));
        return Character.toLowerCase(captured) == 'k';
    }

    /** Ends the match in play: the result, and the pot less 5 % paid to the winner or split on a draw. */
    static void finish(JSONObject table, String winnerColor, Map<String, StandInServer.Account> accounts) {
        long pot = 2 * table.optLong("stake"), fee = pot * 5 / 100;
        long white = winnerColor == null ? (pot - fee) / 2 : "w".equals(winnerColor) ? pot - fee : 0, black = pot - fee - white;
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++)
            accounts.get(players.optJSONObject(i).optString("userId")).balance += "w".equals(players.optJSONObject(i).optString("color")) ? white : black;
        put(put(table, "phase", "finished"), "result", json("winnerColor", winnerColor));
        put(table, "settlement", json("pot", pot, "fee", fee, "payouts", json("w", white, "b", black)));
        put(table.optJSONObject("clock"), "activeColor", "");
        table.remove("drawOfferFrom");
    }

    /** After a seat is left: its stake comes back while waiting; after a match, whoever stays pays in for the next one. */
    static void vacated(JSONObject table, StandInServer.Account leaver, Map<String, StandInServer.Account> accounts) {
        if ("waiting".equals(table.optString("phase"))) leaver.balance += table.optLong("stake");
        if (!"finished".equals(table.optString("phase"))) return;
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++) accounts.get(players.optJSONObject(i).optString("userId")).balance -= table.optLong("stake");
        put(table, "phase", "waiting");
        table.remove("result");
        table.remove("settlement");
    }

    private static char[] board(String fen) {
        StringBuilder squares = new StringBuilder();
        for (char token : fen.split(" ")[0].toCharArray())
            if (Character.isDigit(token)) squares.append(".".repeat(token - '0'));
            else if (token != '/') squares.append(token);
        return squares.toString().toCharArray();
    }

    private static String fen(char[] board, String turn) {
        StringBuilder fen = new StringBuilder();
        for (int square = 0; square < 64; square++) {
            if (board[square] != '.') fen.append(board[square]);
            else if (fen.length() > 0 && Character.isDigit(fen.charAt(fen.length() - 1)) && square % 8 > 0)
                fen.setCharAt(fen.length() - 1, (char) (fen.charAt(fen.length() - 1) + 1));
            else fen.append('1');
            if (square % 8 == 7 && square < 63) fen.append('/');
        }
        // Castling rights, the en passant square and both move counters are always written as "- -
        // 0 1", unlike the FEN standard, where the halfmove clock and fullmove number advance as
        // play goes on, so every position this stub produces reads as move 1.
        return fen + " " + turn + " - - 0 1";
    }

    private static boolean inside(int row, int col) { return row >= 0 && row < 8 && col >= 0 && col < 8; }

    private static boolean free(char[] board, int row, int col) { return inside(row, col) && board[row * 8 + col] == '.'; }

    /** A piece of the given side stands there. */
    private static boolean taken(char[] board, int row, int col, boolean white) {
        char piece = board[row * 8 + col];
        return piece != '.' && Character.isUpperCase(piece) == white;
    }

    private static int index(String square) { return (8 - (square.charAt(1) - '0')) * 8 + FILES.indexOf(square.charAt(0)); }

    private static void add(JSONArray moves, char[] board, int from, int row, int col) {
        String origin = "" + FILES.charAt(from % 8) + (8 - from / 8), target = "" + FILES.charAt(col) + (8 - row);
        if (Character.toLowerCase(board[from]) == 'p' && (row == 0 || row == 7))
            for (String promotion : new String[] {"q", "r", "b", "n"}) moves.put(json("from", origin, "to", target, "promotion", promotion));
        else moves.put(json("from", origin, "to", target));
    }
}
