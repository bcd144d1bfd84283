/*
 * Downloads and displays a PDF whose URL arrives as an intent extra, using PdfRendererView. The
 * screen switches among a loading panel, an error panel and the renderer. onCreate reads the
 * extras, binds the views and buttons, then calls loadPdf, which the retry button also calls.
 * Renderer status callbacks decide which of the three views is visible. A second button hands the
 * same URL to another app, and onDestroy closes the renderer.
 */
package draderel.proshnobank

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.rajat.pdfviewer.HeaderData
import com.rajat.pdfviewer.PdfRendererView

import androidx.lifecycle.lifecycleScope

class PdfViewActivity : AppCompatActivity() {

    private lateinit var pdfRendererView: PdfRendererView
    private lateinit var llLoadingState: LinearLayout
    private lateinit var llErrorState: LinearLayout

    private var pdfUrl: String = ""
    private var pdfTitle: String = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One colour value is passed to the edge-to-edge navigation bar style and then also
        // assigned directly to the window after setContentView.
        val barColor = Color.parseColor("#1E1E1E")

        // এজ-টু-এজ মোড অন করা
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(barColor)
        )

        setContentView(R.layout.activity_pdf_view)

        // উইন্ডোর নেভিগেশন বার কালার ফোর্স সেট করা
        window.navigationBarColor = barColor

        // A missing URL becomes an empty string, which makes loadPdf show a toast and finish the
        // activity; a missing title falls back to a default label.
        pdfUrl = intent.getStringExtra("PDF_URL") ?: ""
        pdfTitle = intent.getStringExtra("PDF_TITLE") ?: "পিডিএফ রিডার"

        // ইনসেট হ্যান্ডলিং
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pdfViewMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // নেভিগেশন বারের জন্য একদম নিচে স্পেস নেওয়া হয়েছে, যাতে বাটন ঢাকা না পড়ে
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // Insets are returned unconsumed, so child views can still react to them after this
            // root view takes them as padding.
            insets
        }

        findViewById<TextView>(R.id.pdfViewTitleText).text = pdfTitle
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        pdfRendererView = findViewById(R.id.pdfRendererView)
        llLoadingState = findViewById(R.id.llLoadingState)
        llErrorState = findViewById(R.id.llErrorState)

        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            loadPdf()
        }

        findViewById<Button>(R.id.btnDownloadExternal).setOnClickListener {
            openInExternalViewer()
        }

        // Must come after the lateinit views are assigned above; calling loadPdf earlier would
        // throw UninitializedPropertyAccessException.
        loadPdf()
    }

    /**
     * Guards against an empty URL, shows the loading panel, installs the status listener, then
     * starts the download. Assigning statusListener replaces any earlier listener, so repeated
     * retries do not stack callbacks.
     */
    private fun loadPdf() {
        if (pdfUrl.isEmpty()) {
            Toast.makeText(this, "পিডিএফ লিংক পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        llLoadingState.visibility = View.VISIBLE
        llErrorState.visibility = View.GONE
        pdfRendererView.visibility = View.GONE

        pdfRendererView.statusListener = object : PdfRendererView.StatusCallBack {
            override fun onPdfLoadStart() {
                llLoadingState.visibility = View.VISIBLE
                llErrorState.visibility = View.GONE
                pdfRendererView.visibility = View.GONE
            }

            override fun onPdfLoadProgress(progress: Int, downloadedBytes: Long, totalBytes: Long?) {
                // Integer division truncates to whole megabytes: 1,572,864 bytes gives 1. When
                // totalBytes is null or below 1 MB, totalMb is 0 and the loading text is left
                // unchanged.
                val downloadedMb = downloadedBytes / (1024 * 1024)
                val totalMb = (totalBytes ?: 0L) / (1024 * 1024)
                if (totalMb > 0) {
                    findViewById<TextView>(R.id.tvLoadingText).text = "ডাউনলোড হচ্ছে... ${downloadedMb} MB / ${totalMb} MB"
                }
            }

            // Only this callback makes the renderer visible; every other state keeps it GONE.
            override fun onPdfLoadSuccess(absolutePath: String) {
                llLoadingState.visibility = View.GONE
                llErrorState.visibility = View.GONE
                pdfRendererView.visibility = View.VISIBLE
            }

            override fun onError(error: Throwable) {
                llLoadingState.visibility = View.GONE
                llErrorState.visibility = View.VISIBLE
                pdfRendererView.visibility = View.GONE
            }
            
            override fun onPageChanged(currentPage: Int, totalPage: Int) {}
        }

        // The activity's lifecycleScope and lifecycle are passed along with the URL, tying the
        // load to this screen.
        val headers = HeaderData()
        pdfRendererView.initWithUrl(
            pdfUrl,
            headers,
            lifecycleScope,
            lifecycle
        )
    }

    private fun openInExternalViewer() {
        // The try block covers the case where startActivity throws, for example when no installed
        // app handles ACTION_VIEW for this URI; that case shows a toast instead of crashing.
        if (pdfUrl.isEmpty()) return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "ব্রাউজার খোলা যাচ্ছে না", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // The renderer is closed before super.onDestroy, while the view is still attached.
        pdfRendererView.closePdfRender()
        super.onDestroy()
    }
}
