package app.rial.sample.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shape system for the RIAL Sample App.
 * Consistent rounded corner radii throughout the app.
 */
object RialShape {
    /** No rounding - sharp corners */
    val none = RoundedCornerShape(0.dp)
    /** Extra small rounding */
    val xs = RoundedCornerShape(4.dp)
    /** Small rounding */
    val sm = RoundedCornerShape(8.dp)
    /** Medium rounding - default for buttons, cards */
    val md = RoundedCornerShape(12.dp)
    /** Large rounding */
    val lg = RoundedCornerShape(16.dp)
    /** Extra large rounding */
    val xl = RoundedCornerShape(20.dp)
    /** Double extra large rounding */
    val xxl = RoundedCornerShape(24.dp)
    /** Full rounding - pill shape, circular */
    val full = RoundedCornerShape(percent = 50)
    
    // Semantic aliases for specific components
    val button = md
    /**
     * Button, card, input and image all share md (12dp), so changing md reshapes all four.
     */
    val card = md
    val input = md
    /**
     * Chips use lg (16dp), not full, so they keep rounded corners instead of pill ends.
     */
    val chip = lg
    val indicator = xs
    val dialog = xl
    val image = md
}
