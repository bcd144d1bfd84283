/*
 * Shows the PDF files of one category in a two-column grid, reading them from the Realtime
 * Database node proshnobank_pdf_files/<category id> named by the launching intent. onCreate wires
 * up every view and the adapter before the first fetchPdfFiles call, because the listener
 * callbacks touch all of them. fetchPdfFiles attaches a value listener whose onDataChange rebuilds
 * pdfList and hands off to displayData, which switches between the progress bar, the empty message
 * and the grid. pdfList is passed to the adapter once and is then cleared and refilled in place
 * rather than replaced, with notifyDataSetChanged signalling the change. onDestroy detaches the
 * listener.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class PdfListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var noDataTextView: TextView
    private lateinit var titleTextView: TextView
    private lateinit var adapter: PdfListAdapter
    private val pdfList = ArrayList<PdfFile>()
    private lateinit var database: DatabaseReference
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Holds the currently attached listener so it can be removed before a new one is added and
     * when the activity is destroyed. It is null until the first fetch.
     */
    private var filesListener: ValueEventListener? = null

    private var categoryId = ""
    private var categoryName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_pdf_list)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        categoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        // Falls back to a generic Bengali heading when the caller passes no name.
        categoryName = intent.getStringExtra("CATEGORY_NAME") ?: "পিডিএফ বুক সমূহ"

        // With edge-to-edge drawing the content would sit under the status and navigation bars.
        // Padding the root by the system bar insets keeps it clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pdfListMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        titleTextView = findViewById(R.id.pdfListTitleText)
        titleTextView.text = categoryName
        recyclerView = findViewById(R.id.rvPdfBooks)
        progressBar = findViewById(R.id.loadingProgressBar)
        noDataTextView = findViewById(R.id.noDataTextView)

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        adapter = PdfListAdapter(this, pdfList)
        recyclerView.adapter = adapter

        // হায়ারার্কি লজিক: proshnobank_pdf_files -> ক্যাটাগরি আইডি
        database = FirebaseDatabase.getInstance().getReference("proshnobank_pdf_files").child(categoryId)

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // A pull-to-refresh re-runs fetchPdfFiles, which swaps in a fresh listener. The spinner is
        // stopped in whichever callback fires.
        swipeRefreshLayout.setOnRefreshListener { fetchPdfFiles() }

        fetchPdfFiles()
    }

    private fun fetchPdfFiles() {
        // The grid and message stay hidden while loading; only displayData or onCancelled makes
        // one of them visible again.
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        noDataTextView.visibility = View.GONE

        // The listener stays attached after its first delivery, so onDataChange runs again on
        // every later change under this node and rebuilds the list each time. The previous one is
        // dropped so refreshing does not stack listeners.
        filesListener?.let { database.removeEventListener(it) }
        filesListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false
                // Clearing first makes each delivery replace the previous contents instead of
                // appending duplicates of unchanged files.
                pdfList.clear()

                // A missing node leaves the list empty, which displayData shows as the no-books
                // message.
                if (snapshot.exists()) {
                    for (fileSnap in snapshot.children) {
                        // Each child is built inside its own try, so a child that throws is logged
                        // and skipped while the rest still load.
                        try {
                            val file = PdfFile(
                                id = fileSnap.key ?: "",
                                title = fileSnap.child("title").getSafeString(),
                                coverTitle = fileSnap.child("coverTitle").getSafeString(),
                                size = fileSnap.child("size").getSafeString(),
                                url = fileSnap.child("url").getSafeString(),
                                coverImageUrl = fileSnap.child("coverImageUrl").getSafeString()
                            )
                            pdfList.add(file)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                displayData()
            }

            // On a read failure the database error text replaces the grid. The recycler stays
            // hidden, as fetchPdfFiles left it.
            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                noDataTextView.visibility = View.VISIBLE
                noDataTextView.text = "ত্রুটি: ${error.message}"
            }
        })
    }

    /**
     * When the list is empty the adapter is not notified, but the grid is hidden, so any stale
     * rows are never visible. A non-empty list triggers a full rebind.
     */
    private fun displayData() {
        progressBar.visibility = View.GONE
        if (pdfList.isEmpty()) {
            noDataTextView.text = "কোনো বই পাওয়া যায়নি"
            noDataTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            noDataTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Detaching here stops later database changes from calling back into views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        filesListener?.let { database.removeEventListener(it) }
    }
}
