/*
 * Robolectric tests of NativeApi against a loopback HttpServer whose handlers each test installs:
 * writes that stay pending and their retries, seat admission recovery against a StandInServer,
 * error responses mapped onto ApiError, and the table stream's plain and encrypted frames. Setup
 * points the "api_origin" setting at the server's port and stores a user id and a session token in
 * SecureStore before the NativeApi is built from that store. Callbacks are delivered on the main
 * looper, so the local await idles that looper while it waits.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelrera.server.StandInServer;
import com.pelrera.stubs.AndroidKeyStoreProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
    /**
     * Random actor and room ids keep each test's pending writes and frames apart.
     */
    private final String actor = UUID.randomUUID().toString(), room = UUID.randomUUID().toString();
    /**
     * Handlers run on the HTTP server's threads while the test thread reads this list, hence a
     * concurrent list.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private NativeApi api;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        // Port 0 makes the system choose a free port; binding to the loopback address keeps the
        // server local to the machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the origin is already stored when the NativeApi below
        // is built.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api_origin", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        SecureStore store = new SecureStore(context);
        store.put("user", new JSONObject().put("id", actor).toString());
        store.put("session", "token");
        api = new NativeApi(store);
        api.attachSeatDiagnostics(context);
    }

    @After
    public void stop() {
        // The api is closed before the server it talks to is stopped.
        api.close();
        server.stop(0);
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, so accented bodies such as
     * "está" are sent whole; closing the body stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /**
     * Checks the condition, then sleeps 20 ms and idles the main looper so posted callbacks run;
     * after 10 s without success the test fails with "no answer".
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("no answer");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void writeStaysPendingUntilAcknowledgedAndItsRetryKeepsTheRequestId() throws Exception {
        server.createContext("/api/domino/edit", exchange -> {
            try {
                // Each request body is kept so the test can compare the requestId of the first
                // attempt with that of the retry.
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.add(body);
                // The first answer carries no receipt; the second acknowledges the request.
                answer(exchange, 200, received.size() == 1 ? "{}" : new JSONObject().put("duplicate", false)
                        .put("receipt", new JSONObject().put("action", "edit").put("roomId", room)
                                .put("requestId", body.getString("requestId")).put("version", 4)).toString());
            } catch (org.json.JSONException impossible) { throw new IllegalStateException(impossible); }
        });
        // One-element arrays let the callbacks store their result from inside a lambda.
        NativeApi.ApiError[] first = {null};
        JSONObject[] second = {null};
        api.dominoRequest(actor, "/api/domino/edit", new JSONObject().put("roomId", room).put("version", 3),
                (result, error) -> first[0] = error);
        await(() -> first[0] != null);
        // A 200 answer without a receipt is reported as an error whose diagnostic outcome is
        // "receipt", and the write stays pending for that actor.
        assertEquals("receipt", first[0].diagnosticOutcome);
        assertTrue(api.hasPending(actor));
        api.retryPending(actor, (result, error) -> second[0] = result);
        await(() -> second[0] != null);
        // Both bodies the server saw must carry the same requestId, so the retry resends the same
        // write rather than a new one.
        assertEquals(received.get(0).getString("requestId"), received.get(1).getString("requestId"));
        // The acknowledged retry clears both the pending flag and the stored pending intent.
        assertFalse(api.hasPending(actor));
        assertNull(api.pendingIntent(actor));
    }

    @Test
    public void refusedSeatStaysPendingUntilItsAdmissionResolvesCancelled() throws Exception {
        // A full StandInServer is used here because the seat request needs an account registered
        // through the app.
        StandInServer stand = new StandInServer();
        stand.start();
        try {
            Start.register(Start.launch(stand).get(), "sentado");
            // A second NativeApi reads the same SecureStore the app wrote during registration, and
            // the user id is taken from its stored "user" record.
            SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
            NativeApi seats = new NativeApi(store);
            seats.attachSeatDiagnostics(RuntimeEnvironment.getApplication());
            String user = new JSONObject(store.get("user")).getString("id");
            NativeApi.ApiError[] refused = {null}, closed = {null};
            seats.mutate(user, "/api/domino/join", new JSONObject().put("roomId", room), (result, error) -> refused[0] = error);
            await(() -> refused[0] != null);
            assertEquals(404, refused[0].status);
            assertTrue(seats.hasPending(user));
            // Resent 8 s after it was made, the seat request is first asked about, and the answer closes it.
            Thread.sleep(AdmissionPendingRecovery.CHECK_AFTER_MS);
            seats.retryPending(user, (result, error) -> closed[0] = error);
            await(() -> closed[0] != null);
            // The closed admission is reported as an error that quietConfirmation accepts, with a
            // message telling the user to choose again.
            assertTrue(NativeApi.quietConfirmation(closed[0]));
            assertEquals("La solicitud de asiento se cerró sin aplicarse. Ya puedes elegir de nuevo.", closed[0].getMessage());
            assertFalse(seats.hasPending(user));
            seats.close();
        } finally {
            Start.stop(stand);
        }
    }

    @Test
    public void errorStatusReachesTheCallbackOnTheMainLooper() throws Exception {
        server.createContext("/api/union", exchange -> {
            // The Retry-After header of 7 must surface as retryAfterSeconds of 7.
            exchange.getResponseHeaders().add("Retry-After", "7");
            answer(exchange, 409, "{\"error\":\"La mesa está llena.\",\"code\":\"TABLE_FULL\"}");
        });
        NativeApi.ApiError[] failure = {null};
        Thread[] thread = {null};
        api.request("/api/union", null, (result, error) -> { failure[0] = error; thread[0] = Thread.currentThread(); });
        await(() -> failure[0] != null);
        // The callback ran on the test's own thread, which is the main looper thread that await
        // idles.
        assertSame(Thread.currentThread(), thread[0]);
        assertEquals(409, failure[0].status);
        // The message comes from the body's "error" field while data keeps the whole body, so its
        // "code" stays readable.
        assertEquals("La mesa está llena.", failure[0].getMessage());
        assertEquals("TABLE_FULL", failure[0].data.getString("code"));
        assertEquals(7, failure[0].retryAfterSeconds);
        // A 409 is classified under the outcome "http-4xx".
        assertEquals("http-4xx", failure[0].diagnosticOutcome);
    }

    @Test
    public void streamDeliversFramesInOrderAndOpensEncryptedOnes() throws Exception {
        // A 32-byte key selects AES-256 and a 12-byte nonce is the usual GCM nonce length.
        byte[] key = new byte[32], nonce = new byte[12];
        key[0] = 9;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data binds the room id and sequence 1, matching the sequence field of the
        // encrypted frame built below.
        cipher.updateAAD(("pelrera/native/v1|" + room + "|1").getBytes(StandardCharsets.UTF_8));
        // The sealed patch moves revision 1 to 2 and sets table.version to 2.
        byte[] sealed = cipher.doFinal(("{\"type\":\"patch\",\"v\":1,\"revision\":2,\"baseRevision\":1,"
                + "\"set\":[[[\"table\",\"version\"],2]],\"remove\":[]}").getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getEncoder();
        // With a 128-bit tag the JDK appends 16 tag bytes to doFinal's output, so the last 16
        // bytes become "tag" and the rest "ciphertext", each Base64 encoded.
        String encrypted = new JSONObject().put("sequence", 1).put("nonce", base64.encodeToString(nonce))
                .put("ciphertext", base64.encodeToString(java.util.Arrays.copyOf(sealed, sealed.length - 16)))
                .put("tag", base64.encodeToString(java.util.Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length))).toString();
        server.createContext("/api/native/table-stream", exchange -> {
            // The stream key travels in a response header, and the body is newline-delimited: a
            // plain snapshot at revision 1, then the encrypted patch.
            exchange.getResponseHeaders().add("X-Trio-Stream-Key", base64.encodeToString(key));
            answer(exchange, 200, "{\"type\":\"snapshot\",\"v\":1,\"revision\":1,\"state\":{\"table\":{\"version\":1}}}\n"
                    + encrypted + "\n");
        });
        // Each delivered frame is the resulting state, so table.version reads 1 after the snapshot
        // and 2 once the decrypted patch is applied on top of it.
        NativeApi.TableStream stream = api.openTableStream(actor, "chess", room, "", frame -> received.add(frame));
        await(() -> received.size() >= 2);
        stream.close();
        assertEquals(1, received.get(0).getJSONObject("table").getInt("version"));
        assertEquals(2, received.get(1).getJSONObject("table").getInt("version"));
    }
}
