/*
 * Checks that PersistentViewCache returns a DOMINO_LOBBY snapshot only to the account and scope
 * that wrote it, and nothing once it is removed. The key store is installed before each test.
 * Reads answer through a callback, so the read helper keeps driving the main looper until that
 * callback has run.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.UUID;

import com.pelrera.stubs.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentViewCacheTest {
    private static final PersistentViewCache.Dataset LOBBY = PersistentViewCache.Dataset.DOMINO_LOBBY;
    private final PersistentViewCache cache = new PersistentViewCache(RuntimeEnvironment.getApplication());
    private final String actor = UUID.randomUUID().toString();

    @Before
    public void keystore() {
        AndroidKeyStoreProvider.install();
    }

    private JSONObject read(String account, String scope) throws Exception {
        // One-element arrays let the lambda set values that this method reads after the loop.
        JSONObject[] value = {null};
        boolean[] delivered = {false};
        cache.read(account, LOBBY, scope, cached -> { value[0] = cached; delivered[0] = true; });
        // The loop idles the main looper every 10 ms for at most 500 rounds, about 5 s, so a
        // callback posted there gets to run. A null value still sets delivered, which tells a
        // cache miss apart from no answer at all.
        for (int tries = 0; tries < 500 && !delivered[0]; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(delivered[0]);
        return value[0];
    }

    @Test
    public void givesBackOnlyTheSameAccountsScopeUntilRemoved() throws Exception {
        JSONObject tables = new JSONObject().put("tables", new JSONArray().put(new JSONObject().put("id", "mesa")));
        cache.write(actor, LOBBY, "club:a", tables);
        assertEquals(tables.toString(), read(actor, "club:a").toString());
        assertNull(read(actor, "club:b"));
        assertNull(read(UUID.randomUUID().toString(), "club:a"));
        cache.remove(actor, LOBBY, "club:a");
        assertNull(read(actor, "club:a"));
    }
}
