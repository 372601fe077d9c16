/*
 * Checks that SecureStore gives a value back to a new instance while the underlying preferences
 * file never holds the plaintext. It also checks that a ciphertext copied under another name is
 * refused.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrera.stubs.AndroidKeyStoreProvider;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    @Test
    public void keepsValuesEncryptedAndBoundToTheirName() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        // A separate instance writes, so the read below has to come from storage and not from the
        // writing object.
        new SecureStore(context).put("session", "secreto");
        SecureStore store = new SecureStore(context);
        assertEquals("secreto", store.get("session"));
        SharedPreferences raw = context.getSharedPreferences("encrypted_private_v1", Context.MODE_PRIVATE);
        assertFalse(raw.getString("session", "").contains("secreto"));
        // The stored ciphertext is copied to the key "user". get must then throw
        // GeneralSecurityException, which shows each value is bound to its name; fail runs only if
        // no exception came.
        raw.edit().putString("user", raw.getString("session", null)).commit();
        try { store.get("user"); fail("value moved to another name"); } catch (GeneralSecurityException expected) { }
    }
}
