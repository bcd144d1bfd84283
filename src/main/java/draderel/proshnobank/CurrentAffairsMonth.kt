/*
 * Holds one month as read from the database; each field defaults to empty or zero.
 */
package draderel.proshnobank

data class CurrentAffairsMonth(
    val id: String = "",
    val name: String = "",
    val shortMonth: String = "",
    val subtitle: String = "",
    val qCount: Int = 0
)
