/*
 * Holds a title, date and link, each with a default so it can be built with no arguments.
 */
package draderel.proshnobank

data class JobCircular(
    val title: String = "",
    val date: String = "",
    val link: String = ""
)
