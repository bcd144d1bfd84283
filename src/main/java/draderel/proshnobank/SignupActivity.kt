/*
 * Registers a user for the app either by email and password or with a Google account, backed by
 * Firebase Authentication and the Realtime Database "users" node. In the email path, the signup
 * button handler in onCreate validates the form and queries "users" for the phone number. If the
 * number is free, createFirebaseUser creates the auth account and saveUserToDatabase writes the
 * profile under its uid before MainActivity opens. In the Google path, the picker is launched with
 * RC_SIGN_IN, onActivityResult passes the ID token to firebaseAuthWithGoogle, and an
 * existing-email collision goes through showLinkAccountDialog. Both Google outcomes end in
 * saveGoogleUserAndProceed, and `auth` must be set in onCreate before any of these run.
 */
package draderel.proshnobank

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SignupActivity : AppCompatActivity() {

    /**
     * Shared by both signup paths and the link dialog; assigned at the start of onCreate, before
     * any listener that uses it can fire.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the Google picker's result from any other.
     */
    private val RC_SIGN_IN = 9002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge lets content draw behind the system bars, so the insets listener below pads
        // the root view back out of them.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_signup)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        auth = FirebaseAuth.getInstance()

        // Google Sign-In Configuration
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // Reused by the Google button for both signOut and the sign-in intent.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        val rootView = findViewById<View>(android.R.id.content)
        // Pads the content root by the system bar insets so the form is not hidden under the
        // status or navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val etName = findViewById<EditText>(R.id.etName)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPhone = findViewById<EditText>(R.id.etPhone)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val etConfirmPassword = findViewById<EditText>(R.id.etConfirmPassword)
        val cbTerms = findViewById<MaterialCheckBox>(R.id.cbTerms)
        val btnSignup = findViewById<MaterialButton>(R.id.btnSignup)
        val tvGoToLogin = findViewById<TextView>(R.id.tvGoToLogin)

        // শর্তাবলী চেকবক্স টিক করলে বাটন এনাবল বা ডিজেবল হবে
        cbTerms.setOnCheckedChangeListener { _, isChecked ->
            btnSignup.isEnabled = isChecked
            // The tint follows the enabled state: green once the terms box is ticked, grey when it
            // is cleared, so a disabled button also looks disabled.
            if (isChecked) {
                btnSignup.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary_green))
            } else {
                btnSignup.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#A0A0A0"))
            }
        }

        // রেজিস্ট্রেশন বাটনে ক্লিক করলে
        btnSignup.setOnClickListener {
            // Every field is trimmed, so a field holding only spaces counts as empty in the check
            // below.
            val name = etName.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            if (name.isNotEmpty() && email.isNotEmpty() && phone.isNotEmpty() && password.isNotEmpty() && confirmPassword.isNotEmpty()) {
                // A number passes only with exactly 11 characters starting with "01", for example
                // "01" followed by nine digits; a number written with a country prefix fails the
                // length test.
                if (phone.length == 11 && phone.startsWith("01")) {

                    // ধাপ ১: উভয় পাসওয়ার্ড হুবহু এক কি না তা চেক করা
                    if (password != confirmPassword) {
                        Toast.makeText(this, "পাসওয়ার্ড মেলেনি", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // ধাপ ২: পাসওয়ার্ড ন্যূনতম ৬ অক্ষরের কি না তা চেক করা
                    if (password.length < 6) {
                        Toast.makeText(this, "পাসওয়ার্ড অন্তত ৬ অক্ষরের হতে হবে", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    // Disabling and relabelling blocks a second tap while the database and auth
                    // calls run; the failure branches in the callbacks below re-enable the button
                    // and restore its label.
                    btnSignup.isEnabled = false
                    btnSignup.text = "অনুগ্রহ করে অপেক্ষা করুন..."

                    // Realtime Database-এ ফোন নম্বর ইউনিক কি না তা চেক করা
                    val db = FirebaseDatabase.getInstance()
                    val usersRef = db.getReference("users")

                    // সরাসরি ইউজার নোডে গিয়ে 'phone' ফিল্ডটি ক্যোয়ারি করা হচ্ছে
                    usersRef.orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // exists() is true when at least one stored user already has this
                            // phone, so the signup stops here.
                            if (snapshot.exists()) {
                                // যদি ফোন নম্বরটি আগে থেকেই অন্য কোনো ইউজারের কাছে নিবন্ধিত থাকে
                                btnSignup.isEnabled = true
                                btnSignup.text = "রেজিস্ট্রেশন"
                                Toast.makeText(this@SignupActivity, "এই ফোন নম্বরটি দিয়ে ইতিমধ্যে একটি অ্যাকাউন্ট তৈরি করা হয়েছে", Toast.LENGTH_LONG).show()
                            } else {
                                // ফোন নম্বরটি ইউনিক। এখন ইমেইল দিয়ে অ্যাকাউন্ট তৈরি করুন
                                createFirebaseUser(name, email, phone, password)
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            btnSignup.isEnabled = true
                            btnSignup.text = "রেজিস্ট্রেশন"
                            Toast.makeText(this@SignupActivity, "ত্রুটি: ${error.message}", Toast.LENGTH_SHORT).show()
                        }
                    })

                } else {
                    Toast.makeText(this, "সঠিক ১১-ডিজিটের ফোন নম্বর দিন (যেমন: 01xxxxxxxxx)", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, "সবগুলো ঘর পূরণ করুন", Toast.LENGTH_SHORT).show()
            }
        }

        // গুগল দিয়ে একাউন্ট তৈরি করার বাটন
        val btnGoogleSignUp = findViewById<MaterialButton>(R.id.btnGoogleSignUp)
        // Safe call, since findViewById returns null when the layout has no view with this id.
        btnGoogleSignUp?.setOnClickListener {
            // Signing out of the Google client first clears the cached account, so the picker asks
            // the user to choose an account again instead of silently reusing the last one.
            googleSignInClient.signOut().addOnCompleteListener {
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        }

        tvGoToLogin.setOnClickListener {
            // finish() removes this screen, so Back from the login screen does not return here.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are left to the superclass.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the Google sign-in failed or was cancelled;
                // because the catch takes any Exception, that case and a null token reaching the
                // !! both end in the failure toast.
                val account = task.getResult(ApiException::class.java)
                val idToken = account?.idToken
                firebaseAuthWithGoogle(idToken!!)
            } catch (e: Exception) {
                Toast.makeText(this, "Google সাইন-আপ ব্যর্থ হয়েছে: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // The credential is kept so the same object can be linked to an existing account if
        // Firebase reports a collision.
        val googleCredential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(googleCredential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    saveGoogleUserAndProceed()
                } else {
                    val exception = task.exception
                    // A collision means the Google email already belongs to an account under
                    // another sign-in method, so linking is offered instead of a plain error.
                    if (exception is FirebaseAuthUserCollisionException) {
                        // অ্যাকাউন্ট অলরেডি আছে, লিঙ্ক করার অপশন দেখান
                        showLinkAccountDialog(googleCredential)
                    } else {
                        Toast.makeText(this, "Google সাইন-আপ ব্যর্থ হয়েছে: ${exception?.message ?: "অজানা ত্রুটি"}", Toast.LENGTH_LONG).show()
                    }
                }
            }
    }

    private fun saveGoogleUserAndProceed() {
        // With no signed-in user the method returns without saving or navigating.
        val user = auth.currentUser ?: return
        val uid = user.uid
        val db = FirebaseDatabase.getInstance()
        // Same users/uid path that saveUserToDatabase writes, so email and Google profiles share
        // one layout.
        val userRef = db.getReference("users").child(uid)

        // ১. ইউজারের নোড আগে থেকেই ডেটাবেসে আছে কি না তা চেক করা
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A profile is written only for a uid with no node yet; an existing profile, such
                // as one from email signup that was just linked, keeps its stored phone and other
                // fields.
                if (!snapshot.exists()) {
                    // নতুন ইউজার হলে তার তথ্য সংরক্ষণ করুন
                    val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    val currentDate = dateFormat.format(Date())

                    val userMap = hashMapOf(
                        "name" to (user.displayName ?: "Google User"),
                        "email" to (user.email ?: ""),
                        "phone" to "",
                        "joinDate" to currentDate,
                        "registrationMethod" to "google"
                    )
                    // The write is not awaited: the success toast and navigation below run whether
                    // or not it succeeds.
                    userRef.setValue(userMap)
                }

                // ২. সাকসেস মেসেজ এবং হোমপেজে পাঠানো
                Toast.makeText(this@SignupActivity, "Google রেজিস্ট্রেশন সফল হয়েছে", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@SignupActivity, MainActivity::class.java))
                finish()
            }

            // A failed read still lets the user into the app, only without the toast and without
            // any profile write.
            override fun onCancelled(error: DatabaseError) {
                // যদি ডেটাবেজ চেকিং ফেইল করে তবুও ইউজারকে অ্যাপে এন্ট্রি দিন
                startActivity(Intent(this@SignupActivity, MainActivity::class.java))
                finish()
            }
        })
    }

    // আগের ইমেইল অ্যাকাউন্টের পাসওয়ার্ড দিয়ে নতুন Google ক্রেডেনশিয়াল লিঙ্ক করার ডাইলগ
    private fun showLinkAccountDialog(googleCredential: AuthCredential) {
        // The password field is built in code and placed in the dialog as its only input.
        val passwordInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = "পাসওয়ার্ড লিখুন"
        }

        // সর্বশেষ সাইন-ইন করা গুগল অ্যাকাউন্ট থেকে ইউজারের ইমেইল নেওয়া
        val googleUser = GoogleSignIn.getLastSignedInAccount(this)
        // The email comes from the Google account the picker just signed in, falling back to an
        // empty string when none is found.
        val email = googleUser?.email ?: ""

        AlertDialog.Builder(this)
            .setTitle("অ্যাকাউন্ট লিঙ্ক করুন")
            .setMessage("'$email' দিয়ে আগেই অ্যাকাউন্ট তৈরি আছে। অ্যাকাউন্ট লিঙ্ক করতে পাসওয়ার্ড দিন:")
            .setView(passwordInput)
            .setPositiveButton("লিঙ্ক করুন") { _, _ ->
                val password = passwordInput.text.toString().trim()
                if (password.isEmpty()) {
                    Toast.makeText(this, "পাসওয়ার্ড পূরণ করুন", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // 1. ইমেইল/পাসওয়ার্ড ব্যবহার করে ইউজারকে লগইন করা
                val emailCredential = EmailAuthProvider.getCredential(email, password)
                // Signing in with the existing email account first makes it the current user,
                // which linkWithCredential needs; any failure here is shown as a wrong-password
                // message.
                auth.signInWithCredential(emailCredential).addOnSuccessListener { result ->
                    result.user?.let { user ->
                        // 2. লগইন সফল হলে, বর্তমান ইউজারের সাথে গুগল ক্রেডেনশিয়াল লিঙ্ক করে দাও
                        user.linkWithCredential(googleCredential).addOnSuccessListener {
                            Toast.makeText(this, "অ্যাকাউন্ট সফলভাবে লিঙ্ক করা হয়েছে", Toast.LENGTH_SHORT).show()
                            // ডেটাবেস চেক করে মেইন পেজে পাঠাবে
                            saveGoogleUserAndProceed()
                        }.addOnFailureListener { e ->
                            Toast.makeText(this, "লিঙ্ক করতে ব্যর্থ: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }.addOnFailureListener { e ->
                    Toast.makeText(this, "পাসওয়ার্ড ভুল: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    /**
     * Called from the phone-check callback, so it runs only after the form has passed validation
     * and the phone number is known to be unused.
     */
    fun createFirebaseUser(name: String, email: String, phone: String, password: String) {
        // Looked up again because the button reference from onCreate is a local and not in scope
        // here.
        val btnSignup = findViewById<MaterialButton>(R.id.btnSignup)

        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val firebaseUser = auth.currentUser
                    // On success the button stays disabled; saveUserToDatabase either leaves the
                    // screen or re-enables it.
                    firebaseUser?.uid?.let { uid ->
                        saveUserToDatabase(uid, name, email, phone)
                    }
                } else {
                    // ত্রুটির মেসেজ না থাকলে ফলব্যাক মেসেজ দেখানো
                    btnSignup.isEnabled = true
                    btnSignup.text = "রেজিস্ট্রেশন"
                    // The exception's own message is shown when present, otherwise a generic
                    // fallback.
                    val exception = task.exception
                    val errorMsg = exception?.message ?: "অ্যাকাউন্ট তৈরি করতে সমস্যা হয়েছে"
                    Toast.makeText(this, "রেজিস্ট্রেশন ব্যর্থ হয়েছে: $errorMsg", Toast.LENGTH_LONG).show()
                }
            }
    }

    /**
     * Writes the email-signup profile, including the validated phone that later signups are
     * checked against.
     */
    private fun saveUserToDatabase(uid: String, name: String, email: String, phone: String) {
        val btnSignup = findViewById<MaterialButton>(R.id.btnSignup)

        // বর্তমান তারিখ জেনারেট করা
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        val currentDate = dateFormat.format(Date())

        // তারিখটি ম্যাপে যোগ করে দিচ্ছি
        val userMap = hashMapOf(
            "name" to name,
            "email" to email,
            "phone" to phone,
            "joinDate" to currentDate,
            "registrationMethod" to "email"
        )

        val db = FirebaseDatabase.getInstance()
        // setValue replaces the whole users/uid node with this map.
        db.getReference("users").child(uid).setValue(userMap)
            .addOnCompleteListener { dbTask ->
                if (dbTask.isSuccessful) {
                    Toast.makeText(this, "রেজিস্ট্রেশন সফল হয়েছে", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this, MainActivity::class.java))
                    // finish() after starting MainActivity keeps Back from returning to the signup
                    // form.
                    finish()
                } else {
                    btnSignup.isEnabled = true
                    btnSignup.text = "রেজিস্ট্রেশন"
                    Toast.makeText(this, "ডাটাবেজে তথ্য সংরক্ষণ ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
                }
            }
    }
}
