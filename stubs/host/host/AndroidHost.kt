// The Android system's part, for the start and the tests: it answers the permission dialogs and the
// activities the app starts for a result (pickers, the camera app, the app's own scanner) as the
// system and those apps would.
package host

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import com.km.flutter_label_app.plugins.BarcodeScannerActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.max

object AndroidHost {
    /** The next activity the app started for a result, past the system's permission dialogs. */
    fun startedForResult(activity: Activity): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.requestCode >= 0 && it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.intent

    /** Answers the waiting permission dialog, if any, as the user would. */
    fun answerPermissions(activity: Activity, granted: Boolean): Boolean {
        val waiting = shadowOf(activity).peekNextStartedActivityForResult()
        if (waiting?.intent?.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return false
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        // Every requested permission gets the same answer here, whereas the system dialog lets the
        // user grant some and deny others.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            request,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
        )
        return true
    }

    /**
     * Answers [request] as a picker or the camera app does: a camera writes the first file into the
     * request's output; a picker gives the files (several as clip data).
     */
    fun answer(activity: Activity, request: Intent, ok: Boolean, files: List<Uri> = emptyList()) {
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        val data = when {
            !ok || files.isEmpty() -> null
            output != null -> {
                activity.contentResolver.openOutputStream(output)!!.use { out ->
                    activity.contentResolver.openInputStream(files[0])!!.use { it.copyTo(out) }
                }
                null
            }
            else -> Intent().setData(files[0]).apply {
                if (files.size > 1) {
                    clipData = ClipData.newRawUri(null, files[0]).apply { files.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
            }
        }
        shadowOf(activity).receiveResult(request, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    /**
     * Runs the app's scanner, started by [request], on a camera that sees [frame] until it finishes,
     * with [user] acting on it between frames, and hands its result back to [activity].
     */
    fun runScanner(activity: Activity, request: Intent, frame: File, user: (BarcodeScannerActivity) -> Unit = {}) {
        System.setProperty("camera.frame", frame.path)
        val controller = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request).setup()
        val scanner = controller.get()
        for (frames in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (scanner.isFinishing) break
            user(scanner)
            Thread.sleep(50)
        }
        System.clearProperty("camera.frame")
        shadowOf(activity).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        controller.pause().stop().destroy()
    }

    /** Taps the box of the code [text] where the scanner's overlay draws it; false while it offers none. */
    fun tap(scanner: BarcodeScannerActivity, text: String): Boolean {
        val overlay = scanner.selectionOverlay
        val chosen = overlay.results.firstOrNull { it.rawValue == text } ?: return false
        overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
        val box = chosen.boundingBox!!
        val scale = max(overlay.width / overlay.imageWidth.toFloat(), overlay.height / overlay.imageHeight.toFloat())
        val x = box.exactCenterX() * scale + (overlay.width - overlay.imageWidth * scale) / 2
        val y = box.exactCenterY() * scale + (overlay.height - overlay.imageHeight * scale) / 2
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        return true
    }
}
