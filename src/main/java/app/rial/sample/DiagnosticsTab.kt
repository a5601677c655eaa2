/*
 * Shows a run button, a permission button while any requested permission is missing, and one view
 * for each DiagnosticsState. The checks themselves run in onRunDiagnostics; this tab only reflects
 * the state it is given. On Success it shows how many checks passed and a lazily built card for
 * each DiagnosticCheck.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.rial.sample.ui.components.RialCard
import app.rial.sample.ui.components.RialErrorCard
import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.RialSpacing
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

/**
 * Runs the diagnostics and lists each check with its result and details.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun MainActivity.DiagnosticsTab(
    permissionsState: MultiplePermissionsState,
    diagnosticsState: DiagnosticsState,
    onRunDiagnostics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(RialSpacing.screenPadding),
        verticalArrangement = Arrangement.spacedBy(RialSpacing.itemSpacing),
    ) {
        // Disabled while Loading, so a second run cannot start before the first reports back.
        Button(
            onClick = onRunDiagnostics,
            enabled = diagnosticsState !is DiagnosticsState.Loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Run Diagnostics") }
        // allPermissionsGranted is false if any listed permission is missing, and the button
        // requests all of them together.
        if (!permissionsState.allPermissionsGranted) {
            OutlinedButton(onClick = { permissionsState.launchMultiplePermissionRequest() }, modifier = Modifier.fillMaxWidth()) {
                Text("Grant Camera and Location Permissions")
            }
        }
        when (diagnosticsState) {
            is DiagnosticsState.Idle -> Text("Checks the device, permissions, network and backend.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            is DiagnosticsState.Loading -> CircularProgressIndicator()
            is DiagnosticsState.Error -> RialErrorCard(title = "Diagnostics failed") { Text(diagnosticsState.message) }
            is DiagnosticsState.Success -> {
                // With five checks of which four passed, the header reads "4/5 checks passed"; an
                // empty list gives "0/0".
                val passed = diagnosticsState.checks.count { it.passed }
                Text("$passed/${diagnosticsState.checks.size} checks passed", fontWeight = FontWeight.SemiBold)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(RialSpacing.sm)) {
                    items(diagnosticsState.checks) { check ->
                        RialCard(modifier = Modifier.fillMaxWidth()) {
                            // The tick or cross and the colour both follow passed, so a failed
                            // check is marked both ways.
                            Text(
                                "${if (check.passed) "✓" else "✗"} ${check.name}",
                                fontWeight = FontWeight.SemiBold,
                                color = if (check.passed) RialColors.Success else RialColors.Error,
                            )
                            Text(check.details, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
