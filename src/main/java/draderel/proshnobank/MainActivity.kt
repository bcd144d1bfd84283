/*
 * Runs the home screen of the question bank app. At start it sends a user who is not signed in to
 * the login screen; otherwise it wires the cards, drawer, bottom bar and ad, and attaches Firebase
 * listeners. The banner slider is fed by a live database listener into slidesList, which
 * BannerAdapter reads directly, and a Handler rotates its pages only between onResume and onPause.
 * A second live listener on the newest notification record posts a status bar notification when
 * that record changes, and onDestroy detaches both live listeners and the ad view.
 */
package draderel.proshnobank

import android.Manifest
import android.animation.ObjectAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The slide list, banner listener, notification query and listener, and ad view are held in fields
 * so later callbacks and onDestroy can reach the same objects that onCreate set up.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var bannerViewPager: ViewPager2
    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View
    private lateinit var bannerAdapter: BannerAdapter
    private lateinit var auth: FirebaseAuth
    /**
     * Nullable rather than lateinit because banner callbacks touch it with ?. and it is only
     * assigned partway through onCreate.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * The adapter keeps a reference to this same list, so loadDynamicBanners changes it in place
     * and then notifies the adapter instead of building a new adapter.
     */
    private val slidesList = mutableListOf<SlideData>()
    private lateinit var bannerShimmer: FrameLayout
    /**
     * Created when the activity object is built, before onCreate, so onDestroy can always call
     * removeEventListener on it even if onCreate returned early.
     */
    private val bannersRef = FirebaseDatabase.getInstance().getReference("study_exams/banners/bankquestion")
    private var bannersListener: ValueEventListener? = null
    /**
     * The query is kept alongside its listener because Firebase detaches a listener from the exact
     * Query it was added to.
     */
    private var newNotificationQuery: Query? = null
    private var newNotificationListener: ValueEventListener? = null
    /**
     * Kept so onDestroy can destroy the ad view created in initAdMob.
     */
    private var adView: AdView? = null

    private val slideHandler = Handler(Looper.getMainLooper())
    /**
     * Advances one page and then reposts itself, so one post starts an endless loop that only
     * removeCallbacks in onPause stops.
     */
    private val slideRunnable = object : Runnable {
        override fun run() {
            val itemCount = bannerViewPager.adapter?.itemCount ?: 0
            if (itemCount > 0) {
                // The modulo wraps to the first page: with 3 slides and page 2 showing, (2 + 1) %
                // 3 = 0.
                val nextItem = (bannerViewPager.currentItem + 1) % itemCount
                bannerViewPager.setCurrentItem(nextItem, true)
            }
            // Reposts even when there are no items, so the loop keeps polling until slides arrive.
            slideHandler.postDelayed(this, 3000) // 3 seconds auto swipe
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        // A signed-out user is redirected before setContentView, so none of the views or listeners
        // below are created in that case.
        if (auth.currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_main)

        // Configure System Bars
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Setup Edge-to-Edge WindowInsets Padding
        val topHeader = findViewById<View>(R.id.topHeader)
        // Captured once so every inset pass adds the status bar height to the layout's own top
        // padding rather than to padding set by an earlier pass.
        val initialHeaderPaddingTop = topHeader.paddingTop
        // Local var captured by the insets lambda below; -1 marks that the layout height has not
        // been read yet.
        var baseHeaderHeight = -1

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Top padding is left at 0 here because the header itself absorbs the status bar inset
            // below.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)

            // Read the layout xml height of the top header once
            if (baseHeaderHeight == -1) {
                // Read only on the first pass so the height does not grow on repeated inset
                // dispatches: with a 56px header and a 24px inset every pass gives 80px, not 80
                // and then 104.
                baseHeaderHeight = topHeader.layoutParams.height
            }

            // Header padding and absolute height grow by the status bar inset
            topHeader.setPadding(
                topHeader.paddingLeft,
                systemBars.top + initialHeaderPaddingTop,
                topHeader.paddingRight,
                topHeader.paddingBottom
            )

            val params = topHeader.layoutParams
            params.height = baseHeaderHeight + systemBars.top
            topHeader.layoutParams = params

            // Returned unconsumed so child views still receive the insets.
            insets
        }

        // Slider initializations
        bannerViewPager = findViewById(R.id.bannerViewPager)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // A pull to refresh reattaches the banner listener; the spinner is turned off in that
        // listener's callbacks.
        swipeRefreshLayout?.setOnRefreshListener {
            loadDynamicBanners()
        }
        dot1 = findViewById(R.id.dot1)
        dot2 = findViewById(R.id.dot2)
        dot3 = findViewById(R.id.dot3)
        bannerShimmer = findViewById(R.id.bannerShimmer)
        bannerAdapter = BannerAdapter(slidesList)
        bannerViewPager.adapter = bannerAdapter
        
        // Hide banners initially and show shimmer
        bannerViewPager.visibility = View.GONE
        dot1.visibility = View.GONE
        dot2.visibility = View.GONE
        dot3.visibility = View.GONE
        
        startShimmerAnimation()
        loadDynamicBanners()

        // Update active indicator on page change
        bannerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateDots(position)
            }
        })

        // Setup Category Card Click Handlers
        setupCardClicks()

        // Utility Cards Click Handlers
        findViewById<View>(R.id.cardAgeCalc)?.setOnClickListener {
            startActivity(Intent(this, AgeCalculatorActivity::class.java))
        }

        // Setup Search Bar Click
        findViewById<View>(R.id.searchBarContainer)?.setOnClickListener {
            startActivity(Intent(this, QuestionSearchActivity::class.java))
        }

        // Setup Quick Access Layout Clicks
        findViewById<View>(R.id.btnNotification)?.setOnClickListener {
            startActivity(Intent(this, NotificationActivity::class.java))
        }

        findViewById<View>(R.id.btnSettings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        findViewById<View>(R.id.cardJobCircular)?.setOnClickListener {
            startActivity(Intent(this, JobCircularActivity::class.java))
        }

        findViewById<View>(R.id.cardLiveExam)?.setOnClickListener {
            startActivity(Intent(this, LiveExamActivity::class.java))
        }

        findViewById<View>(R.id.cardCurrentAffairs)?.setOnClickListener {
            startActivity(Intent(this, CurrentAffairsActivity::class.java))
        }

        findViewById<View>(R.id.cardMyNote)?.setOnClickListener {
            startActivity(Intent(this, MyNoteActivity::class.java))
        }

        findViewById<View>(R.id.cardPdf)?.setOnClickListener {
            startActivity(Intent(this, PdfCategoryActivity::class.java))
        }

        // Bottom Navigation
        setupBottomNav()


        // AdMob Ad Banner Setup
        initAdMob()

        // Setup Navigation Drawer
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        findViewById<View>(R.id.btnMenu)?.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }

        findViewById<View>(R.id.drawerHeaderContainer)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        loadDrawerUserProfile()

        findViewById<View>(R.id.menuHome)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
        }

        findViewById<View>(R.id.menuAboutUs)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, AboutActivity::class.java))
        }

        findViewById<View>(R.id.menuFacebookPage)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            // Opening the link is wrapped so that a device with no app able to view it shows a
            // toast instead of crashing.
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://social.example/page")
                )
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "ব্রাউজার খুলতে পারছে না", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<View>(R.id.menuFacebookGroup)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://social.example/group")
                )
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "ব্রাউজার খুলতে পারছে না", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<View>(R.id.menuAppShare)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            // The store link is built from the running package name, so it follows the installed
            // application id.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "প্রশ্নব্যাংক অ্যাপ")
            shareIntent.putExtra(Intent.EXTRA_TEXT, "সকল পরীক্ষার প্রশ্ন এক জায়গায় পাবেন প্রশ্নব্যাংক অ্যাপে!\nডাউনলোড করুন: https://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent.createChooser(shareIntent, "শেয়ার করুন"))
        }

        findViewById<View>(R.id.menuCustomerSupport)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            try {
                // ACTION_SENDTO with a mailto address limits the chooser to email apps; if none is
                // installed the address is shown in a long toast instead.
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:support@app.example")
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Customer Support - প্রশ্নব্যাংক")
                startActivity(emailIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "support@app.example", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<View>(R.id.menuPiracyReport)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            // The page address and the title are passed as string extras under the keys URL_EXTRA
            // and TITLE_EXTRA.
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            intent.putExtra("URL_EXTRA", "https://policy.example/home")
            intent.putExtra("TITLE_EXTRA", "প্রাইভেসি পলিসি")
            startActivity(intent)
        }

        findViewById<View>(R.id.menuTermsConditions)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            intent.putExtra("URL_EXTRA", "https://policy.example/home")
            intent.putExtra("TITLE_EXTRA", "প্রাইভেসি পলিসি ও শর্তাবলী")
            startActivity(intent)
        }

        findViewById<View>(R.id.menuDeveloper)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, DeveloperActivity::class.java))
        }

        findViewById<View>(R.id.menuLogout)?.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            // The drawer is closed first, then a confirm dialog asks before signing out; the
            // negative button only dismisses it.
            AlertDialog.Builder(this)
                .setTitle("লগআউট")
                .setMessage("আপনি কি লগআউট করতে চান?")
                .setPositiveButton("হ্যাঁ") { _, _ ->
                    auth.signOut()
                    // After Firebase sign-out the Google client is also signed out; any exception
                    // there is swallowed so the return to the login screen still runs.
                    try {
                        val gso = GoogleSignInOptions.Builder(
                            GoogleSignInOptions.DEFAULT_SIGN_IN
                        ).build()
                        GoogleSignIn.getClient(this, gso).signOut()
                    } catch (_: Exception) {
                    }
                    startActivity(Intent(this, LoginActivity::class.java))
                    // Finishing removes the home screen from the back stack, so back from login
                    // does not return here.
                    finish()
                }
                .setNegativeButton("না", null)
                .show()
        }

        // Request POST_NOTIFICATIONS Permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime prompt exists only from Android 13; it is shown only while the
            // permission is not yet granted, with request code 101.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Setup Notification Channel & Real-time Notifications Listener
        createNotificationChannel()
        listenForNewNotifications()

        // Subscribe to Bankquestion FCM Topic
        FirebaseMessaging.getInstance()
            .subscribeToTopic("bankquestion")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Subscribed to bankquestion topic successfully")
                } else {
                    Log.e("FCM", "Failed to subscribe to FCM topic")
                }
            }
    }

    private fun startShimmerAnimation() {
        // Returns quietly if the layout has no overlay view.
        val shimmerOverlay = findViewById<View>(R.id.shimmerOverlay) ?: return
        // Posted so it runs after layout, when both widths are measured; before that they would be
        // 0.
        bannerShimmer.post {
            val width = bannerShimmer.width.toFloat()
            val shimmerWidth = shimmerOverlay.width.toFloat()
            // Slides the overlay from fully off the left edge to fully off the right: with a
            // 1000px container and a 200px overlay it moves from -200 to 1200 over 1200 ms, then
            // restarts.
            val animator = ObjectAnimator.ofFloat(
                shimmerOverlay,
                "translationX",
                -shimmerWidth,
                width + shimmerWidth
            )
            animator.duration = 1200
            animator.repeatCount = ObjectAnimator.INFINITE
            animator.repeatMode = ObjectAnimator.RESTART
            animator.interpolator = LinearInterpolator()
            animator.start()
        }
    }

    /**
     * The listener stays attached and runs again whenever this node changes, not only once. Each
     * pull to refresh calls this again and replaces the listener.
     */
    private fun loadDynamicBanners() {
        // Removing the old listener first keeps at most one live banner listener, however often
        // refresh is pulled.
        bannersListener?.let { bannersRef.removeEventListener(it) }
        bannersListener = bannersRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Turned off on every callback, including later pushes that were not triggered by
                // a refresh.
                swipeRefreshLayout?.isRefreshing = false // Pull to refresh completion
                if (snapshot.exists()) {
                    val newSlides = mutableListOf<SlideData>()
                    for (child in snapshot.children) {
                        // Any missing or non-string field becomes an empty string, so a child with
                        // no imageUrl is shown as a text banner.
                        val title = child.child("title").getValue(String::class.java) ?: ""
                        val subtitle = child.child("subtitle").getValue(String::class.java) ?: ""
                        val imageUrl = child.child("imageUrl").getValue(String::class.java) ?: ""
                        val actionUrl = child.child("actionUrl").getValue(String::class.java) ?: ""
                        newSlides.add(SlideData(title, subtitle, imageUrl, actionUrl))
                    }
                    // An empty result keeps whatever slides, shimmer and dots were already shown
                    // rather than clearing them.
                    if (newSlides.isNotEmpty()) {
                        slidesList.clear()
                        slidesList.addAll(newSlides)
                        // The adapter reads slidesList directly, so the list must be fully
                        // replaced before this notify.
                        bannerAdapter.notifyDataSetChanged()
                        bannerShimmer.visibility = View.GONE
                        bannerViewPager.visibility = View.VISIBLE
                        // Show dots safely based on valid slides count
                        updateDotsVisibility(newSlides.size)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout?.isRefreshing = false
            }
        })
    }

    /**
     * Only three dots exist, so sizes above three show all three: size 2 shows dot1 and dot2 and
     * hides dot3.
     */
    private fun updateDotsVisibility(size: Int) {
        dot1.visibility = if (size >= 1) View.VISIBLE else View.GONE
        dot2.visibility = if (size >= 2) View.VISIBLE else View.GONE
        dot3.visibility = if (size >= 3) View.VISIBLE else View.GONE
    }

    /**
     * Each card id is paired with the category label that CategoryQuestionsActivity receives as
     * CATEGORY_NAME.
     */
    private fun setupCardClicks() {
        val cardClickPairs = listOf(
            R.id.cardBcs to "বিসিএস প্রিলি",
            R.id.cardNtrca to "এনটিআরসিএ",
            R.id.cardPrimary to "প্রাইমারি শিক্ষক",
            R.id.cardBank to "বাংলাদেশ ব্যাংক",
            R.id.cardRailway to "বাংলাদেশ রেলওয়ে",
            R.id.cardSocial to "সমাজসেবা",
            R.id.cardHealth to "স্বাস্থ্য মন্ত্রণালয়",
            R.id.cardBar to "বার কাউন্সিল",
            R.id.cardBpsc to "বিপিএসসি",
            R.id.cardNsi to "এনএসআই ও ডিজিএফআই",
            R.id.cardElectricity to "বিদ্যুৎ বিভাগ",
            R.id.cardOther to "অন্যান্য জব সলিউশন"
        )

        for ((id, name) in cardClickPairs) {
            // A card missing from the layout is skipped through ?. instead of throwing.
            findViewById<View>(id)?.setOnClickListener {
                val intent = Intent(this, CategoryQuestionsActivity::class.java).apply {
                    putExtra("CATEGORY_NAME", name)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Resizes the dots so the one for the selected page is a wide pill and the others are small
     * circles.
     */
    private fun updateDots(position: Int) {
        // Converts dp to pixels with the screen density, truncated: at density 2.75, 24dp is 66px
        // and 8dp is 22px.
        fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
        
        val targetActiveWidth = dpToPx(24)
        val targetInactiveWidth = dpToPx(8)
        val targetHeight = dpToPx(8)

        // Sets the layout size and background at once; no animator is involved.
        fun animateDot(dot: View, isActive: Boolean) {
            val params = dot.layoutParams
            params.width = if (isActive) targetActiveWidth else targetInactiveWidth
            params.height = targetHeight
            dot.layoutParams = params
            dot.setBackgroundResource(
                if (isActive) R.drawable.bg_dot_active
                else R.drawable.bg_dot_inactive
            )
        }

        // Only positions 0 to 2 have a dot, so when a fourth or later page is selected all three
        // dots take the inactive look.
        animateDot(dot1, position == 0)
        animateDot(dot2, position == 1)
        animateDot(dot3, position == 2)
    }

    /**
     * Builds an anchored adaptive banner size for the screen width in dp.
     */
    private fun getAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics
        // Pixel width divided by density, truncated to an int: 1080px at density 2.75 gives 392.7,
        // so 392dp.
        val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Starts the ads SDK, creates the banner and loads one request; the ad view is only placed
     * into the container once an ad has loaded.
     */
    private fun initAdMob() {
        try {
            MobileAds.initialize(this) {}
            val cardAdMain = findViewById<View>(R.id.cardAdMain)
            // Without the container there is nowhere to place an ad, so the method stops before
            // creating an AdView.
            val adContainer = findViewById<FrameLayout>(R.id.adContainerMain) ?: return
            val fallbackView = findViewById<View>(R.id.adFallbackView)

            val adView = AdView(this)
            // Stored so onDestroy can destroy it.
            this.adView = adView
            adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView.setAdSize(getAdSize())

            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    cardAdMain?.visibility = View.VISIBLE
                    adContainer.visibility = View.VISIBLE
                    fallbackView?.visibility = View.GONE
                    // Clearing first means that if this callback runs again for the same AdView,
                    // it is not added to the container a second time.
                    adContainer.removeAllViews()
                    adContainer.addView(adView)
                    Log.d("AdMob", "Ad loaded successfully!")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    // The card stays visible on failure but shows the fallback view in place of
                    // the empty ad container.
                    cardAdMain?.visibility = View.VISIBLE
                    adContainer.visibility = View.GONE
                    fallbackView?.visibility = View.VISIBLE
                    val errorMsg = "AdMob load failed: ${error.message} (Code: ${error.code})"
                    Log.e("AdMob", errorMsg)
                }
            }

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("AdMob", "Exception in initAdMob: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeCallbacks in onPause, so at most one pending slide step exists across
        // pause and resume cycles.
        slideHandler.postDelayed(slideRunnable, 3000)
        // Rereads the user node on every resume, so drawer name, contact and photo update after
        // returning from another screen.
        loadDrawerUserProfile()
    }

    override fun onPause() {
        super.onPause()
        slideHandler.removeCallbacks(slideRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both persistent listeners are detached here; the profile read is a single-value listener
        // and needs no removal.
        bannersListener?.let { bannersRef.removeEventListener(it) }
        newNotificationListener?.let { newNotificationQuery?.removeEventListener(it) }
        adView?.destroy()
    }

    /**
     * Every field defaults to an empty string, so a SlideData can also be built without arguments.
     */
    data class SlideData(
        val title: String = "",
        val subtitle: String = "",
        val imageUrl: String = "",
        val actionUrl: String = ""
    )

    /**
     * Channels exist only from Android O; below that the builder's channel id is ignored.
     * Recreating an existing channel with the same id does not reset the user's settings for it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Job MCQ Notifications"
            val descriptionText = "Notifications from ProshnoBank"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("draderel_channel_id", name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun listenForNewNotifications() {
        val ref = FirebaseDatabase.getInstance().getReference("notifications/bankquestion")
        // Ordering by timestamp and keeping the last one means the snapshot holds at most one
        // child, the newest record.
        val query = ref.orderByChild("timestamp").limitToLast(1)

        newNotificationQuery = query
        newNotificationListener = query.addValueEventListener(object : ValueEventListener {
            // Lives on the listener object, so it is reset each time this method attaches a new
            // listener.
            private var isFirstCallback = true

            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return

                val lastChild = snapshot.children.firstOrNull() ?: return
                val lastId = lastChild.key ?: return
                val title = lastChild.child("title").value?.toString() ?: ""
                val desc = lastChild.child("desc").value?.toString() ?: ""

                // The last notified id is kept in shared preferences, so it survives restarts of
                // the app.
                val prefs = getSharedPreferences("notif_prefs", Context.MODE_PRIVATE)
                val lastNotifiedId = prefs.getString("last_notified_id", "")

                // Only a change of id counts as new. For example, with "a" stored and "b" newest
                // at launch, the first callback stores "b" without notifying; a later "c" stores
                // "c" and posts a notification.
                if (lastNotifiedId != lastId) {
                    prefs.edit().putString("last_notified_id", lastId).apply()
                    if (!isFirstCallback) {
                        showStatusBarNotification(title, desc)
                    }
                }
                // Set after the check so only the first snapshot after attaching is silent,
                // whether or not its id was new.
                isFirstCallback = false
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun showStatusBarNotification(title: String, desc: String) {
        val intent = Intent(this, NotificationActivity::class.java).apply {
            // These flags start a new task and clear any existing one, so a tap opens
            // NotificationActivity as the only screen in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all of these
        // notifications; FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val largeIconBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

        val builder = NotificationCompat.Builder(this, "draderel_channel_id")
            .setSmallIcon(R.drawable.ic_notification_status_bar)
            .setLargeIcon(largeIconBitmap)
            .setContentTitle(title)
            .setContentText(desc)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(this)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The millisecond time cut to an int gives each call a different id in practice, so
            // new notifications appear alongside older ones instead of replacing them.
            notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
        }
    }

    /**
     * Marks Home as the current tab; the other tabs open their screens with transitions set to
     * none.
     */
    private fun setupBottomNav() {
        val colorActive = ContextCompat.getColor(this, R.color.primary_green)
        // The home item shows the active pill background with the icon hidden and the label in the
        // active color.
        findViewById<View>(R.id.navHomePill)?.apply { 
            visibility = View.VISIBLE
            background = ContextCompat.getDrawable(this@MainActivity, R.drawable.bg_bottom_nav_active)
        }
        findViewById<View>(R.id.navHomeIcon)?.visibility = View.GONE
        findViewById<TextView>(R.id.navHomeText)?.setTextColor(colorActive)

        findViewById<View>(R.id.navRoutine)?.setOnClickListener {
            startActivity(Intent(this, RoutineActivity::class.java))
            // Passing 0, 0 turns off the open animation, so moving between tabs swaps screens
            // without a transition.
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.navLeaderboard)?.setOnClickListener {
            startActivity(Intent(this, LeaderboardActivity::class.java))
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.navProfile)?.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Does a one-shot read of the signed-in user's record and fills the drawer header, falling
     * back to the auth profile where fields are missing.
     */
    private fun loadDrawerUserProfile() {
        // Returns without touching the header when nobody is signed in.
        val user = auth.currentUser ?: return
        val uid = user.uid
        val db = FirebaseDatabase.getInstance()
        val userRef = db.getReference("users").child(uid)

        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    var name = snapshot.child("name").value?.toString()?.trim() ?: ""
                    val phone = snapshot.child("phone").value?.toString()?.trim() ?: ""
                    val pic = snapshot.child("profilePic").value?.toString() ?: ""

                    if (name.isEmpty()) {
                        // Name falls back from the database name, trimmed, to the auth display
                        // name and then to a fixed label.
                        name = user.displayName ?: "প্রশ্নব্যাংক ইউজার"
                    }

                    // The literal text "null" is treated the same as no phone, and the account
                    // email, then a fixed line, are shown instead.
                    val displayContact = if (phone.isNotEmpty() && phone != "null") {
                        phone
                    } else {
                        user.email ?: "সকল পরীক্ষার প্রশ্ন এক জায়গায়"
                    }

                    findViewById<TextView>(R.id.tvDrawerUserName)?.text = name
                    findViewById<TextView>(R.id.tvDrawerUserPhone)?.text = displayContact

                    val ivAvatar = findViewById<ImageView>(R.id.ivDrawerUserAvatar)
                    if (ivAvatar != null && pic.isNotEmpty()) {
                        try {
                            // The profile picture is stored as Base64 text; invalid Base64 throws
                            // and is caught, and bytes that are not an image give a null bitmap,
                            // which leaves the default avatar.
                            val imageBytes = Base64.decode(pic, Base64.DEFAULT)
                            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            if (bitmap != null) {
                                // Padding and tint are cleared so the photo fills the view without
                                // the tint used for the default icon.
                                ivAvatar.setPadding(0, 0, 0, 0)
                                ivAvatar.imageTintList = null
                                ivAvatar.setImageBitmap(bitmap)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    val name = user.displayName.takeUnless { it.isNullOrEmpty() } ?: "প্রশ্নব্যাংক ইউজার"
                    findViewById<TextView>(R.id.tvDrawerUserName)?.text = name
                    val email = user.email
                    // With no email, the contact line keeps whatever text it already had.
                    if (!email.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tvDrawerUserPhone)?.text = email
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * The list passed in is read live, so the owner must call a notify method after changing it.
     */
    class BannerAdapter(private val slides: List<SlideData>) :
        RecyclerView.Adapter<BannerAdapter.ViewHolder>() {

        /**
         * Holds both the text banner and the image banner views so a bound slide can show one and
         * hide the other.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textBannerLayout: View = view.findViewById(R.id.textBannerLayout)
            val titleTextView: TextView = view.findViewById(R.id.bannerTitle)
            val subtitleTextView: TextView = view.findViewById(R.id.bannerSubtitle)
            val cardBannerImage: View = view.findViewById(R.id.cardBannerImage)
            val bannerImage: ImageView = view.findViewById(R.id.bannerImage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_banner_slide, parent, false)
            return ViewHolder(view)
        }

        /**
         * Binding picks the layout per slide, then attaches a click handler for its link.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val slide = slides[position]
            
            // Handle Image Banner vs Text Banner
            if (slide.imageUrl.isNotEmpty()) {
                holder.textBannerLayout.visibility = View.GONE
                holder.cardBannerImage.visibility = View.VISIBLE
                // The image is loaded into the holder's view with Glide.
                Glide.with(holder.itemView.context)
                    .load(slide.imageUrl)
                    .into(holder.bannerImage)
            } else {
                holder.textBannerLayout.visibility = View.VISIBLE
                holder.cardBannerImage.visibility = View.GONE
                holder.titleTextView.text = slide.title
                holder.subtitleTextView.text = slide.subtitle
            }

            // The listener is reset on each bind, so a recycled view always opens the link of the
            // slide it now shows.
            holder.itemView.setOnClickListener {
                // Slides with no actionUrl do nothing when tapped.
                if (slide.actionUrl.isNotEmpty()) {
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(slide.actionUrl)
                        )
                        // The item view's context starts the viewer; if no app can open the link,
                        // the exception is caught and only printed.
                        holder.itemView.context.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * One page per slide; zero slides leaves the pager empty, which the rotation runnable
         * checks for.
         */
        override fun getItemCount(): Int = slides.size
    }

}
