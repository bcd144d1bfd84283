/*
 * Holds one routine row's display text and launch data; any field may be omitted, with status
 * defaulting to UPCOMING and nodeName to study_exams.
 */
package draderel.proshnobank

data class RoutineItem(
    val id: String = "",
    val title: String = "",
    val category: String = "",
    val date: String = "",
    val time: String = "",
    val status: String = "UPCOMING",
    val durationMarks: String = "",
    val examId: String = "",
    val nodeName: String = "study_exams",
    val liveExam: LiveExam? = null
)
