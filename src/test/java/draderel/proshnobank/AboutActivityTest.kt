/*
 * Checks under Robolectric that a click on btnBack in a fully set-up AboutActivity leaves the
 * activity finishing.
 */
package draderel.proshnobank

import android.widget.LinearLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun backButtonClosesTheAboutScreen() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        activity.findViewById<LinearLayout>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
