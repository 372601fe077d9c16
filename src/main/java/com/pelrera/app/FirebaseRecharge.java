/*
 * Obtains the Firebase messaging token, registers it with the server for the signed-in user, and
 * handles credit-notice pushes. A shared lock allows one token fetch at a time and also guards
 * creation of the device's installation id. Registration is skipped when a stored hash of user,
 * session, installation and token already matches. A received notice is fetched from the server,
 * checked against the current user, delivered locally and then acknowledged, with the calling
 * thread waiting up to 20 seconds for that chain to finish.
 */
package com.pelrera.app;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class FirebaseRecharge {
    private static final String TOKEN = "push-token";
    private static final String BINDING = "push-binding";
    private static final String INSTALLATION = "push-installation";
    private static final String REGISTRATION = "/api/native/push/registration";
    private static final String ACK = "/api/native/push/ack";
    private static final Object LOCK = new Object();
    private static boolean loadingToken;

    private FirebaseRecharge() {}

    /**
     * Each exit path clears loadingToken through finishToken, so a failed attempt does not block
     * later calls.
     */
    static void connect(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            if (loadingToken) return;
            loadingToken = true;
        }
        try {
            // getInstance throws IllegalStateException when the default app is not initialized;
            // fromResource returns null when the app's resources lack Firebase settings, and
            // connect then gives up.
            try { FirebaseApp.getInstance(); }
            catch (IllegalStateException missing) {
                FirebaseOptions options = FirebaseOptions.fromResource(app);
                if (options == null) { finishToken(); return; }
                FirebaseApp.initializeApp(app, options);
            }
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(task -> {
                // The flag is cleared before storing the token, so a new fetch may start while
                // this one registers.
                finishToken();
                if (task.isSuccessful() && task.getResult() != null) {
                    rememberToken(app, task.getResult());
                }
            });
        } catch (RuntimeException unavailable) { finishToken(); }
    }

    private static void finishToken() {
        synchronized (LOCK) { loadingToken = false; }
    }

    static void rememberToken(Context context, String token) {
        // Tokens shorter than 16 or longer than 4096 characters are ignored, and any storage or
        // registration error is swallowed.
        if (token == null || token.length() < 16 || token.length() > 4096) return;
        try {
            SecureStore store = new SecureStore(context);
            store.put(TOKEN, token);
            register(context, store, token);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing without a signed-in user or when the binding hash is unchanged, so repeated
     * calls with the same token, user and session send no request.
     */
    private static void register(Context context, SecureStore store, String token)
            throws Exception {
        JSONObject user = currentUser(store);
        if (user == null) return;
        String userId = user.getString("id");
        String installation = installation(store);
        String binding = digest(userId + ":" + store.get("session") + ":"
            + installation + ":" + token);
        if (binding.equals(store.get(BINDING))) return;
        NativeApi api = new NativeApi(store);
        api.attachSeatDiagnostics(context);
        api.pushRequest(userId, REGISTRATION, new JSONObject()
            .put("installationId", installation).put("token", token), (json, failure) -> {
                try {
                    if (failure != null || json == null
                            || !Boolean.TRUE.equals(json.opt("registered"))) return;
                    // The hash is recomputed from the current session and stored token; if either
                    // changed or another user signed in during the request, the binding is not
                    // saved and the next call registers again.
                    JSONObject currentUser = currentUser(store);
                    if (currentUser != null && userId.equals(currentUser.optString("id"))
                            && binding.equals(digest(userId + ":" + store.get("session")
                                + ":" + installation + ":" + store.get(TOKEN)))) {
                        store.put(BINDING, binding);
                    }
                } catch (Exception ignored) { } finally { api.close(); }
            });
    }

    /**
     * Acts only on "credit-notice" messages whose three ids are UUIDs. The installationId argument
     * must equal the signed-in user's id and recipientId must equal this device's stored
     * installation id; other messages are dropped silently.
     */
    static void receive(Context context, String type, String installationId,
            String recipientId, String noticeId) {
        if (!"credit-notice".equals(type) || !ClubProfilePolicy.uuid(installationId)
                || !ClubProfilePolicy.uuid(recipientId)
                || !ClubProfilePolicy.uuid(noticeId)) return;
        try {
            Context app = context.getApplicationContext();
            SecureStore store = new SecureStore(app);
            JSONObject user = currentUser(store);
            if (user == null || !installationId.equals(user.getString("id"))
                    || !recipientId.equals(store.get(INSTALLATION))) return;
            NativeApi api = new NativeApi(store);
            api.attachSeatDiagnostics(app);
            String path = "/api/native/push/notification?installationId="
                + recipientId + "&noticeId=" + noticeId;
            // Every callback path counts down the latch, so the await ends early once the fetch or
            // acknowledgement completes.
            CountDownLatch done = new CountDownLatch(1);
            api.pushRequest(installationId, path, null, (json, failure) -> {
                try {
                    if (failure != null || json == null) {
                        api.close();
                        done.countDown();
                        return;
                    }
                    JSONObject currentUser = currentUser(store);
                    JSONObject notice = json.optJSONObject("notification");
                    // Rechecks the user after the network call and requires the returned notice to
                    // match both recipient and notice id, so a sign-out or wrong notice during the
                    // request delivers nothing.
                    if (currentUser == null || !installationId.equals(currentUser.getString("id"))
                            || notice == null || !installationId.equals(
                                notice.optString("recipientId"))
                            || !noticeId.equals(notice.optString("id"))) {
                        api.close();
                        done.countDown();
                        return;
                    }
                    if (RechargeNotifications.deliverPush(
                            app, store, installationId, notice)) {
                        // The acknowledgement is sent only when delivery succeeded, and its
                        // response is ignored apart from releasing the wait.
                        api.pushRequest(installationId, ACK, new JSONObject()
                            .put("installationId", recipientId).put("noticeId", noticeId),
                            (ack, ignored) -> {
                                api.close();
                                done.countDown();
                            });
                        return;
                    }
                    api.close();
                    done.countDown();
                } catch (Exception ignored) {
                    api.close();
                    done.countDown();
                }
            });
            // The finally close also covers a timeout, when the callbacks may not have run.
            try { done.await(20, TimeUnit.SECONDS); } finally { api.close(); }
        } catch (Exception ignored) { }
    }

    private static String digest(String value) throws Exception {
        // Yields 64 lowercase hex characters; Locale.ROOT keeps the digits independent of the
        // device language.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
            value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte b : hash) output.append(String.format(
            Locale.ROOT, "%02x", b & 0xFF));
        return output.toString();
    }

    private static JSONObject currentUser(SecureStore store) throws Exception {
        String json = store.get("user");
        String session = store.get("session");
        // A user counts as signed in only when both the user record and a session are stored and
        // the record's id is a UUID; malformed user JSON throws to the caller.
        if (json == null || session == null) return null;
        JSONObject user = new JSONObject(json);
        return ClubProfilePolicy.uuid(user.optString("id")) ? user : null;
    }

    private static String installation(SecureStore store) throws Exception {
        // Holding the lock keeps two threads from each generating and saving a different id.
        synchronized (LOCK) {
            String id = store.get(INSTALLATION);
            if (!ClubProfilePolicy.uuid(id)) {
                id = UUID.randomUUID().toString();
                store.put(INSTALLATION, id);
            }
            return id;
        }
    }
}
