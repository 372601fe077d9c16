/*
 * Remembers, per table id and hand, which deal, discard, replace and board steps have already
 * produced a cue, so that each step is counted only once. Each call walks the plan's steps and
 * works out when each cue falls due. It counts those reached within 120 ms of the clock unless
 * counting is disabled or the cue is suppressed. The immediate variant treats every step as due
 * and reports at most one cue.
 */
package com.pelrera.app;

import java.util.HashSet;

/** Counts card sound cues once the presentation timeline reaches them. */
final class CardSoundTimeline {
    private final HashSet<String> consumed = new HashSet<>();
    private String context = "";

    int consume(TablePresentation.Plan plan, long clock, boolean canCount,
            boolean suppressImmediate) {
        return consume(plan, clock, canCount, suppressImmediate, false);
    }

    int consumeImmediate(TablePresentation.Plan plan, boolean canCount) {
        return consume(plan, 0, canCount, false, true);
    }

    private int consume(TablePresentation.Plan plan, long clock, boolean canCount,
            boolean suppressImmediate, boolean bootstrap) {
        if (plan == null) {
            return 0;
        }
        String nextContext = plan.after.id + ":" + plan.after.hand;
        // A new table or hand clears the consumed keys, so the steps of the new hand can count
        // again.
        if (!nextContext.equals(context)) {
            context = nextContext;
            consumed.clear();
        }
        // Per seat, the amount of the latest discard step seen so far, used as the draw round in
        // keys; -1 before any discard.
        int[] declared = {-1, -1, -1, -1, -1, -1};
        int count = 0;
        for (TablePresentation.Step step : plan.steps) {
            if (step.kind.equals("discard") && step.seat >= 0) {
                declared[step.seat] = (int) step.amount;
            }
            long end;
            if (step.kind.equals("deal")) {
                end = step.at + step.duration;
            } else if (step.kind.equals("discard")) {
                end = step.at;
            } else if (step.kind.equals("replace")) {
                // A replace cue falls at three fifths of its duration, so a replace at 1000 that
                // lasts 500 is due at 1300.
                end = step.at + step.duration * 3L / 5L;
            } else if (step.kind.equals("board")) {
                end = step.at + step.duration;
            } else {
                continue;
            }
            if (!bootstrap && clock < end) {
                continue;
            }
            String key = step.kind + ":" + step.seat + ":" + step.index;
            if (step.kind.equals("discard") || step.kind.equals("replace")) {
                int round = declared[step.seat];
                // Adding the round and the matching draw-choice event id lets a later draw round
                // on the same seat and index count again.
                key = key + ":" + round;
                for (TablePresentation.Event event : plan.after.events) {
                    if (event.type.equals("draw-choice") && event.seat == step.seat
                            && event.round == round) {
                        key = key + ":" + event.id;
                    }
                }
            }
            // A key is consumed even when it is not counted, so a step passed while counting was
            // off or too late never sounds later.
            if (!consumed.add(key)) {
                continue;
            }
            // && binds tighter than ||: board steps are always own, and deals are own when there
            // is no own seat or the deal is for the viewer's seat.
            boolean own = step.kind.equals("board") || step.kind.equals("deal") && (plan.after.ownSeat < 0
                        || step.seat == plan.after.ownSeat);
            // With its end at 1000, a step counts at clock 1100 but is consumed silently at 1200.
            boolean recent = bootstrap || clock - end <= 120;
            if (canCount && !(suppressImmediate && own) && recent) {
                count++;
            }
        }
        return bootstrap && count > 0 ? 1 : count;
    }
}
