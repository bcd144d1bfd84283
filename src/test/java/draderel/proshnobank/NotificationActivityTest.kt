/*
 * Drives NotificationActivity under Robolectric with notifications seeded under
 * notifications/bankquestion. It checks row order, relative-time labels, badge colours and icons
 * per type, unread dots, the detail dialog and the mark-all action. Each test seeds its data first
 * and then calls open(), and row() reads bound rows by adapter position. Read state is checked
 * both on screen and in the notif_prefs preferences under read_ids, so the tests also show that a
 * mark survives a reload of the list.
 */
package draderel.proshnobank

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {

    /**
     * Milliseconds in one minute; every timestamp below is a multiple of it, so 3 * 1440 * minute
     * is three days.
     */
    private val minute = 60_000L

    /**
     * Resets before writing so each test starts from only its own items; each pair is a
     * notification key and its fields.
     */
    private fun seed(vararg items: Pair<String, Map<String, Any>>) {
        resetServer()
        db("notifications/bankquestion").setValue(mapOf(*items))
    }

    /**
     * Idles after setup and visible() so the loaded list is bound and laid out before a test reads
     * rows.
     */
    private fun open(): NotificationActivity =
        Robolectric.buildActivity(NotificationActivity::class.java).setup().visible().get().also { idle() }

    /**
     * The !! makes a row that has no laid-out view holder fail the test at once.
     */
    private fun NotificationActivity.row(i: Int): View =
        findViewById<RecyclerView>(R.id.notificationRecyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * An absent set reads as empty, so a test can compare it before anything has been marked.
     */
    private fun readIds(activity: Context) =
        activity.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE).getStringSet("read_ids", emptySet())

    @Test
    fun inboxShowsNewestFirstAndOpeningOneMarksItRead() {
        // One captured now anchors every gap: n4 at now, n1 5 minutes back, n2 120 minutes back (2
        // hours) and n3 three days back.
        val now = System.currentTimeMillis()
        seed(
            "n1" to mapOf("title" to "Live exam", "desc" to "Starts at 8 pm", "type" to "exam", "timestamp" to now - 5 * minute),
            "n2" to mapOf("title" to "New circular", "desc" to "Sonali Bank", "type" to "job", "timestamp" to now - 120 * minute),
            "n3" to mapOf("title" to "Routine", "desc" to "Updated", "type" to "update", "timestamp" to now - 3 * 1440 * minute),
            "n4" to mapOf("title" to "Welcome", "desc" to "Hello", "timestamp" to now)
        )
        val activity = open()
        // Rows are expected newest first, as title, time label, badge tint and icon resource; n4
        // has no type and gets the primary colour and the bell icon.
        val expected = listOf(
            listOf("Welcome", "এইমাত্র", activity.getColor(R.color.primaryColor), R.drawable.ic_notif_bell),
            listOf("Live exam", "5 মিনিট আগে", Color.parseColor("#E53935"), R.drawable.ic_notif_exam),
            listOf("New circular", "2 ঘণ্টা আগে", Color.parseColor("#F57C00"), R.drawable.ic_feature_job_circular),
            listOf("Routine", "3 দিন আগে", Color.parseColor("#0097A7"), R.drawable.ic_bottom_nav_routine)
        )
        expected.forEachIndexed { i, want ->
            val row = activity.row(i)
            val icon = row.findViewById<ImageView>(R.id.imgNotifIcon)
            // All four values are compared as one list, so a failure shows the whole row; the icon
            // is identified by the resource Robolectric recorded when the drawable was created.
            assertEquals(want, listOf(row.text(R.id.txtNotifTitle), row.text(R.id.txtNotifTime),
                row.findViewById<View>(R.id.iconBadgeCard).backgroundTintList!!.defaultColor, shadowOf(icon.drawable).createdFromResId))
            // Nothing has been opened yet, so every row starts unread.
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.unreadDot).visibility)
        }

        // After sorting, row 1 is n1, so this click opens its dialog and marks it read.
        activity.row(1).performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Live exam", dialog.findViewById<TextView>(R.id.dialogNotifTitle).text.toString())
        assertEquals("Starts at 8 pm", dialog.findViewById<TextView>(R.id.dialogNotifDesc).text.toString())
        dialog.findViewById<View>(R.id.btnDialogClose).performClick()
        assertFalse(dialog.isShowing)
        // It stays read when the inbox reloads on a change.
        db("notifications/bankquestion/n5").setValue(mapOf("title" to "Older", "timestamp" to 1L))
        idle()
        // n5 has timestamp 1, so it sorts last and rows 0 and 1 still hold n4 and n1; only n1 has
        // its dot hidden.
        assertEquals(View.GONE, activity.row(1).findViewById<View>(R.id.unreadDot).visibility)
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.unreadDot).visibility)
        // Only the opened item is stored; showing a row does not mark it read.
        assertEquals(setOf("n1"), readIds(activity))

        // An inbox that was refreshed and left no longer follows the notifications.
        val left = refreshAndLeave(Robolectric.buildActivity(NotificationActivity::class.java).setup())
        db("notifications/bankquestion/n6/title").setValue("Later")
        idle()
        // The left screen was built after n5 existed, so it shows 4 seeded items plus n5, which is
        // 5; following the n6 write would make it 6.
        assertEquals(5, itemCount(left, R.id.notificationRecyclerView))
    }

    @Test
    fun markAllReadMarksEveryNotificationOnce() {
        // Neither item has a usable timestamp, so row 0 shows the unknown-time label instead of an
        // age.
        seed("a" to mapOf("title" to "One", "timestamp" to 0L), "b" to mapOf("title" to "Two", "type" to "job"))
        val activity = open()
        assertEquals("অজানা সময়", activity.row(0).text(R.id.txtNotifTime))
        val markAll = activity.findViewById<View>(R.id.btnMarkAllRead)
        markAll.performClick()
        idle()
        // The first press reports success and stores both ids.
        assertEquals("সব বিজ্ঞপ্তি পঠিত হিসেবে চিহ্নিত করা হয়েছে", latestToast())
        assertEquals(setOf("a", "b"), readIds(activity))
        assertEquals(View.GONE, activity.row(0).findViewById<View>(R.id.unreadDot).visibility)
        // With nothing left unread, the second press shows the already-read toast instead.
        markAll.performClick()
        assertEquals("সবগুলো বিজ্ঞপ্তি ইতিমধ্যে পঠিত!", latestToast())
    }

    @Test
    fun emptyInboxShowsTheEmptyStateWithoutMarkAll() {
        // Only the reset runs, with no seed, so the inbox loads nothing.
        resetServer()
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyStateLayout).visibility)
        // Mark-all is hidden when there is nothing to mark.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnMarkAllRead).visibility)
    }
}
