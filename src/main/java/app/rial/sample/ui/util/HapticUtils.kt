/*
 * Builds a RialHapticController inside a composition, pairing Compose haptic feedback with the
 * platform vibrator.
 */
package app.rial.sample.ui.util

import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback

@Composable
fun rememberHapticController(): RialHapticController {
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current

    val vibrator = remember {
        // API 31 and later use VibratorManager's default vibrator; older releases use the
        // deprecated service, and either yields null if unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    // A new controller is made only when the haptic feedback or vibrator instance changes.
    return remember(haptic, vibrator) {
        RialHapticController(haptic, vibrator)
    }
}
