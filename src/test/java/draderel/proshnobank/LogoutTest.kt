/*
 * Checks that confirming logout signs the user out, finishes the screen and opens LoginActivity,
 * both from MainActivity's drawer item and from SettingsActivity's button. Both tests go through
 * confirmLogout. It resets the server, signs a user up, opens the given screen, clicks the given
 * button, and presses the positive button of the latest AlertDialog.
 */
package draderel.proshnobank

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// Job S9: logout, confirmed, from the drawer and from Settings.
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    private fun confirmLogout(screen: Class<out Activity>, button: Int): Intent {
        resetServer()
        signUp()
        // The provider is set up before the activity is built, so Firebase is initialised by the
        // time the screen starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        val a = Robolectric.buildActivity(screen).setup().get()
        idle()
        a.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(a.isFinishing)
        // Returns the login intent so a caller can check more of it, as the Settings test does
        // with the flags.
        return nextStarted(a)!!.also { assertEquals(LoginActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun logsOutFromTheDrawer() {
        confirmLogout(MainActivity::class.java, R.id.menuLogout)
    }

    @Test
    fun logsOutFromSettingsAndClearsTheTask() {
        val toLogin = confirmLogout(SettingsActivity::class.java, R.id.btnLogout)
        // Flags are compared exactly, so any extra flag on the intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, toLogin.flags)
    }
}
