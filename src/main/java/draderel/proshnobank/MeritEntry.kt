/*
 * Immutable value holding a user's uid, name, score and correct/wrong counts.
 */
package draderel.proshnobank

data class MeritEntry(
    val uid: String,
    val name: String,
    val score: Double,
    val correctCount: Int,
    val wrongCount: Int
)
