package app.rial.sample.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing system for the RIAL Sample App.
 * Consistent spacing values used throughout the app.
 */
object RialSpacing {
    /** No spacing */
    val none = 0.dp
    /** Extra extra small spacing (2dp) */
    val xxs = 2.dp
    /** Extra small spacing (4dp) */
    val xs = 4.dp
    /** Small spacing (8dp) */
    val sm = 8.dp
    /** Medium spacing (12dp) */
    val md = 12.dp
    /** Large spacing (16dp) */
    val lg = 16.dp
    /** Extra large spacing (24dp) - used for screen padding */
    val xl = 24.dp
    /** Double extra large spacing (32dp) */
    val xxl = 32.dp
    /** Triple extra large spacing (48dp) */
    val xxxl = 48.dp
    /** Huge spacing (64dp) */
    val huge = 64.dp
    
    // Convenient semantic aliases
    /** Standard screen padding */
    val screenPadding = xl
    /** Standard card padding */
    val cardPadding = lg
    /** Spacing between major sections */
    val sectionSpacing = screenPadding
    /** Spacing between items within a section */
    val itemSpacing = md
    /** Spacing between divider and content */
    val dividerPadding = itemSpacing
    /** Spacing for icon-text pairs */
    val buttonIconSpacing = sm
    /** Text-icon spacing in buttons */
    val inlineSpacing = buttonIconSpacing
}
