/*
 * Takes an email address and asks for a password reset code. It first calls the callable Cloud
 * Function requestPasswordResetOtp, and if that call fails it falls back to FirebaseAuth's
 * built-in reset email. When either path succeeds, the screen opens VerifyOtpActivity with the
 * email under the EMAIL_EXTRA key and then finishes itself. The send button is restored and an
 * error toast shown only when both requests fail. The email field can arrive pre-filled through
 * the same EMAIL_EXTRA key.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions

class ForgotPasswordActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var functions: FirebaseFunctions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing lets content run under the system bars, which is why the inset
        // listener below pads the root view.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_forgot_password)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainForgotPassword)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding each side by its system-bar inset keeps the form and buttons clear of the
            // status and navigation bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Both lateinit fields are set here, before any click listener that reads them can run.
        auth = FirebaseAuth.getInstance()
        functions = FirebaseFunctions.getInstance()

        val etEmail = findViewById<TextInputEditText>(R.id.etForgotEmail)
        val btnSend = findViewById<MaterialButton>(R.id.btnSendReset)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val tvBackToLogin = findViewById<TextView>(R.id.tvBackToLogin)

        // পূর্ববর্তী স্ক্রিন থেকে ইমেইল থাকলে অটো-ফিল করা
        val initialEmail = intent.getStringExtra("EMAIL_EXTRA") ?: ""
        // A missing extra becomes an empty string, so the field is only filled when an email was
        // actually passed in.
        if (initialEmail.isNotEmpty()) {
            etEmail.setText(initialEmail)
        }

        // ব্যাক বাটন ক্লিক করলে পূর্ববর্তী স্ক্রিনে ফেরত যাবে
        btnBack.setOnClickListener {
            finish()
        }

        // লগইন পেজে ফেরার লেবেলে ক্লিক করলে পূর্ববর্তী স্ক্রিনে ফেরত যাবে
        tvBackToLogin.setOnClickListener {
            finish()
        }

        // "রিসেট কোড পাঠান" বাটন ক্লিক করলে
        btnSend.setOnClickListener {
            // Trimming means input of only spaces counts as empty and is rejected below.
            val email = etEmail.text.toString().trim()

            if (email.isEmpty()) {
                etEmail.error = "ইমেইল লিখুন"
                etEmail.requestFocus()
                return@setOnClickListener
            }

            // প্রসেসিং ইউআই স্টেট
            btnSend.isEnabled = false
            // Disabling the button blocks a second request while one is pending; it is only
            // re-enabled in the final failure handler, since both success paths finish the
            // activity.
            btnSend.text = "পাঠানো হচ্ছে..."

            // ফায়ারবেস ক্লাউড ফাংশন কল করে ওটিপি ইমেইল পাঠানো
            val data = hashMapOf(
                "email" to email,
                "appName" to "প্রশ্নব্যাংক",
                "appNameEn" to "ProshnoBank"
            )

            // The map becomes the function's request payload, carrying the email plus the app name
            // in both languages.
            functions.getHttpsCallable("requestPasswordResetOtp")
                .call(data)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(this, "OTP কোড ইমেইলে পাঠানো হয়েছে!", Toast.LENGTH_LONG).show()

                        // পাসকোড ভেরিফিকেশন স্ক্রিনে (VerifyOtpActivity) পাঠানো
                        val intent = Intent(this, VerifyOtpActivity::class.java).apply {
                            putExtra("EMAIL_EXTRA", email)
                        }
                        // The email is passed on so the verification screen knows which account
                        // the code belongs to.
                        startActivity(intent)

                        // পাসওয়ার্ড রিসেট স্ক্রিন বন্ধ করে দেওয়া হলো
                        finish()
                    } else {
                        // ক্লাউড ফাংশন ব্যর্থ হলে ফায়ারবেস অফিশিয়াল লিংক পাঠানোর ফলব্যাক বিকল্প
                        auth.sendPasswordResetEmail(email)
                            .addOnSuccessListener {
                                // This fallback success leads to the same verification screen,
                                // with the same extra, as the primary path.
                                Toast.makeText(this, "ইমেইলে রিসেট কোড/লিঙ্ক পাঠানো হয়েছে!", Toast.LENGTH_LONG).show()

                                // পাসকোড ভেরিফিকেশন স্ক্রিনে (VerifyOtpActivity) পাঠানো
                                val intent = Intent(this, VerifyOtpActivity::class.java).apply {
                                    putExtra("EMAIL_EXTRA", email)
                                }
                                startActivity(intent)

                                // পাসওয়ার্ড রিসেট স্ক্রিন বন্ধ করে দেওয়া হলো
                                finish()
                            }
                            .addOnFailureListener { e ->
                                btnSend.isEnabled = true
                                btnSend.text = "রিসেট কোড পাঠান"
                                // The Cloud Function's error message is preferred over the
                                // fallback's, and a fixed text is used when neither has one.
                                val reason =
                                    task.exception?.message ?: e.message ?: "ত্রুটি ঘটেছে।"
                                Toast.makeText(this, "ত্রুটি: $reason", Toast.LENGTH_LONG).show()
                            }
                    }
                }
        }
    }
}
