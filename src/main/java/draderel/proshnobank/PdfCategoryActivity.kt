/*
 * Shows the categories stored under proshnobank_pdf_categories in Firebase Realtime Database as a
 * two-column grid. onCreate sets up the views, the adapter over categoryList and the database
 * reference, then calls fetchCategories, which pull-to-refresh also calls. fetchCategories
 * attaches a live listener that rebuilds categoryList from the node's children. displayData then
 * switches between the loading bar, the empty or error text and the grid.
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

class PdfCategoryActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var noDataTextView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var adapter: PdfCategoryAdapter
    /**
     * Given to the adapter, then cleared and refilled in place on each data change; as a val it is
     * never reassigned.
     */
    private val categoryList = ArrayList<PdfCategory>()

    private lateinit var database: DatabaseReference
    /**
     * The attached listener, or null before the first fetch; it is kept so it can be removed on
     * refetch and in onDestroy.
     */
    private var categoriesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dark navigation bar style; the status bar keeps the default style
        val barStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        enableEdgeToEdge(
            navigationBarStyle = barStyle
        )

        setContentView(R.layout.activity_pdf_category)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pdfCategoryMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Edge-to-edge lets content draw under the bars, so the root is padded by their
            // insets; returning insets unchanged still passes them to children.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val btnBack: ImageView = findViewById(R.id.btnBack)
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recyclerView = findViewById(R.id.rvPdfCategories)
        progressBar = findViewById(R.id.loadingProgressBar)
        noDataTextView = findViewById(R.id.noDataTextView)

        recyclerView.layoutManager = GridLayoutManager(this, 2)
        adapter = PdfCategoryAdapter(this, categoryList)
        recyclerView.adapter = adapter

        database = FirebaseDatabase.getInstance().getReference("proshnobank_pdf_categories")

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            fetchCategories()
        }

        // Every lateinit that fetchCategories and its callbacks use is assigned above this first
        // call; a missing one would throw UninitializedPropertyAccessException.
        fetchCategories()
    }

    private fun fetchCategories() {
        // The grid and the text stay hidden until a callback picks one; during a pull-to-refresh
        // the bar shows together with the refresh spinner.
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        noDataTextView.visibility = View.GONE

        // addValueEventListener stays attached, so onDataChange runs again whenever the node
        // changes, not just once. The previous one is dropped so refreshing does not stack listeners.
        categoriesListener?.let { database.removeEventListener(it) }
        categoriesListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false
                // Clearing first makes each snapshot replace the list instead of appending to it.
                categoryList.clear()

                if (snapshot.exists()) {
                    for (catSnap in snapshot.children) {
                        // The try wraps each child, so a child that throws is logged and skipped
                        // while the rest are still added.
                        try {
                            val id = catSnap.key ?: ""
                            val name = catSnap.child("name").getSafeString()
                            val desc = catSnap.child("desc").getSafeString()
                            val iconUrl = catSnap.child("iconUrl").getSafeString()

                            categoryList.add(PdfCategory(id, name, desc, iconUrl))
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
                displayData()
            }

            // On a read failure, such as denied permission, the error message is shown and the
            // grid stays hidden because fetchCategories already hid it.
            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                noDataTextView.visibility = View.VISIBLE
                noDataTextView.text = "ত্রুটি: ${error.message}"
            }
        })
    }

    private fun displayData() {
        progressBar.visibility = View.GONE
        // The list is empty when the node is missing or every child failed; notifyDataSetChanged
        // is called only when the grid is shown.
        if (categoryList.isEmpty()) {
            noDataTextView.text = "কোনো ক্যাটাগরি পাওয়া যায়নি"
            noDataTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            noDataTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops later node changes from reaching this finished activity's
        // views.
        categoriesListener?.let { database.removeEventListener(it) }
    }
}
