/*
 * Draws a numbered rounded box over each barcode in results, mapped from image coordinates with a
 * center-crop, and passes a tapped barcode to onTapListener. Callers set results, imageWidth and
 * imageHeight, make the view visible and invalidate it. onDraw rebuilds touchTargets on every
 * pass, so taps only hit what the last draw placed. reset clears the results and targets and hides
 * the view.
 */
package app.bluetooth.printer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode
import com.km.flutter_label_app.plugins.BarcodeScannerActivity
import kotlin.math.max

class BarcodeOverlayView(
    activity: BarcodeScannerActivity,
    private val onTapListener: (Barcode) -> Unit,
) : View(activity) {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 136, 229)
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 32f
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Filled by onDraw in result order and read by onTouchEvent, so it is valid only after a draw.
     */
    private val touchTargets = ArrayList<TouchTarget>()
    /**
     * Shared by drawing and hit-testing, which must compute the same label center.
     */
    private val labelRadius = 28f

    var results: List<Barcode> = emptyList()
    var imageWidth = 0
    var imageHeight = 0

    /**
     * Starts hidden and stays clickable, so that once shown it takes touches for itself.
     */
    init {
        visibility = GONE
        isClickable = true
    }

    fun reset() {
        results = emptyList()
        touchTargets.clear()
        visibility = GONE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        touchTargets.clear()
        if (imageWidth <= 0 || imageHeight <= 0) {
            return
        }

        // Center-crop mapping from image coordinates to view coordinates.
        val scale = max(width / imageWidth.toFloat(), height / imageHeight.toFloat())
        val offsetX = (width - imageWidth * scale) / 2f
        val offsetY = (height - imageHeight * scale) / 2f
        // Numbers come from the position in results. An entry with neither a bounding box nor
        // corner points is skipped but still uses up its number.
        results.forEachIndexed { index, barcode ->
            val bounds = barcode.boundingBox?.let {
                RectF(it)
            } ?: barcode.cornerPoints?.let { corners ->
                RectF(
                    corners.minOf { it.x }.toFloat(),
                    corners.minOf { it.y }.toFloat(),
                    corners.maxOf { it.x }.toFloat(),
                    corners.maxOf { it.y }.toFloat(),
                )
            } ?: return@forEachIndexed
            val rect = RectF(
                bounds.left * scale + offsetX,
                bounds.top * scale + offsetY,
                bounds.right * scale + offsetX,
                bounds.bottom * scale + offsetY,
            )
            touchTargets.add(TouchTarget(rect, barcode))
            canvas.drawRoundRect(rect, 12f, 12f, strokePaint)

            val centerX = rect.centerX()
            // The label sits above the box but never higher than labelRadius + 8; for a box top of
            // 30, 30 - 48 = -18 is clamped to 36.
            val centerY = max(
                rect.top - labelRadius - 20f,
                labelRadius + 8f,
            )
            canvas.drawCircle(centerX, centerY, labelRadius, fillPaint)
            // Shifting the baseline by half of ascent plus descent centers the digits vertically
            // on centerY.
            canvas.drawText(
                (index + 1).toString(),
                centerX,
                centerY - (labelPaint.ascent() + labelPaint.descent()) / 2f,
                labelPaint,
            )
            // A small downward triangle under the circle points at the box.
            val tail = Path().apply {
                moveTo(centerX, centerY + labelRadius + 18f)
                lineTo(centerX - 16f, centerY + labelRadius - 2f)
                lineTo(centerX + 16f, centerY + labelRadius - 2f)
                close()
            }
            canvas.drawPath(tail, fillPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The label hit area is the drawn circle's square, extended 20px down to cover the tail,
        // and uses the same center formula as onDraw.
        if (event.action == MotionEvent.ACTION_UP) {
            // Topmost target first; the numbered label above each box is tappable too.
            touchTargets.asReversed().firstOrNull { target ->
                target.rect.contains(event.x, event.y) ||
                    RectF(
                        target.rect.centerX() - labelRadius,
                        max(target.rect.top - labelRadius - 20f, labelRadius + 8f) - labelRadius,
                        target.rect.centerX() + labelRadius,
                        max(target.rect.top - labelRadius - 20f, labelRadius + 8f) + labelRadius + 20f,
                    ).contains(event.x, event.y)
            }?.let { target ->
                onTapListener.invoke(target.barcode)
            }
        }
        // Returning true for every event keeps the gesture coming to this view, so ACTION_UP
        // arrives; touches that hit no target are consumed as well.
        return true
    }
}
