// Stand-in for Android's PdfRenderer, whose native PDF code does not run under Robolectric: shadows
// (registered in src/test/resources/robolectric.properties) that hand the document to the served
// PDFBox for the page count, the page sizes in points and the pixels.
package host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream

object Pdf {
    @Implements(PdfRenderer::class)
    class RendererShadow {
        @RealObject
        private lateinit var real: PdfRenderer
        private lateinit var input: ParcelFileDescriptor
        lateinit var document: PDDocument

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            this.input = input
            // The renderer owns the descriptor, so the stream over it is not closed here.
            document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        }

        @Implementation
        fun getPageCount(): Int = document.numberOfPages

        /**
         * Any index opens a page here, even while another page is still open, whereas Android's
         * PdfRenderer throws for an index outside the page range or for an unclosed current page.
         */
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )

        @Implementation
        fun close() {
            document.close()
            input.close()
        }
    }

    @Implements(PdfRenderer.Page::class)
    class PageShadow {
        private lateinit var document: PDDocument
        private var index = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<RendererShadow>(renderer).document
            this.index = index
        }

        /** The page's size in points, as it shows: a page turned by 90 or 270 degrees swaps them. */
        private fun size(): Pair<Int, Int> {
            val page = document.getPage(index)
            val box = page.cropBox
            return if (page.rotation % 180 == 0) {
                box.width.toInt() to box.height.toInt()
            } else {
                box.height.toInt() to box.width.toInt()
            }
        }

        @Implementation
        fun getWidth(): Int = size().first

        @Implementation
        fun getHeight(): Int = size().second

        /**
         * Draws the page over what the bitmap holds, inside destClip (the whole bitmap if null); with
         * no transform the page fills the clip.
         */
        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // The bitmap's config is not checked here, whereas Android's render throws
            // IllegalArgumentException for a bitmap that is not ARGB_8888.
            val width = destination.width
            val height = destination.height
            val clip = destClip ?: Rect(0, 0, width, height)
            // PDFBox clears the page to the background first, so the page is drawn on a clear layer
            // that then goes over the bitmap.
            val page = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val graphics = page.createGraphics()
            graphics.background = java.awt.Color(0, 0, 0, 0)
            graphics.clip(Rectangle(clip.left, clip.top, clip.width(), clip.height()))
            if (transform == null) {
                graphics.translate(clip.left, clip.top)
                graphics.scale(clip.width() / getWidth().toDouble(), clip.height() / getHeight().toDouble())
            } else {
                val v = FloatArray(9).also(transform::getValues)
                graphics.transform(
                    AffineTransform(
                        v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                        v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                    ),
                )
            }
            val destinationKind = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                RenderDestination.PRINT
            } else {
                RenderDestination.VIEW
            }
            PDFRenderer(document).renderPageToGraphics(index, graphics, 1f, 1f, destinationKind)
            graphics.dispose()
            val pixels = IntArray(width * height)
            destination.getPixels(pixels, 0, width, 0, 0, width, height)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, width, height, pixels, 0, width)
            image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
            image.getRGB(0, 0, width, height, pixels, 0, width)
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
        }

        /**
         * Does nothing in this stub, where Android's page close releases the page so the renderer
         * can open another.
         */
        @Implementation
        fun close() {
        }
    }
}
