/*
 * Shows the signed-in user's notes from Firebase Realtime Database and lets the user add, edit and
 * delete them through dialogs, on an edge-to-edge screen. onCreate wires up the views, insets and
 * adapter, then attaches a value listener. Each listener callback rebuilds notesList from the
 * snapshot, sorts it newest first and refreshes the list and the empty state. Add, edit and delete
 * write straight to the database and never touch notesList, so the screen changes only through the
 * listener's next callback. The one active listener is kept in notesListener, so a pull-to-refresh
 * can replace it and onDestroy can detach it.
 */
package draderel.proshnobank

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class MyNoteActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * The adapter receives this same list object, so it is cleared and refilled in place rather
     * than replaced; the adapter only learns of changes through notifyDataSetChanged.
     */
    private val notesList = ArrayList<Note>()
    private lateinit var adapter: NoteAdapter

    // ─── Firebase ────────────────────────────────────────────────────────────
    private val auth = FirebaseAuth.getInstance()
    private val database = FirebaseDatabase.getInstance()
    /**
     * Null until the first load has attached a listener, and stays null if no user was signed in
     * at that point.
     */
    private var notesListener: ValueEventListener? = null

    /**
     * Gives an empty string when nobody is signed in; loadNotesFromFirebase treats that empty id
     * as the signal to stop and ask for a login.
     */
    private fun getCurrentUserId(): String = auth.currentUser?.uid ?: ""
    /**
     * Each note is stored at notes/<uid>/<noteId>, so every read and write is scoped to the
     * current user's subtree.
     */
    private fun getNotesRef() = database.getReference("notes").child(getCurrentUserId())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── 1. setContentView ─────────────────────────────────────────────────
        setContentView(R.layout.activity_my_note)

        // ── 2. FULL EDGE-TO-EDGE MODE ─────────────────────────────────────────
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Because the decor no longer fits system windows, content draws behind both bars, so the
        // header and FAB inset listeners below must add the bar sizes themselves.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#1E1E1E")
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Setting both flags to false gives light bar icons, which suit the transparent status bar
        // over dark content and the dark navigation bar.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false

        // ── 3. Views ──────────────────────────────────────────────────────────
        recyclerView  = findViewById(R.id.notesRecyclerView)
        emptyState    = findViewById(R.id.emptyState)
        fabAdd        = findViewById(R.id.fabAddNote)

        // ── 4. Header insets & Back Button ────────────────────────────────────
        val noteHeader = findViewById<View>(R.id.noteHeader)
        // This can run on every inset dispatch, so it sets absolute values from the current insets
        // rather than adding to the old ones. For example, at density 2.75 with an 80px status
        // bar, the top padding becomes 80+33=113px and the list's top margin 80+176=256px, which
        // keeps the list below the header.
        ViewCompat.setOnApplyWindowInsetsListener(noteHeader) { v, windowInsets ->
            val statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val extraTopPadding = (12 * resources.displayMetrics.density).toInt()
            v.setPadding(v.paddingLeft, statusBarHeight + extraTopPadding, v.paddingRight, v.paddingBottom)

            val headerTotalHeight = statusBarHeight + (64 * resources.displayMetrics.density).toInt()
            // The cast requires the swipe layout's parent to be a CoordinatorLayout.
            val srlParams = swipeRefreshLayout.layoutParams as CoordinatorLayout.LayoutParams
            srlParams.topMargin = headerTotalHeight
            swipeRefreshLayout.layoutParams = srlParams

            windowInsets
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // ── 5. RecyclerView ───────────────────────────────────────────────────
        adapter = NoteAdapter(
            notesList,
            onNoteClick   = { note ->   showEditDialog(note) },
            onDeleteClick = { note, pos -> confirmDelete(note, pos) }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // ── 6. SwipeRefreshLayout ─────────────────────────────────────────────
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // A refresh re-attaches the listener instead of reading once; the spinner stops in the
        // next onDataChange or onCancelled.
        swipeRefreshLayout.setOnRefreshListener {
            loadNotesFromFirebase()
        }

        // ── 7. Firebase থেকে নোট লোড (Real-time Listener) ─────────────────────
        loadNotesFromFirebase()

        // ── 8. FAB Add Note ────────────────────────────────────────────────────
        fabAdd.setOnClickListener { showAddDialog() }
        // The bottom margin is the navigation bar height plus 24dp, e.g. a 48px bar at density 2
        // gives 48+48=96px.
        ViewCompat.setOnApplyWindowInsetsListener(fabAdd) { v, windowInsets ->
            val navBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val layoutParams = v.layoutParams as CoordinatorLayout.LayoutParams
            val extra = (24 * resources.displayMetrics.density).toInt()
            layoutParams.bottomMargin = navBarHeight + extra
            v.layoutParams = layoutParams
            windowInsets
        }
    }

    // ── FIREBASE: নোট লোড ────────────────────────────────────────────────────
    private fun loadNotesFromFirebase() {
        val userId = getCurrentUserId()
        // With no user, no listener is attached, so the spinner has to be stopped here or it would
        // keep spinning.
        if (userId.isEmpty()) {
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(this, "লগইন প্রয়োজন", Toast.LENGTH_SHORT).show()
            return
        }

        // Drop the previous listener so refreshing does not stack listeners
        notesListener?.let { getNotesRef().removeEventListener(it) }

        notesListener = object : ValueEventListener {
            // Fires once with the current data when attached, and again after every change under
            // the user's node, including the writes made by the dialogs below.
            override fun onDataChange(snapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false

                notesList.clear()
                for (noteSnap in snapshot.children) {
                    // A child with no readable Long id is skipped entirely; a missing title or
                    // content becomes empty, and a missing timestamp becomes 0, which sorts last.
                    val id        = noteSnap.child("id").getValue(Long::class.java) ?: continue
                    val title     = noteSnap.child("title").getValue(String::class.java) ?: ""
                    val content   = noteSnap.child("content").getValue(String::class.java) ?: ""
                    val timestamp = noteSnap.child("timestamp").getValue(Long::class.java) ?: 0L
                    notesList.add(Note(id, title, content, timestamp))
                }
                // নতুন নোট উপরে রাখার জন্য sort
                notesList.sortByDescending { it.timestamp }
                // Timestamps 100, 300 and 200 come out as 300, 200, 100 after the sort; since the
                // whole list was rebuilt, one full notify is used rather than per-item
                // notifications.
                adapter.notifyDataSetChanged()
                updateEmptyState()
            }

            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                Toast.makeText(
                    this@MyNoteActivity,
                    "নোট লোড হয়নি: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // The non-null assertion holds because notesListener was assigned just above.
        getNotesRef().addValueEventListener(notesListener!!)
    }

    // ── ADD DIALOG ────────────────────────────────────────────────────────────
    private fun showAddDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_note, null)
        val etTitle   = dialogView.findViewById<EditText>(R.id.etNoteTitle)
        val etContent = dialogView.findViewById<EditText>(R.id.etNoteContent)

        AlertDialog.Builder(this)
            .setTitle("নতুন নোট লিখুন")
            .setView(dialogView)
            .setPositiveButton("সংরক্ষণ করুন") { _, _ ->
                val title   = etTitle.text.toString().trim()
                val content = etContent.text.toString().trim()
                // Saving is refused only when both fields are empty; a note with content but no
                // title is stored with a placeholder title.
                if (title.isEmpty() && content.isEmpty()) {
                    Toast.makeText(this, "শিরোনাম বা বিষয়বস্তু লিখুন", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // One clock reading serves as the id, the database key and the timestamp, so a new
                // note sorts to the top.
                val noteId   = System.currentTimeMillis()

                // Firebase-এ সংরক্ষণ
                val noteMap = mapOf(
                    "id"        to noteId,
                    "title"     to title.ifEmpty { "শিরোনাম নেই" },
                    "content"   to content,
                    "timestamp" to noteId
                )
                // The write completes asynchronously; the note appears in the list through
                // notesListener, not through this callback.
                getNotesRef()
                    .child(noteId.toString())
                    .setValue(noteMap)
                    .addOnSuccessListener {
                        Toast.makeText(this, "নোট সংরক্ষিত হয়েছে ✓", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener {
                        Toast.makeText(this, "সংরক্ষণ ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    // ── EDIT DIALOG ───────────────────────────────────────────────────────────
    private fun showEditDialog(note: Note) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_note, null)
        val etTitle   = dialogView.findViewById<EditText>(R.id.etNoteTitle)
        val etContent = dialogView.findViewById<EditText>(R.id.etNoteContent)

        etTitle.setText(note.title)
        etContent.setText(note.content)

        AlertDialog.Builder(this)
            .setTitle("নোট সম্পাদনা করুন")
            .setView(dialogView)
            .setPositiveButton("আপডেট করুন") { _, _ ->
                val newTitle   = etTitle.text.toString().trim()
                // Unlike the add dialog, empty input is accepted here; an empty title is replaced
                // by the placeholder.
                val newContent = etContent.text.toString().trim()

                // Firebase-এ আপডেট
                val updatedMap = mapOf(
                    "id"        to note.id,
                    "title"     to newTitle.ifEmpty { "শিরোনাম নেই" },
                    "content"   to newContent,
                    "timestamp" to System.currentTimeMillis()
                )
                // setValue replaces the whole child under the unchanged id key with these four
                // fields; the fresh timestamp moves an edited note to the top on the next
                // callback.
                getNotesRef()
                    .child(note.id.toString())
                    .setValue(updatedMap)
                    .addOnSuccessListener {
                        Toast.makeText(this, "নোট আপডেট হয়েছে ✓", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener {
                        Toast.makeText(this, "আপডেট ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    // ── DELETE CONFIRM ────────────────────────────────────────────────────────
    private fun confirmDelete(note: Note, position: Int) {
        // removeValue deletes the note's entire child node; the listener then drops it from the
        // list and may switch to the empty state.
        AlertDialog.Builder(this)
            .setTitle("নোট মুছুন")
            .setMessage("\"${note.title}\" মুছে ফেলতে চান?")
            .setPositiveButton("মুছুন") { _, _ ->
                // Firebase থেকে ডিলিট
                getNotesRef()
                    .child(note.id.toString())
                    .removeValue()
                    .addOnSuccessListener {
                        Toast.makeText(this, "নোট মুছা হয়েছে", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener {
                        Toast.makeText(this, "মুছা ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    // ── HELPERS ───────────────────────────────────────────────────────────────
    private fun updateEmptyState() {
        // Exactly one of the empty-state view and the list is visible at a time.
        val isEmpty = notesList.isEmpty()
        emptyState.visibility  = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE   else View.VISIBLE
    }

    // ── CLEANUP: Listener সরানো ───────────────────────────────────────────────
    override fun onDestroy() {
        super.onDestroy()
        // The path is recomputed from the user id signed in at this moment and used to detach the
        // stored listener.
        notesListener?.let { getNotesRef().removeEventListener(it) }
    }
}
