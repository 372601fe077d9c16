package com.pelrera.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
	private static final Typeface TABLE_BRAND = Typeface.create("serif", Typeface.BOLD);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TableLayout layout;
	private JSONObject room;
	private boolean darkSurface;
	private final float[][] points;
	private boolean previewOnly;
	private String classicSurfaceLabel;
	private String[] nearbyUsers;

	private String layoutVariant;

	/**
	 * Builds the drawable state from the room JSON. Without a live hand, phase becomes "waiting"
	 * and pot, bets, folds, cards and board are all zeroed.
	 */
	private static TablePresentation.State publicState(JSONObject room, JSONObject[][] changedCards) {
		boolean hand = TablePreviewProjection.hasHand(room);
		GameVariant variant = SnapshotRules.variant(room);
		TablePresentation.State state = new TablePresentation.State();
		state.variant = variant.id;
		state.gameRulesVersion = room.optInt("gameRulesVersion", 1);
		state.privateCards = variant.privateCards; state.communityCards = variant.communityCards;
		state.id = room.optString("id"); state.version = room.optLong("version");
		state.hand = room.optLong("handNumber"); state.phase = hand ? room.optString("phase") : "waiting";
		state.pot = hand ? room.optLong("pot") : 0; state.startedAt = room.optLong("handStartedAt");
		state.boardCount = hand ? Math.min(state.communityCards, array(room, "board").length()) : 0;
		JSONArray players = array(room, "players");
		for (int i = 0; i < players.length(); i++) {
			JSONObject source = players.optJSONObject(i);
			if (source == null) continue; int seat = source.optInt("seat", -1);
			if (seat < 0 || seat >= 6) continue;
			TablePresentation.Player player = new TablePresentation.Player();
			player.id = source.optString("id"); player.seat = seat;
			player.chips = source.optLong("chips");
			player.bet = hand ? source.optLong("bet") : 0;
			player.folded = hand && source.optBoolean("folded");
			player.sittingOut = source.optBoolean("sittingOut") || source.optBoolean("paused");
			JSONArray cards = array(source, "cards"); player.cardCount = hand ? Math.min(state.privateCards, cards.length()) : 0;
			// Bit c of faceMask is set only for card entries that are objects. Other entries still
			// count toward cardCount but stay face down.
			for (int c = 0; c < player.cardCount; c++) if (cards.optJSONObject(c) != null) { player.faceMask |= 1 << c; player.cardIds[c] = key(cards.optJSONObject(c)); }
			if (hand && state.gameRulesVersion == 2) {
				// A malformed count, such as a round outside drawCounts, ends the loop. Counts
				// already written stay.
				try { JSONArray counts = TablePreviewProjection.publicDrawCounts(source, variant.maxDrawCards, variant.drawRounds);
					for (int c = 0; c < counts.length(); c++) { JSONObject count = counts.optJSONObject(c); player.drawCounts[count.optInt("round")] = count.optInt("count"); }
				} catch (Exception ignored) {}
			}
			// Draw slots and swapped cards are read only for the viewer's own seat. This is also
			// where ownSeat is set.
			if (hand && player.id.equals(room.optString("meId"))) {
				state.ownSeat = seat; JSONArray changes = array(source, "drawChanges");
				for (int i2 = 0; i2 < changes.length(); i2++) { JSONObject change = changes.optJSONObject(i2);
					if (change == null) continue; int round = change.optInt("round", -1); JSONArray indexes = array(change, "indices");
					// Rounds outside drawSlots, and changes with more indices than maxDrawCards,
					// are dropped whole.
					if (round < 0 || round >= player.drawSlots.length || indexes.length() > variant.maxDrawCards) continue;
					// Slots must be in range and distinct, otherwise the change is ignored
					int[] slots = new int[indexes.length()]; boolean ok = true; int seen = 0;
					for (int c = 0; c < slots.length; c++) { int card = indexes.optInt(c, -1);
						// The seen bitmask rejects repeats. For example, indices [0, 2] leave seen
						// = 0b101, so a later 0 or 2 rejects the whole change.
						if (card < 0 || card >= state.privateCards || (seen & (1 << card)) != 0) { ok = false; break; }
						seen |= 1 << card; slots[c] = card; }
					if (!ok) continue; player.drawSlots[round] = slots; player.drawEventIds[round] = change.optLong("eventId");
					JSONArray dealt = array(change, "cards");
					// Replacement ids are kept only when exactly one dealt card exists per chosen
					// slot.
					if (dealt.length() == slots.length) { String[] ids = new String[slots.length];
						for (int c = 0; c < ids.length; c++) ids[c] = key(dealt.optJSONObject(c)); player.drawCardIds[round] = ids;
						if (round < changedCards.length && changedCards[round] != null) {
							// Discarded ids are the cards that sat at these slots in changedCards
							// for the same round, so the slot order matches the dealt ids.
							String[] removed = new String[slots.length]; for (int c = 0; c < removed.length; c++) removed[c] = key(changedCards[round][slots[c]]);
							player.discardedCardIds[round] = removed; } } } }
			state.players[seat] = player; if (hand && player.id.equals(room.optString("dealerId"))) state.dealerSeat = seat;
		}
		JSONArray sourceEvents = hand ? array(room, "events") : new JSONArray();
		JSONArray board = array(room, "board");
		for (int i = 0; i < sourceEvents.length(); i++) {
			JSONObject source = sourceEvents.optJSONObject(i); if (source == null) continue;
			TablePresentation.Event event = new TablePresentation.Event();
			event.id = source.optLong("id"); event.at = source.optLong("at"); event.hand = source.optLong("handNumber");
			event.type = source.optString("type"); event.action = source.optString("action");
			event.seat = source.optInt("seat", -1); event.round = source.optInt("round", -1);
			// For draw-choice events, amount holds the number of cards drawn rather than chips.
			event.amount = source.optString("type").equals("draw-choice") ? source.optLong("count") : source.optLong("amount");
			// A pot of -1 marks an event without its own pot figure.
			event.total = source.optLong("total"); event.pot = source.has("pot") ? source.optLong("pot") : -1;
			// Draw-choice events whose count or round fails SnapshotRules.integer, or that exceed
			// the variant's draw limits, are left out entirely.
			if (event.type.equals("draw-choice") && (!SnapshotRules.integer(source.opt("count"), 0L)
					|| event.amount > variant.maxDrawCards || !SnapshotRules.integer(source.opt("round"), 0L)
					|| event.round >= variant.drawRounds)) continue;
			// Street is 1-based in the event. The board index is set only if the board card at
			// that position carries the same card id.
			int street = source.optInt("street") - 1; if (street >= 0 && street < board.length() && board.optJSONObject(street) != null && board.optJSONObject(street).optString("id").equals(source.optString("cardId"))) event.index = street;
			state.events.add(event);
		}
		JSONObject result = hand ? room.optJSONObject("result") : null;
		HashSet<String> potWinners = new HashSet<>(); JSONArray pots = array(result, "pots");
		for (int i = 0; i < pots.length(); i++) { JSONObject pot = pots.optJSONObject(i);
			// Refund pots do not make anyone a winner.
			if (pot != null && !pot.optString("kind").equals("refund")) { JSONArray ids = array(pot, "winnerIds"); for (int j = 0; j < ids.length(); j++) potWinners.add(ids.optString(j)); } }
		// The gross pot replaces the live pot only in the finished phase, and only when it is not
		// negative.
		long gross = GrossFlightAmounts.cardPot(result); if (state.phase.equals("finished") && gross >= 0) state.pot = gross;
		JSONArray winners = array(result, "winners");
		for (int i = 0; i < winners.length(); i++) { JSONObject winner = winners.optJSONObject(i);
			if (winner == null) continue; String id = winner.optString("playerId");
			// With no non-refund pots listed, every listed winner counts. Otherwise a winner must
			// also appear in some pot's winnerIds.
			for (TablePresentation.Player player : state.players) if (player != null && player.id.equals(id) && (potWinners.isEmpty() || potWinners.contains(id))) { state.winners[player.seat] = true; state.awards[player.seat] = GrossFlightAmounts.cardAward(winner); } }
		return state;
	}

	private TablePresentation.State state;
	private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
	private final NearbySeatPresentation.StableRing orderedRing;
	private final RectF[] targets = new RectF[6];
	private final int[] visualSeats = new int[6];
	private final TableLayout.Seat[] seatLayout;
	private float unit, ownW, ownH, otherW, otherH, boardTop, boardW, boardH, deckX, deckY, potX, potY;
	private final float[] seatX, nameY;
	private final HashSet<String> winningCards;
	private TableLocationAdvisory.Snapshot proximity;
	private boolean actionOverlay;

	/**
	 * Highlights are filled only after a showdown with the full board. Only players whose private
	 * cards are all present contribute.
	 */
	private void markWinningCards() {
		winningCards.clear();
		JSONObject result = room.optJSONObject("result");
		JSONArray board = array(room, "board");
		if (previewOnly || !room.optString("phase").equals("finished") || result == null
				|| !result.optString("reason").equals("showdown") || board.length() != state.communityCards) return;
		JSONArray players = array(room, "players");
		for (int i = 0; i < players.length(); i++) {
			JSONObject player = players.optJSONObject(i);
			if (player == null) continue; int seat = player.optInt("seat", -1);
			if (seat < 0 || seat >= 6 || !state.winners[seat]) continue;
			JSONArray cards = array(player, "cards");
			// Tres tres asks for the highlight per player id. Other variants use the plain primary
			// hand.
			if (cards.length() == state.privateCards) winningCards.addAll(SnapshotRules.variant(room) == GameVariant.TRES_TRES
					? HandHighlight.authorizedPrimary(cards, board, room, player.optString("id"))
					: HandHighlight.primary(cards, board, room));
		}
	}

	private void fill(Canvas canvas, RectF r, float radius, int color) {
		// The paint is shared, so any shader left over from a gradient is cleared first.
		paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawRoundRect(r, radius, radius, paint);
	}

	private void gradient(Canvas canvas, RectF r, float radius, int top, int bottom) {
		// Opaque white keeps the paint's alpha from fading the shader.
		paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
		paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, top, bottom, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(r, radius, radius, paint); paint.setShader(null);
	}

	private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
		paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); paint.setColor(color); canvas.drawText(value, x, y, paint);
	}

	/**
	 * Trims one character at a time until text plus ellipsis fits. At least one character always
	 * stays, so a very small max can still overflow.
	 */
	private String fit(String value, float max, float size) {
		paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(size);
		if (paint.measureText(value) <= max) return value;
		String output = value;
		while (output.length() > 1 && paint.measureText(output + "…") > max) output = output.substring(0, output.length() - 1);
		return output + "…";
	}

	private String seatLabel(String name, boolean own, float max, float size) {
		if (!own) return fit(name, max, size);
		paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		paint.setTextSize(size);
		// The suffix width is reserved before trimming, so the suffix itself is never cut.
		String suffix = " \u00b7 t\u00fa", label = fit(name, max - paint.measureText(suffix), size);
		return label + suffix;
	}

	private int[] nearbyVisual(int ownSeat, int limit) {
		// Returns null when there is no room or the limit is outside 2..6. The caller then falls
		// back to TableLayout.visualSeat.
		if (room == null || limit < 2 || limit > 6) return null;
		int anchor = limit / 2, previous[] =
			NearbySeatPresentation.baseline(limit, 6, anchor);
		long[] order = new long[limit]; Arrays.fill(order, Long.MAX_VALUE);
		JSONArray active = array(room, "players");
		// Reset every pass. Seats at or beyond the limit stay null, so they never match a
		// proximity pair.
		nearbyUsers = new String[6];
		for (int i = 0; i < active.length(); i++) {
			JSONObject player = active.optJSONObject(i);
			int seat = player == null ? -1 : player.optInt("seat", -1);
			if (seat >= 0 && seat < limit) {
				// Seat order is the player's position in the players array. Empty seats keep
				// Long.MAX_VALUE.
				order[seat] = i;
				nearbyUsers[seat] = player.optString(
					"userId", player.optString("id"));
			}
		}
		// The own seat is passed only when it lies inside the limit.
		int[] resolved = orderedRing.resolve(room.optString("id"), previous,
			order, 3, 1, ownSeat < limit ? ownSeat : -1);
		int check = 0; for (int seat : resolved) check |= 1 << seat;
		// Seats beyond the limit take the lowest visual slots still free
		int[] output = Arrays.copyOf(resolved, 6);
		for (int i = limit; i < output.length; i++) {
			// For example, with limit 4 and slots 0..3 taken (check 0b1111), seat 4 gets slot 4
			// and seat 5 gets slot 5.
			int free = Integer.numberOfTrailingZeros(~check);
			check |= 1 << free; output[i] = free;
		}
		return output;
	}

	private void drawNearby(Canvas canvas) {
		// Clearing here keeps links from a previous frame from lingering once data is gone.
		if (proximity == null || nearbyUsers == null) {
			nearbyLink.clear(); return;
		}
		nearbyLink.beginFrame(this, proximity, nearbyProtectedAreas());
		for (TableLocationAdvisory.Pair pair : proximity.nearby) {
			int first = NearbySeatPresentation.index(
				nearbyUsers, pair.first);
			int second = NearbySeatPresentation.index(
				nearbyUsers, pair.second);
			// Pairs are skipped unless both users sit in a seat within the limit.
			if (first < 0 || second < 0) continue;
			TableLayout.Bounds from = layout.playerLabel(visualSeats[first]);
			TableLayout.Bounds to = layout.playerLabel(visualSeats[second]);
			nearbyLink.drawPair(canvas, pair, from.right - unit * 8f,
				from.top + unit * 8.5f, to.right - unit * 8f,
				to.top + unit * 8.5f, unit);
		}
		nearbyLink.endFrame();
	}

	private void geometry(float width, float height, int ownSeat) {
		GameVariant variant = SnapshotRules.variant(room);
		float density = getResources().getDisplayMetrics().density;
		boolean seated = ownSeat >= 0;
		boolean spectator = !seated && !showingResult();
		// The layout depends on these flags as well as size. Any change in the key forces a
		// rebuild.
		String key = variant.id + ":" + actionOverlay + ":" + showingResult() + ":" + spectator + ":" + seated;
		// layoutVariant is only read once a layout exists, so the first pass never compares
		// against null.
		if (layout == null || layout.width != width || layout.height != height || layout.density() != density
				|| !layoutVariant.equals(key)) {
			layout = new TableLayout(width, height, density, variant.privateCards, variant.communityCards, actionOverlay,
				true, spectator, 0, seated);
			layout.setResultPresentation(showingResult());
			layoutVariant = key;
		}
		unit = layout.unit;
		boardTop = layout.board[0].top; boardW = layout.board[0].width(); boardH = layout.board[0].height();
		deckX = layout.deck.centerX(); deckY = layout.deck.centerY();
		potX = layout.potStack.centerX(); potY = layout.potStack.centerY();
		// Layout seat 0 holds the own hand and seat 1 a typical opponent. Card sizes are read from
		// those two.
		ownW = layout.seats[0].cards[0].width(); ownH = layout.seats[0].cards[0].height();
		otherW = layout.seats[1].cards[0].width(); otherH = layout.seats[1].cards[0].height();
		int limit = room == null ? 6 : seatLimit();
		int[] nearby = nearbyVisual(ownSeat, limit);
		for (int i = 0; i < 6; i++) {
			// Index i is the logical seat and visualSeat the screen position. targets, seatLayout,
			// seatX and nameY use i, while points uses the visual seat.
			int visualSeat = nearby == null ? TableLayout.visualSeat(i, ownSeat, limit) : nearby[i];
			visualSeats[i] = visualSeat;
			TableLayout.Seat seat = layout.seats[visualSeat];
			seatLayout[i] = seat;
			seatX[i] = seat.name.centerX(); nameY[i] = seat.name.top;
			// Avatar centres are stored as fractions of the view size, from 0 to 1.
			points[visualSeat][0] = seat.avatar.centerX() / width;
			points[visualSeat][1] = seat.avatar.centerY() / height;
			targets[i].set(rect(layout.seatTarget(visualSeat)));
		}
	}

	private static RectF rect(TableLayout.Bounds bounds) {
		return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	private void floor(Canvas canvas, float width, float height) {
		paint.setStyle(Paint.Style.FILL); paint.setShader(null);
		paint.setColor(darkSurface ? -15524073 : AppPalette.of(false).page);
		canvas.drawRect(0, 0, width, height, paint);
	}

	private void tabletop(Canvas canvas, float width, float height) {
		RectF table = rect(layout.table);
		// The rail is at most 17 units and at most 6.2% of the height. The lip is capped at 30% of
		// the rail.
		float rail = Math.min(unit * 17f, 0.062f * height);
		float radiusX = layout.railRadiusX(), radiusY = layout.railRadiusY();
		float lip = Math.min(unit * 5f, rail * 0.3f);
		// Drop shadow under the rail
		paint.setColor(darkSurface ? 1660944384 : 941171997);
		canvas.drawRoundRect(new RectF(table.left - unit, table.top + unit * 4f, table.right + unit, table.bottom + unit * 6f),
			radiusX, radiusY, paint);
		paint.setColor(Color.WHITE);
		paint.setShader(new LinearGradient(table.left, table.top, table.right, table.bottom,
			new int[]{-6982828, -10468301, -8825543, -12176604, -9416392},
			new float[]{0f, 0.22f, 0.55f, 0.75f, 1f}, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(table, radiusX, radiusY, paint); paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(1758635897);
		canvas.drawRoundRect(table, radiusX, radiusY, paint);
		paint.setStyle(Paint.Style.FILL);
		RectF wood = new RectF(table); wood.inset(lip, lip);
		Path woodPath = new Path();
		// Inset radii are clamped to at least 1 so a thick rail cannot produce a zero or negative
		// corner.
		woodPath.addRoundRect(wood, Math.max(1f, radiusX - lip), Math.max(1f, radiusY - lip), Path.Direction.CW);
		paint.setColor(Color.WHITE);
		paint.setShader(new LinearGradient(wood.left, wood.top, wood.right, wood.bottom,
			new int[]{-12368325, -13355219, -14341599, -12828622}, new float[]{0f, 0.25f, 0.7f, 1f},
			Shader.TileMode.CLAMP));
		canvas.drawPath(woodPath, paint); paint.setShader(null);
		// Grain lines are clipped to the wood path. The save/restore pair undoes that clip before
		// the felt is drawn.
		canvas.save(); canvas.clipPath(woodPath);
		paint.setColor(150796002); paint.setStrokeWidth(unit * 0.55f);
		float grain = wood.height() * 0.68f;
		for (float x = wood.left - grain; x < wood.right; x += unit * 3.2f) canvas.drawLine(x, wood.bottom, x + grain, wood.top, paint);
		canvas.restore();
		RectF felt = new RectF(table); felt.inset(rail, rail);
		float feltX = Math.max(1f, radiusX - rail), feltY = Math.max(1f, radiusY - rail);
		Path feltPath = new Path(); feltPath.addRoundRect(felt, feltX, feltY, Path.Direction.CW);
		paint.setColor(Color.WHITE);
		paint.setShader(new RadialGradient(felt.centerX(), felt.top + felt.height() * 0.4f,
			Math.max(felt.width() * 0.62f, felt.height() * 0.62f),
			new int[]{-14003138, -14661066, -14924750, -15452633}, new float[]{0f, 0.4f, 0.69f, 1f},
			Shader.TileMode.CLAMP));
		canvas.drawPath(feltPath, paint); paint.setShader(null);
		// Felt texture, suits and ornaments share one clip. They must stay between this save and
		// the restore below.
		canvas.save(); canvas.clipPath(feltPath);
		paint.setColor(136325156); paint.setStrokeWidth(unit * 0.45f);
		for (float x = felt.left - felt.height() * 0.24f; x < felt.right; x += unit * 3.8f) canvas.drawLine(x, felt.top, felt.height() * 0.24f + x, felt.bottom, paint);
		paint.setColor(96716436);
		for (float y = felt.top; y < felt.bottom; y += unit * 4.3f) canvas.drawLine(felt.left, y, felt.right, y + felt.width() * 0.027f, paint);
		drawFeltSuits(canvas, felt);
		drawFeltOrnaments(canvas, felt);
		canvas.restore();
		paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit * 1.35f); paint.setColor(-1358094056);
		canvas.drawPath(feltPath, paint);
		float lineInset = Math.min(unit * 10f, rail * 0.65f);
		RectF line = new RectF(felt); line.inset(lineInset, lineInset);
		paint.setStrokeWidth(unit * 0.85f); paint.setColor(1405142426);
		canvas.drawRoundRect(line, Math.max(1f, feltX - lineInset), Math.max(1f, feltY - lineInset), paint);
		paint.setStyle(Paint.Style.FILL); paint.setTypeface(TABLE_BRAND); paint.setTextAlign(Paint.Align.CENTER);
		float brandSize = Math.min(unit * 27f, 0.075f * width);
		float brandX = felt.centerX(), brandY = 0.67f * height;
		if (layout.portraitTable) {
			// Brand sits between the board and the own hand
			float boardBottom = layout.board[0].bottom, handTop = layout.seats[0].cards[0].top;
			// The brand fits the gap between board and own hand. For example, a board bottom of
			// 400 and a hand top of 500 cap the size at 54, placing the baseline at 450 + 0.3 ×
			// size.
			brandSize = Math.min(brandSize, (handTop - boardBottom) * 0.54f);
			brandY = (boardBottom + handTop) / 2f + brandSize * 0.3f;
		} else if (actionOverlay) {
			brandX = felt.left + felt.width() * 0.73f;
			brandY = felt.top + felt.height() * 0.47f;
		}
		// The brand and flourishes are skipped entirely when the text would be smaller than 8
		// units.
		if (brandSize >= unit * 8f) {
			drawFeltFlourish(canvas, brandX, brandY - 1.12f * brandSize, 3.4f * brandSize);
			drawFeltFlourish(canvas, brandX, 0.64f * brandSize + brandY, 2.4f * brandSize);
			paint.setTextSize(brandSize); paint.setColor(-1948852550);
			// With no classic label set, the variant's own label is shown.
			canvas.drawText(classicSurfaceLabel == null ? SnapshotRules.variant(room).label : classicSurfaceLabel,
				brandX, brandY, paint);
		}
	}
}
