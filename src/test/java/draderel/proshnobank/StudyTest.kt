/*
 * Tests the study screens under Robolectric: category exam lists, the question screen in study and
 * exam modes, bookmarks, question search with its file cache, and the monthly current-affairs
 * list. Each test writes its data through db(...) before or after opening a screen, then reads
 * views, started intents and database nodes. open, row and waitFor carry the timing. open idles
 * after setup, row lays the list out again until the wanted holder exists, and waitFor polls for
 * work that finishes off the main thread. q builds a question in the optionA-D shape; a few
 * questions use an options list instead.
 */
package draderel.proshnobank

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// P1-P5: category exam lists, studying questions, bookmarks, search and current affairs.
@RunWith(RobolectricTestRunner::class)
class StudyTest {

    /**
     * Every extra is put as a String extra. visible() attaches the window so that row() can
     * measure and lay out the lists.
     */
    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, intent).setup().visible().get().also { idle() }
    }

    /**
     * The row at [pos] after a layout pass tall enough to hold every row. The question list's
     * adapter works out a new list on a background thread, so its rows may come a moment later.
     */
    private fun row(activity: Activity, rvId: Int, pos: Int): View {
        val rv = activity.findViewById<RecyclerView>(rvId)
        // Measure and layout run again on each poll, because a row bound after the last pass has
        // no holder until the next one. If the row never comes, waitFor gives up quietly and the
        // !! below throws.
        waitFor {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 20000)
            rv.findViewHolderForAdapterPosition(pos) != null
        }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * For an ImageView this is its drawable; for any other view, or an ImageView without one, it
     * is the background. createdFromResId is the drawable resource it was loaded from, which the
     * tests compare with R.drawable ids.
     */
    private fun View.drawn(id: Int) = shadowOf(findViewById<View>(id).let { (it as? ImageView)?.drawable ?: it.background }).createdFromResId


    private fun waitFor(done: () -> Boolean) {
        // At most 300 rounds of idle, check and a 10 ms sleep, about 3 s of sleeping in all. It
        // returns quietly on timeout, so the caller's next assertion is what fails.
        repeat(300) { idle(); if (done()) return; Thread.sleep(10) }
    }

    /**
     * options must hold at least four values, else the index throws. answer is the letter of the
     * right option, such as A.
     */
    private fun q(text: String, answer: String, vararg options: String) =
        mapOf("question" to text, "correctAnswer" to answer, "optionA" to options[0], "optionB" to options[1],
            "optionC" to options[2], "optionD" to options[3])

    // ---- P1 ----

    @Test
    fun categoryListsItsMcqExamsWithProgressAndOpensOne() {
        resetServer()
        val uid = signUp()
        // Of these eight exams only e1 and e8 are listed for the category asked for. e2 to e5
        // carry PDF, image or written content, e6 is in another category, and e7's name is blank.
        db("study_exams").setValue(mapOf(
            "e1" to mapOf("name" to "৪৬তম প্রিলি", "category" to "বিসিএস", "totalQuestions" to 20,
                "questions" to mapOf("q1" to q("a", "A", "1", "2", "3", "4"), "q2" to q("b", "A", "1", "2", "3", "4"))),
            "e2" to mapOf("name" to "পিডিএফ", "category" to "বিসিএস", "pdfUrl" to "https://x/a.pdf"),
            "e3" to mapOf("name" to "পিডিএফ ২", "category" to "বিসিএস", "pdfUrls" to listOf("https://x/b.pdf")),
            "e4" to mapOf("name" to "ছবি", "category" to "বিসিএস", "imageUrls" to listOf("https://x/c.png")),
            "e5" to mapOf("name" to "লিখিত", "category" to "বিসিএস", "contentType" to "written"),
            "e6" to mapOf("name" to "ব্যাংক", "category" to "ব্যাংক"),
            "e7" to mapOf("name" to " ", "category" to "বিসিএস"),
            "e8" to mapOf("name" to "৪৫তম প্রিলি", "category" to "বিসিএস প্রিলিমিনারি")))
        // e1 stores a total of 20 here and on the exam, yet its row shows 1/2 and 50 %: the count
        // comes from its two question entries, so 1 of 2 gives 50.
        db("users/$uid/study_progress").setValue(mapOf(
            "e1" to mapOf("completedCount" to 1, "totalQuestions" to 20),
            "e8" to mapOf("completedCount" to 3, "totalQuestions" to 4)))

        val a = open(CategoryQuestionsActivity::class.java, "CATEGORY_NAME" to "বিসিএস প্রিলি")
        assertEquals("বিসিএস প্রিলি", a.findViewById<TextView>(R.id.categoryTitleText).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadingProgressBar).visibility)
        assertEquals(2, a.findViewById<RecyclerView>(R.id.questionsRecyclerView).adapter!!.itemCount)
        val first = row(a, R.id.questionsRecyclerView, 0)
        // The plate reads BCS for the Bengali category, and the status label repeats the
        // percentage.
        assertEquals(listOf("BCS", "৪৬তম প্রিলি", "50 %", "পরীক্ষা দেওয়া হয়েছে 50 %", "1/2"),
            listOf(R.id.txtLabelPlate, R.id.txtExamTitle, R.id.txtProgressPercentage, R.id.txtStatusLabel,
                R.id.txtStatusCounts).map { first.text(it) })
        assertEquals(50, first.findViewById<ProgressBar>(R.id.progressExam).progress)
        // No count of its own: the total saved with the progress is used.
        val second = row(a, R.id.questionsRecyclerView, 1)
        assertEquals(listOf("৪৫তম প্রিলি", "75 %", "3/4"),
            listOf(R.id.txtExamTitle, R.id.txtProgressPercentage, R.id.txtStatusCounts).map { second.text(it) })

        first.performClick()
        // Tapping a row opens the question screen on that exam, with the node it came from.
        val started = nextStarted(a)!!
        assertEquals(QuestionActivity::class.java.name, started.component!!.className)
        assertEquals("e1", started.getStringExtra("EXAM_ID"))
        assertEquals("study_exams", started.getStringExtra("NODE_NAME"))
    }

    @Test
    fun categorySynonymsAndSpellingsMatchAndNameThePlate() {
        resetServer()
        signUp()
        // Each exam's key, name and category are the same string, so a row's title also names its
        // category.
        db("study_exams").setValue(listOf("NTRCA 18th", "১৭তম নিবন্ধন", "প্রাথমিক শিক্ষক নিয়োগ", "DGFI",
            "BPSC Non-cadre", " রেলও\u09dfে ", "বিসিএস").associate { it to mapOf("name" to it, "category" to it) })
        // Opens a new screen for each category; a missing adapter counts as no rows.
        fun shown(category: String): List<String> {
            val a = open(CategoryQuestionsActivity::class.java, "CATEGORY_NAME" to category)
            val count = a.findViewById<RecyclerView>(R.id.questionsRecyclerView).adapter?.itemCount ?: 0
            return (0 until count).map { row(a, R.id.questionsRecyclerView, it) }
                .map { it.text(R.id.txtLabelPlate) + "|" + it.text(R.id.txtExamTitle) }
        }
        // One query matches both the English NTRCA name and a Bengali name, and both rows get the
        // NTRCA plate.
        assertEquals(listOf("NTRCA|NTRCA 18th", "NTRCA|১৭তম নিবন্ধন"), shown("এনটিআরসিএ"))
        assertEquals(listOf("Primary|প্রাথমিক শিক্ষক নিয়োগ"), shown("প্রাইমারি শিক্ষক"))
        assertEquals(listOf("NSI/DGFI|DGFI"), shown("এনএসআই ও ডিজিএফআই"))
        // BPSC Non-cadre is the only row; the plain বিসিএস exam is not listed here.
        assertEquals(listOf("BPSC|BPSC Non-cadre"), shown("বিপিএসসি"))
        assertEquals(listOf("Railway| রেলও\u09dfে "), shown("বাংলাদেশ রেলও\u09af\u09bcে"))
    }

    @Test
    fun categoryWithoutUserSignsInAnonymouslyAndSaysWhenNothingMatches() {
        resetServer()
        db("study_exams/e1").setValue(mapOf("name" to "প্রিলি", "category" to "বিসিএস"))
        // With nobody signed in, opening the screen leaves a signed-in user without an email. The
        // category matches no exam.
        val a = open(CategoryQuestionsActivity::class.java, "CATEGORY_NAME" to "সমাজসেবা")
        val user = FirebaseAuth.getInstance().currentUser!!
        assertNull(user.email)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.noDataTextView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.questionsRecyclerView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadingProgressBar).visibility)
    }

    // ---- P2 ----

    @Test
    fun studyModeShowsRightOrWrongRevealsExplainsAndSavesProgress() {
        resetServer()
        val uid = signUp()
        // q2 uses the other shape: an options list with a zero-based correct index, beside a stray
        // optionA. q3 has no explanation.
        db("study_exams/s1/questions").setValue(mapOf(
            "q1" to q("বাংলাদেশের রাজধানী?", "B", "চট্টগ্রাম", "ঢাকা", "খুলনা", "সিলেট") + ("explanation" to "ঢাকাই রাজধানী"),
            "q2" to mapOf("question" to "২+২?", "optionA" to "x", "options" to listOf("১", "২", "৪", "৫"), "correct" to 2),
            "q3" to q("q3", "A", "1", "2", "3", "4")))
        val a = open(QuestionActivity::class.java, "EXAM_ID" to "s1", "EXAM_NAME" to "প্রিলি", "NODE_NAME" to "study_exams")
        val count = a.findViewById<TextView>(R.id.tvQuestionCount)
        // The count is answered over total, starting at 0/3.
        assertEquals("0/3", count.text)
        var r0 = row(a, R.id.rvQuestions, 0)
        // Titles are numbered from 1, and options are prefixed with Bengali letters; খ stands for
        // B.
        assertEquals("1. বাংলাদেশের রাজধানী?", r0.text(R.id.tvQuestionTitle))
        assertEquals("খ. ঢাকা", r0.text(R.id.tvOptionB))
        assertEquals(View.VISIBLE, r0.findViewById<View>(R.id.cvStudyActions).visibility)
        assertEquals("গ. ৪", row(a, R.id.rvQuestions, 1).text(R.id.tvOptionC))

        // A is wrong for q1, whose answer is B. A gets the fail style and icon, while B is shown
        // as correct.
        r0.findViewById<View>(R.id.layoutOptionA).performClick()
        r0 = row(a, R.id.rvQuestions, 0)
        assertEquals(R.drawable.bg_option_fail, r0.drawn(R.id.layoutOptionA))
        assertEquals(R.drawable.ic_professional_wrong, r0.drawn(R.id.ivRadioA))
        assertEquals(R.drawable.bg_option_correct, r0.drawn(R.id.layoutOptionB))
        assertEquals("1/3", count.text)
        // Numbers come back from the database as Long, hence 1L and 3L. Each counted answer
        // rewrites the saved progress.
        assertEquals(mapOf("completedCount" to 1L, "totalQuestions" to 3L), read("users/$uid/study_progress/s1").value)

        // The answer of q2 comes from its "correct" index 2: the third option.
        row(a, R.id.rvQuestions, 1).findViewById<View>(R.id.btnStudyAnswer).performClick()
        val r1 = row(a, R.id.rvQuestions, 1)
        assertEquals(R.drawable.bg_option_correct, r1.drawn(R.id.layoutOptionC))
        // Revealing marks only the right option; the others keep the normal style.
        assertEquals(R.drawable.bg_question_option_normal, r1.drawn(R.id.layoutOptionA))
        // The reveal button itself turns the pass colour.
        assertEquals(ContextCompat.getColor(a, R.color.result_pass), r1.findViewById<TextView>(R.id.btnStudyAnswer).currentTextColor)
        assertEquals("2/3", count.text)
        assertEquals(mapOf("completedCount" to 2L, "totalQuestions" to 3L), read("users/$uid/study_progress/s1").value)
        // Revealing the answer of the already answered q1 counts it once
        row(a, R.id.rvQuestions, 0).findViewById<View>(R.id.btnStudyAnswer).performClick()
        assertEquals("2/3", count.text)
        assertEquals(mapOf("completedCount" to 2L, "totalQuestions" to 3L), read("users/$uid/study_progress/s1").value)

        // Both explanation buttons are pressed before either is checked. q3 stores no explanation,
        // so its view shows a fixed text.
        row(a, R.id.rvQuestions, 0).findViewById<View>(R.id.btnStudyExplanation).performClick()
        row(a, R.id.rvQuestions, 2).findViewById<View>(R.id.btnStudyExplanation).performClick()
        assertEquals(View.VISIBLE, row(a, R.id.rvQuestions, 0).findViewById<View>(R.id.tvExplanation).visibility)
        assertEquals("ঢাকাই রাজধানী", row(a, R.id.rvQuestions, 0).text(R.id.tvExplanation))
        assertEquals("কোনো ব্যাখ্যা নেই।", row(a, R.id.rvQuestions, 2).text(R.id.tvExplanation))
    }

    @Test
    fun examModeMarksTheChoiceOnlyAndHighlightsTheTargetQuestion() {
        resetServer()
        val uid = signUp()
        db("exams/m1/questions").setValue(mapOf("q1" to q("এক", "A", "1", "2", "3", "4"), "q2" to q("দুই", "A", "1", "2", "3", "4")))
        // The exams node gives exam mode. The target q2 is announced in a toast, and only its card
        // gets the green stroke.
        val a = open(QuestionActivity::class.java, "EXAM_ID" to "m1", "NODE_NAME" to "exams", "TARGET_QUESTION_ID" to "q2")
        assertEquals("🎯 নির্দিষ্ট প্রশ্নে নেভিগেট করা হয়েছে!", latestToast())
        val green = ContextCompat.getColor(a, R.color.primary_green)
        assertEquals(green, row(a, R.id.rvQuestions, 1).findViewById<MaterialCardView>(R.id.cardQuestionRoot).strokeColor)
        assertTrue(green != row(a, R.id.rvQuestions, 0).findViewById<MaterialCardView>(R.id.cardQuestionRoot).strokeColor)

        // B is wrong for q1, yet exam mode shows only the choice: a selected background and a
        // checked radio, no right or wrong, and no study buttons.
        row(a, R.id.rvQuestions, 0).findViewById<View>(R.id.layoutOptionB).performClick()
        val r0 = row(a, R.id.rvQuestions, 0)
        assertEquals(R.drawable.bg_question_option_selected, r0.drawn(R.id.layoutOptionB))
        assertEquals(R.drawable.ic_radio_checked, r0.drawn(R.id.ivRadioB))
        assertEquals(R.drawable.bg_question_option_normal, r0.drawn(R.id.layoutOptionA))
        assertEquals(View.GONE, r0.findViewById<View>(R.id.cvStudyActions).visibility)
        assertEquals("1/2", a.findViewById<TextView>(R.id.tvQuestionCount).text)
        // Exam mode counts the answer on screen but saves no study progress.
        assertNull(read("users/$uid/study_progress").value)

        // P3 in exam mode: the heart beside the question.
        r0.findViewById<View>(R.id.ivLikeQuestion).performClick()
        assertEquals("এক", read("users/$uid/favorites/questions/q1/question").value)
    }

    @Test
    fun questionScreenWithoutExamOrQuestionsSaysSo() {
        resetServer()
        // An empty exam id ends the screen at once. An exam that exists but has no questions gives
        // a different toast.
        val a = open(QuestionActivity::class.java, "EXAM_ID" to "")
        assertEquals("কোনো প্রশ্ন পাওয়া যায়নি!", latestToast())
        assertTrue(a.isFinishing)
        db("study_exams/empty/name").setValue("খালি")
        open(QuestionActivity::class.java, "EXAM_ID" to "empty")
        assertEquals("প্রশ্ন লোড করা সম্ভব হয়নি", latestToast())
    }

    // ---- P3 ----

    @Test
    fun bookmarkIsSavedShownOnReopenAndRemoved() {
        resetServer()
        val uid = signUp()
        db("study_exams/s1/questions/q1").setValue(q("প্রশ্ন", "A", "1", "2", "3", "4"))
        // Built through its controller so the screen can be paused, stopped and destroyed before
        // the reopen. No NODE_NAME is passed, and the question under study_exams is still found.
        val first = Robolectric.buildActivity(QuestionActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), QuestionActivity::class.java).putExtra("EXAM_ID", "s1"))
            .setup().visible()
        row(first.get(), R.id.rvQuestions, 0).findViewById<View>(R.id.btnStudyBookmark).performClick()
        assertEquals(R.drawable.ic_heart_favorite_filled, row(first.get(), R.id.rvQuestions, 0).drawn(R.id.ivStudyBookmark))
        assertEquals("প্রশ্ন", read("users/$uid/favorites/questions/q1/question").value)
        first.pause().stop().destroy()

        val again = open(QuestionActivity::class.java, "EXAM_ID" to "s1")
        // A new screen reads the saved bookmark back and shows the heart filled.
        assertEquals(R.drawable.ic_heart_favorite_filled, row(again, R.id.rvQuestions, 0).drawn(R.id.ivStudyBookmark))
        row(again, R.id.rvQuestions, 0).findViewById<View>(R.id.btnStudyBookmark).performClick()
        assertEquals(R.drawable.ic_heart_favorite, row(again, R.id.rvQuestions, 0).drawn(R.id.ivStudyBookmark))
        // Removing the only bookmark leaves nothing under favorites.
        assertNull(read("users/$uid/favorites").value)

        // Signed out, the heart does nothing.
        FirebaseAuth.getInstance().signOut()
        row(again, R.id.rvQuestions, 0).findViewById<View>(R.id.btnStudyBookmark).performClick()
        assertEquals(R.drawable.ic_heart_favorite, row(again, R.id.rvQuestions, 0).drawn(R.id.ivStudyBookmark))
        assertNull(read("users/$uid/favorites").value)
    }

    // ---- P4 ----

    @Test
    fun searchFindsQuestionsByTextOptionOrExamTitleAndOpensTheExamThere() {
        resetServer()
        // Two question shapes sit in two nodes. e1 has a title and optionA-D. m1, under exams, has
        // no title and an options list with correct index 3.
        db("study_exams/e1").setValue(mapOf("title" to "বিসিএস প্রস্তুতি",
            "questions" to mapOf("q1" to q("Capital of France?", "A", "Paris", "Rome", "Oslo", "Bern"))))
        db("exams/m1/questions/q9").setValue(mapOf("question" to "Longest river?",
            "options" to listOf("Padma", "Meghna", "Jamuna", "Nile"), "correct" to 3))
        val a = open(QuestionSearchActivity::class.java)
        val input = a.findViewById<EditText>(R.id.etSearchInput)
        val adapter = a.findViewById<RecyclerView>(R.id.rvSearchResults).adapter as QuestionAdapter
        a.findViewById<View>(R.id.btnSearchTrigger).performClick()
        // An empty query is refused with a toast.
        assertEquals("অনুগ্রহ করে কোনো শব্দ লিখুন", latestToast())

        // Waits until the results are exactly the one expected question, then checks the numbered
        // title of the first row.
        fun search(query: String, first: String): View {
            input.setText(query)
            a.findViewById<View>(R.id.btnSearchTrigger).performClick()
            waitFor { adapter.currentList.map { it.question } == listOf(first) }
            return row(a, R.id.rvSearchResults, 0).also { assertEquals("1. $first", it.text(R.id.tvQuestionTitle)) }
        }
        // Matching ignores case, so PARIS finds the option Paris.
        search("PARIS", "Capital of France?")
        // The badge shows the title of the exam the question came from.
        assertEquals("🏷️ বিসিএস প্রস্তুতি", search("france", "Capital of France?").text(R.id.tvExamTitleBadge))
        // m1 stores no title, and no question or option holds these words, yet this query finds
        // its question.
        val found = search("মডেল টেস্ট", "Longest river?")
        assertEquals("ঘ. Nile", found.text(R.id.tvOptionD))
        // Starts the question screen at m1 under exams, aimed at q9.
        found.findViewById<View>(R.id.btnViewExam).performClick()
        val started = nextStarted(a)!!
        assertEquals(QuestionActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("m1", "exams", "q9"),
            listOf("EXAM_ID", "NODE_NAME", "TARGET_QUESTION_ID").map { started.getStringExtra(it) })

        // An answer picked, or revealed, stays with its question when the results change around it.
        input.setText("?")
        a.findViewById<View>(R.id.btnSearchTrigger).performClick()
        waitFor { adapter.currentList.size == 2 }
        row(a, R.id.rvSearchResults, 1).findViewById<View>(R.id.layoutOptionB).performClick()
        // Both questions contain ?, so both are listed. Picking B on the second row changes only
        // that question's selectedAnswer.
        assertEquals(listOf("", "B"), adapter.currentList.map { it.selectedAnswer })
        search("river", "Longest river?").findViewById<View>(R.id.btnStudyAnswer).performClick()
        // Row 0 now shows France right after it showed the river question with its answer
        // revealed. France's option A, its correct answer, keeps the normal style.
        assertEquals(R.drawable.bg_question_option_normal, search("France", "Capital of France?").drawn(R.id.layoutOptionA))

        input.setText("zzz")
        a.findViewById<View>(R.id.btnSearchTrigger).performClick()
        // Checked right after the click with no wait: an empty result shows the no-data view and
        // hides the list.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llNoSearchData).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvSearchResults).visibility)
    }

    @Test
    fun searchWritesItsCacheAndSearchesItBeforeTheDatabaseAnswers() {
        resetServer()
        db("study_exams/e1/questions/q1").setValue(q("Capital of France?", "A", "Paris", "Rome", "Oslo", "Bern"))
        // A query typed before any data is loaded waits, with the spinner, and runs when it comes.
        val a = Robolectric.buildActivity(QuestionSearchActivity::class.java).create().get()
        a.findViewById<EditText>(R.id.etSearchInput).setText("paris")
        a.findViewById<View>(R.id.btnSearchTrigger).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pbSearch).visibility)
        idle()
        // After idle the held query has run, giving one result and no spinner.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.rvSearchResults).adapter!!.itemCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.pbSearch).visibility)
        val cache = File(a.filesDir, "search_questions_cache.json")
        // The cache file in filesDir may be written later, so it is polled for. Each entry keeps
        // the node its question came from.
        waitFor { cache.exists() && cache.readText().contains("Paris") }
        assertTrue(cache.readText().contains("\"nodeName\":\"study_exams\""))

        // Opened with a query, the cache is searched at once; a query typed next is the one kept
        // when the database answers.
        val opened = Robolectric.buildActivity(QuestionSearchActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), QuestionSearchActivity::class.java).putExtra("SEARCH_QUERY", "paris")).create().get()
        // Read right after create with no idle, so this result comes from the cache file written
        // above.
        assertEquals(1, itemCount(opened, R.id.rvSearchResults))
        opened.findViewById<EditText>(R.id.etSearchInput).setText("zzz")
        idle()
        // When the database answers, the later query stays on screen instead of the opening one.
        assertEquals(View.VISIBLE, opened.findViewById<View>(R.id.llNoSearchData).visibility)

        // With study_exams gone, the cache is the only source of the Paris question.
        db("study_exams").removeValue()
        val offline = Robolectric.buildActivity(QuestionSearchActivity::class.java).create().get()
        offline.findViewById<EditText>(R.id.etSearchInput).setText("paris")
        assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.rvSearchResults).visibility)
        // Before idle, the typed query is answered from the cache with no spinner.
        assertEquals(1, offline.findViewById<RecyclerView>(R.id.rvSearchResults).adapter!!.itemCount)
        assertEquals(View.GONE, offline.findViewById<View>(R.id.pbSearch).visibility)
        idle()
        // The database's answer (now empty) replaces the cached index and the cache.
        assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.llNoSearchData).visibility)
        waitFor { cache.readText() == "[]" }
        // Checked again in case waitFor ran out of rounds.
        assertEquals("[]", cache.readText())
    }

    // ---- P5 ----

    @Test
    fun currentAffairsListNewestFirstAndAMonthOpensItsExams() {
        resetServer()
        val a = open(CurrentAffairsActivity::class.java)
        // Opened with no months, the screen shows the no-data text.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.noDataTextView).visibility)

        db("current_affairs_list").setValue(mapOf(
            "m01" to mapOf("name" to "জানুয়ারি ২০২৪", "shortMonth" to "জানু", "subtitle" to "৫০ প্রশ্ন", "qCount" to 50),
            "m02" to mapOf("name" to "ফেব্রুয়ারি ২০২৪", "shortMonth" to "ফেব্রু", "subtitle" to "৪০ প্রশ্ন", "qCount" to 40)))
        // The months are written after the screen opened and reach it once idle runs.
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.noDataTextView).visibility)
        // m02 is listed above m01.
        val top = row(a, R.id.rvMonthlyCurrentAffairs, 0)
        assertEquals(listOf("ফেব্রু", "ফেব্রুয়ারি ২০২৪", "৪০ প্রশ্ন"),
            listOf(R.id.tvMonthShort, R.id.tvMonthTitle, R.id.tvMonthSubtitle).map { top.text(it) })
        assertEquals("জানুয়ারি ২০২৪", row(a, R.id.rvMonthlyCurrentAffairs, 1).text(R.id.tvMonthTitle))

        top.performClick()
        val started = nextStarted(a)!!
        assertEquals(CategoryQuestionsActivity::class.java.name, started.component!!.className)
        // This exam's category is the name of the tapped month. It is written before the month
        // screen is built from the started intent.
        db("study_exams/ca2").setValue(mapOf("name" to "ফেব্রুয়ারি কুইজ", "category" to "ফেব্রুয়ারি ২০২৪"))
        val month = Robolectric.buildActivity(CategoryQuestionsActivity::class.java, started).setup().visible().get()
        assertEquals("ফেব্রুয়ারি কুইজ", row(month, R.id.questionsRecyclerView, 0).text(R.id.txtExamTitle))

        // A screen that was refreshed and left no longer follows the list.
        val left = refreshAndLeave(Robolectric.buildActivity(CurrentAffairsActivity::class.java).setup())
        // A third month written after leaving does not reach that screen, which keeps two rows.
        db("current_affairs_list/m03/name").setValue("মার্চ ২০২৪")
        idle()
        assertEquals(2, itemCount(left, R.id.rvMonthlyCurrentAffairs))
    }
}
