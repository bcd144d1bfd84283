/*
 * Tests SettingsActivity: the cache-size label and clearing, a theme choice that is saved and
 * reapplied when SplashActivity starts, and the options that start other screens, share the app,
 * toggle notifications and go back. Night mode is process-wide state in AppCompatDelegate, so
 * resetNightMode runs before and after each test, and again in the middle of one test to act like
 * a fresh start. Results are read from labels, toasts, started intents and the luminance of the
 * content view's background.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    // The night mode is process-wide and AppCompat recreates every activity it still holds when
    // it changes; those of earlier tests are never destroyed, so they are forgotten first.
    @Before
    @After
    fun resetNightMode() {
        // The field is private and static, so it is made accessible and read with get(null).
        val held = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        (held.get(null) as MutableCollection<*>).clear()
        // Unspecified is the default mode, so each test starts from light mode unless a saved
        // choice applies.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
    }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun text(a: SettingsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun cacheSizeIsShownAndCleared() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // 2048 bytes in filesDir plus 1024 bytes in cacheDir make 3072 bytes, shown as 3.00 KB at
        // 1024 bytes per KB; both places are counted.
        val json = File(app.filesDir, "search_questions_cache.json").apply { writeBytes(ByteArray(2048)) }
        val cached = File(app.cacheDir, "img/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }
        val settings = open()
        assertEquals("ক্যাশ মেমোরি: 3.00 KB", text(settings, R.id.tvCacheSize))

        settings.findViewById<View>(R.id.optionClearCache).performClick()
        // After clearing, the label shows 0 KB without decimals, and both files are deleted.
        assertEquals("ক্যাশ মেমোরি: 0 KB", text(settings, R.id.tvCacheSize))
        assertEquals("🧹 অফলাইন মেমোরি ক্যাশ সাফ করা হয়েছে!", latestToast())
        assertFalse(json.exists() || cached.exists())
    }

    /** Luminance of the screen's own background colour: 0 is black, 1 is white. */
    private fun backgroundLuminance(a: SettingsActivity) =
        Color.luminance((a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background as ColorDrawable).color)

    @Test
    fun chosenThemeIsSavedAndTheNextStartShowsItDark() {
        val settings = open()
        assertEquals("বর্তমান: লাইট মোড ☀️", text(settings, R.id.tvCurrentThemeMode))
        // A luminance above 0.8 means a light background.
        assertTrue(backgroundLuminance(settings) > 0.8f)
        settings.findViewById<View>(R.id.optionThemeMode).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks item 1 of the theme list, which the label checked next shows to be dark mode.
        dialog.listView.performItemClick(null, 1, 1)
        idle()

        assertEquals("বর্তমান: ডার্ক মোড 🌙", text(settings, R.id.tvCurrentThemeMode))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Started again: the launcher applies the saved mode, and screens are dark.
        resetNightMode()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val again = open()
        assertEquals("বর্তমান: ডার্ক মোড 🌙", text(again, R.id.tvCurrentThemeMode))
        // Background luminance below 0.05 and label text above 0.3: a dark screen with light text.
        assertTrue(backgroundLuminance(again) < 0.05f)
        assertTrue(Color.luminance(again.findViewById<TextView>(R.id.tvCurrentThemeMode).currentTextColor) > 0.3f)
    }

    @Test
    fun optionsOpenTheirScreensAndShare() {
        val settings = open()
        // Each click must start an activity, and nextStarted is read right after it, so the
        // intents line up with the ids in order.
        fun click(id: Int): Intent { settings.findViewById<View>(id).performClick(); return nextStarted(settings)!! }
        assertEquals(listOf(ProfileActivity::class.java, ForgotPasswordActivity::class.java, AboutActivity::class.java).map { it.name },
            listOf(R.id.optionProfile, R.id.optionChangePassword, R.id.optionAboutUs).map { click(it).component!!.className })
        // Sharing goes through a chooser, so the actual send intent is read from EXTRA_INTENT.
        val share = click(R.id.optionShareApp).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        // The shared text ends with the app's store page for its package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=draderel.proshnobank"))

        settings.findViewById<View>(R.id.switchNotifications).performClick()
        assertEquals("নোটিফিকেশন বন্ধ করা হয়েছে", latestToast())
        // Back finishes the settings screen.
        settings.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(settings.isFinishing)
    }
}
