package eu.norlabex.cathwallet;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Small Storage Access Framework boundary for backup documents.
 *
 *  Reads at most 64 KiB, never overwrites a non-empty document, and verifies
 *  what it wrote. Only content URIs with an authority are accepted.
 */
public final class PqBackupDocuments {
    /**
     * Hard ceiling for both read limits and write sizes.
     */
    private static final int MAX_BYTES = 64 * 1024;

    private PqBackupDocuments() {}

    private static boolean isDocument(Uri uri) {
        return "content".equals(uri.getScheme())
            && (uri.getAuthority() != null);
    }

    /** Returns the document bytes, or null when the document is empty,
     *  larger than maximumBytes or unreadable. */
    public static byte[] read(Context context, String value, int maximumBytes) {
        Uri uri = Uri.parse(value);
        // Callers may lower the limit but never raise it above MAX_BYTES.
        if (!isDocument(uri) || (maximumBytes <= 0)
            || (maximumBytes > MAX_BYTES)) {
            return null;
        }
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) { return null; }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Fails as soon as the total would pass the limit, so an oversized document is
                // never fully buffered. For example, with limit 4096 a 4097-byte document fails on
                // the second read. A zero-length read also counts as failure rather than being
                // looped on.
                if ((read == 0) || (read > (maximumBytes - out.size()))) {
                    return null;
                }
                out.write(buffer, 0, read);
            }
            return (out.size() == 0) ? null : out.toByteArray();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** Writes to an empty destination and verifies byte-for-byte equality before
     *  reporting success. */
    public static synchronized boolean writeNew(
        Context context, String value, byte[] bytes
    ) {
        // Synchronized, so two writes in this process cannot both see an empty document and then
        // write.
        Uri uri = Uri.parse(value);
        if (!isDocument(uri) || (bytes == null) || (bytes.length == 0)
            || (bytes.length > MAX_BYTES)) {
            return false;
        }
        try {
            ParcelFileDescriptor descriptor
                = context.getContentResolver().openFileDescriptor(uri, "rw");
            if (descriptor == null) { return false; }
            // Refuse to overwrite a non-empty document.
            try (ParcelFileDescriptor.AutoCloseOutputStream stream
                    = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
                if (stream.getChannel().size() != 0) {
                    return false;
                }
                stream.write(bytes);
                stream.flush();
                // Synced to storage before the read-back. The read-back uses a limit of
                // bytes.length, so any longer content fails the comparison.
                stream.getFD().sync();
            }
            // Read the document back to confirm the write.
            return Arrays.equals(bytes, read(context, value, bytes.length));
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }
}
