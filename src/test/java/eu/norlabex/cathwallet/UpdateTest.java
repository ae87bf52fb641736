/*
 * Tests the update path against Robolectric's DownloadManager and content resolver.
 * WalletDownload.begin queues a download and keeps its id in the wallet prefs under
 * updateDownloadId. poll gives 1 while a download is under way or just handled, -1 once it failed
 * or vanished, and 0 when none is recorded. A finished archive goes through CathUpdateProvider for
 * checking. Each test starts with a fresh activity and cleared QtSide events. A test moves a
 * download along by setting the status on the shadow request.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import eu.norlabex.stubs.DocumentProviderStandIn;
import eu.norlabex.stubs.QtSide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 12: the update download and its verification, install and provider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final Uri UPDATE = Uri.parse("content://eu.norlabex.cathwallet.update/apk");
    private CathActivity activity;
    private DownloadManager manager;

    @Before public void launch() {
        QtSide.reset();
        activity = Robolectric.setupActivity(CathActivity.class);
        manager = activity.getSystemService(DownloadManager.class);
    }

    /**
     * The id that begin stored, or -1 when none is recorded; status and the removal case reach the
     * shadow request through it.
     */
    private long downloadId() { return WalletExtras.prefs(activity).getLong("updateDownloadId", -1); }

    /**
     * Sets the status the shadow manager reports for the recorded request, so begin must have run
     * first.
     */
    private void status(int status) {
        shadowOf(shadowOf(manager).getRequest(downloadId())).setStatus(status);
    }

    @Test public void beginAllowsOneWellFormedDownloadAtATime() {
        // 1.0 and 1.0.25-beta are refused, while 1.0.25 queues exactly one request.
        assertFalse(WalletDownload.begin("1.0"));
        assertFalse(WalletDownload.begin("1.0.25-beta"));
        assertTrue(WalletDownload.begin("1.0.25"));
        assertEquals(1, shadowOf(manager).getRequestCount());
        // Asking again for the pending version still answers true, but a different version is
        // refused while 1.0.25 is pending.
        assertTrue(WalletDownload.begin("1.0.25"));
        assertFalse(WalletDownload.begin("1.0.26"));
        assertEquals("1.0.25", WalletDownload.pending());
        assertEquals(1, WalletDownload.poll());
    }

    @Test public void failedOrVanishedDownloadClearsItsRecord() {
        WalletDownload.begin("1.0.25");
        status(DownloadManager.STATUS_FAILED);
        // A failed status makes poll answer -1 once and drop the record, so pending turns empty
        // and the next poll gives 0.
        assertEquals(-1, WalletDownload.poll());
        assertEquals("", WalletDownload.pending());
        assertEquals(0, WalletDownload.poll());

        WalletDownload.begin("1.0.26");
        // A request that the manager no longer knows is handled like a failed one.
        manager.remove(downloadId());
        assertEquals(-1, WalletDownload.poll());
        assertEquals("", WalletDownload.pending());
    }

    @Test public void finishedDownloadIsCopiedVerifiedAndRefusedByThePin() throws Exception {
        DocumentProviderStandIn downloads =
            Robolectric.buildContentProvider(DocumentProviderStandIn.class).create("downloads").get();
        WalletDownload.begin("1.0.25");
        // These four bytes only begin like a zip archive and are no signed package, so the check
        // after success must refuse them.
        Files.write(downloads.file(String.valueOf(downloadId())).toPath(), new byte[] { 'P', 'K', 3, 4 });
        status(DownloadManager.STATUS_RUNNING);
        assertEquals(1, WalletDownload.poll());
        status(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, WalletDownload.poll());
        // The refusal reaches Qt as updateFailed with an empty id and the version as its value.
        // Afterwards nothing is pending or ready, the manager holds no request and the copy at
        // path() is deleted.
        assertEquals("updateFailed||1.0.25", QtSide.await("updateFailed"));
        assertEquals("", WalletDownload.pending());
        assertEquals("", WalletDownload.ready());
        assertEquals(0, shadowOf(manager).getRequestCount());
        assertFalse(new File(CathUpdateProvider.path(activity)).exists());
    }

    @Test public void verifyAndInstallRefuseWhatIsNotASignedHigherBuild() throws Exception {
        File archive = new File(CathUpdateProvider.path(activity));
        // target/resources.ap_ must already exist from the build; placed at the provider's path it
        // is refused as version 1.0.24 and as 1.0.25, and so is a null path.
        Files.copy(new File("target/resources.ap_").toPath(), archive.toPath());
        assertFalse(CathUpdateProvider.verify(activity, archive.getPath(), "1.0.24"));
        assertFalse(CathUpdateProvider.verify(activity, archive.getPath(), "1.0.25"));
        assertFalse(CathUpdateProvider.verify(activity, null, "1.0.25"));
        // Clearing earlier launches first lets the null below show that install started no
        // activity.
        shadowOf(activity).clearNextStartedActivities();
        assertFalse(CathUpdateProvider.install(activity, "1.0.25"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void providerServesOnlyItsOwnUriForReading() throws Exception {
        // 1234 bytes give a known value for both the SIZE column and the stream length.
        Files.write(new File(CathUpdateProvider.path(activity)).toPath(), new byte[1234]);
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(UPDATE));
        assertNull(resolver.getType(Uri.parse("content://eu.norlabex.cathwallet.update/other")));
        try (Cursor row = resolver.query(UPDATE, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("CATH-Wallet.apk",
                row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1234, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream apk = resolver.openInputStream(UPDATE)) {
            assertEquals(1234, apk.readAllBytes().length);
        }
        // Opening for writing must raise FileNotFoundException; reaching fail means the provider
        // allowed a write.
        try {
            resolver.openFileDescriptor(UPDATE, "w");
            fail("opened for writing");
        } catch (FileNotFoundException expected) {
        }
    }
}
