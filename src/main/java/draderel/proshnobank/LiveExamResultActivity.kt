/*
 * Shows the result of a finished live exam and ranks the signed-in user against everyone else who
 * took it. onCreate reads the exam and the user's counts from the launching Intent.
 * syncResultsWithFirebase then looks up the user's name, and uploadResult writes the result under
 * exam_results/examId/uid. After that, listenToAllResults keeps a live listener on the whole exam
 * node and recomputes candidate count, pass count and rank into activity fields. The inner adapter
 * reads those fields for a single header row at position 0, followed by one row per entry of
 * filteredQuestionsList, which applyFilter rebuilds from the spinner choice.
 */
package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

/**
 * Owns the header statistics, the filter state and the Firebase listener, and the inner adapter
 * reads all of them.
 */
class LiveExamResultActivity : AppCompatActivity() {

    /**
     * Stays null only if the Intent lacks the extra, in which case onCreate finishes the screen.
     * Every later use still guards with ?. or ?: because the property is nullable.
     */
    private var liveExam: LiveExam? = null
    private lateinit var resultAdapter: LiveExamResultAdapter
    private lateinit var rvResultQuestions: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Set once from the Intent. It is read by the header binder and by the uploaded result map.
     */
    var score = 0.0
        private set
    /**
     * These three counts come from the Intent too. correctCount plus wrongCount is the attempted
     * count used for the cut mark and the progress percentage.
     */
    var correctCount = 0
    var wrongCount = 0
    var unattemptedCount = 0
    private var negMarks = 0.0

    /**
     * The header shows these defaults (1 candidate, 0 passed, rank 1) until the first results
     * snapshot arrives.
     */
    private var totalCandidatesVal = 1
    private var passedCountVal = 0
    private var rankVal = 1
    /**
     * Cleared and refilled on every results snapshot, then sorted by score so that a list index
     * plus one gives the rank.
     */
    private val allResultsList = ArrayList<UserResult>()
    /**
     * Guards against a second upload when pull-to-refresh calls the sync again.
     */
    private var resultUploaded = false
    /**
     * Kept as a pair so the same listener can be detached from the same reference on refresh and
     * in onDestroy.
     */
    private var resultsRef: DatabaseReference? = null
    private var resultsListener: ValueEventListener? = null

