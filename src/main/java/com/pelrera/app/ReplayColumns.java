/*
 * Lays a hand replay out as fixed columns. build first creates the ordered columns from the
 * variant, the mode and whether the hand is final, then walks the steps once, giving each a column
 * id. An id that was not created falls back to result. Mode 2 gets deal, two bets, then a draw and
 * a bet column per draw round; other modes get one bet column per community-card stage. Timeline
 * exposes unmodifiable lists and a clamped cursor.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Maps replay steps to fixed action columns. */
public final class ReplayColumns {
    private ReplayColumns() {}

    /** Clamps the replay cursor to the timeline length. */
    public static int clamp(int index, int length) {
        // Length 0 gives 0. With length 5, index 9 gives 4 and index -2 gives 0.
        return Math.max(0, Math.min(Math.max(0, length - 1), index));
    }

    /**
     * Builds the fixed columns for the variant and assigns each step to one;
     * a step whose column does not exist goes to the result column.
     */
    public static Timeline build(GameVariant variant, int mode, boolean final_, List<Step> steps) {
        ArrayList<Column> columns = new ArrayList<>();
        ArrayList<Item> items = new ArrayList<>();
        // A non-final hand has only the result column, and every step lands there.
        if (!final_) {
            columns.add(new Column("result", "Resultado guardado"));
        } else {
            columns.add(new Column("deal", "Reparto"));
            // For example, drawRounds 2 yields deal, bet-0, bet-1, draw-0, bet-2, draw-1, bet-3,
            // result.
            if (mode == 2) {
                columns.add(new Column("bet-0", "Apuesta 1"));
                columns.add(new Column("bet-1", "Mesa · apuesta 2"));
                for (int round = 0; round < variant.drawRounds; round++) {
                    columns.add(new Column("draw-" + round, "Cambio " + (round + 1)));
                    columns.add(new Column("bet-" + (round + 2), "Apuesta " + (round + 3)));
                }
            } else {
                // Inclusive bound: communityCards 3 yields bet-0 through bet-3, four bet columns.
                for (int round = 0; round <= variant.communityCards; round++) {
                    columns.add(new Column("bet-" + round, "Apuesta " + (round + 1)));
                }
            }
            columns.add(new Column("result", "Resultado"));
        }

        // Starts at -1 so the first run of draw steps makes it round 0.
        int draw = -1;
        Step previous = null;
        for (Step step : steps) {
            // Explicit draw events carry their round; otherwise the first step
            // of a run of draw steps advances it.
            if (step.eventType.startsWith("draw-") && step.round >= 0) draw = step.round;
            else if (step.draw && (previous == null || !previous.draw)) draw++;
            String column;
            if (!final_ || step.finished) {
                column = "result";
            } else if (previous == null || step.eventType.equals("hand-start")
                    || step.dealt && !previous.dealt) {
                column = "deal";
            } else if (mode == 2
                    && (step.draw || step.eventType.equals("draw-start")
                    || step.eventType.equals("draw-choice"))) {
                // Math.max keeps a draw step seen before any round was counted in draw-0.
                column = "draw-" + Math.max(0, draw);
            } else if (mode == 2) {
                // Before the board is full this is bet-0. Afterwards it is draw + 2: draw 0 gives
                // bet-2, and draw -1 gives bet-1.
                column = "bet-" + (step.boardCount < variant.communityCards ? 0 : draw + 2);
            } else {
                // Capped at communityCards: boardCount 7 with 5 community cards gives bet-5.
                column = "bet-" + Math.min(variant.communityCards, step.boardCount);
            }
            boolean known = false;
            for (Column value : columns) if (value.id.equals(column)) known = true;
            items.add(new Item(step, known ? column : "result"));
            previous = step;
        }
        return new Timeline(columns, items, final_);
    }

    public static final class Column {
        public final String id;
        public final String label;
        Column(String id, String label) { this.id = id; this.label = label; }
    }

    public static final class Step {
        public final int index;
        public final int boardCount;
        public final boolean dealt;
        public final boolean finished;
        public final boolean draw;
        public final String eventType;
        public final int round;
        public final String label;
        public final String actorId;
        public final String actorName;
        public final long paid;

        public Step(int index, int boardCount, boolean dealt, boolean finished,
                    boolean draw, String eventType, int round, String label,
                    String actorId, String actorName, long paid) {
            this.index = index;
            this.boardCount = boardCount;
            this.dealt = dealt;
            this.finished = finished;
            this.draw = draw;
            // Null text fields become defaults and a negative paid becomes 0, so later code needs
            // no null checks.
            this.eventType = eventType == null ? "" : eventType;
            this.round = round;
            this.label = label == null ? "Paso guardado" : label;
            this.actorId = actorId == null ? "" : actorId;
            this.actorName = actorName == null ? "" : actorName;
            this.paid = Math.max(0, paid);
        }
    }

    public static final class Item {
        public final Step step;
        public final String column;
        Item(Step step, String column) { this.step = step; this.column = column; }
    }

    public static final class Timeline {
        public final List<Column> columns;
        public final List<Item> items;
        public final boolean complete;
        Timeline(List<Column> columns, List<Item> items, boolean complete) {
            this.columns = Collections.unmodifiableList(columns);
            this.items = Collections.unmodifiableList(items);
            this.complete = complete;
        }

        /**
         * Null for an empty timeline; otherwise any index is clamped into range.
         */
        public Item cursor(int index) {
            if (items.isEmpty()) return null;
            return items.get(clamp(index, items.size()));
        }
    }
}
