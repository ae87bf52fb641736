/*
 * Checks payment notifications, the channel chosen for each sound setting and the settings
 * screens, under Robolectric. Each payment posts one notification tagged with the transaction
 * hash. paymentChannel() reads that notification's channel and then cancels the notification, so
 * the next payment in the same test starts from an empty tray. Channel ids encode the sound
 * choice, so a new choice lands on a different channel instead of altering one already created.
 * Picking a custom sound goes through ACTION_OPEN_DOCUMENT and a persisted URI grant, and only the
 * current sound's grant is kept.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.Settings;

import eu.norlabex.stubs.QtSide;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 7 and 8: payment notifications and the notification and sound settings. */
@RunWith(RobolectricTestRunner.class)
public class PaymentNotificationTest {
    /**
     * A 64-character lowercase hex string, the form of hash that payment accepts.
     */
    private static final String HASH = "ab".repeat(32);
    private CathActivity activity;
    private NotificationManager manager;

    @Before public void launch() {
        QtSide.reset();
        activity = Robolectric.setupActivity(CathActivity.class);
        manager = activity.getSystemService(NotificationManager.class);
    }

    /** The channel of the one payment notification posted for HASH. */
    private NotificationChannel paymentChannel() {
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The notification is posted with the hash as its tag and 7100 as its id.
        String id = shadowOf(manager).getNotification(HASH, 7100).getChannelId();
        manager.cancelAll();
        return manager.getNotificationChannel(id);
    }

    @Test public void paymentUsesTheChannelOfTheSoundChoice() throws Exception {
        WalletExtras.payment(HASH);
        NotificationChannel bundled = paymentChannel();
        // By default the bundled chime plays, from the app's raw resource.
        assertEquals("cath_pay_default_chime_v2", bundled.getId());
        assertEquals(Uri.parse("android.resource://eu.norlabex.cathwallet/raw/cath_payment"),
            bundled.getSound());
        // The raw resource must exist and must not be empty.
        try (InputStream tone = activity.getResources().openRawResource(R.raw.cath_payment)) {
            assertTrue(tone.read() >= 0);
        }

        // Turning the bundled sound off falls back to the system's default notification sound.
        WalletExtras.builtInSound(false);
        WalletExtras.payment(HASH);
        NotificationChannel standard = paymentChannel();
        assertEquals("cath_pay_default_v2", standard.getId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, standard.getSound());

        Uri custom = Uri.parse("content://media/external/audio/media/7");
        // A custom sound URI is written straight into the preferences.
        WalletExtras.prefs(activity).edit().putString("soundUri", custom.toString()).commit();
        WalletExtras.payment(HASH);
        NotificationChannel own = paymentChannel();
        // The custom channel id embeds the hashCode of the URI string in hex, so each sound gets
        // its own channel.
        assertEquals("cath_pay_" + Integer.toHexString(custom.toString().hashCode()) + "_v2",
            own.getId());
        assertEquals(custom, own.getSound());

        // With sound off, payments use a silent channel that has no sound.
        WalletExtras.setSound(false);
        WalletExtras.payment(HASH);
        NotificationChannel silent = paymentChannel();
        assertEquals("cath_pay_silent_v2", silent.getId());
        assertEquals(null, silent.getSound());
    }

    @Test public void nothingIsPostedForABadHashAlertsOffOrBlockedNotifications() {
        // A hash that is not hex, or one that is 65 characters long, posts nothing.
        WalletExtras.payment("not-a-hash");
        WalletExtras.payment(HASH + "0");
        WalletExtras.setAlerts(false);
        WalletExtras.payment(HASH);
        WalletExtras.setAlerts(true);
        // Notifications blocked for the app also stop payment notifications.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(WalletExtras.notificationsAllowed());
        WalletExtras.payment(HASH);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test public void testNotificationOnABlockedChannelOpensItsSettings() {
        // A channel created beforehand with IMPORTANCE_NONE counts as blocked.
        manager.createNotificationChannel(new NotificationChannel(
            "cath_pay_default", "Payments", NotificationManager.IMPORTANCE_NONE));
        // A test notification on a blocked channel opens that channel's settings instead of
        // posting anything.
        WalletExtras.testNotification();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("cath_pay_default", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        manager.deleteNotificationChannel("cath_pay_default");
        // Once the channel is gone, the test notification is posted under the tag "preview".
        WalletExtras.testNotification();
        assertNotNull(shadowOf(manager).getNotification("preview", 7100));
        // The general settings entry opens the app's notification settings.
        WalletExtras.notificationSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Opens the sound picker and returns the given URI as Android would.
     */
    private void pick(Uri sound) {
        WalletExtras.chooseSound();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(WalletExtras.SOUND, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(sound));
    }

    private List<UriPermission> grants() {
        return activity.getContentResolver().getPersistedUriPermissions();
    }

    @Test public void pickedSoundTakesItsGrantAndReleasesThePreviousOne() throws Exception {
        Uri first = Uri.parse("content://media/external/audio/media/1");
        Uri second = Uri.parse("content://media/external/audio/media/2");
        pick(first);
        // Picking a sound sends a settings event to the Qt side.
        assertEquals("settings||", QtSide.await("settings"));
        assertTrue(WalletExtras.custom());
        assertFalse(WalletExtras.bundledSound());
        pick(second);
        // Only the newest sound's grant stays persisted.
        assertEquals(1, grants().size());
        assertEquals(second, grants().get(0).getUri());
        assertEquals(second.toString(), WalletExtras.prefs(activity).getString("soundUri", ""));

        WalletExtras.builtInSound(true);
        // Going back to the bundled sound releases the custom sound's grant.
        assertTrue(grants().isEmpty());
        assertFalse(WalletExtras.custom());
        assertTrue(WalletExtras.bundledSound());
    }
}
