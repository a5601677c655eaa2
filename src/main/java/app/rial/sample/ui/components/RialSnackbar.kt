/*
 * Shows snackbars in four styles (success, error, warning, info) with a matching color and icon.
 * The type travels in one of two ways. The show* helpers put an uppercase style tag in
 * actionLabel. showWithAction wraps the message, a real label and the type in
 * TypedSnackbarVisuals. RialSnackbarHost works the type back out from either form, hides a tag so
 * it never shows as a button, and hands the rest to RialSnackbar, which draws the colors, icon,
 * optional action button and close button.
 */
package app.rial.sample.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.RialShape
import app.rial.sample.ui.theme.RialSpacing

/**
 * Snackbar host for showing snackbars.
 */
@Composable
fun RialSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    // The type comes from TypedSnackbarVisuals when present, else from parsing the label. Example:
    // showSuccess sends the label "SUCCESS", which gives Success, and "Success".uppercase() equals
    // "SUCCESS", so actionLabel becomes null. For showWithAction("Saved", "UNDO", Success), "UNDO"
    // differs from "SUCCESS" and stays as a button. onDismiss is always passed, so every snackbar
    // shown through this host gets the close icon.
    SnackbarHost(
        hostState = hostState,
        modifier = modifier,
        snackbar = { data ->
            val type = (data.visuals as? TypedSnackbarVisuals)?.type
                ?: parseSnackbarType(data.visuals.actionLabel)
            RialSnackbar(
                message = data.visuals.message,
                type = type,
                // A style tag is no action, so it shows no button
                actionLabel = data.visuals.actionLabel?.takeUnless { it == type.name.uppercase() },
                onAction = { data.performAction() },
                onDismiss = { data.dismiss() }
            )
        }
    )
}

/**
 * Matching is exact and case-sensitive, so null, "success" or any custom label all fall back to
 * Info.
 */
private fun parseSnackbarType(actionLabel: String?): SnackbarType {
    return when (actionLabel) {
        "SUCCESS" -> SnackbarType.Success
        "ERROR" -> SnackbarType.Error
        "WARNING" -> SnackbarType.Warning
        "INFO" -> SnackbarType.Info
        else -> SnackbarType.Info
    }
}

/**
 * Custom Rial snackbar component.
 */
@Composable
fun RialSnackbar(
    message: String,
    type: SnackbarType,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) {
    // The when has no else branch, so it must cover every SnackbarType value; a new type needs its
    // own color and icon triple here.
    val (containerColor, contentColor, icon) = when (type) {
        SnackbarType.Success -> Triple(
            RialColors.PrimaryContainer,
            RialColors.OnPrimary,
            Icons.Default.CheckCircle
        )
        SnackbarType.Error -> Triple(
            RialColors.ErrorContainer,
            RialColors.OnErrorContainer,
            Icons.Default.Error
        )
        SnackbarType.Warning -> Triple(
            RialColors.TertiaryContainer,
            RialColors.OnTertiary,
            Icons.Default.Warning
        )
        SnackbarType.Info -> Triple(
            RialColors.Surface,
            RialColors.OnSurface,
            Icons.Default.Info
        )
    }
    
    // The padding is added after the caller's modifier, so it always wraps whatever the caller
    // passes.
    Snackbar(
        modifier = modifier.padding(RialSpacing.lg),
        action = actionLabel?.let { label ->
            {
                // This slot exists only when actionLabel is non-null; the button takes the
                // snackbar's content color so it matches each style.
                TextButton(
                    onClick = { onAction?.invoke() },
                    colors = ButtonDefaults.textButtonColors(contentColor = contentColor)
                ) {
                    Text(label)
                }
            }
        },
        dismissAction = onDismiss?.let { dismiss ->
            {
                // With no onDismiss, the dismissAction slot is null and no close icon is drawn.
                IconButton(onClick = dismiss) {
                    // The close icon is tinted at 70% alpha, so it stands back from the message
                    // and the action.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Dismiss",
                        tint = contentColor.copy(alpha = 0.7f)
                    )
                }
            }
        },
        shape = RialShape.md,
        containerColor = containerColor,
        contentColor = contentColor,
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The type icon has a null contentDescription, so accessibility services read only
                // the message text.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = contentColor
                )
                Spacer(Modifier.width(RialSpacing.sm))
                Text(message, color = contentColor)
            }
        }
    )
}

/**
 * Extension to show a success snackbar.
 */
suspend fun SnackbarHostState.showSuccess(message: String) {
    // The returned SnackbarResult is dropped, since a tag carries no action to report.
    showSnackbar(
        message = message,
        actionLabel = "SUCCESS",
        duration = SnackbarDuration.Short
    )
}

/**
 * Extension to show an error snackbar.
 */
suspend fun SnackbarHostState.showError(message: String) {
    // Errors use Long while the other three helpers use Short, so errors stay on screen longer.
    showSnackbar(
        message = message,
        actionLabel = "ERROR",
        duration = SnackbarDuration.Long
    )
}

/**
 * Extension to show a warning snackbar.
 */
suspend fun SnackbarHostState.showWarning(message: String) {
    showSnackbar(
        message = message,
        actionLabel = "WARNING",
        duration = SnackbarDuration.Short
    )
}

/**
 * Extension to show an info snackbar.
 */
suspend fun SnackbarHostState.showInfo(message: String) {
    showSnackbar(
        message = message,
        actionLabel = "INFO",
        duration = SnackbarDuration.Short
    )
}

/**
 * Show a snackbar with action and return result.
 */
suspend fun SnackbarHostState.showWithAction(
    message: String,
    actionLabel: String,
    type: SnackbarType = SnackbarType.Info
): SnackbarResult {
    // The type travels with the visuals, as a custom label is no style tag. The result is
    // ActionPerformed when the button is tapped, Dismissed otherwise.
    return showSnackbar(TypedSnackbarVisuals(message, actionLabel, type))
}

/**
 * Visuals of a snackbar with a custom action label and its own type.
 */
private class TypedSnackbarVisuals(
    override val message: String,
    override val actionLabel: String,
    val type: SnackbarType
) : SnackbarVisuals {
    /**
     * The host never reads this flag; the close icon depends only on its onDismiss, which it
     * always passes.
     */
    override val withDismissAction = false
    /**
     * Snackbars that carry a custom action always use Long, giving the user more time to tap the
     * button.
     */
    override val duration = SnackbarDuration.Long
}
