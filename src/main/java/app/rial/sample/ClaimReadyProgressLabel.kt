/*
 * Shows upload progress for a claim as a small semibold label in the given green.
 */
package app.rial.sample

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.rial.sample.ui.theme.RialSpacing

@Composable
internal fun ClaimReadyProgressLabel(
    claimData: ClaimData,
    primaryGreen: Color,
) {
    // Counts uploaded entries against required photos, so 2 uploaded indexes out of 5 requirements
    // gives "2/5 photos".
    val progress = "${claimData.uploadedIndexes.size}/${claimData.requirements.size} photos"
    Text(
        text = progress,
        modifier = Modifier.padding(horizontal = RialSpacing.md, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = primaryGreen,
        fontWeight = FontWeight.SemiBold,
    )
}
