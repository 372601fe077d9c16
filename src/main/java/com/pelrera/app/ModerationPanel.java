/*
 * Shows community-safety dialogs on an Android activity and sends moderation calls to the api
 * under one route prefix. The calls cover accepting the rules, reporting, blocking and unblocking,
 * and an admin review queue. Callbacks check the current supplier before acting, so most dialogs,
 * toasts and callbacks are skipped once the screen stops being current. Calls that change state
 * pass through validateMutation before they run, while reads with a null body run at once. open
 * fetches the state that drives the main menu. Admins also get the queue, which leads to details,
 * then actions, which posts a review and reloads the queue.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModerationPanel {
    /**
     * The server's rules object must carry this exact version and text, or showRules refuses to
     * display them.
     */
    static final int RULES_VERSION = 1;
    static final String RULES = "Trata a los demás con respeto en el chat, la voz, los nombres y los logos. " +
            "Se prohíben las amenazas, el acoso, el odio, el contenido sexual, la explotación de menores, " +
            "el fraude, los datos privados de otras personas y la publicidad no solicitada. Puedes " +
            "denunciar conductas o contenido y bloquear a otros jugadores. Administración revisa las " +
            "denuncias y puede ocultar contenido o suspender el chat y la voz.";
    private static final String ROUTE = "/api/play-moderation";
    /**
     * The chosen string is sent as the report reason exactly as written here.
     */
    private static final String[] REASONS = {
            "acoso", "odio", "contenido sexual", "privacidad", "fraude", "otro"
    };

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    /**
     * Gate checked before dialogs, toasts and callbacks; false means results for this panel are
     * dropped.
     */
    private final BooleanSupplier current;
    /**
     * Receives the runnable for each state-changing call and decides whether and when to run it;
     * the short constructor's Runnable::run runs it immediately.
     */
    private final Consumer<Runnable> validateMutation;

    ModerationPanel(Activity activity, NativeApi api, String actor, BooleanSupplier current) {
        this(activity, api, actor, current, Runnable::run);
    }

    ModerationPanel(
            Activity activity,
            NativeApi api,
            String actor,
            BooleanSupplier current,
            Consumer<Runnable> validateMutation
    ) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.current = current;
        this.validateMutation = validateMutation;
    }

    /**
     * Toasts are skipped when the panel is no longer current, because network callbacks can arrive
     * late.
     */
    private void toast(String value) {
        if (current.getAsBoolean()) Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Static so callers can use it without a panel; if no app handles the view intent, a toast
     * tells the user the address to open instead.
     */
    static void privacy(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://juego.example/privacidad"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(
                    activity,
                    "Abre juego.example/privacidad en tu navegador.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    // Builds an object from alternating key/value arguments.
    private static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            // Keys sit at even indexes and values follow them, so json("version", 1) gives
            // {"version":1}; an odd count or a non-String key throws before the loop ends.
            for (int index = 0; index < pairs.length; index += 2) {
                value.put((String) pairs[index], pairs[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return value;
    }

    /**
     * The suffix is appended to ROUTE, so "/queue" becomes "/api/play-moderation/queue". current
     * is checked three times, before queueing, when the deferred runnable runs and when the
     * response arrives, because validateMutation may delay the call. Errors become toasts, and a
     * null response with no error is dropped without calling back.
     */
    private void request(String suffix, JSONObject body, Consumer<JSONObject> callback) {
        if (!current.getAsBoolean()) return;
        Runnable perform = () -> {
            if (!current.getAsBoolean()) return;
            api.moderationRequest(actor, ROUTE + suffix, body, (response, error) -> {
                if (!current.getAsBoolean()) return;
                if (error != null) {
                    toast(error.getMessage());
                    return;
                }
                if (response != null) callback.accept(response);
            });
        };
        // A null body marks a read, which skips validation; any body marks a mutation.
        if (body == null) perform.run();
        else validateMutation.accept(perform);
    }

    private void show(AlertDialog.Builder builder) {
        // Avoids attaching a dialog window to an activity that is stale, finishing or destroyed.
        if (!current.getAsBoolean() || activity.isFinishing() || activity.isDestroyed()) return;
        builder.show();
    }

    void allow(Runnable accepted) {
        allow(accepted, () -> {});
    }

    /**
     * denied runs when the screen is stale, the request fails, no response comes back or the
     * server's rules do not match the local ones. accepted runs at once if the server already
     * records acceptance; otherwise the accept dialog decides.
     */
    void allow(Runnable accepted, Runnable denied) {
        if (!current.getAsBoolean()) {
            denied.run();
            return;
        }
        // A null body fetches the current moderation state, including the accepted flag and the
        // rules object.
        api.moderationRequest(actor, ROUTE, null, (response, error) -> {
            if (!current.getAsBoolean()) {
                denied.run();
                return;
            }
            if (error != null || response == null) {
                toast(error == null ? "No se pudieron comprobar las reglas vigentes." : error.getMessage());
                denied.run();
                return;
            }
            if (response.optBoolean("accepted")) {
                accepted.run();
                return;
            }
            showRules(response.optJSONObject("rules"), false, accepted, denied);
        });
    }

    private void showRules(JSONObject rules, boolean reviewOnly, Runnable accepted) {
        showRules(rules, reviewOnly, accepted, () -> {});
    }

    /**
     * Rules are shown only when the server's version and text equal the local constants; a
     * mismatch toasts and denies. reviewOnly shows a dialog with only Cerrar and no accept button.
     */
    private void showRules(JSONObject rules, boolean reviewOnly, Runnable accepted, Runnable denied) {
        if (rules == null
                || rules.optInt("version") != RULES_VERSION
                || !RULES.equals(rules.optString("text"))) {
            toast("No se pudieron comprobar las reglas vigentes.");
            denied.run();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Reglas de la comunidad")
                .setMessage(RULES)
                .setNegativeButton("Cerrar", null);
        if (reviewOnly) {
            show(builder);
            return;
        }
        // A one-element array gives the lambdas a mutable flag. It is set on the positive click,
        // before the dialog's own dismiss fires, so the dismiss listener does not also call
        // denied.
        boolean[] accepting = {false};
        builder.setPositiveButton("Aceptar reglas", (dialog, which) -> {
            accepting[0] = true;
            // Acceptance counts only when the response explicitly says accepted is true; a false
            // or missing flag, an error or a stale screen leads to denied, and only an error adds
            // a toast.
            validateMutation.accept(() -> api.moderationRequest(
                    actor,
                    ROUTE + "/accept",
                    json("version", RULES_VERSION),
                    (response, error) -> {
                        if (current.getAsBoolean()
                                && error == null
                                && response != null
                                && response.optBoolean("accepted")) {
                            accepted.run();
                        } else {
                            if (error != null) toast(error.getMessage());
                            denied.run();
                        }
                    }));
        });
        // Checked here instead of through show because this path must still call denied, and the
        // dismiss listener needs the created dialog.
        if (!current.getAsBoolean()
                || activity.isFinishing()
                || activity.isDestroyed()) {
            denied.run();
            return;
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(value -> {
            if (!accepting[0]) denied.run();
        });
        dialog.show();
    }

    void open() {
        // The read response holds admin, accepted, rules and blocked, which the menu entries use.
        request("", null, response -> {
            boolean admin = response.optBoolean("admin");
            String[] options = admin
                    ? new String[] {"Reglas de la comunidad", "Jugadores bloqueados", "Revisar denuncias", "Privacidad"}
                    : new String[] {"Reglas de la comunidad", "Jugadores bloqueados", "Privacidad"};
            show(new AlertDialog.Builder(activity)
                    .setTitle("Seguridad de la comunidad")
                    .setItems(options, (dialog, index) -> {
                        // Indexes 0 and 1 are the same in both lists, but index 2 is the queue
                        // only for admins. The rest is matched by label, so a non-admin tapping
                        // index 2 gets "Privacidad" and opens privacy.
                        if (index == 0) {
                            // Users who already accepted see the rules read-only; others get the
                            // accept button, and acceptance only shows a toast.
                            showRules(response.optJSONObject("rules"), response.optBoolean("accepted"),
                                    () -> toast("Reglas aceptadas."));
                        } else if (index == 1) {
                            blocked(response.optJSONArray("blocked"));
                        } else if ("Revisar denuncias".equals(options[index])) {
                            queue();
                        } else {
                            privacy(activity);
                        }
                    })
                    .setNegativeButton("Cerrar", null));
        });
    }

    void target(
            String label,
            String targetId,
            String context,
            String messageId,
            Runnable refresh
    ) {
        // Nothing is shown for an invalid id or when the target is the acting player.
        if (!AccountDeletionReceipt.validId(targetId) || actor.equals(targetId)) return;
        // Without a messageId only player actions are offered; the click handler compares labels
        // because positions shift between the two lists.
        String[] options = messageId == null
                ? new String[] {"Denunciar jugador", "Bloquear jugador"}
                : new String[] {"Denunciar mensaje", "Denunciar jugador", "Bloquear jugador"};
        show(new AlertDialog.Builder(activity)
                .setTitle(label)
                .setItems(options, (dialog, index) -> {
                    String value = options[index];
                    if ("Denunciar mensaje".equals(value)) {
                        // Non-logo reports send version 0.
                        report("message", messageId, context, 0L);
                    } else if ("Denunciar jugador".equals(value)) {
                        report("player", targetId, context, 0L);
                    } else {
                        confirmBlock(label, targetId, true, refresh);
                    }
                })
                .setNegativeButton("Cerrar", null));
    }

    void logo(String teamId, long version) {
        // Only positive versions are reported; the team id is sent as both target and context.
        if (!AccountDeletionReceipt.validId(teamId) || version <= 0L) return;
        report("logo", teamId, teamId, version);
    }

    /**
     * Two steps: the reason list, then a confirmation that sends the report as a mutation.
     */
    private void report(String type, String targetId, String context, long version) {
        show(new AlertDialog.Builder(activity)
                .setTitle("Motivo de la denuncia")
                .setItems(REASONS, (dialog, index) -> {
                    // A random requestId is made when the reason is picked, so it stays fixed for
                    // that confirmation dialog.
                    JSONObject body = json(
                            "type", type,
                            "targetId", targetId,
                            "context", context,
                            "version", version,
                            "reason", REASONS[index],
                            "requestId", UUID.randomUUID().toString()
                    );
                    show(new AlertDialog.Builder(activity)
                            .setTitle("Enviar denuncia")
                            .setMessage("Administración revisará el aviso. El jugador denunciado no recibe tu identidad.")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Enviar", (pending, value) -> request("/report", body, response -> {
                                // The toast shows only when the server reports saved as true;
                                // otherwise nothing is shown.
                                if (response.optBoolean("saved")) toast("Denuncia recibida por moderación.");
                            })));
                })
                .setNegativeButton("Cancelar", null));
    }

    /**
     * One dialog handles both directions; block chooses the title, message and the blocked value
     * sent.
     */
    private void confirmBlock(String name, String targetId, boolean block, Runnable refresh) {
        String title = block ? "Bloquear jugador" : "Desbloquear jugador";
        show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(block
                        ? "Se ocultarán sus mensajes para ti y no podrán escucharse entre sí."
                        : "Volverás a poder interactuar con " + name + ".")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(title, (dialog, which) -> request("/block", json(
                        "targetId", targetId,
                        "blocked", block
                ), response -> {
                    // A missing blocked field defaults to the opposite of the request and counts
                    // as failure. With block true and no field, false differs from true, so
                    // neither the toast nor refresh runs.
                    if (response.optBoolean("blocked", !block) == block) {
                        toast(block ? "Jugador bloqueado." : "Jugador desbloqueado.");
                        refresh.run();
                    }
                })));
    }

    /**
     * Each entry is expected to be an object with name and id; a missing name shows as "Jugador".
     */
    private void blocked(JSONArray values) {
        if (values == null || values.length() == 0) {
            toast("No tienes jugadores bloqueados.");
            return;
        }
        String[] names = new String[values.length()];
        for (int index = 0; index < names.length; index += 1) {
            names[index] = values.optJSONObject(index).optString("name", "Jugador");
        }
        show(new AlertDialog.Builder(activity)
                .setTitle("Jugadores bloqueados")
                .setItems(names, (dialog, index) -> {
                    JSONObject value = values.optJSONObject(index);
                    // After unblocking, refresh reopens the main menu, which fetches the blocked
                    // list again.
                    confirmBlock(names[index], value.optString("id"), false, this::open);
                })
                .setNegativeButton("Cerrar", null));
    }

    private void queue() {
        // Admin read of pending reports; each row reads as type and reason.
        request("/queue", null, response -> {
            JSONArray reports = response.optJSONArray("reports");
            if (reports == null || reports.length() == 0) {
                toast("No hay denuncias pendientes.");
                return;
            }
            String[] labels = new String[reports.length()];
            for (int index = 0; index < labels.length; index += 1) {
                JSONObject value = reports.optJSONObject(index);
                labels[index] = typeLabel(value) + " · " + value.optString("reason");
            }
            show(new AlertDialog.Builder(activity)
                    .setTitle("Denuncias pendientes")
                    .setItems(labels, (dialog, index) -> details(reports.optJSONObject(index)))
                    .setNegativeButton("Cerrar", null));
        });
    }

    private String typeLabel(JSONObject report) {
        // Any unknown or missing type is labeled as a player report.
        switch (report.optString("type")) {
            case "message":
                return "Mensaje";
            case "logo":
                return "Logo";
            default:
                return "Jugador";
        }
    }

    private void details(JSONObject report) {
        String type = report.optString("type");
        // isNull is also true when the key is absent, so the message block is added only for a
        // present, non-null value.
        String message = report.isNull("message")
                ? ""
                : "\n\n" + report.optString("message");
        String player = report.optString("playerName");
        String body = typeLabel(report)
                + " · " + report.optString("reason")
                + (player.isEmpty() ? "" : "\nJugador " + player)
                + message;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Revisar denuncia")
                .setMessage(body)
                .setNegativeButton("Volver", (dialog, which) -> queue())
                .setPositiveButton("Elegir acción", (dialog, which) -> actions(report));
        // For logo reports the dialog shows a preview filled in when the image arrives. 220 is
        // scaled by display density, so at density 2.0 the height cap is 440 pixels.
        if ("logo".equals(type)) {
            final ImageView preview = new ImageView(activity);
            preview.setAdjustViewBounds(true);
            int height = (int) (220 * activity.getResources().getDisplayMetrics().density);
            preview.setMaxHeight(height);
            builder.setView(preview);
            api.requestImage(
                    "/api/union/club-logo?clubId=" + report.optString("targetId")
                            + "&version=" + report.optLong("version"),
                    (image, contentType, error) -> {
                        // A stale screen, an error or no bytes leaves the preview empty.
                        if (!current.getAsBoolean() || error != null || image == null) return;
                        preview.setImageBitmap(BitmapFactory.decodeByteArray(
                                image,
                                0,
                                image.length
                        ));
                    });
        }
        show(builder);
    }

    private void actions(JSONObject report) {
        // The two lists stay in step, so a tapped index picks the action code at the same index.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> actions = new ArrayList<>();
        // Hiding applies only to messages and logos, suspension only when the report has a
        // non-null userId, and dismissal is always offered. A player report with a userId lists
        // suspend and dismiss, so index 0 sends "suspend".
        if (!"player".equals(report.optString("type"))) {
            labels.add("Ocultar contenido");
            actions.add("hide");
        }
        if (!report.isNull("userId")) {
            labels.add("Suspender chat y voz por 7 días");
            actions.add("suspend");
        }
        labels.add("Cerrar sin sanción");
        actions.add("dismiss");
        show(new AlertDialog.Builder(activity)
                .setTitle("Acción de moderación")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> request(
                        "/review",
                        json("id", report.optString("id"), "action", actions.get(index)),
                        response -> {
                            if (response.optBoolean("reviewed")) toast("Denuncia revisada.");
                            // The queue reloads after any non-null response, whether or not
                            // reviewed is true.
                            queue();
                        }))
                .setNegativeButton("Cancelar", null));
    }
}
