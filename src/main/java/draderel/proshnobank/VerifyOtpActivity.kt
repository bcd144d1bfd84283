/*
 * Lets a user reset their password by entering a code and a new password for the email passed in
 * the launching intent. On submit it checks both fields, then calls the
 * "verifyOtpAndResetPassword" callable function with the email, code and new password. If that
 * call fails, it tries the same code with FirebaseAuth.confirmPasswordReset. Either success signs
 * the user out and replaces the task with LoginActivity. Only when both paths fail is the button
 * re-enabled and an error shown.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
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

class VerifyOtpActivity : AppCompatActivity() {

    private lateinit var functions: FirebaseFunctions
    private lateinit var auth: FirebaseAuth
    /**
     * Stays empty when the intent has no "EMAIL_EXTRA". An empty value is still sent as "email" in
     * the callable payload; only the on-screen message is skipped.
     */
    private var emailStr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation bar colour is set here through the edge-to-edge style and again directly
        // on the window after the layout is set.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_verify_otp)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Edge-to-edge lets content draw under the system bars, so the root view is padded by the
        // system bar insets to keep its controls visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.mainVerifyOtp)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        emailStr = intent.getStringExtra("EMAIL_EXTRA") ?: ""
        functions = FirebaseFunctions.getInstance()
        auth = FirebaseAuth.getInstance()

        val tvOtpMessage = findViewById<TextView>(R.id.tvOtpMessage)
        if (emailStr.isNotEmpty()) {
            tvOtpMessage.text = "$emailStr -এ পাঠানো ৬-সংখ্যার OTP কোডটি প্রবেশ করান এবং নতুন পাসওয়ার্ড সেট করুন।"
        }

        val etOtp = findViewById<TextInputEditText>(R.id.etOtpCode)
        val etNewPassword = findViewById<TextInputEditText>(R.id.etNewPassword)
        val btnVerify = findViewById<MaterialButton>(R.id.btnVerifyAndReset)
        val btnBack = findViewById<ImageView>(R.id.btnBackFromOtp)

        btnBack.setOnClickListener { finish() }

        btnVerify.setOnClickListener {
            val otpCode = etOtp.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()

            // Both checks run on trimmed input, OTP first. "123" fails here and "1234" passes. The
            // password then needs at least 6 characters, so " abc12 " trims to 5 and is rejected.
            if (otpCode.length < 4) {
                etOtp.error = "সঠিক OTP রিসেট কোড দিন"
                etOtp.requestFocus()
                return@setOnClickListener
            }
            if (newPassword.length < 6) {
                etNewPassword.error = "পাসওয়ার্ড অন্তত ৬ অক্ষরের হতে হবে"
                etNewPassword.requestFocus()
                return@setOnClickListener
            }

            // Disabling the button stops a second submission while the request is pending. It is
            // re-enabled only in the final failure listener, because every success path finishes
            // the activity.
            btnVerify.isEnabled = false
            btnVerify.text = "যাচাই করা হচ্ছে..."

            val data = hashMapOf(
                "email" to emailStr,
                "otp" to otpCode,
                "newPassword" to newPassword
            )

            functions.getHttpsCallable("verifyOtpAndResetPassword")
                .call(data)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(this, "পাসওয়ার্ড সফলভাবে পরিবর্তন হয়েছে! নতুন পাসওয়ার্ড দিয়ে লগইন করুন।", Toast.LENGTH_LONG).show()
                        // Signing out before the restart means the login screen opens with no
                        // session. CLEAR_TASK with NEW_TASK leaves LoginActivity as the only
                        // activity in the task.
                        auth.signOut()
                        val loginIntent = Intent(this, LoginActivity::class.java)
                        loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(loginIntent)
                        finish()
                    } else {
                        // If the cloud function fails, try the entered code as a Firebase password reset code
                        auth.confirmPasswordReset(otpCode, newPassword)
                            .addOnSuccessListener {
                                Toast.makeText(this@VerifyOtpActivity, "পাসওয়ার্ড সফলভাবে পরিবর্তন হয়েছে! নতুন পাসওয়ার্ড দিয়ে লগইন করুন।", Toast.LENGTH_LONG).show()
                                auth.signOut()
                                val loginIntent = Intent(this@VerifyOtpActivity, LoginActivity::class.java)
                                loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(loginIntent)
                                finish()
                            }
                            .addOnFailureListener { e ->
                                btnVerify.isEnabled = true
                                btnVerify.text = "পাসওয়ার্ড পরিবর্তন করুন"
                                // The callable function's exception message is preferred, then the
                                // confirmPasswordReset error, then a fixed fallback text when both
                                // messages are null.
                                val errorMsg = task.exception?.message ?: e.message ?: "ভুল OTP বা কোড।"
                                Toast.makeText(this@VerifyOtpActivity, "ত্রুটি: $errorMsg", Toast.LENGTH_LONG).show()
                            }
                    }
                }
        }
    }
}
