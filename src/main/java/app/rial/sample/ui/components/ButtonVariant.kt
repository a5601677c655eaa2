package app.rial.sample.ui.components

/**
 * Button style variants for different visual hierarchies.
 */
enum class ButtonVariant {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values.
     */
    Primary,
    Secondary,
    Tertiary,
    Outline,
    Destructive,
    Ghost
}
