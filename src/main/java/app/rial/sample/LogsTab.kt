/*
 * Shows a snapshot of LogManager.getLogs() held in remembered state; new entries do not appear on
 * their own. Refresh rereads the list, and Clear empties LogManager and then rereads. Each entry
 * is shown with its own format() in monospace, coloured by level.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import app.rial.sample.ui.components.RialSectionHeader
import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.RialSpacing

/**
 * LogManager's entries, newest last, each with its time and level; Refresh rereads them and Clear
 * empties them.
 */
@Composable
internal fun MainActivity.LogsTab(modifier: Modifier = Modifier) {
    // Read once when the tab first composes. Entries logged later appear only after Refresh, or
    // when the tab composes again.
    val logs = remember { mutableStateOf(LogManager.getLogs()) }
    Column(modifier = modifier.padding(RialSpacing.screenPadding)) {
        Row(horizontalArrangement = Arrangement.spacedBy(RialSpacing.sm)) {
            RialSectionHeader("Logs (${logs.value.size})", modifier = Modifier.weight(1f))
            OutlinedButton(onClick = { logs.value = LogManager.getLogs() }) { Text("Refresh") }
            OutlinedButton(onClick = {
                LogManager.clear()
                logs.value = LogManager.getLogs()
            }) { Text("Clear") }
        }
        // The empty-state text sits above the list, which is empty at that point.
        if (logs.value.isEmpty()) {
            Text("No logs yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            items(logs.value) { entry ->
                Text(
                    text = entry.format(),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    color = when (entry.level) {
                        LogManager.LogLevel.ERROR -> RialColors.Error
                        LogManager.LogLevel.WARNING -> RialColors.Warning
                        LogManager.LogLevel.SUCCESS -> RialColors.Success
                        LogManager.LogLevel.INFO -> MaterialTheme.colorScheme.onSurface
                    },
                    modifier = Modifier.padding(vertical = RialSpacing.xxs),
                )
            }
        }
    }
}
