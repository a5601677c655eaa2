/*
 * Draws the app's title bar with a row of four icon-and-label tabs under it. The position of each
 * entry in the tab list is that tab's index: the TabRow highlights the tab whose index equals
 * selectedTab, and a click writes the clicked index back, so the caller that owns the MutableState
 * decides which screen is shown.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * Order matters: a tab's position here is the integer stored in selectedTab, so Capture is 0 and
 * Logs is 3, and reordering changes what every stored index means.
 */
private val tabs = listOf(
    "Capture" to Icons.Default.CameraAlt,
    "Diagnostics" to Icons.Default.BugReport,
    "Settings" to Icons.Default.Settings,
    "Logs" to Icons.Default.List,
)

/**
 * The app bar with the four tabs; a tab click sets selectedTab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RialSampleAppTopBar(selectedTab: MutableState<Int>) {
    Column {
        TopAppBar(
            title = { Text("Rial Sample", fontWeight = FontWeight.SemiBold) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primary,
                titleContentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
        // Selection is a plain index comparison, so the caller keeps the value within 0 to 3, the
        // indices of the four tabs.
        TabRow(selectedTabIndex = selectedTab.value) {
            tabs.forEachIndexed { index, (title, icon) ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = { selectedTab.value = index },
                    text = { Text(title) },
                    icon = { Icon(icon, contentDescription = null) },
                )
            }
        }
    }
}
