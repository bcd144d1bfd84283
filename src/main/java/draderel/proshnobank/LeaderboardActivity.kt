/*
 * Builds and shows a leaderboard from exam results stored in Firebase Realtime Database. On start
 * and on each pull-to-refresh, loadLeaderboardData reads the live exam keys and
 * fetchFromExamResults reads their results. processExamResultsSnapshot and parseUserResult then
 * sum each user's results into one map shared by all the callbacks. finalizeLeaderboard sorts and
 * ranks that map into allLeaderboardItems. updateUI renders the signed-in user's banner, the
 * top-three podium and the rest of the list. fetchUserProfiles then fills in names and pictures
 * for the top 50 and renders again when anything changes.
 */
package draderel.proshnobank

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

/**
 * Every lateinit view field is assigned in onCreate before the first load starts, so the database
 * callbacks never see an unset view.
 */
class LeaderboardActivity : AppCompatActivity() {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var rvLeaderboard: RecyclerView
    private lateinit var tvEmptyState: TextView

    private lateinit var cardMyRank: View
    private lateinit var tvMyRankBadge: TextView
    private lateinit var tvMyName: TextView
    private lateinit var tvMyScore: TextView

    /**
     * Podium containers for ranks 1 to 3; updateUI makes a slot INVISIBLE rather than GONE when it
     * has no entry, so the podium keeps its layout space.
     */
    private lateinit var podiumRank1: View
    private lateinit var podiumRank2: View
    private lateinit var podiumRank3: View

    private lateinit var ivPodium1: ImageView
    private lateinit var ivPodium2: ImageView
    private lateinit var ivPodium3: ImageView

    private lateinit var tvPodiumName1: TextView
    private lateinit var tvPodiumName2: TextView
    private lateinit var tvPodiumName3: TextView

    private lateinit var tvPodiumScore1: TextView
    private lateinit var tvPodiumScore2: TextView
    private lateinit var tvPodiumScore3: TextView

    /**
     * Set once in onCreate from the signed-in user, or left empty when nobody is signed in; used
     * to find the user's own row and passed to the adapter.
     */
    private var currentUid = ""
    /**
     * Replaced in full by finalizeLeaderboard and read by updateUI; fetchUserProfiles changes the
     * name and profilePic of these same item objects in place.
     */
    private val allLeaderboardItems = mutableListOf<LeaderboardItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The dark style passed to edge-to-edge is followed by a direct navigationBarColor
        // assignment after the layout is set, and both use the same color.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_leaderboard)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Get current User's ID
        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUid = currentUser?.uid ?: ""

        val spacer = findViewById<View>(R.id.statusBarSpacer)
        val mainLayout = findViewById<View>(R.id.leaderboardMain)

