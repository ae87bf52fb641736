/*
 * Keeps the process running during background wallet synchronization, as a data-sync foreground
 * service holding a partial wake lock. The static run method is the switch: run(true) starts the
 * service and run(false) stops it. The requested flag records the last accepted state, so repeated
 * calls with the same value do nothing. Notification texts are chosen by WalletExtras.label from
 * Czech, English and German strings.
 */
package eu.norlabex.cathwallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** A foreground service keeps the process alive while the wallet synchronizes. */
public final class CathSyncService extends Service {
    private static final String CHANNEL = "cath_sync";
    /**
     * Last state asked for through run. It is reset to false whenever starting fails, so a later
     * run(true) retries.
     */
    private static volatile boolean requested = false;
    private PowerManager.WakeLock lock;

    public static synchronized void run(boolean background) {
        CathActivity activity = WalletExtras.activity();
        // Without an activity there is no context to start from. An unchanged request is ignored,
        // so the service is not restarted.
        if ((activity == null) || (requested == background)) { return; }
        try {
            if (background) {
                activity.startForegroundService(
                    new Intent(activity, CathSyncService.class)
                );
            } else {
                activity.stopService(new Intent(activity, CathSyncService.class));
            }
            // Recorded only after the start or stop call returned without throwing.
            requested = background;
        } catch (RuntimeException ignored) {
            // Starting may be rejected; record that the service is not running.
            requested = false;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        String title = WalletExtras.label(
            this, "Synchronizace CATH", "CATH synchronization", "CATH-Synchronisierung"
        );
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, title, NotificationManager.IMPORTANCE_LOW
        ));
        PendingIntent open = PendingIntent.getActivity(
            this, 10, new Intent(this, CathActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(WalletExtras.label(
                this,
                "Stahuji data peněženky na pozadí.",
                "Downloading wallet data in the background.",
                "Wallet-Daten werden im Hintergrund geladen."
            ))
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .build();
        try {
            // From API 29 the data-sync service type is passed to startForeground.
            if (Build.VERSION.SDK_INT >= 29) {
                // Notification ID 7115 differs from the mining service's ID, so both notifications
                // can be shown at once.
                startForeground(7115, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(7115, notification);
            }
            // Created once; with reference counting off, the single release in onDestroy frees it.
            if (lock == null) {
                lock = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "CATH:WalletSync"
                );
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        } catch (RuntimeException e) {
            // Promotion failed; clearing the flag lets the next run(true) try again instead of
            // being ignored.
            requested = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if ((lock != null) && lock.isHeld()) { lock.release(); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
