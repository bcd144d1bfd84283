package draderel.proshnobank

import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Job S1: the splash routes after its delay by whether a user is signed in.
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    // The delay runs from onCreate; showing the splash already plays its animations, moving the clock.
    private fun routeAfterDelay(): String? {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).create()
        val created = SystemClock.uptimeMillis()
        val splash = controller.start().postCreate(null).resume().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2199 - SystemClock.uptimeMillis()))
        assertNull(nextStarted(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(splash.isFinishing)
        return nextStarted(splash)?.component?.className
    }

    @Test
    fun opensLoginWhenSignedOutAndHomeWhenSignedIn() {
        resetServer()
        assertEquals(LoginActivity::class.java.name, routeAfterDelay())
        signUp()
        assertEquals(MainActivity::class.java.name, routeAfterDelay())
    }
}
