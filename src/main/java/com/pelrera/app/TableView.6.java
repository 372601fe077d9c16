package com.pelrera.app;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableView extends View {
  private JSONObject room;
  private TablePresentation.State state;
  private long roomClockOffset;
  private boolean previewOnly;
  private boolean ownCardsHidden;

  private TableLayout layout;
  private float unit;
  private final TableLocationBadge proximityPin = new TableLocationBadge();
  private final NearbySeatConnector nearbyLink = new NearbySeatConnector();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int[] visualSeats = new int[6];
  private final HashMap<String, Bitmap> seatPhotos;
  private final Paint photoPaint;
  private String tableDescription;
  private String classicSurfaceLabel;
  private final int[] revealedSlots;
  private TableLayout.Bounds[][] revealedHands;
  private final CardSqueeze squeeze;
  private final String[] handRanks;
  private final TableLayout.Bounds[] rankBounds;
  private String ownHandRank;
  private Bitmap feltCache;
  private String layoutVariant;
  private final TableLayout.Seat[] seatLayout;

  static final class SharedSeat {
    final String userId;
    final String name;
    final String balance;
    final String currency;
    final int logical;
    final int portrait;
    final boolean own;
    final boolean turn;
    final boolean winner;
    final boolean hasCards;
    final boolean timed;
    final boolean extra;
    final long normal;
    final long reserve;
    final long duration;

    SharedSeat(final String userId, final String name, final String balance,
               final String currency, final int logical, final int portrait,
               final boolean own, final boolean turn, final boolean winner,
               final boolean hasCards, final boolean timed, final boolean extra,
               final long normal, final long reserve, final long duration) {
      this.userId = userId;
      this.name = name;
      this.balance = balance;
      this.currency = currency;
      this.logical = logical;
      this.portrait = portrait;
      this.own = own;
      this.turn = turn;
      this.winner = winner;
      this.hasCards = hasCards;
      this.timed = timed;
      this.extra = extra;
      this.normal = normal;
      this.reserve = reserve;
      this.duration = duration;
    }
  }

  private void drawHandRanks(
      final Canvas canvas,
      final TablePresentation.Frame frame,
      final int revealedHand,
      final int visibleBoardCards) {
    // Labels are recorded only for seats drawn in this pass, so old bounds are cleared first and
    // never outlive a frame in which a seat's label is hidden.
    Arrays.fill(rankBounds, null);
    if (showingResult()) {
      // tableDescription must not be null here, because StringBuilder rejects a null string.
      final StringBuilder resultLabel = new StringBuilder(tableDescription);
      for (int seat = 0; seat < 6; seat += 1) {
        final JSONObject player = player(seat);
        if (player == null) {
          continue;
        }
        final boolean own = seat == revealedHand;
        String label = handRanks[seat];
        final JSONObject rank = own ? player.optJSONObject("handRank") : null;
        // For the own seat, an empty cached rank falls back to the player's own "handRank" label.
        if (own && rank != null && (label == null || label.isEmpty())) {
          label = rank.optString("label", "");
        }
        if (label == null || label.isEmpty()) {
          label = "Sin mostrar";
        }
        if (state.winners[seat]) {
          label += " · " + awardLabel(state.awards[seat]);
        }
        final TableLayout.Bounds bounds = layout.resultCaption(visualSeats[seat]);
        fill(canvas, rect(bounds), unit * 4f, 0xe614281b);
        drawFittedAmount(canvas, label,
            bounds.centerX(), bounds.bottom - unit * 3f,
            bounds.width() - unit * 6f, unit * 8.5f,
            state.winners[seat] ? 0xffe6c16b : 0xffdbe6d8);
        resultLabel.append(player.optString("name")).append(": ").append(label).append(". ");
      }
      // The description is reset only when its text changes, not on every redraw of the result
      // view.
      if (!resultLabel.toString()
          .contentEquals(getContentDescription() != null ? getContentDescription() : "")) {
        setContentDescription(resultLabel);
      }
      // Result mode stops here: no clocks, rank labels or card readouts are added.
      return;
    }
    final StringBuilder accessibilityText = new StringBuilder(tableDescription);
    final String reservedLabel = reserveCaption();
    if (!reservedLabel.isEmpty()) {
      accessibilityText.append(reservedLabel).append(". ");
    }
    // String.matches needs the whole phase to be exactly "betting" or "draw".
    if (room.optString("phase").matches("betting|draw")) {
      final long serverNow = System.currentTimeMillis() + roomClockOffset;
      final long deadline = room.optLong("turnDeadlineAt");
      // When there is no separate regular deadline, the turn deadline is used for both.
      final long turnDeadline =
          room.optLong("regularTurnDeadlineAt", deadline);
      for (int seat = 0; seat < 6; seat += 1) {
        final JSONObject player = player(seat);
        if (player == null) {
          continue;
        }
        final boolean activeSeat = player.optString("id")
            .equals(room.optString("turnPlayerId"));
        final boolean usingReserve = activeSeat
            && TurnReserve.active(room, serverNow,
                "regularTurnDeadlineAt", "turnDeadlineAt");
        final long[] clock = playerClockValues(turnDeadline, deadline,
            serverNow, TurnReserve.amount(player), activeSeat, usingReserve);
        accessibilityText.append(player.optString("name"))
            .append(activeSeat ? ", turno " : ", esperando turno ");
        // A negative clock value means that clock is not shown.
        if (clock[0] >= 0) {
          // Milliseconds are rounded up to whole seconds, so 1001 ms reads as 2 and 1000 ms as 1.
          accessibilityText.append((clock[0] + 999L) / 1000L)
              .append(" segundos");
        }
        if (clock[1] >= 0) {
          accessibilityText.append(", reserva ")
              .append((clock[1] + 999L) / 1000L).append(" segundos");
        }
        accessibilityText.append(". ");
      }
    }
    if (isSqueezingCards()) {
      // Own cards are read only when a seat is revealed to this viewer and not hidden.
      final JSONArray selfCards = revealedHand >= 0 && !ownCardsHidden ?
          array(player(revealedHand), "cards") : null;
      for (int i = 0; selfCards != null && i < selfCards.length(); i += 1) {
        if (!squeeze.covers(i)) {
          accessibilityText.append(cardLabel(selfCards.optJSONObject(i)))
              .append(". ");
        }
      }
      accessibilityText.append(squeeze.mode() == CardSqueeze.Mode.BOTTOM
          ? "Desliza hacia un lado para ligar por abajo o usa Mostrar mis cartas. "
          : "Desliza hacia un lado para ligar por arriba o usa Mostrar mis cartas. ");
    }
    if (!previewOnly) {
    for (int i = 0; i < seatLayout.length; i += 1) {
      // The walk starts at the own seat so its rank is spoken first. With revealedHand 4 and six
      // seats, the order is 4, 5, 0, 1, 2, 3. A value of -1 starts at seat 0.
      final int seat = (Math.max(0, revealedHand) + i) % seatLayout.length;
      // Other players' ranks wait until every visible board card is fully open and, once finished,
      // for the winner frame. The own rank does not wait.
      if (seat != revealedHand && !ranksReady(frame, visibleBoardCards)) {
        continue;
      }
      // ownHandRank must be non-null. When it is non-empty it wins over the cached rank for the
      // own seat.
      final String label = seat == revealedHand && !ownHandRank.isEmpty() ?
          ownHandRank : handRanks[seat];
      if (label == null || label.isEmpty() ||
          (seat != revealedHand && revealedSlots[seat] == 0)) {
        continue;
      }
      final TableLayout.Seat localSeat = seatLayout[seat];
      boolean faceReady = true;
      for (int slot = 0; slot < localSeat.cards.length; slot += 1) {
        // revealedSlots is a bit mask per seat: 0b101 marks slots 0 and 2.
        if ((revealedSlots[seat] & 1 << slot) != 0) {
          faceReady &= revealedFaceReady(frame, seat, slot);
        }
      }
      // The own label is drawn even while its card faces are still turning.
      if (seat != revealedHand && !faceReady) {
        continue;
      }
      accessibilityText
          .append(seat == revealedHand ? "Tu jugada: " :
              player(seat).optString("name") + ": ")
          .append(label).append(". ");
      final TableLayout.Bounds bounds = layout.playerRank(visualSeats[seat]);
      rankBounds[seat] = bounds;
      drawRankLabel(canvas, label, bounds);
    }
    }
    for (int seat = 0; seat < 6; seat += 1) {
      if (revealedHands[seat] == null) {
        continue;
      }
      final JSONObject player = player(seat);
      final JSONArray cards = array(player, "cards");
      boolean announced = false;
      for (int slot = 0; slot < cards.length(); slot += 1) {
        if ((revealedSlots[seat] & 1 << slot) == 0) {
          continue;
        }
        if (!revealedFaceReady(frame, seat, slot)) {
          continue;
        }
        final JSONObject card = cards.optJSONObject(slot);
        if (card == null) {
          continue;
        }
        if (!announced) {
          accessibilityText.append(seat == revealedHand ?
              "Tus cartas: " : player.optString("name") + " mostró: ");
          announced = true;
        }
        accessibilityText.append(cardLabel(card)).append(". ");
      }
    }
    final String nextDescription = accessibilityText.toString();
    if (!nextDescription.contentEquals(getContentDescription() == null ?
        "" : getContentDescription())) {
      setContentDescription(nextDescription);
    }
  }

  private void drawRankLabel(final Canvas canvas, final String rank,
                             final TableLayout.Bounds bounds) {
    final float textSize = unit * 10f;
    final float maxWidth = bounds.width() - unit * 8f;
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextSize(textSize);
    // A label too wide for one line breaks at the last space at or before its middle. "Doble
    // pareja" splits at index 5 into "Doble" and "pareja". If there is no such space, or it is at
    // index 0, the break falls at the midpoint.
    int split = rank.length();
    if (paint.measureText(rank) > maxWidth) {
      split = rank.lastIndexOf(' ', rank.length() / 2);
      if (split < 1) split = rank.length() / 2;
    }
    final String firstLine = rank.substring(0, split).trim();
    final String secondLine = rank.substring(split).trim();
    // Both lines share one scale, taken from the wider line. It only ever shrinks, and the floor
    // of 1 avoids dividing by zero on empty text.
    final float scale = Math.min(1f, maxWidth / Math.max(1f, Math.max(
        paint.measureText(firstLine), paint.measureText(secondLine))));
    final RectF frame = rect(bounds);
    // A single-line label gets a box 5 units shorter at the top and at the bottom.
    if (secondLine.isEmpty()) {
      frame.inset(0f, unit * 5f);
    }
    fill(canvas, frame, unit * 4f, 0xd9142419);
    text(canvas, firstLine, bounds.centerX(), bounds.top + unit *
        (secondLine.isEmpty() ? 17f : 11f), textSize * scale, 0xffffdc79, true);
    if (!secondLine.isEmpty()) {
      text(canvas, secondLine, bounds.centerX(), bounds.top + unit * 23f,
          textSize * scale, 0xffffdc79, true);
    }
  }

  private boolean ranksReady(final TablePresentation.Frame frame,
                             final int visibleBoardCards) {
    // If more board cards are visible than the frame animates, ranks are not ready.
    if (visibleBoardCards > frame.boardOpen.length) {
      return false;
    }
    for (int i = 0; i < visibleBoardCards; i += 1) {
      if (frame.boardOpen[i] < 1f) {
        return false;
      }
    }
    return !room.optString("phase").equals("finished") || frame.winner;
  }

  /**
   * Players are matched by their "seat" field, not their array position. An entry without one
   * reads as -1 and never matches.
   */
  private JSONObject player(final int seat) {
    final JSONArray players = array(room, "players");
    for (int i = 0; i < players.length(); i += 1) {
      final JSONObject player = players.optJSONObject(i);
      if (player != null && player.optInt("seat", -1) == seat) {
        return player;
      }
    }
    return null;
  }

  private boolean reserved(final int seat) {
    final JSONArray reservations = array(room, "reservations");
    for (int i = 0; i < reservations.length(); i += 1) {
      final JSONObject reservation = reservations.optJSONObject(i);
      if (reservation != null && reservation.optInt("seat", -1) == seat) {
        return true;
      }
    }
    return false;
  }

  private int seatLimit() {
    final JSONObject rules = room.optJSONObject("rules");
    // Capped at 6 because visualSeats and the seat loops hold six entries. A maxPlayers of 9 gives
    // 6, and 0 or less draws no empty chairs.
    final int declared = rules == null ? 6 : rules.optInt("maxPlayers", 6);
    return Math.min(6, declared);
  }

  private void drawEmptyChairs(final Canvas canvas) {
    final RectF rail = rect(layout.table);
    // The inset is the smaller of 17 units and 6.2% of the view height.
    final float inset = Math.min(unit * 17f, getHeight() * 0.062f);
    final float radiusX = layout.railRadiusX() - inset;
    final float radiusY = layout.railRadiusY() - inset;
    rail.inset(inset, inset);
    final Path felt = new Path();
    // Radii are kept at 1 or more when the inset exceeds the rail radius.
    felt.addRoundRect(rail, Math.max(1f, radiusX), Math.max(1f, radiusY), Path.Direction.CW);
    final int saved = canvas.save();
    // Chairs are drawn only outside the felt. Canvas.clipOutPath needs API level 26 or higher.
    canvas.clipOutPath(felt);
    for (int seat = 0; seat < seatLimit(); seat += 1) {
      if (player(seat) != null) {
        continue;
      }
      final int visual = visualSeats[seat];
      final TableLayout.Bounds chair = layout.chair(visual);
      // Each chair is translated and rotated in its own save, so the next chair starts from the
      // clipped state.
      final int chairState = canvas.save();
      canvas.translate(chair.centerX(), chair.centerY());
      canvas.rotate(layout.chairRotation(visual));
      fill(canvas, new RectF(-19f * unit, -16f * unit, 19f * unit, 24f * unit),
          8f * unit, 0xdd080c09);
      gradient(canvas, new RectF(-16f * unit, -17f * unit, 16f * unit, 19f * unit),
          7f * unit, 0xff424c40, 0xff1c251e);
      gradient(canvas, new RectF(-17f * unit, 7f * unit, 17f * unit, 22f * unit),
          6f * unit, 0xff667263, 0xff333e34);
      canvas.restoreToCount(chairState);
    }
    canvas.restoreToCount(saved);
  }

  TableLayout sharedGeometry(final int width, final int height,
                             final boolean landscape) {
    final float density = getResources().getDisplayMetrics().density;
    final String variant = landscape ? "shared-3-2-landscape" : "shared-3-2";
    // The layout is rebuilt only when size, density or variant changes. The felt bitmap is dropped
    // with it because it was painted for the old geometry.
    if (layout == null || layout.width != width || layout.height != height ||
        layout.density() != density || !variant.equals(layoutVariant)) {
      layout = new TableLayout(width, height, density, 3, 2, landscape);
      layoutVariant = variant;
      feltCache = null;
    }
    // unit is refreshed even when the layout is reused.
    unit = layout.unit;
    return layout;
  }

  void drawSharedSurface(final Canvas canvas, final int width,
                         final int height, final String surfaceLabel,
                         final boolean landscape) {
    beginNearbyCards(canvas);
    sharedGeometry(width, height, landscape);
    // A changed surface label also invalidates the cached felt. TextUtils.equals treats two nulls
    // as equal.
    if (!TextUtils.equals(classicSurfaceLabel, surfaceLabel)) {
      classicSurfaceLabel = surfaceLabel;
      feltCache = null;
    }
    tabletopCached(canvas, width, height);
  }

  void clearSharedProfiles() {
    seatPhotos.clear();
  }

  void drawSharedSeatBase(final Canvas canvas, final int visualSeat,
                          final SharedSeat seat) {
    final RectF plate = rect(layout.playerLabel(visualSeat));
    // Portrait tables draw the plate in the base pass, before the avatar. Other layouts draw it in
    // the label pass. Exactly one of the two draws it.
    if (layout.portraitTable) {
      drawSeatPlate(canvas, plate, seat.own, seat.turn, seat.winner);
    }
    final TableLayout.Bounds avatar = seat.hasCards ?
        layout.raisedAvatar(visualSeat, null) : layout.seats[visualSeat].avatar;
    drawProfileAvatar(canvas, seat.logical, rect(avatar), seat.own,
        seat.winner, seatPhotos.get(seat.userId), seat.portrait);
  }

  void drawSharedSeatLabels(final Canvas canvas, final int visualSeat,
                            final SharedSeat seat,
                            final boolean nearby) {
    final RectF plate = rect(layout.playerLabel(visualSeat));
    if (!layout.portraitTable) {
      drawSeatPlate(canvas, plate, seat.own, seat.turn, seat.winner);
    }
    final TableLayout.Bounds currencyBounds = layout.playerCurrency(visualSeat);
    drawProfileName(canvas, plate, seat.name, seat.own, currencyBounds,
        playerLocation(seat.userId), nearby);
    if (seat.timed) {
      // The avatar choice must match drawSharedSeatBase so the reserve sits against the same
      // avatar.
      final TableLayout.Bounds avatar = seat.hasCards ?
          layout.raisedAvatar(visualSeat, null) :
          layout.seats[visualSeat].avatar;
      drawPlayerClocks(canvas, plate,
          layout.playerReserve(visualSeat, avatar), seat.timed, seat.turn,
          seat.extra, new long[]{seat.turn ? seat.normal : -1L, seat.reserve},
          Math.max(1L, seat.duration));
    }
    drawProfileBalance(canvas, plate, seat.balance, seat.turn && seat.timed, false);
    drawCurrencyBadge(canvas, seat.currency, currencyBounds);
  }

  void drawSharedVacancy(final Canvas canvas, final int visualSeat,
                         final boolean sittingAllowed) {
    drawVacancy(canvas, visualSeat, rect(layout.seatTarget(visualSeat)),
        sittingAllowed ? "Sentarse" : "Libre", false, layout.width);
  }

  void drawSharedCaption(final Canvas canvas, final int visualSeat,
                         final String text, final int color) {
    if (text == null || text.isEmpty()) {
      return;
    }
    final TableLayout.Bounds plate = layout.playerLabel(visualSeat);
    final TableLayout.Bounds avatar = layout.seats[visualSeat].avatar;
    float boxWidth = Math.max(unit, plate.width() - unit * 4f);
    float left = plate.left + unit * 2f;
    float top = plate.bottom + unit * 11f;
    // Below the plate would leave the view: try right of it, then left, then above.
    if (top + unit * 2f > layout.height) {
      final float avatarRight = Math.max(plate.right, avatar.right) + unit * 4f;
      final float avatarLeft = Math.min(plate.left, avatar.left) - unit * 4f;
      // A side placement needs room for the box, or at least 48 units.
      if (layout.width - avatarRight - unit * 2f >= Math.min(boxWidth, unit * 48f)) {
        boxWidth = Math.min(boxWidth, layout.width - avatarRight - unit * 2f);
        left = avatarRight;
        top = plate.bottom - unit * 4f;
      } else if (avatarLeft - unit * 2f >= Math.min(boxWidth, unit * 48f)) {
        boxWidth = Math.min(boxWidth, avatarLeft - unit * 2f);
        left = avatarLeft - boxWidth;
        top = plate.bottom - unit * 4f;
      } else {
        top = plate.top - unit * 4f;
      }
    }
    left = Math.max(unit * 2f, Math.min(layout.width - boxWidth - unit * 2f, left));
    // The box reaches 9 units above the baseline, so a floor of 10 units keeps it inside the top
    // edge.
    top = Math.max(unit * 10f, Math.min(layout.height - unit * 2f, top));
    final float textSize = unit * 9f;
    final String label = fit(text, Math.max(unit, boxWidth - unit * 6f), unit * 9f);
    paint.setTextSize(unit * 9f);
    // The box hugs the text plus 3 units each side, and is never wider than boxWidth.
    final float halfWidth = Math.min(boxWidth / 2f, paint.measureText(label) / 2f + unit * 3f);
    final float center = left + boxWidth / 2f;
    final RectF box = new RectF(center - halfWidth, top - unit * 9f,
        center + halfWidth, top + unit * 3f);
    // Only the color 0xfff2cba6 gets the warm background and the smaller radius. Every other color
    // uses the green box.
    final float cornerRadius = color == 0xfff2cba6 ? 5f : 6f;
    fill(canvas, box, unit * cornerRadius,
        color == 0xfff2cba6 ? 0xf03f3021 : 0xf0142d22);
    text(canvas, label, center, top, textSize, color, true);
  }

  void drawSharedBet(final Canvas canvas, final int visualSeat,
                     final String amount) {
    if (amount == null || amount.isEmpty()) {
      return;
    }
    final RectF bet = rect(layout.seats[visualSeat].bet);
    fill(canvas, bet, unit * 6f, 0xeb072811);
    paint.setTextSize(unit * 9.5f);
    // Text shrinks to fit the bet width less 5 units and is never enlarged.
    final float size = unit * 9.5f *
        Math.min(1f, (bet.width() - unit * 5f) /
            Math.max(1f, paint.measureText(amount)));
    text(canvas, amount, bet.centerX(), bet.bottom - unit * 4f, size, 0xfff0e4b9, true);
  }

  private void drawProfileAvatar(final Canvas canvas, final int logical,
                                 final RectF bounds, final boolean own,
                                 final boolean winner, final Bitmap photo,
                                 final int portrait) {
    final float radius = bounds.width() / 2f;
    final float centerX = bounds.centerX();
    final float centerY = bounds.centerY();
    // Hues step 53 degrees per logical seat from 170. Seats 0 to 4 get 170, 223, 276, 329 and 22.
    final int accent = Color.HSVToColor(new float[]{(170 + logical * 53) % 360, 0.34f, 0.58f});
    if (winner) {
      paint.setColor(0x22efce6e);
      canvas.drawCircle(centerX, centerY, radius + unit * 3f, paint);
    }
    paint.setColor(Color.WHITE);
    paint.setShader(new RadialGradient(centerX - radius * 0.35f,
        centerY - radius * 0.45f, radius * 2f, new int[]{accent, 0xff16241b},
        null, Shader.TileMode.CLAMP));
    canvas.drawCircle(centerX, centerY, radius, paint);
    // The paint is shared, so the gradient must be cleared before the stroke below.
    paint.setShader(null);
    if (photo != null) {
      // The photo is centre-cropped to a square. A 200x120 photo uses side 120, left 40, top 0.
      final int side = Math.min(photo.getWidth(), photo.getHeight());
      final int left = (photo.getWidth() - side) / 2;
      final int top = (photo.getHeight() - side) / 2;
      final Path clip = new Path();
      clip.addCircle(centerX, centerY, radius, Path.Direction.CW);
      final int state = canvas.save();
      canvas.clipPath(clip);
      canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side),
          bounds, photoPaint);
      canvas.restoreToCount(state);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth((winner ? 2.4f : 1.5f) * unit);
    paint.setColor(winner ? 0xffe6c16b : own ? 0xff76cbbb : 0xff727e72);
    canvas.drawCircle(centerX, centerY, radius, paint);
    // Style goes back to FILL because later drawing reuses this paint.
    paint.setStyle(Paint.Style.FILL);
    if (photo == null) {
      drawPersonAvatar(canvas, centerX, centerY, radius, portrait);
    }
  }

  private void drawProfileName(final Canvas canvas, final RectF plate,
                               final String name, final boolean own,
                               final TableLayout.Bounds currency,
                               final TableLocationAdvisory.State location,
                               final boolean nearby) {
    float left = plate.left + unit * 5f;
    float right = plate.right - unit * 5f;
    boolean badgeLeft = false;
    // Keep the name clear of a currency badge that overlaps the plate's first line.
    if (currency.left < plate.right && currency.right > plate.left &&
        currency.top >= plate.top && currency.bottom <= plate.top + unit * 17f) {
      if (currency.centerX() < plate.centerX()) {
        // The min and max keep left at least 1 px short of right, so the name width never goes
        // negative.
        left = Math.min(right - 1f, currency.right + unit * 3f);
        badgeLeft = true;
      } else {
        right = Math.max(left + 1f, currency.left - unit * 3f);
      }
    }
    // The location pin is drawn only with 24 units of room, and it takes 11 of them.
    if (!nearby && location != null && right - left >= unit * 24f) {
      final float centerX = badgeLeft ? right - unit * 4.5f : left + unit * 4.5f;
      proximityPin.draw(canvas, centerX, plate.top + unit * 8.5f,
          unit * 5.2f, location);
      if (badgeLeft) {
        right -= unit * 11f;
      } else {
        left += unit * 11f;
      }
    }
    if (nearby) {
      // The nearby badge is 22 scale units wide. Scale is capped at 0.65 units and shrinks so the
      // badge fits narrow plates.
      final float scale = Math.min(unit * 0.65f, (right - left) / 46f);
      final float centerX = badgeLeft ? left + 22f * scale / 2f :
          right - 22f * scale / 2f;
      nearbyLink.drawBadge(canvas, centerX, plate.top + unit * 8.5f, scale);
      if (badgeLeft) {
        left += 22f * scale + unit * 2f;
      } else {
        right -= 22f * scale + unit * 2f;
      }
    }
    final String label = seatLabel(name, own, right - left, unit * 11f);
    text(canvas, label, (left + right) / 2f, plate.top + unit * 12f,
        unit * 11f, 0xfff6eedb, true);
  }

}
