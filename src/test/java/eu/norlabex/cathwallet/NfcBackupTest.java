/*
 * Drives seed backup and restore through NFC card sessions. WalletSecurity.card turns on reader
 * mode and shows a dialog, hold() delivers a card to the adapter, and the session's result arrives
 * as a Qt-side event. NdefCard builds cards of a given capacity, with or without existing content,
 * and the same Tag object is reused so that a restore reads what the backup wrote. NFC hardware,
 * the NFC system feature and the adapter's enabled state are all set before each test.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;

import eu.norlabex.stubs.NdefCard;
import eu.norlabex.stubs.QtSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Job 14: the seed backup to an NFC card and its restore. */
@RunWith(RobolectricTestRunner.class)
public class NfcBackupTest {
    /**
     * The passphrase protecting the seed on the card; restoring with any other passphrase must
     * fail.
     */
    private static final String PASSWORD = "correct horse battery";
    /**
     * Seed words; a restore must return exactly this text.
     */
    private static final String SEED = "abandon ability able about above absent";
    private NfcAdapter adapter;

    @Before public void launch() {
        QtSide.reset();
        // NFC hardware and the NFC feature are both declared, so the wallet sees NFC as present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        CathActivity activity = Robolectric.setupActivity(CathActivity.class);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
    }

    /** Holds the card to the phone during a card session and waits for the session's event. */
    private String hold(Tag card, String kind) throws InterruptedException {
        // A card can only be read while a session has reader mode on.
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(card);
        String event = QtSide.await(kind);
        // Runs whatever the session queued on the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        return event;
    }

    @Test public void backupToABlankCardRestoresTheSameSession() throws Exception {
        assertTrue(WalletSecurity.hasNfc());
        // A blank card with capacity 512 and no message.
        Tag card = NdefCard.card(512, null);
        // true writes the seed to the card; false reads it back.
        WalletSecurity.card("main", PASSWORD, SEED, true);
        assertEquals("written|main|", hold(card, "written"));

        WalletSecurity.card("main", PASSWORD, "", false);
        assertEquals("restore|main|" + SEED, hold(card, "restore"));
        // A good restore sends nothing beyond its restore event.
        assertTrue(QtSide.events().isEmpty());
    }

    @Test public void usedCardsWrongPassphrasesAndSmallCardsAreRefused() throws Exception {
        WalletSecurity.card("main", PASSWORD, SEED, true);
        // A card that already holds a text record is refused, and the session ends.
        hold(NdefCard.card(512, new NdefMessage(NdefRecord.createTextRecord("en", "shopping"))), "end");
        assertEquals("status||Karta už obsahuje data. Použij prázdnou kartu.", QtSide.await("status"));

        WalletSecurity.card("main", PASSWORD, SEED, true);
        // A card with capacity 64 is too small for the backup, so the write fails.
        hold(NdefCard.card(64, null), "end");
        assertEquals("status||Zkontroluj heslo, kapacitu a přiložení karty.", QtSide.await("status"));

        Tag card = NdefCard.card(512, null);
        WalletSecurity.card("main", PASSWORD, SEED, true);
        hold(card, "written");
        // With the wrong passphrase, the restore ends without returning the seed.
        WalletSecurity.card("main", "wrong horse battery", "", false);
        assertEquals("end|main|", hold(card, "end"));
        assertEquals("status||Zkontroluj heslo, kapacitu a přiložení karty.", QtSide.await("status"));
    }

    @Test public void nfcOffEndsAtOnceAndCancelEndsTheSession() throws Exception {
        // With NFC off, the session ends at once without turning on reader mode.
        shadowOf(adapter).setEnabled(false);
        WalletSecurity.card("main", PASSWORD, SEED, true);
        assertEquals("status||Zapni NFC v telefonu.", QtSide.await("status"));
        assertEquals("end|main|", QtSide.await("end"));

        shadowOf(adapter).setEnabled(true);
        WalletSecurity.card("main", PASSWORD, SEED, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog ends the session and turns reader mode off.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("end|main|", QtSide.await("end"));
        assertFalse(shadowOf(adapter).isInReaderMode());

        WalletSecurity.card("main", PASSWORD, SEED, true);
        // WalletSecurity.cancel ends the session from the Qt side: reader mode goes off, the
        // dialog closes and no event is sent back.
        WalletSecurity.cancel();
        assertFalse(shadowOf(adapter).isInReaderMode());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(QtSide.events().isEmpty());
    }
}
