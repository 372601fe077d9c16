/*
 * Encrypts and decrypts per-account cache records with AES-GCM, and derives hashed directory and
 * file names for them. seal builds a record of a two-byte scope length, the scope's UTF-8 bytes
 * and the payload. It encrypts that record with associated data naming owner, account and scope,
 * then prefixes a magic int, a schema byte and the IV. open reverses these steps and throws on any
 * mismatch. Session tracks which account is bound and a generation counter, so callers can tell
 * whether work started under one login is still current.
 */
package com.pelrera.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ViewCacheCodec {
    private static final int MAGIC = 0x54564348, SCHEMA = 1, IV_LENGTH = 12;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    static final int MAX_PAYLOAD = 256 * 1024;
    /**
     * Largest accepted file: 5 header bytes, 12 IV bytes, 16 tag bytes and a 2-byte scope length
     * make 35, plus up to 512 scope bytes and MAX_PAYLOAD payload bytes.
     */
    static final int MAX_FILE = MAX_PAYLOAD + 512 + 35;
    static final class Entry { final String scope; final byte[] payload; Entry(String scope, byte[] payload) { this.scope = scope; this.payload = payload; } }
    /**
     * Each bind to a different account and each logout of the bound account bumps generation, so a
     * ticket taken earlier stops matching. close stops later binds and tickets, but logout still
     * works after it.
     */
    static final class Session {
        private String actor; private long generation; private boolean closed;
        synchronized void bind(String account) { if (!closed && !Objects.equals(actor, account)) { actor = account; generation++; } }
        synchronized void logout(String account) { if (account.equals(actor)) { actor = null; generation++; } }
        /**
         * Returns -1 when closed, when account is null or when another account is bound; -1 never
         * passes current.
         */
        synchronized long ticket(String account) { return !closed && account != null && account.equals(actor) ? generation : -1L; }
        /**
         * liveOnly also rejects once closed; without it, a ticket taken before close stays current
         * until the generation changes.
         */
        synchronized boolean current(String account, long ticket, boolean liveOnly) { return ticket >= 0 && ticket == generation && account.equals(actor) && (!liveOnly || !closed); }
        synchronized void close() { closed = true; }
    }
    private ViewCacheCodec() {}
    /**
     * Accepts only the 8-4-4-4-12 hex UUID shape, in either case, and lowercases it so one account
     * always maps to one directory; anything else, null included, yields null.
     */
    static String account(String value) { return value != null && value.matches("(?i)[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}") ? value.toLowerCase(Locale.ROOT) : null; }
    /**
     * Limits both characters (128) and UTF-8 bytes (512); the byte bound also keeps the length
     * inside the unsigned short written by seal and the 512 check in open.
     */
    static boolean validScope(String scope) { return scope != null && !scope.isEmpty() && scope.length() <= 128 && !hasControl(scope) && scope.getBytes(StandardCharsets.UTF_8).length <= 512; }
    private static boolean hasControl(String value) { for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return true; return false; }
    static String accountDirectory(String account) throws GeneralSecurityException { return hash("actor:", account); }
    static String scopeFile(String scope) throws GeneralSecurityException { return hash("scope:", scope) + ".bin"; }
    /**
     * Hex-encodes the SHA-256 of prefix plus value as 64 lowercase characters; the distinct
     * prefixes keep an account and a scope with the same text from hashing to the same name.
     */
    private static String hash(String prefix, String value) throws GeneralSecurityException {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest((prefix + value).getBytes(StandardCharsets.UTF_8));
        char[] hex = "0123456789abcdef".toCharArray(), chars = new char[bytes.length * 2];
        // Each byte becomes two hex digits, high nibble first: 0xA7 gives "a7".
        for (int i = 0; i < bytes.length; i++) { int b = bytes[i] & 255; chars[i * 2] = hex[b >>> 4]; chars[i * 2 + 1] = hex[b & 15]; }
        return new String(chars);
    }
    static byte[] seal(String owner, String account, String scope, byte[] payload, SecretKey key) throws IOException, GeneralSecurityException {
        if (!validScope(scope) || payload.length == 0 || payload.length > MAX_PAYLOAD) throw new IOException("Invalid cache record");
        byte[] scopeBytes = scope.getBytes(StandardCharsets.UTF_8); ByteArrayOutputStream plain = new ByteArrayOutputStream(payload.length + scopeBytes.length + 2);
        DataOutputStream record = new DataOutputStream(plain); record.writeShort(scopeBytes.length); record.write(scopeBytes); record.write(payload);
        // Initialising without parameters lets the provider pick a fresh IV on each call. The AAD
        // ties the ciphertext to owner, account and scope, so opening it under any other triple
        // fails the tag check.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION); cipher.init(Cipher.ENCRYPT_MODE, key); cipher.updateAAD(aad(owner, account, scope));
        byte[] iv = cipher.getIV();
        // open reads exactly IV_LENGTH bytes of IV, so an IV of any other length would make the
        // file unreadable.
        if (iv == null || iv.length != IV_LENGTH) throw new GeneralSecurityException("Invalid cache IV");
        byte[] encrypted = cipher.doFinal(plain.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream(5 + iv.length + encrypted.length); DataOutputStream data = new DataOutputStream(out);
        // Layout: 4-byte MAGIC, 1 schema byte, 12-byte IV, then the ciphertext with its 16-byte
        // tag appended.
        data.writeInt(MAGIC); data.writeByte(SCHEMA); data.write(iv); data.write(encrypted); return out.toByteArray();
    }
    static Entry open(String owner, String account, String scope, byte[] value, SecretKey key) throws IOException, GeneralSecurityException {
        // header + IV + GCM tag + scope length + at least one scope byte and one payload byte
        if (value.length > MAX_FILE || value.length < 5 + IV_LENGTH + 16 + 4) throw new IOException("Invalid cache size");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(value));
        // The header is checked before any decryption work is done.
        if (input.readInt() != MAGIC || input.readUnsignedByte() != SCHEMA) throw new IOException("Unsupported cache format");
        byte[] iv = new byte[IV_LENGTH]; input.readFully(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION); cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv)); cipher.updateAAD(aad(owner, account, scope));
        // doFinal verifies the tag over everything after the IV and throws on any changed byte or
        // different AAD, so the parsing below only sees authenticated plaintext.
        byte[] plain = cipher.doFinal(value, 5 + iv.length, value.length - 5 - iv.length); DataInputStream data = new DataInputStream(new ByteArrayInputStream(plain));
        int scopeLength = data.readUnsignedShort();
        // Requires at least one payload byte and the same scope and payload bounds that seal
        // enforces; for example, a 10-byte scope in a 20-byte plaintext leaves 8 payload bytes.
        if (scopeLength == 0 || scopeLength > 512 || plain.length <= 2 + scopeLength || plain.length - 2 - scopeLength > MAX_PAYLOAD) throw new IOException("Invalid cache record");
        byte[] scopeBytes = new byte[scopeLength]; data.readFully(scopeBytes); String stored = new String(scopeBytes, StandardCharsets.UTF_8);
        // Besides the AAD, the stored scope must equal the scope asked for.
        if (!validScope(stored) || !scope.equals(stored)) throw new IOException("Invalid cache scope"); byte[] payload = new byte[plain.length - 2 - scopeLength]; data.readFully(payload); return new Entry(stored, payload);
    }
    /**
     * Fields are joined with colons, and the schema number is included, so a record sealed under
     * another schema fails authentication.
     */
    private static byte[] aad(String owner, String account, String scope) { return ("trio-view-cache:" + SCHEMA + ":" + owner + ":" + account + ":" + scope).getBytes(StandardCharsets.UTF_8); }
}
