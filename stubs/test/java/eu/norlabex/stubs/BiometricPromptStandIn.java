/*
 * Stand-in for the system's biometric prompt, a device service these machines lack. Robolectric's
 * own shadow answers success without the CryptoObject; this one keeps the CryptoObject, signal,
 * executor and callback that authenticate receives, so that a test acting as the user's finger can
 * succeed a prompt (handing that same CryptoObject back), fail it with an error, or cancel it.
 */
package eu.norlabex.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {
    private static final List<BiometricPromptStandIn> shown = new ArrayList<>();
    private BiometricPrompt.CryptoObject crypto;
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback callback;

    /**
     * The platform throws IllegalArgumentException for a null CryptoObject, executor or callback,
     * but this stub stores them without checks. It shows nothing and gives no result until a test
     * calls succeed or fail.
     */
    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
        Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        this.crypto = crypto;
        this.executor = executor;
        this.callback = callback;
        // As on a device, cancelling the signal closes the prompt with a cancellation error.
        cancel.setOnCancelListener(() -> fail(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled"));
        shown.add(this);
    }

    /** The prompts shown so far, oldest first. */
    public static List<BiometricPromptStandIn> shown() { return new ArrayList<>(shown); }

    public void succeed() {
        executor.execute(() -> callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
            crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    public void fail(int code, String message) {
        executor.execute(() -> callback.onAuthenticationError(code, message));
    }

    /** Forgets the prompts so far; each test starts with it. */
    public static void reset() { shown.clear(); }
}
