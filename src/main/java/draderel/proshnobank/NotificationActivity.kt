/*
 * Shows the notifications stored under one Realtime Database node, newest first, with read state
 * kept only on the device in SharedPreferences. onCreate wires the views, adapter and buttons,
 * then calls loadNotifications, which attaches a value listener. Each snapshot rebuilds
 * notificationList and marks entries read from the stored id set. Tapping a row or the mark-all
 * button sets isRead in memory and adds the ids to the stored set, so later snapshots show them as
 * read too. The listener is replaced on pull-to-refresh and removed in onDestroy.
 */
package draderel.proshnobank

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class NotificationActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var btnMarkAllRead: TextView
    private lateinit var notificationRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var adapter: NotificationAdapter
    /**
     * The adapter holds this same list. It is cleared and refilled in place, so
     * notifyDataSetChanged is enough to show new contents.
     */
    private val notificationList = mutableListOf<NotificationData>()
    private val notificationsRef = FirebaseDatabase.getInstance().getReference("notifications/bankquestion")
    /**
     * Kept so the current listener can be detached on refresh and in onDestroy.
     */
    private var notificationsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Modern Edge-to-Edge layout in this activity
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_notification)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // Prevent overlap with notch & navigation gesture bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.notificationMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply padding to prevent content from overlapping the display cutout & gesture bar
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // The insets are returned unconsumed, so child views can still receive them.
            insets
        }

        btnBack = findViewById(R.id.btnBack)
        btnMarkAllRead = findViewById(R.id.btnMarkAllRead)
        notificationRecyclerView = findViewById(R.id.notificationRecyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        
        swipeRefreshLayout.setOnRefreshListener {
            // Refreshing attaches a fresh listener, and its first onDataChange or onCancelled
            // turns the spinner off.
            loadNotifications()
        }
        
        emptyStateLayout = findViewById(R.id.emptyStateLayout)

        // Back button listener
        btnBack.setOnClickListener {
            finish()
        }

        // Setup RecyclerView with RecyclerView adapter
        notificationRecyclerView.layoutManager = LinearLayoutManager(this)
        // The lambda refers to adapter, which is already assigned by the time any row can be
        // clicked.
        adapter = NotificationAdapter(notificationList) { notification ->
            // Mark notification as read when clicked, and show details popup dialog
            notification.isRead = true
            // The id is stored before the redraw. The whole list is redrawn because the row
            // position is not known here.
            markNotificationAsRead(notification.id)
            adapter.notifyDataSetChanged()
            
            showNotificationDetailsDialog(notification)
        }
        notificationRecyclerView.adapter = adapter

        // Mark All as Read click listener
        btnMarkAllRead.setOnClickListener {
            // Nothing to mark. updateEmptyState also hides this button when the list is empty.
            if (notificationList.isEmpty()) {
                return@setOnClickListener
            }

            val allRead = notificationList.all { it.isRead }
            if (allRead) {
                Toast.makeText(this, "সবগুলো বিজ্ঞপ্তি ইতিমধ্যে পঠিত!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Every id is stored, including ones already read. Adding to a set leaves duplicates
            // out.
            val allIds = notificationList.map { it.id }
            markAllNotificationsAsRead(allIds)
            
            // Refresh adapter view to render fully cleared states
            for (item in notificationList) {
                item.isRead = true
            }
            adapter.notifyDataSetChanged()
            
            Toast.makeText(this, "সব বিজ্ঞপ্তি পঠিত হিসেবে চিহ্নিত করা হয়েছে", Toast.LENGTH_SHORT).show()
        }

        // Load notifications from Firebase RTDB
        loadNotifications()
    }

    private fun getReadNotifications(): Set<String> {
        val sharedPrefs = getSharedPreferences("notif_prefs", Context.MODE_PRIVATE)
        // Returns an empty set when nothing has been stored yet.
        return sharedPrefs.getStringSet("read_ids", emptySet()) ?: emptySet()
    }

    private fun markNotificationAsRead(id: String) {
        val sharedPrefs = getSharedPreferences("notif_prefs", Context.MODE_PRIVATE)
        // The stored set is copied into a new mutable set, since the one returned by getStringSet
        // must not be modified in place.
        val currentReadSet = sharedPrefs.getStringSet("read_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
        currentReadSet.add(id)
        // apply() writes in the background, and the in-memory isRead flags already match.
        sharedPrefs.edit().putStringSet("read_ids", currentReadSet).apply()
    }

    private fun markAllNotificationsAsRead(ids: List<String>) {
        val sharedPrefs = getSharedPreferences("notif_prefs", Context.MODE_PRIVATE)
        val currentReadSet = sharedPrefs.getStringSet("read_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
        currentReadSet.addAll(ids)
        sharedPrefs.edit().putStringSet("read_ids", currentReadSet).apply()
    }

    private fun loadNotifications() {
        // The listener stays attached. Every change under the node runs onDataChange again and
        // rebuilds the whole list. The previous one is dropped so refreshing does not stack
        // listeners.
        notificationsListener?.let { notificationsRef.removeEventListener(it) }
        // addValueEventListener returns the listener it was given, which is kept for later
        // removal.
        notificationsListener = notificationsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false
                // Each snapshot holds the whole node, so the list is rebuilt from scratch rather
                // than merged.
                notificationList.clear()
                
                // Read state is taken from preferences on every snapshot, so ids marked earlier
                // stay read.
                val readIds = getReadNotifications()
                
                if (snapshot.exists()) {
                    val rawList = mutableListOf<Pair<NotificationData, Long>>()
                    for (child in snapshot.children) {
                        val id = child.key ?: continue
                        val title = child.child("title").value?.toString() ?: ""
                        val desc = child.child("desc").value?.toString() ?: ""
                        // A missing type defaults to "welcome". A missing title or desc becomes an
                        // empty string.
                        val type = child.child("type").value?.toString() ?: "welcome"
                        val imageUrl = child.child("imageUrl").value?.toString()
                        // The value is converted to text and then parsed, so numbers and numeric
                        // strings both work. A missing or non-numeric value becomes 0, which sorts
                        // last and shows the unknown-time text.
                        val ts = child.child("timestamp").value?.toString()?.toLongOrNull() ?: 0L
                        
                        // Relative time is computed once here and does not change until the next
                        // snapshot.
                        val timeStr = getRelativeTimeBengali(ts)
                        val isRead = readIds.contains(id)
                        
                        rawList.add(Pair(NotificationData(id, title, desc, timeStr, type, isRead, imageUrl), ts))
                    }
                    
                    // Sort descending by timestamp (newest first)
                    rawList.sortByDescending { it.second }
                    // The timestamp was only needed for sorting, so the pairs are reduced back to
                    // their data objects.
                    notificationList.addAll(rawList.map { it.first })
                }

                adapter.notifyDataSetChanged()
                updateEmptyState()
            }

            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                // On failure the list and views keep whatever they last showed.
                Toast.makeText(this@NotificationActivity, "বিজ্ঞপ্তি লোড করা যায়নি: ${error.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun getRelativeTimeBengali(timestamp: Long): String {
        // 0 is the value assigned above for a missing or unreadable timestamp.
        if (timestamp == 0L) return "অজানা সময়"
        
        val diffMillis = System.currentTimeMillis() - timestamp
        // Each step is integer division and truncates. A difference of 7,500,000 ms gives 7500 s,
        // then 125 min, then 2 h, so the hours branch is used. A future timestamp makes the
        // difference negative and falls into the first branch.
        val seconds = diffMillis / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        
        return when {
            seconds < 60 -> "এইমাত্র"
            minutes < 60 -> "$minutes মিনিট আগে"
            hours < 24 -> "$hours ঘণ্টা আগে"
            else -> "$days দিন আগে"
        }
    }

    /**
     * Switches between the list and the empty view, and hides mark-all when there is nothing to
     * mark.
     */
    private fun updateEmptyState() {
        if (notificationList.isEmpty()) {
            notificationRecyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE
            btnMarkAllRead.visibility = View.GONE
        } else {
            notificationRecyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
            btnMarkAllRead.visibility = View.VISIBLE
        }
    }

    /**
     * Show custom alert dialog with the full title, description, and optional banner image.
     */
    private fun showNotificationDetailsDialog(notification: NotificationData) {
        val builder = AlertDialog.Builder(this)
        // The dialog is created first so the close button's listener can dismiss it. The view is
        // attached before show().
        val dialog = builder.create()
        
        // Inflate custom popup dialog layout
        val dialogView = layoutInflater.inflate(R.layout.dialog_notification_detail, null)
        
        val titleTV = dialogView.findViewById<TextView>(R.id.dialogNotifTitle)
        val descTV = dialogView.findViewById<TextView>(R.id.dialogNotifDesc)
        val imageIV = dialogView.findViewById<ImageView>(R.id.dialogNotifImage)
        val closeBtn = dialogView.findViewById<View>(R.id.btnDialogClose)
        
        titleTV.text = notification.title
        descTV.text = notification.desc
        
        // Show image and load via Glide if provided
        if (!notification.imageUrl.isNullOrEmpty()) {
            imageIV.visibility = View.VISIBLE
            // Glide.with(this) ties the image load to this activity's lifecycle.
            Glide.with(this)
                .load(notification.imageUrl)
                .into(imageIV)
        } else {
            imageIV.visibility = View.GONE
        }
        
        closeBtn.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.setView(dialogView)
        // Transparent window background so only the custom layout is drawn
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops database callbacks from touching views after the activity is gone.
        notificationsListener?.let { notificationsRef.removeEventListener(it) }
    }
}
