/*
 * Builds and drives a practice chess screen from JSON game snapshots. update() checks each
 * snapshot and drops stale ones, then stores the game, position, allowed actions and a 64-square
 * piece array parsed from the FEN before repainting the board, labels, commands and clocks. Taps
 * reach selectSquare and drags reach touchSquare; both resolve a move against the position's
 * legalMoves list before sending an action through the controls. A Held record tracks one drag at
 * a time, with a floating ghost label on the root frame following the finger. A handler loop
 * repaints the clocks every 250 ms while attached, counting down from when each snapshot arrived.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Practice chess screen: board with tap and drag moves, clocks, captures and game commands. */
final class PracticeChess implements PracticeSession.Screen {
    /**
     * File letters in board order, index 0 being the a-file; used both to name squares and to turn
     * a square name back into a column index.
     */
    private static final String FILES = "abcdefgh";
    private final Activity activity;
    private final PracticeSession.Controls controls;
    private final boolean dark;
    private final int textColor;
    private final int mutedColor;
    private final FrameLayout screen;
    private final LinearLayout grid;
    private final TextView status;
    private final TextView capturedByMe;
    private final TextView capturedByRival;
    private final TextView recent;
    private final LinearLayout commands;
    private final TextView[] names = new TextView[2];
    private final TextView[] clocks = new TextView[2];
    /**
     * Filled row by row from the top-left of the displayed board, so iteration order follows the
     * screen rather than ranks; paintBoard and assistedStep iterate it.
     */
    private final LinkedHashMap<String, Button> cells = new LinkedHashMap<>();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable instance so removeCallbacks can cancel exactly the pending tick before
     * another is posted.
     */
    private final Runnable tick = this::tickClocks;
    /**
     * Reused buffer for getLocationOnScreen; every caller reads it right after filling it, because
     * the next call overwrites it.
     */
    private final int[] location = new int[2];
    private JSONObject game, position, permissions;
    /**
     * Placement parsed from the FEN: index 0 is a8, index 63 is h1, and zero marks an empty
     * square.
     */
    private char[] pieces;
    /**
     * version is the last accepted snapshot version, sampledNow the caller's time at that update
     * and sampledAt the device's elapsed realtime then, so clocks can run down between snapshots.
     */
    private long version, sampledNow, sampledAt;
    /**
     * True when the board is drawn from Black's side; set only in layoutBoard.
     */
    private boolean black;
    /**
     * Square of the selected piece, or empty for no selection; never null, so equals calls on it
     * are safe from null.
     */
    private String selected = "";
    /**
     * availableWidth stays 0 until the first layout pass; squareSize is in pixels.
     */
    private int availableWidth, squareSize;
    /**
     * The drag in progress, or null; a new ACTION_DOWN clears the previous one, so at most one
     * exists.
     */
    private Held held;

