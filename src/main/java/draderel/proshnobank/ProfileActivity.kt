/*
 * Shows the signed-in user's profile and exam statistics, and lets the user edit name and phone.
 * onCreate sends a user without a Firebase session to LoginActivity before any layout is set.
 * Otherwise it reads users/<uid> once to fill the name, email, phone and avatar views, asks
 * UserExamStats for totals, and wires the edit button and bottom navigation. The three text-view
 * fields are shared: the read fills them, showEditDialog copies them into its inputs, and a
 * successful save writes the new values back. Tab buttons replace this activity with the chosen
 * one without transition animations.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ProfileActivity : AppCompatActivity() {

    /**
     * Kept as fields, not locals, because showEditDialog reads their current text as defaults and
     * updates them after a save.
     */
    private lateinit var tvUserName: TextView
    private lateinit var tvUserEmail: TextView
    private lateinit var tvUserPhone: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView so a signed-out user never sees the profile layout; return
        // keeps the rest of onCreate from running with a null user.
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_profile)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.profileMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        tvUserName = findViewById(R.id.tvUserName)
        tvUserEmail = findViewById(R.id.tvUserEmail)
        tvUserPhone = findViewById(R.id.tvUserPhone)
        // The same reference is read below and later handed to showEditDialog for writes.
        val userRef = FirebaseDatabase.getInstance().getReference("users").child(user.uid)

        // A single-value listener reads the node once. Later changes, including edits from the
        // dialog, reach the screen only through the fields that the dialog updates.
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The name falls back in order: the stored name after trimming, then the auth
                // display name if non-empty, then the default label. A stored name of only spaces
                // trims to empty and so yields the display name.
                val name = snapshot.child("name").value?.toString()?.trim() ?: ""
                tvUserName.text = name.ifEmpty { user.displayName.takeUnless { it.isNullOrEmpty() } ?: "প্রশ্নব্যাংক ইউজার" }
                // The elvis chain replaces only null: a stored but empty email stays empty rather
                // than falling back to the auth email.
                tvUserEmail.text = snapshot.child("email").value?.toString() ?: user.email ?: ""
                tvUserPhone.text = snapshot.child("phone").value?.toString() ?: ""

                // profilePic holds the image as Base64 text. Base64.decode throws on malformed
                // text, which is caught. decodeByteArray returns null for bytes that aren't an
                // image, and then the placeholder stays.
                val pic = snapshot.child("profilePic").value?.toString() ?: ""
                if (pic.isNotEmpty()) {
                    try {
                        val bytes = Base64.decode(pic, Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bitmap != null) {
                            val ivAvatar = findViewById<ImageView>(R.id.ivAvatar)
                            // The padding and tint suit the placeholder icon; both are cleared so
                            // the photo fills the view in its own colours.
                            ivAvatar.setPadding(0, 0, 0, 0)
                            ivAvatar.imageTintList = null
                            ivAvatar.setImageBitmap(bitmap)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        // Each count is shown as given; successRate only gets a percent sign appended.
        UserExamStats.loadStats(user.uid) { stats ->
            findViewById<TextView>(R.id.tvStatTotalExams).text = stats.totalExams.toString()
            findViewById<TextView>(R.id.tvStatCorrect).text = stats.totalCorrect.toString()
            findViewById<TextView>(R.id.tvStatWrong).text = stats.totalWrong.toString()
            findViewById<TextView>(R.id.tvStatTotalQuestions).text = stats.totalQuestions.toString()
            findViewById<TextView>(R.id.tvStatPassed).text = stats.passedExams.toString()
            findViewById<TextView>(R.id.tvStatFailed).text = stats.failedExams.toString()
            findViewById<TextView>(R.id.tvSuccessRate).text = "${stats.successRate}%"
        }

        findViewById<View>(R.id.btnEditProfile).setOnClickListener { showEditDialog(userRef) }

        setupBottomNav()
    }

    // নাম ও ফোন নম্বর এডিট করার ডায়লগ
    private fun showEditDialog(userRef: DatabaseReference) {
        // Inflated without a parent because the AlertDialog attaches the view itself.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null)
        val etEditName = dialogView.findViewById<EditText>(R.id.etEditName)
        val etEditPhone = dialogView.findViewById<EditText>(R.id.etEditPhone)
        // The inputs start from what the screen shows, which may be a fallback name rather than a
        // stored one; saving then stores that text.
        etEditName.setText(tvUserName.text)
        etEditPhone.setText(tvUserPhone.text)

        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialogView.findViewById<View>(R.id.btnCancelEdit).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btnSaveProfile).setOnClickListener {
            val name = etEditName.text.toString().trim()
            val phone = etEditPhone.text.toString().trim()
            // A name is required, while the phone may be left empty and is stored as an empty
            // string.
            if (name.isEmpty()) {
                Toast.makeText(this, "নাম খালি রাখা যাবে না", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            userRef.child("name").setValue(name)
            userRef.child("phone").setValue(phone).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The screen and dialog change only after the phone write succeeds; on failure
                    // the dialog stays open so the user can retry.
                    tvUserName.text = name
                    tvUserPhone.text = phone
                    Toast.makeText(this, "প্রোফাইল আপডেট হয়েছে", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, "আপডেট ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.show()
    }

    private fun setupBottomNav() {
        // Safe calls let the layout omit any of these views. The active profile tab shows its
        // highlighted pill, hides the icon and colours the label.
        findViewById<View>(R.id.navProfilePill)?.apply {
            visibility = View.VISIBLE
            background = ContextCompat.getDrawable(this@ProfileActivity, R.drawable.bg_bottom_nav_active)
        }
        findViewById<View>(R.id.navProfileIcon)?.visibility = View.GONE
        findViewById<TextView>(R.id.navProfileText)?.setTextColor(ContextCompat.getColor(this, R.color.primary_green))

        findViewById<View>(R.id.navHome)?.setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the back stack to the
            // front and closes the screens above it, rather than creating a second instance.
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            })
            // Zero transition resources make the tab switch instant.
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.navRoutine)?.setOnClickListener { openTab(RoutineActivity::class.java) }
        findViewById<View>(R.id.navLeaderboard)?.setOnClickListener { openTab(LeaderboardActivity::class.java) }
        // The profile tab is the current screen, so its click does nothing.
        findViewById<View>(R.id.navProfile)?.setOnClickListener { }
    }

    /**
     * Finishing right after the start keeps one tab activity on the stack at a time; unlike the
     * home tab, no intent flags are set.
     */
    private fun openTab(target: Class<*>) {
        startActivity(Intent(this, target))
        overridePendingTransition(0, 0)
        finish()
        overridePendingTransition(0, 0)
    }
}
