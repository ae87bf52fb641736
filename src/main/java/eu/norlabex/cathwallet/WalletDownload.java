/*
 * Downloads an update package through the system DownloadManager and tracks it in shared
 * preferences, so it can be picked up again later. A background thread then copies and checks the
 * finished file. begin enqueues the download and stores its id and version. poll is called
 * repeatedly to read the download status. It clears the stored state when the download fails or
 * its entry is gone, and once the download succeeds it starts finish, guarded by the copying flag.
 * finish copies the file to a candidate beside the durable path, verifies it, renames it into
 * place, records the ready version and reports the outcome as an event.
 */
package eu.norlabex.cathwallet;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WalletDownload {
    private static final String ID = "updateDownloadId";
    private static final String VERSION = "updateDownloadVersion";
    private static final String READY = "updateVerified";
    /**
     * Maximum number of bytes finish will copy: 160 shifted left by 20, which is 167,772,160
     * bytes.
     */
    private static final long LIMIT = 160L << 20;
    /**
     * Set while a finish thread runs, so repeated successful polls start only one copy. finish
     * resets it on both its normal and its Error path.
     */
    private static final AtomicBoolean copying = new AtomicBoolean();

    /**
     * Version of the tracked download. Empty when none is stored or no activity is available.
     */
    public static String pending() {
        CathActivity activity = WalletExtras.activity();
        return activity != null ? WalletExtras.prefs(activity).getString(VERSION, "") : "";
    }

    /**
     * Version whose package was copied, verified and renamed into place, or empty.
     */
    public static String ready() {
        CathActivity activity = WalletExtras.activity();
        return activity != null ? WalletExtras.prefs(activity).getString(READY, "") : "";
    }

    public static synchronized boolean begin(String version) {
        CathActivity activity = WalletExtras.activity();
        if (activity == null || !version.matches("[0-9]{1,4}(\\.[0-9]{1,4}){2}")) return false;
        if (!pending().isEmpty()) return pending().equals(version);
        try {
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            String name = "CATH-Wallet-Android-arm64-" + version + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse("https://wallet.example/cath/downloads/" + name))
                    .setTitle("CATH Wallet " + version)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            long id = manager.enqueue(request);
            // commit makes the write result known. If storing fails, the enqueued download is
            // removed so no untracked download remains.
            if (WalletExtras.prefs(activity).edit().putLong(ID, id)
                    .putString(VERSION, version).commit()) return true;
            manager.remove(id);
            return false;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Returns 0 when nothing is pending and -1 when the download failed or vanished, after
     * clearing state and removing the entry. Returns 1 while it runs, while it is being verified,
     * or when the query throws, so the caller keeps polling.
     */
    public static int poll() {
        CathActivity activity = WalletExtras.activity();
        if (activity == null) return 0;
        long id = WalletExtras.prefs(activity).getLong(ID, -1);
        String version = pending();
        if (id < 0 || version.isEmpty()) return 0;
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null) return 1;
            // An empty cursor means the download manager no longer knows this id.
            if (!cursor.moveToFirst()) {
                clear(activity, id);
                manager.remove(id);
                return -1;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                clear(activity, id);
                manager.remove(id);
                return -1;
            }
            if (status != DownloadManager.STATUS_SUCCESSFUL) return 1;
            // Only the first poll that sees success starts the copy thread. Later polls return 1
            // until finish clears the pending state, after which poll returns 0.
            if (copying.compareAndSet(false, true)) {
                new Thread(() -> finish(activity, manager, id, version), "CATH-update-verify").start();
            }
            return 1;
        } catch (RuntimeException error) {
            return 1;
        }
    }

    /**
     * Clears only if the stored id still matches, so a late call for an older download cannot
     * erase a newer one.
     */
    private static synchronized void clear(Context context, long id) {
        if (WalletExtras.prefs(context).getLong(ID, -1) != id) return;
        WalletExtras.prefs(context).edit().remove(ID).remove(VERSION).commit();
    }

    private static void finish(CathActivity activity, DownloadManager manager, long id, String version) {
        File durable = new File(CathUpdateProvider.path(activity));
        // The candidate sits in the durable file's directory, so renameTo moves it within one
        // directory.
        File candidate = new File(durable.getParentFile(), "verified-candidate.apk");
        boolean ok;
        try {
            long copied = 0;
            try (ParcelFileDescriptor descriptor = manager.openDownloadedFile(id);
                 InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                 FileOutputStream output = new FileOutputStream(candidate)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1;) {
                    copied += read;
                    // The total is checked before each write, so no more than LIMIT bytes reach
                    // the candidate.
                    if (copied > LIMIT) throw new IOException();
                    output.write(buffer, 0, read);
                }
                // Flushes the copy to storage before it is verified and renamed.
                output.getFD().sync();
            }
            // An empty copy, failed verification, failed rename or failed commit each leave ok
            // false. Because of short-circuit order, READY is written only after the file is in
            // place.
            ok = copied > 0 && CathUpdateProvider.verify(activity, candidate.getPath(), version)
                    && candidate.renameTo(durable)
                    && WalletExtras.prefs(activity).edit()
                    .putString(READY, version).commit();
        } catch (Exception ignored) {
            ok = false;
        } catch (Error error) {
            // On an Error the same cleanup runs before rethrowing, so copying is reset and the
            // download does not stay pending.
            candidate.delete();
            clear(activity, id);
            manager.remove(id);
            copying.set(false);
            WalletExtras.event("updateFailed", "", version);
            throw error;
        }
        // Runs whatever the outcome, so a failed check means begin must be called again. Deleting
        // the candidate does nothing after a successful rename.
        candidate.delete();
        clear(activity, id);
        manager.remove(id);
        copying.set(false);
        WalletExtras.event(ok ? "updateReady" : "updateFailed", "", version);
    }
}
