/*
 * Walks the forgot-password flow through three screens. ForgotPasswordActivity sends a code for
 * the email it received in EMAIL_EXTRA, VerifyOtpActivity takes that code together with a new
 * password, and LoginActivity then accepts only the new password. Each screen is built from the
 * intent the previous one started, so the extras handed along are checked on the way. A second
 * test covers the input checks that stop the flow before any screen is started.
 */
package draderel.proshnobank

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Jobs S7 and S8: a reset code by mail, then a new password with it.
@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {

    /**
     * Every test starts from a reset server, so accounts and codes from earlier tests cannot
     * interfere.
     */
    @Before
    fun setUp() = resetServer()

    /**
     * Prefills the screen through the same extra the flow uses; the empty-email test passes an
     * empty string.
     */
    private fun forgot(email: String) = Robolectric.buildActivity(ForgotPasswordActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity::class.java)
            .putExtra("EMAIL_EXTRA", email)).setup().get()

    @Test
    fun resetsThePasswordWithTheMailedCode() {
        val email = uniqueEmail()
        signUp(email, "secret1")
        // Signing out here means the later null check on currentUser really shows the old password
        // failed.
        FirebaseAuth.getInstance().signOut()
        val forgot = forgot(email)
        assertEquals(email, forgot.findViewById<EditText>(R.id.etForgotEmail).text.toString())
        forgot.findViewById<View>(R.id.btnSendReset).performClick()
        idle()
        assertEquals("OTP কোড ইমেইলে পাঠানো হয়েছে!", latestToast())
        // The forgot screen must start the verify screen with the same email and finish itself.
        val toVerify = nextStarted(forgot)!!
        assertEquals(VerifyOtpActivity::class.java.name, toVerify.component!!.className)
        assertEquals(email, toVerify.getStringExtra("EMAIL_EXTRA"))
        assertTrue(forgot.isFinishing)

        val verify = Robolectric.buildActivity(VerifyOtpActivity::class.java, toVerify).setup().get()
        assertTrue(verify.findViewById<TextView>(R.id.tvOtpMessage).text.startsWith(email))
        // The code typed is the one the send step produced, as returned by mailedCode.
        verify.findViewById<EditText>(R.id.etOtpCode).setText(mailedCode())
        verify.findViewById<EditText>(R.id.etNewPassword).setText("newpass1")
        verify.findViewById<View>(R.id.btnVerifyAndReset).performClick()
        idle()
        val toLogin = nextStarted(verify)!!
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)

        // Login is built from the intent the verify screen started, the way a user would arrive.
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText("secret1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        idle()
        // The old password must now be refused, so no user is signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)
        login.findViewById<EditText>(R.id.etPassword).setText("newpass1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        idle()
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun refusesAnEmptyEmailAndAShortCode() {
        // An empty email sets a field error and starts nothing.
        val forgot = forgot("")
        forgot.findViewById<View>(R.id.btnSendReset).performClick()
        idle()
        assertEquals("ইমেইল লিখুন", forgot.findViewById<EditText>(R.id.etForgotEmail).error)
        assertNull(nextStarted(forgot))

        // Started with no intent; a three-digit code must be refused with a field error, and
        // nothing is started.
        val verify = Robolectric.buildActivity(VerifyOtpActivity::class.java).setup().get()
        verify.findViewById<EditText>(R.id.etOtpCode).setText("123")
        verify.findViewById<EditText>(R.id.etNewPassword).setText("newpass1")
        verify.findViewById<View>(R.id.btnVerifyAndReset).performClick()
        idle()
        assertEquals("সঠিক OTP রিসেট কোড দিন", verify.findViewById<EditText>(R.id.etOtpCode).error)
        assertNull(nextStarted(verify))
    }
}
