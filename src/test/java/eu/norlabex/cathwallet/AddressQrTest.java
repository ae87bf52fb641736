/*
 * Checks the address QR image, the QR dialog and the camera scan flow under Robolectric. The image
 * test decodes the PNG data URI with ZXing and expects the same address back, and expects empty
 * results for invalid input. The scan test walks the whole chain: WalletExtras.scan asks for the
 * camera permission, and the grant starts WalletScanner for a result. Generated NV21 frames then
 * drive the scanner's preview callback, and the returned intent goes back to CathActivity, whose
 * forwarded event the QtSide recorder captures.
 */
package eu.norlabex.cathwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import eu.norlabex.stubs.QtSide;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 and 10: the receive-address QR code and scanning an address with the camera. */
@RunWith(RobolectricTestRunner.class)
public class AddressQrTest {
    /**
     * A 95-character address, a 'C' followed by 94 sevens, which the tests treat as valid;
     * replacing the sevens with zeros makes it invalid.
     */
    static final String ADDRESS = "C" + "7".repeat(94);
    private CathActivity activity;

    @Before public void launch() {
        // Clears the recorded Qt-side events before each test, so await and events see only this
        // test's events.
        QtSide.reset();
        activity = Robolectric.setupActivity(CathActivity.class);
    }

    @Test public void qrImageIsAPngThatDecodesBackToTheAddress() throws Exception {
        String image = WalletExtras.qrImage(ADDRESS);
        assertTrue(image.startsWith("data:image/png;base64,"));
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(
            Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1))));
        // Pixels are read as packed ARGB ints, the form that RGBLuminanceSource takes.
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        assertEquals(ADDRESS, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText());
        // The test expects an empty string, not an exception, both for an invalid address and for
        // null.
        assertEquals("", WalletExtras.qrImage(ADDRESS.replace('7', '0')));
        assertEquals("", WalletExtras.qrImage(null));
    }

    @Test public void showQrShowsADialogOnlyForAValidAddress() {
        // "C123" is not a valid address, so no dialog may appear.
        WalletExtras.showQr("C123");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        WalletExtras.showQr(ADDRESS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Příjmová adresa CATH", shadowOf(dialog).getTitle().toString());
    }

    /** An NV21 preview frame of width x height showing the QR code of text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // QRCodeWriter scales the code to fill width x height, so the image matches the frame size
        // that the scanner reads.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 uses 12 bits per pixel: width*height luminance bytes, then half as many chroma
        // bytes. For 320 x 240 that is 76,800 + 38,400 = 115,200 bytes; the chroma bytes stay zero
        // because the scanner reads only luminance.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become luminance 0 and light ones 255, the extremes the binarizer
                // separates most easily.
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test public void scanAsksForTheCameraThenReportsAScannedAddress() throws Exception {
        WalletExtras.scan();
        // Without a grant the app must ask first, so a permission request is the first visible
        // effect of scan().
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WalletExtras.CAMERA, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Discards the activities started so far, so the next started-for-result intent is the
        // scanner's.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        // Simulates the user granting the request, which should start the scanner.
        activity.onRequestPermissionsResult(WalletExtras.CAMERA, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WalletExtras.SCAN, started.requestCode);
        assertEquals(WalletScanner.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<WalletScanner> scanner =
            Robolectric.buildActivity(WalletScanner.class, started.intent).setup();
        // The camera field is private, so reflection fetches it to feed it frames.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        Camera.Parameters parameters = camera.getParameters();
        // The size is set before any frame is fed, because the scanner reads it only once, on the
        // first frame, and frame() builds 320 x 240 images.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // A valid QR code whose text is not an address must not end the scan.
        shadowOf(camera).invokePreviewCallback(frame("not an address", 320, 240));
        assertFalse(scanner.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(ADDRESS, 320, 240));
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        Intent result = shadowOf(scanner.get()).getResultIntent();
        // Pausing must release the camera.
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The result is handed back as Android would deliver it, and the activity forwards it as a
        // "scan" event.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("scan||" + ADDRESS, QtSide.await("scan"));
        // An invalid address in a returned result must not reach the Qt side.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().putExtra("address", "C123"));
        assertTrue(QtSide.events().isEmpty());
    }
}
