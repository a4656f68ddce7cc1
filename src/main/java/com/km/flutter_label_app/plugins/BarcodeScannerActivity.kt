/*
 * Full-screen camera activity that shows a CameraX preview with a BarcodeOverlayView on top, a
 * hint label and a Cancel button. Camera setup starts only after the CAMERA permission check
 * passes, and the provider future is handed to DispatchRunnable on the main executor once it is
 * ready. finishWithBarcode and finishWithError share the finished flag, so only the first of them,
 * and neither after onDestroy, goes on to its DispatchRunnable on the UI thread.
 */
package com.km.flutter_label_app.plugins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ads.amps.bridge.DispatchRunnable
import app.bluetooth.printer.BackPressCanceller
import app.bluetooth.printer.BarcodeOverlayView

class BarcodeScannerActivity : ComponentActivity() {
    lateinit var previewView: PreviewView

    /**
     * A single background thread created with the activity and shut down in onDestroy, which
     * interrupts any task still running.
     */
    @JvmField
    val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * compareAndSet on this flag lets only one of the two finish paths proceed, even across
     * threads; onDestroy sets it unconditionally.
     */
    @JvmField
    val finished = AtomicBoolean(false)

    @JvmField
    val choiceOffered = AtomicBoolean(false)

    @JvmField
    var scanner: BarcodeScanner? = null

    lateinit var selectionOverlay: BarcodeOverlayView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this)
        previewView = PreviewView(this).apply {
            // COMPATIBLE mode renders through a TextureView, and FILL_CENTER crops the preview to
            // fill the view while keeping its aspect ratio.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        root.addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // The overlay is created before the permission check, so onDestroy can call reset on it
        // even when onCreate ends early. Barcodes picked on the overlay go to finishWithBarcode.
        selectionOverlay = BarcodeOverlayView(this, this::finishWithBarcode)
        root.addView(selectionOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        root.addView(
            TextView(this).apply {
                text = "Align the barcode inside the camera view"
                setTextColor(Color.WHITE)
                // 0x99000000 is black with alpha 0x99, about 60% opaque; the padding and margins
                // here are in raw pixels.
                setBackgroundColor(0x99000000.toInt())
                setPadding(24, 12, 24, 12)
            },
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = 48
            },
        )

        root.addView(
            Button(this).apply {
                text = "Cancel"
                setOnClickListener {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            },
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                topMargin = 24
                rightMargin = 16
            },
        )

        setContentView(root)
        // Registering with this activity as lifecycle owner means the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressCanceller(this))

        // Without camera permission the activity ends with an error before any camera work is
        // done; this check does not request the permission.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finishWithError("Camera permission was not granted")
            return
        }

        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            // The listener runs on the main thread once the provider future completes. Failures
            // inside it, and from getInstance itself, end in finishWithError with the exception
            // message or a fallback text.
            cameraProviderFuture.addListener(
                {
                    try {
                        DispatchRunnable(17, cameraProviderFuture, this).run()
                    } catch (error: Exception) {
                        finishWithError(error.message ?: "Camera is unavailable")
                    }
                },
                ContextCompat.getMainExecutor(this),
            )
        } catch (error: Exception) {
            finishWithError(error.message ?: "Camera is unavailable")
        }
    }

    override fun onDestroy() {
        // Setting finished first makes any later finishWithBarcode or finishWithError call return
        // without doing anything.
        finished.set(true)
        selectionOverlay.reset()
        scanner?.close()
        cameraExecutor.shutdownNow()
        super.onDestroy()
    }

    fun finishWithBarcode(barcode: Barcode) {
        if (!finished.compareAndSet(false, true)) {
            return
        }

        val data = Intent().apply {
            // rawValue may be null; it is sent as an empty string so that the text extra is always
            // present.
            putExtra("tomato_label.scan.text", barcode.rawValue.orEmpty())
            // For example, a raw format of 0 or any value above FORMAT_AZTEC is sent as
            // FORMAT_UNKNOWN, while QR_CODE keeps its own value.
            val rawFormat = barcode.format
            // Formats outside the known range are reported as unknown (-1).
            val format = if (rawFormat > Barcode.FORMAT_AZTEC || rawFormat == 0) {
                Barcode.FORMAT_UNKNOWN
            } else {
                rawFormat
            }
            putExtra("tomato_label.scan.format", format)
            // The rectangle and corner extras are added only when ML Kit supplies them, so readers
            // must treat them as optional.
            barcode.boundingBox?.let { selectedRect ->
                putExtra("tomato_label.scan.rect.left", selectedRect.left)
                putExtra("tomato_label.scan.rect.top", selectedRect.top)
                putExtra("tomato_label.scan.rect.right", selectedRect.right)
                putExtra("tomato_label.scan.rect.bottom", selectedRect.bottom)
            }
            barcode.cornerPoints?.let { selectedCorners ->
                putExtra("tomato_label.scan.corners.x", selectedCorners.map { point -> point.x }.toIntArray())
                putExtra("tomato_label.scan.corners.y", selectedCorners.map { point -> point.y }.toIntArray())
            }
        }

        // runOnUiThread runs the DispatchRunnable at once when called on the UI thread, or posts
        // it there from any other thread.
        runOnUiThread(DispatchRunnable(19, this, data))
    }

    fun finishWithError(message: String) {
        if (!finished.compareAndSet(false, true)) {
            return
        }

        // The message is passed to a DispatchRunnable on the UI thread; after a barcode has been
        // delivered, or after onDestroy, this returns without effect.
        runOnUiThread(DispatchRunnable(18, message, this))
    }

    companion object {
        const val NO_RESULT = 0
    }
}