    PracticeChess(Activity activity, PracticeSession.Controls controls,
                  boolean dark) {
        this.activity = activity;
        this.controls = controls;
        this.dark = dark;
        textColor = dark ? 0xffedf5ef : 0xff172b20;
        mutedColor = dark ? 0xffa6bcad : 0xff526a5c;
        screen = new FrameLayout(activity);
        screen.setTag("practice.chess");
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout body = column();
        body.setPadding(dp(8), dp(4), dp(8), dp(8));
        scroll.addView(body);
        screen.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        body.addView(playerRow(0));
        grid = column();
        grid.setTag("practice.chess.board");
        // Zero size until layoutBoard sets the grid to eight squares on each side.
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(
                0, 0);
        boardParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(grid, boardParams);
        body.addView(playerRow(1));
        status = label(15, textColor);
        status.setTag("practice.chess.status");
        status.setGravity(Gravity.CENTER);
        status.setTypeface(null, Typeface.BOLD);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
        capturedByMe = captureRow(body, "practice.chess.captures.mine");
        capturedByRival = captureRow(body,
                "practice.chess.captures.rival");
        recent = label(12, mutedColor);
        recent.setTag("practice.chess.recent");
        recent.setMaxLines(1);
        recent.setEllipsize(TextUtils.TruncateAt.END);
        recent.setGravity(Gravity.CENTER);
        body.addView(recent);
        commands = new LinearLayout(activity);
        commands.setGravity(Gravity.CENTER);
        body.addView(commands);

        screen.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight,
                                          oldBottom) -> {
            // Rebuilds only on an actual size change; the 16 dp subtracted matches the body's 8 dp
            // left and right padding. Before the first snapshot there is no game, so the width is
            // only stored for later.
            int width = right - left;
            if (width != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop) {
                availableWidth = width - dp(16);
                if (game != null) {
                    layoutBoard();
                    paintBoard();
                }
            }
        });
        screen.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Restarts the clock loop on attach; detaching stops it and drops any drag, since
                // the ghost lives in this frame.
                tickClocks();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                timer.removeCallbacks(tick);
                clearHeld(false);
            }
        });
    }

    @Override
    public View view() { return screen; }

    @Override
    public void close() {
        // Stops the tick loop and removes any ghost without repainting, leaving the screen inert.
        timer.removeCallbacks(tick);
        clearHeld(false);
    }

    @Override
    public void update(JSONObject state, long nowMillis) {
        // Every part is read with opt calls, so a missing object becomes null and falls into the
        // rejection below instead of throwing.
        JSONObject next = state == null ? null : state.optJSONObject("game");
        JSONObject nextPosition = next == null ? null
                : next.optJSONObject("position");
        JSONObject nextPermissions = next == null ? null
                : next.optJSONObject("actions");
        char[] nextPieces = nextPosition == null ? null
                : parseBoard(nextPosition.optString("fen"));
        long nextVersion = state == null ? 0 : state.optLong("version");
        // A snapshot without a readable board, actions, clock or a positive version keeps the
        // previous state and only shows an error line; activeSide and paintClocks rely on every
        // stored game having a clock.
        if (nextPieces == null || nextPermissions == null
                || next.optJSONObject("clock") == null
                || nextVersion < 1) {
            status.setText("No se pudo leer el tablero de práctica.");
            return;
        }
        // Stale snapshots are ignored silently.
        if (nextVersion < version
                || (nextVersion == version && nowMillis < sampledNow)) {
            return;
        }
        String nextYourColor = next.optString("yourColor", "");
        // Two snapshots that both lack a matchId compare equal here and count as the same game.
        boolean sameGame = this.game != null && this.game
                .optString("matchId", "")
                .equals(next.optString("matchId", ""));
        boolean boardChanged = position == null
                || !position.optString("fen").equals(
                nextPosition.optString("fen"));
        // Board, labels and commands are repainted only for a first game, a new version or a
        // changed placement; the clocks are repainted on every accepted snapshot.
        boolean paintBoard = this.game == null
                || nextVersion != version || boardChanged;
        // A drag is abandoned when it can no longer lead to a legal move from the shown board; no
        // repaint here, because the stored state is replaced next.
        if (held != null && (!sameGame || boardChanged
                || !nextPermissions.optBoolean("move"))) clearHeld(false);
        // The selection survives only within the same ongoing game and only while the square still
        // holds a piece of the viewer's colour.
        if (!sameGame
                || !"playing".equals(next.optString("phase"))
                || !owns(nextPieces, selected, nextYourColor)) selected = "";
        // The click sound needs an earlier position of the same playing game, so the first
        // snapshot or a switch to a new match stays silent.
        boolean played = sameGame && boardChanged
                && position != null
                && "playing".equals(next.optString("phase"));
        game = next;
        position = nextPosition;
        permissions = nextPermissions;
        pieces = nextPieces;
        version = nextVersion;
        sampledNow = nowMillis;
        sampledAt = SystemClock.elapsedRealtime();
        if (paintBoard) {
            layoutBoard();
            paintBoard();
            paintInformation();
            paintCommands();
        }
        paintClocks();
        if (played && screen.isAttachedToWindow())
            screen.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Row 0 sits above the board and row 1 below it; displayedColor decides which colour each row
     * shows.
     */
    private LinearLayout playerRow(int position) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        names[position] = label(15, textColor);
        names[position].setSingleLine(true);
        names[position].setEllipsize(TextUtils.TruncateAt.END);
        row.addView(names[position], new LinearLayout.LayoutParams(0, dp(35),
                1));
        clocks[position] = label(16, textColor);
        clocks[position].setGravity(Gravity.CENTER);
        clocks[position].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        clocks[position].setTag("practice.chess.clock." + position);
        row.addView(clocks[position], new LinearLayout.LayoutParams(dp(82),
                dp(34)));
        return row;
    }

    private TextView captureRow(LinearLayout body, String tag) {
        TextView view = label(17, mutedColor);
        view.setTag(tag);
        view.setSingleLine();
        // Text shrinks from 17 sp down to 11 sp in 1 sp steps so a long capture list still fits
        // the single 26 dp line.
        view.setAutoSizeTextTypeUniformWithConfiguration(
                11, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        body.addView(view, new LinearLayout.LayoutParams(-1, dp(26)));
        return view;
    }

    /**
     * Picks the square size from the smaller of the available width and a height budget,
     * rebuilding all 64 buttons only when size or orientation changed. Example at density 2: width
     * 1000 px and screenHeightDp 700 give dp(min(400, 420)) = 800 px, so squares are 800 / 8 = 100
     * px.
     */
    private void layoutBoard() {
        int width = availableWidth > 0 ? availableWidth
                : activity.getResources().getDisplayMetrics().widthPixels
                - dp(24);
        int height = dp(Math.max(184, Math.min(400,
                activity.getResources().getConfiguration().screenHeightDp
                        - 280)));
        // Kept at least 1 because droppedSquare divides drop coordinates by squareSize.
        int nextSize = Math.max(1, Math.min(width, height) / 8);
        boolean nextOrientation = "b".equals(game.optString("yourColor"));
        if (!cells.isEmpty() && nextSize == squareSize
                && black == nextOrientation) return;
        // Any drag is dropped first, since its ghost and cell belong to the buttons about to be
        // discarded.
        clearHeld(false);
        black = nextOrientation;
        squareSize = nextSize;
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
                squareSize * 8, squareSize * 8);
        size.gravity = Gravity.CENTER_HORIZONTAL;
        grid.setLayoutParams(size);
        cells.clear();
        grid.removeAllViews();
        for (int row = 0; row < 8; row++) {
            LinearLayout line = new LinearLayout(activity);
            for (int column = 0; column < 8; column++) {
                String square = squareAt(column, row);
                Button cell = new Button(activity);
                cell.setTag("practice.chess.square." + square);
                cell.setPadding(0, 0, 0, 0);
                cell.setIncludeFontPadding(false);
                cell.setMinWidth(0);
                cell.setMinimumWidth(0);
                cell.setMinHeight(0);
                cell.setMinimumHeight(0);
                cell.setStateListAnimator(null);
                // Glyph size follows the square: 100 px squares get 68 px text.
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        squareSize * 0.68f);
                // The click listener serves taps plus keyboard or accessibility clicks; the touch
                // listener consumes gestures that start on an own movable piece and otherwise
                // returns false so normal click handling runs.
                cell.setOnClickListener(view -> selectSquare(square));
                cell.setOnTouchListener((view, event) ->
                        touchSquare(square, cell, event));
                cells.put(square, cell);
                line.addView(cell, new LinearLayout.LayoutParams(squareSize,
                        squareSize));
            }
            grid.addView(line);
        }
    }

    /**
     * Maps a displayed column and row to a square name. From White's side column 0, row 0 is a8;
     * from Black's side it is h1, and column 7, row 7 is a8.
     */
    private String squareAt(int column, int row) {
        return "" + FILES.charAt(black ? 7 - column : column)
                + (black ? row + 1 : 8 - row);
    }

    /**
     * Recolours and relabels every square from the stored pieces, the last move in history, the
     * selection, check state and the selected piece's legal destinations.
     */
    private void paintBoard() {
        if (pieces == null) return;
        JSONArray history = game.optJSONArray("moves");
        JSONObject last = history == null ? null
                : history.optJSONObject(history.length() - 1);
        String mine = activeSide();
        HashSet<String> targets = new HashSet<>();
        // Targets show only while a piece is selected and moving is allowed, as the destinations
        // of legal moves starting on the selected square.
        JSONArray legal = selected.isEmpty() || !allows("move") ? null
                : position.optJSONArray("legalMoves");
        if (legal != null) for (int i = 0; i < legal.length(); i++) {
            JSONObject move = legal.optJSONObject(i);
            if (move != null && selected.equals(move.optString("from")))
                targets.add(move.optString("to"));
        }
        for (String square : cells.keySet()) {
            Button cell = cells.get(square);
            char piece = pieceAt(pieces, square);
            boolean white = Character.isUpperCase(piece);
            boolean target = targets.contains(square);
            boolean lastMove = last != null && (square.equals(
                    last.optString("from")) || square.equals(
                    last.optString("to")));
            boolean selectedSquare = square.equals(selected);
            // Only the king of the side to move is marked, and only when the position reports
            // check.
            boolean checkedKing = Character.toLowerCase(piece) == 'k'
                    && position.optBoolean("inCheck")
                    && position.optString("turn").equals(
                    white ? "w" : "b");
            // Shades pieces of the side whose clock is running, which need not be the viewer's
            // side; activeSide is empty outside play, so then nothing is shaded.
            boolean mySquare = piece != 0 && mine.equals(
                    white ? "w" : "b");
            // Colour follows file plus rank parity: a1 gives 0 + 0 = 0 and takes the first branch,
            // b1 gives 1 and takes the second.
            boolean light = (square.charAt(0) - 'a'
                    + square.charAt(1) - '1') % 2 == 0;
            int color = light ? (mySquare ? 0xff679a7f : 0xff58876f)
                    : (mySquare ? 0xffeae7cf : 0xffdedec9);
            // Later rules override earlier ones: last move over the base colour, selection over
            // last move, check over everything.
            if (lastMove) color = light ? 0xff75956d : 0xffc8ce9f;
            if (selectedSquare) color = 0xffa99454;
            if (checkedKing) color = 0xffca675c;
            // While a ghost is being dragged its origin square shows no glyph, so the piece
            // appears to have left the board.
            boolean ghost = held != null && held.ghost != null
                    && square.equals(held.square);
            cell.setText(ghost ? "" : glyph(piece));
            cell.setTextColor(white ? 0xfffbfff6 : 0xff102019);
            cell.setShadowLayer(white ? dp(2) : 0, 0, 0, 0xff15281e);
            cell.setSelected(selectedSquare);
            cell.setActivated(mySquare);
            cell.setContentDescription(square + " · " + pieceName(piece)
                    + (checkedKing ? " · En jaque" : "")
                    + (selectedSquare ? " · Seleccionada" : "")
                    + (target ? " · Destino legal" : ""));
            // Empty targets get a small filled dot of 9 dp; occupied targets get a ring almost the
            // square's size, at least 14 dp, so the piece stays visible inside it.
            if (target) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(piece == 0 ? 0x77526348 : 0x00000000);
                if (piece != 0) dot.setStroke(dp(2), 0x99526348);
                LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                        new ColorDrawable(color), dot});
                int mark = piece == 0 ? dp(9)
                        : Math.max(dp(14), squareSize - dp(6));
                drawable.setLayerSize(1, mark, mark);
                drawable.setLayerGravity(1, Gravity.CENTER);
                cell.setBackground(drawable);
            } else cell.setBackgroundColor(color);
        }
    }

    /**
     * Fills the player names, the status line, both capture rows and the last few plies from the
     * stored game.
     */
    private void paintInformation() {
        for (int position = 0; position < names.length; position++) {
            String color = displayedColor(position);
            JSONObject player = player(color);
            names[position].setText(colorName(color) + " · "
                    + (player == null ? "Asiento libre"
                    : player.optString("name", "Jugador"))
                    + (player != null && player.optBoolean("bot")
                    ? " (bot)" : ""));
        }
        JSONObject result = game.optJSONObject("result");
        String turn = activeSide();
        // A result is only reported once the phase is no longer playing; a winner other than w or
        // b is shown as a draw.
        if (result != null && !"playing".equals(game.optString("phase"))) {
            String winner = result.optString("winnerColor");
            String outcome = "w".equals(winner) || "b".equals(winner)
                    ? "Ganan " + colorName(winner).toLowerCase(Locale.ROOT)
                    : "Tablas";
            status.setText(outcome + " · " + reason(
                    result.optString("reason")));
        } else if (turn.isEmpty()) status.setText("Esperando rival");
        else status.setText((turn.equals(game.optString("yourColor"))
                ? "Tu turno" : "Turno de " + colorName(turn)
                .toLowerCase(Locale.ROOT))
                + (position.optBoolean("inCheck") ? " · Jaque" : ""));
        JSONArray history = game.optJSONArray("moves");
        // The two strings are picked by index and swapped with the board orientation, and so is
        // the highlight, so the first row always follows the viewer's side.
        String[] lost = ChessPanel.lostMaterial(pieces, history);
        paintCaptures(capturedByMe, "Tus capturas", lost[black ? 0 : 1],
                black);
        paintCaptures(capturedByRival, "Del rival", lost[black ? 1 : 0],
                !black);
        StringBuilder plies = new StringBuilder();
        // Shows at most the last four plies; a ply without SAN falls back to its from and to
        // squares.
        if (history != null) for (int i = Math.max(0, history.length() - 4);
             i < history.length(); i++) {
            JSONObject ply = history.optJSONObject(i);
            if (ply == null) continue;
            if (plies.length() > 0) plies.append("   ·   ");
            plies.append(ply.optString("san", ply.optString("from")
                    + "–" + ply.optString("to")));
        }
        recent.setText(plies);
        recent.setVisibility(plies.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a visible line of glyphs and a separate spoken description, so screen readers hear
     * piece names instead of symbols.
     */
    private void paintCaptures(TextView view, String prefix, String pieces,
                               boolean highlight) {
        StringBuilder visual = new StringBuilder(prefix).append("  ");
        StringBuilder spoken = new StringBuilder(prefix);
        if (pieces.isEmpty()) {
            visual.append("—");
            spoken.append(" · sin capturas");
        }
        for (char piece : pieces.toCharArray()) {
            // Each piece is drawn with its lower-case letter's glyph so both rows use one symbol
            // set, while the spoken name keeps the piece's own colour.
            visual.append(glyph(Character.toLowerCase(piece)))
                    .append('\ufe0e');
            spoken.append(" · ").append(pieceName(piece));
        }
        view.setText(visual);
        view.setContentDescription(spoken);
        view.setTextColor(highlight ? 0xfff5fbf6 : 0xff17291f);
        view.setBackground(surface(highlight ? 0xff263d32 : 0xffc5d7c8, 6));
    }

    /**
     * Rebuilt from the allowed actions on each repaint; accepting a draw takes precedence over
     * offering one, and resigning goes through a confirmation dialog.
     */
    private void paintCommands() {
        commands.removeAllViews();
        if (allows("new")) command("Nueva partida", "new",
                () -> controls.send("new", new JSONObject()));
        if (allows("acceptDraw")) command("Aceptar tablas", "accept-draw",
                () -> perform("draw-accept"));
        else if (allows("offerDraw")) command("Ofrecer tablas", "offer-draw",
                () -> perform("draw-offer"));
        if (allows("resign")) command("Rendirme", "resign",
                () -> confirm("Rendirme", "La rendición termina la partida.",
                        () -> perform("resign")));
        // The row is hidden when no action is allowed, so it takes no space.
        commands.setVisibility(commands.getChildCount() == 0
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Equal layout weights share the row width between however many commands were added.
     */
    private void command(String label, String id, Runnable action) {
        Button command = new Button(activity);
        command.setText(label);
        command.setAllCaps(false);
        command.setTextColor(textColor);
        command.setTextSize(12);
        command.setMinWidth(0);
        command.setMinimumWidth(0);
        command.setPadding(dp(4), 0, dp(4), 0);
        command.setTag("practice.chess." + id);
        command.setBackground(surface(dark ? 0xff294538 : 0xffdceade, 9));
        command.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(0,
                dp(42), 1);
        size.setMargins(dp(3), dp(4), dp(3), 0);
        commands.addView(command, size);
    }

    /**
     * Cancel simply closes the dialog; only Confirm runs the action.
     */
    private void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Confirmar",
                        (dialog, which) -> action.run())
                .show();
    }

    /**
     * Sends a game action with no move data, for example a draw offer or a resignation.
     */
    private void perform(String type) {
        controls.send("action", request(type, null));
    }

    /**
     * False before the first snapshot, so every command and move path stays disabled until then.
     */
    private boolean allows(String action) {
        return permissions != null && permissions.optBoolean(action);
    }

    /**
     * A tap first tries to complete a move from the current selection to the tapped square;
     * otherwise it toggles selection, keeping it only on a piece of the viewer's colour and
     * clearing it on a second tap of the same square.
     */
    private void selectSquare(String square) {
        if (game == null || !"playing".equals(game.optString("phase"))) return;
        ArrayList<JSONObject> selectedMoves = choices(selected, square);
        if (!selectedMoves.isEmpty()) {
            chooseMove(selectedMoves);
            return;
        }
        selected = selected.equals(square)
                || !owns(pieces, square, game.optString("yourColor"))
                ? "" : square;
        paintBoard();
    }

    /**
     * Returns every legal move between the two squares; more than one entry means they differ only
     * by promotion. Empty when moving is not allowed or there is no origin.
     */
    private ArrayList<JSONObject> choices(String from, String to) {
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray legal = allows("move") ? position.optJSONArray("legalMoves")
                : null;
        if (legal == null || from.isEmpty()) return result;
        for (int i = 0; i < legal.length(); i++) {
            JSONObject move = legal.optJSONObject(i);
            if (move != null && from.equals(move.optString("from"))
                    && to.equals(move.optString("to"))) result.add(move);
        }
        return result;
    }

    /**
     * A single option is played at once; several open a picker listing each promotion piece's
     * name, or "Mover" for an entry without promotion.
     */
    private void chooseMove(ArrayList<JSONObject> options) {
        if (options.size() == 1) {
            move(options.get(0));
            return;
        }
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            String promotion = options.get(i).optString("promotion");
            labels[i] = promotion.isEmpty() ? "Mover"
                    : pieceName(promotion.charAt(0)).split(" ", 2)[0];
        }
        new AlertDialog.Builder(activity)
                .setTitle("Promocionar peón")
                .setItems(labels, (dialog, which) -> move(options.get(which)))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Rechecks the choice against the legal list current at call time, so a pick from a dialog
     * opened before an update is dropped if no longer listed. The selection is cleared and the
     * board repainted before sending.
     */
    private void move(JSONObject selectedMove) {
        for (JSONObject option : choices(selectedMove.optString("from"),
                selectedMove.optString("to"))) {
            if (option.optString("promotion").equals(
                    selectedMove.optString("promotion"))) {
                selected = "";
                paintBoard();
                controls.send("action", request("move", option));
                return;
            }
        }
    }

    /**
     * Starts a drag only on a piece of the viewer's colour while moves are allowed. A movement
     * past touch slop lifts a ghost; release then drops on the square under the finger or a short
     * flick target, or animates the piece back. A release without lift is replayed as a click.
     */
    private boolean touchSquare(String square, Button cell, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!allows("move") || !owns(pieces, square,
                    game.optString("yourColor"))) return false;
            clearHeld(true);
            held = new Held(square, pieceAt(pieces, square), event);
            // Stops the scroll view and other ancestors from taking over the gesture as a scroll
            // once a piece is held.
            cell.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Ignores events after the piece was returned or for another square's cell, leaving them
        // to default handling.
        if (held == null || held.released || !square.equals(held.square)) {
            return false;
        }
        // A cancelled gesture or a second finger returns the piece instead of guessing a drop.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            returnHeld(cell);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float deltaX = event.getRawX() - held.startX;
            float deltaY = event.getRawY() - held.startY;
            // The ghost appears only after the finger travels at least the platform touch slop, so
            // a small jitter still counts as a tap.
            if (held.ghost == null && Math.hypot(deltaX, deltaY)
                    >= ViewConfiguration.get(activity).getScaledTouchSlop()) {
                lift(held, cell);
            }
            if (held.ghost != null) {
                positionGhost(held.ghost, event.getRawX(), event.getRawY());
            }
            if (action == MotionEvent.ACTION_UP) {
                cell.getParent().requestDisallowInterceptTouchEvent(false);
                // Since this listener consumed the down event, the button never saw a full click;
                // performClick delivers the tap to selectSquare.
                if (held.ghost == null) {
                    clearHeld(false);
                    cell.performClick();
                } else {
                    // The exact drop square is tried first, then a short flick toward a
                    // neighbouring square; if neither yields a legal move the piece goes back.
                    ArrayList<JSONObject> options = choices(square,
                            droppedSquare(event.getRawX(), event.getRawY()));
                    if (options.isEmpty()) options = choices(square,
                            assistedStep(held, event, deltaX, deltaY));
                    if (options.isEmpty()) returnHeld(cell);
                    else {
                        // Removing the ghost with a repaint restores the origin glyph before a
                        // move is sent or a promotion picker opens.
                        clearHeld(true);
                        chooseMove(options);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Creates the dragged copy slightly larger than the square and selects the origin so its legal
     * targets are painted.
     */
    private void lift(Held touch, Button cell) {
        TextView ghost = label(25, cell.getCurrentTextColor());
        ghost.setTag("practice.chess.drag");
        ghost.setText(glyph(touch.piece));
        ghost.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                cell.getTextSize() * 1.16f);
        ghost.setGravity(Gravity.CENTER);
        ghost.setPadding(0, 0, 0, 0);
        ghost.setIncludeFontPadding(false);
        ghost.setShadowLayer(dp(4), dp(1), dp(3), 0xff315242);
        ghost.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int size = squareSize + dp(8);
        screen.addView(ghost, new FrameLayout.LayoutParams(size, size));
        touch.ghost = ghost;
        selected = touch.square;
        paintBoard();
    }

    /**
     * Centres the ghost under the finger by converting raw screen coordinates into the frame's
     * coordinates.
     */
    private void positionGhost(TextView ghost, float rawX, float rawY) {
        screen.getLocationOnScreen(location);
        ghost.setX(rawX - location[0]
                - ghost.getLayoutParams().width / 2f);
        ghost.setY(rawY - location[1]
                - ghost.getLayoutParams().height / 2f);
    }

    /**
     * Converts a raw drop point into a square, or empty outside the visible board. Example: with
     * 100 px squares a point 250 px right and 30 px down from the grid's corner is column 2, row
     * 0, which is c8 from White's side.
     */
    private String droppedSquare(float rawX, float rawY) {
        grid.getLocationOnScreen(location);
        int boardX = (int) Math.floor(rawX - location[0]);
        int boardY = (int) Math.floor(rawY - location[1]);
        Rect bounds = new Rect();
        // The visible-rect check rejects drops on parts of the board scrolled out of view.
        if (!grid.getLocalVisibleRect(bounds) || !bounds.contains(boardX, boardY)
                || boardX >= squareSize * 8 || boardY >= squareSize * 8) {
            return "";
        }
        return squareAt(boardX / squareSize, boardY / squareSize);
    }

    /**
     * Turns a quick, short flick of a king or pawn into a one-square move. The flick must end
     * within 250 ms and travel between 0.32 and 1.85 squares along its larger axis; with 100 px
     * squares that is 32 to 185 px.
     */
    private String assistedStep(Held touch, MotionEvent event,
                                float rawDeltaX, float rawDeltaY) {
        char type = Character.toLowerCase(touch.piece);
        float distance = Math.max(Math.abs(rawDeltaX), Math.abs(rawDeltaY));
        if (type != 'k' && type != 'p'
                || event.getEventTime() - touch.startedAt > 250
                || distance < squareSize * 0.32f
                || distance > squareSize * 1.85f) return "";
        // Flips the neighbour offsets for Black's orientation so they point the same way on screen
        // as the finger's deltas.
        int forward = black ? -1 : 1;
        String result = "";
        for (String square : cells.keySet()) {
            int fileStep = (square.charAt(0) - touch.square.charAt(0))
                    * forward;
            int rankStep = (touch.square.charAt(1) - square.charAt(1))
                    * forward;
            if (Math.max(Math.abs(fileStep), Math.abs(rankStep)) != 1) continue;
            // Cosine between the finger's movement and the offset to the neighbour. Example: king
            // on e1 from White's side, dragged 60 px right and 0 down: f1 gives (1, 0) and cosine
            // 1, while f2 gives (1, -1) and 60 / (60 × 1.414) ≈ 0.71.
            double direction = (fileStep * rawDeltaX
                    + rankStep * rawDeltaY)
                    / (Math.hypot(rawDeltaX, rawDeltaY)
                    * Math.hypot(fileStep, rankStep));
            // 0.94 allows about 20 degrees of deviation, and the neighbour must also be a legal
            // destination.
            if (direction < 0.94 || choices(touch.square,
                    square).isEmpty()) continue;
            // Two matching neighbours make the flick ambiguous, so no square is chosen.
            if (!result.isEmpty()) return "";
            result = square;
        }
        return result;
    }

    /**
     * Marks the drag released so later events are ignored, then glides the ghost back to its
     * origin over 135 ms before removing it.
     */
    private void returnHeld(Button cell) {
        Held touch = held;
        if (cell.getParent() != null) {
            cell.getParent().requestDisallowInterceptTouchEvent(false);
        }
        touch.released = true;
        // Without a ghost, or with system animations turned off, the drag is cleared at once.
        if (touch.ghost == null || !ValueAnimator.areAnimatorsEnabled()) {
            clearHeld(true);
            return;
        }
        cell.getLocationOnScreen(location);
        float targetX = location[0] + cell.getWidth() / 2f;
        float targetY = location[1] + cell.getHeight() / 2f;
        screen.getLocationOnScreen(location);
        int size = touch.ghost.getLayoutParams().width;
        touch.ghost.animate()
                .x(targetX - location[0] - size / 2f)
                .y(targetY - location[1] - size / 2f)
                .setDuration(135)
                .withEndAction(() -> {
                    // Clears only if no newer drag replaced this one while the animation ran.
                    if (held == touch) clearHeld(true);
                })
                .start();
    }

    /**
     * Nulling held before removing the ghost lets paintBoard, when repaint is set, show the origin
     * glyph again. Calling it with no drag does nothing.
     */
    private void clearHeld(boolean repaint) {
        Held touch = held;
        if (touch == null) return;
        TextView ghost = touch.ghost;
        held = null;
        if (ghost != null) {
            ghost.animate().cancel();
            screen.removeView(ghost);
        }
        if (repaint) paintBoard();
    }

    /**
     * Removing the pending tick first keeps a single loop even when this is called again on
     * attach.
     */
    private void tickClocks() {
        timer.removeCallbacks(tick);
        paintClocks();
        if (screen.isAttachedToWindow()) timer.postDelayed(tick, 250);
    }

    /**
     * The inactive side shows its stored time; the active side counts down from the deadline, or
     * from its stored time when no deadline is known, minus the device time since the snapshot.
     */
    private void paintClocks() {
        if (game == null) return;
        JSONObject clock = game.optJSONObject("clock");
        String turn = activeSide();
        long visualElapsed = Math.max(0,
                SystemClock.elapsedRealtime() - sampledAt);
        for (int position = 0; position < clocks.length; position++) {
            String color = displayedColor(position);
            boolean active = color.equals(turn);
            long milliseconds = clock.optLong("w".equals(color)
                    ? "whiteMs" : "blackMs");
            if (active) {
                long deadline = clock.optLong("deadlineAt", -1);
                if (deadline > 0 && sampledNow > 0) {
                    // deadlineAt and sampledNow are compared on the caller's time base, so the
                    // device clock only supplies the elapsed part.
                    milliseconds = deadline - sampledNow - visualElapsed;
                } else milliseconds -= visualElapsed;
            }
            milliseconds = Math.max(0, milliseconds);
            // Rounds up to whole seconds so 0:00 appears only at zero: 61001 ms becomes 62000 and
            // shows "1:02", while 1 ms shows "0:01".
            milliseconds = (milliseconds + 999) / 1000 * 1000;
            String text = String.format(Locale.ROOT, "%d:%02d",
                    milliseconds / 60000, milliseconds / 1000 % 60);
            if (!text.contentEquals(clocks[position].getText())) {
                clocks[position].setText(text);
            }
            // A new background is built only on first paint or when the active state flips, not on
            // every 250 ms tick.
            if (clocks[position].getBackground() == null
                    || clocks[position].isActivated() != active) {
                clocks[position].setActivated(active);
                clocks[position].setBackground(surface(active
                        ? (dark ? 0xff346149 : 0xffb8dfbf)
                        : (dark ? 0xff23382d : 0xffddeade), 7));
            }
        }
    }

    private JSONObject player(String color) {
        JSONArray players = game.optJSONArray("players");
        if (players != null) for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player != null && color.equals(player.optString("color"))) {
                return player;
            }
        }
        return null;
    }

    /**
     * The top row shows the opposite of the orientation's colour: from Black's side the top is
     * white, from White's side it is black.
     */
    private String displayedColor(int position) {
        boolean top = position == 0;
        return top == black ? "w" : "b";
    }

    /**
     * Empty outside the playing phase; otherwise the clock's active colour, which update
     * guarantees is present.
     */
    private String activeSide() {
        return game != null && "playing".equals(game.optString("phase"))
                ? game.optJSONObject("clock").optString("activeColor", "") : "";
    }

    /**
     * Builds an action body; move fields are copied only when a move is given, and promotion only
     * when the move carries one.
     */
    private static JSONObject request(String type, JSONObject move) {
        try {
            JSONObject body = new JSONObject().put("type", type);
            if (move != null) {
                body.put("from", move.optString("from"))
                        .put("to", move.optString("to"));
                if (move.has("promotion")) {
                    body.put("promotion", move.optString("promotion"));
                }
            }
            return body;
        } catch (JSONException impossible) {
            // put with a string key and string values does not throw here, so this is reached only
            // if that assumption fails.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Unknown or empty reasons fall back to a generic "game finished" text.
     */
    private static String reason(String type) {
        switch (type) {
            case "checkmate": return "jaque mate";
            case "stalemate": return "ahogado";
            case "repetition": return "repetición";
            case "insufficient-material": return "material insuficiente";
            case "halfmove": return "regla de 75 jugadas";
            case "timeout": return "tiempo agotado";
            case "resigned": return "rendición";
            case "agreed": return "por acuerdo";
            default: return "partida finalizada";
        }
    }

    /**
     * Reads only the piece-placement field of a FEN and returns null unless it has exactly eight
     * ranks that each cover exactly eight files. Example: "8" yields eight empty squares, while
     * "9", "44p" or an empty string are rejected.
     */
    private static char[] parseBoard(String fen) {
        String[] ranks = fen.split(" ", 2)[0].split("/", -1);
        if (ranks.length != 8) return null;
        char[] result = new char[64];
        for (int rank = 0; rank < ranks.length; rank++) {
            int file = 0;
            for (char item : ranks[rank].toCharArray()) {
                if (item >= '1' && item <= '8') file += item - '0';
                else if (file < 8 && "KQRBNPkqrbnp".indexOf(item) >= 0) {
                    result[rank * 8 + file] = item;
                    file++;
                } else return null;
                // Catches digit runs that overshoot the rank, such as "71".
                if (file > 8) return null;
            }
            if (file != 8) return null;
        }
        return result;
    }

    /**
     * False for empty squares and for squares outside the board, since pieceAt returns 0 for both.
     */
    private static boolean owns(char[] pieces, String square,
                                String color) {
        char piece = pieceAt(pieces, square);
        return piece != 0 && color.equals(
                Character.isUpperCase(piece) ? "w" : "b");
    }

    /**
     * Converts a square name to an array index, flipping ranks because the array starts at rank 8:
     * "e1" is file 4, rank 0, so index 7 × 8 + 4 = 60. Malformed names return 0.
     */
    private static char pieceAt(char[] pieces, String square) {
        if (pieces == null || square.length() != 2) return 0;
        int file = FILES.indexOf(square.charAt(0));
        int rank = square.charAt(1) - '1';
        if (file < 0 || rank < 0 || rank > 7) return 0;
        return pieces[(7 - rank) * 8 + file];
    }

    private static String colorName(String color) {
        return "w".equals(color) ? "Blancas" : "Negras";
    }

    /**
     * Maps each letter to consecutive characters from 0x2654, in the same order as the letter
     * string; unknown letters give an empty string.
     */
    private static String glyph(char piece) {
        int index = "KQRBNPkqrbnp".indexOf(piece);
        return index < 0 ? "" : String.valueOf((char) (0x2654 + index));
    }

    /**
     * Builds a Spanish name with colour agreement: the second and third names take the "a" ending,
     * so 'Q' gives "dama blanca" and 'n' gives "caballo negro".
     */
    private static String pieceName(char piece) {
        String[] names = {"rey", "dama", "torre", "alfil", "caballo", "peón"};
        int index = "kqrbnp".indexOf(Character.toLowerCase(piece));
        if (index < 0) return "vacía";
        boolean feminine = index == 1 || index == 2;
        return names[index] + (Character.isUpperCase(piece)
                ? " blanc" : " negr") + (feminine ? "a" : "o");
    }

    /**
     * Rounded background of the given colour; radius is in dp.
     */
    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(int textSize, int color) {
        TextView result = new TextView(activity);
        result.setTextColor(color);
        result.setTextSize(textSize);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(dp(5), 0, dp(5), 0);
        return result;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    /**
     * Converts dp to pixels with rounding: 8 dp at density 2.75 becomes 22 px.
     */
    private int dp(int value) {
        return Math.round(value
                * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * State of one drag: where it started, which piece and when, plus the ghost once lifted and
     * whether it has been returned.
     */
    private static final class Held {
        final String square;
        final char piece;
        final float startX;
        final float startY;
        final long startedAt;
        /**
         * ghost stays null until lift; released is set by returnHeld so later events of the
         * gesture are ignored.
         */
        TextView ghost;
        boolean released;

        Held(String square, char piece, MotionEvent event) {
            this.square = square;
            this.piece = piece;
            startX = event.getRawX();
            startY = event.getRawY();
            startedAt = event.getEventTime();
        }
    }
}
