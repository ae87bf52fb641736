/*
 * Runs CPU mining as a foreground service with a low-importance, localized notification and a
 * partial wake lock, held from the first successful start until destruction. Static state links
 * the service to its callers. prepare clears a stop flag and consumeStopRequest reads and clears
 * it. That flag is set when the notification's stop action, a null intent or a failed foreground
 * promotion ends the service. The active flag lets refreshLanguage re-send a start command only
 * while the service runs. Memory callbacks are forwarded to MiningDeviceState.
 */
package eu.norlabex.cathwallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Maintains one foreground-service wake lock for the CPU-mining lifetime. */
public final class CathMiningService extends Service {
    private static final int ID = 43335;
    private static final String CHANNEL = "cath_cpu_mining";
    /**
     * Set by the stop paths and cleared by prepare or consumeStopRequest, so each stop is reported
     * once.
     */
    private static final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * True from a successful startForeground until onDestroy. Read from other threads, hence
     * volatile.
     */
    private static volatile boolean active = false;
    private PowerManager.WakeLock wakeLock;

    static void prepare() { stopRequested.set(false); }

    public static boolean consumeStopRequest() {
        // Atomic read-and-clear: two polls after one stop return true, then false.
        return stopRequested.getAndSet(false);
    }

    static void refreshLanguage(Context context) {
        // Skipped when the service is not running, so a language change never starts mining by
        // itself.
        if (!active) { return; }
        try {
            context.startService(new Intent(context, CathMiningService.class)
                .setAction("refresh"));
        } catch (RuntimeException ignored) {}
    }

    private Context localized() {
        // Language code saved by CathActivity.setWalletLanguage; "cs" is used until one has been
        // saved.
        String language = getSharedPreferences(CathActivity.PREFS, MODE_PRIVATE)
            .getString("language", "cs");
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        return createConfigurationContext(configuration);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the notification's stop action ends the service. A "refresh" action
        // falls through and rebuilds the notification in the current language.
        if (intent == null || "stop".equals(intent.getAction())) {
            // START_NOT_STICKY prevents a system restart.
            stopRequested.set(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Context context = localized();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Re-creating an existing channel is allowed and updates its name, so a language refresh
        // also renames the channel.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, context.getString(R.string.mining_channel),
            NotificationManager.IMPORTANCE_LOW
        ));
        // Request codes 1 and 2 keep the open and stop PendingIntents distinct from each other.
        PendingIntent open = PendingIntent.getActivity(
            this, 1,
            new Intent(this, CathActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent stop = PendingIntent.getService(
            this, 2,
            new Intent(this, CathMiningService.class).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.mining_title))
            .setContentText(context.getString(R.string.mining_body))
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(
                null, context.getString(R.string.mining_stop), stop
            ).build())
            .build();
        try {
            // From API 34 the foreground service type is passed explicitly; special use is
            // declared here.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID, notification);
            }
            // Created once per instance, so refresh commands reuse the held lock. With reference
            // counting off, the single release in onDestroy frees it.
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CATH:CpuMining");
                wakeLock.setReferenceCounted(false);
                // No timeout is set: the lock stays held until onDestroy releases it.
                wakeLock.acquire();
            }
            active = true;
        } catch (RuntimeException e) {
            // Do not leave mining running logically when Android denied promotion
            // of this ordinary service to a foreground service.
            stopRequested.set(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Mining continues after the user swipes the app's task away.
        super.onTaskRemoved(rootIntent);
        // Intentionally do not stop the service.
    }

    @Override public void onDestroy() {
        active = false;
        if ((wakeLock != null) && wakeLock.isHeld()) { wakeLock.release(); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwarded so that MiningDeviceState reports memory pressure for two minutes on the trim
        // levels it treats as pressure.
        MiningDeviceState.onTrimMemory(level);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        MiningDeviceState.onLowMemory();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
