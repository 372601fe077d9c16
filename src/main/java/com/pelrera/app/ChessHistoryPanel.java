/*
 * Shows finished chess matches in a dialog built from a JSONArray. Tapping a match opens a second
 * dialog listing its moves. One adapter class serves both lists, and a flag picks match rows or
 * move rows. Every row, capture badge and list gets a string tag derived from the entry's id or
 * its position.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChessHistoryPanel {
    private static final int TEXT = 0xffeef4ef;
    private static final String PIECES = "kqrbnp";
    private static final String[] PIECE_NAMES = {"rey", "dama", "torre", "alfil", "caballo", "peón"};

    private ChessHistoryPanel() {}

    static void show(Activity activity, JSONArray matches) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Historial de ajedrez")
                .setPositiveButton("Cerrar", null);
        // An empty array shows a plain message instead of a list. Otherwise the tapped position is
        // read back as the same index into matches.
        if (matches.length() == 0) builder.setMessage("Todavía no hay partidas terminadas.");
        else {
            ListView list = list(activity, "chess.history.matches");
            list.setAdapter(new HistoryAdapter(activity, matches, false));
            list.setOnItemClickListener((parent, view, position, id) -> {
                JSONObject match = matches.optJSONObject(position);
                if (match != null) showMoves(activity, match);
            });
            builder.setView(list);
        }
        NativeActionSheet.showImmersive(builder.create());
    }

    private static void showMoves(Activity activity, JSONObject match) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Jugadas · " + result(match)).setPositiveButton("Cerrar", null);
        JSONArray moves = match.optJSONArray("moves");
        // The moves list is shown only when a non-empty "moves" array is present.
        if (moves == null || moves.length() == 0) builder.setMessage("Esta partida no tiene jugadas registradas.");
        else {
            ListView list = list(activity, "chess.history.moves");
            list.setAdapter(new HistoryAdapter(activity, moves, true));
            builder.setView(list);
        }
        NativeActionSheet.showImmersive(builder.create());
    }

    private static final class HistoryAdapter extends BaseAdapter {
        private final Activity activity;
        private final JSONArray entries;
        private final boolean moves;
        HistoryAdapter(Activity activity, JSONArray entries, boolean moves) {
            this.activity = activity; this.entries = entries; this.moves = moves;
        }
        @Override public int getCount() { return entries.length(); }
        @Override public JSONObject getItem(int position) { return entries.optJSONObject(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Move rows are disabled, so only match rows respond to taps.
         */
        @Override public boolean areAllItemsEnabled() { return !moves; }
        @Override public boolean isEnabled(int position) { return !moves; }
        @Override public View getView(int position, View recycled, ViewGroup parent) {
            JSONObject entry = getItem(position);
            if (!moves) {
                TextView match = recycled instanceof TextView ? (TextView) recycled : text(activity, 15);
                match.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
                match.setMinHeight(dp(activity, 48)); match.setGravity(Gravity.CENTER_VERTICAL);
                // A null entry clears the tag and falls back to the default result text. A number
                // of 0 or less leaves out the "Partida" prefix.
                match.setTag(entry == null ? null : "chess.history.match." + entry.optString("id"));
                long number = entry == null ? 0 : entry.optLong("number");
                match.setText((number > 0 ? "Partida " + number + " · " : "") + result(entry));
                return match;
            }
            LinearLayout row = recycled instanceof LinearLayout ? (LinearLayout) recycled : moveRow(activity);
            TextView label = (TextView) row.getChildAt(0), captured = (TextView) row.getChildAt(1);
            // The move number comes from the position, two entries per move. For example, position
            // 3 with color "b", from "e7" and to "e5" reads "2… e7 – e5". Each of color, from and
            // to must match its pattern, or the row reads "Jugada no disponible".
            int half = position / 2;
            int ordinal = position + 1;
            label.setTag("chess.history.move." + ordinal);
            String color = entry == null ? "" : entry.optString("color"),
                    from = entry == null ? "" : entry.optString("from"),
                    square = entry == null ? "" : entry.optString("to"),
                    piece = entry == null ? "" : entry.optString("captured"),
                    promotion = entry == null ? "" : entry.optString("promotion");
            boolean validMove = color.matches("[wb]") && from.matches("[a-h][1-8]") && square.matches("[a-h][1-8]");
            // A king is never accepted as a captured piece, and only q, r, b or n count as a
            // promotion. The piece indexes follow PIECES, so they also select from PIECE_NAMES.
            int pieceIndex = validMove && piece.matches("[qrbnp]") ? PIECES.indexOf(piece.charAt(0)) : -1;
            int promotionIndex = validMove && promotion.matches("[qrbn]") ? PIECES.indexOf(promotion.charAt(0)) : -1;
            label.setText(validMove ? (half + 1) + ("w".equals(color) ? ". " : "… ") + from
                    + (pieceIndex >= 0 ? " × " : " – ") + square
                    + (promotionIndex >= 0 ? " = " + PIECE_NAMES[promotionIndex] : "") : "Jugada no disponible");
            // The visibility and tag of the badge are reset on every bind, so a recycled row does
            // not show the capture it displayed before.
            captured.setVisibility(pieceIndex < 0 ? View.GONE : View.VISIBLE);
            captured.setTag(pieceIndex < 0 ? null : "chess.history.capture." + ordinal);
            if (pieceIndex >= 0) {
                boolean black = "b".equals(color); // A capture by black takes a white piece.
                // "dama" and "torre" take the feminine adjective, so the description reads
                // "blanca" or "negra" for them.
                boolean feminine = pieceIndex == 1 || pieceIndex == 2;
                String side = black ? (feminine ? "blanca" : "blanco") : (feminine ? "negra" : "negro");
                captured.setContentDescription("Pieza capturada: " + PIECE_NAMES[pieceIndex] + " " + side);
                // The code point is offset by pieceIndex in PIECES order. A variation selector is
                // added only for the pawn. The text and background colours flip with the capturing
                // side.
                String symbol = new String(Character.toChars(0x265A + pieceIndex)) + (pieceIndex == 5 ? "\uFE0E" : "");
                captured.setText(symbol); captured.setTextColor(black ? 0xfff4f7f2 : 0xff17251e);
                GradientDrawable capturedBackground = new GradientDrawable();
                capturedBackground.setCornerRadius(dp(activity, 5));
                capturedBackground.setColor(black ? 0xff263c32 : 0xffb8cabd);
                captured.setBackground(capturedBackground);
            }
            return row;
        }
    }

    /**
     * getView reads the label as child 0 and the capture badge as child 1, so the order of addView
     * here must stay as it is.
     */
    private static LinearLayout moveRow(Activity activity) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(activity, 18), dp(activity, 7), dp(activity, 18), dp(activity, 7));
        TextView label = text(activity, 15); label.setTypeface(null, Typeface.BOLD); row.addView(label);
        TextView capture = text(activity, 19); capture.setGravity(Gravity.CENTER);
        capture.setIncludeFontPadding(false);
        // Filling and stroking the glyph with a 0.7 dp stroke thickens the capture symbol.
        capture.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        capture.getPaint().setStrokeWidth(dp(activity, 1) * .7f); capture.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 27));
        params.topMargin = dp(activity, 3); row.addView(capture, params);
        return row;
    }

    private static ListView list(Activity activity, String tag) {
        ListView list = new ListView(activity); list.setTag(tag); list.setBackgroundColor(0xff18221d);
        return list;
    }

    /**
     * A missing match or result gives a generic label. Any winnerColor other than "w" or "b" is
     * shown as a draw.
     */
    private static String result(JSONObject match) {
        JSONObject result = match == null ? null : match.optJSONObject("result");
        if (result == null) return "Partida terminada";
        switch (result.optString("winnerColor")) {
            case "w": return "Victoria de blancas";
            case "b": return "Victoria de negras";
            default: return "Partida terminada · Tablas";
        }
    }

    private static TextView text(Activity activity, int size) {
        TextView view = new TextView(activity); view.setTextColor(TEXT); view.setTextSize(size); return view;
    }

    /**
     * Converts dp to whole pixels, rounding to the nearest.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
