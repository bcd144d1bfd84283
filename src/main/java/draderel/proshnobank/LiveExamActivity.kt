/*
 * Shows a list of live exams read once from the Firebase Realtime Database and sends a tapped exam
 * either to a details dialog that starts it or, when its attempt limit is reached, to a dialog
 * that offers the stored result. loadLiveExams refills the shared liveExamsList, sorts it newest
 * first, then calls setupAdapter, which switches between the list and the empty text. A tap on an
 * exam with no questions only shows a toast. If maxAttempts is above zero,
 * checkExamAttemptsAndProceed reads exam_results/<examId>/<uid> first; otherwise the details
 * dialog opens directly. Pull-to-refresh repeats the load, and an optional TARGET_EXAM_ID extra
 * highlights that exam and scrolls to it.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

/**
 * Holds its UI state in fields set in onCreate, and keeps the exam data in liveExamsList for the
 * adapter and click handlers to use.
 */
class LiveExamActivity : AppCompatActivity() {

    private lateinit var rvLiveExams: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Each successful load clears and refills this list, and each new adapter is given it. A
     * failed load leaves it as it was.
     */
    private val liveExamsList = mutableListOf<LiveExam>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val style = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        enableEdgeToEdge(navigationBarStyle = style)
        setContentView(R.layout.activity_live_exam)
        window.navigationBarColor = Color.parseColor("#1E1E1E")

