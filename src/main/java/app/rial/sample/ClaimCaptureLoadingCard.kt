/*
 * Shows a card with a green spinner and a wait message, full width and padded.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.rial.sample.ui.theme.RialElevation
import app.rial.sample.ui.theme.RialSpacing

/**
 * Shown while the claim loads and while a photo uploads.
 */
@Composable
internal fun ClaimCaptureLoadingCard(modifier: Modifier, primaryGreen: Color) {
    // The caller's modifier comes first in the chain, so fillMaxWidth and the screen padding are
    // applied after whatever the caller set.
    Card(
        elevation = CardDefaults.cardElevation(defaultElevation = RialElevation.card),
        modifier = modifier.fillMaxWidth().padding(RialSpacing.screenPadding),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(RialSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(RialSpacing.md),
        ) {
            // Tinted with the colour passed in rather than the theme's primary, to match the rest
            // of the claim screens.
            CircularProgressIndicator(color = primaryGreen)
            Text("Please wait…")
        }
    }
}
