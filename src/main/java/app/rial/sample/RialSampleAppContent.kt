/*
 * Renders the main screen as a Scaffold whose top bar is bound to selectedTab and whose body
 * switches on that index to show one of four MainActivity tabs. Each tab's callbacks call activity
 * methods and write the reported state back into the MutableState holders passed in, which makes
 * Compose recompose with the new value. Diagnostics and dark-mode changes run in coroutines
 * launched from the given scope. A selectedTab value outside 0 to 3 leaves the content area empty.
 */
package app.rial.sample

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.rial.sample.ui.theme.ThemePreference
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@OptIn(ExperimentalPermissionsApi::class)
internal fun RialSampleAppContent(
    selectedTab: MutableState<Int>,
    activity: MainActivity,
    permissionsState: MultiplePermissionsState,
    coroutineScope: CoroutineScope,
    themePreference: ThemePreference,
    isDarkMode: State<Boolean>,
    captureState: MutableState<CaptureState>,
    diagnosticsState: MutableState<DiagnosticsState>,
    authState: MutableState<AuthState>,
    isSignedIn: MutableState<Boolean>
): Unit =
    Scaffold(
        topBar = { RialSampleAppTopBar(selectedTab = selectedTab) }
    ) { padding ->
        // Tabs: 0 capture, 1 diagnostics, 2 settings, 3 logs
        when (selectedTab.value) {
            // Each capture or verify result replaces captureState wholesale; verify passes the
            // path, hash and snapshot through unchanged.
            0 -> activity.CaptureTab(
                permissionsState = permissionsState,
                captureState = captureState.value,
                onCaptureAuthenticated = {
                    activity.captureAuthenticatedImage { state ->
                        captureState.value = state
                    }
                },
                onVerify = { imagePath, imageHash, snapshot ->
                    activity.verifyImage(imagePath, imageHash, snapshot) { state ->
                        captureState.value = state
                    }
                },
                modifier = Modifier.fillMaxSize().padding(padding)
            )
            1 -> activity.DiagnosticsTab(
                permissionsState = permissionsState,
                diagnosticsState = diagnosticsState.value,
                onRunDiagnostics = {
                    coroutineScope.launch {
                        // Launched in coroutineScope, so this run is tied to that scope's lifetime
                        // rather than to the click.
                        activity.runDiagnostics { state ->
                            diagnosticsState.value = state
                        }
                    }
                },
                modifier = Modifier.fillMaxSize().padding(padding)
            )
            // Sign-out sets isSignedIn to false right after calling signOutGoogle, without waiting
            // for its callback.
            2 -> activity.SettingsTab(
                authState = authState.value,
                darkMode = isDarkMode.value,
                onToggleDarkMode = {
                    coroutineScope.launch {
                        // Writes the inverse of the value read at click time: if isDarkMode is
                        // true, false is stored, and the theme changes only once isDarkMode
                        // reflects it.
                        themePreference.setDarkMode(!isDarkMode.value)
                    }
                },
                onSignIn = { activity.signInWithGoogle { state -> authState.value = state } },
                onSignOut = {
                    activity.signOutGoogle { state -> authState.value = state }
                    isSignedIn.value = false
                },
                modifier = Modifier.fillMaxSize().padding(padding)
            )
            // The logs tab receives no state, only the shared fill-and-padding modifier.
            3 -> activity.LogsTab(modifier = Modifier.fillMaxSize().padding(padding))
        }
    }
