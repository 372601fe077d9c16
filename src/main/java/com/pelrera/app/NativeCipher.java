/*
 * Decrypts one AES-256-GCM frame. It first rejects malformed fields and any sequence at or below
 * the last accepted one, then binds the room id and sequence as associated data, so a frame fails
 * under another room or position.
 */
package com.pelrera.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Strict AES-256-GCM frame decryption bound to the room id and sequence as AAD. */
public final class NativeCipher {
  private NativeCipher(){}
  public static byte[] decrypt(String roomId,long sequence,long lastSequence,byte[]key,byte[]nonce,byte[]ciphertext,byte[]tag)throws GeneralSecurityException{
    // Sequence must exceed lastSequence and stay at or below 2^53-1; every failed check throws the
    // same message without naming the field.
    if(roomId==null||!roomId.matches("[0-9a-fA-F-]{36}")||sequence<1||sequence>9007199254740991L||sequence<=lastSequence||key==null||key.length!=32||nonce==null||nonce.length!=12||tag==null||tag.length!=16||ciphertext==null||ciphertext.length>1000000)throw new GeneralSecurityException("Invalid encrypted frame");
    // JCE GCM decryption expects the 16-byte tag appended after the ciphertext.
    byte[]boxed=new byte[ciphertext.length+tag.length];System.arraycopy(ciphertext,0,boxed,0,ciphertext.length);System.arraycopy(tag,0,boxed,ciphertext.length,tag.length);
    Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,nonce));cipher.updateAAD(("pelrera/native/v1|"+roomId+"|"+sequence).getBytes(StandardCharsets.UTF_8));
    // doFinal throws when the tag, key, nonce or associated data do not match.
    return cipher.doFinal(boxed);
  }
}
