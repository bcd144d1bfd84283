/*
 * Holds one PDF category, and every field defaults to an empty string.
 */
package draderel.proshnobank

data class PdfCategory(
    val id: String = "",
    val name: String = "",
    val desc: String = "",
    val iconUrl: String = ""
)
