/*
 * Draws the capture tab as a MainActivity extension, driven only by the captureState it receives:
 * a spinner, card or captured photo for each state, plus a capture button. Camera permission is
 * read from the accompanist permission state, and without it the button requests permissions
 * instead of calling onCaptureAuthenticated. A LaunchedEffect keyed on captureState plays haptics
 * and shows a snackbar when the state becomes Success or Error. CapturedPhoto shows the photo and
 * its ImageMetadata and passes the file path, hash and state to onVerify. Busy is the shared
 * labelled spinner.
 */
package app.rial.sample

import android.Manifest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.rial.sample.ui.components.RialCard
import app.rial.sample.ui.components.RialErrorCard
import app.rial.sample.ui.components.RialSectionHeader
import app.rial.sample.ui.components.RialSnackbarHost
import app.rial.sample.ui.components.RialSuccessCard
import app.rial.sample.ui.components.showError
import app.rial.sample.ui.components.showSuccess
import app.rial.sample.ui.theme.RialShape
import app.rial.sample.ui.theme.RialSpacing
import app.rial.sample.ui.util.rememberHapticController
import app.rial.sdk.crypto.ImageMetadata
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.PermissionStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Capture an authenticated photo, show it with its metadata, and verify it.
 * onVerify gets the photo's path, its SHA-256 and the captured state.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun MainActivity.CaptureTab(
    permissionsState: MultiplePermissionsState,
    captureState: CaptureState,
    onCaptureAuthenticated: () -> Unit,
    onVerify: (String, String?, CaptureState.Captured) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so queued snackbars survive recomposition. Its host is drawn at the bottom of the
    // Box, on top of the scrolling column.
    val snackbarHostState = remember { SnackbarHostState() }
    val haptics = rememberHapticController()
    // True only when CAMERA is in the requested list and granted; location status plays no part in
    // this tab.
    val cameraGranted = permissionsState.permissions
        .any { it.permission == Manifest.permission.CAMERA && it.status == PermissionStatus.Granted }

    // Restarts only when captureState changes to an unequal value, so recomposing with the same
    // Success or Error does not repeat the haptic or the snackbar.
    LaunchedEffect(captureState) {
        when (captureState) {
            is CaptureState.Success -> { haptics.success(); snackbarHostState.showSuccess("Photo verified") }
            is CaptureState.Error -> { haptics.error(); snackbarHostState.showError(captureState.message) }
            else -> Unit
        }
    }

    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RialSpacing.screenPadding),
            verticalArrangement = Arrangement.spacedBy(RialSpacing.sectionSpacing),
        ) {
            // Loading and Capturing share one label; every other state has its own view.
            when (captureState) {
                is CaptureState.Loading, is CaptureState.Capturing -> Busy("Capturing…")
                is CaptureState.Verifying -> Busy("Generating and submitting proof…")
                is CaptureState.Captured -> CapturedPhoto(captureState, onVerify)
                is CaptureState.Success -> RialSuccessCard(title = "Photo verified", modifier = Modifier.fillMaxWidth()) {
                    Text("Proof ID: ${captureState.proofId}")
                    Text("Time: ${captureState.timestamp}")
                    // The URL line appears only when the response carried one.
                    captureState.verificationUrl?.let { Text("Verification URL: $it") }
                }
                is CaptureState.Error -> RialErrorCard(title = "Error", modifier = Modifier.fillMaxWidth()) {
                    Text(captureState.message)
                }
                is CaptureState.Idle -> RialCard(modifier = Modifier.fillMaxWidth()) {
                    RialSectionHeader("Authenticated capture")
                    Text("Takes a photo with its time, place and device attestation, ready to verify.")
                }
            }
            // The button row is hidden while Capturing or Verifying, so no second capture or
            // verify can start mid-flight. It shows in Idle, Loading, Captured, Success and Error.
            if (captureState !is CaptureState.Verifying && captureState !is CaptureState.Capturing) {
                if (cameraGranted) {
                    Button(onClick = { haptics.capture(); onCaptureAuthenticated() }, modifier = Modifier.fillMaxWidth()) {
                        // Idle shows the first-capture label; every later state offers another
                        // capture.
                        Text(if (captureState is CaptureState.Idle) "Capture Authenticated Photo" else "Capture Another Photo")
                    }
                } else {
                    Text("Camera permission is needed to capture photos.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Asks for every permission in permissionsState at once; in MainActivity that
                    // is camera and fine location.
                    Button(onClick = { permissionsState.launchMultiplePermissionRequest() }, modifier = Modifier.fillMaxWidth()) {
                        Text("Grant Camera Permission")
                    }
                }
            }
        }
        RialSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun CapturedPhoto(state: CaptureState.Captured, onVerify: (String, String?, CaptureState.Captured) -> Unit) {
    // A safe cast: any other metadata type gives null, so the metadata lines below are skipped and
    // onVerify receives a null hash.
    val metadata = state.metadata as? ImageMetadata
    RialCard(modifier = Modifier.fillMaxWidth()) {
        RialSectionHeader("Captured photo")
        state.bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Captured photo",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).padding(bottom = RialSpacing.md),
            )
        }
        if (metadata != null) {
            Text("SHA-256: ${metadata.imageHash}", style = MaterialTheme.typography.bodySmall)
            // The timestamp is read as epoch milliseconds and formatted in the device's default
            // time zone. Locale.US keeps the digits ASCII.
            Text("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(metadata.timestamp))}")
            // Locale.US fixes a dot as the decimal separator. Five decimals round 37.774929 to
            // 37.77493.
            Text(metadata.location?.let { "Location: %.5f, %.5f".format(Locale.US, it.latitude, it.longitude) } ?: "Location: not available")
            // A null attestation is shown as disabled.
            Text("Attestation: ${metadata.deviceAttestation ?: "disabled"}", style = MaterialTheme.typography.bodySmall)
        }
        // Only a note that a gallery copy exists; the Uri itself is not shown.
        state.galleryUri?.let { Text("Saved to gallery", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // The absolute path lets verifyImage reopen the same cache file.
    OutlinedButton(
        onClick = { onVerify(state.file.absolutePath, metadata?.imageHash, state) },
        shape = RialShape.button,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Verify Photo") }
}

@Composable
private fun Busy(label: String) {
    // Shared by the Loading, Capturing and Verifying views: an indeterminate spinner with the
    // given label below it.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(RialSpacing.xl)) {
        CircularProgressIndicator()
        Text(label, modifier = Modifier.padding(top = RialSpacing.md))
    }
}
