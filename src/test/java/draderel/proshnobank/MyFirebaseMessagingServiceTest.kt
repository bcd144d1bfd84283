/*
 * Hands FCM RemoteMessages straight to MyFirebaseMessagingService.onMessageReceived, then reads
 * what the shadow NotificationManager holds. One test grants POST_NOTIFICATIONS and sends a
 * message in the notification style, then one that is data only; the other test sends with no
 * permission granted. Titles and texts are read back from the notifications' extras.
 */
package draderel.proshnobank

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Hands a message to the service as FCM does; "gcm.n." keys are the notification payload. */
    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The data map carries both message styles; the builder's address only names the
        // destination.
        service.onMessageReceived(RemoteMessage.Builder("bankquestion@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun pushMessagePostsANotificationThatOpensTheInbox() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("gcm.n.e" to "1", "gcm.n.title" to "Live exam", "gcm.n.body" to "Starts at 8 pm")
        // single() also proves that exactly one notification was posted.
        val shown = posted().single()
        assertEquals("Live exam", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Starts at 8 pm", shown.text(Notification.EXTRA_TEXT))
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, opens.component!!.className)
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masked, so these two flags must be set while other flags on the intent are allowed.
        assertEquals(newTask, opens.flags and newTask)

        // Without the pause, two messages in the same millisecond would share an id, and the
        // second would replace the first.
        Thread.sleep(2) // notification ids are the time in milliseconds
        // Data-only keys: title becomes the title, and desc the text.
        receive("title" to "New circular", "desc" to "Sonali Bank")
        // Both notifications are present now, so the second is found by its title.
        val data = posted().single { it.text(Notification.EXTRA_TITLE) == "New circular" }
        assertEquals("Sonali Bank", data.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun withoutNotificationPermissionNothingIsPosted() {
        // No permission was granted in this test, so the service must not post.
        receive("title" to "New circular", "body" to "Sonali Bank")
        assertTrue(posted().isEmpty())
    }
}
