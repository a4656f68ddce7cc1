/*
 * Runs deferred bridge work chosen by an integer task type, carrying a target and an argument
 * whose roles differ per case. It forwards plugin events, completes pending channel results,
 * starts and finishes the barcode scanner camera, reports Bluetooth classic write outcomes and
 * passes a connected GATT on to its connect operation. Each branch casts target and argument to
 * the types it expects, so a mismatched pair fails with a cast exception when run.
 */
package ads.amps.bridge

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider

import com.km.flutter_label_app.plugins.BarcodeScannerActivity

import app.bluetooth.printer.ScanResultCallback

import app.bluetooth.printer.BluetoothWriteJob
import app.bluetooth.printer.ClassicPlan
import app.bluetooth.printer.ConnectOperation

import channel.PendingResult

import kotlin.Pair as KeyValue

import com.google.common.util.concurrent.ListenableFuture

import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Runnable that performs one of several deferred calls, selected by [taskType].
 */
class DispatchRunnable(
    @JvmField val taskType: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : Runnable {
    /**
     * Builds a type 22 task with the connection as target and the GATT as argument.
     */
    constructor(connection: ConnectOperation, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) :
        this(22, connection, gatt)

    /**
     * Takes the argument before the target and reorders them; Kotlin picks this overload only when
     * the third value is typed as String?.
     */
    constructor(taskType: Int, argument: Any?, target: String?) :
        this(taskType, target, argument)

    override fun run() {
        // Task types without a branch do nothing.
        when (taskType) {
            // Target is the event name and argument its payload.
            0 -> AmpsPlugin.instance.dispatchCall(argument, target as String)
            14 -> (target as PendingResult).result.success(argument)
            17 -> {
                val cameraProviderFuture = target as ListenableFuture<*>
                val activity = argument as BarcodeScannerActivity
                try {
                    // get() blocks until the provider is ready; a failure here or while binding is
                    // caught below and ends the activity with an error.
                    val cameraProvider = cameraProviderFuture.get() as ProcessCameraProvider
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(activity.previewView.surfaceProvider)
                    // Keeping only the latest frame drops frames that arrive while the analyzer is
                    // still busy.
                    val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                    val scanner = BarcodeScanning.getClient()
                    activity.scanner = scanner
                    // The scanner is stored on the activity before the analyzer that uses it is
                    // attached. Each frame is released once its scan has completed.
                    imageAnalysis.setAnalyzer(activity.cameraExecutor) { imageProxy ->
                        val mediaImage = imageProxy.image
                        // A frame without an image is closed at once, since an unclosed frame
                        // keeps the analyzer from receiving the next one.
                        if (mediaImage == null) {
                            imageProxy.close()
                        } else {
                            scanner.process(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
                                .addOnSuccessListener { ScanResultCallback(activity, imageProxy, mediaImage).invoke(it) }
                                .addOnCompleteListener { imageProxy.close() }
                        }
                    }
                    // Clearing earlier bindings first lets the scanner bind its use cases without
                    // conflicting with ones already bound.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
                } catch (error: Exception) {
                    activity.finishWithError(error.message ?: "Camera is unavailable")
                }
            }
            18 -> {
                val activity = argument as BarcodeScannerActivity
                activity.selectionOverlay.reset()
                // Here the activity is the argument and the error text the target, the reverse of
                // case 19.
                activity.setResult(Activity.RESULT_CANCELED, Intent().putExtra("tomato_label.scan.error", target as String))
                activity.finish()
            }
            19 -> {
                val activity = target as BarcodeScannerActivity
                activity.selectionOverlay.reset()
                activity.setResult(Activity.RESULT_OK, argument as Intent)
                activity.finish()
            }
            20 -> {
                val message = (argument as Exception).message
                (target as BluetoothWriteJob).fail("spp_write_failed", message ?: "SPP write failed")
            }
            21 -> {
                val job = target as BluetoothWriteJob
                val plan = argument as ClassicPlan
                // Largest chunk actually produced, or the configured chunk size when there are none.
                val nativeChunkSize = plan.chunks.maxOfOrNull { it.size } ?: job.chunkSize
                // Example: chunks of 512, 512 and 100 bytes give nativeChunkCount 3 and
                // nativeChunkSize 512; no chunks give count 0 and the job's chunkSize.
                job.complete(
                    mapOf(
                        KeyValue("jobId", job.jobId),
                        KeyValue("chunkIndex", job.jobIndex),
                        KeyValue("sessionToken", job.session.token),
                        KeyValue("status", "success"),
                        KeyValue("writeType", "spp"),
                        KeyValue("delivery", "acceptedByOsTransport"),
                        KeyValue("bytesSent", job.data.size),
                        KeyValue("bytesAcceptedByApi", job.bytesAccepted),
                        KeyValue("nativeChunkCount", plan.chunks.size),
                        KeyValue("nativeChunkSize", nativeChunkSize),
                        KeyValue("interChunkDelayMs", plan.interChunkDelayMs),
                        KeyValue("postWriteGraceMs", 0),
                        KeyValue("partialWrite", false),
                        KeyValue("retrySafe", false),
                    )
                )
            }
            22 -> {
                val connection = target as ConnectOperation
                // The MTU passed on is the one already stored on the connection.
                connection.onConnected(argument as BluetoothGatt, connection.mtu)
            }
        }
    }
}
