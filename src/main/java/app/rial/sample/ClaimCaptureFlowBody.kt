package app.rial.sample

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

/**
 * Picks exactly one screen for the current ClaimState, inside a scrolling column.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun ClaimCaptureFlowBody(
    paddingValues: PaddingValues,
    claimState: ClaimState,
    activity: MainActivity,
    permissionsState: MultiplePermissionsState,
    onCapturePhoto: (ClaimData, Int) -> Unit,
    onComplete: (ClaimData) -> Unit,
    primaryGreen: Color,
    primaryGreenLight: Color,
    successGreen: Color,
    onExit: () -> Unit,
) {
    // This is read once before branching and may be null. Only the Ready, Capturing and AllUploaded
    // branches use it.
    val currentClaimData = claimState.getClaimData()

    // systemBarsPadding and the Scaffold's inner padding come after verticalScroll, so both sit
    // inside the scrolled content and nothing starts under the top bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(paddingValues),
    ) {
        when (claimState) {
            is ClaimState.Ready, is ClaimState.Capturing, is ClaimState.AllUploaded -> {
                // If there is no claim data in these states, nothing is drawn in the column.
                if (currentClaimData != null) {
                    // Ready, Capturing and AllUploaded share one screen and differ only by the
                    // isAllUploaded flag.
                    ClaimReadyContent(
                        claimData = currentClaimData,
                        activity = activity,
                        permissionsState = permissionsState,
                        onCapturePhoto = onCapturePhoto,
                        onComplete = onComplete,
                        primaryGreen = primaryGreen,
                        primaryGreenLight = primaryGreenLight,
                        isAllUploaded = claimState is ClaimState.AllUploaded,
                    )
                }
            }

            ClaimState.Idle, ClaimState.Loading, is ClaimState.Uploading -> {
                ClaimCaptureLoadingCard(
                    modifier = Modifier,
                    primaryGreen = primaryGreen,
                )
            }

            is ClaimState.Error -> {
                Card {
                    // Card content is rendered with the card's ColumnScope as receiver
                    with(
                        ClaimCaptureErrorCard(
                            claimState = claimState,
                            onExit = onExit,
                        )
                    ) {
                        invoke()
                    }
                }
            }

            is ClaimState.Completed -> {
                Card {
                    // `with` makes the card instance a receiver alongside the Card's ColumnScope,
                    // so invoke() resolves to the member extension.
                    with(
                        ClaimCaptureSuccessCard(
                            successGreen = successGreen,
                            claimState = claimState,
                            onExit = onExit,
                        )
                    ) {
                        invoke()
                    }
                }
            }
        }
    }
}
