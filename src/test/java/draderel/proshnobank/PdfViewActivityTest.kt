/*
 * Runs PdfViewActivity against a local JDK HttpServer that serves a small two-page PDF built in
 * memory. The tests cover a successful render, a failed download with its retry and browser
 * buttons, and a missing link. The server binds a free port, counts every request in requests, and
 * answers 404 for any path other than /book.pdf. open() keeps the activity controller in screen so
 * that stop() can destroy it before the server stops; the tests poll with waitFor until the screen
 * reaches the state they expect.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.rajat.pdfviewer.PdfRendererView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

// The host's android.graphics.pdf.PdfRenderer is the stand-in ShadowPdfRenderer: pages show blank,
// with the file's page count and sizes.
@RunWith(RobolectricTestRunner::class)
class PdfViewActivityTest {

    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private val requests = AtomicInteger()
    private var screen: ActivityController<PdfViewActivity>? = null

    /** A two-page PDF whose cross-reference table points at each object. */
    private fun tinyPdf(): ByteArray {
        // Objects 1 to 4 in list order: the catalog, a page tree with two kids, and two pages
        // whose MediaBoxes are 200 by 200 and 300 by 400.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        // Each object's offset is taken before it is appended; ASCII output keeps character and
        // byte offsets equal. For example, object 1 starts at 9, right after the 9-character
        // header line.
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        // Where the xref table begins; the trailer writes this value after startxref.
        val xref = out.length
        // Five entries: the free entry 0 plus one per object; each entry line is 20 bytes long, as
        // PDF cross-reference tables require.
        out.append("xref\n0 5\n0000000000 65535 f \n")
        // Offsets are zero-padded to ten digits, so 9 becomes 0000000009.
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    private val pdf = tinyPdf()

    /** Serves the PDF at /book.pdf; anything else is not found. */
    private fun serve(): String {
        // One handler serves every path, and the request is counted before the path is checked, so
        // 404 responses count too.
        server.createContext("/") { ex ->
            requests.incrementAndGet()
            val found = ex.requestURI.path == "/book.pdf"
            // A length of -1 sends no body for the 404, while the 200 declares the exact PDF size.
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) pdf.size.toLong() else -1)
            // Closing the body ends the exchange in both cases.
            ex.responseBody.use { if (found) it.write(pdf) }
        }
        server.start()
        // The base URL uses the port that was actually bound.
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun open(url: String?): PdfViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PdfViewActivity::class.java)
            .putExtra("PDF_URL", url).putExtra("PDF_TITLE", "BCS Math")
        // The controller is stored so that stop() can destroy the activity.
        return Robolectric.buildActivity(PdfViewActivity::class.java, intent).setup().visible().also { screen = it }.get()
    }

    /** The download runs on an IO thread and reports back through the main looper. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 100 checks 50 ms apart, about five seconds in all, idling each time so results
        // posted to the main looper run.
        repeat(100) { if (done()) return; idle(); Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun PdfViewActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @After
    fun stop() {
        screen?.destroy() // ends the download's coroutine with the screen
        server.stop(0)
    }

    @Test
    fun readerShowsThePagesOfThePdfAtItsLink() {
        val activity = open(serve() + "/book.pdf")
        assertEquals("BCS Math", activity.findViewById<TextView>(R.id.pdfViewTitleText).text.toString())
        waitFor { activity.shown(R.id.pdfRendererView) }
        idle()
        // Exactly one request: the file was fetched only once.
        assertEquals(1, requests.get())
        val reader = activity.findViewById<PdfRendererView>(R.id.pdfRendererView)
        assertEquals(2, reader.totalPageCount)
        assertEquals(2, reader.recyclerView.adapter!!.itemCount)
        // Pages show blank, as wide as the screen (320 px) and shaped as their MediaBoxes.
        waitFor { reader.getLoadedBitmaps().size == 2 }
        // Both pages are 320 px wide, and heights follow the MediaBox ratio: 200x200 gives 320,
        // and 300x400 gives 400*320/300 = 426.67, truncated to 426.
        assertEquals(listOf(320 to 320, 320 to 426), reader.getLoadedBitmaps().map { it.width to it.height })
        assertTrue(reader.getLoadedBitmaps().all { it.getPixel(0, 0) == Color.WHITE })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llLoadingState).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llErrorState).visibility)
    }

    @Test
    fun failedDownloadOffersRetryAndTheBrowser() {
        val url = serve() + "/gone.pdf"
        val activity = open(url)
        waitFor { activity.shown(R.id.llErrorState) }
        assertEquals(false, activity.shown(R.id.llLoadingState))

        // With activity checks on, starting an intent that nothing resolves fails, so the button
        // shows its cannot-open toast; with checks off, the start goes through and is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.btnDownloadExternal).performClick()
        assertEquals("ব্রাউজার খোলা যাচ্ছে না", latestToast())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        activity.findViewById<View>(R.id.btnDownloadExternal).performClick()
        val opened = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)

        // Retry must send a new request, and because /gone.pdf still returns 404 it ends in the
        // error state again.
        val before = requests.get()
        activity.findViewById<View>(R.id.btnRetry).performClick()
        // Right after the click, before the new request completes, loading is shown and the error
        // is hidden.
        assertTrue(activity.shown(R.id.llLoadingState))
        assertEquals(false, activity.shown(R.id.llErrorState))
        waitFor { requests.get() > before && activity.shown(R.id.llErrorState) }
    }

    @Test
    fun missingLinkClosesTheReader() {
        // A null PDF_URL closes the screen with a toast.
        val activity = open(null)
        assertEquals("পিডিএফ লিংক পাওয়া যায়নি", latestToast())
        assertTrue(activity.isFinishing)
    }
}
