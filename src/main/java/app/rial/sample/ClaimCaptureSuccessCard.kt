/*
 * Draws the completion screen once all claim photos are submitted: a check icon tinted
 * successGreen, a heading, the claim number, the count of uploaded photos and an Exit button that
 * calls onExit. Like the error card, it keeps its inputs as fields and exposes invoke as an
 * extension on ColumnScope, so the caller runs with(card) { invoke() } inside a Card's content.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.rial.sample.ui.theme.RialSpacing

internal class ClaimCaptureSuccessCard(
    private val successGreen: Color,
    private val claimState: ClaimState,
    private val onExit: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The cast is unchecked, so claimState must be ClaimState.Completed; any other state
        // throws ClassCastException here before anything is drawn.
        val completed = claimState as ClaimState.Completed
        Column(
            modifier = Modifier.padding(RialSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no contentDescription, so accessibility services skip it and read the
            // heading text instead.
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = successGreen,
            )
            Spacer(modifier = Modifier.height(RialSpacing.lg))
            Text(
                text = "All Photos Submitted!",
                style = MaterialTheme.typography.headlineSmall,
                color = Color(0xFF15803D),
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(RialSpacing.sm))
            Text(
                text = "Claim #${completed.claimNumber}",
                style = MaterialTheme.typography.titleMedium,
                color = Color(0xFF166534),
            )
            // A string template over totalPhotos, so a Completed state with 6 photos shows "6
            // verified photos uploaded".
            Text(
                text = "${completed.totalPhotos} verified photos uploaded",
                color = Color(0xFF166534),
            )
            Spacer(modifier = Modifier.height(RialSpacing.xl))
            // The button uses successGreen as its container colour, which matches the icon tint.
            Button(
                onClick = onExit,
                colors = ButtonDefaults.buttonColors(
                    containerColor = successGreen,
                ),
            ) {
                Text("Exit")
            }
        }
    }
}
