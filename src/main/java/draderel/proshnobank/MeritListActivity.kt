/*
 * Shows a ranked list of exam results read from Firebase Realtime Database under exam_results and
 * the exam id. onCreate reads the exam id, title, timestamp and question count from the launching
 * Intent and fills the header. It then calls loadMeritList, which the swipe-to-refresh gesture
 * also calls. loadMeritList keeps one value listener attached at a time in meritRef and
 * meritListener. On every data change it rebuilds meritEntries, sorts it by score and hands it to
 * a fresh MeritListAdapter with the signed-in uid, so that user's row can be highlighted;
 * onDestroy detaches the listener.
 */
package draderel.proshnobank

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MeritListActivity : AppCompatActivity() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var rvMeritList: RecyclerView
    private lateinit var tvMeritExamTitle: TextView
    private lateinit var tvMeritDate: TextView
    private lateinit var tvMeritTotalQuestions: TextView

    /**
     * Filled only inside onDataChange and handed to the adapter by reference; each snapshot clears
     * and refills this same list in place.
     */
    private val meritEntries = mutableListOf<MeritEntry>()
    /**
     * Empty when no user is signed in; the adapter compares it with each result's key to pick the
     * highlighted row.
     */
    private var currentUid: String = ""
    private var examId: String = ""
    /**
     * Kept together with meritListener so the exact listener can later be removed from the
     * reference it was added to.
     */
    private var meritRef: DatabaseReference? = null
    private var meritListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(
                Color.parseColor("#1E1E1E")
            )
        )
        setContentView(R.layout.activity_merit_list)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        val statusBarSpacer = findViewById<View>(R.id.meritStatusBarSpacer)
        // Sets the spacer above the toolbar to the status bar height; returning the insets
        // unchanged lets other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.meritToolbarContainer)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarSpacer.layoutParams.height = systemBars.top
            statusBarSpacer.requestLayout()
            insets
        }

        findViewById<View>(R.id.btnMeritBack).setOnClickListener {
            finish()
        }

        // Initialize views
        rvMeritList = findViewById(R.id.rvMeritList)
        tvMeritExamTitle = findViewById(R.id.tvMeritExamTitle)
        tvMeritDate = findViewById(R.id.tvMeritDate)
        tvMeritTotalQuestions = findViewById(R.id.tvMeritTotalQuestions)

        // Get data from Intent
        examId = intent.getStringExtra("EXAM_ID") ?: ""
        val examTitle = intent.getStringExtra("EXAM_TITLE") ?: "মেধা তালিকা"
        val examTimestamp = intent.getLongExtra("EXAM_TIMESTAMP", 0L)
        val totalQuestions = intent.getIntExtra("TOTAL_QUESTIONS", 0)
        val cutMark = intent.getDoubleExtra("CUT_MARK", 0.0)

        // Get current user
        currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

        // Set exam title
        tvMeritExamTitle.text = "মেধা তালিকা - $examTitle"

        // Format and set date
        val formattedDate = if (examTimestamp > 0) {
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(examTimestamp))
        } else {
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
        }
        // A missing or zero EXAM_TIMESTAMP falls back to the current date, so the header always
        // shows a date; for example 0L shows today's date.
        tvMeritDate.text = "তারিখ: $formattedDate"

        // Set total questions
        tvMeritTotalQuestions.text = "মোট প্রশ্ন: $totalQuestions"

        // Initialize RecyclerView
        rvMeritList.layoutManager = LinearLayoutManager(this)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        // Each pull re-attaches the listener; the spinner is then cleared by onDataChange or
        // onCancelled.
        swipeRefreshLayout.setOnRefreshListener {
            if (examId.isNotEmpty()) {
                loadMeritList(examId, cutMark)
            } else {
                // Without an exam id there is nothing to load, so the spinner is stopped at once
                // instead of staying on.
                swipeRefreshLayout.isRefreshing = false
            }
        }

        // Load merit list
        if (examId.isNotEmpty()) {
            // An empty EXAM_ID leaves the list empty and shows no error message.
            loadMeritList(examId, cutMark)
        }
    }

    private fun loadMeritList(examId: String, cutMark: Double) {
        // Results sit one child per user key under the exam id, and that key becomes
        // MeritEntry.uid.
        val resultRef = FirebaseDatabase.getInstance().getReference("exam_results").child(examId)

        // The listener stays attached after the first read, so onDataChange runs again whenever
        // any result under this exam changes, and rebuilds the whole list each time. The previous
        // one is dropped so refreshing does not stack listeners.
        meritListener?.let { meritRef?.removeEventListener(it) }
        meritRef = resultRef
        meritListener = resultRef.addValueEventListener(object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {

                // Runs on every callback, including later live updates, not only the one started
                // by a pull.
                swipeRefreshLayout.isRefreshing = false

                meritEntries.clear()

                for (entryData in snapshot.children) {
                    val uid = entryData.key ?: ""
                    // Missing fields fall back to defaults instead of skipping the entry, so a
                    // partial record still appears with score 0.0 and zero counts.
                    val name = entryData.child("name").getValue(String::class.java) ?: "পরীক্ষার্থী"
                    val score = entryData.child("score").getValue(Double::class.java) ?: 0.0
                    // Counts are read as Long, the integer type the database client returns for
                    // whole numbers, then narrowed to Int.
                    val correctCount = (entryData.child("correctCount").getValue(Long::class.java) ?: 0L).toInt()
                    val wrongCount = (entryData.child("wrongCount").getValue(Long::class.java) ?: 0L).toInt()

                    meritEntries.add(MeritEntry(uid, name, score, correctCount, wrongCount))
                }

                // Sort by score (highest first) for rank
                if (meritEntries.size > 1) {
                    // sortByDescending is stable, so equal scores keep snapshot order; for example
                    // scores 6.0, 9.5, 9.5 become 9.5, 9.5, 6.0, with the two 9.5 entries in their
                    // original order.
                    meritEntries.sortByDescending { it.score }
                }

                // Set adapter with pre-sorted data
                val adapter = MeritListAdapter(this@MeritListActivity, meritEntries, currentUid)
                // A new adapter is created on each change instead of notifying the old one, so
                // every visible row is bound again.
                rvMeritList.adapter = adapter
            }

            override fun onCancelled(error: DatabaseError) {

                swipeRefreshLayout.isRefreshing = false
                // The database error message is appended to the toast text.
                Toast.makeText(this@MeritListActivity, "মেধা তালিকা লোড করা যায়নি: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the live listener so no further callbacks reach this activity's views after it
        // is destroyed.
        meritListener?.let { meritRef?.removeEventListener(it) }
    }
}
