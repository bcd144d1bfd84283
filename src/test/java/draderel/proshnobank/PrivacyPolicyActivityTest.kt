/*
 * Checks PrivacyPolicyActivity's WebView screen under Robolectric's WebView shadow, which records
 * loaded URLs and back calls but renders nothing, so the tests invoke page callbacks by hand on
 * the activity's WebViewClient. The first test follows load, refresh, a main-frame error, retry
 * and back navigation. The second covers the default title and URL used when the extras are empty
 * or absent.
 */
package draderel.proshnobank

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyActivityTest {

    private fun open(intent: Intent) = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()

    /**
     * When the title is null the extra is left out entirely, so the activity sees it as absent
     * rather than empty.
     */
    private fun page(url: String, title: String?) =
        Intent().putExtra("URL_EXTRA", url).apply { if (title != null) putExtra("TITLE_EXTRA", title) }

    @Test
    fun loadsTheGivenPageReloadsAndWalksBack() {
        val a = open(page("https://policy.example/home", "Policy"))
        val view = a.findViewById<WebView>(R.id.webView)
        val web = shadowOf(view)
        val progress = a.findViewById<View>(R.id.progressBar)
        val error = a.findViewById<View>(R.id.llErrorState)
        assertEquals("Policy", a.findViewById<TextView>(R.id.tvHeaderTitle).text)
        assertEquals("https://policy.example/home", web.lastLoadedUrl)
        // Finishing the page hides the progress bar.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)

        // Refresh shows progress again before any callback arrives.
        a.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        // The error is reported for the main frame, so the error view shows and progress hides.
        web.webViewClient.onReceivedError(view, mainFrame, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(error.visibility, progress.visibility))
        // Retry reloads the same URL, hiding the error and showing progress.
        a.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(error.visibility, progress.visibility))
        assertEquals("https://policy.example/home", web.lastLoadedUrl)

        // Back steps back in the WebView while it can go back, and finishes the activity only when
        // it cannot.
        web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun missingUrlAndTitleGiveTheDefaults() {
        // An empty URL and no title make both the header and the loaded page fall back to
        // defaults.
        val a = open(page("", null))
        assertEquals("প্রাইভেসি পলিসি ও শর্তাবলী", a.findViewById<TextView>(R.id.tvHeaderTitle).text)
        assertEquals("https://docs.example/view/app-policy/home", shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        a.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * A fixed main-frame GET request for the error callback; it is initialised with the test
     * instance, before any test runs.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://policy.example/home")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
