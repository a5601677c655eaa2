package app.rial.sample.ui.components

/**
 * Snackbar types for different operation outcomes.
 */
enum class SnackbarType {
    /**
     * Declaration order sets ordinals; reordering entries changes each ordinal.
     */
    Success,
    Error,
    Warning,
    Info
}
