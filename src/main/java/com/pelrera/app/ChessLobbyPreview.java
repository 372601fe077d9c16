/*
 * Draws a delayed spectator view of one chess room as an 8x8 board with a caption underneath. It
 * is fed first by a live table stream from NativeApi and, while that stream is not ready, by
 * polling the spectate route. setRoom resets all state and calls refresh. refresh opens the
 * stream, schedules fallback polls on a main-thread Handler and sends every payload through
 * ChessSpectatorProjection.read before it replaces frame. The request counter works as a
 * generation number: cancelRead and takeStream increment it, so callbacks from a closed stream or
 * an older poll return without touching state.
 */
package com.pelrera.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ChessLobbyPreview extends View {
    private final NativeApi api;
    private final String actor;
    private final BooleanSupplier current;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks(poll) cancels every pending
     * refresh at once.
     */
    private final Runnable poll = this::refresh;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint artwork = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String roomId = "";
    private String matchId = "";
    private ChessSpectatorProjection frame;
    /**
     * Generation counter that callbacks capture; any mismatch means their result belongs to an
     * abandoned room or stream.
     */
    private long request;
    private boolean reading;
    private NativeApi.TableStream stream;
    private boolean streamReady;
    private boolean streamUnavailable;
    private String label = "Vista de espectador";

    ChessLobbyPreview(Activity activity, NativeApi api, String actor,
                      BooleanSupplier current) {
        super(activity);
        this.api = api;
        this.actor = actor;
        this.current = current;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    void setRoom(String value) {
        // A value that fails the uuid check becomes the empty room, which makes refresh return at
        // its first guard.
        String next = ClubProfilePolicy.uuid(value) ? value : "";
        // Setting the same room again is a no-op, so the open stream and the current frame are
        // kept.
        if (roomId.equals(next)) return;
        cancelRead();
        roomId = next;
        matchId = "";
        frame = null;
        setLabel(roomId.isEmpty() ? "Vista de espectador"
                : "Consultando el tablero retrasado…");
        refresh();
    }

    void refresh() {
        // Polling also stops once the held frame is a complete replay, so a finished game is not
        // fetched again.
        if (!isAttachedToWindow() || !isShown() || roomId.isEmpty()
                || reading || !current.getAsBoolean()
                || frame != null && frame.complete) return;
        // A stream that has stopped running is dropped here and reopened just below, unless a
        // failure marked it unavailable.
        if (stream != null && !stream.running() && !streamUnavailable) {
            stream.close();
            stream = null;
            streamReady = false;
        }
        if (!streamUnavailable && stream == null) {
            // Generation and room are captured so that each callback can tell it is stale after
            // setRoom, detach or takeStream.
            final long generation = request;
            final String room = roomId;
            stream = api.openSpectatorTableStream(actor, room, matchId,
                    new NativeApi.TableFrames() {
                @Override
                public void tableFrame(JSONObject value) {
                    if (generation != request || !current.getAsBoolean()
                            || !room.equals(roomId)) return;
                    ChessSpectatorProjection next =
                            ChessSpectatorProjection.read(value, room, matchId);
                    if (next == null) return;
                    frame = next;
                    matchId = next.matchId;
                    streamReady = true;
                    ui.removeCallbacks(poll);
                    setLabel(next.label());
                }

                @Override
                public void tableConnection(boolean active) {
                    if (generation != request) return;
                    streamReady = active;
                    if (active) ui.removeCallbacks(poll);
                }

                @Override
                public void tableFailure(NativeApi.TableStreamFailure failure) {
                    if (generation != request) return;
                    streamReady = false;
                    // Only a RETRYING failure keeps the stream path open; any other failure sends
                    // later refreshes straight to HTTP polling. A refresh is rescheduled after 4 s
                    // in either case.
                    streamUnavailable =
                            failure != NativeApi.TableStreamFailure.RETRYING;
                    if (failure == NativeApi.TableStreamFailure.DENIED) {
                        frame = null;
                        setLabel("Vista previa no disponible");
                    }
                    ui.removeCallbacks(poll);
                    ui.postDelayed(poll, 4000L);
                }
            });
            // This is a fallback poll after 2.4 s in case the stream delivers nothing; a frame or
            // an active connection cancels it.
            ui.postDelayed(poll, 2400L);
            return;
        }
        // While the stream is delivering frames, no HTTP request is made.
        if (streamReady) return;
        ui.removeCallbacks(poll);
        final long generation = request;
        final String room = roomId;
        reading = true;
        api.chessRequest(actor,
                ChessSpectatorProjection.route(room, matchId), null, (value, error) -> {
                    // A stale response returns without clearing reading, because cancelRead or
                    // takeStream already reset that flag for the newer generation.
                    if (generation != request) return;
                    reading = false;
                    if (!isAttachedToWindow() || !current.getAsBoolean()
                            || !room.equals(roomId)) return;
                    ChessSpectatorProjection next =
                            ChessSpectatorProjection.read(value, room, matchId);
                    if (error == null && next != null
                            && (frame == null
                            || next.serverNow >= frame.serverNow)) {
                        frame = next;
                        matchId = next.matchId;
                        setLabel(next.label());
                    } else if (CachedCatalog.revoked(error)) {
                        frame = null;
                        setLabel("Vista previa no disponible");
                    } else if (frame == null) {
                        setLabel("Vista previa no disponible");
                    }
                    // Polling continues every 5 s while no stream is delivering and the game is
                    // not complete.
                    if (!streamReady
                            && (frame == null || !frame.complete)) {
                        ui.postDelayed(poll, 5000L);
                    }
                });
    }

    ChessSpectatorProjection snapshot() { return frame; }

    NativeApi.TableStream takeStream() {
        // Only a stream that already holds a snapshot is handed over; otherwise null is returned
        // and this view keeps ownership.
        if (stream == null || stream.snapshot() == null) return null;
        NativeApi.TableStream value = stream;
        stream = null;
        streamReady = false;
        // Incrementing the generation stops this view's stream callbacks from acting on a stream
        // now owned by the caller.
        request++;
        reading = false;
        ui.removeCallbacks(poll);
        return value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelRead();
        super.onDetachedFromWindow();
    }

    /**
     * Also clears streamUnavailable, so a new room or a reattachment tries the stream again.
     */
    private void cancelRead() {
        if (stream != null) stream.close();
        stream = null;
        streamUnavailable = false;
        streamReady = false;
        ui.removeCallbacks(poll);
        request++;
        reading = false;
    }

    private void setLabel(String value) {
        label = value;
        setContentDescription("Tablero de ajedrez. " + value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(0xFF172720);
        c.drawRoundRect(0f, 0f, getWidth(), getHeight(),
                12f * density, 12f * density, paint);
        // The board is square and leaves 20dp across and 28dp below for the caption. For example,
        // a 300x200 view at density 1 gives side = min(280, 172) = 172 and squares of 21.5.
        float side = Math.min(getWidth() - 20f * density,
                getHeight() - 28f * density);
        ChessSpectatorProjection projection = frame;
        if (projection != null && side > 0f) {
            // read already rejected payloads whose fen gives a null board, so squares is non-null
            // here; index 0 is drawn at the top-left.
            char[] squares = ChessPanel.board(projection.table.optJSONObject(
                    "position").optString("fen"));
            float left = (getWidth() - side) / 2f;
            float top = 5f * density;
            float square = side / 8f;
            for (int index = 0; index < 64; index++) {
                int row = index / 8;
                int column = index % 8;
                float x = left + column * square;
                float y = top + row * square;
                boolean light = (row + column) % 2 == 0;
                paint.setColor(ChessBoardArt.squareColor(light));
                c.drawRect(x, y, x + square, y + square, paint);
                // Rank digits go in the left column, with 8 on the top row, and file letters a to
                // h go along the bottom row.
                if (column == 0 || row == 7) ChessBoardArt.coordinate(c,
                        artwork, column == 0 ? String.valueOf(8 - row)
                                : "",
                        row == 7 ? String.valueOf((char) ('a' + column))
                                : "",
                        light, x, y, square);
                if (squares[index] != 0) ChessBoardArt.drawPiece(c, artwork,
                        squares[index], x, y, square);
            }
        }
        paint.setTextSize(11f
                * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xFFD1E5DA);
        // With no frame the caption is centred vertically; with a board it sits 7dp above the
        // bottom edge.
        float textY = frame == null
                ? getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f
                : getHeight() - 7f * density;
        c.drawText(label, getWidth() / 2f, textY, paint);
    }
}
