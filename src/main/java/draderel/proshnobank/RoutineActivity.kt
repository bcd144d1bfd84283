/*
 * Shows routine entries read from one Firebase Realtime Database node, split into a live tab and a
 * study-planner tab by each entry's status. onCreate sets up the views, the tabs, pull-to-refresh
 * and the bottom navigation, then calls loadLiveExamRoutine, which attaches a listener that stays
 * attached. Every snapshot rebuilds both in-memory lists. selectTab and displayRoutineList redraw
 * from those lists without going back to the database. isLiveTabSelected is the shared state that
 * every redraw path reads to pick a list, and onDestroy detaches the listener.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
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
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RoutineActivity : AppCompatActivity() {

    private lateinit var rvRoutine: RecyclerView
    private lateinit var tvEmptyState: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    // Custom Tab UI Components
    private lateinit var tabLiveRoutine: TextView
    private lateinit var tabStudyPlanner: TextView

    // Runtime local data caches
    private val liveRoutineList = mutableListOf<RoutineItem>()
    private val studyPlannerList = mutableListOf<RoutineItem>()

    /**
     * Starts true to match the default load in onCreate. selectTab is the only writer, while the
     * refresh handler, onDataChange and onCancelled read it to choose which list to show.
     */
    private var isLiveTabSelected = true
    /**
     * The same reference object is used to add and to remove the listener, so the removal matches
     * the listener that was attached.
     */
    private val routinesRef = FirebaseDatabase.getInstance().getReference("study_exams/routines/bankquestion")
    /**
     * Null until the first load. It holds the last attached listener so a refresh or onDestroy can
     * detach exactly that one.
     */
    private var routinesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(
                Color.parseColor("#1E1E1E")
            )
        )
        setContentView(R.layout.activity_routine)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)
        val mainLayout = findViewById<View>(R.id.routineMain)

        // With edge-to-edge drawing, content can sit under the system bars. The top inset becomes
        // the spacer's height, and the side and bottom insets become padding. Top padding stays 0
        // so the status bar space is not added twice. The insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarSpacer.layoutParams.height = insets.top
            // Changing layoutParams.height alone does not trigger a new measure pass, so a layout
            // is requested explicitly.
            statusBarSpacer.requestLayout()
            v.setPadding(insets.left, 0, insets.right, insets.bottom)
            windowInsets
        }

        // 1. INITIALIZE VIEWS
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        rvRoutine = findViewById(R.id.rvRoutine)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        tabLiveRoutine = findViewById(R.id.tabLiveRoutine)
        tabStudyPlanner = findViewById(R.id.tabStudyPlanner)

        // 2. CONFIGURE RECYCLERVIEW
        rvRoutine.layoutManager = LinearLayoutManager(this)

        // 3. BIND TAB EVALUATION LISTENERS
        tabLiveRoutine.setOnClickListener {
            selectTab(isLive = true)
        }

        tabStudyPlanner.setOnClickListener {
            selectTab(isLive = false)
        }

        // 4. SWIPE-TO-REFRESH: reload the selected tab
        swipeRefreshLayout.setOnRefreshListener {
            // On the live tab, a refresh re-attaches the listener and fetches again. On the
            // planner tab it only shows the list already in memory.
            if (isLiveTabSelected) {
                loadLiveExamRoutine()
            } else {
                loadStudyPlannerRoutine()
            }
        }

        setupBottomNav()

        // 5. LOAD LIVE ROUTINE BY DEFAULT FROM FIREBASE
        loadLiveExamRoutine()
    }

    /**
     * Highlights the selected tab and shows its list
     */
    private fun selectTab(isLive: Boolean) {
        // Set before drawing so that later snapshots and refreshes redraw the same tab.
        isLiveTabSelected = isLive
        val primaryGreen = ContextCompat.getColor(this, R.color.primary_green)

        if (isLive) {
            // Apply Active Pill Selector on Live Tab
            tabLiveRoutine.setBackgroundResource(R.drawable.bg_bottom_nav_active)
            // Tints are cleared on both tabs so the pill drawable keeps its own colours and the
            // inactive tab carries no leftover tint.
            tabLiveRoutine.backgroundTintList = null
            tabLiveRoutine.setTextColor(primaryGreen)

            tabStudyPlanner.background = null
            tabStudyPlanner.backgroundTintList = null
            tabStudyPlanner.setTextColor(Color.WHITE)

            displayRoutineList(liveRoutineList)
        } else {
            // Apply Active Pill Selector on Study Planner Tab
            tabStudyPlanner.setBackgroundResource(R.drawable.bg_bottom_nav_active)
            tabStudyPlanner.backgroundTintList = null
            tabStudyPlanner.setTextColor(primaryGreen)

            tabLiveRoutine.background = null
            tabLiveRoutine.backgroundTintList = null
            tabLiveRoutine.setTextColor(Color.WHITE)

            displayRoutineList(studyPlannerList)
        }
    }

    private fun loadLiveExamRoutine() {
        // The spinner stays on until the first callback, onDataChange or onCancelled, turns it
        // off.
        swipeRefreshLayout.isRefreshing = true

        // addValueEventListener stays attached after the first result, so this callback runs again
        // on every later change under the node. Each run rebuilds both lists and redraws whichever
        // tab is selected. The previous one is dropped so refreshing does not stack listeners.
        routinesListener?.let { routinesRef.removeEventListener(it) }
        routinesListener = routinesRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(routinesSnapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false // Stop pulse animation

                val adminLiveRoutines = mutableListOf<RoutineItem>()
                val adminStudyRoutines = mutableListOf<RoutineItem>()

                // Each child of the node is one entry. A child without a key is skipped, and
                // missing string fields become empty strings, so partial entries still appear in
                // the list.
                for (ds in routinesSnapshot.children) {
                    val id = ds.key ?: continue
                    val title = ds.child("title").getValue(String::class.java) ?: ""
                    val category = ds.child("category").getValue(String::class.java) ?: ""
                    val date = ds.child("date").getValue(String::class.java) ?: ""
                    val time = ds.child("time").getValue(String::class.java) ?: ""

                    // Status defaults to "UPCOMING" when missing
                    var status = ds.child("status").getValue(String::class.java) ?: "UPCOMING"
                    val durationMarks = ds.child("durationMarks").getValue(String::class.java) ?: ""
                    val linkedExamId = ds.child("examId").getValue(String::class.java) ?: ""
                    // When an entry has no nodeName, it falls back to "study_exams".
                    val linkedNodeName = ds.child("nodeName").getValue(String::class.java) ?: "study_exams"

                    // "LIVE" is shown as "ONGOING"
                    if (status == "LIVE") status = "ONGOING"

                    val item = RoutineItem(
                        id = id,
                        title = title,
                        category = category,
                        date = date,
                        time = time,
                        status = status,
                        durationMarks = durationMarks,
                        examId = linkedExamId,
                        nodeName = linkedNodeName
                    )

                    // The comparison is case-sensitive. For example, "STUDY" goes to the planner,
                    // but "study", "UPCOMING", "ONGOING", or a missing status (which becomes
                    // "UPCOMING") all go to the live tab.
                    if (status == "STUDY") {
                        adminStudyRoutines.add(item)
                    } else {
                        adminLiveRoutines.add(item) // Every non-STUDY item goes to the Live Tab
                    }
                }

                // The new entries are collected in local lists first and then copied in. Clearing
                // before addAll means repeated snapshots replace the entries rather than appending
                // duplicates.
                liveRoutineList.clear()
                liveRoutineList.addAll(adminLiveRoutines)

                studyPlannerList.clear()
                studyPlannerList.addAll(adminStudyRoutines)

                // Re-draw immediately to sync the active selection view
                if (isLiveTabSelected) {
                    displayRoutineList(liveRoutineList)
                } else {
                    displayRoutineList(studyPlannerList)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure the lists in memory are left untouched, so the screen keeps showing
                // the last good data, or the empty state if nothing has loaded yet.
                swipeRefreshLayout.isRefreshing = false
                // Show the cached lists on failure
                if (isLiveTabSelected) {
                    displayRoutineList(liveRoutineList)
                } else {
                    displayRoutineList(studyPlannerList)
                }
            }
        })
    }

    private fun loadStudyPlannerRoutine() {
        // Nothing is fetched here, so the spinner stops at once. This list only changes when the
        // live listener delivers a new snapshot.
        swipeRefreshLayout.isRefreshing = false
        // The Study Planner list is already populated during Firebase sync
        displayRoutineList(studyPlannerList)
    }

    /**
     * Shows the empty state or binds the list to a new adapter
     */
    private fun displayRoutineList(list: List<RoutineItem>) {
        // Setting the adapter to null removes stale rows, so only the empty-state text stays
        // visible.
        if (list.isEmpty()) {
            tvEmptyState.visibility = View.VISIBLE
            rvRoutine.adapter = null
        } else {
            tvEmptyState.visibility = View.GONE
            // A new adapter is built on each call, so every redraw rebinds the whole list rather
            // than updating individual rows.
            val adapter = RoutineAdapter(this, list)
            rvRoutine.adapter = adapter
        }
    }

    /**
     * Whether two timestamps fall on the same calendar day
     */
    private fun isSameDay(time1: Long, time2: Long): Boolean {
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return sdf.format(Date(time1)) == sdf.format(Date(time2))
    }

    private fun setupBottomNav() {
        val primaryGreen = ContextCompat.getColor(this, R.color.primary_green)
        // Safe calls mean a layout without these navigation views simply skips that step instead
        // of failing.
        val routinePill = findViewById<View>(R.id.navRoutinePill)
        routinePill?.let {
            it.visibility = View.VISIBLE
            // Marks Routine as the current destination: the pill is shown, the icon is hidden and
            // the label is tinted green.
            it.background = ContextCompat.getDrawable(this, R.drawable.bg_bottom_nav_active)
        }
        val routineIcon = findViewById<View>(R.id.navRoutineIcon)
        routineIcon?.visibility = View.GONE
        val routineText = findViewById<TextView>(R.id.navRoutineText)
        routineText?.setTextColor(primaryGreen)

        findViewById<View>(R.id.navHome)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in the task and drops
            // any activities above it, rather than stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }
        // Already on this screen, so the click is consumed and does nothing.
        findViewById<View>(R.id.navRoutine)?.setOnClickListener {}
        findViewById<View>(R.id.navLeaderboard)?.setOnClickListener {
            // Leaderboard and Profile start without flags. This activity then finishes, so it does
            // not stay on the back stack behind them.
            val intent = Intent(this, LeaderboardActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }
        findViewById<View>(R.id.navProfile)?.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops later database changes from running the callback against views of a
        // destroyed activity.
        routinesListener?.let { routinesRef.removeEventListener(it) }
    }
}
