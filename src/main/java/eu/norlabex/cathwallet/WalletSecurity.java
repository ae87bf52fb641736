/*
 * Keeps a per-book wallet password behind a biometric-gated AES-GCM key in AndroidKeyStore, and
 * backs a secret up to or restores it from an NFC NDEF card sealed with a passphrase. biometric()
 * prepares a cipher and shows BiometricPrompt, or a fingerprint dialog before API 28. finishBio()
 * then encrypts into preferences or decrypts from them. Results reach the app only as WalletExtras
 * events and messages. Two pieces of static state guard against stale callbacks: the prompt signal
 * says which biometric request is current, and the generation counter says which NFC session is
 * current. Both are changed on the main thread, while tag I/O runs on a single worker.
 */
package eu.norlabex.cathwallet;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public final class WalletSecurity {
  /**
   * Main-thread handler that delivers legacy fingerprint callbacks, posts NFC cleanup back from
   * the worker and runs the 90-second session timeout.
   */
  private static final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so tag I/O stays off the UI thread and card jobs run strictly one after
   * another.
   */
  private static final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * MIME type of the single record on a backup card; restore rejects a record of any other type.
   */
  private static final String MIME = "application/vnd.norlabex.cath-seed";

  /**
   * Alias shared by the keystore key and the preference names. For example, book "main" gives key
   * "cath.bio.main" and preferences "cath.bio.main.cipher" and "cath.bio.main.iv".
   */
  private static String key(String book) { return "cath.bio." + book; }
  /**
   * Encoding and decoding both use NO_WRAP, so stored strings are single-line and round-trip
   * exactly.
   */
  private static int flags() { return Base64.NO_WRAP; }

  /**
   * Returns a BiometricManager status code, and biometric() goes ahead only on BIOMETRIC_SUCCESS.
   * With no activity it reports hardware unavailable. API 30+ asks about strong biometrics only
   * and API 29 uses the plain check. Older devices map FingerprintManager's hardware and
   * enrollment checks onto the same codes.
   */
  public static int state() {
    CathActivity activity = WalletExtras.activity();
    if (activity == null) return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    if (Build.VERSION.SDK_INT >= 29) {
      BiometricManager manager = activity.getSystemService(BiometricManager.class);
      if (manager == null) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
      return Build.VERSION.SDK_INT >= 30
          ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          : manager.canAuthenticate();
    }
    FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
    if (manager == null || !manager.isHardwareDetected()) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    return manager.hasEnrolledFingerprints() ? BiometricManager.BIOMETRIC_SUCCESS : BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
  }

  /**
   * Opens settings on the UI thread. API 30+ prefers the strong-biometric enrollment screen when
   * some activity resolves it; otherwise it opens security settings. If starting that fails, it
   * opens the general settings screen.
   */
  public static void openEnrollment() {
    CathActivity activity = WalletExtras.activity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
      if (Build.VERSION.SDK_INT >= 30) {
        Intent enrollment = new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
            .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (enrollment.resolveActivity(activity.getPackageManager()) != null) intent = enrollment;
      }
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException failure) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
      }
    });
  }

  /**
   * Enrollment is judged only by the stored ciphertext; the IV and the keystore key are not
   * checked here.
   */
  public static boolean enrolled(String book) {
    CathActivity activity = WalletExtras.activity();
    return activity != null && WalletExtras.prefs(activity).contains(key(book) + ".cipher");
  }

  /**
   * Removes the key and both preferences, then emits "settings" so the UI can refresh. Keystore
   * errors are swallowed so the preferences are cleared anyway and enrolled() turns false.
   */
  public static void forget(String book) {
    CathActivity activity = WalletExtras.activity();
    if (activity == null) return;
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(key(book));
    } catch (Exception ignored) {}
    WalletExtras.prefs(activity).edit().remove(key(book) + ".cipher").remove(key(book) + ".iv").apply();
    WalletExtras.event("settings", "", "");
  }

  /**
   * Signal of the biometric request currently in flight, or null. Every read and write of it
   * happens on the main thread, through runOnUiThread, the main executor or the ui handler.
   */
  private static CancellationSignal prompt;
  /**
   * With enroll, creates a fresh key and encrypts the password; otherwise decrypts the stored
   * ciphertext. The cipher is only initialised here, and the actual doFinal waits for finishBio
   * after authentication.
   */
  public static void biometric(String book, String password, boolean enroll) {
    CathActivity activity = WalletExtras.activity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (state() != BiometricManager.BIOMETRIC_SUCCESS) {
        WalletExtras.message("Ověř biometrii v nastavení telefonu.", "Check biometrics in your phone settings.", "Biometrie in den Telefoneinstellungen prüfen.");
        return;
      }
      // Cancelling the older request makes its later callbacks find prompt no longer equal to
      // their own signal, so they do nothing.
      if (prompt != null) prompt.cancel();
      CancellationSignal signal = new CancellationSignal();
      prompt = signal;
      try {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Cipher cipher;
        if (enroll) {
          // An already enrolled book ends the call with no event; forget() must run before
          // enrolling again.
          if (enrolled(book)) { prompt = null; return; }
          cipher = Cipher.getInstance("AES/GCM/NoPadding");
          // The 256-bit key needs user authentication and is invalidated by new biometric
          // enrollment. After that, init in the unlock branch throws, and the catch below shows
          // failedBio.
          KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
              key(book), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .setKeySize(256).setUserAuthenticationRequired(true)
              .setInvalidatedByBiometricEnrollment(true);
          // Timeout 0 on API 30+ and -1 on older versions both require fresh authentication for
          // each use. That is why the cipher only becomes usable through the prompt's
          // CryptoObject.
          if (Build.VERSION.SDK_INT >= 30) builder.setUserAuthenticationParameters(0,
              KeyProperties.AUTH_BIOMETRIC_STRONG);
          else builder.setUserAuthenticationValidityDurationSeconds(-1);
          KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
          generator.init(builder.build());
          // Encrypt mode lets the keystore pick a random IV, which finishBio reads back with
          // getIV() and stores.
          cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        } else {
          // Decrypt mode needs the IV saved at enrollment and the same 128-bit tag length used by
          // GCM when encrypting.
          byte[] iv = Base64.decode(WalletExtras.prefs(activity).getString(key(book) + ".iv", ""), flags());
          cipher = Cipher.getInstance("AES/GCM/NoPadding");
          cipher.init(Cipher.DECRYPT_MODE, store.getKey(key(book), null), new GCMParameterSpec(128, iv));
        }
        // BiometricPrompt exists from API 28, so older devices go through FingerprintManager with
        // the same cipher and signal.
        if (Build.VERSION.SDK_INT < 28) {
          legacyPrompt(activity, book, password, enroll, cipher, signal);
          return;
        }
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
            .setTitle(enroll ? WalletExtras.text("Zapnutí biometrie CATH", "Enable CATH biometrics", "CATH-Biometrie aktivieren") : WalletExtras.text("Odemknutí CATH", "Unlock CATH", "CATH entsperren"))
            .setNegativeButton(WalletExtras.text("Zpět", "Cancel", "Abbrechen"), activity.getMainExecutor(), (ignored, which) -> signal.cancel());
        if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_STRONG);
        builder.build().authenticate(new BiometricPrompt.CryptoObject(cipher), signal, activity.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationError(int code, CharSequence message) {
                bioError(signal, book, message);
              }
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                if (result.getCryptoObject() != null)
                  finishBio(activity, book, password, enroll, signal, result.getCryptoObject().getCipher());
              }
            });
      } catch (Exception failure) {
        // Clears prompt only if it is still this request's signal, so a newer request is not lost.
        if (prompt == signal) prompt = null;
        failedBio();
      }
    });
  }

  /**
   * Reports an error as a "status" event only for the current request, and only when the signal
   * was not cancelled. User or app cancellations produce no event.
   */
  private static void bioError(CancellationSignal signal, String book, CharSequence message) {
    if (prompt != signal) return;
    prompt = null;
    if (!signal.isCanceled()) WalletExtras.event("status", book, message.toString());
  }

  /**
   * The dialog is only a hint to the user; FingerprintManager does the authentication. Its cancel
   * button and back/outside dismissal both cancel the signal, which stops the sensor.
   */
  private static void legacyPrompt(CathActivity activity, String book, String session,
      boolean enable, Cipher cipher, CancellationSignal signal) {
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("CATH Wallet")
        .setMessage(WalletExtras.text("Přilož prst ke čtečce.", "Touch the fingerprint sensor.", "Finger auf den Sensor legen."))
        .setNegativeButton(android.R.string.cancel, (ignored, which) -> signal.cancel()).create();
    dialog.setOnCancelListener(ignored -> signal.cancel());
    dialog.show();
    // Flags 0 and the ui handler put both callbacks on the main thread, as the prompt field
    // requires.
    activity.getSystemService(FingerprintManager.class).authenticate(
        new FingerprintManager.CryptoObject(cipher), signal, 0,
        new FingerprintManager.AuthenticationCallback() {
          @Override public void onAuthenticationError(int code, CharSequence message) {
            dialog.dismiss();
            bioError(signal, book, message);
          }
          @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            dialog.dismiss();
            if (result.getCryptoObject() != null)
              finishBio(activity, book, session, enable, signal, result.getCryptoObject().getCipher());
          }
        }, ui);
  }

  /**
   * Drops results from stale or cancelled requests. Because the book name is associated data,
   * ciphertext copied under another book fails the GCM tag check and ends in failedBio. Enable
   * stores the ciphertext and IV and emits "bioEnabled"; unlock emits "unlock" with the decrypted
   * password.
   */
  private static void finishBio(CathActivity activity, String book, String session,
      boolean enable, CancellationSignal signal, Cipher cipher) {
    if (prompt != signal || signal.isCanceled()) return;
    prompt = null;
    byte[] bytes = null;
    try {
      // The book name is bound to the ciphertext as associated data.
      cipher.updateAAD(book.getBytes(StandardCharsets.UTF_8));
      if (enable) {
        bytes = session.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = cipher.doFinal(bytes);
        // commit() writes synchronously and returns success, so "bioEnabled" is sent only once
        // both strings are actually saved.
        if (WalletExtras.prefs(activity).edit()
            .putString(key(book) + ".cipher", Base64.encodeToString(encrypted, flags()))
            .putString(key(book) + ".iv", Base64.encodeToString(cipher.getIV(), flags()))
            .commit()) WalletExtras.event("bioEnabled", book, "");
        else failedBio();
        return;
      }
      bytes = cipher.doFinal(Base64.decode(
          WalletExtras.prefs(activity).getString(key(book) + ".cipher", ""), flags()));
      WalletExtras.event("unlock", book, new String(bytes, StandardCharsets.UTF_8));
    } catch (Exception failure) {
      failedBio();
    } finally {
      // Zeroes the byte copy of the password or plaintext on success, failure and early return
      // alike.
      if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }
  }

  private static void failedBio() {
    WalletExtras.message("Použij heslo peněženky. Biometrii můžeš znovu nastavit.", "Use your wallet password and set up biometrics again.", "Wallet-Passwort verwenden und Biometrie erneut einrichten.");
  }

  /**
   * Dialog of the current NFC session; each card() call replaces it and endCard() dismisses and
   * clears it.
   */
  private static volatile AlertDialog dialog;
  // Bumped whenever an NFC session ends, so stale callbacks can detect it.
  private static volatile long generation;

  /**
   * Checks only that an adapter exists, not that NFC is switched on; card() checks that
   * separately.
   */
  public static boolean hasNfc() {
    CathActivity activity = WalletExtras.activity();
    return activity != null && NfcAdapter.getDefaultAdapter(activity) != null;
  }

  /**
   * Stops both a pending biometric request and any NFC session. No "end" event is emitted here.
   */
  public static void cancel() {
    CathActivity activity = WalletExtras.activity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (prompt != null) { prompt.cancel(); prompt = null; }
      endCard(activity);
    });
  }

  /**
   * Increments generation first, so any pending tag callback, worker job or timeout from the ended
   * session sees a mismatch and backs off. Must run on the main thread because it touches the
   * dialog and reader mode.
   */
  private static void endCard(CathActivity activity) {
    generation++;
    try {
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter != null) adapter.disableReaderMode(activity);
    } catch (RuntimeException ignored) {}
    if (dialog != null) { dialog.dismiss(); dialog = null; }
  }

  /**
   * With enable, seals session under password with SeedEnvelope and writes it to a blank card;
   * otherwise reads the card, opens it with password and emits "restore". Every outcome except a
   * restore or a write emits "end".
   */
  public static void card(String book, String password, String session, boolean enable) {
    CathActivity activity = WalletExtras.activity();
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      // Ends any earlier session before starting, so at most one reader-mode session and one
      // dialog exist.
      endCard(activity);
      // Read after endCard's increment, so it identifies this session alone.
      long runGeneration = generation;
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter == null || !adapter.isEnabled()) {
        WalletExtras.message("Zapni NFC v telefonu.", "Turn on NFC on your phone.", "NFC am Telefon einschalten.");
        WalletExtras.event("end", book, "");
        return;
      }
      dialog = new AlertDialog.Builder(activity)
          .setTitle(WalletExtras.text(enable ? "Záloha na NFC" : "Obnova z NFC", enable ? "Back up to NFC" : "Restore from NFC", enable ? "NFC-Sicherung" : "NFC-Wiederherstellung"))
          .setMessage(enable ? WalletExtras.text("Přilož prázdnou zapisovatelnou NDEF kartu.", "Hold an empty writable NDEF card to the phone.", "Leere beschreibbare NDEF-Karte anlegen.") : WalletExtras.text("Přilož kartu se zálohou CATH.", "Hold the CATH backup card to the phone.", "CATH-Sicherungskarte anlegen."))
          .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> { endCard(activity); WalletExtras.event("end", book, ""); })
          .create();
      dialog.setOnCancelListener(ignored -> { endCard(activity); WalletExtras.event("end", book, ""); });
      dialog.show();
      // Reader mode can report the same or another tag again; compareAndSet lets only the first
      // one be processed.
      AtomicBoolean handled = new AtomicBoolean();
      adapter.enableReaderMode(activity, tag -> {
        if (runGeneration != generation || !handled.compareAndSet(false, true)) return;
        io.execute(() -> {
          char[] secret = password.toCharArray();
          byte[] plain = null;
          try {
            Ndef ndef = Ndef.get(tag);
            // Non-NDEF tags fall through to the generic passphrase/capacity/contact message.
            if (ndef == null) throw new IllegalArgumentException();
            try {
              ndef.connect();
              if (enable) {
                NdefMessage existing = ndef.getNdefMessage();
                // A card counts as blank with no message or with only TNF_EMPTY records. Any other
                // record throws IllegalStateException, which selects the "card contains data"
                // message.
                if (existing != null) {
                  for (NdefRecord record : existing.getRecords())
                    if (record.getTnf() != NdefRecord.TNF_EMPTY) throw new IllegalStateException();
                }
                plain = session.getBytes(StandardCharsets.UTF_8);
                byte[] envelope = SeedEnvelope.seal(secret, plain);
                NdefMessage message = new NdefMessage(NdefRecord.createMime(MIME, envelope));
                // The size check uses the whole serialized message, including record headers, not
                // just the envelope.
                if (!ndef.isWritable() || message.toByteArray().length > ndef.getMaxSize())
                  throw new IllegalArgumentException();
                // Last check before writing, so a session cancelled during sealing leaves the card
                // untouched.
                if (generation != runGeneration) return;
                ndef.writeNdefMessage(message);
                // Reads the card back and compares bytes; a mismatch counts as a failed write.
                NdefMessage verify = ndef.getNdefMessage();
                if (verify == null || !Arrays.equals(message.toByteArray(), verify.toByteArray()))
                  throw new IllegalArgumentException();
                if (generation == runGeneration) WalletExtras.event("written", book, "");
              } else {
                NdefMessage message = ndef.getNdefMessage();
                // Restore accepts exactly one record of this MIME type. Any exception from
                // SeedEnvelope.open, such as one from a wrong passphrase, ends in the generic
                // message.
                if (message == null || message.getRecords().length != 1)
                  throw new IllegalArgumentException();
                NdefRecord record = message.getRecords()[0];
                if (!MIME.equals(record.toMimeType()))
                  throw new IllegalArgumentException();
                plain = SeedEnvelope.open(secret, record.getPayload());
                if (generation == runGeneration)
                  WalletExtras.event("restore", book, new String(plain, StandardCharsets.UTF_8));
              }
            } finally {
              ndef.close();
            }
          } catch (Exception failure) {
            // A session that was cancelled, replaced or timed out fails silently.
            if (generation == runGeneration) {
              if (failure instanceof IllegalStateException)
                WalletExtras.message("Karta už obsahuje data. Použij prázdnou kartu.", "Card contains data. Use a blank card.", "Karte enthält Daten. Leere Karte verwenden.");
              else
                WalletExtras.message("Zkontroluj heslo, kapacitu a přiložení karty.", "Check the passphrase, card capacity and contact.", "Passphrase, Kapazität und Kontakt prüfen.");
              WalletExtras.event("end", book, "");
            }
          } finally {
            // The char and byte copies of the secrets are wiped whether the job succeeded, failed
            // or returned early.
            Arrays.fill(secret, '\0');
            if (plain != null) Arrays.fill(plain, (byte) 0);
            // Cleanup is posted back to the main thread, and skipped if a newer session has
            // started in the meantime.
            ui.post(() -> { if (generation == runGeneration) endCard(activity); });
          }
        });
      }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
      // Ends the session after 90000 ms, that is 90 seconds, with an "end" event, unless it
      // already ended or was replaced.
      ui.postDelayed(() -> {
        if (generation == runGeneration) { endCard(activity); WalletExtras.event("end", book, ""); }
      }, 90000L);
    });
  }
}
