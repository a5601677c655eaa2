package app.rial.sample.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Elevation system for the RIAL Sample App.
 * Controls shadow depth and visual hierarchy.
 */
object RialElevation {
    /** No elevation - completely flat */
    val none = 0.dp
    /** Low elevation for cards and subtle surfaces */
    val low = 2.dp
    /** Medium elevation for app bars */
    val medium = 4.dp
    /** High elevation for FABs */
    val high = 8.dp
    /** Highest elevation for dialogs */
    val highest = 16.dp
    
    // Semantic aliases
    val card = low
    /**
     * Buttons draw flat with no shadow; card (2dp) sits below appBar (4dp), fab (8dp) and dialog
     * (16dp).
     */
    val button = none
    val fab = high
    val dialog = highest
    val appBar = medium
}
