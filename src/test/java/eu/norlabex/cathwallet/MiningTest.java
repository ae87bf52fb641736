/*
 * Checks the mining and sync foreground services and MiningDeviceState under Robolectric. Starting
 * a service only records an intent on the application shadow, so runStartedMining and the sync
 * test take that intent and build the service from it. The tests then drive the service with
 * further intents the app sends, such as the notification's stop action and the language refresh.
 * The device-state test feeds memory and thermal values through the system-service shadows and
 * advances the main looper clock to see memory pressure expire.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 3-6: the mining service, its language refresh, the device state and the sync service. */
@RunWith(RobolectricTestRunner.class)
public class MiningTest {
    private CathActivity activity;
    private Application app;

    @Before public void launch() {
        activity = Robolectric.setupActivity(CathActivity.class);
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the service that the app last asked Android to start, as Android would. */
    private ServiceController<CathMiningService> runStartedMining() {
        // Takes the service intent off the queue, so each call consumes one start request.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CathMiningService.class.getName(), started.getComponent().getClassName());
        // create followed by startCommand with start id 1 is what Android does on a first start.
        return Robolectric.buildService(CathMiningService.class, started).create().startCommand(0, 1);
    }

    private static Notification shown(ServiceController<CathMiningService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test public void miningRunsWithLocalizedNotificationAndStopsOnItsAction() {
        // The language is set before the service starts, so the first notification is already in
        // English.
        CathActivity.setWalletLanguage("en");
        assertTrue(CathActivity.startMiningService());
        ServiceController<CathMiningService> service = runStartedMining();
        Notification notification = shown(service);
        assertEquals("CATH mining is running",
            notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());
        // The service holds a wake lock while mining runs.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The stop action is a PendingIntent, and its saved intent is replayed into the service as
        // Android would deliver it.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stop request is a one-shot flag, and reading it clears it.
        assertTrue(CathMiningService.consumeStopRequest());
        assertFalse(CathMiningService.consumeStopRequest());
        service.destroy();
        // Destroying the service must release the wake lock.
        assertFalse(lock.isHeld());
    }

    @Test public void languageChangeRebuildsOnlyARunningNotification() {
        CathActivity.setWalletLanguage("de");
        // With no service running, a language change starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        CathActivity.startMiningService();
        ServiceController<CathMiningService> service = runStartedMining();
        assertEquals("CATH-Mining läuft",
            shown(service).extras.getString(Notification.EXTRA_TITLE));
        CathActivity.setWalletLanguage("cs");
        // With the service running, a language change sends a "refresh" intent, which rebuilds the
        // notification in the new language.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("refresh", refresh.getAction());
        service.withIntent(refresh).startCommand(0, 2);
        assertEquals("Těžba CATH běží", shown(service).extras.getString(Notification.EXTRA_TITLE));
        // A refresh is not a stop request.
        assertFalse(CathMiningService.consumeStopRequest());

        CathActivity.stopMiningService();
        assertEquals(CathMiningService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        CathActivity.setWalletLanguage("en");
        // After the service is destroyed, a language change again starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void deviceStateHoldsPressureTwoMinutesAfterACountedTrim() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8_000;
        memory.availMem = 3_000;
        memory.threshold = 500;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        shadowOf(app.getSystemService(PowerManager.class))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // snapshot returns total, available and threshold memory, then a pressure flag, then the
        // thermal status. THERMAL_STATUS_MODERATE is 2, and no pressure is counted yet.
        assertArrayEquals(new long[] { 8_000, 3_000, 500, 0, 2 }, MiningDeviceState.snapshot(activity));

        CathActivity.startMiningService();
        ServiceController<CathMiningService> service = runStartedMining();
        // A moderate trim is not counted as pressure.
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(0, MiningDeviceState.snapshot(activity)[3]);
        // A low trim is counted and sets the flag to 1.
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(1, MiningDeviceState.snapshot(activity)[3]);
        // After 121 seconds, just past two minutes, the flag falls back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(0, MiningDeviceState.snapshot(activity)[3]);
        // onLowMemory counts like a low trim.
        service.get().onLowMemory();
        assertEquals(1, MiningDeviceState.snapshot(activity)[3]);
        // Lets the second hold run out before the next part reads the flag again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        service.destroy();

        // The system's own low-memory report sets the flag without any trim.
        memory.lowMemory = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(1, MiningDeviceState.snapshot(activity)[3]);
        // Without a context, the snapshot is all zeros with a thermal status of -1.
        assertArrayEquals(new long[] { 0, 0, 0, 0, -1 }, MiningDeviceState.snapshot(null));
    }

    @Test public void syncServiceStartsOnceWithLocalizedNotificationAndStops() {
        CathActivity.setWalletLanguage("en");
        // run(true) starts the sync service.
        CathSyncService.run(true);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<CathSyncService> service =
            Robolectric.buildService(CathSyncService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("CATH synchronization", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification id that the sync service is expected to use.
        assertEquals(7115, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        CathSyncService.run(true);
        // A second run(true) while the service runs sends no second start.
        assertNull(shadowOf(app).getNextStartedService());
        CathSyncService.run(false);
        assertEquals(CathSyncService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        CathSyncService.run(false);
        // Stopping twice sends only one stop.
        assertNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
