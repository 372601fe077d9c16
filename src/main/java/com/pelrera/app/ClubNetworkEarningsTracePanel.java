/*
 * Shows a player's club earnings in a dialog: a paged list of games fetched through the injected
 * Reader, optional chip-transfer buttons, and replay dialogs for entries that allow it. open()
 * builds the details dialog and starts load(0); each list answer is checked against the current
 * request before it fills the rows. Tapping a replayable row calls loadReplay, which fetches that
 * entry and opens either a card-hand player or a chess/domino stepper. Two revision counters,
 * bumped by close() and by each new request, make late callbacks from older requests do nothing.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubNetworkEarningsTracePanel {
    /**
     * Fetches one page or one entry: an empty entryId asks for the page at offset, and a non-empty
     * one (sent with offset 0) asks for that entry's replay.
     */
    interface Reader {
        void read(String clubId, String playerId, boolean general, int offset, String entryId, NativeApi.Callback callback);
    }

    private final Activity activity;
    private final boolean dark;
    private final Reader reader;
    /**
     * Checked before opening and in every callback; once it turns false, answers are dropped.
     */
    private final BooleanSupplier active;
    private AlertDialog details;
    private AlertDialog playback;
    private TextView status;
    private LinearLayout list;
    private Button previous;
    private Button next;
    private String club;
    private String player;
    private boolean general;
    private boolean traceEarnings;
    /**
     * Start index of the page on screen; it changes only when an answer for the requested offset
     * is accepted.
     */
    private int offset;
    /**
     * Bumped by every load, close and dismissal; a list callback applies its answer only if the
     * value it captured is still current.
     */
    private int listRevision;
    private int replayRevision;
    /**
     * True while a list read is pending, so refresh() does not start a second one.
     */
    private boolean reading;

    ClubNetworkEarningsTracePanel(
            Activity activity, boolean dark, Reader reader, BooleanSupplier active
    ) {
        this.activity = activity;
        this.dark = dark;
        this.reader = reader;
        this.active = active;
    }

    /**
     * Calls close() first, so only one details dialog and one playback dialog exist at a time. The
     * list views, status and paging buttons are built only when showEarnings is true, and load()
     * and refresh() rely on them.
     */
    void open(
            String clubId, String playerId, String playerName, boolean playerIsGeneral,
            boolean showEarnings, Consumer<Boolean> transfer
    ) {
        if (!active.getAsBoolean()) return;
        close();
        club = clubId;
        player = playerId;
        general = playerIsGeneral;
        traceEarnings = showEarnings;
        LinearLayout content = column();
        if (transfer != null) {
            LinearLayout row = column();
            // The consumer gets false for reloading chips and true for withdrawing them.
            row.addView(button("Recargar fichas", () -> transfer.accept(false)));
            row.addView(button("Retirar fichas", () -> transfer.accept(true)));
            content.addView(row);
        }
        if (showEarnings) {
            status = label("");
            content.addView(status);
            ScrollView scroller = new ScrollView(activity);
            list = column();
            scroller.addView(list);
            content.addView(
                    scroller,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(transfer == null ? 350f : 230f)
                    )
            );
            LinearLayout navigation = new LinearLayout(activity);
            // Pages hold 20 rows: from offset 40, "Anteriores" loads 20, and from offset 10 it
            // clamps to 0.
            previous = button("Anteriores", () -> load(Math.max(0, offset - 20)));
            next = button("Siguientes", () -> load(offset + 20));
            navigation.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            navigation.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            content.addView(navigation);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, dialogTheme())
                .setTitle(transfer == null ? "Ganancias de " + playerName : playerName)
                .setView(content)
                .setNegativeButton("Cerrar", null)
                .create();
        details = dialog;
        // If close() and a new open() have already replaced this dialog, the check keeps a late
        // dismissal from clearing the newer dialog's state.
        dialog.setOnDismissListener(closed -> {
            if (details != dialog) return;
            listRevision++;
            reading = false;
            details = null;
        });
        dialog.show();
        if (showEarnings) load(0);
    }

    /**
     * Reloads the current page only when earnings are shown, the dialog is visible, no read is
     * pending and no replay is open.
     */
    void refresh() {
        if (traceEarnings && showing() && !reading && playback == null) load(offset);
    }

    boolean showingPlayer(String clubId, String playerId) {
        // Needs non-null ids, since equals is called on the arguments.
        return showing() && clubId.equals(club) && playerId.equals(player);
    }

    /**
     * Bumping both counters first makes pending list and replay callbacks return early; playback
     * is dismissed before details.
     */
    void close() {
        listRevision++;
        replayRevision++;
        AlertDialog currentPlayback = playback;
        if (currentPlayback != null) currentPlayback.dismiss();
        AlertDialog currentDetails = details;
        if (currentDetails != null) currentDetails.dismiss();
    }

    private boolean showing() {
        return details != null && details.isShowing() && active.getAsBoolean();
    }

    private void load(int requested) {
        int revision = ++listRevision;
        reading = true;
        // Both paging buttons stay disabled until the answer arrives, so one page request is in
        // flight at a time.
        previous.setEnabled(false);
        next.setEnabled(false);
        // The loading text is shown only on the first fill; later page changes keep the old rows
        // until new ones arrive.
        if (list.getChildCount() == 0) status.setText("Cargando partidas…");
        reader.read(club, player, general, requested, "", (response, failure) -> {
            // Ignore answers to superseded requests or after the dialog closed.
            if (revision != listRevision || !showing()) return;
            reading = false;
            // An answer is rejected if the read failed, it is for another club, player or period,
            // it has no entries array, or its offset differs from the one requested; the shown
            // page and offset then stay as they were.
            if (failure != null || !valid(response)
                    || response.optJSONArray("entries") == null
                    || response.optInt("offset", -1) != requested) {
                status.setText(failure == null ? "No se pudo comprobar el historial." : failure.getMessage());
                // After a failure only "Anteriores" may be re-enabled; "Siguientes" stays disabled
                // until a page loads.
                previous.setEnabled(offset > 0);
                return;
            }
            offset = requested;
            long total = response.optLong("total");
            // For a "today" answer with total 1500 this reads "Hoy · " followed by the ChipDisplay
            // form of 1500.
            String text = (general ? "General" : "Hoy") + " · " + ChipDisplay.amount(total);
            if (response.optBoolean("historicalIncomplete")) {
                text += "\nParte del historial anterior no tiene datos de mesa o reproducción.";
            }
            status.setText(text);
            JSONArray entries = response.optJSONArray("entries");
            list.removeAllViews();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                // Each row has the title line, then the short date-time from the epoch millis in
                // "at", the signed amount, and "Abonadas" only when status is exactly "paid".
                String row = entryTitle(entry) + "\n"
                        + DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT
                        ).format(new Date(entry.optLong("at")))
                        + " · " + ChipDisplay.signedAmount(entry.optLong("amount"))
                        + " · " + ("paid".equals(entry.optString("status"))
                                ? "Abonadas" : "Pendientes");
                if (entry.optBoolean("canReplay")) {
                    list.addView(button(row + "\nReproducir", () -> loadReplay(entry)));
                } else {
                    list.addView(label(row));
                }
            }
            if (entries.length() == 0) {
                list.addView(label("No hay partidas con ganancias en este período."));
            }
            previous.setEnabled(offset > 0);
            // A null or absent nextOffset means no later page, so "Siguientes" stays disabled.
            next.setEnabled(!response.isNull("nextOffset"));
        });
    }

    /**
     * The answer must echo the same club and player and period "all" for general or "today"
     * otherwise, so an answer for another player's view is rejected.
     */
    private boolean valid(JSONObject response) {
        return response != null
                && club.equals(response.optString("clubId"))
                && player.equals(response.optString("playerId"))
                && (general ? "all" : "today").equals(response.optString("period"));
    }

    /**
     * Replay errors are written to the list's status label, and the list stays as it is.
     */
    private void loadReplay(JSONObject selected) {
        int revision = ++replayRevision;
        String id = selected.optString("id");
        reader.read(club, player, general, 0, id, (response, failure) -> {
            if (!showing() || revision != replayRevision) return;
            JSONObject summary = response == null ? null : response.optJSONObject("entry");
            JSONObject replay = response == null ? null : response.optJSONObject("replay");
            if (failure != null || !valid(response) || summary == null
                    || !id.equals(summary.optString("id")) || replay == null) {
                status.setText(failure == null ? "La reproducción no está disponible." : failure.getMessage());
                return;
            }
            // Only kind "cards" goes to the hand player; every other kind, including domino, goes
            // to openBoard.
            if ("cards".equals(replay.optString("kind"))) {
                openCards(replay.optJSONObject("hand"));
            } else {
                openBoard(entryTitle(selected), replay);
            }
        });
    }

    private void openCards(JSONObject hand) {
        try {
            HandReplayPanel panel = new HandReplayPanel(
                    activity, hand, "", null, () -> {
                        AlertDialog current = playback;
                        if (current != null) current.dismiss();
                    }
            );
            playback = new AlertDialog.Builder(activity, dialogTheme())
                    .setView(panel)
                    .create();
            playback.setOnDismissListener(closed -> {
                panel.stop();
                playback = null;
            });
            playback.show();
            // After show the window is set to fill the screen in both directions.
            if (playback.getWindow() != null) {
                playback.getWindow().setLayout(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                );
            }
        } catch (Exception error) {
            status.setText("No se pudo leer la mano archivada.");
        }
    }

    private void openBoard(String title, JSONObject replay) {
        boolean chess = "chess".equals(replay.optString("kind"));
        JSONArray board = replay.optJSONArray(chess ? "frames" : "moves");
        // Chess needs at least one frame, because frame 0 is the starting position; a domino
        // replay with no moves still opens, with "Reproducir" disabled.
        if (board == null || (chess && board.length() == 0)) return;
        // Chess with 5 frames gives total 4 and cursor positions 0..4; domino with 5 moves gives
        // total 5, where cursor n shows the table after n moves.
        int total = chess ? board.length() - 1 : board.length();
        LinearLayout content = column();
        TextView caption = label("");
        ReplayChessBoard chessBoard = chess ? new ReplayChessBoard() : null;
        TextView domino = chess ? null : label("");
        View drawing = chess ? chessBoard : domino;
        content.addView(drawing, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(chess ? 245f : 165f)
        ));
        content.addView(caption);
        LinearLayout controls = new LinearLayout(activity);
        // These buttons are local and separate from the list's paging fields; their click handlers
        // are set below.
        Button previous = button("Anterior", () -> {});
        Button play = new Button(activity);
        play.setText("Reproducir");
        play.setEnabled(total > 0);
        Button next = button("Siguiente", () -> {});
        // One-element arrays let the lambdas below share and change the cursor, autoplay flag and
        // the self-posting runnable.
        int[] cursor = { 0 };
        boolean[] autoplay = { false };
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable[] advance = new Runnable[1];
        Runnable update = () -> {
            if (chess) {
                JSONObject frame = board.optJSONObject(cursor[0]);
                chessBoard.position(frame.optString("fen"));
                caption.setText((cursor[0] == 0 ? "Inicio de la partida"
                        : frame.optString("notation")) + " · " + cursor[0] + "/" + total);
                return;
            }
            // Rebuild the domino line from the first move up to the cursor.
            ArrayDeque<String> tiles = new ArrayDeque<>();
            String event = "Inicio de la partida";
            for (int i = 0; i < cursor[0]; i++) {
                JSONObject move = board.optJSONObject(i);
                if (move == null) continue;
                JSONObject tile = move.optJSONObject("tile");
                if ("play".equals(move.optString("action")) && tile != null) {
                    String first = String.valueOf(tile.optInt("first"));
                    String second = String.valueOf(tile.optInt("second"));
                    // A head play goes on the front reversed: after 4|6 at the tail, a head play
                    // of first 3, second 6 shows "6|3   4|6".
                    if ("head".equals(move.optString("side"))) tiles.addFirst(second + "|" + first);
                    else tiles.addLast(first + "|" + second);
                    event = "Asiento " + (move.optInt("seat") + 1)
                            + " colocó " + first + "|" + second;
                } else {
                    // Any move that is not a play with a tile is reported as a pass.
                    event = "Asiento " + (move.optInt("seat") + 1) + " pasó";
                }
            }
            domino.setText(tiles.isEmpty() ? "Mesa vacía" : String.join("   ", tiles));
            caption.setText(event + " · " + cursor[0] + "/" + total);
        };
        Runnable stop = () -> {
            autoplay[0] = false;
            handler.removeCallbacks(advance[0]);
            play.setText("Reproducir");
        };
        advance[0] = () -> {
            // Autoplay stops stepping once it is paused or the playback dialog is gone.
            if (!autoplay[0] || playback == null || !playback.isShowing()) return;
            if (cursor[0] >= total) {
                stop.run();
                return;
            }
            cursor[0]++;
            update.run();
            // Steps one move every 850 ms and stops at the last position.
            handler.postDelayed(advance[0], 850);
        };
        previous.setOnClickListener(clicked -> {
            stop.run();
            cursor[0] = Math.max(0, cursor[0] - 1);
            update.run();
        });
        play.setOnClickListener(clicked -> {
            if (autoplay[0]) {
                stop.run();
                return;
            }
            // Pressing play at the end restarts from the first position.
            if (cursor[0] >= total) cursor[0] = 0;
            autoplay[0] = true;
            play.setText("Pausar");
            update.run();
            handler.postDelayed(advance[0], 850);
        });
        next.setOnClickListener(clicked -> {
            stop.run();
            // Manual steps stop autoplay and keep the cursor within 0..total.
            cursor[0] = Math.min(total, cursor[0] + 1);
            update.run();
        });
        controls.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        controls.addView(play, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        controls.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(controls);
        playback = new AlertDialog.Builder(activity, dialogTheme())
                .setTitle(title).setView(content)
                .setNegativeButton("Cerrar", null)
                .create();
        playback.setOnDismissListener(closed -> {
            stop.run();
            playback = null;
        });
        playback.show();
        // Draws position 0 once the dialog is shown.
        update.run();
    }

    /**
     * For game "domino", tableName "Mesa 1", kind "pass" and number 3 this gives "Mesa 1 · Dominó
     * · Pase 3"; unknown games use "Mesa histórica", and the table name is added only when that
     * key is present and not null.
     */
    private String entryTitle(JSONObject entry) {
        String game;
        switch (entry.optString("game")) {
            case "tres-dos" -> game = GameVariant.TRES_DOS.label;
            case "tres-tres" -> game = GameVariant.TRES_TRES.label;
            case "trio-par" -> game = GameVariant.TRIO.label;
            case "domino" -> game = "Dominó";
            case "chess" -> game = "Ajedrez";
            default -> game = "Mesa histórica";
        }
        if (!entry.isNull("tableName")) game = entry.optString("tableName") + " · " + game;
        String kind = "pass".equals(entry.optString("kind")) ? "Pase" : "Partida";
        return game + " · " + kind + " " + entry.optLong("number");
    }

    /**
     * Draws a chess position from FEN text on an 8×8 grid, with no interaction.
     */
    private final class ReplayChessBoard extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String fen = "";

        ReplayChessBoard() {
            super(activity);
        }

        void position(String value) {
            fen = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The board is the largest square that fits, centred horizontally and aligned to the
            // top.
            float size = Math.min(getWidth(), getHeight()), cell = size / 8f;
            float left = (getWidth() - size) / 2f;
            for (int row = 0; row < 8; row++) for (int column = 0; column < 8; column++) {
                float x = left + column * cell, y = row * cell;
                paint.setColor(ChessBoardArt.squareColor((row + column) % 2 == 0));
                canvas.drawRect(x, y, x + cell, y + cell, paint);
            }
            // Only the piece placement field of the FEN is drawn.
            String[] ranks = fen.split(" ", 2)[0].split("/");
            // A placement field without 8 ranks leaves only the empty squares drawn.
            if (ranks.length != 8) return;
            for (int row = 0; row < 8; row++) {
                int column = 0;
                for (char symbol : ranks[row].toCharArray()) {
                    // A digit skips that many empty squares, so rank "8" is all empty; pieces past
                    // the eighth column are not drawn.
                    if (Character.isDigit(symbol)) column += symbol - '0';
                    else if (column < 8) {
                        ChessBoardArt.drawPiece(
                                canvas, paint, symbol, left + column * cell,
                                row * cell, cell
                        );
                        column++;
                    }
                }
            }
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(8), dp(12), dp(8));
        return layout;
    }

    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(14);
        view.setTextColor(dark ? 0xFFE8EEEE : 0xFF1D3337);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(android.graphics.Typeface.DEFAULT, Typeface.BOLD);
        button.setOnClickListener(clicked -> action.run());
        return button;
    }

    /**
     * Converts dp to pixels: at density 2.0, 12 dp becomes 24.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private int dialogTheme() {
        return dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
    }
}
