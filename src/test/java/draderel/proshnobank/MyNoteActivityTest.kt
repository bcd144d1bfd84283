/*
 * Tests MyNoteActivity's note list for a signed-in user. A note is added through the floating
 * button's dialog, edited by tapping its row and deleted after a confirmation dialog, and both the
 * list and the notes/<uid> node are checked after each step. The list shows notes newest first,
 * and Thread.sleep keeps the times of successive saves apart. Further tests check that an empty
 * note is refused and that a signed-out user gets a login toast.
 */
package draderel.proshnobank

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyNoteActivityTest {


    /**
     * The latest dialog, either the note dialog or the delete confirmation.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Fills the open note dialog and presses its first button. */
    private fun save(title: String, content: String) {
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.etNoteTitle)!!.setText(title)
        dialog.findViewById<EditText>(R.id.etNoteContent)!!.setText(content)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the database write and the list refresh the button triggers.
        idle()
    }

    private fun open(): MyNoteActivity =
        Robolectric.buildActivity(MyNoteActivity::class.java).setup().visible().get().also { idle() }

    @Test
    fun notesAreAddedEditedAndDeletedNewestFirst() {
        val uid = signUp()
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.notesRecyclerView)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun titles() = (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.noteTitle).text.toString() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyState).visibility)

        activity.findViewById<View>(R.id.fabAddNote).performClick()
        save("Syllabus", "Bangla, English")
        assertEquals("নোট সংরক্ষিত হয়েছে ✓", latestToast())
        Thread.sleep(5) // note ids are the time in milliseconds
        activity.findViewById<View>(R.id.fabAddNote).performClick()
        save("", "Read Math")
        // Newest first: the untitled note is at position 0. A blank title is shown with the
        // no-title placeholder.
        assertEquals(listOf("শিরোনাম নেই", "Syllabus"), titles())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyState).visibility)

        // Row 1 is the older Syllabus note; tapping it opens the dialog filled with its content.
        row(1).performClick()
        assertEquals("Bangla, English", dialog().findViewById<EditText>(R.id.etNoteContent)!!.text.toString())
        // The edit gets a later time than the untitled note, so afterwards it moves to the top.
        Thread.sleep(5)
        save("Syllabus 2025", "Bangla, English, GK")
        assertEquals("নোট আপডেট হয়েছে ✓", latestToast())
        assertEquals(listOf("Syllabus 2025", "শিরোনাম নেই"), titles())
        assertEquals("Bangla, English, GK", row(0).findViewById<TextView>(R.id.noteContent).text.toString())
        val notes = read("notes/$uid").value as Map<*, *>
        // Still two notes: the edit changed the note in place and added none.
        assertEquals(2, notes.size)
        // The placeholder is also stored as the untitled note's title.
        assertEquals(setOf("Syllabus 2025", "শিরোনাম নেই"), notes.values.map { (it as Map<*, *>)["title"] }.toSet())

        row(0).findViewById<View>(R.id.btnDeleteNoteContainer).performClick()
        // Deleting row 0, the edited note, takes effect only after the confirmation is accepted.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("নোট মুছা হয়েছে", latestToast())
        assertEquals(listOf("শিরোনাম নেই"), titles())
        assertEquals(listOf("Read Math"), (read("notes/$uid").value as Map<*, *>).values.map { (it as Map<*, *>)["content"] })
    }

    @Test
    fun emptyNoteIsRefused() {
        val uid = signUp()
        val activity = open()
        activity.findViewById<View>(R.id.fabAddNote).performClick()
        // A title of spaces with empty content counts as empty.
        save("  ", "")
        assertEquals("শিরোনাম বা বিষয়বস্তু লিখুন", latestToast())
        // Nothing was written under the user's notes.
        assertNull(read("notes/$uid").value)
    }

    @Test
    fun signedOutUserIsAskedToLogIn() {
        // Signing out before opening makes the screen show the login-required toast.
        FirebaseAuth.getInstance().signOut()
        open()
        assertEquals("লগইন প্রয়োজন", latestToast())
    }
}
