/*
 * Shows the about screen drawn edge to edge with a dark navigation bar. Each time window insets
 * arrive, a spacer is resized to the status bar height so the content starts below it. Tapping the
 * back row closes the screen.
 */
package draderel.proshnobank

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_about)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Status Bar এবং Navigation Bar এর সাথে কন্টেন্ট যেন ওভারল্যাপ না করে তার জন্য
        val rootView = findViewById<View>(android.R.id.content)
        // The listener below replaces this spacer's layout params with LinearLayout.LayoutParams,
        // so its parent must be a LinearLayout.
        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)

        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // নোটিফিকেশন বারের উচ্চতা অনুযায়ী স্পেসার সেট করা
            statusBarSpacer.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                statusBarHeight
            )
            // The insets are returned unconsumed, so child views still receive them after the
            // spacer has been sized.
            insets
        }

        val btnBack = findViewById<LinearLayout>(R.id.btnBack)
        btnBack.setOnClickListener {
            finish()
        }
    }
}
