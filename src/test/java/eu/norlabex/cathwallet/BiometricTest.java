/*
 * Drives WalletSecurity's biometric enrollment and unlock through a keystore installed for the
 * tests and a recording prompt class, whose shown prompts the test succeeds or fails by hand.
 * After each prompt result the tests idle the main looper, so that queued work runs before the
 * Qt-side events are read. The tests expect enrollment to store a session secret under a wallet
 * name and unlock to give it back. Only the newest prompt may count, and stopping the activity
 * cancels a prompt without sending an event.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import eu.norlabex.stubs.AndroidKeyStoreStandIn;
import eu.norlabex.stubs.BiometricPromptStandIn;
import eu.norlabex.stubs.QtSide;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** Job 13: biometric enrollment and unlock through the keystore and the biometric prompt. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private ActivityController<CathActivity> controller;

    @Before public void launch() {
        QtSide.reset();
        BiometricPromptStandIn.reset();
        // The keystore is installed before the activity is built, so everything the activity sets
        // up sees it.
        AndroidKeyStoreStandIn.install();
        controller = Robolectric.buildActivity(CathActivity.class).setup();
        biometrics(true);
    }

    /**
     * Makes BiometricManager report a strong authenticator that can or cannot authenticate.
     */
    private void biometrics(boolean available) {
        ShadowBiometricManager manager =
            Shadow.extract(controller.get().getSystemService(BiometricManager.class));
        manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        manager.setCanAuthenticate(available);
    }

    /** The user's finger on the latest prompt. */
    private static void touch() {
        List<BiometricPromptStandIn> shown = BiometricPromptStandIn.shown();
        // Only the newest prompt is touched; earlier prompts are superseded.
        shown.get(shown.size() - 1).succeed();
        // Runs the work queued by the success callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void enrollThenUnlockGivesBackTheSessionUntilForgotten() throws Exception {
        // With strong biometrics available, the state check reports BIOMETRIC_SUCCESS.
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, WalletSecurity.state());
        // true enrolls, storing "session-secret" behind the prompt for wallet "main".
        WalletSecurity.biometric("main", "session-secret", true);
        touch();
        // The enrollment event carries the wallet name but never the secret.
        assertEquals("bioEnabled|main|", QtSide.await("bioEnabled"));
        assertTrue(WalletSecurity.enrolled("main"));
        assertFalse(WalletSecurity.enrolled("other"));

        // Unlock passes an empty secret, and the stored secret comes back in the event.
        WalletSecurity.biometric("main", "", false);
        touch();
        assertEquals("unlock|main|session-secret", QtSide.await("unlock"));

        WalletSecurity.forget("main");
        assertFalse(WalletSecurity.enrolled("main"));
        // Forgetting also sends a settings event with empty fields.
        assertEquals("settings||", QtSide.await("settings"));
    }

    @Test public void withoutBiometricsTheUserIsToldAndNoPromptShows() throws Exception {
        biometrics(false);
        WalletSecurity.biometric("main", "session-secret", true);
        assertEquals("status||Ověř biometrii v nastavení telefonu.", QtSide.await("status"));
        // Unavailable biometrics must not show a prompt at all.
        assertTrue(BiometricPromptStandIn.shown().isEmpty());
    }

    @Test public void newerPromptSupersedesOlderAndStopCancelsSilently() throws Exception {
        WalletSecurity.biometric("main", "session-secret", true);
        touch();
        WalletSecurity.biometric("main", "", false);
        // A second unlock right after the first one supersedes it.
        WalletSecurity.biometric("main", "", false);
        List<BiometricPromptStandIn> shown = BiometricPromptStandIn.shown();
        // Succeeding the superseded prompt at index 1 must produce no event, which leaves only the
        // enrollment event.
        shown.get(1).succeed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("bioEnabled|main|"), QtSide.events());
        touch();
        assertEquals("unlock|main|session-secret", QtSide.await("unlock"));

        WalletSecurity.biometric("main", "", false);
        // Pausing and stopping the activity cancels the open prompt.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // A touch on the cancelled prompt produces nothing, and the cancellation itself sends no
        // event.
        touch();
        assertEquals(List.of("bioEnabled|main|"), QtSide.events());
    }

    @Test public void promptErrorReachesTheQtSideAsStatus() throws Exception {
        WalletSecurity.biometric("main", "session-secret", true);
        // A lockout error fails enrollment, and its text reaches the Qt side together with the
        // wallet name.
        BiometricPromptStandIn.shown().get(0).fail(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("status|main|Too many attempts", QtSide.await("status"));
        assertFalse(WalletSecurity.enrolled("main"));
    }
}
