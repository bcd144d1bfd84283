/*
 * Runs the live-exam screens end to end under Robolectric against data each test writes first.
 * Every test starts with clean(). The exam helper stores a live exam under
 * study_exams/live_exams/bankquestion, and other records are written straight to their paths.
 * signUp supplies the current user where one is needed. Screens open through open or screen, which
 * set the intent's target class, and row lays a list out before fetching a row. Assertions check
 * shown text, colours, dialogs, the next started intent and values read back after the screens
 * wrote them.
 */
package draderel.proshnobank

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// L1–L9: the live exam list, its dialogs, taking an exam, the result, merit list, leaderboard and routine.
@RunWith(RobolectricTestRunner::class)
class LiveExamTest {

    @Before fun clean() = resetServer()

    @Test
    fun listsExamsNewestFirstWithParticipantsAndHighlightsTheTarget() {
        // e2's timestamp is one DAY later, so it is expected on row 0 despite being written
        // second. e1 gets two result entries, which its card shows as the participant count.
        exam("e1", "Old", NOON)
        exam("e2", "New", NOON + DAY)
        db("exam_results/e1").setValue(mapOf("u1" to mapOf("score" to 1), "u2" to mapOf("score" to 2)))
        // TARGET_EXAM_ID picks the card drawn in the highlight colour; the other card keeps a
        // white background.
        val rv = open<LiveExamActivity>(Intent().putExtra("TARGET_EXAM_ID", "e1")).findViewById<RecyclerView>(R.id.rvLiveExams)
        val new = row(rv, 0) as CardView
        val old = row(rv, 1) as CardView
        idle()
        assertEquals("New", new.text(R.id.tvTitle))
        assertEquals("15 Nov 2023", new.text(R.id.tvDateText))
        assertEquals("অংশগ্রহণ: 0 জন অংশগ্রহণকারী", new.text(R.id.tvParticipantCount))
        assertEquals("অংশগ্রহণ: 2 জন অংশগ্রহণকারী", old.text(R.id.tvParticipantCount))
        assertEquals(rv.context.getColor(R.color.bg_highlight_green), old.cardBackgroundColor.defaultColor)
        assertEquals(Color.WHITE, new.cardBackgroundColor.defaultColor)
    }

    @Test
    fun emptyListShowsItsTextAndExamsWithoutQuestionsOrUserAreRefused() {
        assertEquals(View.VISIBLE, open<LiveExamActivity>().findViewById<View>(R.id.emptyText).visibility)
        // questions = 0 gives the empty range 1..0, so e1 has no question entries; being newer, it
        // sits on row 0.
        exam("e1", "Empty", NOON + DAY, questions = 0)
        exam("e2", "Limited", NOON, maxAttempts = 1)
        val a = open<LiveExamActivity>()
        val rv = a.findViewById<RecyclerView>(R.id.rvLiveExams)
        row(rv, 0).findViewById<View>(R.id.itemRoot).performClick()
        assertEquals("এই এক্সামে কোনো প্রশ্ন যুক্ত নেই!", latestToast())
        // No signUp ran, so the exam that has questions is refused for lack of a user, with no
        // dialog shown and no screen started.
        row(rv, 1).findViewById<View>(R.id.itemRoot).performClick()
        idle()
        assertEquals("ইউজার লগইন করা নেই!", latestToast())
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(nextStarted(a))
    }

