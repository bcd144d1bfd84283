/*
 * Robolectric tests for JobCircularActivity over records under job_circulars/bankquestion,
 * covering list order, the empty state and what tapping a row does. open sets the activity up and
 * makes it visible so the RecyclerView lays out its rows, then calls idle() before returning.
 */
package draderel.proshnobank

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobCircularActivityTest {

    private fun open(): JobCircularActivity =
        Robolectric.buildActivity(JobCircularActivity::class.java).setup().visible().get().also { idle() }

    @Test
    fun circularsShowNewestFirstAndARowOpensItsLink() {
        resetServer()
        db("job_circulars/bankquestion").setValue(mapOf(
            "c1" to mapOf("title" to "Sonali Bank officer", "date" to "01 Jan 2025", "link" to "https://jobs.example/sonali"),
            "c2" to mapOf("title" to "Janata Bank cash", "date" to "05 Jan 2025", "link" to "")
        ))
        val activity = open()
        val rows = activity.findViewById<RecyclerView>(R.id.rvJobCircular)
        fun row(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()

        // The circular with the later date comes first even though it is stored second, and the
        // progress bar is hidden once rows show.
        assertEquals(listOf("Janata Bank cash", "Sonali Bank officer"), listOf(text(0, R.id.tvTitle), text(1, R.id.tvTitle)))
        assertEquals("05 Jan 2025", text(0, R.id.tvDate))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        // Row 1 has a link, so tapping it starts an ACTION_VIEW intent for that link.
        row(1).findViewById<View>(R.id.itemRoot).performClick()
        val opened = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://jobs.example/sonali", opened.dataString)

        // A circular without a link only names itself.
        row(0).findViewById<View>(R.id.itemRoot).performClick()
        assertEquals("Janata Bank cash", latestToast())
        assertNull(nextStarted(activity))

        // A link that no app on the device opens only says so.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities(true), startActivity throws when nothing resolves the intent, so
        // the same row now yields the toast.
        row(1).findViewById<View>(R.id.itemRoot).performClick()
        assertEquals("ব্রাউজার খোলা যাচ্ছে না", latestToast())
    }

    @Test
    fun noCircularsShowTheEmptyText() {
        resetServer()
        // With no records, the empty text replaces the list and the progress bar is hidden.
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvJobCircular).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
