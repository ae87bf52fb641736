package eu.norlabex.cathwallet;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

/** Collects Android memory/thermal signals for CPU-mining decisions. */
public final class MiningDeviceState {
    private MiningDeviceState() {}

    // Elapsed-realtime deadline until which memory pressure is reported.
    private static final AtomicLong pressureUntil = new AtomicLong(0L);

    /** Treats the listed trim levels as memory pressure. */
    public static void onTrimMemory(int level) {
        // RUNNING_MODERATE and UI_HIDDEN are not counted as pressure.
        if ((level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
            || (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            || (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            || (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE)
            || (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)) {
            onLowMemory();
        }
    }

    /** Android's memory-pressure broadcast is cached for two minutes even if
     *  the immediate RAM read reports sufficient availability. */
    public static void onLowMemory() {
        // Each call restarts the two-minute window. For example, a call at 10,000 ms elapsed holds
        // pressure until 130,000 ms.
        pressureUntil.set(SystemClock.elapsedRealtime() + 120_000L);
    }

    /** [totalBytes, availableBytes, lowMemoryThresholdBytes, lowMemory, thermalStatus].
     *  Memory values stay zero and thermal status -1 when Android withholds them. */
    public static long[] snapshot(Context context) {
        // Defaults are zero memory, no low-memory flag, and thermal status -1.
        long[] out = new long[] { 0, 0, 0, 0, -1 };
        if (context == null) { return out; }
        // A failure in the memory read returns early, so the thermal read is skipped and stays -1.
        try {
            ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) { return out; }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            out[0] = info.totalMem;
            out[1] = info.availMem;
            out[2] = info.threshold;
            boolean callbackPressure = SystemClock.elapsedRealtime()
                < pressureUntil.get();
            // 1 if Android reports low memory now, or if a trim or low-memory callback arrived
            // within the last two minutes.
            out[3] = (info.lowMemory || callbackPressure) ? 1 : 0;
        } catch (RuntimeException ignored) {
            // Leave the read unavailable rather than substituting fake headroom.
            return out;
        }

        // getCurrentThermalStatus exists only from API 29. Older devices keep -1.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                PowerManager powerManager = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    out[4] = powerManager.getCurrentThermalStatus();
                }
            } catch (RuntimeException ignored) {
                // Thermal status is optional; unavailability is not an error.
            }
        }
        return out;
    }
}
