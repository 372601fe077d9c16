/*
 * Supports the countdown shown between hands or matches. It maps a deadline onto another clock and
 * formats the Spanish label. It also gives the delay until that label next changes and picks the
 * waiting message. It builds and styles a rounded badge TextView that stays hidden until painted
 * with non-empty text.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class NextRoundCountdown {
    private NextRoundCountdown() {}

    /**
     * Returns 0 when any input is non-positive or the offset is negative; otherwise the result is
     * at least 1. For example, endedAt 10_000, localNow 7_500 and offset 2_000 give 2_000 + 2_500
     * = 4_500.
     */
    static long deadlineOnClock(long endedAt, long localNow, long serverMinusLocalMillis) {
        if(endedAt <= 0 || localNow <= 0 || serverMinusLocalMillis < 0) return 0L;
        long remaining = Math.max(0L, endedAt - localNow);
        return Math.max(1L, serverMinusLocalMillis + remaining);
    }

    static String text(boolean matchComplete, long endedAt, long now, String fallback) {
        if(endedAt <= 0 || now <= 0) return fallback;
        long remaining = endedAt - now;
        if(remaining <= 0) return matchComplete ? "Preparando la próxima partida…" : "Preparando la próxima mano…";
        // This is ceiling division, so 1_001 to 2_000 ms show 2 s and 1 ms shows 1 s. The label
        // never reads 0 s.
        long seconds = (remaining - 1) / 1_000 + 1;
        return (matchComplete ? "Próxima partida en " : "Próxima mano en ")+seconds+" s";
    }

    static long nextTick(long endedAt, long now) {
        long remaining = endedAt - now;
        // Gives the delay until the shown second count drops. With 2_300 ms remaining it returns
        // 300, reached at 2_000, where the label goes from 3 s to 2 s. With exactly 2_000
        // remaining it returns 1_000.
        return endedAt > 0 && now > 0 && remaining > 0 ? (remaining - 1) % 1_000 + 1 : 0L;
    }

    static String waitingForHand(int seated, int withChips, int minimum) {
        // Seats are checked before chips, so a table short on both reports missing players.
        if(seated < minimum) return "Esperando jugadores";
        if(withChips < minimum) return "Esperando jugadores con fichas";
        return "Esperando el próximo reparto";
    }

    static boolean chessWaiting(String status, boolean seatReserved, boolean ready) {
        return "waiting".equals(status) && (seatReserved || ready);
    }

    static TextView badge(Context context, String tag) {
        TextView view = new TextView(context);
        view.setTag(tag);
        style(view);
        view.setVisibility(View.GONE);
        return view;
    }

    static void style(TextView view) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextSize(13);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(0xffefc399);
        view.setPadding(Math.round(9 * density), 0, Math.round(9 * density), 0);
        view.setMinHeight(Math.round(19 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff1c2b23);
        // Keeps the border at least one pixel wide on low-density screens.
        background.setStroke(Math.max(1, Math.round(density)), 0xff87684c);
        background.setCornerRadius(12 * density);
        view.setBackground(background);
    }

    static void paint(TextView view, String text) {
        if(view == null) return;
        // Text and visibility are only set when they change, so repeated paints with the same text
        // leave the view alone.
        if(!TextUtils.equals(view.getText(), text)) view.setText(text);
        int visibility = text.isEmpty() ? View.GONE : View.VISIBLE;
        if(view.getVisibility() != visibility) view.setVisibility(visibility);
    }
}
