package com.pelrera.app;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubNetworkView {
    private final Activity activity;
    private final AppPalette palette;
    private boolean ownerEarningsScope;
    private final boolean viewingClub;
    private boolean principalScope;
    private boolean generalEarnings;
    private final int panelTop;
    private final int panelBottom;
    private final int edge;
    private final int accent;
    private final int green;
    private String selectedClub = "";
    private final int graphWidth;

    static final class Node {
        final String clubId;
        final String title;
        final String kind;
        final String subtitle;
        int depth;
        float x;
        Long onlineCount;
        Long memberCount;
        JSONObject bankActions;
        Long transferBalance;
        boolean canReadPlayers;
        String ownerId = "";
        String ownerUsername = "";
        BigDecimal todayEarnings;
        BigDecimal generalEarnings;
        Card card;
        final ArrayList<Node> children = new ArrayList<>();
        Node(String clubId, String title, String kind, String subtitle) {
            this.clubId = clubId;
            this.title = title;
            this.kind = kind;
            this.subtitle = subtitle;
        }
        /**
         * A node is selectable only if it has at least one detail to show.
         */
        boolean selectable() {
            return canReadPlayers || bankActions != null || todayEarnings != null
                    || generalEarnings != null || transferBalance != null;
        }
    }

    private final class Diagram extends ViewGroup {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path branches = new Path();
        private final Path directions = new Path();
        private final CommissionLine[] commissionLines = new CommissionLine[4];
        private final int[] commissionLeft = new int[4];
        private final float textScale;
        private final Map<String, Card> cards = new HashMap<>();
        private final Map<String, Node> clubs = new HashMap<>();
        private final ArrayList<Node> ordered = new ArrayList<>();
        private Node root;
        private Long principalChips;
        private int depthMax;
        private int nextLeaf;
        private int cardHeight;
        private int stride;
        private int gutter;
        private int leafSpacing;
        private int offset;

        Diagram() {
            super(activity);
            textScale = Math.max(1f, Math.min(activity.getResources().getConfiguration().fontScale, 1.6f));
            setTag("club.network.diagram");
            // A ViewGroup skips onDraw unless this is cleared, and onDraw is where branches are
            // painted.
            setWillNotDraw(false);
            setClipChildren(false);
        }
        int activeClubs() {
            int active = 0;
            for (Node node : ordered) {
                // Only child clubs with someone online are counted. The root is excluded.
                if (node.depth > 0 && node.onlineCount != null && node.onlineCount > 0L) active++;
            }
            return active;
        }
        void bindPrincipalChips(Long value) {
            // Only a change between null and non-null alters the root card width (220dp versus up
            // to 280dp), so only then is a new layout needed.
            boolean changed = (principalChips == null) != (value == null);
            principalChips = value;
            if (root != null && root.card != null) root.card.bindPrincipalChips(root, value);
            if (changed) requestLayout();
        }
        void bind(JSONObject tree, JSONObject commissions, JSONObject earnings,
                  BigDecimal todayPrincipalEarnings, BigDecimal generalPrincipalEarnings) {
            ordered.clear();
            clubs.clear();
            depthMax = 0;
            nextLeaf = 0;
            root = parse(tree, 0);
            if (root == null) return;
            JSONObject today = earnings == null ? null : earnings.optJSONObject("todayByClub");
            JSONObject exactToday = earnings == null ? null : earnings.optJSONObject("todayByClubExact");
            JSONArray histories = earnings == null ? null : earnings.optJSONArray("rows");
            Map<String, BigDecimal> historyByClub = new HashMap<>();
            for (int i = 0; histories != null && i < histories.length(); i++) {
                JSONObject row = histories.optJSONObject(i);
                BigDecimal posted = earningsAmount(row, "posted");
                BigDecimal pending = earningsAmount(row, "pending");
                // Sums above 2^53 - 1 are skipped.
                if (posted == null || pending == null || posted.add(pending)
                        .compareTo(BigDecimal.valueOf(9_007_199_254_740_991L)) > 0) continue;
                // A later row for the same sourceClubId replaces the earlier sum.
                historyByClub.put(row.optString("sourceClubId"), posted.add(pending));
            }
            Set<String> preserved = new HashSet<>();
            place(root);
            boolean hasEarnings = false;
            for (Node node : ordered) {
                // The root takes the principal totals passed in. Other nodes take their per-club
                // values.
                node.todayEarnings = node.depth == 0 ? todayPrincipalEarnings
                        : ClubNetworkEarningsPanel.exactAmount(today == null ? null : today.opt(node.clubId),
                        exactToday == null ? null : exactToday.opt(node.clubId));
                node.generalEarnings = node.depth == 0 ? generalPrincipalEarnings : historyByClub.get(node.clubId);
                hasEarnings |= node.todayEarnings != null || node.generalEarnings != null;
                preserved.add(node.clubId);
                // Cards are reused per club id, so a rebind keeps existing views.
                Card card = cards.get(node.clubId);
                if (card == null) {
                    card = new Card();
                    cards.put(node.clubId, card);
                    addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                node.card = card;
                card.bind(node);
            }
            paintSelection();
            // The taller card leaves room for earnings rows. The text scale is clamped to between
            // 1 and 1.6, so small fonts never shrink cards.
            cardHeight = dp((hasEarnings ? 96 : 76) * textScale);
            boolean configurableCommissions = bindCommissionLines(commissions);
            // Rows get extra room for a commission line only when at least one level is
            // configurable.
            stride = cardHeight + (configurableCommissions ? dp(33) + commissionHeight() : dp(46));
            // Iterates over a copy because entries are removed while looping. Cards for clubs
            // absent from the new tree are detached.
            for (String clubId : new ArrayList<>(cards.keySet())) {
                if (!preserved.contains(clubId)) removeView(cards.remove(clubId));
            }
            requestLayout();
            invalidate();
        }
        void paintEarnings() {
            for (Node node : ordered) if (node.card != null) node.card.paintEarnings(node);
        }

        private boolean bindCommissionLines(JSONObject commissions) {
            CommissionLevel[] levels = new CommissionLevel[4];
            // Commission lines appear only when editable is exactly Boolean true. At most four
            // entries are read, each is filed under its own level, and a later entry for the same
            // level replaces an earlier one.
            JSONArray configured = commissions != null
                    && Boolean.TRUE.equals(commissions.opt("editable"))
                    ? commissions.optJSONArray("levels") : null;
            for (int offset = 0; configured != null && offset < Math.min(configured.length(), levels.length); offset++) {
                CommissionLevel level = CommissionLevel.parse(configured.optJSONObject(offset));
                if (level != null) levels[level.level - 1] = level;
            }
            boolean any = false;
            for (int index = 0; index < levels.length; index++) {
                // Levels missing from this bind lose their view, so stale lines never stay on
                // screen.
                if (levels[index] == null) {
                    if (commissionLines[index] != null) removeView(commissionLines[index]);
                    commissionLines[index] = null;
                    continue;
                }
                if (commissionLines[index] == null) {
                    commissionLines[index] = new CommissionLine();
                    addView(commissionLines[index], new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
                commissionLines[index].bind(levels[index]);
                any = true;
            }
            return any;
        }
        void paintSelection() {
            for (Node node : ordered) {
                if (node.card == null) continue;
                // An empty selection highlights the root.
                node.card.select(selectedClub.isEmpty() ? node.depth == 0 : selectedClub.equals(node.clubId));
            }
        }
        private Node parse(JSONObject value, int depth) {
            if (value == null || depth > 8) return null;
            String clubId = value.optString("id");
            String title = value.optString("name");
            String kind = value.optString("kind");
            if (clubId.isEmpty() || clubs.containsKey(clubId)) return null;
            String code = value.optString("publicId");
            // Nodes of any other kind are dropped together with their subtree.
            if (!"principal".equals(kind) && !"club".equals(kind) && !"union".equals(kind)) return null;
            String detail = "union".equals(kind) ? "Unión afiliada"
                    : "principal".equals(kind) ? "Unión principal" + (code.matches("[0-9]{6}") ? " · " + code : "")
                    : code;
            Node node = new Node(clubId, title, kind, detail);
            node.ownerId = value.optString("ownerId");
            node.ownerUsername = value.optString("ownerUsername");
            node.onlineCount = nonnegative(value, "onlineCount");
            node.memberCount = "principal".equals(kind) ? null
                    : nonnegative(value, "memberCount");
            // Player access needs principal scope or the root, an explicit true flag, and a club
            // id that passes the uuid check.
            node.canReadPlayers = (principalScope || depth == 0)
                    && Boolean.TRUE.equals(value.opt("canReadPlayers"))
                    && ClubProfilePolicy60.uuid(clubId);
            // Balances are kept for child clubs under principal or owner-earnings scope, or for
            // the root while viewing a club, and only when the value passes
            // TableManagementPolicy.integer with 0.
            if ((depth > 0 && (principalScope || ownerEarningsScope)
                    || viewingClub && depth == 0)
                    && TableManagementPolicy.integer(value.opt("transferBalance"), 0L)) {
                node.transferBalance = value.optLong("transferBalance");
            }
            JSONObject bankActions = value.optJSONObject("bankActions");
            // Bank actions are kept only on child clubs with a uuid id, outside club view, and
            // only if deposit is true or withdraw is direct or approval.
            if (!viewingClub && depth > 0 && ClubProfilePolicy60.uuid(clubId) && bankActions != null
                    && (Boolean.TRUE.equals(bankActions.opt("deposit"))
                    || bankActions.optString("withdraw").matches("direct|approval"))) {
                node.bankActions = bankActions;
            }
            // Registered before the children are parsed, so a descendant that repeats this id or
            // an ancestor's id is dropped with its whole subtree. This also stops cycles,
            // alongside the depth limit of 8.
            clubs.put(clubId, node);
            node.depth = depth;
            JSONArray children = value.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                Node child = parse(children.optJSONObject(i), depth + 1);
                if (child != null) node.children.add(child);
            }
            return node;
        }
        /**
         * Lays out the tree in preorder, so ordered starts with the root and lists each depth's
         * nodes left to right. Leaves take consecutive columns at x = n + 0.5, and a parent sits
         * midway between its first and last child: leaves at 0.5, 1.5 and 2.5 put their parent at
         * 1.5.
         */
        private void place(Node node) {
            ordered.add(node);
            depthMax = Math.max(depthMax, node.depth);
            if (node.children.isEmpty()) {
                node.x = nextLeaf++ + 0.5f;
                return;
            }
            for (Node child : node.children) place(child);
            node.x = (node.children.get(0).x + node.children.get(node.children.size() - 1).x) / 2f;
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            gutter = dp(17);
            leafSpacing = dp(168);
            // Two leaves on a graph 252 to 369dp wide get a 4dp gutter and split the rest. For
            // example, 300dp gives a spacing of (300 - 8) / 2 = 146dp and cards of 138dp.
            if (nextLeaf == 2 && graphWidth >= dp(252) && graphWidth < dp(370)) {
                gutter = dp(4);
                leafSpacing = (graphWidth - gutter * 2) / 2;
            }
            int width = Math.max(dp(248), gutter * 2 + nextLeaf * leafSpacing);
            int mode = MeasureSpec.getMode(widthSpec);
            int allotted = MeasureSpec.getSize(widthSpec);
            final int allottedWidth = mode == MeasureSpec.EXACTLY ? Math.max(width, allotted) : width;
            width = allottedWidth;
            // Centres the columns when the width was raised to 248dp or to an exact parent size
            // larger than the columns need.
            offset = (width - (gutter * 2 + nextLeaf * leafSpacing)) / 2;
            for (Node node : ordered) {
                int cardWidth = node.depth == 0 ? (principalChips == null
                                ? dp(220) : Math.min(dp(280), width))
                        : Math.min(dp(150), leafSpacing - dp(8));
                node.card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
            }
            int height = top(depthMax) + cardHeight;
            for (int level = 0; level < commissionLines.length; level++) {
                if (commissionLines[level] == null) continue;
                measureCommissionLine(level, width);
                height = Math.max(height, commissionTop(level + 1) + commissionLines[level].getMeasuredHeight());
            }
            // Collapses to zero height when the tree failed to parse.
            setMeasuredDimension(width, root == null ? 0 : height + dp(14));
        }
        @Override protected void onLayout(boolean changed, int left, int topEdge, int right, int bottomEdge) {
            for (Node node : ordered) {
                int measuredWidth = node.card.getMeasuredWidth();
                int cardLeft = Math.round(center(node)) - measuredWidth / 2;
                int cardTop = top(node);
                node.card.layout(cardLeft, cardTop, cardLeft + measuredWidth, cardTop + cardHeight);
            }
            for (int level = 0; level < commissionLines.length; level++) {
                if (commissionLines[level] == null) continue;
                int childLeft = commissionLeft[level];
                int childTop = commissionTop(level + 1);
                commissionLines[level].layout(childLeft, childTop,
                        childLeft + commissionLines[level].getMeasuredWidth(),
                        childTop + commissionLines[level].getMeasuredHeight());
            }
            rebuildBranches();
        }
        private int commissionHeight() {
            return dp(36 * textScale);
        }
        /**
         * The line for level L goes 26dp below the cards at depth L - 1 when deeper rows exist,
         * inside the stride gap. Otherwise lines stack below the last row, 10dp apart. With
         * depthMax 1, level 3 starts at top(1) + cardHeight + 10dp + (commissionHeight + 10dp).
         */
        private int commissionTop(int level) {
            int top = top(Math.min(level - 1, depthMax)) + cardHeight;
            return top + (level <= depthMax ? dp(26)
                    : dp(10) + (level - depthMax - 1) * (commissionHeight() + dp(10)));
        }
        private int top(int depth) { return dp(10) + depth * stride; }
        private int top(Node node) { return top(node.depth); }
        /**
         * Converts a column position to pixels. With offset 0, gutter 17dp and spacing 168dp, x =
         * 1.5 is centred at 17 + 252 = 269dp.
         */
        private float center(Node node) { return offset + gutter + node.x * leafSpacing; }
        /**
         * Finds the widest free span in this line's row, keeping 10dp clear of every branch
         * dropping to a depth level + 1 card. This relies on ordered listing those nodes left to
         * right. The label is capped at 136dp times the text scale and centred in that span. If
         * there is no free span its width is 0.
         */
        private void measureCommissionLine(int level, int width) {
            int start = dp(8);
            int cursor = start;
            int bestStart = cursor;
            int bestWidth = 0;
            for (Node node : ordered) {
                if (node.depth != level + 1) continue;
                int childLeft = Math.round(center(node));
                int space = childLeft - dp(10) - cursor;
                if (space > bestWidth) {
                    bestStart = cursor;
                    bestWidth = space;
                }
                cursor = childLeft + dp(10);
            }
            int trailingSpace = width - dp(8) - cursor;
            if (trailingSpace > bestWidth) {
                bestStart = cursor;
                bestWidth = trailingSpace;
            }
            int lineWidth = Math.min(dp(136 * textScale), bestWidth);
            commissionLeft[level] = bestStart + (bestWidth - lineWidth) / 2;
            commissionLines[level].measure(
                    MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(commissionHeight(), MeasureSpec.EXACTLY));
        }
        private float cardCenter(Card card) {
            return (card.getLeft() + card.getRight()) * 0.5f;
        }
        /**
         * Reads the laid-out card bounds, so it runs at the end of onLayout. The horizontal bar is
         * skipped when a single child sits directly under its parent.
         */
        private void rebuildBranches() {
            branches.rewind();
            directions.rewind();
            for (Node node : ordered) {
                if (node.children.isEmpty()) continue;
                float x = cardCenter(node.card);
                float startY = node.card.getBottom();
                float middleY = startY + dp(17);
                branches.moveTo(x, startY);
                branches.lineTo(x, middleY);
                float left = Math.min(x, cardCenter(node.children.get(0).card));
                float right = Math.max(x, cardCenter(node.children.get(node.children.size() - 1).card));
                if (left < right) {
                    branches.moveTo(left, middleY);
                    branches.lineTo(right, middleY);
                }
                for (Node child : node.children) {
                    float childX = cardCenter(child.card);
                    float childTop = child.card.getTop();
                    branches.moveTo(childX, middleY);
                    branches.lineTo(childX, childTop);
                    // The arrow tip sits 15dp above the child card, with 5dp arms.
                    float arrowTip = childTop - dp(15);
                    directions.moveTo(childX - dp(5), arrowTip + dp(5));
                    directions.lineTo(childX, arrowTip);
                    directions.lineTo(childX + dp(5), arrowTip + dp(5));
                }
            }
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(accent);
            canvas.drawPath(branches, paint);
            paint.setColor(green);
            canvas.drawPath(directions, paint);
        }
    }

    private final class CommissionLine extends FrameLayout {
        private final TextView label;
        private CommissionLevel rule;

        CommissionLine() {
            super(activity);
            label = text("", 12, accent, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(5), 0, dp(5), 0);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setBackground(surface(panelTop, panelBottom, edge, 13));
            // The label is hidden from accessibility because the line itself carries the
            // description and reports itself as a button.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            setFocusable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setForeground(new RippleDrawable(ColorStateList.valueOf((palette.blue & 0xffffff) | 0x55000000),
                    null, surface(-1, -1, -1, 8)));
            setOnClickListener(view -> editCommission(rule));
        }

        void bind(CommissionLevel value) {
            rule = value;
            setTag("club.network.commission.level." + value.level);
            // A version of 0 means the level has never been saved.
            String detail = rule.version == 0L ? "Configurar" : percent(rule.total) + " repartido";
            label.setText("Nivel " + value.level + "  ✎\n" + detail);
            setContentDescription("Editar reparto del nivel " + value.level + ", " + detail);
        }

        @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
    }

    private static final class CommissionLevel {
        final int level;
        final long version;
        final int[] rates;
        final int total;

        private CommissionLevel(int level, long version, int[] rates, int total) {
            this.level = level;
            this.version = version;
            this.rates = rates;
            this.total = total;
        }

        /**
         * Accepts level 1 to 4 with exactly level rates in basis points, each at most 10,000,
         * summing to at most 10,000. For example, ratesBps [300, 200] on level 2 gives a total of
         * 500, which is 5%.
         */
        static CommissionLevel parse(JSONObject value) {
            if (value == null || !TableManagementPolicy.integer(value.opt("level"), 1L)
                    || value.optLong("level") > 4L
                    || !TableManagementPolicy.integer(value.opt("version"), 0L)) return null;
            int level = value.optInt("level");
            JSONArray configured = value.optJSONArray("ratesBps");
            if (configured == null || configured.length() != level) return null;
            int[] rates = new int[level];
            int total = 0;
            for (int i = 0; i < level; i++) {
                if (!TableManagementPolicy.integer(configured.opt(i), 0L)
                        || configured.optLong(i) > 10_000L) return null;
                rates[i] = configured.optInt(i);
                total += rates[i];
            }
            return total <= 10_000 ? new CommissionLevel(level, value.optLong("version"), rates, total) : null;
        }
    }
}
