/*
 * Loads job circulars once from the Firebase Realtime Database node job_circulars/bankquestion and
 * lists them in reversed key order. onCreate binds the views and starts the first load, and each
 * pull-to-refresh repeats it. loadJobCirculars fills circularList, then setupAdapter shows either
 * the empty message or the list. A tapped row opens its link in another app, or shows its title
 * when it has no link.
 */
package draderel.proshnobank

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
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

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class JobCircularActivity : AppCompatActivity() {

    private lateinit var rvJobCircular: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Filled only in onDataChange and passed by reference to each new JobCircularAdapter, so the
     * adapter shows whatever this list holds.
     */
    private val circularList = mutableListOf<JobCircular>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Edge-to-Edge configuration
        val navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        enableEdgeToEdge(navigationBarStyle = navigationBarStyle)
        
        setContentView(R.layout.activity_job_circular)

        // Ensure Navigation Bar color is set
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Edge-to-edge lets content draw under the status and navigation bars, so the root is
        // padded by their insets to keep it clear of them. Returning the insets unchanged leaves
        // them available to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.jobCircularMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        rvJobCircular = findViewById(R.id.rvJobCircular)
        progressBar = findViewById(R.id.progressBar)
        emptyText = findViewById(R.id.emptyText)
        val btnBack = findViewById<View>(R.id.btnBack)

        btnBack.setOnClickListener { finish() }

        rvJobCircular.layoutManager = LinearLayoutManager(this)
        
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            loadJobCirculars()
        }

        loadJobCirculars()
    }

    private fun loadJobCirculars() {
        progressBar.visibility = View.VISIBLE
        val dbRef = FirebaseDatabase.getInstance().getReference("job_circulars/bankquestion")
        // Reads the node once instead of subscribing, so later database changes appear only after
        // another refresh.
        dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                // Cleared first so a refresh replaces the list rather than appending to it; a
                // missing node leaves it empty.
                circularList.clear()
                if (snapshot.exists()) {
                    // With no ordering applied, children arrive sorted by key, so keys a, b, c are
                    // shown as c, b, a after the reverse below. A child that getValue cannot map
                    // returns null and is skipped.
                    for (child in snapshot.children) {
                        val item = child.getValue(JobCircular::class.java)
                        item?.let { circularList.add(it) }
                    }
                    // Show the loaded circulars in reverse order
                    circularList.reverse()
                }
                setupAdapter()
            }

            // The list is not cleared here, so rows from the last successful load stay on screen;
            // a failed first load leaves it empty and shows the empty message.
            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                setupAdapter()
            }
        })
    }

    private fun setupAdapter() {
        if (circularList.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            rvJobCircular.visibility = View.GONE
        } else {
            emptyText.visibility = View.GONE
            rvJobCircular.visibility = View.VISIBLE
            rvJobCircular.adapter = JobCircularAdapter(circularList) { item ->
                // Open the circular's link when clicked
                if (item.link.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // handle the link; that case is caught and reported with a short toast.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, "ব্রাউজার খোলা যাচ্ছে না", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // If there's no link, show a message
                    Toast.makeText(this, item.title, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