    @Test
    fun attemptLimitReachedOpensThePreviousResult() {
        val uid = signUp()
        // maxAttempts 1 with a stored attemptsCount of 1 means the limit is reached, so a tap
        // shows the refusal dialog instead of the details dialog.
        exam("e1", "Limited", NOON, maxAttempts = 1, extra = mapOf("negativeMark" to 0.5))
        db("exam_results/e1/$uid").setValue(mapOf("attemptsCount" to 1, "score" to 1.5, "correctCount" to 2, "wrongCount" to 1, "unattemptedCount" to 0))
        val a = open<LiveExamActivity>()
        row(a.findViewById(R.id.rvLiveExams), 0).findViewById<View>(R.id.itemRoot).performClick()
        idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("আপনি ইতিমধ্যে এই পরীক্ষায় সর্বোচ্চ 1 বার অংশগ্রহণ করেছেন। পুনরায় অংশগ্রহণ সম্ভব নয়।", d.text(android.R.id.message))
        // The positive button opens the result screen with the stored score and counts, and with
        // NEGATIVE_MARKS taken from the exam's negativeMark.
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        val i = nextStarted(a)!!
        assertEquals(LiveExamResultActivity::class.java.name, i.component!!.className)
        assertEquals("e1", (i.getSerializableExtra("LIVE_EXAM_DATA") as LiveExam).id)
        assertEquals(1.5, i.getDoubleExtra("SCORE", 0.0), 1e-9)
        assertEquals(2, i.getIntExtra("CORRECT_COUNT", -1))
        assertEquals(1, i.getIntExtra("WRONG_COUNT", -1))
        assertEquals(0.5, i.getDoubleExtra("NEGATIVE_MARKS", 0.0), 1e-9)
    }

