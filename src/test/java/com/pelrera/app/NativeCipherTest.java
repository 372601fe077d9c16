/*
 * A plain JUnit test of NativeCipher.decrypt: frames are sealed with the JDK's AES/GCM and a
 * 128-bit tag, with the room id and sequence bound in as associated data, then decrypt must open
 * only a frame whose room and sequence match and whose sequence is beyond the last one accepted.
 */
package com.pelrera.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class NativeCipherTest {
    private final String room = UUID.randomUUID().toString();
    private final byte[] key = new byte[32];
    private final byte[] nonce = new byte[12];

    private byte[] seal(String roomId, long sequence, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(("pelrera/native/v1|" + roomId + "|" + sequence).getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits the sealed bytes into ciphertext and the trailing 16-byte tag, passing last as the
     * highest sequence already accepted.
     */
    private byte[] open(String roomId, long sequence, long last, byte[] boxed) throws GeneralSecurityException {
        return NativeCipher.decrypt(roomId, sequence, last, key, nonce,
                Arrays.copyOf(boxed, boxed.length - 16), Arrays.copyOfRange(boxed, boxed.length - 16, boxed.length));
    }

    @Test
    public void opensItsRoomsFrameAndRefusesReplaysAndOtherRooms() throws Exception {
        Arrays.fill(key, (byte) 7);
        byte[] boxed = seal(room, 5, "{\"type\":\"snapshot\"}");
        assertArrayEquals("{\"type\":\"snapshot\"}".getBytes(StandardCharsets.UTF_8), open(room, 5, 4, boxed));
        // Sequence 5 with last 5 is refused, so a sequence must be strictly greater than the last
        // accepted one.
        try { open(room, 5, 5, boxed); fail("replayed sequence"); } catch (GeneralSecurityException expected) { }
        // A different room changes the associated data, so the tag check fails.
        try { open(UUID.randomUUID().toString(), 5, 4, boxed); fail("other room"); } catch (GeneralSecurityException expected) { }
        // Sequence 6 is beyond last 4, so this refusal comes from the associated data naming 6
        // where the frame was sealed with 5.
        try { open(room, 6, 4, boxed); fail("other sequence"); } catch (GeneralSecurityException expected) { }
    }
}