        // With edge-to-edge on, the root is padded by the system bar insets so content is not
        // drawn under the status or navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.liveExamMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        rvLiveExams = findViewById(R.id.rvLiveExams)
        progressBar = findViewById(R.id.progressBar)
        emptyText = findViewById(R.id.emptyText)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }

        rvLiveExams.layoutManager = LinearLayoutManager(this)
        // This must be assigned before loadLiveExams runs, because both database callbacks set
        // isRefreshing. A lateinit read before assignment throws.
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            loadLiveExams()
        }

        loadLiveExams()
    }

    private fun loadLiveExams() {
        // On a pull-to-refresh the swipe spinner and this progress bar are both visible until a
        // callback hides them.
        progressBar.visibility = View.VISIBLE
        val db = FirebaseDatabase.getInstance().getReference("study_exams/live_exams/bankquestion")
        // A single-value read fetches the node once and does not listen for changes, so the list
        // only updates on another load.
        db.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                // The list is cleared before it is refilled so a refresh does not add duplicates.
                // If the node does not exist, the list stays empty and setupAdapter shows the
                // empty text.
                liveExamsList.clear()
                if (snapshot.exists()) {
                    for (examSnap in snapshot.children) {
                        val id = examSnap.key ?: ""
                        val title = examSnap.child("title").getValue(String::class.java) ?: ""
                        // Whole numbers are read as Long and narrowed with toInt. A missing
                        // duration becomes 20 and a missing negativeMark becomes 0.25. The other
                        // fields fall back to 0 or an empty string.
                        val duration = examSnap.child("duration").getValue(Long::class.java)?.toInt() ?: 20
                        val negativeMark = examSnap.child("negativeMark").getValue(Double::class.java) ?: 0.25
                        val totalMark = examSnap.child("totalMark").getValue(Long::class.java)?.toInt() ?: 0
                        val category = examSnap.child("category").getValue(String::class.java) ?: ""
                        val timestamp = examSnap.child("timestamp").getValue(Long::class.java) ?: 0L

                        val syllabusBangla = examSnap.child("syllabusBangla").getValue(Long::class.java)?.toInt() ?: 0
                        val syllabusEnglish = examSnap.child("syllabusEnglish").getValue(Long::class.java)?.toInt() ?: 0
                        val syllabusMath = examSnap.child("syllabusMath").getValue(Long::class.java)?.toInt() ?: 0
                        val syllabusGK = examSnap.child("syllabusGK").getValue(Long::class.java)?.toInt() ?: 0

                        // Only values above zero turn on the attempt check in setupAdapter, so 0,
                        // whether stored or missing, means unlimited attempts.
                        val maxAttempts = examSnap.child("maxAttempts").getValue(Long::class.java)?.toInt() ?: 0

                        val questionsList = mutableListOf<Question>()
                        val qsSnap = examSnap.child("questions")
                        // Questions keep the order in which the snapshot returns its children, and
                        // each uses its child key as its id.
                        for (qSnap in qsSnap.children) {
                            val qText = qSnap.child("question").getValue(String::class.java) ?: ""
                            val optA = qSnap.child("optionA").getValue(String::class.java) ?: ""
                            val optB = qSnap.child("optionB").getValue(String::class.java) ?: ""
                            val optC = qSnap.child("optionC").getValue(String::class.java) ?: ""
                            val optD = qSnap.child("optionD").getValue(String::class.java) ?: ""
                            val correct = qSnap.child("correctAnswer").getValue(String::class.java) ?: ""
                            val explanation = qSnap.child("explanation").getValue(String::class.java) ?: ""
                            val qid = qSnap.key ?: ""

                            val q = Question(
                                id = qid,
                                question = qText,
                                optionA = optA,
                                optionB = optB,
                                optionC = optC,
                                optionD = optD,
                                correctAnswer = correct,
                                explanation = explanation
                            )
                            questionsList.add(q)
                        }

                        val liveExam = LiveExam(
                            id = id,
                            title = title,
                            duration = duration,
                            negativeMark = negativeMark,
                            totalMark = totalMark,
                            category = category,
                            timestamp = timestamp,
                            syllabusBangla = syllabusBangla,
                            syllabusEnglish = syllabusEnglish,
                            syllabusMath = syllabusMath,
                            syllabusGK = syllabusGK,
                            maxAttempts = maxAttempts,
                            questions = questionsList
                        )
                        liveExamsList.add(liveExam)
                    }
                    // Sorting puts the newest exam first, and exams with no timestamp (0) go last.
                    // For example, timestamps 100, 0 and 250 are shown as 250, 100, 0.
                    liveExamsList.sortByDescending { it.timestamp }
                }
                // The extra is read again on every load, so each refresh highlights the same exam
                // and scrolls to it again.
                val targetExamId = intent.getStringExtra("TARGET_EXAM_ID") ?: ""
                setupAdapter(targetExamId)

                if (targetExamId.isNotEmpty()) {
                    // The index is taken from the sorted list. It is -1 when the target exam is
                    // not in the loaded data, and then nothing scrolls.
                    val index = liveExamsList.indexOfFirst { it.id == targetExamId }
                    if (index != -1) {
                        rvLiveExams.scrollToPosition(index)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                progressBar.visibility = View.GONE
                // No highlight id is passed here. Because the list is only cleared on success, a
                // failed refresh still shows the previous data, and a failed first load shows the
                // empty text.
                setupAdapter()
                Toast.makeText(this@LiveExamActivity, "ত্রুটি: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Each call builds a new adapter with a new click handler. The empty path only hides the
     * RecyclerView and leaves any earlier adapter attached.
     */
    private fun setupAdapter(highlightedExamId: String = "") {
        if (liveExamsList.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            rvLiveExams.visibility = View.GONE
        } else {
            emptyText.visibility = View.GONE
            rvLiveExams.visibility = View.VISIBLE

            rvLiveExams.adapter = LiveExamAdapter(liveExamsList, highlightedExamId) { exam ->
                if (exam.questions.isEmpty()) {
                    Toast.makeText(this, "এই এক্সামে কোনো প্রশ্ন যুক্ত নেই!", Toast.LENGTH_SHORT).show()
                } else {
                    // A positive maxAttempts needs a network read of the user's result record
                    // before the dialog can open, so that path is asynchronous.
                    if (exam.maxAttempts > 0) {
                        checkExamAttemptsAndProceed(exam)
                    } else {
                        showExamDetailsDialog(exam)
                    }
                }
            }
        }
    }

    private fun checkExamAttemptsAndProceed(exam: LiveExam) {
        val auth = FirebaseAuth.getInstance()
        val userId = auth.currentUser?.uid
        // With no signed-in user there is no uid for the result path, so the check stops here with
        // a toast and the dialog does not open.
        if (userId == null) {
            Toast.makeText(this, "ইউজার লগইন করা নেই!", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        val userEntryRef = FirebaseDatabase.getInstance().getReference("exam_results")
            .child(exam.id)
            .child(userId)

        userEntryRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                progressBar.visibility = View.GONE
                // No record means 0 attempts. A record without an attemptsCount field counts as 1,
                // because the record itself implies one attempt.
                val attemptsCount: Int = if (snapshot.exists()) {
                    snapshot.child("attemptsCount").getValue(Long::class.java)?.toInt() ?: 1
                } else {
                    0
                }

                // The limit is reached when the count is at least maxAttempts. For example, with
                // maxAttempts 2, a count of 2 opens the limit dialog and a count of 1 opens the
                // details dialog.
                if (attemptsCount >= exam.maxAttempts) {
                    // The score and counts come from the same per-user record, and each defaults
                    // to 0 when absent.
                    val valScore = snapshot.child("score").getValue(Double::class.java) ?: 0.0
                    val valCorrect = snapshot.child("correctCount").getValue(Long::class.java)?.toInt() ?: 0
                    val valWrong = snapshot.child("wrongCount").getValue(Long::class.java)?.toInt() ?: 0
                    val valUnattempted = snapshot.child("unattemptedCount").getValue(Long::class.java)?.toInt() ?: 0
                    
                    showAttemptLimitDialog(exam, exam.maxAttempts, valScore, valCorrect, valWrong, valUnattempted)
                } else {
                    showExamDetailsDialog(exam)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                // A failed read goes straight to the details dialog instead of blocking entry.
                showExamDetailsDialog(exam)
            }
        })
    }

    /**
     * The limit value is shown in the message. The positive button opens the result screen with
     * the stored figures, and the negative button only closes the dialog.
     */
    private fun showAttemptLimitDialog(exam: LiveExam, limit: Int, latestScore: Double, correctCount: Int, wrongCount: Int, unattemptedCount: Int) {
        AlertDialog.Builder(this)
            .setTitle("অংশগ্রহণের সীমা শেষ")
            .setMessage("আপনি ইতিমধ্যে এই পরীক্ষায় সর্বোচ্চ $limit বার অংশগ্রহণ করেছেন। পুনরায় অংশগ্রহণ সম্ভব নয়।")
            .setCancelable(true)
            .setPositiveButton("ফলাফল দেখুন") { _, _ ->
                val negMarksDeducted = wrongCount.toDouble() * exam.negativeMark
                
                // Deducted marks are computed here as wrongCount times exam.negativeMark, not read
                // from the record. For example, 8 × 0.25 = 2.0. Inside this lambda, this still
                // refers to the activity.
                val intent = Intent(this, LiveExamResultActivity::class.java)
                intent.putExtra("LIVE_EXAM_DATA", exam)
                intent.putExtra("SCORE", latestScore)
                intent.putExtra("CORRECT_COUNT", correctCount)
                intent.putExtra("WRONG_COUNT", wrongCount)
                intent.putExtra("UNATTEMPTED_COUNT", unattemptedCount)
                intent.putExtra("NEGATIVE_MARKS", negMarksDeducted)
                
                startActivity(intent)
            }
            .setNegativeButton("বন্ধ করুন", null)
            .show()
    }

    private fun showExamDetailsDialog(exam: LiveExam) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_exam_details, null)
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // The window background is made transparent so that only the inflated layout's own
        // background shows around the dialog content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvDialogExamTitle = dialogView.findViewById<TextView>(R.id.tvDialogExamTitle)
        val tvDialogTotalQuestions = dialogView.findViewById<TextView>(R.id.tvDialogTotalQuestions)
        val tvDialogDuration = dialogView.findViewById<TextView>(R.id.tvDialogDuration)
        val tvDialogNegativeMarks = dialogView.findViewById<TextView>(R.id.tvDialogNegativeMarks)
        val tvDialogTotalMarks = dialogView.findViewById<TextView>(R.id.tvDialogTotalMarks)

        // Syllabus elements inside the Dialog
        val tvSyllabusBangla = dialogView.findViewById<TextView>(R.id.tvSyllabusBangla)
        val tvSyllabusEnglish = dialogView.findViewById<TextView>(R.id.tvSyllabusEnglish)
        val tvSyllabusMath = dialogView.findViewById<TextView>(R.id.tvSyllabusMath)
        val tvSyllabusGK = dialogView.findViewById<TextView>(R.id.tvSyllabusGK)
        val tvSyllabusSummary = dialogView.findViewById<TextView>(R.id.tvSyllabusSummary)

        val btnDialogCancel = dialogView.findViewById<View>(R.id.btnDialogCancel)
        val btnDialogContinue = dialogView.findViewById<View>(R.id.btnDialogContinue)

        tvDialogExamTitle.text = exam.title
        val totalQuestions = exam.questions.size
        tvDialogTotalQuestions.text = totalQuestions.toString()
        tvDialogDuration.text = "${exam.duration} মিনিট"
        // Two decimals in the device locale, so 0.25 shows as "0.25", or with a comma in locales
        // that use one.
        tvDialogNegativeMarks.text = String.format(Locale.getDefault(), "%.2f", exam.negativeMark)
        // A totalMark of 0 falls back to the question count. For example, totalMark 0 with 25
        // questions shows 25.
        tvDialogTotalMarks.text = if (exam.totalMark > 0) exam.totalMark.toString() else totalQuestions.toString()

        val layoutDialogSyllabusContainer = dialogView.findViewById<View>(R.id.layoutDialogSyllabusContainer)
        // The syllabus block appears only when at least one subject count is positive.
        val hasSyllabusInfo = exam.syllabusBangla > 0 || exam.syllabusEnglish > 0 || exam.syllabusMath > 0 || exam.syllabusGK > 0
        
        if (hasSyllabusInfo) {
            layoutDialogSyllabusContainer.visibility = View.VISIBLE
            tvSyllabusBangla.text = "বাংলা - ${exam.syllabusBangla}"
            tvSyllabusEnglish.text = "ইংরেজি - ${exam.syllabusEnglish}"
            tvSyllabusMath.text = "গণিত - ${exam.syllabusMath}"
            tvSyllabusGK.text = "সাধারণ জ্ঞান - ${exam.syllabusGK}"
            
            // This sum comes only from the syllabus fields and is not checked against
            // questions.size. For example, 10 + 10 + 5 + 0 shows 25.
            val totalFromSyllabus = exam.syllabusBangla + exam.syllabusEnglish + exam.syllabusMath + exam.syllabusGK
            tvSyllabusSummary.text = "মোট = ${totalFromSyllabus}টি MCQ প্রশ্ন"
        } else {
            layoutDialogSyllabusContainer.visibility = View.GONE
        }

        btnDialogCancel.setOnClickListener { dialog.dismiss() }
        // Continue closes the dialog and passes the whole LiveExam, questions included, to the
        // questions screen. Nothing in this method records the attempt.
        btnDialogContinue.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, LiveExamQuestionsActivity::class.java)
            intent.putExtra("LIVE_EXAM_DATA", exam)
            startActivity(intent)
        }

        dialog.show()
    }
}
