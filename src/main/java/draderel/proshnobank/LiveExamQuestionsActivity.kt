/*
 * Runs a timed live exam: it reads the exam from the launching intent, lists its questions through
 * LiveExamQuestionAdapter, counts down the exam's duration and scores the answers on submission or
 * timeout. onCreate binds the views, routes the cancel button and back presses to an exit
 * confirmation, and starts the timer. Each answer the adapter reports refreshes the progress bar
 * and scrolls to the next question. finishExam sets isExamFinished, cancels the timer, tallies the
 * answers, stores a history entry for a signed-in user and opens LiveExamResultActivity.
 * isExamFinished is the shared state that stops timer ticks, exit confirmation and repeated
 * scoring once the exam is done.
 */
package draderel.proshnobank

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth

import java.util.Locale

class LiveExamQuestionsActivity : AppCompatActivity() {

    /**
     * Set once from the intent. When the extra is missing, the activity finishes before any view
     * is bound, so the lateinit fields below stay unset on that path.
     */
    private var liveExam: LiveExam? = null
    private lateinit var rvLiveQuestions: RecyclerView
    private lateinit var tvTimer: TextView
    private lateinit var btnSubmit: TextView
    private lateinit var tvProgressCount: TextView
    private lateinit var examProgressBar: ProgressBar
    private lateinit var adapter: LiveExamQuestionAdapter
    
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set to true in finishExam. After that, ticks no longer update the clock, exit closes without
     * asking, and further finishExam calls return early.
     */
    private var isExamFinished: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_live_exam_questions)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        val mainView = findViewById<View>(R.id.liveExamQuestionsMain)
        // Pads the root by the system bar insets, so that edge-to-edge content is not drawn under
        // the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Retrieve LiveExam data (typed lookup on API 33+)
        liveExam = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("LIVE_EXAM_DATA", LiveExam::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("LIVE_EXAM_DATA") as? LiveExam
        }

        // With no exam there is nothing to show or score. The return skips the rest of setup, so
        // the timer never starts on this path.
        if (liveExam == null) {
            Toast.makeText(this, "পরীক্ষার তথ্য লোড করা সম্ভব হয়নি!", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        rvLiveQuestions = findViewById(R.id.rvLiveQuestions)
        tvTimer = findViewById(R.id.tvTimer)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvProgressCount = findViewById(R.id.tvProgressCount)
        examProgressBar = findViewById(R.id.examProgressBar)

        // Cancel (X) Button
        findViewById<View>(R.id.btnCancel).setOnClickListener {
            handleExitConfirmation()
        }

        // Handle Back Press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleExitConfirmation()
            }
        })

        rvLiveQuestions.layoutManager = LinearLayoutManager(this)
        
        // Reset selectedAnswer to "" for all questions
        liveExam?.questions?.forEach { it.selectedAnswer = "" }

        // The adapter calls back with the position of the question just answered. The callback
        // recounts progress and then moves to the next question unless that was the last one.
        adapter = LiveExamQuestionAdapter(this, liveExam?.questions ?: emptyList()) { position ->
            updateProgress()
            
            // Auto-scroll to the next question after a small delay
            val nextIndex = position + 1
            // With 10 questions, answering position 9 gives nextIndex 10, which is not below 10,
            // so the list does not scroll.
            val totalQuestions = liveExam?.questions?.size ?: 0
            if (nextIndex < totalQuestions) {
                rvLiveQuestions.postDelayed({
                    val layoutManager = rvLiveQuestions.layoutManager as? LinearLayoutManager
                    // Converts 24 dp to pixels. At density 2.0 this is 48 px, so the next question
                    // sits that far below the top of the list.
                    val offset = (24 * resources.displayMetrics.density).toInt()
                    layoutManager?.scrollToPositionWithOffset(nextIndex, offset)
                }, 180)
            }
        }
        rvLiveQuestions.adapter = adapter

        btnSubmit.setOnClickListener {
            handleSubmitConfirmation()
        }

        // Start Timer
        val durationMillis = (liveExam?.duration ?: 20) * 60 * 1000L
        // The duration is in minutes and falls back to 20 when absent. For example, 30 minutes
        // becomes 30 × 60 × 1000 = 1,800,000 ms.
        startTimer(durationMillis)
        
        // Initial progress update
        updateProgress()
    }

    private fun startTimer(duration: Long) {
        // Ticks every 1000 ms. start() runs at once, so the countdown begins while the screen is
        // still being set up.
        countDownTimer = object : CountDownTimer(duration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (isExamFinished) return
                // Integer division truncates. For example, 125,400 ms left gives 125 s, which is 2
                // minutes and 5 seconds, shown as "02:05".
                val minutes = millisUntilFinished / 1000 / 60
                val seconds = (millisUntilFinished / 1000) % 60
                tvTimer.text = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
            }

            // Runs only if the countdown reaches zero without being cancelled. It shows the
            // time-up notice and then submits whatever answers exist.
            override fun onFinish() {
                tvTimer.text = "00:00"
                Toast.makeText(this@LiveExamQuestionsActivity, "সময় শেষ! খাতা স্বয়ংক্রিয়ভাবে জমা দেওয়া হচ্ছে।", Toast.LENGTH_LONG).show()
                finishExam()
            }
        }.start()
    }

    private fun updateProgress() {
        val total = liveExam?.questions?.size ?: 0
        // Stops here for an empty exam, which also prevents a division by zero below.
        if (total == 0) return
        val answered = liveExam?.questions?.count { it.selectedAnswer.isNotEmpty() } ?: 0
        // Integer percent, truncated. For example, 2 of 3 answered gives 66.
        val progressPercent = (answered * 100) / total
        examProgressBar.progress = progressPercent
        tvProgressCount.text = "$answered/$total"
    }

    private fun handleExitConfirmation() {
        // Once the exam has been submitted, leaving no longer asks for confirmation.
        if (isExamFinished) {
            finish()
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("পরীক্ষা বাতিল করুন")
            .setMessage("আপনি কি নিশ্চিত যে পরীক্ষাটি বাতিল করে বের হতে চান? আপনার বর্তমান উত্তরগুলো সংরক্ষিত হবে না।")
            .setPositiveButton("হ্যাঁ, বের হন") { _, _ ->
                countDownTimer?.cancel()
                finish()
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    private fun handleSubmitConfirmation() {
        // Counted when the submit button is tapped, using the same rule as updateProgress, so the
        // dialog numbers match the progress counter.
        val total = liveExam?.questions?.size ?: 0
        val answered = liveExam?.questions?.count { it.selectedAnswer.isNotEmpty() } ?: 0
        val unanswered = total - answered

        MaterialAlertDialogBuilder(this)
            .setTitle("খাতা জমা দিন")
            .setMessage("আপনি ${total}টির মধ্যে ${answered}টি উত্তর দিয়েছেন। ${unanswered}টি এখনো ফাঁকা আছে। আপনি কি খাতা জমা দিতে চান?")
            .setPositiveButton("হ্যাঁ, জমা দিন") { _, _ ->
                finishExam()
            }
            .setNegativeButton("না", null)
            .show()
    }

    private fun finishExam() {
        // A second submit (another confirmation, or the timer after a submit) does nothing.
        if (isExamFinished) return
        // The flag is set before anything else, so any later finishExam call, such as a second
        // confirmation or the timer, returns at the guard.
        isExamFinished = true
        countDownTimer?.cancel()

        val questions = liveExam?.questions ?: emptyList()
        var correct = 0
        var wrong = 0
        var unattempted = 0

        for (q in questions) {
            // An empty selection counts as unattempted. Otherwise the answer is compared with
            // correctAnswer, ignoring case.
            if (q.selectedAnswer.isEmpty()) unattempted++
            else if (q.selectedAnswer.equals(q.correctAnswer, ignoreCase = true)) correct++
            else wrong++
        }

        // Each correct answer earns 1 and each wrong answer costs negativeMark, which is 0.25 when
        // absent. For example, 12 correct and 4 wrong give 12 − 1.0 = 11.0. The score goes
        // negative when the deductions exceed the correct count.
        val negMarkValue = liveExam?.negativeMark ?: 0.25
        val negDeducted = wrong * negMarkValue
        val score = (1.0 * correct) - negDeducted

        // Save result to the user's exam history
        val liveExamId = liveExam?.id ?: ""
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
        // History is saved only for a signed-in user and an exam with a non-empty id. In either
        // other case the result screen still opens, but nothing is stored.
        if (currentUserId != null && liveExamId.isNotEmpty()) {
            val displayName = FirebaseAuth.getInstance().currentUser?.displayName ?: "পরীক্ষার্থী"
            val resultData = UserExamStats.buildResultMap(
                displayName,
                score,
                correct,
                wrong,
                unattempted
            )
            UserExamStats.saveExamHistory(currentUserId, liveExamId, resultData)
        }

        // Open the result screen
        val intent = Intent(this, LiveExamResultActivity::class.java).apply {
            // The result screen receives the exam together with the tallies and the total
            // deduction, under the keys it reads.
            putExtra("LIVE_EXAM_DATA", liveExam)
            putExtra("SCORE", score)
            putExtra("CORRECT_COUNT", correct)
            putExtra("WRONG_COUNT", wrong)
            putExtra("UNATTEMPTED_COUNT", unattempted)
            putExtra("NEGATIVE_MARKS", negDeducted)
        }
        startActivity(intent)
        // Finishing here removes the exam from the back stack, so going back from the results does
        // not return to a submitted exam.
        finish()
    }

    private fun showResultDialog(total: Int, correct: Int, wrong: Int, unattempted: Int, negDeducted: Double, score: Double) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_live_exam_result, null)
        
        dialogView.findViewById<TextView>(R.id.tvDialogScore).text = String.format(Locale.getDefault(), "%.2f", score)
        dialogView.findViewById<TextView>(R.id.tvDialogTotal).text = total.toString()
        dialogView.findViewById<TextView>(R.id.tvDialogCorrect).text = correct.toString()
        dialogView.findViewById<TextView>(R.id.tvDialogWrong).text = wrong.toString()
        dialogView.findViewById<TextView>(R.id.tvDialogUnattempted).text = unattempted.toString()
        dialogView.findViewById<TextView>(R.id.tvDialogNegDeducted).text = String.format(Locale.getDefault(), "%.2f", negDeducted)

        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialogView.findViewById<View>(R.id.btnReviewAnswers).setOnClickListener {
            dialog.dismiss()
            startReviewMode()
        }

        dialogView.findViewById<View>(R.id.btnExitDialog).setOnClickListener {
            dialog.dismiss()
            finish() // Exit exam completely
        }

        dialog.show()
    }

    private fun startReviewMode() {
        // Hide action elements during review
        btnSubmit.visibility = View.GONE
        examProgressBar.visibility = View.GONE
        tvTimer.text = "উত্তর ও ব্যাখ্যা পর্যালোচনা"

        adapter.isReviewMode = true
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Cancelling here keeps ticks and onFinish from reaching views, or submitting, after the
        // activity is destroyed.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
