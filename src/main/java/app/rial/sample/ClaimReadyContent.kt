/*
 * Lays out one claim: a header card with the claim number, claimant, optional expiry and a
 * progress label, then one card per requirement in list order. Each requirement is identified by
 * its position in the list. That index is what onCapturePhoto receives and what uploadedIndexes is
 * checked against. Requirements not yet uploaded get a button that either starts a capture or,
 * without camera permission, requests permissions. The Complete Claim button depends only on the
 * isAllUploaded flag from the caller; nothing here computes it.
 */
package app.rial.sample

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import app.rial.sample.ui.components.RialCard
import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.RialElevation
import app.rial.sample.ui.theme.RialSpacing
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.PermissionStatus

/**
 * The claim with its requirements: a capture button for each photo still missing, and the complete
 * button once every photo is uploaded.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun ClaimReadyContent(
    claimData: ClaimData,
    activity: MainActivity,
    permissionsState: MultiplePermissionsState,
    onCapturePhoto: (ClaimData, Int) -> Unit,
    onComplete: (ClaimData) -> Unit,
    primaryGreen: Color,
    primaryGreenLight: Color,
    isAllUploaded: Boolean,
) {
    // The same test as the capture tab: only a granted CAMERA permission counts.
    val cameraGranted = permissionsState.permissions
        .any { it.permission == Manifest.permission.CAMERA && it.status == PermissionStatus.Granted }
    Column(
        modifier = Modifier.padding(RialSpacing.screenPadding),
        verticalArrangement = Arrangement.spacedBy(RialSpacing.itemSpacing),
    ) {
        Card(
            colors = CardDefaults.cardColors(containerColor = primaryGreenLight),
            elevation = CardDefaults.cardElevation(defaultElevation = RialElevation.card),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(RialSpacing.cardPadding)) {
                // weight(1f) lets the text column take the remaining width, which keeps the
                // progress label at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Claim #${claimData.claimNumber}", fontWeight = FontWeight.Bold, color = primaryGreen)
                    Text("Claimant: ${claimData.claimantName}", color = RialColors.OnSurfaceLight)
                    // The expiry line is drawn only when expiresAt is set.
                    claimData.expiresAt?.let { Text("Link expires: $it", style = MaterialTheme.typography.bodySmall, color = RialColors.OnSurfaceVariantLight) }
                }
                ClaimReadyProgressLabel(claimData = claimData, primaryGreen = primaryGreen)
            }
        }
        // Indexes start at zero and are shown plus one, so the requirement at index 0 is labelled
        // "1.".
        claimData.requirements.forEachIndexed { index, requirement ->
            val uploaded = index in claimData.uploadedIndexes
            RialCard(modifier = Modifier.fillMaxWidth()) {
                Text("${index + 1}. ${requirement.title}", fontWeight = FontWeight.SemiBold)
                Text(requirement.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Required or Optional is display only. claimProgressState in MainActivity treats
                // every index, optional ones included, as needed for AllUploaded.
                Text(if (requirement.required) "Required" else "Optional", style = MaterialTheme.typography.labelSmall)
                if (uploaded) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = RialSpacing.sm)) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = primaryGreen)
                        Text("Uploaded", color = primaryGreen, modifier = Modifier.padding(start = RialSpacing.xs))
                    }
                } else {
                    // Without permission, a press only requests it. Once it is granted, the same
                    // button starts the capture for this index.
                    Button(
                        onClick = {
                            if (cameraGranted) onCapturePhoto(claimData, index)
                            else permissionsState.launchMultiplePermissionRequest()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = primaryGreen),
                        modifier = Modifier.padding(top = RialSpacing.sm),
                    ) { Text(if (cameraGranted) "Take Photo" else "Allow Camera") }
                }
            }
        }
        // Shown only when the caller says every requirement is uploaded.
        if (isAllUploaded) {
            Button(
                onClick = { onComplete(claimData) },
                colors = ButtonDefaults.buttonColors(containerColor = primaryGreen),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Complete Claim") }
        }
    }
}
