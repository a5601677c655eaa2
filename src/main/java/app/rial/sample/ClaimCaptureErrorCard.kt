/*
 * Draws the failure screen for a claim capture: a warning icon, a bold heading, the message held
 * by ClaimState.Error and an Exit button that calls onExit. The class keeps the state and callback
 * as fields, and its invoke is an extension on ColumnScope, so a caller builds an instance and
 * runs with(card) { invoke() } inside a column-scoped container such as a Card's content.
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
import androidx.compose.material.icons.filled.Error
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.RialSpacing

/**
 * Both values are fixed at construction, so each state to be drawn needs its own instance.
 */
internal class ClaimCaptureErrorCard(
    private val claimState: ClaimState,
    private val onExit: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The cast is unchecked, so invoke is only valid while claimState is ClaimState.Error; any
        // other state throws ClassCastException here before anything is drawn.
        val errorState = claimState as ClaimState.Error
        Column(
            modifier = Modifier.padding(RialSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription leaves the icon out of accessibility services, and the
            // heading below carries the meaning instead.
            Icon(
                imageVector = Icons.Default.Error,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = RialColors.Error,
            )
            Spacer(modifier = Modifier.height(RialSpacing.lg))
            Text(
                text = "Error",
                style = MaterialTheme.typography.headlineSmall,
                color = RialColors.Error,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(RialSpacing.sm))
            Text(
                text = errorState.message,
                color = Color(0xFF991B1B),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(RialSpacing.xl))
            Button(
                onClick = onExit,
                colors = ButtonDefaults.buttonColors(
                    containerColor = RialColors.Error,
                ),
            ) {
                Text("Exit")
            }
        }
    }
}
