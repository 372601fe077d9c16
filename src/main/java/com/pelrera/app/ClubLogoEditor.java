/*
 * Lets a club manager replace or remove one club's logo from a dialog. open builds the views, load
 * checks permission with the server and restores a stored request, choose and onActivityResult
 * read and shrink a picked image on a worker thread, and submit sends the result through
 * moderation to a mutation. These steps share their state in fields (club, profile, pending, data,
 * changed, busy, ticket), and the worker hands its result back with runOnUiThread. The host must
 * forward picker results to onActivityResult, may call resync to reload, and must call close at
 * the end, after which the instance cannot be reused.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Edits one club's logo in a dialog. A sent request stays in pending until the server acknowledges
 * it or ends it for good, and until then only that same payload may be retried.
 */
public final class ClubLogoEditor {
  /**
   * Request code for the document picker. onActivityResult ignores any result that carries another
   * code.
   */
  public static final int REQUEST_IMAGE = 6058;

  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  /**
   * Extra liveness test supplied by the host and consulted by alive(). While it returns false,
   * callbacks treat the editor as hidden and skip UI work.
   */
  private final BooleanSupplier current;
  /**
   * Run once after the server confirms a save: at once if the editor is alive, otherwise later
   * from resync.
   */
  private final Runnable saved;
  /**
   * One worker thread, so image preparations run one at a time in the order they were picked. Only
   * the result whose ticket is still current is applied.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  private AlertDialog dialog;
  private TextView status;
  private ImageView preview;
  private Button pick;
  private Button remove;
  private Button save;
  /**
   * The club being edited. open replaces it only when the id differs, which resets the other
   * per-club fields.
   */
  private JSONObject club;
  /**
   * Last profile the server confirmed as manageable by this actor. It is null until load succeeds,
   * and load sets it back to null on failure.
   */
  private JSONObject profile;
  /**
   * Exact payload of the unconfirmed request, including its requestId. While it is non-null,
   * picking, removing and switching clubs are refused.
   */
  private JSONObject pending;
  /**
   * Data URL of the prepared PNG to save. When changed is true, null means the save removes the
   * logo.
   */
  private String data;
  /**
   * True when there is a local choice (new image or removal) that Save may send.
   */
  private boolean changed;
  /**
   * True while a load, an image preparation or a request is in flight. paint turns Save, pick and
   * remove off while it is set.
   */
  private boolean busy;
  private boolean closed;
  /**
   * True from launching the picker until its result is consumed, so a repeated or stray result is
   * not applied twice.
   */
  private boolean selecting;
  private boolean savedWhileHidden;
  /**
   * Generation counter. Each load, image preparation and close bumps it, and callbacks holding an
   * older value drop their result.
   */
  private long ticket;

