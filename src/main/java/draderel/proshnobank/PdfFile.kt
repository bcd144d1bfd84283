package draderel.proshnobank

/**
 * PDF ফাইলের ডাটা ক্লাস
 */
data class PdfFile(
    val id: String = "",
    val title: String = "",
    val coverTitle: String = "",
    val size: String = "",
    val url: String = "",
    val coverImageUrl: String = ""
)
