/*
 * Manages the optional maximum buy-in input of a table form. The constructor fills the input from
 * the current configuration. validate checks the typed text, put writes it into a request body,
 * and matches and acknowledged compare it with what the server returns. A blank field means no
 * limit: it is sent as JSON null while editing, so an existing limit is cleared, and left out when
 * creating.
 */
package com.pelrera.app;

import android.widget.EditText;

import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** Optional maximum buy-in field of a table form. */
final class TableEntryMaximum {
    static final String FIELD = "configuredMaxBuyIn";
    private final EditText input;
    private final boolean editing;

    TableEntryMaximum(
            TableCreationForm form,
            JSONObject current,
            boolean editing,
            LongSupplier minimum
    ) {
        this.editing = editing;
        // Prefilled with configured(current), which is null when current has no usable value.
        input = form.optionalAmount(FIELD, "Máximo de entrada (opcional)", configured(current));
        ChipInput.maximum(input, minimum);
    }

    boolean validate(long minimum, long maximum) {
        // Blank text is always valid and means no maximum.
        if (input.getText().toString().trim().isEmpty()) return true;
        if (valid(ChipInput.read(input, -1), minimum, maximum)) return true;
        // The lower bound shown is at least 1, matching valid.
        input.setError("El máximo debe ser de " + ChipInput.amount(input, Math.max(1, minimum))
                + " a " + ChipInput.amount(input, maximum)
                + ". Déjalo vacío para no limitar la entrada.");
        return false;
    }

    private Object value() {
        return input.getText().toString().trim().isEmpty() ? empty(editing) : ChipInput.read(input, -1);
    }

    void put(JSONObject body) {
        put(body, value());
    }

    boolean matches(JSONObject expected) {
        // False when expected is null.
        return expected != null && same(value(), expected.opt(FIELD));
    }

    static Long configured(JSONObject value) {
        Object raw = value == null ? null : value.opt(FIELD);
        // Returns the long value only when raw passes TableManagementPolicy.integer with bound 1,
        // else null.
        return TableManagementPolicy.integer(raw, 1) ? ((Number) raw).longValue() : null;
    }

    /** An empty field is sent as JSON null while editing and left out when creating. */
    static Object empty(boolean editing) {
        return editing ? JSONObject.NULL : null;
    }

    static boolean valid(Object value, long minimum, long maximum) {
        // Null and JSON null both pass as no limit. Otherwise the lower bound is max(1, minimum),
        // so minimum 0 still needs at least 1, and the value must not exceed maximum.
        return value == null || value == JSONObject.NULL
                || TableManagementPolicy.integer(value, Math.max(1, minimum))
                        && ((Number) value).longValue() <= maximum;
    }

    static boolean same(Object submitted, Object confirmed) {
        // Null and JSONObject.NULL are treated alike, so a field left out on creation matches a
        // JSON null in the reply.
        if (submitted == null || submitted == JSONObject.NULL) {
            return confirmed == null || confirmed == JSONObject.NULL;
        }
        // Compares by long value, so an Integer 500 and a Long 500 match.
        return TableManagementPolicy.integer(submitted, 1)
                && TableManagementPolicy.integer(confirmed, 1)
                && ((Number) submitted).longValue() == ((Number) confirmed).longValue();
    }

    static void put(JSONObject body, Object value) {
        try {
            // Null removes the key instead of storing it, while JSONObject.NULL is stored
            // explicitly.
            if (value == null) body.remove(FIELD);
            else body.put(FIELD, value);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A body without the field counts as acknowledged; otherwise its value must match the expected one. */
    static boolean acknowledged(JSONObject body, JSONObject expected) {
        // False whenever either object is null.
        return body != null && expected != null && (!body.has(FIELD)
                || same(body.opt(FIELD), expected.opt(FIELD)));
    }
}
