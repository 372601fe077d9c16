/*
 * Holds the preferred-currency choice on the registration screen. loadOptions builds the option
 * list from a server response, always starting with MN and keeping only codes that label knows.
 * open shows a single-choice dialog over that list. When MN is the only option, the button is
 * hidden and selectedCode returns null.
 */
package com.pelrera.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native preference picker for the new account's preferred currency. */
final class RegisterCurrencyPicker {
    private static final String BASE = "MN";
    private final Context context;
    private List<String> codes = new ArrayList<>();
    private String selection = BASE;

    RegisterCurrencyPicker(Context context) { this.context = context; }

    /**
     * Null whenever only the base code is offered, even though selection still holds MN.
     */
    String selectedCode() {
        return codes.size() > 1 ? selection : null;
    }

    void loadOptions(Button button, JSONObject currencies) {
        JSONArray offered = currencies == null ? null : currencies.optJSONArray("currencies");
        List<String> next = new ArrayList<>();
        next.add(BASE);
        if (offered != null) {
            for (int i = 0; i < offered.length(); i++) {
                String code = offered.optString(i);
                // Unknown codes and repeats are dropped, so list order follows the first
                // occurrence in the response.
                if (label(code) != null && !next.contains(code)) next.add(code);
            }
        }
        codes = next;
        // Keeps an earlier pick across reloads when it is still offered; otherwise falls back to
        // MN.
        if (!codes.contains(selection)) selection = BASE;
        button.setVisibility(codes.size() > 1 ? View.VISIBLE : View.GONE);
        setLabel(button);
    }

    void open(Button button) {
        if (codes.size() <= 1) return;
        String[] options = new String[codes.size()];
        for (int i = 0; i < options.length; i++) options[i] = label(codes.get(i));
        // Snapshot so dialog indexes stay valid if loadOptions replaces codes while the dialog is
        // open. A pick that is no longer offered is ignored.
        List<String> choices = new ArrayList<>(codes);
        new AlertDialog.Builder(context)
                .setTitle("Moneda preferida")
                .setSingleChoiceItems(options, choices.indexOf(selection), (dialog, selected) -> {
                    String next = choices.get(selected);
                    if (codes.contains(next)) {
                        selection = next;
                        setLabel(button);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void setLabel(Button button) {
        button.setText("Moneda preferida · " + label(selection));
    }

    /**
     * Null marks a code as unsupported, and loadOptions filters on that.
     */
    private static String label(String code) {
        switch (code) {
            case "MN": return "Moneda nacional";
            case "USD": return "Dólares estadounidenses (USD)";
            case "EUR": return "Euros (EUR)";
            case "BRL": return "Reales brasileños (BRL)";
            case "RUB": return "Rublos (RUB)";
            case "T": return "T";
            default: return null;
        }
    }
}
