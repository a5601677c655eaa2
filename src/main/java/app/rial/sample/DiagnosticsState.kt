/*
 * States of the diagnostics run, from idle and loading to a list of checks or an error message.
 */
package app.rial.sample

/**
 * Diagnostics state
 */
sealed class DiagnosticsState {
    object Idle : DiagnosticsState()

    object Loading : DiagnosticsState()

    data class Success(val checks: List<DiagnosticCheck>) : DiagnosticsState()

    data class Error(val message: String) : DiagnosticsState()
}
