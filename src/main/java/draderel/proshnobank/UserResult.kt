/*
 * One user's name and score, with cutMark defaulting to 0.0.
 */
package draderel.proshnobank

data class UserResult(
    val uid: String,
    val name: String,
    val score: Double,
    val cutMark: Double = 0.0
)
