package app.rial.sample

/**
 * UI State sealed class representing the states of the claim flow.
 */
sealed class ClaimState {
    // Initial state
    object Idle : ClaimState()

    // Loading state - fetching claim data
    object Loading : ClaimState()

    // Ready state - claim data available
    data class Ready(val claimData: ClaimData) : ClaimState()

    // Capturing state - capturing the photo at currentIndex
    data class Capturing(
        val claimData: ClaimData,
        val currentIndex: Int,
    ) : ClaimState()

    // Uploading state - uploading the photo at currentIndex
    data class Uploading(
        val claimData: ClaimData,
        val currentIndex: Int,
    ) : ClaimState()

    // Completed state - all photos done
    data class Completed(
        val claimNumber: String,
        val totalPhotos: Int,
    ) : ClaimState()

    // All uploaded state - every requirement has its photo, the claim can be completed
    data class AllUploaded(val claimData: ClaimData) : ClaimState()

    // Error state - something went wrong
    data class Error(val message: String) : ClaimState()
}

/** The claim of the states that hold one, else null. */
fun ClaimState.getClaimData(): ClaimData? = when (this) {
    is ClaimState.Ready -> claimData
    is ClaimState.Capturing -> claimData
    is ClaimState.Uploading -> claimData
    is ClaimState.AllUploaded -> claimData
    else -> null
}
