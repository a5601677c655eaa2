/*
 * Wraps the claim capture flow in a Material 3 Scaffold whose green top bar has a back arrow that
 * leaves the flow. Every other parameter goes unchanged to ClaimCaptureFlowBody, along with the
 * inner padding the Scaffold computes for the top bar, so the body can keep its content clear of
 * it.
 */
package app.rial.sample

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

/**
 * Both opt-ins are required, because TopAppBar is an experimental Material 3 API and
 * MultiplePermissionsState comes from the experimental Accompanist permissions API.
 */
@OptIn(ExperimentalPermissionsApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun ClaimCaptureFlowScaffold(
    primaryGreen: Color,
    onExit: () -> Unit,
    claimState: ClaimState,
    activity: MainActivity,
    permissionsState: MultiplePermissionsState,
    onCapturePhoto: (ClaimData, Int) -> Unit,
    onComplete: (ClaimData) -> Unit,
    primaryGreenLight: Color,
    successGreen: Color,
) {
    // The back arrow calls the same onExit that the body hands to its error and success cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New Insurance Claim") },
                navigationIcon = {
                    IconButton(onClick = onExit) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and "Exit" is
                        // the description that accessibility services read.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Exit")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = primaryGreen,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { paddingValues ->

        ClaimCaptureFlowBody(
            paddingValues = paddingValues,
            claimState = claimState,
            activity = activity,
            permissionsState = permissionsState,
            onCapturePhoto = onCapturePhoto,
            onComplete = onComplete,
            primaryGreen = primaryGreen,
            primaryGreenLight = primaryGreenLight,
            successGreen = successGreen,
            onExit = onExit,
        )
    }
}
