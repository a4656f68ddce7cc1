/*
 * Builds a RelativeLayout from a SplashBottomModule: full width, a height in dp scaled by display
 * density, and a background parsed from a color string. It then adds at most one ImageView, loaded
 * from the app's assets, and one TextView, each positioned by left and top margins converted from
 * dp. An unparsable color falls back to a fixed color, but a missing image asset throws
 * IOException to the caller.
 */
package app.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.IOException
import java.io.InputStream
import calretra.model.SplashBottomModule

object SplashBottomViewFactory {
    @JvmStatic
    @Throws(IOException::class)
    fun createSplashBottomLayout(context: Context, splashBottomModule: SplashBottomModule): RelativeLayout? {
        val backgroundColor = splashBottomModule.backgroundColor
        // Only a module with initialized set is built; any other gives null, which callers must
        // handle.
        if (!splashBottomModule.initialized) {
            println("SplashBottomViewFactory: SplashBottomModule is null or not initialized.")
            return null
        }
        val displayMetrics = context.resources.displayMetrics
        val layout = RelativeLayout(context)
        val density = displayMetrics.density.toDouble()
        // A height of 60 at density 2.5 gives 150 px, and toInt truncates, so 60.1 gives 150.25,
        // which becomes 150.
        val height = (splashBottomModule.height * density).toInt()
        layout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        try {
            // Color.parseColor throws IllegalArgumentException for strings it cannot read;
            // catching it here gives a transparent background instead of a crash.
            layout.setBackgroundColor(Color.parseColor(backgroundColor))
        } catch (error: IllegalArgumentException) {
            println("SplashBottomViewFactory: Invalid background color string: $backgroundColor. Using transparent.")
            layout.setBackgroundColor(Color.TRANSPARENT)
        }

        val imageChild = splashBottomModule.imgChildren
        if (imageChild != null) {
            val imageView = ImageView(context)
            // Images are bundled as Flutter assets.
            val stream: InputStream = context.assets.open("flutter_assets/" + imageChild.imagePath)
            val bitmap: Bitmap = stream.use { BitmapFactory.decodeStream(it) }
            imageView.setBackgroundColor(Color.LTGRAY)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.setImageBitmap(bitmap)
            // A null width or height falls back to WRAP_CONTENT, whose negative constant passes
            // through toInt unchanged. A width of 100 at density 3 gives 300 px.
            val width = (imageChild.width?.let { it * displayMetrics.density } ?: RelativeLayout.LayoutParams.WRAP_CONTENT).toInt()
            val imageHeight = (imageChild.height?.let { it * displayMetrics.density } ?: RelativeLayout.LayoutParams.WRAP_CONTENT).toInt()
            val params = RelativeLayout.LayoutParams(width, imageHeight)
            // A missing x or y gives a margin of 0, which puts the view at the layout's top-left
            // corner.
            params.leftMargin = (imageChild.x?.let { it * displayMetrics.density } ?: 0.0).toInt()
            params.topMargin = (imageChild.y?.let { it * displayMetrics.density } ?: 0.0).toInt()
            layout.addView(imageView, params)
        }

        val textChild = splashBottomModule.textChildren
        if (textChild != null) {
            val textView = TextView(context)
            // A null text shows as empty. A null color leaves the TextView's default color, while
            // an unparsable one falls back to black.
            textView.text = textChild.text ?: ""
            val color = textChild.color
            if (color != null) {
                try {
                    textView.setTextColor(Color.parseColor(color))
                } catch (error: IllegalArgumentException) {
                    println("SplashBottomViewFactory: Invalid text color string: $color")
                    textView.setTextColor(Color.BLACK)
                }
            }
            val fontSize = textChild.fontSize
            if (fontSize != null) {
                // The size is set in sp, so it follows the user's font scale as well as the
                // display density.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
            }
            // The text view always wraps its content; only its position comes from the module.
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.leftMargin = (textChild.x?.let { it * displayMetrics.density } ?: 0.0).toInt()
            params.topMargin = (textChild.y?.let { it * displayMetrics.density } ?: 0.0).toInt()
            layout.addView(textView, params)
        }
        return layout
    }
}
