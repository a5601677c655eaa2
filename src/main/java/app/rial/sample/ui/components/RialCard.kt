/*
 * Card building blocks for Compose screens that all use the same shape and inner padding. RialCard
 * is a plain bordered surface, and RialClickableCard adds a shrink-on-press effect driven by its
 * own interaction source. RialResultCard animates into view once and tints its surface, border and
 * icon from one isError flag. RialSuccessCard and RialErrorCard are fixed presets of
 * RialResultCard, and RialSectionHeader is a title line for use inside any of these cards.
 */
package app.rial.sample.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.rial.sample.ui.theme.RialColors
import app.rial.sample.ui.theme.RialShape
import app.rial.sample.ui.theme.RialSpacing

/**
 * Card surface.
 *
 * Uses the surface colour with a 1dp outline border by default.
 *
 * @param modifier Modifier for the card
 * @param containerColor Card surface colour
 * @param contentColor Content colour
 * @param border Optional border (null = no border)
 * @param content Card content
 */
@Composable
fun RialCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    border: BorderStroke? = BorderStroke(
        width = 1.dp,
        color = MaterialTheme.colorScheme.outline
    ),
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's colours are passed through CardDefaults.cardColors, so other Card colours keep
    // their Material defaults.
    Card(
        modifier = modifier,
        shape = RialShape.card,
        colors = CardDefaults.cardColors(
            containerColor = containerColor,
            contentColor = contentColor
        ),
        border = border
    ) {
        // The caller's content runs inside this Column, which gives it the ColumnScope receiver
        // and the shared card padding.
        Column(
            modifier = Modifier.padding(RialSpacing.cardPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/**
 * Clickable card with a scale animation driven by a pressed state.
 *
 * Motion:
 * - Scale: 0.98 when pressed
 * - Spring: dampingRatio = 0.7
 */
@Composable
fun RialClickableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card's own interactions tell when it is pressed
    val interactionSource = remember { MutableInteractionSource() }
    // This is the same source passed to the Card below, so the press state reflects touches on the
    // card; a separate source would never report a press.
    val isPressed by interactionSource.collectIsPressedAsState()
    // On release the target returns to 1f; with a damping ratio below 1 the spring can briefly
    // overshoot past full size before settling.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.98f else 1f,
        animationSpec = spring(dampingRatio = 0.7f),
        label = "cardScale"
    )

    // The scale is appended after the caller's modifier and only changes drawing, so the card's
    // layout size stays fixed and neighbours do not shift while it shrinks.
    Card(
        onClick = onClick,
        modifier = modifier.scale(scale),
        enabled = enabled,
        interactionSource = interactionSource,
        shape = RialShape.card,
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outline
        )
    ) {
        Column(
            modifier = Modifier.padding(RialSpacing.cardPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/**
 * Result card with entry animation (scale + fade).
 *
 * Spring-based entry animation:
 * - Scale from 0.85 -> 1.0
 * - Fade from 0 -> 1
 * - Spring (dampingRatio = 0.6, stiffness = 300)
 *
 * @param title Card title (shown with icon)
 * @param icon Icon to show
 * @param isError Whether to use error styling
 * @param animate Whether to animate entry
 * @param content Card content
 */
@Composable
fun RialResultCard(
    title: String,
    icon: ImageVector,
    isError: Boolean,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Starts hidden when animating so the entry transition runs on first composition
    var visible by remember { mutableStateOf(!animate) }

    // The key is Unit, so this runs once when the card enters composition. Because visible is also
    // remembered, changing animate afterwards does not replay or cancel the entry.
    LaunchedEffect(Unit) {
        // With animate false, visible already started as true, so the card appears at once without
        // an entry transition.
        if (animate) {
            visible = true
        }
    }

    // Scale settles by spring physics while the fade takes a fixed 200 ms. The two run together,
    // so the card can still be settling in size after it is fully opaque.
    AnimatedVisibility(
        visible = visible,
        enter = scaleIn(
            initialScale = 0.85f,
            animationSpec = spring(
                dampingRatio = 0.6f,
                stiffness = 300f
            )
        ) + fadeIn(animationSpec = tween(200)),
        exit = scaleOut() + fadeOut()
    ) {
        // The caller's modifier goes on the Card, not on AnimatedVisibility, and fillMaxWidth is
        // appended after it.
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RialShape.card,
            colors = CardDefaults.cardColors(
                containerColor = if (isError) {
                    // For example, with isError true the surface is ErrorContainer at 20% alpha,
                    // the border is Error at 50%, and the icon is full Error.
                    RialColors.ErrorContainer.copy(alpha = 0.2f)
                } else {
                    // Success uses the same alpha steps on the primary colours: 20% for the
                    // surface and 50% for the border.
                    RialColors.PrimaryContainer.copy(alpha = 0.2f)
                }
            ),
            border = BorderStroke(
                width = 1.dp,
                color = if (isError) {
                    RialColors.Error.copy(alpha = 0.5f)
                } else {
                    RialColors.Primary.copy(alpha = 0.5f)
                }
            )
        ) {
            // The header row and the caller's content share one padded Column, so they line up on
            // the same left edge.
            Column(modifier = Modifier.padding(RialSpacing.cardPadding)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // contentDescription is null, so accessibility services skip the icon and rely
                    // on the title text next to it.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = if (isError) RialColors.Error else RialColors.Primary
                    )
                    // RialSpacing.md separates the icon from the title here and also separates the
                    // header row from the content below.
                    Spacer(modifier = Modifier.width(RialSpacing.md))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.height(RialSpacing.md))
                // The caller's content is invoked last, so it always sits below the icon and title
                // row.
                content()
            }
        }
    }
}

/**
 * Success result card (uses RialResultCard with success styling).
 */
@Composable
fun RialSuccessCard(
    title: String,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Only the check icon and isError = false are fixed here; every other argument passes straight
    // through.
    RialResultCard(
        title = title,
        icon = Icons.Default.CheckCircle,
        isError = false,
        modifier = modifier,
        animate = animate,
        content = content
    )
}

/**
 * Error result card (uses RialResultCard with error styling).
 */
@Composable
fun RialErrorCard(
    title: String,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // This mirrors RialSuccessCard, differing only in the error icon and isError = true, which
    // selects the error colours.
    RialResultCard(
        title = title,
        icon = Icons.Default.Error,
        isError = true,
        modifier = modifier,
        animate = animate,
        content = content
    )
}

/**
 * Section header within a card.
 */
@Composable
fun RialSectionHeader(
    title: String,
    modifier: Modifier = Modifier
) {
    // The bottom padding is chained after the caller's modifier, so it sits inside any padding the
    // caller adds and always leaves RialSpacing.md below the title.
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.padding(bottom = RialSpacing.md)
    )
}
