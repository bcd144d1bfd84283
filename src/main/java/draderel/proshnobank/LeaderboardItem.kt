/*
 * Holds one user's leaderboard entry: identity, display fields, accumulated exam totals and a
 * settable rank.
 */
package draderel.proshnobank

data class LeaderboardItem(
    val uid: String,
    var name: String,
    var profilePic: String = "",
    val totalScore: Double = 0.0,
    val totalCorrect: Int = 0,
    val totalWrong: Int = 0,
    val totalExams: Int = 0,
    val passedExams: Int = 0,
    var rank: Int = 0
)
