/*
 * Builds the scrollable settings screen as three cards: account, appearance and SDK. It holds no
 * state of its own. The caller passes the auth state and the dark-mode flag, and user actions go
 * back out through the onSignIn, onSignOut and onToggleDarkMode callbacks, so the screen changes
 * only when it is recomposed with new values. The SDK card reads RialSDK.getConfig() on every
 * composition.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.rial.sample.ui.components.RialCard
import app.rial.sample.ui.components.RialErrorCard
import app.rial.sample.ui.components.RialSectionHeader
import app.rial.sample.ui.theme.RialSpacing
import app.rial.sdk.RialSDK

/**
 * Account (Google sign-in and sign-out), appearance (dark mode) and the SDK's settings.
 */
@Composable
internal fun MainActivity.SettingsTab(
    authState: AuthState,
    darkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(RialSpacing.screenPadding),
        verticalArrangement = Arrangement.spacedBy(RialSpacing.sectionSpacing),
    ) {
        RialCard(modifier = Modifier.fillMaxWidth()) {
            RialSectionHeader("Account")
            // Each AuthState case chooses what the account card shows: email and name on success,
            // a spinner while loading, an error card with the message, or a not-signed-in note
            // when idle.
            when (authState) {
                is AuthState.Success -> {
                    Text("Google account: ${authState.email}")
                    Text("Name: ${authState.name}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is AuthState.Loading -> CircularProgressIndicator()
                is AuthState.Error -> RialErrorCard(title = "Google sign-in failed", animate = false) {
                    Text(authState.message)
                }
                is AuthState.Idle -> Text("Not signed in with Google", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(RialSpacing.sm), modifier = Modifier.padding(top = RialSpacing.md)) {
                // The sign-in button is hidden once signed in and disabled while loading, so a
                // second request can't start mid-sign-in. Sign out stays visible in every state.
                if (authState !is AuthState.Success) {
                    Button(onClick = onSignIn, enabled = authState !is AuthState.Loading) { Text("Sign in with Google") }
                }
                OutlinedButton(onClick = onSignOut) { Text("Sign out") }
            }
        }
        RialCard(modifier = Modifier.fillMaxWidth()) {
            RialSectionHeader("Appearance")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Dark mode", modifier = Modifier.weight(1f))
                // The switch ignores the new checked value and only calls onToggleDarkMode, so the
                // caller must flip its own flag. The switch moves only when darkMode comes back
                // changed.
                Switch(
                    checked = darkMode,
                    onCheckedChange = { onToggleDarkMode() },
                    modifier = Modifier.semantics { contentDescription = "Dark mode" },
                )
            }
        }
        RialCard(modifier = Modifier.fillMaxWidth()) {
            RialSectionHeader("SDK")
            // It is read during composition, so the card shows whatever config RialSDK holds when
            // the screen is drawn.
            val config = RialSDK.getConfig()
            Text("Backend: ${config.baseUrl}")
            Text("Location proof: ${if (config.enableLocationProof) "on" else "off"}")
            Text("Hardware attestation: ${if (config.enableHardwareAttestation) "on" else "off"}")
        }
    }
}
