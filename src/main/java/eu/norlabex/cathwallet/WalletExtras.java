/*
 * Gathers helpers tied to the current activity: localized strings, alert and sound settings,
 * payment notifications, address checks, QR rendering and camera scanning. Most public methods
 * fetch the activity and do nothing, or return false or empty, when it is null. Settings live in
 * the shared preferences that prefs returns. Results from the sound picker and the scanner come
 * back through activityResult, routed by the SOUND and SCAN request codes. Results and messages
 * for the user leave through the native event method.
 */
package eu.norlabex.cathwallet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

public final class WalletExtras {
    /**
     * Request codes passed to startActivityForResult and requestPermissions. activityResult acts
     * on SOUND and SCAN only.
     */
    static final int SOUND = 7110, SCAN = 7111, CAMERA = 7112;

    static CathActivity activity() {
        return CathActivity.currentActivity();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(CathActivity.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Selects by the stored "language" value: "en" and "de" pick those strings, and any other
     * value, including the default, picks cs.
     */
    static String label(Context context, String cs, String en, String de) {
        String language = prefs(context).getString("language", "cs");
        return "en".equals(language) ? en : "de".equals(language) ? de : cs;
    }

    static String text(String cs, String en, String de) {
        return label(activity(), cs, en, de);
    }

    /**
     * Sends the text in the current language as a "status" event.
     */
    static void message(String cs, String en, String de) {
        event("status", "", text(cs, en, de));
    }

    public static boolean alerts() {
        CathActivity activity = activity();
        return activity != null && prefs(activity).getBoolean("alerts", true);
    }

    public static boolean sound() {
        CathActivity activity = activity();
        return activity != null && prefs(activity).getBoolean("sound", true);
    }

    /**
     * True whenever a sound URI is stored, regardless of the sound toggle.
     */
    public static boolean custom() {
        CathActivity activity = activity();
        return activity != null && prefs(activity).contains("soundUri");
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
     * request. The request itself runs on the UI thread.
     */
    static void permission(CathActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(() -> activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7113));
        }
    }

    /**
     * Turning alerts on also asks for notification permission if it has not been granted.
     */
    public static void setAlerts(boolean enabled) {
        CathActivity activity = activity();
        if (activity == null) return;
        prefs(activity).edit().putBoolean("alerts", enabled).apply();
        if (enabled) permission(activity);
    }

    public static void setSound(boolean enabled) {
        CathActivity activity = activity();
        if (activity != null) prefs(activity).edit().putBoolean("sound", enabled).apply();
    }

    /**
     * Opens the system audio document picker, whose result arrives in activityResult as SOUND. The
     * persistable flag lets the read grant be kept beyond this session.
     */
    public static void chooseSound() {
        CathActivity activity = activity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), SOUND);
            } catch (RuntimeException error) {
                message("Výběr zvuku není dostupný.", "The sound picker is unavailable.",
                        "Die Tonauswahl ist nicht verfügbar.");
            }
        });
    }

    /**
     * Stores the URI as the custom sound, or removes it when null, then releases the read grant on
     * the previous URI. An unchanged URI returns early, so its grant is not released. Passing null
     * with nothing stored still emits a "settings" event.
     */
    static void changeUri(CathActivity activity, Uri uri) {
        String old = prefs(activity).getString("soundUri", "");
        if (uri != null && uri.toString().equals(old)) return;
        if (uri == null) prefs(activity).edit().remove("soundUri").apply();
        else prefs(activity).edit().putString("soundUri", uri.toString()).apply();
        if (!old.isEmpty()) try {
            activity.getContentResolver().releasePersistableUriPermission(
                    Uri.parse(old), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException ignored) {
        }
        event("settings", "", "");
    }

    /**
     * The bundled tone applies only when no custom URI is stored and "cathTone" is true, which is
     * the default.
     */
    public static boolean bundledSound() {
        CathActivity activity = activity();
        return activity != null && !custom()
                && prefs(activity).getBoolean("cathTone", true);
    }

    /**
     * Clearing the custom URI lets the bundled or system default sound take effect.
     */
    public static void builtInSound(boolean enabled) {
        CathActivity activity = activity();
        if (activity == null) return;
        prefs(activity).edit().putBoolean("cathTone", enabled).apply();
        changeUri(activity, null);
        event("settings", "", "");
    }

    public static boolean notificationsAllowed() {
        CathActivity activity = activity();
        return activity != null && activity.getSystemService(NotificationManager.class)
                .areNotificationsEnabled();
    }

    public static void notificationSettings() {
        CathActivity activity = activity();
        if (activity == null) return;
        activity.runOnUiThread(() -> activity.startActivity(new Intent(
                Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())));
    }

    /**
     * Cancelled results and null data are ignored. For SOUND, the persistable read grant is taken
     * before storing, so if it throws, the previous sound stays. For SCAN, the "address" extra is
     * forwarded only if valid accepts it.
     */
    static void activityResult(CathActivity activity, int request,
                               int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return;
        if (request == SOUND && data.getData() != null) {
            try {
                Uri uri = data.getData();
                activity.getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                changeUri(activity, uri);
            } catch (RuntimeException error) {
                message("Soubor zvuku se nepodařilo zpřístupnit.",
                        "Could not access the sound file.",
                        "Die Tondatei ist nicht zugänglich.");
            }
        } else if (request == SCAN) {
            String address = data.getStringExtra("address");
            if (valid(address)) event("scan", "", address);
        }
    }

    /**
     * Requires exactly 64 hex characters. The hash becomes the notification tag, so different
     * payments get separate notifications and a repeated hash replaces its earlier one.
     */
    public static void payment(String hash) {
        if (hash != null && hash.matches("[0-9a-fA-F]{64}")) postPayment(hash, false);
    }

    /**
     * Uses the fixed tag "preview" in manual mode, which may open channel settings instead of
     * posting.
     */
    public static void testNotification() {
        postPayment("preview", true);
    }

    private static void postPayment(String tag, boolean manual) {
        CathActivity activity = activity();
        // Posts nothing unless alerts are on and the system allows notifications for the app.
        if (activity == null || !alerts() || !notificationsAllowed()) return;
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        String customUri = prefs(activity).getString("soundUri", "");
        boolean audible = sound(), bundled = bundledSound();
        // A channel's sound cannot be changed after it is created, so each sound setting needs its
        // own channel id. There is one id for silent and one for the default sound. Each custom
        // URI gets one from the hex of its hashCode. The suffix "_chime_v2" marks the audible
        // bundled tone, otherwise "_v2" is added. Example: sound on, no custom URI and cathTone
        // true give "cath_pay_default_chime_v2".
        String base = !audible ? "cath_pay_silent"
                : customUri.isEmpty() ? "cath_pay_default"
                : "cath_pay_" + Integer.toHexString(customUri.hashCode());
        String channel = base + (audible && bundled ? "_chime_v2" : "_v2");
        try {
            /* Keep the unversioned channel when the user has silenced or adjusted it. */
            NotificationChannel existing = manager.getNotificationChannel(base);
            // hasUserSetImportance needs Android 10 and hasUserSetSound needs Android 11, hence
            // the version guards. Each && binds before the surrounding ||.
            if (existing != null
                    && (existing.getImportance() == NotificationManager.IMPORTANCE_NONE
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && existing.hasUserSetImportance()
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && existing.hasUserSetSound())) {
                channel = base;
            }
            // A channel is created only when absent. Once it exists, its settings are controlled
            // by the user in system settings.
            if (manager.getNotificationChannel(channel) == null) {
                NotificationChannel payments = new NotificationChannel(channel,
                        text("Příchozí platby", "Incoming payments",
                                "Zahlungseingänge"), NotificationManager.IMPORTANCE_HIGH);
                // Silent gives no sound. Otherwise the custom URI is used when set, else the
                // bundled raw resource or the system default notification sound.
                payments.setSound(!audible ? null : customUri.isEmpty()
                                ? (bundled
                                ? Uri.parse("android.resource://" + activity.getPackageName()
                                + "/raw/cath_payment") : Settings.System.DEFAULT_NOTIFICATION_URI)
                                : Uri.parse(customUri),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                manager.createNotificationChannel(payments);
            }
            // For a test on a blocked channel, opens that channel's settings instead of posting.
            // channelId is copied because channel is reassigned and cannot be captured by the
            // lambda.
            if (manual && manager.getNotificationChannel(channel).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                String channelId = channel;
                activity.runOnUiThread(() -> activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)));
                return;
            }
            // SINGLE_TOP brings back the existing activity instead of stacking a new one.
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            PendingIntent target = PendingIntent.getActivity(activity, 3,
                    new Intent(activity, CathActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String body = manual
                    ? text("Zkušební oznámení", "Test notification",
                    "Testbenachrichtigung")
                    : text("Nová příchozí platba",
                    "New incoming payment", "Neue eingehende Zahlung");
            // The id is fixed at 7100, so the tag alone tells notifications apart.
            // VISIBILITY_PRIVATE hides the content on a secure lock screen.
            manager.notify(tag, 7100, new Notification.Builder(activity, channel)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentTitle("CATH Wallet").setContentText(body)
                    .setContentIntent(target)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setAutoCancel(true).build());
        } catch (RuntimeException error) {
            // Any failure while setting up the channel or posting shows a localized hint.
            message("Zkontroluj zvuk a oprávnění k oznámením.",
                    "Check notification sound and permission.",
                    "Ton und Benachrichtigungsberechtigung prüfen.");
        }
    }

    static boolean valid(String address) {
        return address != null && address.matches(
                "C[1-9A-HJ-NP-Za-km-z]{94}(?:[1-9A-HJ-NP-Za-km-z]{11})?");
    }

    private static Bitmap qrBitmap(String address, int requested) throws WriterException {
        // Sizes of 0 make the writer return the matrix at its smallest size, one cell per module,
        // which this method then scales itself.
        BitMatrix matrix = new QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 0, 0);
        int source = matrix.getWidth();
        // Integer scaling keeps modules sharp: for a source 45 wide and 320 requested, the scale
        // is 7 and the bitmap is 315 pixels. A source wider than requested still gets scale 1.
        int scale = Math.max(1, requested / source);
        int size = source * scale;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int row = y * size;
            int sourceY = y / scale;
            for (int x = 0; x < size; x++) {
                // Nearest-neighbour lookup: opaque black for set modules, opaque white otherwise.
                pixels[row + x] = matrix.get(x / scale, sourceY) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, size, size,
                Bitmap.Config.ARGB_8888);
    }

    /* Encodes a valid address as a PNG data URI. */
    public static String qrImage(String address) {
        // Invalid addresses and any encoding or compression failure yield an empty string.
        if (!valid(address)) return "";
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            qrBitmap(address, 320).compress(Bitmap.CompressFormat.PNG, 100, png);
            return "data:image/png;base64,"
                    + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        } catch (Exception error) {
            return "";
        }
    }

    public static void showQr(String address) {
        CathActivity activity = activity();
        if (activity == null || !valid(address)) return;
        activity.runOnUiThread(() -> {
            try {
                // The dialog image targets 86% of screen width, capped at 900 pixels. A
                // 1080-pixel-wide screen gives 928, capped to 900.
                int requested = Math.min(900, (int) (activity.getResources()
                        .getDisplayMetrics().widthPixels * 0.86));
                ImageView image = new ImageView(activity);
                image.setImageBitmap(qrBitmap(address, requested));
                // Lets screen readers announce the address.
                image.setContentDescription(address);
                image.setAdjustViewBounds(true);
                new AlertDialog.Builder(activity)
                        .setTitle(text("Příjmová adresa CATH", "CATH receiving address",
                                "CATH-Empfangsadresse"))
                        .setView(image)
                        .setPositiveButton(android.R.string.ok, null).show();
            } catch (Exception error) {
                message("QR kód se nepodařilo vytvořit.",
                        "Could not create QR code.", "QR-Code konnte nicht erstellt werden.");
            }
        });
    }

    public static void scan() {
        CathActivity activity = activity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Without camera permission, only the request with code CAMERA is made. The scanner
            // starts only once permission is already granted, and its result returns through
            // activityResult as SCAN.
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
            } else {
                activity.startActivityForResult(new Intent(activity, WalletScanner.class), SCAN);
            }
        });
    }

    /**
     * Implemented in native code. Every call in this class passes an empty id, with the event kind
     * and a value.
     */
    static native void event(String kind, String id, String value);
}
