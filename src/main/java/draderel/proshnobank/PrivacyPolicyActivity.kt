/*
 * Shows a web page in a WebView, with a header title, a progress bar, refresh and retry buttons
 * and an error panel. The default policy URL is used unless the URL_EXTRA extra is supplied.
 * onCreate sizes the status-bar spacer and padding from the system insets, reads the extras and
 * binds the views. It then configures the WebView with setupWebView and starts the first
 * loadWebPage. The WebViewClient callbacks switch the progress bar and error panel. The back
 * button steps back through WebView history before finishing the activity.
 */
package draderel.proshnobank

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var llErrorState: LinearLayout
    private lateinit var tvHeaderTitle: TextView

    /**
     * This is only the default; onCreate replaces it when URL_EXTRA holds a non-empty value.
     */
    private var targetUrl: String = "https://docs.example/view/app-policy/home"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ১. আন্ড্রয়েড সিস্টেম নেভিগেশন বার (৩টি বাটনের এরিয়া) কালার ফোর্স সেট করা
        val barColor = Color.parseColor("#1E1E1E")

        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(barColor)
        )
        setContentView(R.layout.activity_privacy_policy)

        // উইন্ডোর নেভিগেশন বার কালার ফোর্স সেট করা
        window.navigationBarColor = barColor

        // ২. স্ট্যাটাস বার এবং নেভিগেশন বার উভয়ের স্পেস হ্যান্ডলিং
        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)

        // ViewCompat ব্যবহার করে ইনসেট কন্ট্রোল করা
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainPrivacyPolicy)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // স্ট্যাটাস বার স্পেস
            val statusParams = statusBarSpacer.layoutParams
            // The top inset goes to the spacer's height rather than to padding, because the
            // padding below sets top to 0. The spacer fills the status bar area, while padding
            // handles the sides and the navigation bar.
            statusParams.height = systemBars.top
            // Changing the height in layoutParams does not re-measure by itself; without
            // requestLayout the spacer could keep its old height.
            statusBarSpacer.requestLayout()

            // নেভিগেশন বার স্পেস (padding bottom)
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)

            insets
        }

        // ৩. ইন্টেন্ট থেকে ডাইনামিক URL ও Title রিসিভ করা
        val urlExtra = intent.getStringExtra("URL_EXTRA")
        // An empty string counts as absent, so the default URL is kept rather than loading a blank
        // address.
        if (urlExtra != null && urlExtra.isNotEmpty()) {
            targetUrl = urlExtra
        }
        val customTitle = intent.getStringExtra("TITLE_EXTRA") ?: "প্রাইভেসি পলিসি ও শর্তাবলী"

        // ৪. UI ভিউ ইনিশিয়ালাইজেশন
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle)
        tvHeaderTitle.text = customTitle

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        llErrorState = findViewById(R.id.llErrorState)

        // ৫. হেডার ব্যাক ও রিফ্রেশ বাটন কানেক্ট করা
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // Refresh and retry both reload targetUrl, not the page currently shown, so after
        // following links they return to the starting page.
        findViewById<ImageView>(R.id.btnRefresh).setOnClickListener { loadWebPage() }

        // ৬. বোতাম ক্লিক করে পুনরায় ট্রাই করার ভিউ
        findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
            loadWebPage()
        }

        // ৭. ওয়েব ভিউ সেটিংস কনফিগার করা
        setupWebView()

        // ৮. ওয়েবপেজ লোড করা শুরু করা
        loadWebPage()

        // ৯. মোবাইলের হার্ডওয়্যার ব্যাক বাটন ইভেন্ট হ্যান্ডলিং
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first walks the WebView's own history and only closes the screen when there is
            // no earlier page.
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Must run before the first loadWebPage in onCreate, so the WebViewClient is installed and its
     * callbacks see the initial load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Overview mode together with a wide viewport scales wide pages to fit the screen.
        // Built-in zoom with displayZoomControls off allows pinch zoom without on-screen buttons.
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // ওয়েবভিউ ক্লায়েন্ট সেট করা
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new navigation hides any earlier error panel and shows progress again.
                progressBar.visibility = View.VISIBLE
                llErrorState.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures show the error panel; failed images, scripts or other
                // sub-resources leave the page visible.
                if (request?.isForMainFrame == true) {
                    progressBar.visibility = View.GONE
                    llErrorState.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Sets the loading state itself before loadUrl, so the UI is correct even before onPageStarted
     * fires; onPageStarted then repeats the same state.
     */
    private fun loadWebPage() {
        llErrorState.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        webView.loadUrl(targetUrl)
    }
}
