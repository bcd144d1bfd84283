/*
 * Shows an animated launch screen, then opens either the main screen or the login screen and
 * closes itself. The saved theme is applied before anything is drawn. Four views fade and slide in
 * with staggered start offsets. A delayed callback on a main-thread handler does the navigation,
 * and onDestroy clears that handler.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.auth.FirebaseAuth

class SplashActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private val splashGreen = Color.parseColor("#4FAF5A")
    private val navigateHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Settings saves the theme; the launcher applies it at each start.
        AppCompatDelegate.setDefaultNightMode(
            getSharedPreferences("app_settings_prefs", MODE_PRIVATE).getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO)
        )
        // The night mode is set ahead of super.onCreate so this activity's first inflation already
        // uses the saved mode.
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()

        // Edge-to-Edge Setup
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(splashGreen),
            navigationBarStyle = SystemBarStyle.dark(splashGreen),
        )
        setContentView(R.layout.activity_splash)

        window.statusBarColor = splashGreen
        window.navigationBarColor = splashGreen

        // Edge-to-edge lets the root draw behind the status and navigation bars, so it is padded
        // by their insets to keep the logo and text clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val imgLogoContainer = findViewById<View>(R.id.imgLogoContainer)
        val txtAppName = findViewById<View>(R.id.txtAppName)
        val txtSlogan = findViewById<View>(R.id.txtSlogan)
        val txtLearnPractice = findViewById<View>(R.id.txtLearnPractice)

        // লোগো অ্যানিমেশন
        val logoAnimSet = AnimationSet(true).apply {
            // The set shares this interpolator with its children, so the scale from 0.2 runs
            // slightly past full size before settling at 1.
            interpolator = OvershootInterpolator(1.4f)
            duration = 1200
            // Pivots at 0.5 relative to the view's own size, so the logo grows out of its centre.
            addAnimation(ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
            addAnimation(AlphaAnimation(0f, 1f))
        }
        imgLogoContainer.startAnimation(logoAnimSet)

        // টেক্সট অ্যানিমেশন
        val titleAnimSet = AnimationSet(true).apply {
            duration = 1000
            // The text starts 400 ms after the logo, so it shows from 400 to 1400 ms while the
            // logo runs from 0 to 1200 ms.
            startOffset = 400
            addAnimation(TranslateAnimation(0f, 0f, 50f, 0f))
            addAnimation(AlphaAnimation(0f, 1f))
        }
        txtAppName.startAnimation(titleAnimSet)

        // স্লোগান অ্যানিমেশন
        val sloganAnimSet = AnimationSet(true).apply {
            duration = 1000
            startOffset = 600
            addAnimation(TranslateAnimation(0f, 0f, 30f, 0f))
            addAnimation(AlphaAnimation(0f, 1f))
        }
        txtSlogan.startAnimation(sloganAnimSet)

        val learnAnimSet = AnimationSet(true).apply {
            duration = 900
            // The last text runs from 800 to 1700 ms, so every animation has ended before
            // navigation at 2200 ms.
            startOffset = 800
            addAnimation(TranslateAnimation(0f, 0f, 20f, 0f))
            addAnimation(AlphaAnimation(0f, 1f))
        }
        // The safe call skips this animation when the layout has no view with this id.
        txtLearnPractice?.startAnimation(learnAnimSet)

        // ২.২ সেকেন্ড পর লগইন অবস্থা দেখে পেজ চেঞ্জ
        navigateHandler.postDelayed({
            checkAuthAndNavigate()
        }, 2200)
    }

    override fun onDestroy() {
        // A splash left or recreated before the delay ends does not open the next screen.
        navigateHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun checkAuthAndNavigate() {
        // The signed-in user is read when the delay fires, not in onCreate.
        if (auth.currentUser != null) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish()
    }
}