  public ClubLogoEditor(
    Activity activity,
    NativeApi api,
    String actor,
    BooleanSupplier current,
    Runnable saved
  ) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.current = current;
    this.saved = saved;
  }

  private int dp(int value) {
    // Rounds to the nearest pixel. For example, 16 dp at density 1.5 gives 24.
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Every callback gates its UI work on this. It turns false once close has run, when the host
   * reports the editor is not current, or when the activity is finishing or destroyed.
   */
  private boolean alive() {
    return !closed && current.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed();
  }

  private Button button(String label, Runnable action) {
    Button out = new RaisedButton(activity);
    out.setText(label);
    out.setAllCaps(false);
    out.setOnClickListener(ignored -> action.run());
    return out;
  }

  private void message(String value) {
    if (status != null) status.setText(value);
  }

  /**
   * Recomputes button states from the shared fields, so call it after any change to busy, pending,
   * changed or profile. Before open has built a dialog it does nothing.
   */
  private void paint() {
    if (dialog == null) return;
    boolean manager = profile != null && profile.optBoolean("canManage");
    // Pick and remove stay off while a request is pending, so its payload cannot change.
    pick.setEnabled(manager && !busy && pending == null);
    remove.setEnabled(manager && !busy && pending == null);
    // Save stays enabled while pending is set, as long as changed is true; in that state it works
    // as the retry button.
    save.setEnabled(manager && !busy && changed);
    save.setText(pending == null ? "Guardar logo" : "Reintentar el mismo logo");
  }

  public void open(JSONObject value) {
    if (!alive()) return;
    // While a request for one club is unconfirmed, opening another club is refused and the
    // existing dialog is shown again, so the pending payload can still be retried.
    if (pending != null && club != null && !club.optString("id").equals(value.optString("id"))) {
      message("Confirma primero el logo pendiente de " + club.optString("name") + ".");
      if (dialog != null && !dialog.isShowing()) dialog.show();
      return;
    }
    // Reopening the same club keeps pending, data and changed, so an unsent or unconfirmed logo
    // survives closing the dialog.
    if (club == null || !club.optString("id").equals(value.optString("id"))) {
      club = value;
      profile = null;
      pending = null;
      data = null;
      changed = false;
    }
    // Views are rebuilt on every open, and the fields point at the newest ones, so message, paint
    // and the preview always act on the dialog that is currently shown.
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(8), dp(16), dp(8));
    status = new TextView(activity);
    status.setTextColor(0xffe5eae6);
    body.addView(status);
    preview = new ImageView(activity);
    preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    LinearLayout.LayoutParams preview_layout = new LinearLayout.LayoutParams(dp(128), dp(128));
    preview_layout.gravity = android.view.Gravity.CENTER_HORIZONTAL;
    body.addView(preview, preview_layout);
    pick = button("Elegir imagen", this::choose);
    body.addView(pick);
    // Removal only marks the choice locally (data null, changed true). Nothing is sent until Save.
    remove = button("Quitar logo", () -> {
      if (busy || pending != null) return;
      data = null;
      changed = true;
      preview.setImageDrawable(null);
      message("Guarda para quitar el logo.");
      paint();
    });
    body.addView(remove);
    save = button("Guardar logo", this::submit);
    body.addView(save);
    // Cerrar has no listener and only dismisses, leaving club, pending and data in place so a
    // later open resumes them.
    dialog = new AlertDialog.Builder(activity)
      .setTitle("Logo de " + club.optString("name"))
      .setView(body)
      .setNegativeButton("Cerrar", null)
      .create();
    dialog.show();
    load();
  }

  private void load() {
    busy = true;
    // The ticket is bumped before the fetch. A newer load, a new image preparation or close makes
    // this fetch's callbacks return without effect. busy stays true until the profile answer
    // arrives.
    long run = ++ticket;
    String club_id = club.optString("id");
    // Picks up a stored request for this actor, but only if it targets this route and club and
    // carries a UUID requestId.
    if (pending == null) {
      try {
        // The stored request for this actor is read from api. One for another route or club is
        // left alone, and pending stays null.
        JSONObject intent = api.pendingIntent(actor);
        JSONObject target = intent == null ? null : intent.optJSONObject("payload");
        if (
          intent != null &&
          "/api/union/club-profile".equals(intent.optString("route")) &&
          target != null &&
          club_id.equals(target.optString("clubId")) &&
          ClubProfilePolicy.uuid(target.optString("requestId"))
        ) {
          // Called only so that a failure throws into the catch below, which then stops without
          // sending anything.
          ClubProfilePolicy.digestData(target.opt("logoDataUrl"));
          // Copied through its JSON text, so pending is not the object later compared against the
          // stored request.
          pending = new JSONObject(target.toString());
          // isNull separates a stored removal (JSON null) from a real data URL, so a restored
          // removal keeps data null.
          data = target.isNull("logoDataUrl")
            ? null
            : target.optString("logoDataUrl");
          // Marking it changed enables Save, which sends the restored payload again as a retry.
          changed = true;
        }
      } catch (Exception error) {
        busy = false;
        message("No se pudo leer el logo protegido. No se enviará otra solicitud.");
        paint();
        return;
      }
    }
    // Until the answer arrives, pick, remove and Save stay off because busy is true.
    message("Comprobando el permiso del club…");
    paint();
    api.request(
      "/api/union/club-profile?clubId=" + club_id,
      null,
      (result, error) -> {
        // busy is cleared before the alive check, so an editor that is hidden meanwhile is not
        // left stuck busy.
        if (closed || run != ticket) return;
        busy = false;
        if (!alive()) return;
        // A profile counts only when there is no error, it passes validProfile for this club id
        // and it grants canManage. Anything else clears profile, which keeps pick, remove and Save
        // off.
        JSONObject value = result == null ? null : result.optJSONObject("profile");
        if (
          error == null &&
          ClubProfilePolicy.validProfile(value, club_id) &&
          value.optBoolean("canManage")
        ) {
          profile = value;
          message(
            pending != null
              ? "Hay un logo pendiente. Reintenta el mismo envío."
              : "Elige PNG, JPEG o WebP; se reducirá para que cargue rápido."
          );
          // The server logo is shown only when nothing local is chosen. The image callback checks
          // changed again, so a picture chosen during the fetch is not overwritten.
          if (!changed && !value.isNull("logoUrl")) {
            api.requestImage(
              value.optString("logoUrl"),
              (bytes, type, image_error) -> {
                if (
                  alive() && run == ticket && !changed && image_error == null && bytes != null
                ) {
                  preview.setImageBitmap(
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                  );
                }
              }
            );
          } else if (data != null) {
            // Reached when a local image was chosen or restored, or when the server has no logo.
            // The preview is rebuilt from the base64 after the first comma of the data URL, and a
            // decode failure leaves it as it was.
            try {
              byte[] bytes = Base64.getDecoder().decode(
                data.substring(data.indexOf(',') + 1)
              );
              preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } catch (Exception ignored) {}
          }
        } else {
          // On failure the server's error text is shown if there is one, otherwise a generic
          // permission message.
          profile = null;
          message(error == null
            ? "No se pudo comprobar tu permiso para cambiar este logo."
            : error.getMessage());
        }
        paint();
      }
    );
  }

  /**
   * Opens the system document picker limited to PNG, JPEG and WebP. It is refused while busy,
   * while a request is pending or without manage permission, so the picked image can never replace
   * a pending payload.
   */
  private void choose() {
    if (!alive() || busy || pending != null || profile == null || !profile.optBoolean("canManage")) return;
    selecting = true;
    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    request.addCategory(Intent.CATEGORY_OPENABLE);
    request.setType("image/*");
    request.putExtra(
      Intent.EXTRA_MIME_TYPES,
      new String[] { "image/png", "image/jpeg", "image/webp" }
    );
    try {
      activity.startActivityForResult(request, REQUEST_IMAGE);
    } catch (Exception error) {
      // When no picker can start, selecting is cleared again so a later result with this code is
      // not claimed.
      selecting = false;
      message("No se pudo abrir el selector de imágenes.");
    }
  }

  public boolean onActivityResult(int request, int result, Intent intent) {
    // Only results for a picker this editor opened are claimed. While the editor is not alive,
    // handling is posted to the next UI pass and alive is checked again there.
    if (request != REQUEST_IMAGE || !selecting || closed) return false;
    // Returning true still claims the result now; the posted call re-checks alive and selecting
    // before using it.
    if (!alive()) {
      activity.getWindow().getDecorView().post(
        () -> consumeActivityResult(request, result, intent)
      );
      return true;
    }
    return consumeActivityResult(request, result, intent);
  }

  private boolean consumeActivityResult(int request, int result, Intent intent) {
    if (request != REQUEST_IMAGE) return false;
    // Already consumed, but still claimed so the host does not handle it again.
    if (!selecting) return true;
    // Cleared before anything else, so even a cancelled pick ends the selection and a repeated
    // result does nothing.
    selecting = false;
    // A cancelled pick, a missing URI or a dead editor leaves data, changed and the preview
    // untouched.
    if (result != Activity.RESULT_OK || intent == null || intent.getData() == null || !alive()) {
      return true;
    }
    Uri uri = intent.getData();
    // A new ticket makes any load still in flight drop its result.
    long run = ++ticket;
    busy = true;
    message("Preparando imagen…");
    paint();
    // The worker checks the type, reads at most 8 MiB, checks the pixel bounds, decodes
    // downsampled and shrinks to a PNG. Any failed step throws, and its message is the text shown
    // to the user.
    images.execute(() -> {
      String prepared = null;
      Bitmap bitmap = null;
      String failure = null;
      try {
        // The type reported by the content resolver is checked rather than the file name. A null
        // type fails this test.
        String type = activity.getContentResolver().getType(uri);
        if (!"image/png".equals(type) && !"image/jpeg".equals(type) && !"image/webp".equals(type)) {
          throw new Exception("Elige PNG, JPEG o WebP.");
        }
        try (
          InputStream input = activity.getContentResolver().openInputStream(uri);
          ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        ) {
          if (input == null) throw new Exception("No se pudo leer la imagen.");
          byte[] chunk = new byte[8192];
          for (int read; (read = input.read(chunk)) != -1;) {
            // Checked before writing, so the buffer never holds more than 8,388,608 bytes.
            if (buffer.size() + read > 8 * 1024 * 1024) {
              throw new Exception("La imagen supera 8 MiB.");
            }
            buffer.write(chunk, 0, read);
          }
          byte[] source = buffer.toByteArray();
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
          // Only the bounds are decoded here. The long product avoids int overflow against the
          // 25,165,824 pixel cap.
          if (
            bounds.outWidth < 1 ||
            bounds.outHeight < 1 ||
            (long) bounds.outWidth * bounds.outHeight > 24L * 1024 * 1024
          ) {
            throw new Exception("La imagen es demasiado grande.");
          }
          BitmapFactory.Options decode = new BitmapFactory.Options();
          // inSampleSize doubles until the longer side divided by it is at most 1024. For a
          // 4000-pixel side: 4000, then 2000, then 1000, so the sample is 4 and the decoded side
          // is about 1000.
          int largest = Math.max(bounds.outWidth, bounds.outHeight);
          decode.inSampleSize = 1;
          while (largest / decode.inSampleSize > 1024) decode.inSampleSize *= 2;
          Bitmap decoded = BitmapFactory.decodeByteArray(
            source,
            0,
            source.length,
            decode
          );
          if (decoded == null) throw new Exception("No se pudo abrir la imagen.");
          // Tries 256, 192, then 128 px for the longer side and never upscales. The first PNG of
          // at most 256 KiB wins. For 1000x500 at 256 the scale is 0.256, giving 256x128.
          for (int side : new int[] { 256, 192, 128 }) {
            float scale = Math.min(1f, side / (float) Math.max(decoded.getWidth(), decoded.getHeight()));
            bitmap = Bitmap.createScaledBitmap(
              decoded,
              Math.max(1, Math.round(decoded.getWidth() * scale)),
              Math.max(1, Math.round(decoded.getHeight() * scale)),
              true
            );
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            byte[] output = png.toByteArray();
            // Empty output counts as a failure for that size, so the loop moves on to the next
            // smaller side.
            if (output.length > 0 && output.length <= 256 * 1024) {
              prepared = "data:image/png;base64," +
                java.util.Base64.getEncoder().encodeToString(output);
              break;
            }
          }
          // Reached when even the 128 px PNG is over 256 KiB or every compression came out empty.
          if (prepared == null) throw new Exception("No se pudo reducir la imagen.");
        }
      } catch (Exception error) {
        failure = error.getMessage() == null
          ? "No se pudo preparar la imagen."
          : error.getMessage();
      }
      // Copied into effectively final locals so the UI-thread lambda can capture them.
      String safe_error = failure;
      String safe_data = prepared;
      Bitmap safe_bitmap = bitmap;
      activity.runOnUiThread(() -> {
        // A close or a newer ticket makes this result stale. It is dropped without touching busy,
        // which the newer work owns.
        if (closed || run != ticket) return;
        busy = false;
        // The prepared data is kept even if the dialog is hidden, so it can still be saved later.
        if (safe_error == null) {
          data = safe_data;
          changed = true;
        }
        if (!alive()) return;
        if (safe_error != null) {
          message(safe_error);
        } else {
          preview.setImageBitmap(safe_bitmap);
          message("Imagen preparada. Guarda para aplicarla.");
        }
        paint();
      });
    });
    return true;
  }

  /**
   * Runs from the Save button. It needs an alive editor, nothing in flight, a local change and
   * manage permission.
   */
  private void submit() {
    if (
      !alive() ||
      busy ||
      !changed ||
      profile == null ||
      !profile.optBoolean("canManage")
    ) return;
    // Retries and removals (data null) go straight to sending. A new image passes through
    // ModerationPanel.allow first.
    if (pending != null || data == null) {
      submitAccepted();
      return;
    }
    // The supplier given to ModerationPanel is true only while this same dialog is still the
    // editor's dialog and is showing. open builds a new dialog, which makes it false.
    AlertDialog current_dialog = dialog;
    String club_id = club.optString("id");
    String prepared = data;
    new ModerationPanel(
      activity,
      api,
      actor,
      () -> alive() && dialog == current_dialog && current_dialog.isShowing()
    ).allow(() -> {
      // Sends nothing if the club or the prepared image changed while the panel was open.
      if (!club_id.equals(club.optString("id")) || !prepared.equals(data)) return;
      submitAccepted();
    });
  }

  /**
   * The guards are checked again because this may run later, from the moderation callback, when
   * state may have moved on.
   */
  private void submitAccepted() {
    if (!alive() || busy || !changed || profile == null || !profile.optBoolean("canManage")) return;
    // Another pending request on this account blocks starting a new one.
    if (api.hasPending(actor) && pending == null) {
      message("Confirma primero la solicitud pendiente de esta cuenta.");
      return;
    }
    // pending set means a retry: the same payload and requestId, never a new request.
    if (pending != null) {
      try {
        JSONObject intent = api.pendingIntent(actor);
        JSONObject target = intent == null ? null : intent.optJSONObject("payload");
        // A retry is sent only if the stored request still matches requestId, clubId,
        // expectedVersion and the logo digest. Otherwise a different operation could go out under
        // the same id.
        if (
          intent == null ||
          !"/api/union/club-profile".equals(intent.optString("route")) ||
          target == null ||
          !pending.optString("requestId").equals(target.optString("requestId")) ||
          !pending.optString("clubId").equals(target.optString("clubId")) ||
          pending.optLong("expectedVersion") != target.optLong("expectedVersion") ||
          !Objects.equals(
            ClubProfilePolicy.digestData(pending.opt("logoDataUrl")),
            ClubProfilePolicy.digestData(target.opt("logoDataUrl"))
          )
        ) {
          message("Este logo no corresponde a la solicitud protegida. Comprueba el pendiente desde la unión.");
          return;
        }
      } catch (Exception error) {
        message("No se pudo vincular el logo pendiente; no repetimos otra operación.");
        return;
      }
      // busy is set before the retry starts, and finish clears it when the answer arrives.
      busy = true;
      paint();
      api.retryPending(actor, (result, error) -> finish(result, error));
      return;
    }
    // A first send builds a new payload, which then stays in pending until finish acknowledges it
    // or ends it.
    try {
      // The version read by load is sent as expectedVersion. requestId is created once, and every
      // retry reuses this payload.
      pending = new JSONObject()
        .put("clubId", club.optString("id"))
        .put("expectedVersion", profile.optLong("version"))
        .put("logoDataUrl", data == null ? JSONObject.NULL : data)
        .put("requestId", UUID.randomUUID().toString());
    } catch (Exception error) {
      // If the payload cannot be built, nothing is sent and neither pending nor busy is set.
      return;
    }
    busy = true;
    message("Guardando el logo…");
    paint();
    // The same pending object is passed to finish's checks, so the acknowledgement is matched
    // against exactly what was sent.
    api.mutate(actor, "/api/union/club-profile", pending, (result, error) -> finish(result, error));
  }

  /**
   * Handles the answer for both first sends and retries. After close the answer is ignored
   * entirely, and pending keeps its value.
   */
  private void finish(JSONObject result, NativeApi.ApiError error) {
    if (closed) return;
    busy = false;
    if (error != null) {
      // ClubProfilePolicy.definitive decides from the status and the error data whether this
      // request is over for good. Only then is pending cleared; otherwise it stays, so the next
      // Save resends the same requestId.
      boolean ended = ClubProfilePolicy.definitive(
        "/api/union/club-profile",
        error.status,
        pending,
        error.data
      );
      // A definitive error drops pending but keeps data and changed, so the user can save the same
      // image again after a reload.
      if (ended) {
        pending = null;
        if (alive()) {
          message(error.getMessage() + " Conservamos la imagen; comprueba y vuelve a guardar.");
          // Reloading fetches the current profile, so the next save carries a fresh
          // expectedVersion.
          load();
        }
      } else if (alive()) {
        message(error.getMessage() + " Reintenta el mismo logo para confirmar.");
      }
      if (alive()) paint();
      return;
    }
    // An answer that does not acknowledge this pending payload leaves it in place for a retry.
    if (!ClubProfilePolicy.validAck(pending, result)) {
      if (alive()) {
        message("La respuesta no confirma el logo. Conservamos el envío original.");
        paint();
      }
      return;
    }
    // On a valid acknowledgement the returned profile replaces the local one, so its version is
    // the one used by the next save.
    profile = result.optJSONObject("profile");
    pending = null;
    data = null;
    changed = false;
    if (alive()) {
      message("Logo guardado.");
      paint();
      saved.run();
    } else {
      // The saved callback is deferred until resync finds the dialog visible again.
      savedWhileHidden = true;
    }
  }

  /**
   * Used when the host shows the editor again. It delivers a deferred saved callback and reloads
   * the profile unless a load, preparation or request is in flight.
   */
  public void resync() {
    if (alive() && dialog != null && dialog.isShowing()) {
      if (savedWhileHidden) {
        savedWhileHidden = false;
        saved.run();
      }
      if (!busy) load();
    }
  }

  /**
   * closed and the ticket bump make every outstanding load, image and finish callback return
   * early.
   */
  public void close() {
    closed = true;
    ticket++;
    // After this the executor rejects new work, so a closed editor cannot be reused.
    images.shutdownNow();
    if (dialog != null) dialog.dismiss();
  }
}
