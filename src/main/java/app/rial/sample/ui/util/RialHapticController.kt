package app.rial.sample.ui.util

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Centralized haptic feedback controller.
 *
 * Uses Compose HapticFeedback for lightweight UI interactions
 * and Vibrator for impactful events (capture, errors).
 */
class RialHapticController(
    private val haptic: HapticFeedback,
    private val vibrator: Vibrator?
) {

    /** Light tick for regular button presses. */
    fun buttonPress() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    /** Short pulse for success events. */
    fun success() {
        // A null vibrator makes this and the other vibrator effects a no-op.
        vibrator?.vibrate(
            VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
        )
    }

    /** Error pattern: two sharp pulses. */
    fun error() {
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 80, 60, 80),
                -1 // no repeat
            )
        )
    }

    /** Distinct sharp pulse for camera capture. */
    fun capture() {
        // Predefined effects need API 29. Older devices get a 30 ms one-shot instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator?.vibrate(
                VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            )
        } else {
            vibrator?.vibrate(
                VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)
            )
        }
    }

    /** Warning pulse. */
    fun warning() {
        vibrator?.vibrate(
            VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
        )
    }

    /** Subtle feedback for selection interactions. */
    fun selection() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}
