package com.pelrera.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DominoPreview {
  private final Activity activity;
  private final boolean dark;

  private final Board board;
  private final LinearLayout rack;
  private final Remote remote;
  private final int[] publicHandCounts = new int[4];
  private int capacity = 4;
  private int variantMode = 9;
  private DominoTileFlow.Plan tileFlow;
  private DominoTileFlow.Pose[] washedTiles;
  private boolean dealPending;
  private boolean tilesStocked = true;
  private int remoteStockCount;
  private final ArrayList<RemotePlacement> remotePlacements = new ArrayList<>();
  private final Round round = new Round();
  private final ArrayList<Knock> knocks = new ArrayList<>();
  private long initialStartDeadline;
  private Tile selected;
  private RackTile touchingRack;
  private MovingTile moving;
  private MovingTile held;
  private MovingTile pickup;
  private MovingTile remoteRequestTile;
  private ValueAnimator flight;
  private ValueAnimator rackFlight;
  private ValueAnimator remoteRequestFlight;

  static final class Tile {
    boolean rackFlipped;
    final int first, second;

    Tile(int first, int second) {
      this.first = first;
      this.second = second;
    }

    boolean isDouble() {
      return first == second;
    }

    boolean has(int pips) {
      return first == pips || second == pips;
    }

    int other(int end) {
      return first == end ? second : first;
    }

    int pips() {
      return first + second;
    }
  }

  private static final class RemotePlacement {
    final Tile link;
    final MovingTile tile;
    final ValueAnimator motion;

    RemotePlacement(Tile link, MovingTile tile, ValueAnimator motion) {
      this.link = link;
      this.tile = tile;
      this.motion = motion;
    }
  }

  private final class MotionLayer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DominoHandSprite hand = new DominoHandSprite(this);
    private final DominoKnockSprite knockSprite = new DominoKnockSprite(this);
    /** Faces decoded once per key so flowing tiles draw without allocation. */
    private final Tile[] flowFaces = new Tile[100];

    private void drawFlowTile(Canvas canvas, DominoTileFlow.Pose pose) {
      boolean faceDown = pose.face == -1;
      Tile face = null;
      if (!faceDown) {
        // Face keys must fall within 0..99 to index this cache, and -1 means face down.
        face = flowFaces[pose.face];
        if (face == null)
          face = flowFaces[pose.face] = fromKey(pose.face);
      }
      drawTile(canvas, paint, pose.x, pose.y, pose.width, pose.height, pose.angle, face, 0, faceDown);
    }

    private void drawRemoteGestures(Canvas canvas, long now) {
      // Seats 1 to 3 are the other players, and seat 0 is the local player.
      for (int player = 1; player <= 3; player++) {
        Gesture gesture = activeRemoteGrip(player);
        if (gesture == null)
          continue;
        PointF point = board.gesturePoint(gesture, player);
        int count = publicHandCounts[player];
        int index = remoteRackIndex(player, count, gesture.leftHand);
        DominoTileFlow.Pose pose = board.seatTile(0, player, index, count, -1);
        long elapsed = Math.max(0L, now - gesture.began);
        // The arm waits 95 ms, then carries the tile out over the following 42 ms. The tile is
        // drawn only from 95 ms on.
        float reach = smooth((elapsed - 95L) / 42f);
        int seat = shownSeat(player);
        // The arm enters from the edge of the table nearest to the player's seat.
        float shoulderX;
        if (seat == 1)
          shoulderX = -dp(8);
        else if (seat == 3)
          shoulderX = getWidth() + dp(8);
        else
          shoulderX = pose.x;
        float shoulderY = seat == 2 ? -dp(8) : pose.y;
        float tileX = mix(pose.x, point.x, reach);
        float tileY = mix(pose.y, point.y, reach);
        paintHand(canvas, shoulderX, shoulderY, tileX, tileY, pose.width, pose.height, 0.96f, player,
            gesture.leftHand, gripAmount(elapsed), pose.angle, 0f, elapsed);
        if (elapsed >= 95L)
          drawTile(canvas, paint, tileX, tileY, pose.width, pose.height, pose.angle, null, 0, true);
        if (reach < 1f)
          postInvalidateOnAnimation();
      }
    }

    private void drawKnocks(Canvas canvas, long now) {
      boolean active = false;
      for (Knock knock : knocks) {
        if (now >= knock.endAt())
          continue;
        knockSprite.draw(canvas, knock.x, knock.y, Math.min(dp(160), getWidth() * 0.48f),
            knock.angle, artSeat(knock.player), knock.leftHand, now - knock.began, knock.paired);
        active = true;
      }
      if (active)
        postInvalidateOnAnimation();
    }

    private void drawMoving(Canvas canvas, MovingTile piece, long now) {
      if (piece == null || piece.width <= 0f || piece.height <= 0f)
        return;
      long elapsed = Math.max(0L, now - piece.gripAt);
      // While a remote tile has not been lifted and is off the rack, a copy stays at its origin
      // for the arm to reach for. Only player 0's face is shown.
      if (remote != null && piece != held && piece != pickup && !piece.lifted
          && (piece.rack == null || piece.rack.getParent() == null))
        drawTile(canvas, paint, piece.originX, piece.originY, piece.width, piece.height,
            piece.angle, piece.player == 0 ? piece.tile : null, 0, piece.player != 0);
      if (piece.armAlpha > 0f) {
        int seat = shownSeat(piece.player);
        float shoulderX;
        if (seat == 1)
          shoulderX = -dp(8);
        else if (seat == 3)
          shoulderX = getWidth() + dp(8);
        else
          shoulderX = piece.originX;
        float shoulderY;
        if (seat == 0)
          shoulderY = getHeight() + dp(7);
        else if (seat == 2)
          shoulderY = -dp(8);
        else
          shoulderY = piece.originY;
        // Once lifted, the grip is fixed and elapsed is pinned at 95 ms, so paintHand's reach
        // (95/94) is full.
        float grip = piece.lifted ? piece.grip : gripAmount(elapsed);
        paintHand(canvas, shoulderX, shoulderY, piece.x, piece.y, piece.width, piece.height,
            piece.armAlpha, piece.player, piece.leftHand, grip, piece.angle,
            piece.angle - piece.startAngle, piece.lifted ? 95L : elapsed);
      }
      if (piece.lifted)
        drawTile(canvas, paint, piece.x, piece.y, piece.width, piece.height, piece.angle,
            piece.tile, piece.sorting ? 0xffbbd8b9 : 0xfff3c36e, false);
    }

    private void paintHand(Canvas canvas, float shoulderX, float shoulderY, float tileX, float tileY,
        float width, float height, float alpha, int player, boolean leftHand, float grip,
        float angle, float twist, long elapsed) {
      float reach = smooth(elapsed / 94f);
      float dx = shoulderX - tileX;
      float dy = shoulderY - tileY;
      // The length is clamped to 1 to avoid dividing by zero when the shoulder sits on the tile.
      float length = Math.max(1f, (float) Math.hypot(dx, dy));
      // Early in the gesture the hand stops short of the tile and closes in as it reaches.
      float pullBack = Math.min(0.72f * length, dp(35)) * (1f - reach);
      hand.drawGrip(canvas, shoulderX, shoulderY, tileX + dx * pullBack / length,
          tileY + dy * pullBack / length, width, height, angle,
          alpha * (reach * 0.65f + 0.35f), artSeat(player), leftHand, grip, twist);
    }
  }

  private static final class Landing {
    final float x, y, width, height, angle;

    Landing(float x, float y, float width, float height, float angle) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.angle = angle;
    }
  }

  private static final class Knock {
    final float x, y, angle;
    final int player;
    final boolean leftHand;
    final long began;
    final long revision;
    boolean paired;

    Knock(
        float x,
        float y,
        float angle,
        int player,
        boolean leftHand,
        long began,
        long revision) {
      this.x = x;
      this.y = y;
      this.angle = angle;
      this.player = player;
      this.leftHand = leftHand;
      this.began = began;
      this.revision = revision;
    }

    long endAt() {
      // A paired knock plays for 1180 ms and a single one for 940 ms.
      return began + (paired ? 1180L : 940L);
    }
  }

  private static final class Gesture {
    final float x, y;
    final boolean leftHand, holding;
    final long began;

    Gesture(float x, float y, boolean leftHand, boolean holding, long began) {
      this.x = x;
      this.y = y;
      this.leftHand = leftHand;
      this.holding = holding;
      this.began = began;
    }
  }

  /** Recognises a steady, roughly round circling stroke of about 1.4 turns. */
  private static final class CircularGesture {
    private double accumulated;
    private double direction;
    private float distance;
    private boolean hasDirection;
    private float maxX;
    private float maxY;
    private float minX;
    private float minY;
    private int segments;
    private float x;
    private float y;
    private long started = -1L;

    boolean sample(float x, float y, long now, float density) {
      // The first sample, or any sample more than 1060 ms after the stroke began, only seeds a new
      // stroke.
      if (started < 0L || now - started > 1060L) {
        reset(x, y, now);
        return false;
      }
      float dx = x - this.x;
      float dy = y - this.y;
      float step = (float) Math.hypot(dx, dy);
      // Moves under 3dp are ignored without updating the anchor point, so jitter adds up until it
      // forms one real step.
      if (step < 3f * density)
        return false;
      double heading = Math.atan2(dy, dx);
      if (hasDirection) {
        // Wraps the heading change into (-π, π]. For example, a direction of -3.0 and a heading of
        // 3.0 give a raw difference of 6.0 but a turn of about -0.28.
        double turn = Math.atan2(Math.sin(heading - direction), Math.cos(heading - direction));
        // A sharp corner or a reversal of the turning sense starts over.
        if (Math.abs(turn) > 1.38 || Math.abs(accumulated) > 0.55
            && Math.signum(turn) != Math.signum(accumulated) && Math.abs(turn) > 0.29) {
          reset(x, y, now);
          return false;
        }
        accumulated += turn;
      }
      direction = heading;
      hasDirection = true;
      segments++;
      distance += step;
      this.x = x;
      this.y = y;
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
      float spanX = maxX - minX;
      float spanY = maxY - minY;
      if (segments >= 15
          && !(Math.abs(accumulated) < 8.79645943005142)
          && !(distance < 128f * density)
          && !(Math.min(spanX, spanY) < density * 27f)
          && !(Math.max(spanX, spanY) > Math.min(spanX, spanY) * 2f)) {
        // Resetting on success means each further recognition needs a fresh 1.4-turn stroke.
        reset(x, y, now);
        return true;
      }
      return false;
    }

    private void reset(float x, float y, long now) {
      started = now;
      maxX = x;
      minX = x;
      this.x = x;
      maxY = y;
      minY = y;
      this.y = y;
      segments = 0;
      distance = 0f;
      accumulated = 0.0;
      hasDirection = false;
    }
  }

  private final class Board extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HomeGlyph63 emptyChair =
        new HomeGlyph63("chair", 0xffbed6c5, dp(20));
    private final DominoBoardLayout boardLayout;
    private final Landing[] ghosts = new Landing[5];
    private final Map<Integer, DominoChainMotion.Pose> reflowFrom = new HashMap<>();
    private List<DominoChainMotion.Pose> frame = Collections.emptyList();
    private final PointF[] seats = {
      new PointF(), new PointF(), new PointF(), new PointF()
    };
    private final RectF felt;
    private Tile displayedPreview;
    private int touchedEnd = -1;
    private long touchAt;
    private long touchRevision;
    private float touchX, touchY;
    private boolean trackingFelt;
    private long firstKnockAt = -1L;
    private long firstKnockRevision = -1L;
    private float firstKnockX, firstKnockY;
    private long reflowAt;

    Board() {
      super(activity);
      boardLayout = new DominoBoardLayout(getResources().getDisplayMetrics().density, dark);
      felt = boardLayout.felt;
      setTag("domino.board");
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      boardLayout.resize(w, h);
      // The felt is empty until the first real size is known.
      if (felt.isEmpty())
        return;

      // A resize moves the chain, so an incoming tile's landing is recomputed. A remote request
      // tile that has not started flying is also moved there directly.
      MovingTile incoming = plannedTile();
      if (incoming != null && incoming.destination != null) {
        Landing next = plannedLanding(incoming.tile, incoming.requestedEnd);
        if (next != null) {
          incoming.destination = next;
          if (incoming == remoteRequestTile
              && (remoteRequestFlight == null || !remoteRequestFlight.isStarted())) {
            incoming.x = next.x;
            incoming.y = next.y;
            incoming.width = next.width;
            incoming.height = next.height;
            incoming.angle = next.angle;
          }
        }
      }
      for (RemotePlacement placement : remotePlacements) {
        Landing next = placedLanding(placement.tile.tile);
        if (next != null)
          placement.tile.destination = next;
      }
      // Posted so the buttons are placed after the current layout pass.
      if (remote != null)
        post(() -> {
          updateVoiceButtons();
          positionSeatChoices();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
      if (felt.isEmpty())
        return;
      updateNearbySeats();

      boardLayout.drawSurface(canvas, paint);
      // Chairs and the table contents are hidden while tiles flow, a deal is pending or collection
      // is ready.
      boolean hidePlayedChairs = tileFlow != null || dealPending
          || collectionReady();
      drawSeats(canvas, !hidePlayedChairs && !tilesStocked);
      drawNearby(canvas);
      // While the start countdown runs, it replaces the tiles, chain and ghosts.
      if (initialStartDeadline > 0L) {
        InitialTableCountdown.draw(
            this,
            canvas,
            felt.centerX(),
            felt.centerY(),
            initialStartDeadline,
            SystemClock.elapsedRealtime());
        return;
      }

      if (!hidePlayedChairs) {
        if (tilesStocked && washedTiles != null) {
          for (DominoTileFlow.Pose pose : washedTiles)
            drawBack(canvas, pose);
        } else {
          // A local game derives the stock from the deal. For example, a 55-tile set with four
          // hands of 9 leaves 19.
          drawStock(
              canvas,
              tilesStocked
                  ? setSize()
                  : remote != null
                      ? remoteStockCount
                      : setSize()
                          - capacity * handSize());
        }
        if (!tilesStocked) {
          Tile preview = previewTile();
          DominoChainMotion.Layout previewLayout = DominoPreview.this.layout(preview);
        MovingTile incoming = plannedTile();
        DominoChainMotion.Layout incomingLayout = incoming == null || incoming.destination == null
            ? null
            : plannedLayout(incoming.tile, incoming.requestedEnd);
        int previewEnd = aimedEnd(preview);
        DominoChainMotion.Layout previewEndLayout = incomingLayout != null || previewEnd < 0
            ? null
            : plannedLayout(preview, previewEnd);
        long reflowNow = SystemClock.uptimeMillis();
        List<DominoChainMotion.Pose> target = incomingLayout != null
            ? incomingLayout.positions
            : previewEndLayout != null
                ? previewEndLayout.positions
            : round.opening != null && previewLayout != null
                ? previewLayout.positions
                : Collections.emptyList();
        // The tile about to land is drawn by its own motion or ghost, so it is skipped here to
        // avoid drawing it twice.
        int pendingKey = incomingLayout != null
            ? tileKey(incoming.tile)
            : previewEndLayout != null ? tileKey(preview) : -1;
        targetFrame(target, reflowNow);
        float reflow = chainReflow(reflowNow);
        for (DominoChainMotion.Pose pose : frame) {
          if (pose.id == pendingKey)
            continue;
          // Tiles linked to a remote placement are left to that placement's animation.
          boolean requestOwnsTile = false;
          for (RemotePlacement placement : remotePlacements)
            if (pose.id == tileKey(placement.link)) {
              requestOwnsTile = true;
              break;
            }
          if (requestOwnsTile)
            continue;
          DominoChainMotion.Pose eased = DominoChainMotion.interpolate(
              reflowFrom.get(pose.id), pose, reflow);
          drawTile(canvas, paint, eased.x, eased.y, eased.width, eased.height,
              eased.angle, fromKey(eased.key), 0, false);
        }
          if (round.longana && preview == null)
            drawOpenArms(canvas);
          // Redraws continue until the reflow finishes, and the start poses are then dropped so
          // the next retarget starts from rest.
          if (reflow < 1f && !reflowFrom.isEmpty())
            postInvalidateOnAnimation();
          else
            reflowFrom.clear();
          if (round.opening == null && incomingLayout == null && preview == null
              && !soloWaiting()) {
            RectF space = playSpace();
            if (!space.isEmpty())
              drawCentered(
                  canvas,
                  DominoVariant.name(variantMode),
                  space.centerX(),
                  space.centerY(),
                  dp(18),
                  0x8ed8f4e2,
                  true);
          }
          displayedPreview = preview;
          for (int end = 0; end < ghosts.length; end++) {
            Landing slot = preview == null ? null
                : round.longana
                    ? longanaCandidate(preview, end)
                    : candidate(previewLayout, preview, end);
            // The ghost at the aimed end eases from its plain candidate spot to the planned spot
            // while the chain reflows, and snaps to the planned spot once the reflow is done or a
            // spot is missing.
            if (previewEndLayout != null && end == previewEnd) {
              Landing planned = landingIn(previewEndLayout, preview);
              if (slot != null && planned != null && reflow < 1f) {
                float blend = DominoChainMotion.ease(reflow);
                slot = new Landing(
                    mix(slot.x, planned.x, blend),
                    mix(slot.y, planned.y, blend),
                    mix(slot.width, planned.width, blend),
                    mix(slot.height, planned.height, blend),
                    slot.angle + shortTurn(slot.angle, planned.angle) * blend);
              } else
                slot = planned;
            }
            ghosts[end] = slot;
            if (slot != null)
              drawGhost(canvas, preview, slot, held != null && held.highlightedEnd == end);
          }
        }
      }
    }

    void resetChainMotion() {
      frame = Collections.emptyList();
      reflowFrom.clear();
      displayedPreview = null;
      Arrays.fill(ghosts, null);
    }

    private MovingTile plannedTile() {
      if (remote != null)
        return remoteRequestTile;
      // Locally a tile is only incoming while a flight animator exists.
      return flight == null ? null : moving;
    }

    private float chainReflow(long now) {
      if (!ValueAnimator.areAnimatorsEnabled())
        return 1f;
      // Reflow runs from 0 to 1 over 88 ms. With system animations off it is always complete.
      return Math.max(0f, Math.min(1f, (now - reflowAt) / 88f));
    }

    /**
     * Takes the currently visible, possibly mid-animation poses as start points, so retargeting
     * during a reflow continues smoothly instead of jumping. Tiles absent from the old frame have
     * no start pose and appear at their target.
     */
    private void targetFrame(List<DominoChainMotion.Pose> target, long now) {
      if (sameFrame(target))
        return;
      Map<Integer, DominoChainMotion.Pose> visible = new HashMap<>();
      float reflow = chainReflow(now);
      for (DominoChainMotion.Pose pose : frame)
        visible.put(
            pose.id,
            DominoChainMotion.interpolate(reflowFrom.get(pose.id), pose, reflow));
      reflowFrom.clear();
      for (DominoChainMotion.Pose pose : target) {
        DominoChainMotion.Pose current = visible.get(pose.id);
        if (current == null)
          continue;
        // The same id with a new key means the tile is now read end for end. Turning the start
        // pose by 180° keeps the on-screen picture continuous.
        if (current.key != pose.key)
          current = new DominoChainMotion.Pose(
              pose.key,
              current.x,
              current.y,
              current.width,
              current.height,
              current.angle + 180f);
        if (!samePose(current, pose))
          reflowFrom.put(pose.id, current);
      }
      frame = target;
      reflowAt = now;
    }

    /**
     * The comparison is order-sensitive, so a reordered chain counts as a new frame.
     */
    private boolean sameFrame(List<DominoChainMotion.Pose> target) {
      if (target.size() != frame.size())
        return false;
      for (int index = 0; index < target.size(); index++)
        if (!samePose(frame.get(index), target.get(index)))
          return false;
      return true;
    }

    private boolean samePose(
        DominoChainMotion.Pose left, DominoChainMotion.Pose right) {
      // Poses within 0.02 in every measure, including the shortest angle difference, count as
      // equal, so float drift does not restart a reflow.
      return left.key == right.key
          && Math.abs(left.x - right.x) < .02f
          && Math.abs(left.y - right.y) < .02f
          && Math.abs(left.width - right.width) < .02f
          && Math.abs(left.height - right.height) < .02f
          && Math.abs(shortTurn(left.angle, right.angle)) < .02f;
    }

    private Tile previewTile() {
      if (!ownTurn())
        return null;
      // A held tile gives no preview while sorting, when it cannot be thrown, or while the rack is
      // animating.
      if (held != null)
        return held.sorting || !held.canThrow || rackFlight != null
            ? null
            : held.tile;
      return touchingRack != null && touchingRack.throwOnTouch
          ? touchingRack.tile
          : selected;
    }
  }
}
