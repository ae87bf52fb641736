/*
 * Installs a downloaded update of this app. verify checks the file in the cache directory for the
 * package name, the expected version name, a higher version code and a pinned signing certificate
 * hash; install then hands the file to the system installer. The provider serves that same cache
 * file read-only under one fixed content URI, so the installer reads it through a granted URI
 * permission rather than a file path. Any other URI is rejected, and every write operation throws.
 */
package eu.norlabex.cathwallet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;

/** Content provider exposing the downloaded update package to the Android
 *  package installer. */
public final class CathUpdateProvider extends ContentProvider {
    private static final String PACKAGE = "eu.norlabex.cathwallet";
    private static final Uri UPDATE
        = Uri.parse("content://eu.norlabex.cathwallet.update/apk");
    /**
     * Lowercase hex SHA-256 of the single signing certificate accepted for an update.
     */
    private static final String PIN
        = "d5c0d2bde9b49696bd193b530dea325313074a521ecc519f2ed396da34b350fb";
    private static final String TYPE = "application/vnd.android.package-archive";

    public static String path(Activity activity) {
        // The same cache file that openFile and query serve.
        return new File(activity.getCacheDir(), "cath-update.apk").getPath();
    }

    private static long version(PackageInfo info) {
        // getLongVersionCode exists from API 28; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= 28
            ? info.getLongVersionCode() : info.versionCode;
    }

    public static boolean verify(Activity activity, String path, String expected) {
        // A different package name never verifies, and neither does a null path.
        if (!activity.getPackageName().equals(PACKAGE) || path == null) { return false; }
        try {
            PackageManager manager = activity.getPackageManager();
            // From API 28, GET_SIGNING_CERTIFICATES fills signingInfo; older releases fill
            // signatures.
            int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
            PackageInfo current = manager.getPackageInfo(PACKAGE, 0);
            PackageInfo next = manager.getPackageArchiveInfo(path, flags);
            // The update must be this package, carry exactly the expected version name and have a
            // strictly higher version code. A null expected value throws and ends in false.
            if ((next == null) || !PACKAGE.equals(next.packageName)
                || !expected.equals(next.versionName)
                || (version(next) <= version(current))) { return false; }
            Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? ((next.signingInfo == null) ? null
                    : next.signingInfo.getApkContentsSigners())
                : next.signatures;
            // Archives with no signers or with several signers are rejected, so exactly one
            // certificate has to match the pin.
            if ((signatures == null) || (signatures.length != 1)) { return false; }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, high nibble first: 0x0f gives "0f" and
            // 0xab gives "ab".
            for (byte item : digest) {
                hex.append(Character.forDigit((item & 0xff) >>> 4, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
            }
            // contentEquals compares the pin with the builder's characters without building a
            // String.
            return PIN.contentEquals(hex);
        } catch (Exception ignored) { return false; }
    }

    public static boolean install(Activity activity, String expected) {
        if (!verify(activity, path(activity), expected)) { return false; }
        // Runs on the UI thread. true is returned once the file has verified, even if the user is
        // sent to settings or the installer cannot be started.
        activity.runOnUiThread(() -> {
            try {
                // Without the install-unknown-apps permission, the user is sent to that settings
                // page for this package, and install has to be called again afterwards.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + PACKAGE)
                    ));
                    return;
                }
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(UPDATE, TYPE);
                // Grants the installer read access to the content URI for this one intent.
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(open);
            } catch (ActivityNotFoundException | SecurityException ignored) {
                Toast.makeText(activity, "CATH Wallet", Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }

    @Override public String getType(Uri uri) { return UPDATE.equals(uri) ? TYPE : null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException
    {
        // Only read mode on the update URI is served, so the file cannot be written through this
        // provider.
        if (!UPDATE.equals(uri) || !"r".equals(mode)) { throw new FileNotFoundException(); }
        return ParcelFileDescriptor.open(
            new File(getContext().getCacheDir(), "cath-update.apk"),
            ParcelFileDescriptor.MODE_READ_ONLY
        );
    }

    @Override public Cursor query(
        Uri uri, String[] projection, String selection, String[] selectionArgs, String sort
    ) {
        if (!UPDATE.equals(uri)) { throw new IllegalArgumentException("Unsupported update URI"); }
        // With a null projection, the caller gets the display name and the size.
        String[] columns = projection == null
            ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
            : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        // Requested columns other than name and size stay null in the single returned row.
        for (int i = 0; i < columns.length; ++i) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = "CATH-Wallet.apk";
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = new File(getContext().getCacheDir(), "cath-update.apk").length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(
        Uri uri, ContentValues values, String selection, String[] selectionArgs
    ) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public boolean onCreate() { return true; }
}
