/*
 * Checks that SeedEnvelope seals a seed under a password. The sealed bytes must open only with the
 * same password and only while unchanged. A one-letter-off password, a single flipped bit, a short
 * password, an empty seed or one over 1024 bytes, and a 52-byte envelope must each raise
 * GeneralSecurityException.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.Test;

/** Job 15: the password-sealed seed envelope. */
public class SeedEnvelopeTest {
    private static final char[] PASSWORD = "correct horse battery".toCharArray();
    private static final byte[] SEED = "abandon ability able".getBytes(StandardCharsets.UTF_8);

    @Test public void sealedSeedOpensOnlyWithItsPasswordAndUnalteredBytes() throws Exception {
        byte[] envelope = SeedEnvelope.seal(PASSWORD, SEED);
        assertArrayEquals(SEED, SeedEnvelope.open(PASSWORD, envelope));
        assertThrows(GeneralSecurityException.class,
            () -> SeedEnvelope.open("correct horse battern".toCharArray(), envelope));
        // Each offset gets one bit flipped in a fresh clone, so each failure comes from that
        // single change. Offset 30 needs the envelope to be longer than 30 bytes, or the loop
        // throws ArrayIndexOutOfBoundsException instead.
        for (int offset : new int[] { 3, 10, 30, envelope.length - 1 }) {
            byte[] altered = envelope.clone();
            altered[offset] ^= 1;
            assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.open(PASSWORD, altered));
        }
    }

    @Test public void sealRefusesShortPasswordsAndSeedsOutOfBounds() throws Exception {
        assertThrows(GeneralSecurityException.class,
            () -> SeedEnvelope.seal("short".toCharArray(), SEED));
        assertThrows(GeneralSecurityException.class, () -> SeedEnvelope.seal(PASSWORD, new byte[0]));
        assertThrows(GeneralSecurityException.class,
            () -> SeedEnvelope.seal(PASSWORD, new byte[1025]));
        // 1024 bytes, one under the 1025 refused above, must still seal; the check is that this
        // call throws nothing.
        SeedEnvelope.seal(PASSWORD, new byte[1024]);
        assertThrows(GeneralSecurityException.class,
            () -> SeedEnvelope.open(PASSWORD, new byte[52]));
    }
}
