package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.auth.FirebaseAuth
import java.io.File

class SettingsActivity : AppCompatActivity() {

    private lateinit var tvCacheSize: TextView
    private lateinit var tvCurrentThemeMode: TextView
    private lateinit var switchNotifications: SwitchMaterial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-Edge ডিসপ্লে, নেভিগেশন বার ডার্ক স্টাইলে
        val darkColor = Color.parseColor("#1E1E1E")
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(darkColor))

        // The navigation bar colour is set again after this line, so the dark bar stays even if
        // the applied style would change it.
        setContentView(R.layout.activity_settings)

        // লাইট বা ডার্ক যেটাই চালাক, নিচের নেভিগেশন বারের ব্যাকগ্রাউন্ড সবসময় কালো থাকবে
        window.navigationBarColor = darkColor

        // স্ট্যাটাস বার গ্যাপ অ্যাডজাস্টমেন্ট ও ইনসেট লিসেনার
        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)
        // Edge-to-edge lets content draw under the status bar, so the spacer is resized to the
        // status bar's top inset. The insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { _, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            statusBarSpacer.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                statusBarHeight
            )
            insets
        }

        // ব্যাক বাটন হ্যান্ডলিং
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            finish()
        }

        // সাবটাইটেল ডায়নামিক টেক্সটগুলো ইনিশিয়ালাইজ করা
        tvCacheSize = findViewById(R.id.tvCacheSize)
        tvCurrentThemeMode = findViewById(R.id.tvCurrentThemeMode)
        switchNotifications = findViewById(R.id.switchNotifications)

        // অ্যাপ ক্যাশে স্টোরেজ সাইজের ডায়নামিক হিসাব করা
        updateCacheSizeDisplay()

        // বর্তমান থিম মোড দেখানো
        updateThemeModeDisplay()

        // ১. প্রোফাইল সেটিংস ওপেন অ্যাকশন
        findViewById<View>(R.id.optionProfile)?.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        // ২. পাসওয়ার্ড রিসেট / পরিবর্তন করার অ্যাকশন
        findViewById<View>(R.id.optionChangePassword)?.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        // ৩. ডার্ক মোড বা থিম চেঞ্জার ডায়ালগ
        findViewById<View>(R.id.optionThemeMode)?.setOnClickListener {
            showThemeSelectionDialog()
        }

        // ৪. অ্যাপ ক্যাশে ডায়নামিক মুছে ফেলার কার্যক্রম
        findViewById<View>(R.id.optionClearCache)?.setOnClickListener {
            clearAppCache()
        }

        // ৫. নোটিফিকেশন সুইচের কার্যক্রম
        switchNotifications.setOnCheckedChangeListener { _, isChecked ->
            val status = if (isChecked) "চালু" else "বন্ধ"
            Toast.makeText(this, "নোটিফিকেশন $status করা হয়েছে", Toast.LENGTH_SHORT).show()
        }

        // ৬. অ্যাবাউট অ্যাপ ওপেন অ্যাকশন
        findViewById<View>(R.id.optionAboutUs)?.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // ৭. অ্যাপ শেয়ার করার অ্যাকশন
        findViewById<View>(R.id.optionShareApp)?.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "প্রশ্নব্যাংক - সকল পরীক্ষার প্রশ্ন এক জায়গায়")
            // The link is built from packageName, so it always points to the installed app's own
            // store page.
            val shareBody = "বিসিএস, ব্যাংক ও সকল পরীক্ষার জন্য প্রশ্নব্যাংক অ্যাপ ডাউনলোড করুন: https://play.google.com/store/apps/details?id=$packageName"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(shareIntent, "শেয়ার করুন"))
        }

        // ৮. লগআউট অ্যাকশন
        findViewById<View>(R.id.btnLogout)?.setOnClickListener {
            showLogoutConfirmationDialog()
        }
    }

    // বর্তমানে কোন থিম মোড সিলেক্ট করা আছে তা দেখাবে
    private fun updateThemeModeDisplay() {
        val prefs = getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        // Nothing saved yet means light mode. The prefs name, the key and this default must match
        // showThemeSelectionDialog. Any other stored value, including follow-system, shows the
        // system label.
        val currentMode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO)

        tvCurrentThemeMode.text = when (currentMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> "বর্তমান: লাইট মোড ☀️"
            AppCompatDelegate.MODE_NIGHT_YES -> "বর্তমান: ডার্ক মোড 🌙"
            else -> "বর্তমান: সিস্টেম ডিফল্ট 📱"
        }
    }

    // থিম চেঞ্জার সিলেকশন পপ-আপ ডায়ালগ
    private fun showThemeSelectionDialog() {
        val prefs = getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        val currentMode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_NO)

        val options = arrayOf("☀️ লাইট মোড (Light Mode)", "🌙 ডার্ক মোড (Dark Mode)", "📱 সিস্টেম থিম (System Default)")

        // বর্তমানে কোনটা সিলেক্ট করা আছে তা চেক করবে
        val checkedItem = when (currentMode) {
            // Indexes follow the order of options, and the listener below maps them back the same
            // way. The options array, this mapping and the listener must change together.
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            else -> 2
        }

        AlertDialog.Builder(this)
            .setTitle("অ্যাপ থিম নির্বাচন করুন")
            .setSingleChoiceItems(options, checkedItem) { dialog, which ->
                val targetMode = when (which) {
                    // The selection is saved before the mode is applied, so the stored value is
                    // already in place if AppCompat recreates this activity.
                    0 -> AppCompatDelegate.MODE_NIGHT_NO      // লাইট মোড
                    1 -> AppCompatDelegate.MODE_NIGHT_YES     // ডার্ক মোড
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM // সিস্টেম ডিফল্ট
                }

                // SharedPreferences এ থিম সেভ করা
                prefs.edit().putInt("theme_mode", targetMode).apply()

                // থিম অ্যাপ্লাই করা
                AppCompatDelegate.setDefaultNightMode(targetMode)
                // apply() writes to disk later, but it updates the in-memory prefs at once, so
                // this re-read already sees targetMode.
                updateThemeModeDisplay()
                dialog.dismiss()
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    // অ্যাপ ক্যাশে মেমোরি সাইজ ডায়নামিক হিসাব করা
    private fun updateCacheSizeDisplay() {
        // The total is the JSON cache file plus everything under cacheDir. Any exception while
        // counting shows 0 KB instead of an error.
        try {
            var totalSize = 0L

            // ১. আমাদের অফলাইন ক্যাশ ফাইলের সাইজ চেক করা
            val cacheFile = File(filesDir, "search_questions_cache.json")
            if (cacheFile.exists()) {
                totalSize += cacheFile.length()
            }

            // ২. সিস্টেম ক্যাশ ডিরেক্টরির সাইজ চেক করা
            totalSize += getFolderSize(cacheDir)

            // ৩. সাইজকে নিখুঁতভাবে KB / MB তে কনভার্ট করে স্ক্রিনে দেখানো
            val formattedSize = if (totalSize >= 1024 * 1024) {
                // 1,572,864 bytes gives "1.50 MB", 1,536 bytes gives "1.50 KB" and 1,023 bytes
                // gives "1023 Bytes".
                String.format("%.2f MB", totalSize.toDouble() / (1024 * 1024))
            } else if (totalSize >= 1024) {
                String.format("%.2f KB", totalSize.toDouble() / 1024)
            } else {
                "$totalSize Bytes"
            }

            tvCacheSize.text = "ক্যাশ মেমোরি: $formattedSize"
        } catch (e: Exception) {
            tvCacheSize.text = "ক্যাশ মেমোরি: 0 KB"
        }
    }

    // যেকোনো ফাইল বা ডিরেক্টরির মোট সাইজ বের করার হেল্পার ফাংশন
    private fun getFolderSize(file: File): Long {
        var size: Long = 0
        // This recurses into subdirectories. listFiles() returns null on an I/O error, and that
        // folder then counts as 0. A path that does not exist is not a directory, and its length()
        // is 0.
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (child in files) {
                    size += getFolderSize(child)
                }
            }
        } else {
            size += file.length()
        }
        return size
    }

    // অফলাইন ক্যাশ ফাইল ও ইন্টারনাল মেমোরি ক্যাশ ক্লিন করা
    private fun clearAppCache() {
        // The JSON file and the whole cacheDir tree are both removed. The label is then set to 0
        // KB without counting again.
        try {
            // ১. অফলাইন ক্যাশ ফাইলটি ডিলিট করা
            val cacheFile = File(filesDir, "search_questions_cache.json")
            if (cacheFile.exists()) {
                cacheFile.delete()
            }

            // ২. সিস্টেম ক্যাশ ডিরেক্টরি মুছে ফেলা
            cacheDir.deleteRecursively()

            // ৩. স্ক্রিনের ডেটা লেবেল আপডেট করা
            tvCacheSize.text = "ক্যাশ মেমোরি: 0 KB"
            Toast.makeText(this, "🧹 অফলাইন মেমোরি ক্যাশ সাফ করা হয়েছে!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "ক্যাশ সাফ করা সম্ভব হয়নি", Toast.LENGTH_SHORT).show()
        }
    }

    // মডার্ন লগআউট কনফার্মেশন ডায়ালগ
    private fun showLogoutConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("লগআউট নিশ্চিতকরণ")
            .setMessage("আপনি কি নিশ্চিত যে অ্যাকাউন্ট থেকে লগআউট করতে চান?")
            .setPositiveButton("লগআউট") { _, _ ->
                FirebaseAuth.getInstance().signOut()
                // Google sign-out is wrapped in try, so a failure there is ignored and logout
                // still reaches the login screen. Firebase sign-out has already run by this point.
                try {
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
                    GoogleSignIn.getClient(this, gso).signOut()
                } catch (e: Exception) {}

                // লগইন পেজে রিডাইরেক্ট
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login screen
                // cannot return to signed-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }
}
