/*
 * Turns one JSON response page of club debts into an immutable list of validated Entry rows, and
 * rejects the whole page with IllegalArgumentException on any malformed field. The read methods
 * are the entry points: they check the optional club id and then run the constructor. The
 * constructor checks the page envelope, builds each Entry, applies the optional club filter and
 * unique ids, and runs grouped so that every club, debtor and category group reports one category
 * balance. Only after that does it accept nextOffset. grouped is static, so callers can also use
 * it to regroup an already validated list for display.
 */
package com.pelrera.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates a complete club debt page. */
final class ClubNetworkDebtPage {
    final List<Entry> debts;
    final Integer nextOffset;

    /**
     * Every check throws, so a page object exists only when all rows and the paging field are
     * valid.
     */
    private ClubNetworkDebtPage(JSONObject response, int offset, String requestClubId) {
        // has("nextOffset") requires the key even on the last page, where it must be an explicit
        // JSON null rather than absent.
        if (response == null
                || !TableManagementPolicy.integer(response.opt("denominationVersion"), 2L)
                || response.optLong("denominationVersion") != 2L
                || !response.has("nextOffset")) {
            throw new IllegalArgumentException("Invalid debt page");
        }
        JSONArray rows = response.optJSONArray("debts");
        // The 50-row cap also bounds the overflow check on nextOffset further down.
        if (rows == null || rows.length() > 50) {
            throw new IllegalArgumentException("Invalid debt rows");
        }
        ArrayList<Entry> parsed = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) throw new IllegalArgumentException("Invalid club debt");
            Entry entry = new Entry(row);
            // An empty requestClubId turns this filter off, which is how the two-argument read
            // behaves.
            if (!requestClubId.isEmpty() && !requestClubId.equals(entry.clubId)) {
                throw new IllegalArgumentException("Debt belongs to another club");
            }
            // HashSet.add returns false for an id already seen, so a repeated debt id rejects the
            // page.
            if (!ids.add(entry.id)) throw new IllegalArgumentException("Duplicate debt");
            parsed.add(entry);
        }
        // The grouped result is discarded; the call is made only for the balance-consistency check
        // it throws on.
        grouped(parsed);
        debts = Collections.unmodifiableList(parsed);
        if (response.isNull("nextOffset")) {
            nextOffset = null;
            return;
        }
        Object value = response.opt("nextOffset");
        // A non-null next offset after an empty page is rejected, as is one that fails the integer
        // check against offset + 1 (for example, at offset 0 the value must pass the check with
        // 1).
        if (parsed.isEmpty() || !TableManagementPolicy.integer(value, offset + 1L)) {
            throw new IllegalArgumentException("Invalid next debt page");
        }
        long next = ((Number) value).longValue();
        // Keeps the next offset plus a full page of 50 rows within int range, so Integer.MAX_VALUE
        // - 49 is rejected.
        if (next > Integer.MAX_VALUE - 50L) {
            throw new IllegalArgumentException("Invalid next debt page");
        }
        nextOffset = (int)next;
    }

    /**
     * Groups records by club, debtor and category. Every row of one group
     * must report the same category outstanding balance.
     */
    static List<List<Entry>> grouped(List<Entry> debts) {
        // LinkedHashMap keeps groups in first-seen order, and rows inside a group stay in page
        // order.
        LinkedHashMap<String, ArrayList<Entry>> groups = new LinkedHashMap<>();
        for (Entry entry : debts) {
            String key = entry.groupKey();
            ArrayList<Entry> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            } else {
                Entry first = group.get(0);
                // Objects.equals handles unreported balances: two rows that both lack the balance
                // (null, "") agree, but a reporting row and a non-reporting row in one group do
                // not.
                if (!Objects.equals(first.debtorKindOutstanding, entry.debtorKindOutstanding)
                        || !first.debtorKindOutstandingUnits.equals(entry.debtorKindOutstandingUnits)) {
                    throw new IllegalArgumentException("Inconsistent complete debtor category balance");
                }
            }
            group.add(entry);
        }
        ArrayList<List<Entry>> result = new ArrayList<>();
        for (ArrayList<Entry> group : groups.values()) {
            result.add(Collections.unmodifiableList(group));
        }
        return Collections.unmodifiableList(result);
    }

    /** Parses the page read at the given offset. */
    static ClubNetworkDebtPage read(JSONObject response, int offset) {
        return read(response, offset, "");
    }

    /**
     * Checks the club id before the constructor uses it as a filter; only a non-empty id is
     * checked.
     */
    static ClubNetworkDebtPage read(JSONObject response, int offset, String requestClubId) {
        if (!requestClubId.isEmpty() && !ClubProfilePolicy.uuid(requestClubId)) {
            throw new IllegalArgumentException("Real club UUID required");
        }
        return new ClubNetworkDebtPage(response, offset, requestClubId);
    }

    /**
     * One debt row, fully validated in its constructor; all fields are final.
     */
    static final class Entry {
        final String id;
        final String clubId;
        final String clubName;
        final String debtorUserId;
        final String debtorUsername;
        final long amount;
        final long recordedAt;
        final String kind;
        final String category;
        final String remainingUnits;
        final long remaining;
        final long debtorOutstanding;
        final String debtorOutstandingUnits;
        /** Null when the row does not report the category balance. */
        final Long debtorKindOutstanding;
        final String debtorKindOutstandingUnits;
        final boolean canSettle;
        final boolean creditorAnonymized;
        final DailyEarningsRouting dailyEarningsRouting;

        Entry(JSONObject row) {
            id = row.optString("id");
            clubId = row.optString("clubId");
            clubName = row.optString("clubName");
            debtorUserId = row.optString("debtorUserId");
            debtorUsername = row.optString("debtorUsername");
            if (!ClubProfilePolicy.uuid(id) || !ClubProfilePolicy.uuid(clubId)
                    || !ClubProfilePolicy.uuid(debtorUserId) || clubName.trim().isEmpty()
                    || debtorUsername.trim().isEmpty()
                    || !TableManagementPolicy.integer(row.opt("amount"), 1L)
                    || !TableManagementPolicy.integer(row.opt("recordedAt"), 1L)) {
                throw new IllegalArgumentException("Invalid club debt");
            }
            amount = row.optLong("amount");
            recordedAt = row.optLong("recordedAt");
            kind = row.optString("kind");
            // Every kind except "player" maps to the "club" category, and the kind check below
            // then limits those to club-recharge and club-manual.
            category = !"player".equals(kind) ? "club" : "player";
            remainingUnits = row.optString("remainingUnits");
            // String.matches needs the whole value to match, so "player2" or an empty kind fails.
            if (!kind.matches("club-recharge|club-manual|player")
                    || !TableManagementPolicy.integer(row.opt("remaining"), 0L)
                    || row.optLong("remaining") > amount
                    || !remainingUnits.matches("[0-9]+")) {
                throw new IllegalArgumentException("Invalid outstanding club debt");
            }
            remaining = row.optLong("remaining");
            if (!TableManagementPolicy.integer(row.opt("debtorOutstanding"), 0L)
                    || !row.optString("debtorOutstandingUnits").matches("[0-9]+")
                    || (row.has("canSettle") && !(row.opt("canSettle") instanceof Boolean))
                    || (row.has("creditorAnonymized") && !(row.opt("creditorAnonymized") instanceof Boolean))) {
                throw new IllegalArgumentException("Invalid complete debtor balance");
            }
            debtorOutstanding = row.optLong("debtorOutstanding");
            debtorOutstandingUnits = row.optString("debtorOutstandingUnits");
            boolean reportedKind = row.has("debtorKindOutstanding");
            boolean reportedUnits = row.has("debtorKindOutstandingUnits");
            // The category balance and its units must be reported together or both left out.
            if (reportedKind != reportedUnits
                    || (reportedKind && (!TableManagementPolicy.integer(row.opt("debtorKindOutstanding"), 0L)
                            || !row.optString("debtorKindOutstandingUnits").matches("[0-9]+")))) {
                throw new IllegalArgumentException("Invalid complete debtor category balance");
            }
            debtorKindOutstanding = reportedKind ? row.optLong("debtorKindOutstanding") : null;
            debtorKindOutstandingUnits = reportedUnits
                    ? row.optString("debtorKindOutstandingUnits")
                    : "";
            // A missing flag reads as false; a non-Boolean value was already rejected above.
            canSettle = Boolean.TRUE.equals(row.opt("canSettle"));
            creditorAnonymized = Boolean.TRUE.equals(row.opt("creditorAnonymized"));
            // A row with an anonymized creditor cannot also be offered for settlement.
            if (creditorAnonymized && canSettle) {
                throw new IllegalArgumentException("Historical debt cannot be settled");
            }
            // Routing is read only for rows whose creditor is not anonymized and that still have
            // units left; a remainingUnits of "000" counts as fully paid and gives null.
            dailyEarningsRouting = creditorAnonymized || remainingUnits.matches("0+")
                    ? null
                    : DailyEarningsRouting.read(
                    row.optJSONObject("dailyEarningsRouting"));
        }

        /**
         * Rows with the same club, debtor and category share a key such as "clubId:userId:club".
         */
        String groupKey() {
            return clubId + ":" + debtorUserId + ":" + category;
        }

        /**
         * Club-category rows always show the club first; player rows show the club only when
         * asked.
         */
        String summaryName(boolean includeClub) {
            if ("club".equals(category)) return clubName + " · " + debtorUsername;
            return includeClub ? debtorUsername + " · " + clubName : debtorUsername;
        }
    }
}
