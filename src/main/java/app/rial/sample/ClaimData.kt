package app.rial.sample

/**
 * Data class representing claim information
 */
data class ClaimData(
    val token: String,
    val claimNumber: String,
    val claimantName: String,
    val status: String,
    val requirements: List<PhotoRequirement>,
    val uploadedIndexes: Set<Int>,
    val expiresAt: String?,
)
