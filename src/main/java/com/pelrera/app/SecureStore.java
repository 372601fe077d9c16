/*
 * Keeps string values in a private SharedPreferences file, each encrypted with AES-GCM under a key
 * held in the Android Keystore. put encrypts with an IV chosen by the cipher and stores a JSON
 * object with base64 "iv" and "value"; get parses it and decrypts. The entry name is fed as
 * additional authenticated data, so ciphertext copied under another name fails authentication on
 * get. Both methods are synchronized on the instance.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureStore {

    private static final String ALIAS = "com.pelrera.app.private.v1";
    private final SharedPreferences preferences;

    public SecureStore(Context context) {
        preferences = context.getSharedPreferences(
                "encrypted_private_v1",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing key for the alias or generates it on first use; randomized encryption
     * is required, so callers must let the cipher choose the IV rather than supply one.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS))
            return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    public synchronized String get(String name) throws Exception {
        String encoded = preferences.getString(name, null);
        // An absent name gives null; malformed JSON or a failed GCM tag check throws instead.
        if (encoded == null) return null;
        JSONObject container = new JSONObject(encoded);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128,
                        Base64.decode(container.getString("iv"),
                                Base64.NO_WRAP)));
        // Must match the name passed as AAD in put, or doFinal rejects the data.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(Base64.decode(
                container.getString("value"), Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public synchronized void put(String name, String value)
            throws Exception {
        // A null value deletes the entry; commit is synchronous, and its failure raises an
        // exception.
        if (value == null) {
            if (!preferences.edit().remove(name).commit())
                throw new Exception(
                        "No se pudo guardar el estado privado.");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one, read back with getIV below.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        JSONObject container = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(),
                        Base64.NO_WRAP))
                .put("value", Base64.encodeToString(cipher.doFinal(
                        value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP));
        // commit rather than apply, so a failed write surfaces to the caller.
        if (!preferences.edit().putString(name,
                container.toString()).commit())
            throw new Exception(
                    "No se pudo guardar el estado privado.");
    }
}
