// Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer and PdfRenderer.Page),
// which cannot run on this host: it needs libcore's FileDescriptor internals and the native pdfium
// library. Registered for every run in robolectric.properties. It reads the page count and each
// page's MediaBox (or one inherited from the /Pages node) from the file's bytes and renders every
// page as a plain white bitmap. Only the members the Pdf-Viewer library calls are here.
package draderel.proshnobank

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.InaccessibleObjectException

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    /** Width and height in points of each page, in file order. */
    lateinit var sizes: List<Pair<Int, Int>>

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // The stream is left open: closing it would close the descriptor, which close() does.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        // As pdfium, a file with no PDF header in its first 1024 bytes is refused.
        if (!text.take(1024).contains("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val objects = Regex("""\d+\s+\d+\s+obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).map { it.groupValues[1] }.toList()
        fun mediaBox(body: String) = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
            .find(body)?.destructured?.let { (x0, y0, x1, y1) ->
                (x1.toDouble() - x0.toDouble()).toInt() to (y1.toDouble() - y0.toDouble()).toInt()
            }
        val inherited = objects.firstOrNull { Regex("""/Type\s*/Pages\b""").containsMatchIn(it) }?.let(::mediaBox)
        // A page with no MediaBox of its own or inherited is letter size, as in pdfium.
        sizes = objects.filter { Regex("""/Type\s*/Page\b""").containsMatchIn(it) }
            .map { mediaBox(it) ?: inherited ?: (612 to 792) }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    // ParcelFileDescriptor.close() closes the file, then fails on this JVM reaching into
    // java.io.FileDescriptor's internals; that last step is dropped.
    @Implementation
    fun close() = try { input.close() } catch (e: InaccessibleObjectException) {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
    }

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) =
        destination.eraseColor(Color.WHITE)

    @Implementation
    fun close() {}
}
