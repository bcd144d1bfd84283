/*
 * Tests the home screen MainActivity under Robolectric. Each test resets the server and registers
 * FirebaseInitProvider, then opens the screen signed in, through openMain or by hand. Data is
 * pushed through db(...) paths and idle() runs the resulting callbacks, after which visibility,
 * text and the intents read through nextStarted are checked. The tests cover the redirect for a
 * signed-out user, the banner carousel, category and shortcut cards, the drawer header and menu,
 * notifications raised by new database entries, the ad fallback, and bottom navigation across
 * Main, Leaderboard and Routine.
 */
package draderel.proshnobank

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        resetServer()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    // Signs a new user in; takes away the POST_NOTIFICATIONS request that opening starts.
    private fun openMain(): MainActivity {
        signUp()
        // Taking the permission request here means later click() calls on this screen read only
        // the launch their own click caused.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(); nextStarted(it) }
    }

    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /**
     * Returns the launch caused by the click, or null when it started nothing; several checks rely
     * on that null.
     */
    private fun Activity.click(id: Int): Intent? { findViewById<View>(id).performClick(); return nextStarted(this) }

    /**
     * The !! makes a click that launched nothing fail the test at this point.
     */
    private fun Intent?.target() = this!!.component!!.className

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Advances the main looper clock so delayed tasks come due, such as the carousel's
     * three-second step.
     */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun signedOutUserIsSentToLoginAndSignedInUserStays() {
        // No user is signed in yet, so the screen sends the user to login and finishes.
        val out = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(out).target())
        assertTrue(out.isFinishing)

        signUp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(main.isFinishing)
        // Robolectric shows the permission request as a started activity with this action; it is
        // how a signed-in open is told apart from a redirect.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(main)!!.action)
    }

    @Test
    fun bannersReplaceTheShimmerAndOpenTheirLinks() {
        val main = openMain()
        val pager = main.findViewById<ViewPager2>(R.id.bannerViewPager)
        // Until banner data arrives, the shimmer is shown and the pager is hidden.
        assertEquals(listOf(VISIBLE, GONE), listOf(main.shown(R.id.bannerShimmer), pager.visibility))

        // Two banners: a has text and a link, and b has only an image.
        db("study_exams/banners/bankquestion").setValue(mapOf(
            "a" to mapOf("title" to "Live exam", "subtitle" to "Friday", "actionUrl" to "https://x.example/a"),
            "b" to mapOf("imageUrl" to "https://x.example/b.png")))
        idle()
        assertEquals(listOf(GONE, VISIBLE), listOf(main.shown(R.id.bannerShimmer), pager.visibility))
        // One dot per banner: with two banners, dot3 stays hidden.
        assertEquals(listOf(VISIBLE, VISIBLE, GONE), listOf(R.id.dot1, R.id.dot2, R.id.dot3).map { main.shown(it) })
        val page0 = slide(pager, 0)
        assertEquals("Live exam", page0.findViewById<TextView>(R.id.bannerTitle).text)
        assertEquals("Friday", page0.findViewById<TextView>(R.id.bannerSubtitle).text)
        page0.performClick()
        val link = nextStarted(main)!!
        // Clicking a slide that has an actionUrl opens that URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://x.example/a", link.action to link.dataString)

        // Three seconds later the carousel moves on by itself and the second dot grows.
        passTime(3)
        assertEquals(1, pager.currentItem)
        val px = main.resources.displayMetrics.density
        // Dot widths are dp times density. At density 2.0, for example, the inactive dot1 is 16 px
        // and the active dot2 is 48 px.
        assertEquals(listOf((8 * px).toInt(), (24 * px).toInt()),
            listOf(R.id.dot1, R.id.dot2).map { main.findViewById<View>(it).layoutParams.width })
        pager.setCurrentItem(1, false)
        // Slide b has only imageUrl, so its image card is shown and its text layout is hidden.
        assertEquals(listOf(VISIBLE, GONE), listOf(R.id.cardBannerImage, R.id.textBannerLayout).map { slide(pager, 1).findViewById<View>(it).visibility })

        // An emptied node keeps the slides already shown.
        db("study_exams/banners/bankquestion").removeValue()
        idle()
        assertEquals(2, pager.adapter!!.itemCount)
    }

    private fun slide(pager: ViewPager2, position: Int): View {
        // ViewPager2 binds no pages until it is measured and laid out. A fixed 1080x400 size lets
        // its inner RecyclerView, child 0, create the view holder asked for.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 400)
        idle()
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun eachCategoryCardOpensItsCategory() {
        val main = openMain()
        // All twelve category cards. Each one must send its own visible text as CATEGORY_NAME.
        for (id in listOf(R.id.cardBcs, R.id.cardNtrca, R.id.cardPrimary, R.id.cardBank, R.id.cardRailway, R.id.cardSocial,
                R.id.cardHealth, R.id.cardBar, R.id.cardBpsc, R.id.cardNsi, R.id.cardElectricity, R.id.cardOther)) {
            val started = main.click(id)
            assertEquals(CategoryQuestionsActivity::class.java.name, started.target())
            assertEquals(main.text(id), started!!.getStringExtra("CATEGORY_NAME"))
        }
    }

    @Test
    fun shortcutsAndHeaderButtonsOpenTheirScreens() {
        val main = openMain()
        // Each of the nine views is mapped to the screen it must open.
        mapOf(R.id.cardAgeCalc to AgeCalculatorActivity::class.java, R.id.searchBarContainer to QuestionSearchActivity::class.java,
            R.id.btnNotification to NotificationActivity::class.java, R.id.btnSettings to SettingsActivity::class.java,
            R.id.cardJobCircular to JobCircularActivity::class.java, R.id.cardLiveExam to LiveExamActivity::class.java,
            R.id.cardCurrentAffairs to CurrentAffairsActivity::class.java, R.id.cardMyNote to MyNoteActivity::class.java,
            R.id.cardPdf to PdfCategoryActivity::class.java
        ).forEach { (id, target) -> assertEquals(target.name, main.click(id).target()) }
    }

    @Test
    fun drawerHeaderShowsTheUserAndIsReadAgainOnResume() {
        val email = uniqueEmail()
        val uid = signUp(email)
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
        // profilePic is stored as a string. The test checks only that the avatar ends up as a
        // BitmapDrawable.
        db("users/$uid").setValue(mapOf("name" to "Rahim", "phone" to "01711111111", "profilePic" to png))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val main = controller.get()
        assertEquals(listOf("Rahim", "01711111111"), listOf(main.text(R.id.tvDrawerUserName), main.text(R.id.tvDrawerUserPhone)))
        val avatar = main.findViewById<ImageView>(R.id.ivDrawerUserAvatar)
        assertTrue(avatar.drawable is BitmapDrawable)
        // Zero left padding once a real picture replaces the default icon.
        assertEquals(0, avatar.paddingLeft)

        // Read again on resume: with no node, the default name and the email.
        db("users/$uid").removeValue()
        // pause and resume make the screen read the node again. With the node removed, the default
        // name is shown, and the email takes the phone's place.
        controller.pause().resume()
        idle()
        assertEquals(listOf("প্রশ্নব্যাংক ইউজার", email), listOf(main.text(R.id.tvDrawerUserName), main.text(R.id.tvDrawerUserPhone)))
    }

    @Test
    fun drawerMenuItemsDoTheirActions() {
        val main = openMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer slides over frames: time passes and the host draws (computeScroll).
        fun frames() { passTime(1); repeat(2) { drawer.computeScroll(); idle() } }
        main.click(R.id.btnMenu)
        frames()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Home launches nothing; it only closes the drawer.
        assertNull(main.click(R.id.menuHome))
        frames()
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))

        assertEquals(ProfileActivity::class.java.name, main.click(R.id.drawerHeaderContainer).target())
        assertEquals(AboutActivity::class.java.name, main.click(R.id.menuAboutUs).target())
        assertEquals(DeveloperActivity::class.java.name, main.click(R.id.menuDeveloper).target())
        assertEquals("https://social.example/page", main.click(R.id.menuFacebookPage)!!.dataString)
        assertEquals("https://social.example/group", main.click(R.id.menuFacebookGroup)!!.dataString)
        // Share goes through a chooser, so the ACTION_SEND intent sits inside EXTRA_INTENT.
        val share = main.click(R.id.menuAppShare)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=draderel.proshnobank"))
        val mail = main.click(R.id.menuCustomerSupport)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:support@app.example", mail.action to mail.dataString)
        // Both items open PrivacyPolicyActivity with the same URL; only TITLE_EXTRA differs.
        for ((id, title) in listOf(R.id.menuPiracyReport to "প্রাইভেসি পলিসি", R.id.menuTermsConditions to "প্রাইভেসি পলিসি ও শর্তাবলী")) {
            val policy = main.click(id)!!
            assertEquals(PrivacyPolicyActivity::class.java.name, policy.target())
            assertEquals(listOf("https://policy.example/home", title), listOf(policy.getStringExtra("URL_EXTRA"), policy.getStringExtra("TITLE_EXTRA")))
        }

        // With no app to open them, the link and the mail address end in toasts.
        shadowOf(main.application).checkActivities(true)
        main.click(R.id.menuFacebookPage)
        assertEquals("ব্রাউজার খুলতে পারছে না", latestToast())
        main.click(R.id.menuCustomerSupport)
        assertEquals("support@app.example", latestToast())
    }

    @Test
    fun onlyANotificationAddedAfterOpeningIsPosted() {
        val notifications = db("notifications/bankquestion")
        // n1 exists before the screen opens, so it must not be posted.
        notifications.child("n1").setValue(mapOf("title" to "Old", "desc" to "seen", "timestamp" to 1))
        // The permission is granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signUp()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get().also { idle() }
        val manager = shadowOf(main.getSystemService(NotificationManager::class.java))
        // Zero: the entry that existed at opening time posted nothing.
        assertEquals(0, manager.size())

        notifications.child("n2").setValue(mapOf("title" to "New exam", "desc" to "Friday 10am", "timestamp" to 2))
        idle()
        assertEquals(1, manager.size())
        val posted = manager.allNotifications[0]
        assertEquals("New exam" to "Friday 10am", shadowOf(posted).contentTitle to shadowOf(posted).contentText)
        // Tapping the posted notification opens NotificationActivity.
        assertEquals(NotificationActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.target())

        // Without the permission nothing more is posted, but the newest id is still kept.
        shadowOf(main.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.child("n3").setValue(mapOf("title" to "Quiet", "desc" to "no", "timestamp" to 3))
        idle()
        assertEquals(1, manager.size())
        // The kept id is read straight from the private notif_prefs file.
        assertEquals("n3", main.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE).getString("last_notified_id", null))

        // A home screen that was refreshed and left posts nothing more and takes no new banner.
        shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        refreshAndLeave(home)
        notifications.child("n4").setValue(mapOf("title" to "Later", "desc" to "no", "timestamp" to 4))
        db("study_exams/banners/bankquestion/b/title").setValue("Later")
        idle()
        assertEquals(1, manager.size())
        // Zero items: the banner written after leaving never reached the adapter.
        assertEquals(0, main.findViewById<ViewPager2>(R.id.bannerViewPager).adapter!!.itemCount)
    }

    @Test
    fun adCardShowsTheFallbackView() {
        val main = openMain()
        // No ad loads in the test, so the ad container is hidden and the fallback view is shown
        // inside the ad card.
        assertEquals(listOf(VISIBLE, GONE, VISIBLE), listOf(R.id.cardAdMain, R.id.adContainerMain, R.id.adFallbackView).map { main.shown(it) })
    }

    @Test
    fun bottomNavigationFromHomeLeaderboardAndRoutine() {
        val main = openMain()
        // The home tab is marked by its pill, with its icon hidden.
        assertEquals(listOf(VISIBLE, GONE), listOf(main.shown(R.id.navHomePill), main.shown(R.id.navHomeIcon)))
        assertEquals(RoutineActivity::class.java.name, main.click(R.id.navRoutine).target())
        assertEquals(LeaderboardActivity::class.java.name, main.click(R.id.navLeaderboard).target())
        assertEquals(ProfileActivity::class.java.name, main.click(R.id.navProfile).target())
        // Navigating from home does not finish MainActivity.
        assertFalse(main.isFinishing)

        // Leaderboard and Routine mark their own tab, which does nothing; the others open and close them.
        for ((screen, own) in listOf(LeaderboardActivity::class.java to "Leaderboard", RoutineActivity::class.java to "Routine")) {
            val first = open(screen)
            // Ids are built from "nav" plus a name, so one loop serves both screens; getIdentifier
            // returns 0 if a name is missing.
            fun id(name: String) = first.resources.getIdentifier("nav$name", "id", first.packageName)
            assertEquals(listOf(VISIBLE, GONE), listOf(first.shown(id("${own}Pill")), first.shown(id("${own}Icon"))))
            assertNull(first.click(id(own)))
            assertFalse(first.isFinishing)
            val tabs = mapOf("Home" to MainActivity::class.java, "Routine" to RoutineActivity::class.java,
                "Leaderboard" to LeaderboardActivity::class.java, "Profile" to ProfileActivity::class.java) - own
            for ((tab, target) in tabs) {
                // A fresh screen for each tab, because a tab click finishes the screen it was made
                // on.
                val a = open(screen)
                val started = a.click(id(tab))
                assertEquals(target.name, started.target())
                // Going back home uses CLEAR_TOP and SINGLE_TOP exactly, so an existing
                // MainActivity is reused instead of stacked.
                if (tab == "Home") assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, started!!.flags)
                assertTrue(a.isFinishing)
            }
        }
    }
}
