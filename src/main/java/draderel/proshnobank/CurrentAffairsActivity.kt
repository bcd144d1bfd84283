/*
 * Shows a list of current-affairs months read from the Firebase Realtime Database node
 * current_affairs_list in a RecyclerView. onCreate wires the views and the adapter, which shares
 * monthList with this activity, then calls fetchMonths; a swipe-to-refresh calls it again.
 * fetchMonths swaps in a fresh value listener whose callbacks rebuild monthList and switch between
 * the progress bar, the list and the message view. onDestroy detaches the last listener.
 */
package draderel.proshnobank

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class CurrentAffairsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var noDataTextView: TextView
    private lateinit var database: DatabaseReference
    private lateinit var adapter: CurrentAffairsAdapter
    /**
     * The adapter holds this same list by reference: fetchMonths edits it in place and then
     * notifies the adapter, so it must never be reassigned.
     */
    private val monthList = ArrayList<CurrentAffairsMonth>()

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * The one live listener on database, kept so that a refresh or onDestroy can detach it.
     */
    private var monthsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge with a dark navigation bar
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_current_affairs)
        window.navigationBarColor = Color.parseColor("#1E1E1E") // Solid dark gray

        // Insets Handling
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.currentAffairsMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding the root by the system bar insets keeps content out from under the
            // edge-to-edge bars; the insets are returned unconsumed so child views still receive
            // them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Setup back button
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            // Going through the dispatcher lets any registered back callbacks run before the
            // activity closes.
            onBackPressedDispatcher.onBackPressed()
        }

        recyclerView = findViewById(R.id.rvMonthlyCurrentAffairs)
        progressBar = findViewById(R.id.loadingProgressBar)
        noDataTextView = findViewById(R.id.noDataTextView)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // monthList is still empty here; rows appear only after the first onDataChange fills it.
        adapter = CurrentAffairsAdapter(this, monthList)
        recyclerView.adapter = adapter

        // Firebase Database reference for months
        database = FirebaseDatabase.getInstance().getReference("current_affairs_list")

        // Initialize SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            fetchMonths()
        }

        // Initial Fetch
        fetchMonths()
    }

    private fun fetchMonths() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        noDataTextView.visibility = View.GONE

        // Drop the previous listener so refreshing does not stack listeners
        monthsListener?.let { database.removeEventListener(it) }
        // addValueEventListener returns the listener it registers and fires once with the current
        // data, then again on every change under the node, so the list also updates live without a
        // refresh.
        monthsListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Stops the swipe spinner whether this call came from a pull-to-refresh or the
                // first fetch; it does nothing if the spinner was not showing.
                swipeRefreshLayout.isRefreshing = false
                // Cleared before each rebuild because every callback carries the whole node, not
                // just what changed.
                monthList.clear()
                if (snapshot.exists()) {
                    for (monthSnap in snapshot.children) {
                        // An exception on one child is only printed, so a malformed month is
                        // skipped while the rest still load.
                        try {
                            val id = monthSnap.key ?: ""
                            val name = monthSnap.child("name").getSafeString()
                            val shortMonth = monthSnap.child("shortMonth").getSafeString()
                            val subtitle = monthSnap.child("subtitle").getSafeString()
                            val qCountVal = monthSnap.child("qCount").getSafeInt()

                            // Inserting at index 0 reverses the snapshot order, which is by key
                            // when no orderBy is used: children with keys a, b, c end up as c, b,
                            // a, so the last key is listed first.
                            monthList.add(0, CurrentAffairsMonth(id, name, shortMonth, subtitle, qCountVal))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    progressBar.visibility = View.GONE

                    // Every child can fail to parse, which leaves the list empty even though the
                    // node exists; that case shows the same message as a missing node.
                    if (monthList.isEmpty()) {
                        noDataTextView.text = "কোনো তথ্য পাওয়া যায়নি"
                        noDataTextView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        noDataTextView.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        // A full-list notify, since the list is rebuilt as a whole on each
                        // callback.
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    // The node does not exist or holds no value, so only the no-data message is
                    // shown.
                    progressBar.visibility = View.GONE
                    noDataTextView.text = "কোনো তথ্য পাওয়া যায়নি"
                    noDataTextView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                noDataTextView.visibility = View.VISIBLE
                // A denied or cancelled read shows the database's own error message in the message
                // view.
                noDataTextView.text = "ত্রুটি: ${error.message}"
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops Firebase from calling back into the views of a destroyed activity.
        monthsListener?.let { database.removeEventListener(it) }
    }
}
