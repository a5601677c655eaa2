package app.rial.sample

/**
 * One photo a claim asks for.
 */
data class PhotoRequirement(
    val title: String,
    val description: String,
    val required: Boolean,
)
