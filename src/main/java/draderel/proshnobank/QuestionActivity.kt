/*
 * Shows the questions of one exam from Firebase Realtime Database in a scrolling list, counts how
 * many the user has answered, and in study mode saves that count under the user's record. onCreate
 * reads the exam id, an optional target question id and the database node from the intent, builds
 * the adapter with answer and reveal callbacks, then starts three single reads: exam details, the
 * questions and the user's favorite ids. questionList is filled by the question read and is read
 * by the adapter, the progress header and the saved progress. Each listener is kept in a field so
 * onDestroy can detach it.
 */
package draderel.proshnobank

import android.graphics.Color
import android.os.Bundle
import android.view.View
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class QuestionActivity : AppCompatActivity() {

    private lateinit var tvQuestionCount: TextView
    private lateinit var btnBackHeader: LinearLayout
    private lateinit var rvQuestions: RecyclerView
    
    /**
     * Single source of question data; it is cleared and refilled on each question read, and
     * answers are written into its items in place before the list is resubmitted to the adapter.
     */
    private val questionList = ArrayList<Question>()
    private lateinit var questionAdapter: QuestionAdapter
    /**
     * Passed to the adapter by reference, so when loadFavorites refills it and resubmits the list,
     * the adapter sees the new ids without getting a new set.
     */
    private val favoritesSet = HashSet<String>()
    
    private var databaseRef: DatabaseReference? = null
    private var valueEventListener: ValueEventListener? = null
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    
    private var negativeMarkRef: DatabaseReference? = null
    private var negativeMarkListener: ValueEventListener? = null
    /**
     * Set from the exam node's negativeMark child by loadExamDetails; it stays 0.0 if the node is
     * missing.
     */
    private var examNegativeMark: Double = 0.0

    /**
     * Cached result of countAnswered, refreshed on every updateProgress call.
     */
    private var answeredCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_question)
        window.navigationBarColor = Color.parseColor("#1E1E1E")
        
        val mainView = findViewById<View>(R.id.main)
        // Top and side insets become padding, but the bottom is set to 0, so content draws behind
        // the navigation bar, whose colour is set just above.
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // A missing id becomes an empty string, which makes onCreate show a message and close
        // instead of loading.
        val examId = intent.getStringExtra("EXAM_ID") ?: ""
        val targetQuestionId = intent.getStringExtra("TARGET_QUESTION_ID") ?: ""
        
        // এই লাইনটি খুবই জরুরি! এটিই ঠিক করে গাইড ডাটা কোন ফোল্ডার থেকে আসবে
        val nodeName = intent.getStringExtra("NODE_NAME") ?: "study_exams" 
        
        tvQuestionCount = findViewById(R.id.tvQuestionCount)
        btnBackHeader = findViewById(R.id.btnBackHeader)
        rvQuestions = findViewById(R.id.rvQuestions)

        loadFavorites()

        rvQuestions.layoutManager = LinearLayoutManager(this)
        
        // Study mode is on only when the node is exactly study_exams, which is also the default
        // when the intent names no node; progress is saved only in that mode.
        questionAdapter = QuestionAdapter(
            context = this,
            isStudyMode = nodeName == "study_exams",
            onAnswerSelected = { position, answer ->
                val question = questionList[position]
                question.selectedAnswer = answer
                questionAdapter.submitQuestionList(questionList)
                updateProgress()
                // Save study progress when user answers a question
                if (nodeName == "study_exams") saveStudyProgress(examId)
                if (position < questionList.size - 1) {
                    // After an answer the list moves to the next question after 300 ms; for the
                    // last question nothing scrolls because there is no next position.
                    rvQuestions.postDelayed({
                        rvQuestions.smoothScrollToPosition(position + 1)
                    }, 300)
                }
            },
            onStudyReveal = { _ ->
                updateProgress()
                // Save study progress when user reveals an answer
                if (nodeName == "study_exams") saveStudyProgress(examId)
            },
            favoritesSet = favoritesSet
        )
        rvQuestions.adapter = questionAdapter

        btnBackHeader.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Both reads start at once and finish independently, so the questions may appear before
        // the negative mark has been read.
        if (examId.isNotEmpty()) {
            // Fetch negative mark for the exam
            loadExamDetails(examId, nodeName)
            loadQuestionsFromFirebase(examId, nodeName, targetQuestionId)
        } else {
            Toast.makeText(this, "কোনো প্রশ্ন পাওয়া যায়নি!", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Reads the exam node itself, one level above its questions child, and takes only the
     * negativeMark value from it.
     */
    private fun loadExamDetails(examId: String, nodeName: String) {
        negativeMarkRef = FirebaseDatabase.getInstance().getReference(nodeName).child(examId)
        negativeMarkListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    examNegativeMark = snapshot.child("negativeMark").getSafeDouble()
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        negativeMarkRef?.addListenerForSingleValueEvent(negativeMarkListener!!)
    }

    private fun loadQuestionsFromFirebase(examId: String, nodeName: String, targetQuestionId: String = "") {
        databaseRef = FirebaseDatabase.getInstance().getReference(nodeName).child(examId).child("questions")

        valueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first means a repeated delivery replaces the list instead of appending
                // duplicate questions.
                questionList.clear()
                if (snapshot.exists()) {
                    for (qSnap in snapshot.children) {
                        // Each question is parsed inside its own try, so a malformed child is
                        // logged and skipped while the rest still load.
                        try {
                            val id = qSnap.key ?: ""
                            val questionText = qSnap.child("question").getSafeString()
                            var optionA = qSnap.child("optionA").getSafeString()
                            var optionB = qSnap.child("optionB").getSafeString()
                            var optionC = qSnap.child("optionC").getSafeString()
                            var optionD = qSnap.child("optionD").getSafeString()

                            // An options array overrides the flat optionA to optionD fields only
                            // when it has at least four children; with three, for example, the
                            // flat fields are kept.
                            if (qSnap.hasChild("options")) {
                                val optionsSnap = qSnap.child("options")
                                if (optionsSnap.childrenCount >= 4) {
                                    optionA = optionsSnap.child("0").getSafeString()
                                    optionB = optionsSnap.child("1").getSafeString()
                                    optionC = optionsSnap.child("2").getSafeString()
                                    optionD = optionsSnap.child("3").getSafeString()
                                }
                            }

                            var correctAnswer = qSnap.child("correctAnswer").getSafeString()
                            // The numeric correct field is used only when correctAnswer is empty;
                            // 2 becomes "C", while any value outside 0 to 3 falls back to "A".
                            if (correctAnswer.isEmpty() && qSnap.hasChild("correct")) {
                                val correctIndex = qSnap.child("correct").getSafeInt()
                                correctAnswer = when (correctIndex) {
                                    0 -> "A"
                                    1 -> "B"
                                    2 -> "C"
                                    3 -> "D"
                                    else -> "A"
                                }
                            }

                            val explanation = qSnap.child("explanation").getSafeString()

                            val question = Question(
                                id = id,
                                question = questionText,
                                optionA = optionA,
                                optionB = optionB,
                                optionC = optionC,
                                optionD = optionD,
                                correctAnswer = correctAnswer,
                                selectedAnswer = "",
                                explanation = explanation
                            )

                            questionList.add(question)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A node whose children all failed to parse ends up here with an empty list
                    // and shows the same message as a missing node.
                    if (questionList.isNotEmpty()) {
                        // টার্গেট প্রশ্ন হাইলাইট ও অটো-স্ক্রল করার অংশ
                        if (targetQuestionId.isNotEmpty()) {
                            // Ids are the database keys; if no key matches the target, nothing is
                            // highlighted and no scroll or message happens.
                            val index = questionList.indexOfFirst { it.id == targetQuestionId }
                            if (index != -1) {
                                // প্রশ্নটিকে হাইলাইট করে দাও
                                questionList[index].isHighlighted = true
                                // ফোন স্ক্রিনে সেই প্রশ্নে একদম অটোমেটিক নিয়ে যাও
                                rvQuestions.post {
                                    // Posted to the view queue so the scroll runs after the
                                    // adapter has laid out the list submitted below.
                                    val layoutManager = rvQuestions.layoutManager as? LinearLayoutManager
                                    layoutManager?.scrollToPositionWithOffset(index, 0)
                                }
                                Toast.makeText(this@QuestionActivity, "🎯 নির্দিষ্ট প্রশ্নে নেভিগেট করা হয়েছে!", Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Submitted after the highlight flag is set, so the target question is
                        // drawn highlighted on the first bind.
                        questionAdapter.submitQuestionList(questionList)
                        updateProgress()
                    } else {
                        Toast.makeText(this@QuestionActivity, "প্রশ্ন লোড করা সম্ভব হয়নি", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@QuestionActivity, "প্রশ্ন লোড করা সম্ভব হয়নি", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@QuestionActivity, "প্রশ্ন লোড ত্রুটি: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }

        databaseRef?.addListenerForSingleValueEvent(valueEventListener!!)
    }

    /**
     * Overwrites the whole progress node for this exam with two values; it does nothing when no
     * user is signed in or the list is still empty.
     */
    private fun saveStudyProgress(examId: String) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid
        val totalQ = questionList.size
        if (totalQ == 0) return

        // Counts selections and reveals together, so revealing an answer the user already picked
        // leaves the saved count unchanged.
        val finalCount = countAnswered()

        val database = FirebaseDatabase.getInstance()
        val progressRef = database.getReference("users").child(uid).child("study_progress").child(examId)
        val progressData = mapOf(
            "completedCount" to finalCount,
            "totalQuestions" to totalQ
        )
        progressRef.setValue(progressData)
    }

    /**
     * Called before questionAdapter is assigned; the callback uses the adapter, which depends on
     * Firebase delivering results on the main thread after onCreate has returned.
     */
    private fun loadFavorites() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid
        
        favoritesRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("favorites").child("questions")
        
        favoritesListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The set is rebuilt from the child keys, so a favorite removed elsewhere
                // disappears on this read.
                favoritesSet.clear()
                for (favSnap in snapshot.children) {
                    favoritesSet.add(favSnap.key ?: "")
                }
                // Resubmitting the unchanged list makes the adapter bind again against the new
                // favorites.
                questionAdapter.submitQuestionList(questionList)
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        
        favoritesRef?.addListenerForSingleValueEvent(favoritesListener!!)
    }

    /** Questions answered by MCQ selection or reveal; a question counts once, whichever or both. */
    private fun countAnswered(): Int {
        // The initialization check guards calls made before onCreate has built the adapter; in
        // that case only selected answers count.
        val revealed = if (::questionAdapter.isInitialized) questionAdapter.revealedAnswers else emptySet<String>()
        // Example: 10 questions, 3 with a selected answer and 2 revealed, one of them both, gives
        // 4.
        return questionList.count { it.selectedAnswer.isNotEmpty() || it.id in revealed }
    }

    private fun updateProgress() {
        answeredCount = countAnswered()
        
        // With the example above the header reads "4/10".
        tvQuestionCount.text = "$answeredCount/${questionList.size}"
    }

    override fun onDestroy() {
        super.onDestroy()
        // These reads are one-shot, so removing them only matters when a result has not arrived
        // yet; it stops callbacks from touching views after the activity is destroyed.
        valueEventListener?.let { databaseRef?.removeEventListener(it) }
        negativeMarkListener?.let { negativeMarkRef?.removeEventListener(it) }
        favoritesListener?.let { favoritesRef?.removeEventListener(it) }
    }
}
