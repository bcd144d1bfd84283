package draderel.proshnobank

// ==========================================
// ডাটা ক্লাসসমূহ (Data Models)
// ==========================================
data class ProfileStats(
    val totalExams: Int = 0,
    val totalCorrect: Int = 0,
    val totalWrong: Int = 0,
    val totalQuestions: Int = 0,
    val passedExams: Int = 0,
    val failedExams: Int = 0,
    val successRate: Int = 0
)