    /**
     * Index into the four spinner options, from 0 (all questions) to 3 (unattempted). Both
     * applyFilter and the header binder rely on it.
     */
    var selectedFilterPosition = 0
    /**
     * Backs adapter rows 1..n: adapter position p shows element p-1, because row 0 is the header.
     */
    private val filteredQuestionsList = ArrayList<Question>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so the status bar height is applied by hand
        // below.
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_live_exam_result)

        window.navigationBarColor = Color.parseColor("#1E1E1E")
        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)
        // Sizes the spacer to the status bar's top inset, so the toolbar content starts below the
        // status bar instead of under it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.resultToolbarContainer)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarSpacer.layoutParams.height = systemBars.top
            statusBarSpacer.requestLayout()
            insets
        }

        // Fetch params from intent
        liveExam = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later have a typed overload. Older versions use the untyped call with a
            // safe cast, so a value of another type becomes null rather than throwing.
            intent.getSerializableExtra("LIVE_EXAM_DATA", LiveExam::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("LIVE_EXAM_DATA") as? LiveExam
        }

        // A missing extra falls back to 0, so a launch without counts shows a zero score.
        score = intent.getDoubleExtra("SCORE", 0.0)
        correctCount = intent.getIntExtra("CORRECT_COUNT", 0)
        wrongCount = intent.getIntExtra("WRONG_COUNT", 0)
        unattemptedCount = intent.getIntExtra("UNATTEMPTED_COUNT", 0)
        negMarks = intent.getDoubleExtra("NEGATIVE_MARKS", 0.0)

        // finish() does not end onCreate, so the return is needed to skip view setup that needs
        // the exam.
        if (liveExam == null) {
            finish()
            return
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Prepare adapter with full question list
        val questions = liveExam?.questions ?: emptyList()
        // The filter starts at position 0, so the list begins as a copy of every question.
        filteredQuestionsList.addAll(questions)

        rvResultQuestions = findViewById(R.id.rvResultQuestions)
        rvResultQuestions.layoutManager = LinearLayoutManager(this)
        // The adapter is an inner class and reads the activity's fields directly, so it takes only
        // a context.
        resultAdapter = LiveExamResultAdapter(this)
        rvResultQuestions.adapter = resultAdapter

        // Sync Data with Firebase
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        // Pull-to-refresh reruns the sync. The indicator is turned off by the result listener
        // callbacks or by the not-signed-in branch.
        swipeRefreshLayout.setOnRefreshListener {
            syncResultsWithFirebase()
        }
        // The first sync starts right away on creation, without the refresh indicator being turned
        // on.
        syncResultsWithFirebase()
    }

    /**
     * Without an exam id it returns at once. With no signed-in user or an empty id it only stops
     * the indicator. Otherwise it uploads the first time and just re-reads on later calls.
     */
    private fun syncResultsWithFirebase() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        val uid = currentUser?.uid
        val examId = liveExam?.id ?: return

        if (uid != null && examId.isNotEmpty()) {
            // The result is uploaded once per screen; a refresh only reads the results again.
            if (resultUploaded) {
                listenToAllResults(examId, uid)
                return
            }
            // Set before the asynchronous read starts, so a refresh during the read cannot start a
            // second upload.
            resultUploaded = true
            val database = FirebaseDatabase.getInstance().getReference("users").child(uid)
            // A single read of the user's profile node, used only to pick a display name.
            database.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Name order: stored profile name, then the auth display name, then a fixed
                    // default string.
                    val name = snapshot.child("name").getValue(String::class.java) ?: currentUser?.displayName ?: "পরীক্ষার্থী"
                    uploadResult(examId, uid, name)
                }
                // A failed profile read still uploads the result, using the auth name or the
                // default.
                override fun onCancelled(error: DatabaseError) {
                    val name = currentUser?.displayName ?: "পরীক্ষার্থী"
                    uploadResult(examId, uid, name)
                }
            })
        } else {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Reads the existing record first so the attempt count can grow, then writes the new result.
     * Either callback ends by starting the live results listener.
     */
    fun uploadResult(examId: String, uid: String, name: String) {
        val resultRef = FirebaseDatabase.getInstance()
            .getReference("exam_results").child(examId).child(uid)

        resultRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // First attempt counts as 1; otherwise increment the stored count
                val newAttempts = if (snapshot.exists()) {
                    // A record without attemptsCount is treated as 1, so the first re-attempt
                    // stores 2. A stored 3 becomes 4.
                    val prevAttempts = snapshot.child("attemptsCount").getValue(Long::class.java)?.toInt() ?: 1
                    prevAttempts + 1
                } else 1

                // The map is built from the name, the current score and counts, and newAttempts.
                val resultMap = UserExamStats.buildResultMap(
                    name,
                    score,
                    correctCount,
                    wrongCount,
                    unattemptedCount,
                    newAttempts
                )

                // setValue replaces the whole node. addOnCompleteListener runs on success and on
                // failure alike, so history saving and listening start either way.
                resultRef.setValue(resultMap).addOnCompleteListener {
                    UserExamStats.saveExamHistory(uid, examId, resultMap)
                    listenToAllResults(examId, uid)
                }
            }

            // Here the key is dropped from the map and updateChildren merges, so every field not
            // in the map stays as stored.
            override fun onCancelled(error: DatabaseError) {
                // The stored attempt count could not be read, so it is left as it is.
                val resultMap = UserExamStats.buildResultMap(
                    name,
                    score,
                    correctCount,
                    wrongCount,
                    unattemptedCount,
                    1
                ) - "attemptsCount"
                // Both the result node and the history entry are merged rather than replaced,
                // which keeps their existing attemptsCount.
                resultRef.updateChildren(resultMap).addOnCompleteListener {
                    UserExamStats.historyRef(uid).child(examId).updateChildren(resultMap)
                    listenToAllResults(examId, uid)
                }
            }
        })
    }

    /**
     * Attaches a persistent listener to every user's result for this exam. Each snapshot rebuilds
     * allResultsList and refreshes the header stats, so rank and counts update as others submit.
     */
    fun listenToAllResults(examId: String, currentUid: String) {
        val allResultsRef = FirebaseDatabase.getInstance()
            .getReference("exam_results").child(examId)

        // The previous listener is dropped so refreshing does not stack listeners.
        resultsListener?.let { resultsRef?.removeEventListener(it) }
        resultsRef = allResultsRef
        // addValueEventListener fires once with the current data and again on every change. Its
        // return value is kept for later removal.
        resultsListener = allResultsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Any snapshot ends a pull-to-refresh, including an empty one.
                swipeRefreshLayout.isRefreshing = false
                // When the node does not exist, the stats from the previous snapshot remain on
                // screen.
                if (snapshot.exists()) {
                    allResultsList.clear()
                    for (child in snapshot.children) {
                        // Each child key is a user id, which is matched against currentUid to find
                        // the rank.
                        val uid = child.key ?: ""
                        val name = child.child("name").getValue(String::class.java) ?: "পরীক্ষার্থী"
                        val userScore = child.child("score").getValue(Double::class.java) ?: 0.0
                        val uCorrect = child.child("correctCount").getValue(Long::class.java)?.toInt() ?: 0
                        val uWrong = child.child("wrongCount").getValue(Long::class.java)?.toInt() ?: 0
                        // Worked case: 18 correct and 7 wrong give 25 attempted, so the cut mark
                        // is 25 * 0.4 = 10.0.
                        val uAttempted = uCorrect + uWrong
                        val uCutMark = uAttempted * 0.4 // Each candidate's cut mark depends on their own attempted count
                        allResultsList.add(UserResult(uid, name, userScore, uCutMark))
                    }
                    
                    // sort descending by score
                    if (allResultsList.size > 1) {
                        // sortByDescending is stable, so equal scores keep the order the snapshot
                        // listed them in.
                        allResultsList.sortByDescending { it.score }
                    }

                    totalCandidatesVal = allResultsList.size
                    // Uses the same rule as the header badge: a score of 10.0 against a cut mark
                    // of 10.0 passes.
                    passedCountVal = allResultsList.count { it.score >= it.cutMark }
                    val index = allResultsList.indexOfFirst { it.uid == currentUid }
                    // Ranks are 1-based. A user missing from the list is shown as rank 1.
                    rankVal = if (index != -1) index + 1 else 1

                    // Only the header row is rebound, and the question rows do not depend on these
                    // values.
                    resultAdapter.notifyItemChanged(0)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    /**
     * Detaches the live listener so later snapshots do not touch views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        resultsListener?.let { resultsRef?.removeEventListener(it) }
    }

    /**
     * Passes the exam id, title, timestamp and question count to the merit list screen.
     */
    private fun openMeritList() {
        val exam = liveExam ?: return
        val intent = Intent(this, MeritListActivity::class.java)
        intent.putExtra("EXAM_ID", exam.id)
        intent.putExtra("EXAM_TITLE", exam.title)
        intent.putExtra("EXAM_TIMESTAMP", exam.timestamp)
        intent.putExtra("TOTAL_QUESTIONS", exam.questions.size)
        startActivity(intent)
    }

    /**
     * Rebuilds filteredQuestionsList from the full question list. An empty selectedAnswer means
     * unattempted, and answers are compared ignoring case. Any position other than 0 to 3 leaves
     * the list empty.
     */
    fun applyFilter(filterPosition: Int) {
        selectedFilterPosition = filterPosition
        val allQuestions = liveExam?.questions ?: emptyList()
        filteredQuestionsList.clear()
        
        when (filterPosition) {
            0 -> { // সকল প্রশ্ন (All Questions)
                filteredQuestionsList.addAll(allQuestions)
            }
            1 -> { // সঠিক উত্তর (Correct)
                // Ignoring case means a selectedAnswer of "a" counts as correct when correctAnswer
                // is "A".
                filteredQuestionsList.addAll(allQuestions.filter { 
                    it.selectedAnswer.isNotEmpty() && it.selectedAnswer.equals(it.correctAnswer, true) 
                })
            }
            2 -> { // ভুল উত্তর (Wrong)
                filteredQuestionsList.addAll(allQuestions.filter { 
                    it.selectedAnswer.isNotEmpty() && !it.selectedAnswer.equals(it.correctAnswer, true) 
                })
            }
            3 -> { // অনুত্তরিত (Unattempted)
                filteredQuestionsList.addAll(allQuestions.filter { 
                    it.selectedAnswer.isEmpty() 
                })
            }
        }
        // The row count changes with the filter, so the whole data set is refreshed, including the
        // header.
        resultAdapter.notifyDataSetChanged()
    }

    /**
     * Holds the header's views so bindHeader does not look them up on every bind.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvResultExamTitle: TextView = view.findViewById(R.id.tvResultExamTitle)
        val tvResultStatusBadge: TextView = view.findViewById(R.id.tvResultStatusBadge)
        val tvResultTotalCandidates: TextView = view.findViewById(R.id.tvResultTotalCandidates)
        val tvResultPassedCount: TextView = view.findViewById(R.id.tvResultPassedCount)
        val tvResultCutMark: TextView = view.findViewById(R.id.tvResultCutMark)
        val tvResultObtainedScore: TextView = view.findViewById(R.id.tvResultObtainedScore)
        val pbResultProgress: ProgressBar = view.findViewById(R.id.pbResultProgress)
        val tvTableCorrect: TextView = view.findViewById(R.id.tvTableCorrect)
        val tvTableWrong: TextView = view.findViewById(R.id.tvTableWrong)
        val tvTableUnattempted: TextView = view.findViewById(R.id.tvTableUnattempted)
        val tvTableScore: TextView = view.findViewById(R.id.tvTableScore)
        val tvResultRank: TextView = view.findViewById(R.id.tvResultRank)
        val spinnerQuestionFilter: Spinner = view.findViewById(R.id.spinnerQuestionFilter)
        val btnViewMeritList: View = view.findViewById(R.id.btnViewMeritList)
    }

    /**
     * Declared inner so it can read the activity's score, counts, stats and filtered list, and
     * call applyFilter and openMeritList.
     */
    inner class LiveExamResultAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Row 0 is always the header, and every other row is a question.
         */
        private val TYPE_HEADER = 0
        private val TYPE_QUESTION = 1

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) TYPE_HEADER else TYPE_QUESTION
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_HEADER) {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_live_exam_result_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false)
                QuestionViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == TYPE_HEADER) {
                bindHeader(holder as HeaderViewHolder)
            } else {
                // Subtracting one turns the adapter position into an index in
                // filteredQuestionsList.
                bindQuestion(holder as QuestionViewHolder, position - 1)
            }
        }

        override fun getItemCount(): Int {
            // The extra row is the header, so a filter that matches nothing still shows one row.
            return filteredQuestionsList.size + 1
        }

        /**
         * Fills the header from the activity fields and sets up the filter spinner once per header
         * holder.
         */
        private fun bindHeader(holder: HeaderViewHolder) {
            val title = liveExam?.title ?: "সাপ্তাহিক মডেল টেস্ট"
            
            holder.tvResultExamTitle.text = title
            val attemptedCount = correctCount + wrongCount
            // The cut mark uses the user's own attempted count, matching the rule in the results
            // listener. With 25 attempted it shows 10.00.
            val cutMark = attemptedCount * 0.4
            val formattedCutMark = String.format(Locale.getDefault(), "%.2f", cutMark)
            holder.tvResultCutMark.text = formattedCutMark

            val isPassed = score >= cutMark
            if (isPassed) {
                holder.tvResultStatusBadge.text = "উত্তীর্ণ"
                holder.tvResultStatusBadge.setBackgroundResource(R.drawable.bg_passed_badge)
            } else {
                holder.tvResultStatusBadge.text = "অনুত্তীর্ণ"
                holder.tvResultStatusBadge.setBackgroundResource(R.drawable.bg_failed_badge)
            }

            holder.tvResultTotalCandidates.text = totalCandidatesVal.toString()
            holder.tvResultPassedCount.text = passedCountVal.toString()
            holder.tvResultRank.text = rankVal.toString()

            val formattedScore = String.format(Locale.getDefault(), "%.2f", score)
            holder.tvResultObtainedScore.text = formattedScore
            
            // Integer division truncates: 18 correct out of 25 attempted gives 1800 / 25 = 72, and
            // 2 out of 3 gives 66.
            val percentage = if (attemptedCount > 0) (correctCount * 100 / attemptedCount) else 0
            holder.pbResultProgress.progress = percentage

            holder.tvTableCorrect.text = correctCount.toString()
            holder.tvTableWrong.text = wrongCount.toString()
            holder.tvTableUnattempted.text = unattemptedCount.toString()
            holder.tvTableScore.text = String.format(Locale.getDefault(), "%.2f", score)

            // Re-set on each bind, which simply replaces the previous click listener.
            holder.btnViewMeritList.setOnClickListener {
                openMeritList()
            }
            
            // Re-adjust spinner state and listeners (only attach listener once to avoid repeat calls)
            if (holder.spinnerQuestionFilter.adapter == null) {
                val filterOptions = arrayOf("সকল প্রশ্ন", "সঠিক উত্তর", "ভুল উত্তর", "অনুত্তরিত")
                val adapterSpinner = ArrayAdapter(context, android.R.layout.simple_spinner_item, filterOptions)
                adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                holder.spinnerQuestionFilter.adapter = adapterSpinner
                // The selection is set before the listener is attached. The listener also ignores
                // a position equal to the current one, so spinner setup does not re-run the
                // filter.
                holder.spinnerQuestionFilter.setSelection(selectedFilterPosition)
                holder.spinnerQuestionFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                        // Only a real change of option rebuilds the list, which in turn rebinds
                        // this header.
                        if (pos != selectedFilterPosition) {
                            applyFilter(pos)
                        }
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            } else {
                // A reused header already has its adapter and listener, so only the shown option
                // is brought in line with the current filter.
                holder.spinnerQuestionFilter.setSelection(selectedFilterPosition)
            }
        }

        /**
         * The question number is its position within the filtered list, so numbering restarts from
         * 1 under each filter.
         */
        private fun bindQuestion(holder: QuestionViewHolder, relativePos: Int) {
            val question = filteredQuestionsList[relativePos]
            holder.tvQuestionTitle.text = "${relativePos + 1}. ${question.question}"

            // Map option text values
            holder.tvOptionA.text = "ক. ${question.optionA}"
            holder.tvOptionB.text = "খ. ${question.optionB}"
            holder.tvOptionC.text = "গ. ${question.optionC}"
            holder.tvOptionD.text = "ঘ. ${question.optionD}"

            // Setup views state (reset for reusing in adapter recycle loop)
            holder.cvStudyActions.visibility = View.GONE
            // Holders are recycled, so each optional view is hidden here and shown again only when
            // this question needs it.
            holder.ivHelpQuestion.visibility = View.GONE
            holder.ivLikeQuestion.visibility = View.GONE
            holder.tvExplanation.visibility = View.GONE

            // Reset all options and color states
            resetOptions(holder)

            // Paint correct or wrong options
            val optionsMap = mapOf(
                "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
                "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
                "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
                "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
            )

            // Clear click listeners to make it a clean view-only preview
            holder.layoutOptionA.setOnClickListener(null)
            // Removing the listeners makes option rows inert, since the screen only reviews
            // answers.
            holder.layoutOptionB.setOnClickListener(null)
            holder.layoutOptionC.setOnClickListener(null)
            holder.layoutOptionD.setOnClickListener(null)

            // If the user selected a wrong option
            if (question.selectedAnswer.isNotEmpty() && !question.selectedAnswer.equals(question.correctAnswer, ignoreCase = true)) {
                // Only a non-empty answer that differs from the correct one is painted as wrong. A
                // letter that is not in the map paints nothing.
                optionsMap[question.selectedAnswer]?.let { (layout, icon) ->
                    layout.setBackgroundResource(R.drawable.bg_option_fail)
                    icon.setImageResource(R.drawable.ic_professional_wrong)
                    icon.visibility = View.VISIBLE
                    setOptionTextColor(layout, Color.WHITE)
                }
            }

            // Highlight the actual correct option
            optionsMap[question.correctAnswer]?.let { (layout, icon) ->
                layout.setBackgroundResource(R.drawable.bg_option_correct)
                // This runs for every question whose correctAnswer is a mapped letter, unattempted
                // ones included, so the right option is always marked.
                icon.setImageResource(R.drawable.ic_professional_correct)
                icon.visibility = View.VISIBLE
                setOptionTextColor(layout, Color.WHITE)
            }

            // Show Explanation if available
            if (question.explanation.isNotEmpty()) {
                // The explanation row is shown only when text exists. Otherwise it stays hidden
                // from the reset above.
                holder.tvExplanation.text = "ব্যাখ্যা: ${question.explanation}"
                holder.tvExplanation.visibility = View.VISIBLE
            }
        }

        /**
         * Returns all four options to their normal background and text colour and hides their
         * icons, so a recycled holder keeps no colours from another question.
         */
        private fun resetOptions(holder: QuestionViewHolder) {
            val layouts = listOf(holder.layoutOptionA, holder.layoutOptionB, holder.layoutOptionC, holder.layoutOptionD)
            val radios = listOf(holder.ivRadioA, holder.ivRadioB, holder.ivRadioC, holder.ivRadioD)

            radios.forEach { it.visibility = View.GONE }
            layouts.forEach {
                it.setBackgroundResource(R.drawable.bg_question_option_normal)
                setOptionTextColor(it, ContextCompat.getColor(context, R.color.text_heavy))
            }
        }

        /**
         * Colours only direct TextView children of the option row. TextViews nested inside other
         * containers are not reached.
         */
        private fun setOptionTextColor(layout: LinearLayout, color: Int) {
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                if (child is TextView) {
                    child.setTextColor(color)
                }
            }
        }
    }

    /**
     * Holds the question row's views, including the option rows, icons and explanation, so
     * bindQuestion can reset and paint them.
     */
    class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvQuestionTitle: TextView = view.findViewById(R.id.tvQuestionTitle)
        val layoutOptionA: LinearLayout = view.findViewById(R.id.layoutOptionA)
        val tvOptionA: TextView = view.findViewById(R.id.tvOptionA)
        val ivRadioA: ImageView = view.findViewById(R.id.ivRadioA)
        val layoutOptionB: LinearLayout = view.findViewById(R.id.layoutOptionB)
        val tvOptionB: TextView = view.findViewById(R.id.tvOptionB)
        val ivRadioB: ImageView = view.findViewById(R.id.ivRadioB)
        val layoutOptionC: LinearLayout = view.findViewById(R.id.layoutOptionC)
        val tvOptionC: TextView = view.findViewById(R.id.tvOptionC)
        val ivRadioC: ImageView = view.findViewById(R.id.ivRadioC)
        val layoutOptionD: LinearLayout = view.findViewById(R.id.layoutOptionD)
        val tvOptionD: TextView = view.findViewById(R.id.tvOptionD)
        val ivRadioD: ImageView = view.findViewById(R.id.ivRadioD)
        val cvStudyActions: View = view.findViewById(R.id.cvStudyActions)
        val ivHelpQuestion: ImageView = view.findViewById(R.id.ivHelpQuestion)
        val ivLikeQuestion: ImageView = view.findViewById(R.id.ivLikeQuestion)
        val tvExplanation: TextView = view.findViewById(R.id.tvExplanation)
    }
}
