/*
 * Holds the values one row of ExamListAdapter's exam list displays.
 */
package draderel.proshnobank

data class ExamItem(
    val id: String,
    val label: String,
    val title: String,
    val progressPercent: Int,
    val examStatusPercent: Int,
    val completedCountText: String
)
