/*
 * Launches CathActivity under Robolectric to check its window flag, its first-start notification
 * permission request and the wallet language. Preferences survive between activity instances
 * within one test, which lets the second launch skip the permission request and lets the
 * screenshot setting carry over a restart. A window is secure when FLAG_SECURE is set, which
 * blocks screenshots.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1-3: launch, screenshots and language, as Android and the Qt side drive them. */
@RunWith(RobolectricTestRunner.class)
public class CathActivityTest {
    private static boolean secure(CathActivity activity) {
        return (activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test public void launchIsSecureAndAsksForNotificationsOnTheFirstStartOnly() {
        CathActivity first = Robolectric.setupActivity(CathActivity.class);
        assertTrue(secure(first));
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        // The request code that the activity is expected to use for the notification permission.
        assertEquals(7113, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        CathActivity second = Robolectric.setupActivity(CathActivity.class);
        // The first launch records that it asked, so the second launch asks nothing.
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test public void launchWithAlertsOffAsksNothing() {
        Robolectric.setupActivity(CathActivity.class);
        WalletExtras.setAlerts(false);
        // With alerts off and the "asked" marker removed, only the alerts setting can keep the
        // next launch from asking.
        WalletExtras.prefs(CathActivity.currentActivity()).edit().remove("alertsAsked").commit();
        assertNull(shadowOf(Robolectric.setupActivity(CathActivity.class))
            .getLastRequestedPermission());
    }

    @Test public void screenshotsStayAllowedAcrossRestarts() {
        CathActivity activity = Robolectric.setupActivity(CathActivity.class);
        assertFalse(CathActivity.screenshotsAllowed());
        // The change applies to the running window at once, without a restart.
        CathActivity.allowScreenshots(true);
        assertFalse(secure(activity));
        CathActivity restarted = Robolectric.setupActivity(CathActivity.class);
        assertTrue(CathActivity.screenshotsAllowed());
        assertFalse(secure(restarted));
        CathActivity.allowScreenshots(false);
        // Turning screenshots off again secures the window that is already showing.
        assertTrue(secure(restarted));
    }

    @Test public void languageChangesWalletTexts() {
        Robolectric.setupActivity(CathActivity.class);
        // text picks one of three strings by language, and the Czech one comes back before any
        // language is set.
        assertEquals("Zkušební oznámení", WalletExtras.text("Zkušební oznámení", "Test notification", "x"));
        CathActivity.setWalletLanguage("de");
        assertEquals("Testbenachrichtigung",
            WalletExtras.text("Zkušební oznámení", "Test notification", "Testbenachrichtigung"));
        CathActivity.setWalletLanguage("en");
        assertEquals("Test notification",
            WalletExtras.text("Zkušební oznámení", "Test notification", "Testbenachrichtigung"));
    }
}
