/*
 * Checks that DeveloperActivity's four contact buttons start, in list order, an email, a dial and
 * two view intents with the expected data and email subject, and that Back finishes the screen.
 * With no app able to handle them, each button shows a toast instead.
 */
package draderel.proshnobank

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeveloperActivityTest {

    private val buttons = listOf(R.id.btnEmail, R.id.btnPhone, R.id.btnSupport, R.id.btnWhatsApp)

    @Test
    fun contactButtonsSendTheirIntents() {
        val a = Robolectric.buildActivity(DeveloperActivity::class.java).setup().get()
        // Each click is followed by nextStarted, so every intent is paired with its button in
        // order.
        val sent = buttons.map { a.findViewById<View>(it).performClick(); nextStarted(a)!! }
        assertEquals(listOf(Intent.ACTION_SENDTO, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW), sent.map { it.action })
        assertEquals(listOf("mailto:developer@mail.example", "tel:01700000000",
            "https://www.facebook.com/example.developer", "https://wa.me/8801700000000"), sent.map { it.dataString })
        assertEquals("ProshnoBank Developer Support", sent[0].getStringExtra(Intent.EXTRA_SUBJECT))

        a.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun withNoAppToHandleThemTheButtonsShowToasts() {
        val a = Robolectric.buildActivity(DeveloperActivity::class.java).setup().get()
        // checkActivities(true) makes startActivity throw for intents that no installed activity
        // resolves. That path produces the toasts: the email and phone buttons show their own
        // address and number, and both links show a browser-failure message.
        shadowOf(a.application).checkActivities(true)
        val toasts = buttons.map { a.findViewById<View>(it).performClick(); latestToast() }
        assertEquals(listOf("developer@mail.example", "01700000000", "ব্রাউজার খোলা সম্ভব হচ্ছে না", "ব্রাউজার খোলা সম্ভব হচ্ছে না"), toasts)
    }
}
