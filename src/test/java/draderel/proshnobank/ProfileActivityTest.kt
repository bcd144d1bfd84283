/*
 * Tests ProfileActivity for a signed-up user whose profile and two exam_history entries are
 * written before each test. It checks the shown details, the statistics derived from the history,
 * editing name and phone through the edit dialog, and the redirect of a signed-out user to
 * LoginActivity. Edits are checked both on screen and in the user record read back from users/uid.
 */
package draderel.proshnobank

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// Job T13: the profile screen.
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    /**
     * Set from signUp in setUp, and used as the key of the user record.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        resetServer()
        uid = signUp()
        // The history sums give correct 8+1 = 9, wrong 2+4 = 6, and questions 10+10 = 20, where
        // each entry counts correct, wrong and unattempted answers.
        db("users/$uid").setValue(mapOf("name" to "Karim", "email" to "karim@mail.example", "phone" to "01711111111",
            "exam_history" to mapOf(
                "e1" to mapOf("correctCount" to 8, "wrongCount" to 2, "unattemptedCount" to 0, "score" to 7.5),
                "e2" to mapOf("correctCount" to 1, "wrongCount" to 4, "unattemptedCount" to 5, "score" to 0.0))))
    }

    private fun open(): Activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also { idle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheUserAndTheExamStatistics() {
        val p = open()
        assertEquals("Karim", p.text(R.id.tvUserName))
        assertEquals("karim@mail.example", p.text(R.id.tvUserEmail))
        assertEquals("01711111111", p.text(R.id.tvUserPhone))
        // One entry per exam_history child, so there are two.
        assertEquals("2", p.text(R.id.tvStatTotalExams))
        assertEquals("9", p.text(R.id.tvStatCorrect))
        assertEquals("6", p.text(R.id.tvStatWrong))
        assertEquals("20", p.text(R.id.tvStatTotalQuestions))
        // The history gives one passed and one failed exam.
        assertEquals("1", p.text(R.id.tvStatPassed))
        assertEquals("1", p.text(R.id.tvStatFailed))
        // 60% is correct over attempted answers: 9 / (9 + 6) = 0.6; counting all 20 questions
        // would give 45%.
        assertEquals("60%", p.text(R.id.tvSuccessRate))
    }

    @Test
    fun editsNameAndPhoneAndRefusesAnEmptyName() {
        val p = open()
        p.findViewById<android.view.View>(R.id.btnEditProfile).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val etName = dialog.findViewById<EditText>(R.id.etEditName)
        assertEquals("Karim", etName.text.toString())
        assertEquals("01711111111", dialog.findViewById<EditText>(R.id.etEditPhone).text.toString())

        // A name of only a space is refused: the toast shows and the dialog stays open.
        etName.setText(" ")
        dialog.findViewById<android.view.View>(R.id.btnSaveProfile).performClick()
        idle()
        assertEquals("নাম খালি রাখা যাবে না", latestToast())
        assertTrue(dialog.isShowing)

        etName.setText("Karim Uddin")
        dialog.findViewById<EditText>(R.id.etEditPhone).setText("01822222222")
        // Valid values close the dialog and update both the screen and the stored record.
        dialog.findViewById<android.view.View>(R.id.btnSaveProfile).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("Karim Uddin", p.text(R.id.tvUserName))
        assertEquals("01822222222", p.text(R.id.tvUserPhone))
        val stored = read("users/$uid")
        assertEquals("Karim Uddin", stored.child("name").value)
        assertEquals("01822222222", stored.child("phone").value)
    }

    @Test
    fun sendsASignedOutUserToLogin() {
        // The second reset leaves no signed-in user, so the screen starts LoginActivity and
        // finishes.
        resetServer()
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(p)!!.component!!.className)
        assertTrue(p.isFinishing)
    }
}
