package draderel.proshnobank

// ─── DATA MODEL ───────────────────────────────────────────────────────────────
data class Note(
    val id: Long        = System.currentTimeMillis(),
    val title: String   = "",
    val content: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
