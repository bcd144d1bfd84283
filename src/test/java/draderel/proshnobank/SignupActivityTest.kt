/*
 * Drives SignupActivity under Robolectric and checks what each path leaves behind: toasts, the
 * next started activity, the signed-in user and the users/<uid> node. Tests reach the screen only
 * through clicks and typed text. fill, chooseGoogle and answerLinkDialog each end with idle(), so
 * every check after them reads the settled outcome. chooseGoogle answers the activity the Google
 * button starts, and answerLinkDialog answers the dialog that can follow it, so they must be
 * called in that order.
 */
package draderel.proshnobank

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Jobs S2-S5: sign-up with email, with Google, the link dialog and the way to the login screen.
@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {

    /**
     * Runs before every test; each test also takes its own address from uniqueEmail().
     */
    @Before
    fun setUp() = resetServer()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * views can be clicked at once.
     */
    private fun open(): Activity = Robolectric.buildActivity(SignupActivity::class.java).setup().get()

    /**
     * Every field is set on each call, so a test of one rule passes valid values for the others;
     * an empty string leaves that field blank.
     */
    private fun fill(a: Activity, name: String, email: String, phone: String, pass: String, confirm: String) {
        listOf(R.id.etName to name, R.id.etEmail to email, R.id.etPhone to phone,
            R.id.etPassword to pass, R.id.etConfirmPassword to confirm)
            .forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        a.findViewById<View>(R.id.btnSignup).performClick()
        idle()
    }


    private fun chooseGoogle(a: Activity, email: String) {
        a.findViewById<View>(R.id.btnGoogleSignUp).performClick()
        idle()
        // The Google button's click must have started an activity, else the !! throws. The result
        // carries the email under test and the display name Rahim, which signsUpWithGoogle later
        // reads back as the stored name.
        shadowOf(a).receiveResult(nextStarted(a)!!, Activity.RESULT_OK,
            Intent().putExtra("email", email).putExtra("displayName", "Rahim"))
        idle()
    }

    /**
     * Depth-first: returns the view itself if it is an EditText, else the first EditText among its
     * children in child order, else null.
     */
    private fun firstEditText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEditText(g.getChildAt(it)) } }

    private fun answerLinkDialog(password: String) {
        // The cast fails if the latest dialog is not an AlertDialog, and the !! below fails if the
        // dialog holds no EditText.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        firstEditText(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun signsUpWithEmailAndStoresTheUser() {
        val email = uniqueEmail()
        val signup = open()
        // The button starts disabled, and the terms box is ticked before fill.
        assertFalse(signup.findViewById<View>(R.id.btnSignup).isEnabled)
        signup.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        fill(signup, "Rahim", email, "01712345678", "secret1", "secret1")

        assertEquals(MainActivity::class.java.name, nextStarted(signup)!!.component!!.className)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(email, user.email)
        val node = read("users/${user.uid}")
        assertEquals("Rahim", node.child("name").value)
        assertEquals(email, node.child("email").value)
        assertEquals("01712345678", node.child("phone").value)
        // The stored registrationMethod tells this path apart from the Google one, which stores
        // google.
        assertEquals("email", node.child("registrationMethod").value)
    }

    @Test
    fun refusesBadInputAndATakenPhoneAndLinksToLogin() {
        // A user already holds 01799999999, so the fourth fill below reaches the taken-phone
        // refusal.
        db("users/other").setValue(mapOf("name" to "Other", "phone" to "01799999999"))
        val email = uniqueEmail()
        val signup = open()
        signup.findViewById<CheckBox>(R.id.cbTerms).isChecked = true

        fill(signup, "", email, "01712345678", "secret1", "secret1")
        assertEquals("সবগুলো ঘর পূরণ করুন", latestToast())
        // 0171234567 has ten digits, one short of the eleven the phone rule asks for.
        fill(signup, "Rahim", email, "0171234567", "secret1", "secret1")
        assertEquals("সঠিক ১১-ডিজিটের ফোন নম্বর দিন (যেমন: 01xxxxxxxxx)", latestToast())
        fill(signup, "Rahim", email, "01712345678", "secret1", "secret2")
        assertEquals("পাসওয়ার্ড মেলেনি", latestToast())
        fill(signup, "Rahim", email, "01799999999", "secret1", "secret1")
        assertEquals("এই ফোন নম্বরটি দিয়ে ইতিমধ্যে একটি অ্যাকাউন্ট তৈরি করা হয়েছে", latestToast())
        // After four refusals the button is usable again, nobody is signed in and no screen was
        // started.
        assertTrue(signup.findViewById<View>(R.id.btnSignup).isEnabled)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(nextStarted(signup))

        signup.findViewById<View>(R.id.tvGoToLogin).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(signup)!!.component!!.className)
        assertTrue(signup.isFinishing)
    }

    @Test
    fun signsUpWithGoogle() {
        val email = uniqueEmail()
        val signup = open()
        chooseGoogle(signup, email)

        assertEquals("Google রেজিস্ট্রেশন সফল হয়েছে", latestToast())
        assertEquals(MainActivity::class.java.name, nextStarted(signup)!!.component!!.className)
        val node = read("users/${FirebaseAuth.getInstance().currentUser!!.uid}")
        assertEquals("Rahim", node.child("name").value)
        assertEquals(email, node.child("email").value)
        assertEquals("google", node.child("registrationMethod").value)
    }

    @Test
    fun linksGoogleToAnExistingEmailAccountWithItsPassword() {
        val email = uniqueEmail()
        // An email account is made first and then signed out, so choosing Google with the same
        // address leads to the link dialog.
        val uid = signUp(email, "secret1")
        FirebaseAuth.getInstance().signOut()
        val signup = open()

        chooseGoogle(signup, email)
        answerLinkDialog("wrong99")
        // Only the start of this toast is fixed, and the screen stays where it is.
        assertTrue(latestToast()!!.startsWith("পাসওয়ার্ড ভুল"))
        assertNull(nextStarted(signup))

        chooseGoogle(signup, email)
        answerLinkDialog("secret1")
        // showedToast looks through every toast shown so far, not only the latest.
        assertTrue(ShadowToast.showedToast("অ্যাকাউন্ট সফলভাবে লিঙ্ক করা হয়েছে"))
        assertEquals(MainActivity::class.java.name, nextStarted(signup)!!.component!!.className)
        // The uid is the same as the email account's: the Google sign-in was joined to that user
        // rather than making a new one.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }
}
