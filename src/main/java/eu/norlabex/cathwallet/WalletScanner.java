/*
 * Scans the camera preview for a QR code holding a wallet address and hands the first valid one
 * back to the caller. onCreate installs a SurfaceView whose holder callbacks track the drawing
 * surface, while onResume opens the camera and onPause releases it. The preview starts only once
 * both the camera and the surface exist, so whichever of onResume and surfaceCreated comes second
 * calls startPreview. Each preview frame's luminance plane is decoded with ZXing, and the first
 * text that WalletExtras.valid accepts ends the activity.
 */
package eu.norlabex.cathwallet;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Camera preview started by WalletExtras.scan. Finishes with RESULT_OK and the extra "address" as
 * soon as a preview frame holds the QR code of a valid address; leaving it finishes cancelled.
 */
@SuppressWarnings("deprecation")
public final class WalletScanner extends Activity
    implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader serves every frame; it is reset after each attempt so nothing from one frame
     * carries over to the next.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Set while the preview surface exists and null otherwise; onResume checks it to decide
     * whether the preview can start yet.
     */
    private SurfaceHolder surface;
    /**
     * Open only between onResume and onPause, and null outside that span.
     */
    private Camera camera;
    /**
     * Preview dimensions, read once and then reused for every later frame.
     */
    private Camera.Size size;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SurfaceView preview = new SurfaceView(this);
        // The holder reports surface creation and destruction to this activity, which decides when
        // the preview may start.
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened, which the
            // catch below turns into finishing the scanner.
            camera = Camera.open();
            // Without a back camera there is nothing to scan with.
            if (camera == null) { finish(); return; }
            // Once the preview runs, every frame is delivered to onPreviewFrame.
            camera.setPreviewCallback(this);
            // If the surface is not ready yet, surfaceCreated starts the preview later.
            if (surface != null) { startPreview(); }
        } catch (RuntimeException e) {
            // Finishing without setting a result leaves the caller with a cancelled result.
            finish();
        }
    }

    /** Released on pause, so other apps can use the camera while the scanner is hidden. */
    @Override protected void onPause() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame is delivered for a camera that
            // is about to be released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Cleared so that surfaceCreated does not use the released camera and the next
            // onResume opens a fresh one.
            camera = null;
        }
        super.onPause();
    }

    /**
     * Needs both camera and surface to be non-null, which each caller checks first; failing to
     * attach the display or start the preview finishes the scanner.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            finish();
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (camera != null) { startPreview(); }
    }

    /**
     * Size changes need no handling, because frames are read at the camera's preview size, not at
     * the view's size.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Forgetting the holder keeps a later onResume from attaching the preview to a surface that no
     * longer exists.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = null; }

    /** Preview frames are NV21: the first width * height bytes are the luminance plane. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        // Frames can still arrive after an earlier match has called finish(); ignoring them keeps
        // the result from being set twice.
        if (isFinishing()) { return; }
        try {
            // Read on the first frame, once the camera has settled its preview size.
            if (size == null) { size = source.getParameters().getPreviewSize(); }
            // Only the Y plane is wrapped, as an unmirrored crop of the full width and height
            // starting at the origin. For a 320 x 240 frame that is the first 76,800 bytes, which
            // the hybrid binarizer turns into black and white for the QR reader.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false)))).getText();
            // A readable QR code that is not a valid address is ignored, and scanning goes on.
            if (WalletExtras.valid(text)) {
                setResult(RESULT_OK, new Intent().putExtra("address", text));
                finish();
            }
        } catch (ReaderException | RuntimeException e) {
            // No readable code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }
}
