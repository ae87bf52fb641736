/*
 * Hosts the Qt wallet UI and acts as the Android bridge for static calls from native code. It
 * keeps a weak reference to the live activity; each static helper reads it and does nothing, or
 * returns false, when there is none. The shared "cath_interface" preferences hold the screenshot
 * switch, the chosen language and one-time prompt flags, and CathMiningService also reads them.
 * Permission and activity results go to WalletExtras, and mining is started and stopped through
 * CathMiningService.
 */
package eu.norlabex.cathwallet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import org.qtproject.qt.android.bindings.QtActivity;

public final class CathActivity extends QtActivity {
    /**
     * Preference file name shared with CathMiningService, which reads the stored language from it.
     */
    static final String PREFS = "cath_interface";
    /**
     * Weak, so a destroyed activity can be collected. Volatile, so static calls on other threads
     * see the instance stored in onCreate.
     */
    private static volatile WeakReference<CathActivity> current =
        new WeakReference<>(null);

    static CathActivity currentActivity() { return current.get(); }

    @Override public void onCreate(Bundle state) {
        // Set before super.onCreate, so static helpers called while Qt starts up already find this
        // activity.
        current = new WeakReference<>(this);
        // Applied before super.onCreate, so the window carries the chosen secure flag before any
        // content is set up.
        applyCapture();
        super.onCreate(state);
        // The alertsAsked flag is saved before the prompt, so WalletExtras.permission runs only
        // once while the preferences persist, whatever the user answers.
        if (WalletExtras.alerts()
            && !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("alertsAsked", false)) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean("alertsAsked", true).apply();
            WalletExtras.permission(this);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        WalletExtras.activityResult(this, request, result, data);
    }

    @Override public void onRequestPermissionsResult(
        int request, String[] permissions, int[] results
    ) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only the camera request whose first result is granted starts a scan. An empty results
        // array, as Android delivers for an interrupted request, is ignored.
        if ((request == WalletExtras.CAMERA) && (results.length > 0)
            && (results[0] == PackageManager.PERMISSION_GRANTED)) {
            WalletExtras.scan();
        }
    }

    @Override public void onStop() {
        super.onStop();
        WalletSecurity.cancel();
    }

    private void applyCapture() {
        // Capture is blocked unless "screenshots" is true; a missing key counts as false, so
        // FLAG_SECURE is the default.
        if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("screenshots", false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** True only after the user explicitly allowed screenshots; by default
        screen capture is disabled. */
    public static boolean screenshotsAllowed() {
        CathActivity active = current.get();
        return (active != null)
            && active.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("screenshots", false);
    }

    public static void allowScreenshots(boolean allowed) {
        CathActivity active = current.get();
        if (active == null) { return; }
        active.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean("screenshots", allowed).apply();
        // Window flags are changed on the UI thread, because this static method may be reached
        // from another thread.
        active.runOnUiThread(active::applyCapture);
    }

    /** Records the selected language where Java service code can read it. */
    public static void setWalletLanguage(String language) {
        CathActivity active = current.get();
        if (active == null) { return; }
        active.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("language", language).apply();
        // Lets a running mining service rebuild its notification in the new language; it has no
        // effect when the service is not active.
        CathMiningService.refreshLanguage(active);
    }

    /** Requests notification permission once when needed, then starts the foreground service.
        Notifications remain optional: the service is started even if the user declines them. */
    public static boolean startMiningService() {
        CathActivity active = current.get();
        if (active == null) { return false; }
        try {
            // The notificationAsked flag is saved before the request, so the dialog is shown at
            // most once. The request runs asynchronously, and the service start below does not
            // wait for the answer.
            if ((Build.VERSION.SDK_INT >= 33)
                && (active.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                && !active.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getBoolean("notificationAsked", false)) {
                active.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean("notificationAsked", true).apply();
                active.runOnUiThread(() -> active.requestPermissions(
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, 43335
                ));
            }
            // Clear any earlier stop request before starting the service again.
            CathMiningService.prepare();
            active.startForegroundService(new Intent(active, CathMiningService.class));
            return true;
        } catch (RuntimeException e) {
            // startForegroundService can throw, for instance when Android forbids starting a
            // foreground service from the background; the caller then gets false.
            return false;
        }
    }

    public static void stopMiningService() {
        CathActivity active = current.get();
        if (active != null) {
            active.stopService(new Intent(active, CathMiningService.class));
        }
    }
}
