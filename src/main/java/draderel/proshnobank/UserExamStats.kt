/*
 * Reads and writes a user's per-exam result records under users/{uid}/exam_history in Firebase
 * Realtime Database, and folds them into ProfileStats totals. loadStats reads the history once and
 * aggregates it. When the history is empty, it first backfills records from exam_results for every
 * exam listed under bankquestion, then rereads the history and aggregates that. Results reach the
 * caller only through the onLoaded callback, and a cancelled read yields a default ProfileStats.
 * Records are keyed by exam id, so saving the same exam again replaces the earlier record.
 */
package draderel.proshnobank

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

object UserExamStats {

    /**
     * Every history read and write uses this path, with one child per exam id.
     */
    fun historyRef(uid: String) = FirebaseDatabase.getInstance()
        .getReference("users").child(uid).child("exam_history")

    /**
     * The timestamp is taken when the map is built, not when it is saved, and attemptsCount
     * defaults to 1.
     */
    fun buildResultMap(
        name: String,
        score: Double,
        correctCount: Int,
        wrongCount: Int,
        unattemptedCount: Int,
        attemptsCount: Int = 1
    ): HashMap<String, Any> = hashMapOf(
        "name" to name,
        "score" to score,
        "correctCount" to correctCount,
        "wrongCount" to wrongCount,
        "unattemptedCount" to unattemptedCount,
        "timestamp" to System.currentTimeMillis(),
        "attemptsCount" to attemptsCount
    )

    fun saveExamHistory(uid: String, examId: String, resultMap: Map<String, Any>) {
        // An empty examId skips the write; otherwise setValue replaces any earlier record for that
        // exam.
        if (examId.isEmpty()) return
        historyRef(uid).child(examId).setValue(resultMap)
    }

    /**
     * Each child of the snapshot is one exam record, and its counts are summed across all exams.
     */
    fun aggregateFromSnapshot(snapshot: DataSnapshot): ProfileStats {
        var totalExams = 0; var totalCorrect = 0; var totalWrong = 0
        var totalQ = 0; var passed = 0; var failed = 0
        for (exam in snapshot.children) {
            val correct = exam.child("correctCount").getSafeInt()
            val wrong = exam.child("wrongCount").getSafeInt()
            val unattempted = exam.child("unattemptedCount").getSafeInt()
            val score = exam.child("score").getSafeDouble()
            val attempted = correct + wrong
            val total = if (attempted + unattempted > 0) attempted + unattempted else attempted
            totalExams++; totalCorrect += correct; totalWrong += wrong; totalQ += total
            // An exam passes when its score reaches 40% of the questions attempted: with 6 correct
            // and 4 wrong the cut is 4.0, so a score of 4.5 passes and 3.5 fails.
            val cutMark = attempted * 0.40
            if (score >= cutMark) passed++ else failed++
        }
        val attempted = totalCorrect + totalWrong
        // This is an integer percentage, truncated: 7 correct and 3 wrong give 700 / 10 = 70, and
        // nothing attempted gives 0 instead of a division by zero.
        val successRate = if (attempted > 0) (totalCorrect * 100) / attempted else 0
        return ProfileStats(
            totalExams = totalExams,
            totalCorrect = totalCorrect,
            totalWrong = totalWrong,
            totalQuestions = totalQ,
            passedExams = passed,
            failedExams = failed,
            successRate = successRate
        )
    }

    fun loadStats(uid: String, onLoaded: (ProfileStats) -> Unit) {
        historyRef(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only a history with at least one child is aggregated directly; otherwise it is
                // rebuilt first.
                if (snapshot.exists() && snapshot.hasChildren()) {
                    onLoaded(aggregateFromSnapshot(snapshot))
                    return
                }
                // Fallback: reconstruct from exam_results
                backfillFromExamResults(uid) {
                    // The history is read again after the backfill so the copied records are
                    // counted; if nothing was copied, aggregating the empty snapshot gives all
                    // zeros.
                    historyRef(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(updatedSnapshot: DataSnapshot) {
                            onLoaded(aggregateFromSnapshot(updatedSnapshot))
                        }
                        override fun onCancelled(error: DatabaseError) {
                            // A failed read still calls onLoaded, with default stats.
                            onLoaded(ProfileStats())
                        }
                    })
                }
            }
            override fun onCancelled(error: DatabaseError) {
                onLoaded(ProfileStats())
            }
        })
    }

    /**
     * Scans all exams in bankquestion, finds ones where this user has a result
     * in exam_results/{examId}/{uid}, copies them into users/{uid}/exam_history.
     */
    private fun backfillFromExamResults(uid: String, onComplete: () -> Unit) {
        FirebaseDatabase.getInstance().getReference("study_exams/live_exams/bankquestion")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(baseSnap: DataSnapshot) {
                    // Exam ids are the keys under bankquestion, and each one is probed for this
                    // user's result.
                    val examIds = baseSnap.children.mapNotNull { it.key }
                    if (examIds.isEmpty()) { onComplete(); return }
                    // pending counts the outstanding per-exam reads; whichever callback, success
                    // or cancel, brings it to zero fires onComplete.
                    var pending = examIds.size
                    for (examId in examIds) {
                        FirebaseDatabase.getInstance()
                            .getReference("exam_results").child(examId).child(uid)
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(resultSnap: DataSnapshot) {
                                    if (resultSnap.exists()) {
                                        val map = hashMapOf<String, Any>()
                                        // Each field of the result node is copied, and fields with
                                        // a null key or value are skipped.
                                        resultSnap.children.forEach { child ->
                                            val k = child.key ?: return@forEach
                                            val v = child.value ?: return@forEach
                                            map[k] = v
                                        }
                                        // Result nodes with no usable fields are not written.
                                        if (map.isNotEmpty()) saveExamHistory(uid, examId, map)
                                    }
                                    if (--pending == 0) onComplete()
                                }
                                override fun onCancelled(error: DatabaseError) {
                                    if (--pending == 0) onComplete()
                                }
                            })
                    }
                }
                // If the exam list can't be read, completion still fires, so loadStats goes on to
                // reread the history.
                override fun onCancelled(error: DatabaseError) { onComplete() }
            })
    }
}
