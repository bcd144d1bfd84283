/*
 * Describes one live exam with its timing, marking, per-subject syllabus counts and questions;
 * being Serializable, its Question objects must also be serializable.
 */
package draderel.proshnobank

import java.io.Serializable

data class LiveExam(
    var id: String = "",
    val title: String = "",
    val duration: Int = 20,
    val negativeMark: Double = 0.25,
    val totalMark: Int = 0,
    val category: String = "",
    val timestamp: Long = 0L,
    val syllabusBangla: Int = 0,
    val syllabusEnglish: Int = 0,
    val syllabusMath: Int = 0,
    val syllabusGK: Int = 0,
    val maxAttempts: Int = 0,
    var questions: List<Question> = emptyList()
) : Serializable
