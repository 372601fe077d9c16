/*
 * Holds a player's choice among their own cards for a draw or show and builds the request body
 * from it. The constructor checks the snapshot, copies the cards, sets how many may be picked, and
 * fixes a context string. payload rebuilds that string from the current snapshot and sends nothing
 * unless it is identical.
 */
package com.pelrera.app;

import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Selection of private cards for a draw or show action. Payloads are only
// built after re-checking the card set and turn context.
public final class CardChoice {
    private final JSONArray cards;
    private final TreeSet<Integer> selected = new TreeSet<>();
    private final int maximum;
    private final String context;

    public CardChoice(JSONObject view, JSONObject self, String meId, String type)
            throws Exception {
        if (view == null || self == null
                || !type.matches("draw|show")
                || !self.optString("id").equals(meId)
                || view.optInt("gameRulesVersion", 1) != 2) {
            throw new Exception("No hay cartas autorizadas para elegir.");
        }
        // Reparsing the serialized array gives an independent copy, so later changes to self do
        // not alter the held cards.
        cards = new JSONArray(self.getJSONArray("cards").toString());
        if (cards.length() != SnapshotRules.variant(view).privateCards) {
            throw new Exception("Las cartas cambiaron.");
        }
        // A draw is limited by the variant's maximum, while a show may pick every card.
        maximum = type.equals("draw") ? SnapshotRules.variant(view).maxDrawCards : cards.length();
        HashSet<String> ids = new HashSet<>();
        // Every card must be an object with a non-empty id, and no id may appear twice.
        for (int i = 0; i < cards.length(); i++) {
            if (cards.optJSONObject(i) == null || cards.getJSONObject(i).optString("id").isEmpty()
                    || !ids.add(cards.getJSONObject(i).optString("id"))) {
                throw new Exception("Carta no autorizada.");
            }
        }
        context = context(view, self, meId, type);
        if (context == null) throw new Exception("El turno ya cambió.");
    }

    /**
     * Returns null whenever the action is not currently allowed. A draw needs the draw phase, the
     * player's turn and can.draw, while a show needs a folded player in the finished phase.
     */
    public static String context(JSONObject view, JSONObject self, String meId, String type) {
        if (view == null || self == null || meId == null || type == null
                || !type.matches("draw|show")
                || !meId.equals(self.optString("id"))
                || view.optInt("gameRulesVersion", 1) != 2) return null;
        if (type.equals("draw")
                && (!view.optString("phase").equals("draw")
                || !view.optBoolean("myTurn")
                || view.optJSONObject("can") == null
                || !view.optJSONObject("can").optBoolean("draw"))) return null;
        if (type.equals("show")
                && (!self.optBoolean("folded")
                || !view.optString("phase").equals("finished"))) return null;
        try {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < self.getJSONArray("cards").length(); i++) {
                JSONObject card = self.getJSONArray("cards").optJSONObject(i);
                if (card == null) return null;
                ids.put(card.getString("id"));
            }
            // Any change in room, hand, phase, street, draw round, turn player or card ids yields
            // a different string. A missing draw object records round -1.
            return new JSONArray()
                    .put(type).put(view.optString("id", view.optString("roomId")))
                    .put(view.optLong("handNumber")).put(view.optString("phase"))
                    .put(view.optInt("street"))
                    .put(view.optJSONObject("draw") == null ? -1 : view.optJSONObject("draw").optInt("round"))
                    .put(view.optString("turnPlayerId")).put(meId).put(ids).toString();
        } catch (Exception ignored) {
            // Malformed cards invalidate the selection context.
            return null;
        }
    }

    public void toggle(int index) {
        if (index < 0 || index >= cards.length()) return;
        // Picking a selected index clears it. A new pick is ignored once maximum is reached, and
        // out-of-range indices are ignored.
        if (!selected.remove(index) && selected.size() < maximum) selected.add(index);
    }

    public int count() { return selected.size(); }

    public JSONObject payload(JSONObject view, JSONObject self, String meId, String type)
            throws Exception {
        String now = context(view, self, meId, type);
        // A null context never equals the stored one, so an action no longer allowed throws here
        // too.
        if (!context.equals(now)) throw new Exception("Las cartas o el turno cambiaron. Vuelve a elegir.");
        JSONArray indices = new JSONArray();
        JSONArray ids = new JSONArray();
        // TreeSet iteration gives ascending indices, and each id sits at the same position as its
        // index.
        for (int index : selected) {
            indices.put(index);
            ids.put(cards.getJSONObject(index).getString("id"));
        }
        return new JSONObject().put("indices", indices).put("cardIds", ids);
    }
}