        if (mainLayout != null) {
            // The top inset becomes the spacer's height instead of top padding, so the spacer
            // fills the status-bar area while the sides and bottom are padded.
            ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

                // ১. স্ট্যাটাস বার স্পেসারটি ডাইনামিক হাইট দিয়ে সেট করা
                spacer.layoutParams.height = systemBars.top
                // Changing layoutParams.height in place does not trigger a new layout pass by
                // itself, so one is requested here.
                spacer.requestLayout()

                // ২. মেইন সেফ জোনের প্যাডিং সেটআপ (শুধু পাশ এবং নীচ, টপ বাদে)
                view.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
                // Returning the insets unconsumed lets child views still receive them.
                insets
            }
        }

        // Back button setup
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // View initialization
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        rvLeaderboard = findViewById(R.id.rvLeaderboard)
        tvEmptyState = findViewById(R.id.tvEmptyState)

        cardMyRank = findViewById(R.id.cardMyRank)
        tvMyRankBadge = findViewById(R.id.tvMyRankBadge)
        tvMyName = findViewById(R.id.tvMyName)
        tvMyScore = findViewById(R.id.tvMyScore)

        podiumRank1 = findViewById(R.id.podiumRank1)
        podiumRank2 = findViewById(R.id.podiumRank2)
        podiumRank3 = findViewById(R.id.podiumRank3)

        ivPodium1 = findViewById(R.id.ivPodium1)
        ivPodium2 = findViewById(R.id.ivPodium2)
        ivPodium3 = findViewById(R.id.ivPodium3)

        tvPodiumName1 = findViewById(R.id.tvPodiumName1)
        tvPodiumName2 = findViewById(R.id.tvPodiumName2)
        tvPodiumName3 = findViewById(R.id.tvPodiumName3)

        tvPodiumScore1 = findViewById(R.id.tvPodiumScore1)
        tvPodiumScore2 = findViewById(R.id.tvPodiumScore2)
        tvPodiumScore3 = findViewById(R.id.tvPodiumScore3)

        // A vertical linear layout manager must be set, or the RecyclerView does not lay out any
        // rows from the adapter.
        rvLeaderboard.layoutManager = LinearLayoutManager(this)

        // Swipe to refresh logic
        swipeRefreshLayout.setOnRefreshListener {
            // A refresh reruns the whole pipeline from the live-exam keys; loadLeaderboardData
            // shows the spinner itself, and finalizeLeaderboard hides it.
            loadLeaderboardData()
        }

        setupBottomNav()
        // The first load runs last, after all views are bound, because its callbacks write to
        // those views.
        loadLeaderboardData()
    }

    /**
     * Marks the leaderboard tab as active by showing its pill, hiding its icon and coloring its
     * label. The nullable lookups let the layout leave out any nav view without a crash.
     */
    private fun setupBottomNav() {
        val green = ContextCompat.getColor(this, R.color.primary_green)

        findViewById<View>(R.id.navLeaderboardPill)?.apply {
            visibility = View.VISIBLE
            background = ContextCompat.getDrawable(this@LeaderboardActivity, R.drawable.bg_bottom_nav_active)
        }
        findViewById<View>(R.id.navLeaderboardIcon)?.visibility = View.GONE
        findViewById<TextView>(R.id.navLeaderboardText)?.setTextColor(green)

        findViewById<View>(R.id.navHome)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity instance forward and
                // removes the activities above it, instead of stacking a new home screen.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            // Passing zero animations both after starting the next screen and after finish
            // suppresses the enter and exit transitions, so the tab switch looks instant.
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }

        findViewById<View>(R.id.navRoutine)?.setOnClickListener {
            // Routine and profile are started without flags, and this activity then finishes, so
            // the leaderboard is not left in the back stack.
            val intent = Intent(this, RoutineActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }

        // Tapping the tab that is already shown does nothing.
        findViewById<View>(R.id.navLeaderboard)?.setOnClickListener { }

        findViewById<View>(R.id.navProfile)?.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * First stage of loading: a single read of the live exam node, from which only the child keys
     * are used, never their values.
     */
    private fun loadLeaderboardData() {
        swipeRefreshLayout.isRefreshing = true

        // Retrieve the keys of the live exams
        val liveRef = FirebaseDatabase.getInstance().getReference("study_exams/live_exams/bankquestion")
        liveRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(liveSnapshot: DataSnapshot) {
                val examKeys = mutableListOf<String>()
                for (data in liveSnapshot.children) {
                    val key = data.key
                    // Null or empty keys are skipped so that no child path is built from them.
                    if (!key.isNullOrEmpty()) {
                        examKeys.add(key)
                    }
                }
                fetchFromExamResults(examKeys)
            }

            override fun onCancelled(error: DatabaseError) {
                // A failed read goes on with no keys, which switches fetchFromExamResults to
                // scanning all of exam_results.
                fetchFromExamResults(emptyList())
            }
        })
    }

    /**
     * Both branches write into the same userStatsMap and call finalizeLeaderboard once all reads
     * have been answered. With keys, each exam gets its own read of exam_results/key; without
     * keys, the whole exam_results node is read at once.
     */
    private fun fetchFromExamResults(examKeys: List<String>) {
        // Map<UID, LeaderboardItem> containing aggregated statistics
        val userStatsMap = mutableMapOf<String, LeaderboardItem>()

        if (examKeys.isNotEmpty()) {
            // Countdown shared by all per-exam callbacks. Success and failure both decrement it,
            // so a failed exam is simply left out. With 3 keys, only the third callback to arrive
            // (at 0) runs finalizeLeaderboard.
            var pendingRequests = examKeys.size
            for (key in examKeys) {
                val resultRef = FirebaseDatabase.getInstance().getReference("exam_results").child(key)
                resultRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(resultSnapshot: DataSnapshot) {
                        processExamResultsSnapshot(resultSnapshot, userStatsMap)
                        pendingRequests--
                        if (pendingRequests == 0) {
                            finalizeLeaderboard(userStatsMap)
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        pendingRequests--
                        if (pendingRequests == 0) {
                            finalizeLeaderboard(userStatsMap)
                        }
                    }
                })
            }
        } else {
            // Check all exam_results
            val allResultsRef = FirebaseDatabase.getInstance().getReference("exam_results")
            allResultsRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    processExamResultsSnapshot(snapshot, userStatsMap)
                    finalizeLeaderboard(userStatsMap)
                }

                override fun onCancelled(error: DatabaseError) {
                    finalizeLeaderboard(userStatsMap)
                }
            })
        }
    }

    /**
     * Works out the shape of the snapshot from its first child only. For exam_results/key, the
     * first child is a user, its children are leaf fields with no "score" child, so isRootNode is
     * false. For all of exam_results, the first child is an exam whose children are users holding
     * "score", so isRootNode is true. A missing or empty snapshot leaves the map unchanged.
     */
    private fun processExamResultsSnapshot(snapshot: DataSnapshot, userStatsMap: MutableMap<String, LeaderboardItem>) {
        if (!snapshot.exists()) return

        // If the first child's children hold result fields, the snapshot is keyed by exam (ExamKey -> UserMap),
        // otherwise it is keyed directly by user UIDs
        val firstChild = snapshot.children.firstOrNull() ?: return
        val firstItemChildren = firstChild.children
        val isRootNode = firstItemChildren.any { it.hasChild("score") || it.hasChild("correctCount") || it.hasChild("correct") }

        if (isRootNode) {
            // Structured by Exam Keys, each containing user maps
            for (examSnap in snapshot.children) {
                for (userSnap in examSnap.children) {
                    parseUserResult(userSnap, userStatsMap)
                }
            }
        } else {
            // Structured directly by User UIDs
            for (userSnap in snapshot.children) {
                parseUserResult(userSnap, userStatsMap)
            }
        }
    }

    private fun parseUserResult(userSnap: DataSnapshot, userStatsMap: MutableMap<String, LeaderboardItem>) {
        // The name is taken from the result record and falls back to the fixed placeholder name
        // when it is absent or empty.
        val uid = userSnap.key ?: return
        val name = userSnap.child("name").getValue(String::class.java)?.takeIf { it.isNotEmpty() } ?: "পরীক্ষার্থী"

        // The score is read as a Double, then as a Long, and is 0.0 when it is stored as neither.
        val scoreVal = userSnap.child("score").getValue(Double::class.java)
        val score = scoreVal ?: (userSnap.child("score").getValue(Long::class.java)?.toDouble() ?: 0.0)

        // The newer field names correctCount and wrongCount are preferred; correct and wrong are
        // the fallbacks, and a missing count becomes 0.
        val correct = userSnap.child("correctCount").getValue(Long::class.java)?.toInt()
            ?: (userSnap.child("correct").getValue(Long::class.java)?.toInt() ?: 0)
        val wrong = userSnap.child("wrongCount").getValue(Long::class.java)?.toInt()
            ?: (userSnap.child("wrong").getValue(Long::class.java)?.toInt() ?: 0)

        // A user "passes" an exam if their score is at least 40% of the attempted questions
        val passed = ((correct + wrong) > 0 && score >= (0.4 * (correct + wrong))).let {
            if (it) 1 else 0
        }

        // Each result record adds one exam to its user's totals. Name and profilePic come only
        // from the first record seen for a uid; later records only add to the numeric totals.
        if (userStatsMap.containsKey(uid)) {
            val existing = userStatsMap[uid]!!
            userStatsMap[uid] = existing.copy(
                totalScore = existing.totalScore + score,
                totalCorrect = existing.totalCorrect + correct,
                totalWrong = existing.totalWrong + wrong,
                totalExams = existing.totalExams + 1,
                passedExams = existing.passedExams + passed
            )
        } else {
            userStatsMap[uid] = LeaderboardItem(
                uid = uid,
                name = name,
                profilePic = "",
                totalScore = score,
                totalCorrect = correct,
                totalWrong = wrong,
                totalExams = 1,
                passedExams = passed
            )
        }
    }

    /**
     * Runs on the last database callback. It stops the refresh spinner and rebuilds the ranked
     * list from the summed map.
     */
    private fun finalizeLeaderboard(userStatsMap: Map<String, LeaderboardItem>) {
        swipeRefreshLayout.isRefreshing = false
        allLeaderboardItems.clear()
        allLeaderboardItems.addAll(userStatsMap.values)

        // Sort by multi-criteria: Total Score (Desc) -> Total Correct (Desc) -> Total Passed (Desc)
        allLeaderboardItems.sortWith(
            compareByDescending<LeaderboardItem> { it.totalScore }
                .thenByDescending { it.totalCorrect }
                .thenByDescending { it.passedExams }
        )

        // Populate accurate sequential ranks (1, 2, 3...)
        for (i in allLeaderboardItems.indices) {
            // Ranks are list positions, so users who tie on every key still get different ranks.
            allLeaderboardItems[i].rank = i + 1
        }

        // Only this method sets the empty-state text; updateUI only toggles its visibility.
        if (allLeaderboardItems.isEmpty()) {
            tvEmptyState.visibility = View.VISIBLE
            tvEmptyState.text = "কোনো পরীক্ষার্থীর ডেটা পাওয়া যায়নি"
        } else {
            tvEmptyState.visibility = View.GONE
        }

        // Bind UI Elements
        updateUI()

        // Get updated Name/Base64 Images from "users/{uid}" nodes
        fetchUserProfiles(allLeaderboardItems.take(50))
    }

    /**
     * Reads users/{uid} once for each item and changes the shared item objects directly. A name is
     * replaced only while the item holds the placeholder or an empty name. A picture is replaced
     * whenever it is non-empty and different. Each change triggers a full updateUI, so up to 50
     * re-renders can follow one load; failed reads are ignored.
     */
    private fun fetchUserProfiles(items: List<LeaderboardItem>) {
        val userRef = FirebaseDatabase.getInstance().getReference("users")
        for (item in items) {
            userRef.child(item.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        val latestName = snapshot.child("name").getValue(String::class.java)
                        val latestPic = snapshot.child("profilePic").getValue(String::class.java)

                        var isChanged = false
                        if (!latestName.isNullOrEmpty() && (item.name == "পরীক্ষার্থী" || item.name.isEmpty())) {
                            item.name = latestName
                            isChanged = true
                        }
                        if (!latestPic.isNullOrEmpty() && latestPic != item.profilePic) {
                            item.profilePic = latestPic
                            isChanged = true
                        }
                        if (isChanged) {
                            updateUI()
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        }
    }

    /**
     * Redraws the whole screen from allLeaderboardItems, so it can be called again after each
     * profile update without any other state.
     */
    fun updateUI() {
        if (allLeaderboardItems.isEmpty()) {
            tvEmptyState.visibility = View.VISIBLE
            podiumRank1.visibility = View.INVISIBLE
            podiumRank2.visibility = View.INVISIBLE
            podiumRank3.visibility = View.INVISIBLE
            cardMyRank.visibility = View.GONE
            rvLeaderboard.adapter = null
            return
        }

        tvEmptyState.visibility = View.GONE

        // 1. Render Current User Banner Rank
        val myItem = allLeaderboardItems.find { it.uid == currentUid }
        if (myItem != null) {
            cardMyRank.visibility = View.VISIBLE
            tvMyRankBadge.text = "#${myItem.rank}"
            tvMyName.text = myItem.name
            // The two decimals follow the device locale, so 12.5 shows as "12.50" or "12,50".
            tvMyScore.text = String.format(Locale.getDefault(), "%.2f", myItem.totalScore)
        } else {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser != null) {
                cardMyRank.visibility = View.VISIBLE
                tvMyRankBadge.text = "#--"
                tvMyName.text = currentUser.displayName ?: "আমার নাম"
                tvMyScore.text = "0.00"
            } else {
                cardMyRank.visibility = View.GONE
            }
        }

        // 2. Render Podium Items
        // Top 1
        if (allLeaderboardItems.size >= 1) {
            val p1 = allLeaderboardItems[0]
            podiumRank1.visibility = View.VISIBLE
            tvPodiumName1.text = p1.name
            tvPodiumScore1.text = String.format(Locale.getDefault(), "%.2f", p1.totalScore)
            bindPodiumAvatar(ivPodium1, p1.profilePic)
        } else {
            podiumRank1.visibility = View.INVISIBLE
        }

        // Top 2
        if (allLeaderboardItems.size >= 2) {
            val p2 = allLeaderboardItems[1]
            podiumRank2.visibility = View.VISIBLE
            tvPodiumName2.text = p2.name
            tvPodiumScore2.text = String.format(Locale.getDefault(), "%.2f", p2.totalScore)
            bindPodiumAvatar(ivPodium2, p2.profilePic)
        } else {
            podiumRank2.visibility = View.INVISIBLE
        }

        // Top 3
        if (allLeaderboardItems.size >= 3) {
            val p3 = allLeaderboardItems[2]
            podiumRank3.visibility = View.VISIBLE
            tvPodiumName3.text = p3.name
            tvPodiumScore3.text = String.format(Locale.getDefault(), "%.2f", p3.totalScore)
            bindPodiumAvatar(ivPodium3, p3.profilePic)
        } else {
            podiumRank3.visibility = View.INVISIBLE
        }

        // 3. Render RecyclerView (ranks 4th onwards)
        val filteredList = if (allLeaderboardItems.size > 3) {
            // The list starts at the fourth-ranked item; with 5 items it gets indices 3 and 4.
            // subList returns a view backed by allLeaderboardItems.
            allLeaderboardItems.subList(3, allLeaderboardItems.size)
        } else {
            emptyList()
        }

        // A new adapter is built on every render, receiving the remaining items and the current
        // uid.
        val adapter = LeaderboardAdapter(this, filteredList, currentUid)
        rvLeaderboard.adapter = adapter
    }

    /**
     * Decodes a Base64 picture into the podium image. On success, padding and tint are cleared so
     * the photo fills the view. Empty input, malformed Base64 that makes decode throw, and bytes
     * that are not an image, for which decodeByteArray gives null, all fall through to the
     * placeholder.
     */
    private fun bindPodiumAvatar(imageView: ImageView, base64Pic: String) {
        if (base64Pic.isNotEmpty()) {
            try {
                val imageBytes = Base64.decode(base64Pic, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                    imageView.setPadding(0, 0, 0, 0)
                    imageView.imageTintList = null
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Fallback to person icon placeholder with padding & green tint
        imageView.setImageResource(R.drawable.ic_person)
        // Converts 6 density-independent pixels into pixels; at a density of 3.0 this gives 18.
        val padding = (6 * resources.displayMetrics.density).toInt()
        imageView.setPadding(padding, padding, padding, padding)
        imageView.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary_green))
    }
}
