package app.rial.sample

/**
 * One diagnostics step: its name, whether it passed, and what it found.
 */
data class DiagnosticCheck(
    val name: String,
    val passed: Boolean,
    val details: String,
)
