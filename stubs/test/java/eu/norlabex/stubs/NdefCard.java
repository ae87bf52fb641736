/*
 * Stand-in for an NFC card with NDEF, a device these machines lack. card() makes the Tag that
 * Robolectric's NfcAdapter hands to reader mode; the card's capacity, read-write state and message
 * live in the Tag's NDEF extras. As a shadow of android.nfc.tech.Ndef it reads and writes that
 * message in memory, since the real calls need the phone's NFC service.
 */
package eu.norlabex.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class NdefCard extends ShadowBasicTagTechnology {
    @RealObject private Ndef ndef;

    /** A writable NDEF card of maxSize bytes holding message, or nothing when it is null. */
    public static Tag card(int maxSize, NdefMessage message) {
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        return Tag.createMockTag(new byte[] { 4, 1, 2, 3 }, new int[] { TagTechnology.NDEF },
            new Bundle[] { extras }, 0L);
    }

    private Bundle extras() { return ndef.getTag().getTechExtras(TagTechnology.NDEF); }

    @Implementation
    protected NdefMessage getNdefMessage() throws IOException {
        if (!isConnected()) { throw new IllegalStateException("not connected"); }
        return extras().getParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage.class);
    }

    /**
     * The platform's write goes to the card, but this one changes only the NDEF extras.
     * getNdefMessage here reads those extras back, while getCachedNdefMessage keeps the message
     * the Ndef object was made with.
     */
    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws IOException, FormatException {
        if (!isConnected()) { throw new IllegalStateException("not connected"); }
        if (!ndef.isWritable() || message.toByteArray().length > ndef.getMaxSize()) {
            throw new IOException("card is read-only or too small");
        }
        extras().putParcelable(Ndef.EXTRA_NDEF_MSG, message);
    }
}
