/*
 * Holds one four-option question with its correct answer, the chosen answer and exam and flag
 * fields, as a Serializable value.
 */
package draderel.proshnobank

import java.io.Serializable

/**
 * Every parameter has a default, so a no-argument instance is possible; only the var fields can
 * change afterwards.
 */
data class Question(
    val id: String = "",
    val question: String = "",
    val optionA: String = "",
    val optionB: String = "",
    val optionC: String = "",
    val optionD: String = "",
    val correctAnswer: String = "",
    var selectedAnswer: String = "",
    val explanation: String = "",
    var isFavorite: Boolean = false,
    var examId: String = "",
    var examTitle: String = "",
    var nodeName: String = "study_exams",
    var isHighlighted: Boolean = false
) : Serializable
