/*
 * Shows the MCQ-only exams from the Realtime Database "study_exams" node whose category matches
 * the one passed in the intent, each annotated with the current user's progress. onCreate wires
 * the views and pull-to-refresh, then calls startLoading. startLoading makes sure a user exists,
 * signing in anonymously if needed. loadProgressAndExams reads users/<uid>/study_progress into a
 * map, and fetchExamsFromFirebase filters the exams, merges that map and binds an ExamListAdapter.
 * Every read is a single-value read, so a refresh reruns the whole chain, and tapping a row opens
 * QuestionActivity.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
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

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.Normalizer

class CategoryQuestionsActivity : AppCompatActivity() {

    /**
     * Read once per load in startLoading, so a user signed in by an earlier load is reused rather
     * than signed in again.
     */
    private val auth = FirebaseAuth.getInstance()
    /**
     * These four views are assigned in onCreate before the first startLoading call, and the async
     * callbacks below depend on them being initialised.
     */
    private lateinit var questionsRecyclerView: RecyclerView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var noDataTextView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so the insets listener below has to pad the
        // root view to keep it clear of them.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_category_questions)

        // ear Navigation Bar er color pure dark kore dilam
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.categoryMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The root's padding is replaced with the bar sizes on every dispatch, and the insets
            // are returned unconsumed so children still receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // This string is both the screen title and the key used to match database categories, so
        // the fallback title is also what gets matched when the extra is missing.
        val categoryNameFromIntent = intent.getStringExtra("CATEGORY_NAME") ?: "পরীক্ষা তালিকা"

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val categoryTitleText = findViewById<TextView>(R.id.categoryTitleText)

        questionsRecyclerView = findViewById(R.id.questionsRecyclerView)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        noDataTextView = findViewById(R.id.noDataTextView)

        categoryTitleText.text = categoryNameFromIntent
        btnBack.setOnClickListener { finish() }

        questionsRecyclerView.layoutManager = LinearLayoutManager(this)

        // SwipeRefreshLayout setup for pull-to-refresh functionality
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // A pull reruns the full auth, progress and exam chain, and the refresh indicator is
        // cleared from the callbacks.
        swipeRefreshLayout.setOnRefreshListener {
            startLoading(categoryNameFromIntent)
        }

        startLoading(categoryNameFromIntent)
    }

    /**
     * The list and the empty-state text are hidden and the spinner is shown before any async work,
     * so stale results never sit next to the spinner.
     */
    private fun startLoading(categoryNameFromIntent: String) {
        loadingProgressBar.visibility = View.VISIBLE
        questionsRecyclerView.visibility = View.GONE
        noDataTextView.visibility = View.GONE

        // Anonymous sign-in happens only when nobody is signed in. If it fails, the chain stops
        // here with an error message and no exam read.
        if (auth.currentUser == null) {
            auth.signInAnonymously().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    loadProgressAndExams(categoryNameFromIntent)
                } else {
                    swipeRefreshLayout.isRefreshing = false
                    loadingProgressBar.visibility = View.GONE
                    val errorMsg = "অথেনটিকেশন ব্যর্থ হ\u09dfেছে!"
                    noDataTextView.text = errorMsg
                    noDataTextView.visibility = View.VISIBLE
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            loadProgressAndExams(categoryNameFromIntent)
        }
    }

    private fun loadProgressAndExams(categoryNameFromIntent: String) {
        // With no uid the progress read is skipped and exams are listed with zero progress.
        val userId = auth.currentUser?.uid
        if (userId != null) {
            val progressRef = FirebaseDatabase.getInstance()
                .getReference("users")
                .child(userId)
                .child("study_progress")

            progressRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(progressSnapshot: DataSnapshot) {
                    // Only the pull-to-refresh indicator stops here. The main spinner stays until
                    // the exam read finishes.
                    swipeRefreshLayout.isRefreshing = false
                    val progressMap = mutableMapOf<String, Pair<Int, Int>>()
                    if (progressSnapshot.exists()) {
                        for (examSnap in progressSnapshot.children) {
                            val examId = examSnap.key ?: continue
                            // Values go through toString before toIntOrNull, so both numeric and
                            // string entries parse: a stored 12 becomes "12" and then 12. Missing
                            // or non-integer values such as "12.5" become 0.
                            val completed = examSnap.child("completedCount").value?.toString()?.toIntOrNull() ?: 0
                            val total = examSnap.child("totalQuestions").value?.toString()?.toIntOrNull() ?: 0
                            progressMap[examId] = Pair(completed, total)
                        }
                    }
                    fetchExamsFromFirebase(categoryNameFromIntent, progressMap)
                }

                // A failed progress read doesn't block the list. The exams are still fetched, just
                // with an empty progress map.
                override fun onCancelled(error: DatabaseError) {
                    swipeRefreshLayout.isRefreshing = false
                    fetchExamsFromFirebase(categoryNameFromIntent, emptyMap())
                }
            })
        } else {
            fetchExamsFromFirebase(categoryNameFromIntent, emptyMap())
        }
    }

    private fun fetchExamsFromFirebase(categoryNameFromIntent: String, progressMap: Map<String, Pair<Int, Int>>) {
        val examsRef = FirebaseDatabase.getInstance().getReference("study_exams")

        examsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val filteredExams = mutableListOf<ExamItem>()

                if (snapshot.exists()) {
                    for (examSnapshot in snapshot.children) {
                        // Any exception while reading one entry is printed and only that entry is
                        // dropped, so one malformed record doesn't abort the list.
                        try {
                            val examId = examSnapshot.key ?: ""
                            val name = examSnapshot.child("name").value?.toString() ?: ""
                            val dbCategory = examSnapshot.child("category").value?.toString() ?: ""
                            // Entries without a non-blank name or category are skipped before any
                            // other check.
                            if (name.isBlank() || dbCategory.isBlank()) continue
                            val contentType = examSnapshot.child("contentType").value?.toString() ?: "mcq"
                            val pdfUrl = examSnapshot.child("pdfUrl").value?.toString() ?: ""
                            val hasPdfUrls = examSnapshot.hasChild("pdfUrls")
                            val hasImageUrls = examSnapshot.hasChild("imageUrls")
                            // Only plain MCQ exams pass: a missing contentType counts as "mcq",
                            // and any pdfUrl, pdfUrls or imageUrls child excludes the entry.
                            if (contentType != "mcq" || pdfUrl.isNotEmpty() || hasPdfUrls || hasImageUrls) continue
                            if (isCategoryMatch(dbCategory, categoryNameFromIntent)) {
                                // Prefer the live question count, fall back to the stored totals
                                val countFromDb = if (examSnapshot.hasChild("questions")) {
                                    examSnapshot.child("questions").childrenCount.toInt()
                                } else {
                                    examSnapshot.child("totalQuestions").value?.toString()?.toIntOrNull() ?: 0
                                }

                                val progressData = progressMap[examId]
                                val compCount = progressData?.first ?: 0
                                // The database count wins when it is positive, otherwise the
                                // progress record's total is used. For example, 40 questions and
                                // progress (10, 50) give a total of 40 and "10/40". With no
                                // questions or totalQuestions, the total falls back to 50.
                                val totalCount = if (countFromDb > 0) countFromDb else (progressData?.second ?: 0)
                                // Integer division truncates: 10/40 gives 25, and 1/3 gives 33. A
                                // zero total gives 0 instead of dividing by zero.
                                val percentFill = if (totalCount > 0) (compCount * 100) / totalCount else 0
                                val percentText = "$compCount/$totalCount"

                                filteredExams.add(
                                    ExamItem(examId, getPlateLabel(categoryNameFromIntent), name, percentFill, percentFill, percentText)
                                )
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }

                // The spinner is hidden whether or not anything matched.
                loadingProgressBar.visibility = View.GONE
                if (filteredExams.isEmpty()) {
                    noDataTextView.text = "কোনো পরীক্ষা পাওয়া যায়নি"
                    noDataTextView.visibility = View.VISIBLE
                    questionsRecyclerView.visibility = View.GONE
                } else {
                    noDataTextView.visibility = View.GONE
                    questionsRecyclerView.visibility = View.VISIBLE
                    // A new adapter replaces the old one on each load, so refreshed data is bound
                    // as a fresh list.
                    questionsRecyclerView.adapter = ExamListAdapter(filteredExams) { exam ->
                        val intent = Intent(this@CategoryQuestionsActivity, QuestionActivity::class.java).apply {
                            putExtra("EXAM_ID", exam.id)
                            putExtra("EXAM_NAME", exam.title)
                            // Passes along the node this list was read from, together with the
                            // exam's id and title.
                            putExtra("NODE_NAME", "study_exams")
                        }
                        startActivity(intent)
                    }
                }
            }
            // The list stays hidden here because startLoading hid it, so only the error text
            // shows.
            override fun onCancelled(error: DatabaseError) {
                loadingProgressBar.visibility = View.GONE
                noDataTextView.visibility = View.VISIBLE
                noDataTextView.text = "ডেটা লোড করতে সমস্যা: ${error.message}"
            }
        })
    }

    /**
     * Checks run in order: exact match after normalising and lowercasing, then the fixed name
     * groups, then a substring match in either direction. For example, "bcs" and "bcs preliminary"
     * match only at the last step.
     */
    private fun isCategoryMatch(dbCategory: String, intentCategory: String): Boolean {
        val dbNorm = cleanAndNormalize(dbCategory).lowercase()
        val intentNorm = cleanAndNormalize(intentCategory).lowercase()
        // An empty side must be rejected here, because an empty string is contained in every
        // string and the final substring check would otherwise match anything.
        if (dbNorm.isEmpty() || intentNorm.isEmpty()) return false
        if (dbNorm == intentNorm) return true
        if ((intentNorm.contains("ntrca") || intentNorm.contains("এনটিআরসিএ") || intentNorm.contains("নিবন্ধন")) &&
            (dbNorm.contains("ntrca") || dbNorm.contains("নিবন্ধন") || dbNorm.contains("এনটিআরসিএ"))) return true
        if ((intentNorm.contains("bpsc") || intentNorm.contains("বিপিএসসি")) &&
            (dbNorm.contains("bpsc") || dbNorm.contains("বিপিএসসি"))) return true
        if ((intentNorm.contains("nsi") || intentNorm.contains("এনএসআই") || intentNorm.contains("dgfi") || intentNorm.contains("ডিজিএফআই")) &&
            (dbNorm.contains("nsi") || dbNorm.contains("এনএসআই") || dbNorm.contains("dgfi") || dbNorm.contains("ডিজিএফআই"))) return true
        // This line and the next make the two primary-school spellings match in either direction:
        // one side must contain the first spelling and the other side either spelling.
        if (intentNorm.contains("প্রাইমারি") && (dbNorm.contains("প্রাইমারি") || dbNorm.contains("প্রাথমিক"))) return true
        if (dbNorm.contains("প্রাইমারি") && (intentNorm.contains("প্রাইমারি") || intentNorm.contains("প্রাথমিক"))) return true
        return dbNorm.contains(intentNorm) || intentNorm.contains(dbNorm)
    }

    /**
     * NFC makes composed and decomposed Bengali code-point sequences compare equal, and trim
     * removes surrounding whitespace. Lowercasing is done by the caller.
     */
    private fun cleanAndNormalize(str: String): String = Normalizer.normalize(str.trim(), Normalizer.Form.NFC)
    /**
     * The first matching branch wins, so order decides overlaps: a category containing both the
     * BCS and bank words gets "BCS". Unlike isCategoryMatch, these checks are case-sensitive, so a
     * lowercase "ntrca" falls through to "Exam".
     */
    private fun getPlateLabel(category: String): String {
        return if (category.contains("বিসিএস")) "BCS"
        else if (category.contains("NTRCA") || category.contains("এনটিআরসিএ") || category.contains("নিবন্ধন")) "NTRCA"
        else if (category.contains("প্রাইমারি") || category.contains("প্রাথমিক")) "Primary"
        else if (category.contains("ব্যাংক")) "Bank"
        else if (category.contains("রেলও\u09af\u09bcে")) "Railway"
        else if (category.contains("সমাজসেবা")) "Social"
        else if (category.contains("স্বাস্থ্য")) "Health"
        else if (category.contains("বার কাউন্সিল")) "Bar"
        else if (category.contains("BPSC") || category.contains("বিপিএসসি")) "BPSC"
        else if (category.contains("NSI") || category.contains("এনএসআই") || category.contains("DGFI") || category.contains("ডিজিএফআই")) "NSI/DGFI"
        else if (category.contains("বিদ্যুৎ")) "Power"
        else if (category.contains("কারেন্ট")) "MCQ"
        else "Exam"
    }
}
