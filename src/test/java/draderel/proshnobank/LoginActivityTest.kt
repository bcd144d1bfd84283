/*
 * Drives the login screen under Robolectric against a server that is reset before every test. Each
 * test creates a user with signUp where needed, signs out, opens the screen, fills both fields
 * through type and clicks a view. After a click, nextStarted(login) gives the screen the click
 * launched, and idle() runs pending work before results that wait on sign-in are checked. The
 * tests cover email login, Google sign-in through a faked activity result, and the toasts for an
 * empty field and a wrong password.
 */
package draderel.proshnobank

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job S6: the login screen.
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Runs before every test, so each one starts from the state resetServer leaves and not from
     * accounts an earlier test created.
     */
    @Before
    fun setUp() = resetServer()

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun type(a: Activity, email: String, password: String) {
        a.findViewById<EditText>(R.id.etEmail).setText(email)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
    }

    @Test
    fun logsInWithEmailAndPassword() {
        val email = uniqueEmail()
        val uid = signUp(email, "secret1")
        // Signing out is needed because signUp leaves the new user signed in; without it, the
        // final uid check would pass even if the login did nothing.
        FirebaseAuth.getInstance().signOut()
        val login = open()
        type(login, email, "secret1")

        // Forgot-password is clicked before login so the typed email can be checked in
        // EMAIL_EXTRA. The next nextStarted call then reads the MainActivity launch.
        login.findViewById<android.view.View>(R.id.tvForgotPassword).performClick()
        val forgot = nextStarted(login)!!
        assertEquals(ForgotPasswordActivity::class.java.name, forgot.component!!.className)
        assertEquals(email, forgot.getStringExtra("EMAIL_EXTRA"))

        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        // Sign-in finishes asynchronously, so the launch and the current user are read only after
        // idle().
        idle()
        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun logsInWithGoogleAndStoresTheNewUser() {
        val email = uniqueEmail()
        val login = open()
        login.findViewById<android.view.View>(R.id.btnGoogleSignIn).performClick()
        idle()
        // The Google button's launch is answered with RESULT_OK, carrying email and displayName
        // extras. The screen turns this into a signed-in user and writes that user's users/<uid>
        // node.
        shadowOf(login).receiveResult(nextStarted(login)!!, Activity.RESULT_OK,
            Intent().putExtra("email", email).putExtra("displayName", "Rahim"))
        idle()

        assertEquals(MainActivity::class.java.name, nextStarted(login)!!.component!!.className)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(email, user.email)
        val node = read("users/${user.uid}")
        assertEquals("Rahim", node.child("name").value)
        assertEquals(email, node.child("email").value)
        // The node takes its name from displayName, and registrationMethod is "google".
        assertEquals("google", node.child("registrationMethod").value)
    }

    @Test
    fun refusesAnEmptyFieldAndAWrongPassword() {
        val email = uniqueEmail()
        signUp(email, "secret1")
        FirebaseAuth.getInstance().signOut()
        val login = open()
        val btnLogin = login.findViewById<android.view.View>(R.id.btnLogin)

        type(login, email, "")
        btnLogin.performClick()
        idle()
        // An empty password gives the fill-all-fields toast.
        assertEquals("সবগুলো ঘর পূরণ করুন", latestToast())

        type(login, email, "wrong99")
        btnLogin.performClick()
        idle()
        // Only the start of the failure toast is fixed; any text after it is not checked.
        assertTrue(latestToast()!!.startsWith("লগইন ব্যর্থ হয়েছে"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Null: neither failed attempt launched any screen.
        assertNull(nextStarted(login))

        login.findViewById<android.view.View>(R.id.tvGoToSignup).performClick()
        assertEquals(SignupActivity::class.java.name, nextStarted(login)!!.component!!.className)
        assertTrue(login.isFinishing)
    }

}
