/*
 * Encrypts and decrypts one seed with AES-256-GCM, under a key derived from a password with
 * PBKDF2-HMAC-SHA256. An envelope is a 36-byte header followed by the ciphertext and its 16-byte
 * tag. The header holds the 8-byte magic, a 16-byte random salt and a 12-byte random nonce, and
 * the whole header is fed to GCM as associated data.
 */
package eu.norlabex.cathwallet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Password-protected envelope for one exported seed. The header (magic, salt
 *  and nonce) is authenticated through GCM's AAD. */
public final class SeedEnvelope {
    private static final byte[] MAGIC = "CATHNFC1".getBytes(StandardCharsets.US_ASCII);
    /**
     * 8 magic bytes, then 16 salt bytes, then 12 nonce bytes.
     */
    private static final int HEADER = 36;
    public static byte[] seal(char[] password, byte[] seedText)
        throws GeneralSecurityException {
        // Passwords under 12 characters and seeds outside 1 to 1024 bytes are refused.
        if ((password.length < 12) || (seedText.length == 0)
            || (seedText.length > 1024)) { throw new GeneralSecurityException(); }
        byte[] header = new byte[HEADER];
        // The header is filled with random bytes and the magic then overwrites the first 8, so
        // bytes 8 to 35 stay random as salt and nonce.
        new SecureRandom().nextBytes(header);
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, password, header).doFinal(seedText);
        return ByteBuffer.allocate(HEADER + ciphertext.length)
            .put(header).put(ciphertext).array();
    }

    public static byte[] open(char[] password, byte[] envelope)
        throws GeneralSecurityException {
        // Length must exceed header plus tag (52) and be at most header, 1024-byte seed and tag
        // (1076). A wrong password or a changed header fails the tag check in doFinal.
        if ((envelope.length <= HEADER + 16) || (envelope.length > HEADER + 1040)
            || !Arrays.equals(Arrays.copyOf(envelope, MAGIC.length), MAGIC)) {
            throw new GeneralSecurityException();
        }
        return cipher(Cipher.DECRYPT_MODE, password,
            Arrays.copyOf(envelope, HEADER)).doFinal(
            envelope, HEADER, envelope.length - HEADER
        );
    }

    private static Cipher cipher(int mode, char[] password, byte[] header)
        throws GeneralSecurityException {
        // Clear the password copy and the derived key bytes once the cipher
        // has been initialised.
        PBEKeySpec passwordSpec = new PBEKeySpec(
            password, Arrays.copyOfRange(header, 8, 24), 600_000, 256
        );
        byte[] keyBytes = null;
        try {
            // 600,000 iterations over salt bytes 8 to 23 give a 256-bit key, so seal and open
            // derive the same key from the same header.
            SecretKey key = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(passwordSpec);
            keyBytes = key.getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is header bytes 24 to 35, with a 128-bit tag.
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(128, header, 24, 12));
            cipher.updateAAD(header);
            return cipher;
        } finally {
            passwordSpec.clearPassword();
            if (keyBytes != null) { Arrays.fill(keyBytes, (byte) 0); }
        }
    }
}
