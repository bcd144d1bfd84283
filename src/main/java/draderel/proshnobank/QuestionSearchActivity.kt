/*
 * Searches exam questions by text on one screen, using two sources: a JSON cache file in app
 * storage read at startup, and one read each of the "study_exams" and "exams" database nodes. If
 * the cache has entries, they fill the in-memory index at once. When both network reads finish,
 * their combined result replaces the index and is written back to the cache file on a background
 * thread. Queries that are typed, submitted or passed in the starting intent go through
 * performSearch, which holds them in pendingQuery until the index exists. Each search is a
 * case-insensitive substring match whose hits go to the adapter or bring up the empty-state view.
 */
package draderel.proshnobank

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

class QuestionSearchActivity : AppCompatActivity() {

    private lateinit var etSearchInput: EditText
    private lateinit var btnSearchTrigger: View
    private lateinit var pbSearch: ProgressBar
    private lateinit var llNoSearchData: View
    private lateinit var rvSearchResults: RecyclerView
    private lateinit var questionAdapter: QuestionAdapter

    /**
     * The list that is searched; it is filled from the cache file or from the finished network
     * reads, each time by clear-then-addAll so the two sources never mix.
     */
    private val allQuestionsIndex = mutableListOf<Question>()
    /**
     * Gate for searching: false until the cache or the network fills the index; while false,
     * performSearch only stores the query.
     */
    private var isDataLoaded = false
    /**
     * Query waiting for data; the loaders use it ahead of the field's text, and performSearch
     * clears it once it runs against the index.
     */
    private var pendingQuery: String? = null
    /**
     * Set by either read's onCancelled and never reset in this instance; onNodeFinished checks it
     * to keep a cached index instead of a partial network result.
     */
    private var loadCancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E")))
        setContentView(R.layout.activity_question_search)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)
        // Sizes the spacer to the status bar's top inset because edge-to-edge drawing puts content
        // under the bar; the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { _, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            statusBarSpacer.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                statusBarHeight
            )
            insets
        }

        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }

        etSearchInput = findViewById(R.id.etSearchInput)
        btnSearchTrigger = findViewById(R.id.btnSearchTrigger)
        rvSearchResults = findViewById(R.id.rvSearchResults)
        pbSearch = findViewById(R.id.pbSearch)
        llNoSearchData = findViewById(R.id.llNoSearchData)

        rvSearchResults.layoutManager = LinearLayoutManager(this)
        questionAdapter = QuestionAdapter(this, true, { _: Int, _: String -> })
        rvSearchResults.adapter = questionAdapter

        // A non-empty incoming query is shown in the field and held, so whichever load fills the
        // index first runs it.
        val incomingQuery = intent.getStringExtra("SEARCH_QUERY")
        if (!incomingQuery.isNullOrEmpty()) {
            etSearchInput.setText(incomingQuery)
            pendingQuery = incomingQuery
        }

        // Order matters: the views must be bound first because both loaders touch pbSearch and
        // etSearchInput. The cache read runs synchronously here, so preloadAllQuestions sees
        // isDataLoaded and skips the spinner when the cache had data.
        loadFromPhoneStorage()
        preloadAllQuestions()

        btnSearchTrigger.setOnClickListener {
            val query = etSearchInput.text.toString().trim()
            if (query.isNotEmpty()) {
                performSearch(query)
            } else {
                Toast.makeText(this, "অনুগ্রহ করে কোনো শব্দ লিখুন", Toast.LENGTH_SHORT).show()
            }
        }

        // Only the keyboard's search action is consumed; an empty query is ignored silently here,
        // while the button shows a toast for it.
        etSearchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = etSearchInput.text.toString().trim()
                if (query.isNotEmpty()) performSearch(query)
                true
            } else false
        }

        etSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Live search runs only after data exists and only from two characters. Typing "a"
            // leaves the previous results on screen, "ab" searches, and clearing the field hides
            // both the list and the empty view. Before data loads, typing queues nothing; only the
            // button, the keyboard action or the intent can set pendingQuery.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.trim() ?: ""
                if (isDataLoaded) {
                    if (query.length >= 2) {
                        performSearch(query)
                    } else if (query.isEmpty()) {
                        rvSearchResults.visibility = View.GONE
                        llNoSearchData.visibility = View.GONE
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Reads the cache file on the main thread; an empty or missing cache leaves the index
     * unloaded, so the spinner stays up for the network load.
     */
    private fun loadFromPhoneStorage() {
        try {
            val cached = loadQuestionsFromDisk(this)
            if (cached.isNotEmpty()) {
                allQuestionsIndex.clear()
                allQuestionsIndex.addAll(cached)
                isDataLoaded = true
                pbSearch.visibility = View.GONE

                // Cached questions make search usable at once. A complete network load later
                // replaces this index and runs the search again.
                val currentQuery = pendingQuery ?: etSearchInput.text.toString().trim()
                if (currentQuery.isNotEmpty()) {
                    performSearch(currentQuery)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts both node reads side by side. Each read parses every exam's questions children into
     * the shared loadedQuestions list, then reports to onNodeFinished whether it succeeded or was
     * cancelled.
     */
    private fun preloadAllQuestions() {
        if (!isDataLoaded) pbSearch.visibility = View.VISIBLE

        // Counts the outstanding reads: it starts at 2, and only the call that brings it to 0
        // publishes the result, whichever node finishes last.
        val pendingLoads = AtomicInteger(2)
        val loadedQuestions = mutableListOf<Question>()

        // ========================================
        // স্টাডি এক্সাম স্ন্যাপশট
        // ========================================
        val studyRef = FirebaseDatabase.getInstance().getReference("study_exams")
        studyRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    for (examSnap in snapshot.children) {
                        // The exam key and title are copied into every question so results carry
                        // their source; the second argument to getSafeString is the fallback
                        // title.
                        val examId = examSnap.key ?: ""
                        val examTitle = examSnap.child("title").getSafeString("বিভাগীয় পরীক্ষা")
                        val qSnap = examSnap.child("questions")
                        if (qSnap.exists()) {
                            for (question in qSnap.children) {
                                parseQuestion(question, examId, examTitle, "study_exams")?.let { loadedQuestions.add(it) }
                            }
                        }
                    }
                }
                onNodeFinished(pendingLoads, loadedQuestions)
            }
            override fun onCancelled(error: DatabaseError) {
                loadCancelled = true
                onNodeFinished(pendingLoads, loadedQuestions)
            }
        })

        // ========================================
        // মডেল এক্সাম স্ন্যাপশট
        // ========================================
        val examsRef = FirebaseDatabase.getInstance().getReference("exams")
        examsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    for (examSnap in snapshot.children) {
                        val examId = examSnap.key ?: ""
                        val examTitle = examSnap.child("title").getSafeString("মডেল টেস্ট")
                        val qSnap = examSnap.child("questions")
                        if (qSnap.exists()) {
                            for (question in qSnap.children) {
                                parseQuestion(question, examId, examTitle, "exams")?.let { loadedQuestions.add(it) }
                            }
                        }
                    }
                }
                onNodeFinished(pendingLoads, loadedQuestions)
            }
            override fun onCancelled(error: DatabaseError) {
                loadCancelled = true
                onNodeFinished(pendingLoads, loadedQuestions)
            }
        })
    }

    private fun onNodeFinished(pendingLoads: AtomicInteger, loadedQuestions: List<Question>) {
        // Example: if exams answers first, the count goes from 2 to 1 and nothing happens; when
        // study_exams answers, it reaches 0 and the combined list replaces the index.
        if (pendingLoads.decrementAndGet() == 0) {
            // A complete network result replaces the cached index and the file. When a read was
            // cancelled, a loaded cache is kept as it is; without one, what did load is used.
            if (loadCancelled && isDataLoaded) return
            allQuestionsIndex.clear()
            allQuestionsIndex.addAll(loadedQuestions)
            isDataLoaded = true
            pbSearch.visibility = View.GONE

            // দুটি নোড লোড শেষ হলে ডাটা ডিস্কে সেভ করে রাখবে
            Thread {
                saveQuestionsToDisk(this@QuestionSearchActivity, loadedQuestions)
            }.start()

            // Reruns the held or visible query so the results on screen reflect the new index
            // instead of the cached one.
            val currentQuery = pendingQuery ?: etSearchInput.text.toString().trim()
            if (currentQuery.isNotEmpty()) {
                performSearch(currentQuery)
            }
        }
    }

    /**
     * Without data, the query is stored and the spinner shown; the next loader that sets
     * isDataLoaded picks it up. A later call overwrites an earlier held query.
     */
    private fun performSearch(query: String) {
        if (!isDataLoaded) {
            pendingQuery = query
            pbSearch.visibility = View.VISIBLE
            return
        }

        pendingQuery = null
        pbSearch.visibility = View.GONE
        // Matches the query as a case-insensitive substring of the question text, the exam title
        // or any of the four options; the answer and the explanation are not searched.
        val filteredList = allQuestionsIndex.filter {
            it.question.contains(query, ignoreCase = true) ||
                    it.examTitle.contains(query, ignoreCase = true) ||
                    it.optionA.contains(query, ignoreCase = true) ||
                    it.optionB.contains(query, ignoreCase = true) ||
                    it.optionC.contains(query, ignoreCase = true) ||
                    it.optionD.contains(query, ignoreCase = true)
        }

        if (filteredList.isNotEmpty()) {
            rvSearchResults.visibility = View.VISIBLE
            llNoSearchData.visibility = View.GONE
            // Only a non-empty match list goes to the adapter; when nothing matches, the adapter
            // keeps its old list but the RecyclerView is hidden.
            questionAdapter.submitQuestionList(filteredList)
        } else {
            rvSearchResults.visibility = View.GONE
            llNoSearchData.visibility = View.VISIBLE
        }
    }

    /**
     * Turns one question child into a Question and accepts two storage shapes: flat optionA to
     * optionD fields or an options list, and either a letter in correctAnswer or a numeric index
     * in correct. Returns null when the question text is empty, so such entries are dropped from
     * the index.
     */
    private fun parseQuestion(qSnap: DataSnapshot, examId: String = "", examTitle: String = "", nodeName: String = "study_exams"): Question? {
        val id = qSnap.key ?: ""
        val text = qSnap.child("question").getSafeString()
        var optionA = qSnap.child("optionA").getSafeString()
        var optionB = qSnap.child("optionB").getSafeString()
        var optionC = qSnap.child("optionC").getSafeString()
        var optionD = qSnap.child("optionD").getSafeString()

        // The options list wins only when it has at least four children; with three, the flat
        // fields stay in use.
        if (qSnap.hasChild("options")) {
            val opts = qSnap.child("options")
            if (opts.childrenCount >= 4) {
                optionA = opts.child("0").getSafeString()
                optionB = opts.child("1").getSafeString()
                optionC = opts.child("2").getSafeString()
                optionD = opts.child("3").getSafeString()
            }
        }

        var answer = qSnap.child("correctAnswer").getSafeString()
        // A stored letter takes priority. Otherwise the zero-based index maps to a letter: correct
        // = 2 gives "C", and 0 or any value outside 1 to 3 gives "A".
        if (answer.isEmpty() && qSnap.hasChild("correct")) {
            val correctIndex = qSnap.child("correct").getSafeInt()
            answer = when (correctIndex) {
                1 -> "B"
                2 -> "C"
                3 -> "D"
                else -> "A"
            }
        }

        val explanation = qSnap.child("explanation").getSafeString()
        return if (text.isNotEmpty()) Question(id, text, optionA, optionB, optionC, optionD, answer, "", explanation, examId = examId, examTitle = examTitle, nodeName = nodeName) else null
    }

    /**
     * Writes one JSON object per question, with keys matching those loadQuestionsFromDisk reads
     * back; a failure is only printed, and search keeps working from memory.
     */
    private fun saveQuestionsToDisk(context: Context, questions: List<Question>) {
        try {
            val jsonArray = JSONArray()
            for (q in questions) {
                val jsonObject = JSONObject()
                jsonObject.put("id", q.id)
                jsonObject.put("question", q.question)
                jsonObject.put("optionA", q.optionA)
                jsonObject.put("optionB", q.optionB)
                jsonObject.put("optionC", q.optionC)
                jsonObject.put("optionD", q.optionD)
                jsonObject.put("correctAnswer", q.correctAnswer)
                jsonObject.put("explanation", q.explanation)
                jsonObject.put("examId", q.examId)
                jsonObject.put("examTitle", q.examTitle)
                jsonObject.put("nodeName", q.nodeName)
                jsonArray.put(jsonObject)
            }

            // Fixed file name in the app's private files directory, shared with
            // loadQuestionsFromDisk; each save overwrites the whole file.
            val file = File(context.filesDir, "search_questions_cache.json")
            file.writeText(jsonArray.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty list when the file is missing or empty; a parse error is printed, and the
     * questions read before it are still returned.
     */
    private fun loadQuestionsFromDisk(context: Context): List<Question> {
        val result = mutableListOf<Question>()
        try {
            val file = File(context.filesDir, "search_questions_cache.json")

            if (file.exists()) {
                val content = file.readText()
                if (content.isNotEmpty()) {
                    val jsonArray = JSONArray(content)
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        result.add(
                            Question(
                                id = obj.optString("id"),
                                question = obj.optString("question"),
                                optionA = obj.optString("optionA"),
                                optionB = obj.optString("optionB"),
                                optionC = obj.optString("optionC"),
                                optionD = obj.optString("optionD"),
                                correctAnswer = obj.optString("correctAnswer"),
                                explanation = obj.optString("explanation"),
                                examId = obj.optString("examId"),
                                examTitle = obj.optString("examTitle"),
                                nodeName = obj.optString("nodeName")
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
