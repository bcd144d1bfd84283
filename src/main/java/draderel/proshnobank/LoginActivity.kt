/*
 * Signs a user in by email and password or with a Google account and, on success, opens
 * MainActivity and finishes itself. onCreate creates the FirebaseAuth and GoogleSignInClient
 * instances and wires every button. The Google path takes three steps. The button signs the Google
 * client out and starts its sign-in intent under RC_SIGN_IN. onActivityResult turns the returned
 * ID token into a Firebase credential. saveGoogleUserAndProceed then creates the users/<uid>
 * record on a first login before navigating. The email path finishes inside the sign-in task's
 * completion listener.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener that uses it can run; both sign-in paths go through
     * this instance.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Request code that onActivityResult checks to recognise the Google sign-in result; results
     * with other codes are ignored there.
     */
    private val RC_SIGN_IN = 9001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_login)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        auth = FirebaseAuth.getInstance()

        // The ID token requested here is what onActivityResult passes to
        // GoogleAuthProvider.getCredential; it is issued for the web client id read from
        // resources.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Edge-to-edge lets content draw under the system bars, so the root is padded by their
        // insets; returning the insets unconsumed lets child views still see them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<MaterialButton>(R.id.btnLogin)

        // ইমেইল ও পাসওয়ার্ড দিয়ে লগইন
        btnLogin.setOnClickListener {
            // Both fields are trimmed first, so input of only spaces counts as empty and is
            // rejected with a toast before any network call.
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "সবগুলো ঘর পূরণ করুন", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the request is pending so repeated taps can't start parallel
            // sign-ins; the completion listener re-enables it whether sign-in worked or not.
            btnLogin.isEnabled = false
            auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->
                    btnLogin.isEnabled = true
                    if (task.isSuccessful) {
                        // finish() removes the login screen so Back from MainActivity does not
                        // return here.
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    } else {
                        Toast.makeText(this, "লগইন ব্যর্থ হয়েছে: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                    }
                }
        }

        // গুগল দিয়ে লগইন
        findViewById<MaterialButton>(R.id.btnGoogleSignIn).setOnClickListener {
            // Signing the Google client out first clears the remembered account, so each tap lets
            // the user choose an account again; the sign-in intent starts only after sign-out
            // completes.
            googleSignInClient.signOut().addOnCompleteListener {
                startActivityForResult(googleSignInClient.signInIntent, RC_SIGN_IN)
            }
        }

        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
            // The typed email, trimmed and possibly empty, goes along as EMAIL_EXTRA.
            startActivity(Intent(this, ForgotPasswordActivity::class.java)
                .putExtra("EMAIL_EXTRA", etEmail.text.toString().trim()))
        }

        findViewById<TextView>(R.id.tvGoToSignup).setOnClickListener {
            // finish() swaps login for signup rather than stacking the two screens.
            startActivity(Intent(this, SignupActivity::class.java))
            finish()
        }
    }

    /**
     * Only RC_SIGN_IN is handled. getResult throws ApiException when the chooser is cancelled or
     * fails, and a null ID token throws at the !!; both land in the catch and show a short toast.
     * A token that Firebase then rejects reports through the task instead and shows a long toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                val credential = GoogleAuthProvider.getCredential(account?.idToken!!, null)
                auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        saveGoogleUserAndProceed()
                    } else {
                        Toast.makeText(this, "Google লগইন ব্যর্থ হয়েছে: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Google লগইন ব্যর্থ হয়েছে: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // প্রথমবার গুগল লগইনে ইউজারের নোড তৈরি করা, তারপর হোমপেজ
    private fun saveGoogleUserAndProceed() {
        // Without a signed-in Firebase user the method returns and no screen is opened.
        val user = auth.currentUser ?: return
        val userRef = FirebaseDatabase.getInstance().getReference("users").child(user.uid)
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only an absent node is written, so a returning Google user's saved name, phone
                // and other fields stay as they are. A new node takes the Google display name or
                // the fallback label, an empty email when none, an empty phone, and the current
                // date as day, short month name and year in the default locale.
                if (!snapshot.exists()) {
                    val currentDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
                    userRef.setValue(hashMapOf(
                        "name" to (user.displayName ?: "Google User"),
                        "email" to (user.email ?: ""),
                        "phone" to "",
                        "joinDate" to currentDate,
                        "registrationMethod" to "google"
                    ))
                }
                // The home screen opens whether or not a node had to be created.
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }

            // A failed read still opens the home screen, but then no node is created.
            override fun onCancelled(error: DatabaseError) {
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }
        })
    }
}