    @Test
    fun detailsDialogShowsTheExamAndStartsIt() {
        val uid = signUp()
        // One of the two allowed attempts is on record, so the details dialog opens. The negative
        // mark prints with two decimals, and the syllabus summary adds 10 + 5 + 3 + 2 = 20.
        exam("e1", "Model", NOON + DAY, maxAttempts = 2, extra = mapOf("duration" to 30, "negativeMark" to 0.5, "totalMark" to 50,
            "syllabusBangla" to 10, "syllabusEnglish" to 5, "syllabusMath" to 3, "syllabusGK" to 2))
        exam("e2", "Plain", NOON)
        db("exam_results/e1/$uid").setValue(mapOf("attemptsCount" to 1, "score" to 1.0))
        val a = open<LiveExamActivity>()
        val rv = a.findViewById<RecyclerView>(R.id.rvLiveExams)
        row(rv, 0).findViewById<View>(R.id.itemRoot).performClick()
        idle()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("Model", d.text(R.id.tvDialogExamTitle))
        assertEquals("2", d.text(R.id.tvDialogTotalQuestions))
        assertEquals("30 মিনিট", d.text(R.id.tvDialogDuration))
        assertEquals("0.50", d.text(R.id.tvDialogNegativeMarks))
        assertEquals("50", d.text(R.id.tvDialogTotalMarks))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.layoutDialogSyllabusContainer).visibility)
        assertEquals("বাংলা - 10", d.text(R.id.tvSyllabusBangla))
        assertEquals("মোট = 20টি MCQ প্রশ্ন", d.text(R.id.tvSyllabusSummary))
        // Continue starts the question screen with the exam object, which still carries totalMark
        // 50.
        d.findViewById<View>(R.id.btnDialogContinue).performClick()
        val i = nextStarted(a)!!
        assertEquals(LiveExamQuestionsActivity::class.java.name, i.component!!.className)
        assertEquals(50, (i.getSerializableExtra("LIVE_EXAM_DATA") as LiveExam).totalMark)

        // Without totalMark, the dialog shows 2, equal to this exam's question count. Without
        // syllabus fields, the syllabus block is hidden.
        row(rv, 1).findViewById<View>(R.id.itemRoot).performClick()
        val plain = ShadowDialog.getLatestDialog()
        assertEquals("2", plain.text(R.id.tvDialogTotalMarks))
        assertEquals(View.GONE, plain.findViewById<View>(R.id.layoutDialogSyllabusContainer).visibility)
    }

    @Test
    fun answersAreFinalAndSubmitScoresSavesAndOpensTheResult() {
        val uid = signUp()
        val a = takeExam(2)
        val timer = a.findViewById<TextView>(R.id.tvTimer)
        // A two-minute exam reads 01:54 after 5 seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("01:54", timer.text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.rvLiveQuestions)
        // Tapping B after A on question 0 doesn't replace A: A keeps the white selected text and B
        // does not, so answers are final.
        row(rv, 0).findViewById<View>(R.id.layoutOptionA).performClick()
        row(rv, 0).findViewById<View>(R.id.layoutOptionB).performClick()
        row(rv, 1).findViewById<View>(R.id.layoutOptionC).performClick()
        idle()
        assertEquals(Color.WHITE, row(rv, 0).findViewById<TextView>(R.id.tvOptionA).currentTextColor)
        assertFalse(Color.WHITE == row(rv, 0).findViewById<TextView>(R.id.tvOptionB).currentTextColor)
        // 2 of 3 questions are answered, which gives "2/3" and a bar at 66, the percentage rounded
        // down.
        assertEquals("2/3", a.text(R.id.tvProgressCount))
        assertEquals(66, a.findViewById<ProgressBar>(R.id.examProgressBar).progress)

        // The confirm dialog states how many questions are answered and how many are blank.
        a.findViewById<View>(R.id.btnSubmit).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("আপনি 3টির মধ্যে 2টি উত্তর দিয়েছেন। 1টি এখনো ফাঁকা আছে। আপনি কি খাতা জমা দিতে চান?", d.text(android.R.id.message))
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        val i = nextStarted(a)!!
        assertEquals(LiveExamResultActivity::class.java.name, i.component!!.className)
        assertEquals(0.5, i.getDoubleExtra("SCORE", 0.0), 1e-9) // 1 correct − 1 wrong × 0.5
        assertEquals(1, i.getIntExtra("UNATTEMPTED_COUNT", -1))
        assertEquals(0.5, i.getDoubleExtra("NEGATIVE_MARKS", 0.0), 1e-9)
        // The submission also lands in users/<uid>/exam_history/<examId>, and the question screen
        // finishes.
        val history = read("users/$uid/exam_history/e1")
        assertEquals(0.5, history.child("score").getValue(Double::class.java)!!, 1e-9)
        assertEquals(1L, history.child("wrongCount").getValue(Long::class.java))
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancelClosesUnsavedAndTimeOutSubmits() {
        // Started without LIVE_EXAM_DATA, the screen shows a toast and finishes at once.
        val none = Robolectric.buildActivity(LiveExamQuestionsActivity::class.java).setup().get()
        assertEquals("পরীক্ষার তথ্য লোড করা সম্ভব হয়নি!", latestToast())
        assertTrue(none.isFinishing)

        val uid = signUp()
        val c = takeExam(1)
        // Confirming cancel closes the screen without opening a result or writing history.
        c.findViewById<View>(R.id.btnCancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(c.isFinishing)
        assertNull(nextStarted(c))
        assertFalse(read("users/$uid/exam_history/e1").exists())

        val t = takeExam(1)
        // A one-minute exam passes its limit within 61 seconds of looper time. It shows a toast,
        // submits with all 3 questions unattempted, and writes history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("সময় শেষ! খাতা স্বয়ংক্রিয়ভাবে জমা দেওয়া হচ্ছে।", latestToast())
        assertEquals(3, nextStarted(t)!!.getIntExtra("UNATTEMPTED_COUNT", -1))
        assertTrue(read("users/$uid/exam_history/e1").exists())
    }

    @Test
    fun resultIsStoredRankedReviewedAndFiltered() {
        val uid = signUp()
        db("users/$uid/name").setValue("Rahim")
        // The stored results are "top" at 2.0, "low" at 0.0, and the user's earlier 0.0 with one
        // attempt.
        db("exam_results/e1").setValue(mapOf(
            "top" to mapOf("score" to 2.0, "correctCount" to 2, "wrongCount" to 0),
            "low" to mapOf("score" to 0.0, "correctCount" to 0, "wrongCount" to 2),
            uid to mapOf("score" to 0.0, "attemptsCount" to 1)))
        // Each pair is (correct, chosen). A is right, B was answered C so it is wrong, and C is
        // blank, matching the 1/1/1 counts and the score 1 − 0.5 = 0.5 passed in the extras.
        val qs = listOf("A" to "A", "B" to "C", "C" to "").map { (right, chosen) ->
            Question(id = "q$right", question = "Q$right", correctAnswer = right, selectedAnswer = chosen, explanation = "why $right") }
        val exam = LiveExam(id = "e1", title = "Model", timestamp = NOON, negativeMark = 0.5, questions = qs)
        val screen = screen<LiveExamResultActivity>(Intent().putExtra("LIVE_EXAM_DATA", exam).putExtra("SCORE", 0.5)
            .putExtra("CORRECT_COUNT", 1).putExtra("WRONG_COUNT", 1).putExtra("UNATTEMPTED_COUNT", 1).putExtra("NEGATIVE_MARKS", 0.5))
        val a = screen.get().also { idle() }
        // Opening the result screen writes the user's entry: the name from users/<uid>/name, the
        // new score, and attemptsCount raised from 1 to 2.
        val mine = read("exam_results/e1/$uid")
        assertEquals("Rahim", mine.child("name").getValue(String::class.java))
        assertEquals(0.5, mine.child("score").getValue(Double::class.java)!!, 1e-9)
        assertEquals(2L, mine.child("attemptsCount").getValue(Long::class.java))
        assertTrue(read("users/$uid/exam_history/e1").exists())

        val rv = a.findViewById<RecyclerView>(R.id.rvResultQuestions)
        val header = row(rv, 0)
        assertEquals("Model", header.text(R.id.tvResultExamTitle))
        assertEquals("অনুত্তীর্ণ", header.text(R.id.tvResultStatusBadge)) // 0.50 < 0.40 × 2 answered
        assertEquals("0.80", header.text(R.id.tvResultCutMark))
        assertEquals("0.50", header.text(R.id.tvResultObtainedScore))
        assertEquals("1", header.text(R.id.tvTableUnattempted))
        // Three candidates are stored. With scores 2.0, 0.5 and 0.0 the user ranks 2, and one
        // candidate counts as passed.
        assertEquals("3", header.text(R.id.tvResultTotalCandidates))
        assertEquals("1", header.text(R.id.tvResultPassedCount))
        assertEquals("2", header.text(R.id.tvResultRank))
        // Row 0 is the header, so row 2 is question B. Both the chosen C and the correct B get a
        // visible marker, and the explanation is shown with its prefix.
        val wrong = row(rv, 2)
        assertEquals(View.VISIBLE, wrong.findViewById<View>(R.id.ivRadioC).visibility)
        assertEquals(View.VISIBLE, wrong.findViewById<View>(R.id.ivRadioB).visibility)
        assertEquals("ব্যাখ্যা: why B", wrong.text(R.id.tvExplanation))

        // Filter index 1 keeps correct answers, 2 keeps wrong ones, 3 keeps unanswered ones and 0
        // keeps all. With one question in each group, the last row is numbered 1; with all shown,
        // it is "3. QC".
        for ((filter, shown) in listOf(1 to "1. QA", 2 to "1. QB", 3 to "1. QC", 0 to "3. QC")) {
            row(rv, 0).findViewById<Spinner>(R.id.spinnerQuestionFilter).setSelection(filter)
            idle()
            assertEquals(shown, row(rv, rv.adapter!!.itemCount - 1).text(R.id.tvQuestionTitle))
        }
        // The merit-list button passes the exam id, the timestamp and the question count.
        row(rv, 0).findViewById<View>(R.id.btnViewMeritList).performClick()
        val i = nextStarted(a)!!
        assertEquals(MeritListActivity::class.java.name, i.component!!.className)
        assertEquals("e1", i.getStringExtra("EXAM_ID"))
        assertEquals(NOON, i.getLongExtra("EXAM_TIMESTAMP", 0))
        assertEquals(3, i.getIntExtra("TOTAL_QUESTIONS", 0))

        // Refreshing reads the results again without counting another attempt; once left, the
        // screen no longer follows them.
        refreshAndLeave(screen)
        assertEquals(2L, read("exam_results/e1/$uid/attemptsCount").value)
        db("exam_results/e1/late/score").setValue(3.0)
        idle()
        // The fourth entry written after leaving does not raise the candidate count above 3.
        assertEquals("3", row(rv, 0).text(R.id.tvResultTotalCandidates))
    }

    @Test
    fun meritListRanksByScoreAndMarksTheUser() {
        val uid = signUp()
        // Scores of 3.5, 2.25 and 1.0 set the expected order, whatever the key order.
        db("exam_results/e1").setValue(mapOf(
            "a" to mapOf("name" to "Anis", "score" to 1.0, "correctCount" to 1),
            "b" to mapOf("name" to "Bina", "score" to 3.5, "correctCount" to 4, "wrongCount" to 2),
            uid to mapOf("name" to "Me", "score" to 2.25)))
        val a = open<MeritListActivity>(Intent().putExtra("EXAM_ID", "e1").putExtra("EXAM_TITLE", "Model")
            .putExtra("EXAM_TIMESTAMP", NOON).putExtra("TOTAL_QUESTIONS", 5))
        assertEquals("মেধা তালিকা - Model", a.text(R.id.tvMeritExamTitle))
        assertEquals("তারিখ: 14/11/2023", a.text(R.id.tvMeritDate))
        assertEquals("মোট প্রশ্ন: 5", a.text(R.id.tvMeritTotalQuestions))
        val rv = a.findViewById<RecyclerView>(R.id.rvMeritList)
        assertEquals(listOf("Bina", "Me", "Anis"), (0..2).map { row(rv, it).text(R.id.tvMeritName) })
        // Scores show two decimals, and the wrong count comes from wrongCount.
        assertEquals("3.50", row(rv, 0).text(R.id.tvMeritScore))
        assertEquals("2", row(rv, 0).text(R.id.tvMeritWrong))
        val green = a.getColor(R.color.bg_highlight_green)
        // Only the current user's row gets the highlight colour.
        assertEquals(listOf(false, true, false), (0..2).map { (row(rv, it).background as ColorDrawable).color == green })

        // A second merit screen that has been refreshed and left still lists 3 entries after a
        // fourth result is written.
        val left = refreshAndLeave(screen<MeritListActivity>(Intent().putExtra("EXAM_ID", "e1")))
        db("exam_results/e1/late/score").setValue(3.0)
        idle()
        assertEquals(3, itemCount(left, R.id.rvMeritList))
    }

    @Test
    fun leaderboardTotalsLiveExamsWithPodiumRankCardAndProfiles() {
        val uid = signUp()
        exam("e1", "One", NOON)
        exam("e2", "Two", NOON)
        // Only e1 and e2 exist as live exams, so "other" is left out. u1 totals 2.0 + 1.0 = 3.0
        // and takes first place, then 2.5 and 1.0 fill the podium. The user's 0.5 ranks fourth and
        // 0.25 ranks fifth.
        db("exam_results").setValue(mapOf(
            "e1" to mapOf("u1" to mapOf("score" to 2.0, "correctCount" to 2), "u2" to mapOf("name" to "Bina", "score" to 1.0),
                uid to mapOf("name" to "Me", "score" to 0.5)),
            "e2" to mapOf("u1" to mapOf("score" to 1.0), "u3" to mapOf("name" to "Chandra", "score" to 2.5, "correct" to 3),
                "u4" to mapOf("name" to "Dipu", "score" to 0.25)),
            "other" to mapOf("u5" to mapOf("name" to "Outside", "score" to 99.0))))
        // u1's results carry no name, so the podium name comes from users/u1, and its profilePic
        // replaces the tinted icon.
        db("users/u1").setValue(mapOf("name" to "Karim", "profilePic" to PNG))
        val a = open<LeaderboardActivity>()
        assertEquals(listOf("Karim", "Chandra", "Bina"), listOf(R.id.tvPodiumName1, R.id.tvPodiumName2, R.id.tvPodiumName3).map { a.text(it) })
        assertEquals("3.00", a.text(R.id.tvPodiumScore1))
        assertNull(a.findViewById<ImageView>(R.id.ivPodium1).imageTintList) // the profile picture, not the tinted icon
        assertEquals("#4", a.text(R.id.tvMyRankBadge))
        assertEquals("0.50", a.text(R.id.tvMyScore))
        val rv = a.findViewById<RecyclerView>(R.id.rvLeaderboard)
        // The list holds only the places after the podium, ranks 4 and 5; a result without
        // correctCount shows 0.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("4", row(rv, 0).text(R.id.tvRankNumber))
        assertEquals("Dipu", row(rv, 1).text(R.id.tvUserName))
        assertEquals("সঠিক: 0", row(rv, 1).text(R.id.tvUserCorrectCount))
    }

    @Test
    fun leaderboardWithoutLiveExamsReadsAllResultsAndShowsNoRankForTheUser() {
        // With no results at all, the empty state shows.
        assertEquals(View.VISIBLE, open<LeaderboardActivity>().findViewById<View>(R.id.tvEmptyState).visibility)
        signUp()
        // No live exams exist now, so a result under any exam id counts. A single entry leaves
        // podium place 2 invisible, and a user without results gets "#--".
        db("exam_results/old/u1").setValue(mapOf("name" to "Karim", "score" to 2.0))
        val a = open<LeaderboardActivity>()
        assertEquals("Karim", a.text(R.id.tvPodiumName1))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.podiumRank2).visibility)
        assertEquals("#--", a.text(R.id.tvMyRankBadge))
    }

    @Test
    fun routineSplitsTabsWithBadgesAndItsButtonsOpenTheExams() {
        // r3 has no status and is shown as upcoming. The STUDY entry appears only in the study
        // planner tab, so the default tab lists r1, r3 and r4 in that order.
        db("study_exams/routines/bankquestion").setValue(mapOf(
            "r1" to mapOf("title" to "Live one", "status" to "LIVE", "examId" to "e1"),
            "r2" to mapOf("title" to "Study one", "status" to "STUDY", "examId" to "s1", "nodeName" to "exams"),
            "r3" to mapOf("title" to "Later"),
            "r4" to mapOf("title" to "Today", "status" to "TODAY", "date" to "14 Nov", "time" to "10:00")))
        val a = open<RoutineActivity>()
        val rv = a.findViewById<RecyclerView>(R.id.rvRoutine)
        assertEquals(listOf("🔴 চলমান পরীক্ষা", "⏳ আসন্ন পরীক্ষা", "📌 আজকের পরীক্ষা"), (0..2).map { row(rv, it).text(R.id.tvExamStatusBadge) })
        // The date and time are joined with a space.
        assertEquals("14 Nov 10:00", row(rv, 2).text(R.id.tvExamDateTime))
        // A live entry's button opens LiveExamActivity targeting its examId.
        row(rv, 0).findViewById<View>(R.id.btnStartExam).performClick()
        val live = nextStarted(a)!!
        assertEquals(LiveExamActivity::class.java.name, live.component!!.className)
        assertEquals("e1", live.getStringExtra("TARGET_EXAM_ID"))

        // The study tab lists only the STUDY entry. Its button opens QuestionActivity with examId
        // and nodeName passed as EXAM_ID and NODE_NAME.
        a.findViewById<View>(R.id.tabStudyPlanner).performClick()
        assertEquals(1, rv.adapter!!.itemCount)
        val study = row(rv, 0)
        assertEquals("📚 স্টাডি বিষয়", study.text(R.id.tvExamStatusBadge))
        assertEquals("পড়াশোনা শুরু করুন", study.text(R.id.btnStartExam))
        study.findViewById<View>(R.id.btnStartExam).performClick()
        val q = nextStarted(a)!!
        assertEquals(QuestionActivity::class.java.name, q.component!!.className)
        assertEquals("s1", q.getStringExtra("EXAM_ID"))
        assertEquals("exams", q.getStringExtra("NODE_NAME"))

        // After a refresh and leaving, a fifth routine entry doesn't change the count of 3 items.
        val left = refreshAndLeave(screen<RoutineActivity>())
        db("study_exams/routines/bankquestion/r5/title").setValue("Added")
        idle()
        assertEquals(3, itemCount(left, R.id.rvRoutine))
    }

    /**
     * Builds an exam of three questions, each with its own letter as the correct answer, lasting
     * the given number of minutes with a negative mark of 0.5. It then opens the question screen
     * visible through an explicit intent.
     */
    private fun takeExam(minutes: Int): Activity {
        val exam = LiveExam(id = "e1", title = "Model", duration = minutes, negativeMark = 0.5,
            questions = listOf("A", "B", "C").map { Question(id = "q$it", question = "Q$it", correctAnswer = it) })
        val intent = Intent(RuntimeEnvironment.getApplication(), LiveExamQuestionsActivity::class.java).putExtra("LIVE_EXAM_DATA", exam)
        return Robolectric.buildActivity(LiveExamQuestionsActivity::class.java, intent).setup().visible().get().also { idle() }
    }

    /**
     * Each generated question has options a and b with correct answer A, and maxAttempts defaults
     * to 0. Map + lets keys in extra override the base keys.
     */
    private fun exam(id: String, title: String, timestamp: Long, questions: Int = 2, maxAttempts: Int = 0, extra: Map<String, Any> = emptyMap()) {
        val qs = (1..questions).associate { "q$it" to mapOf("question" to "Q$it", "optionA" to "a", "optionB" to "b", "correctAnswer" to "A") }
        db("study_exams/live_exams/bankquestion/$id").setValue(
            mapOf("title" to title, "timestamp" to timestamp, "maxAttempts" to maxAttempts, "questions" to qs) + extra)
    }

    private companion object {
        const val NOON = 1699963200000L // 14 Nov 2023 12:00 UTC
        const val DAY = 86_400_000L
        /**
         * Stored as a profile picture in the leaderboard test.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
    }
}

/**
 * open is screen followed by get() and idle(), for tests that need only the activity.
 */
private inline fun <reified T : Activity> open(intent: Intent = Intent()): T = screen<T>(intent).get().also { idle() }

/**
 * setClass fixes the target to T, so callers pass only extras. The controller is returned so a
 * test can keep driving the same activity's lifecycle.
 */
private inline fun <reified T : Activity> screen(intent: Intent = Intent()): ActivityController<T> =
    Robolectric.buildActivity(T::class.java, intent.setClass(RuntimeEnvironment.getApplication(), T::class.java))
        .setup().visible()

/** Lays the list out tall enough for every row and returns row [i]. */
private fun row(rv: RecyclerView, i: Int): View {
    // findViewHolderForAdapterPosition returns null for a position with no bound holder, and the
    // !! would then throw. Laying out again on each call also makes rows reflect adapter changes
    // such as a new filter.
    rv.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1000, 20000)
    return rv.findViewHolderForAdapterPosition(i)!!.itemView
}

/**
 * One extension per receiver, because View, Activity and Dialog each declare their own
 * findViewById.
 */
private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
private fun android.app.Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

