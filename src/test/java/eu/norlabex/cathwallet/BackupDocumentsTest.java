/*
 * Checks PqBackupDocuments against a document provider registered under its own authority; the
 * test reads and writes the provider's files directly. Setup creates an empty document and a
 * three-byte document. writeNew is expected to succeed only on an existing, empty document reached
 * through a content URI of that provider, with a payload of 1 to 65,536 bytes. read is expected to
 * return a non-empty document's bytes only when they fit within the given limit.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import eu.norlabex.stubs.DocumentProviderStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: backup documents behind Storage Access Framework URIs. */
@RunWith(RobolectricTestRunner.class)
public class BackupDocumentsTest {
    /**
     * Prefix of the document URIs; a name appended to it maps to documents.file(name).
     */
    private static final String DOCS = "content://eu.norlabex.stubs.documents/document/";
    private Context context;
    private DocumentProviderStandIn documents;

    @Before public void launch() throws Exception {
        context = Robolectric.setupActivity(CathActivity.class);
        // The provider is created under the same authority that the URIs name, so the content
        // resolver routes those URIs to it.
        documents = Robolectric.buildContentProvider(DocumentProviderStandIn.class)
            .create("eu.norlabex.stubs.documents").get();
        for (String name : new String[] { "empty", "full" }) { documents.file(name).createNewFile(); }
        Files.write(documents.file("full").toPath(), new byte[] { 1, 2, 3 });
    }

    @Test public void writeNewWritesOnlyToAnEmptyDocumentAndVerifies() throws Exception {
        byte[] backup = "pq-backup-v1".getBytes("UTF-8");
        assertTrue(PqBackupDocuments.writeNew(context, DOCS + "empty", backup));
        assertArrayEquals(backup, Files.readAllBytes(documents.file("empty").toPath()));
        // The second write fails because the document now holds data.
        assertFalse(PqBackupDocuments.writeNew(context, DOCS + "empty", backup));
        assertFalse(PqBackupDocuments.writeNew(context, DOCS + "full", backup));
        // A refused write must leave the existing bytes untouched.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(documents.file("full").toPath()));

        File blank = documents.file("blank");
        blank.createNewFile();
        // A file URI is refused, even for a blank file.
        assertFalse(PqBackupDocuments.writeNew(context, "file://" + blank.getPath(), backup));
        // A content URI with no authority is refused.
        assertFalse(PqBackupDocuments.writeNew(context, "content:///blank", backup));
        assertFalse(PqBackupDocuments.writeNew(context, DOCS + "blank", new byte[0]));
        // 64 * 1024 = 65,536 bytes is the largest accepted payload; one byte more is refused, and
        // so is an empty payload.
        assertFalse(PqBackupDocuments.writeNew(context, DOCS + "blank", new byte[64 * 1024 + 1]));
        assertTrue(PqBackupDocuments.writeNew(context, DOCS + "blank", new byte[64 * 1024]));
    }

    @Test public void readReturnsBytesWithinTheLimitOnly() {
        assertArrayEquals(new byte[] { 1, 2, 3 }, PqBackupDocuments.read(context, DOCS + "full", 3));
        // The limit is inclusive: three bytes pass a limit of 3 and fail a limit of 2.
        assertNull(PqBackupDocuments.read(context, DOCS + "full", 2));
        // A limit above 65,536 gives null, even for a three-byte document.
        assertNull(PqBackupDocuments.read(context, DOCS + "full", 64 * 1024 + 1));
        // Empty and missing documents both give null.
        assertNull(PqBackupDocuments.read(context, DOCS + "empty", 100));
        assertNull(PqBackupDocuments.read(context, DOCS + "missing", 100));
    }
}
