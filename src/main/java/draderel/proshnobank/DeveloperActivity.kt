/*
 * Shows developer contact options and hands each tap to an outside app through an implicit intent.
 * The layout draws edge to edge under transparent bars, and only the header is padded down by the
 * status bar inset. Each action catches a failed startActivity, which happens when no app can
 * handle the intent, and falls back to a toast.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class DeveloperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)

        // 1. Edge-to-Edge & Status Bar Custom Design
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Light icons on the dark status and navigation bars
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // 2. Header Padding Adjust
        val headerBar = findViewById<View>(R.id.headerBar)
        // The null check and the safe calls below let the layout leave out any of these views; a
        // missing view simply gets no listener.
        if (headerBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(headerBar) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val density = resources.displayMetrics.density
                // Top padding is the status bar inset plus 12dp converted to pixels: with density
                // 2.0 and a 48px inset it is 48 + 24 = 72px. The view's existing top padding is
                // replaced, not added to.
                view.setPadding(view.paddingLeft, systemBars.top + (12 * density).toInt(), view.paddingRight, view.paddingBottom)
                insets
            }
        }

        // 3. Back Button Click Listener
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            // Closes this screen directly instead of going through the back dispatcher.
            finish()
        }

        // 4. Direct Action Buttons Bindings
        // Email Button
        findViewById<View>(R.id.btnEmail)?.setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto URI matches only email apps; if none is installed,
                // startActivity throws and the catch shows the address in a toast.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:developer@mail.example")
                    putExtra(Intent.EXTRA_SUBJECT, "ProshnoBank Developer Support")
                }
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "developer@mail.example", Toast.LENGTH_LONG).show()
            }
        }

        // Phone Call Button
        findViewById<View>(R.id.btnPhone)?.setOnClickListener {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:01700000000")
                }
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "01700000000", Toast.LENGTH_LONG).show()
            }
        }

        // Facebook Button
        findViewById<View>(R.id.btnSupport)?.setOnClickListener {
            val fbUrl = "https://www.facebook.com/example.developer"
            openUrl(fbUrl)
        }

        // WhatsApp Button
        findViewById<View>(R.id.btnWhatsApp)?.setOnClickListener {
            val waUrl = "https://wa.me/8801700000000"
            openUrl(waUrl)
        }
    }

    /**
     * Opens the link in any browser or app that claims it; if none does, the exception is caught
     * and a short toast is shown instead of a crash.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "ব্রাউজার খোলা সম্ভব হচ্ছে না", Toast.LENGTH_SHORT).show()
        }
    }
}
