/*
 * Shared Jetpack Compose building blocks for the app's screens: pitch-style backgrounds, a jersey
 * icon, label tags, a section scaffold, cards, banners, and empty, loading and header states. The
 * two backgrounds paint in drawBehind and both call the private drawPitchLines, which works out
 * every line from the current draw size, so the markings scale to any container. Most pieces take
 * their colors from the theme module; InfoBanner and EmptyState read MaterialTheme instead. The
 * clickable pieces add click handling only when a callback is passed.
 */
package de.ixlaria.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.ixlaria.app.ui.theme.ink
import de.ixlaria.app.ui.theme.labelStyle
import de.ixlaria.app.ui.theme.paper
import de.ixlaria.app.ui.theme.unionRed
import de.ixlaria.app.ui.theme.unionRedDark
import de.ixlaria.app.ui.theme.unionRedLight
import de.ixlaria.app.ui.theme.unionWhite

/**
 * App background: red gradient with a subtle diagonal sheen and, optionally, white pitch
 * lines (outer frame, halfway line, center circle, penalty areas).
 */
@Composable
fun PitchBackground(
    modifier: Modifier = Modifier,
    lines: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // drawBehind paints before the content, so the caller's content always sits on top of the
    // gradient, sheen and lines.
    Box(
        modifier
            .drawBehind {
                // The gradient runs top to bottom across the full size, from the light red through
                // the base red to the dark red.
                drawRect(Brush.verticalGradient(listOf(unionRedLight, unionRed, unionRedDark)))
                // Subtle light sheen across the top, ending in a diagonal edge.
                val w = size.width
                val h = size.height
                // The sheen polygon spans the full top edge and drops to 22% of the height on the
                // right and 58% on the left, so its lower edge slopes. For h = 1000 px, it ends at
                // y = 220 on the right and y = 580 on the left.
                val sheen = Path().apply {
                    moveTo(0f, 0f); lineTo(w, 0f)
                    lineTo(w, h * 0.22f); lineTo(0f, h * 0.58f); close()
                }
                drawPath(sheen, Color.White.copy(alpha = 0.07f))
                // The flag only controls the pitch markings; the gradient and sheen are always
                // drawn.
                if (lines) drawPitchLines()
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Pitch decoration for solid-colored backgrounds — no gradient. */
fun Modifier.pitch(): Modifier = this.drawBehind {
    // Very faint horizontal grass stripes
    val bands = 10
    // Each band is a tenth of the height; for h = 1000 px, bh = 100 px.
    val bh = size.height / bands
    // Stepping by 2 fills bands 0, 2, 4, 6 and 8 and leaves the odd bands bare. That gives five
    // alternating stripes, and the last one ends at 900 px when h = 1000.
    for (i in 0 until bands step 2) {
        drawRect(
            Color.White.copy(alpha = 0.035f),
            topLeft = Offset(0f, i * bh),
            size = Size(size.width, bh),
        )
    }
    // The lines are drawn after the stripes so they stay on top.
    drawPitchLines()
}

/**
 * Every coordinate comes from size and the inset m, so both callers get markings scaled to their
 * own bounds.
 */
private fun DrawScope.drawPitchLines() {
    val c = Color.White.copy(alpha = 0.33f)
    val s = Stroke(width = 2.dp.toPx())
    val m = 14.dp.toPx()                       // outer frame inset
    val w = size.width
    val h = size.height
    // Outer boundary
    drawRect(c, topLeft = Offset(m, m), size = Size(w - 2 * m, h - 2 * m), style = s)
    // Halfway line
    drawLine(c, Offset(m, h / 2), Offset(w - m, h / 2), strokeWidth = s.width)
    // Center circle
    drawCircle(c, radius = (w - 2 * m) * 0.16f, center = Offset(w / 2, h / 2), style = s)
    // With no style argument this circle is filled, which makes it the center spot rather than a
    // ring.
    drawCircle(c, radius = 3.dp.toPx(), center = Offset(w / 2, h / 2))
    // Penalty areas (top + bottom) and small goal boxes
    val pbW = (w - 2 * m) * 0.62f
    val pbH = (h - 2 * m) * 0.13f
    val gbW = (w - 2 * m) * 0.30f
    val gbH = (h - 2 * m) * 0.05f
    // The top boxes start at y = m, and the bottom boxes at h - m - height so that their lower
    // edge lies on the frame. (w - width) / 2 centers each box horizontally.
    drawRect(c, Offset((w - pbW) / 2, m), Size(pbW, pbH), style = s)
    drawRect(c, Offset((w - gbW) / 2, m), Size(gbW, gbH), style = s)
    drawRect(c, Offset((w - pbW) / 2, h - m - pbH), Size(pbW, pbH), style = s)
    drawRect(c, Offset((w - gbW) / 2, h - m - gbH), Size(gbW, gbH), style = s)
    // Penalty D-arcs
    val arcR = (w - 2 * m) * 0.12f
    // Compose measures angles clockwise from 3 o'clock, so 20° to 160° is the lower part of the
    // oval. The oval's center lies 0.35 × arcR above the penalty box edge, so the arc ends very
    // close to that edge and bulges 0.65 × arcR below it. With arcR = 36 px, that bulge is about
    // 23 px.
    drawArc(c, 20f, 140f, false, Offset(w / 2 - arcR, m + pbH - arcR * 1.35f), Size(arcR * 2, arcR * 2), style = s)
    // This arc mirrors the top one: 200° to 340° is the upper part of an oval centered 0.35 × arcR
    // below the bottom box's top edge, so it rises 0.65 × arcR above that edge.
    drawArc(c, 200f, 140f, false, Offset(w / 2 - arcR, h - m - pbH - arcR * 0.65f), Size(arcR * 2, arcR * 2), style = s)
}

/**
 * Jersey icon: a shirt shape with a soft shadow, trim at collar and cuffs, and a small
 * icon on the chest.
 */
@Composable
fun Jersey(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    shirt: Color = unionWhite,
    trim: Color = unionRed,
    iconTint: Color = unionRed,
) {
    // The Canvas fills the Box, so all path fractions below are relative to this 54 dp square.
    Box(modifier.size(54.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // The outline is symmetric about x = 0.5: each right-hand x has a left-hand partner at
            // 1 - x (0.66/0.34, 0.98/0.02, 0.86/0.14, 0.77/0.23). The y values start at the neck
            // and run down to the hem at 96% of the height.
            val shirtPath = Path().apply {
                moveTo(w * 0.34f, h * 0.06f)                                   // neck (curve for collar arc)
                quadraticTo(w * 0.5f, h * 0.18f, w * 0.66f, h * 0.06f)
                lineTo(w * 0.98f, h * 0.24f)                                   // right sleeve tip
                lineTo(w * 0.86f, h * 0.46f)                                   // right armpit
                lineTo(w * 0.77f, h * 0.40f)
                lineTo(w * 0.77f, h * 0.96f)                                   // hem right
                lineTo(w * 0.23f, h * 0.96f)                                   // hem left
                lineTo(w * 0.23f, h * 0.40f)
                lineTo(w * 0.14f, h * 0.46f)                                   // left armpit
                lineTo(w * 0.02f, h * 0.24f)
                close()
            }
            // Soft shadow
            translate(top = 2.dp.toPx()) {
                drawPath(shirtPath, Color.Black.copy(alpha = 0.25f))
            }
            // Shirt
            drawPath(shirtPath, shirt)
            // Trim: cuffs + collar
            val trimStroke = Stroke(width = 3.dp.toPx())
            // Each cuff line runs just inside the sleeve's end edge, which goes from the tip
            // (0.98, 0.24) to the armpit (0.86, 0.46); the second line mirrors it on the left.
            drawLine(trim, Offset(w * 0.94f, h * 0.30f), Offset(w * 0.84f, h * 0.43f), strokeWidth = trimStroke.width)
            drawLine(trim, Offset(w * 0.06f, h * 0.30f), Offset(w * 0.16f, h * 0.43f), strokeWidth = trimStroke.width)
            // The collar repeats the shirt path's neck curve exactly, so the stroke lies on the
            // neckline.
            drawPath(
                Path().apply {
                    moveTo(w * 0.34f, h * 0.06f)
                    quadraticTo(w * 0.5f, h * 0.18f, w * 0.66f, h * 0.06f)
                },
                trim,
                style = Stroke(width = 2.5.dp.toPx()),
            )
        }
        // The icon is placed after the Canvas, so it draws on top; the 8 dp top padding moves it
        // below center onto the chest.
        Icon(icon, contentDescription = null, modifier = Modifier.padding(top = 8.dp).size(22.dp), tint = iconTint)
    }
}

/**
 * Label tag: a white sheet with a shadow, tight padding and one centered, upper-cased line,
 * optionally with a red icon and a click action.
 */
@Composable
fun LabelBox(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    // Small variant: tighter padding, reduced font size.
    compact: Boolean = false,
) {
    // Clipping comes before clickable so the press ripple stays inside the rounded corners.
    // Without onClick, no click handling is added at all.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .let { m -> if (onClick != null) m.clickable(onClick = onClick) else m },
        shape = RoundedCornerShape(3.dp),
        color = unionWhite,
        contentColor = ink,
        shadowElevation = 6.dp,
    ) {
        // compact switches both this padding and the text style below.
        Row(
            modifier = (if (compact) Modifier.padding(horizontal = 7.dp, vertical = 4.dp)
                        else Modifier.padding(horizontal = 12.dp, vertical = 8.dp)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and its spacer appear together or not at all.
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = unionRed)
                Spacer(Modifier.width(6.dp))
            }
            // Kotlin's uppercase() uses the invariant locale. The text stays on one line and ends
            // in an ellipsis if it is too long.
            Text(
                text.uppercase(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = if (compact) labelStyle.copy(fontSize = 10.sp, letterSpacing = 0.3.sp) else labelStyle,
            )
        }
    }
}

/** Shared section chrome: red top bar with title and back arrow, optional actions, FAB and snackbar host. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SectionScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    snackbarHostState: SnackbarHostState? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Scaffold passes the space taken by the top bar and other slots to content as PaddingValues,
    // which content must apply to avoid drawing under the bar. Without a SnackbarHostState, the
    // snackbar slot stays empty.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description is the accessibility label for the back button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = unionRed,
                    navigationIconContentColor = unionWhite,
                    titleContentColor = unionWhite,
                    actionIconContentColor = unionWhite,
                ),
            )
        },
        snackbarHost = { snackbarHostState?.let { SnackbarHost(it) } },
        floatingActionButton = floatingActionButton,
        containerColor = paper,
        content = content,
    )
}

/**
 * White card with a red edge stripe on the left; highlighted cards get a red border.
 */
@Composable
fun UnionCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    highlight: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Click handling is added only when onClick is given, so cards without it are not focusable as
    // buttons.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .let { m -> if (onClick != null) m.clickable(onClick = onClick) else m },
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(containerColor = unionWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        // Red border only for highlighted cards
        border = if (highlight) BorderStroke(2.dp, unionRed) else null,
    ) {
        // The stripe is drawn before the padding is applied, so it covers the full column height
        // at x 0–4 dp. The 18 dp start padding keeps the content clear of it.
        Column(
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Red edge stripe at the left card edge
                    drawRect(unionRed, size = Size(4.dp.toPx(), size.height))
                }
                .padding(start = 18.dp, end = 14.dp, top = 14.dp, bottom = 14.dp),
        ) { content() }
    }
}

/** Slim info banner in a theme-aware container with an optional inline action. */
@Composable
fun InfoBanner(
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Colors come from the current MaterialTheme scheme rather than the fixed union colors, so the
    // banner follows light and dark themes.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Info, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text all width left after the icon and button, so a long
            // message wraps instead of pushing the button away.
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            // The button appears only when both the label and the callback are set; either one
            // alone shows nothing.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {
                    Text(actionLabel)
                }
            }
        }
    }
}

/** Centered empty-state message. */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The box fills the width, and the 32 dp padding keeps the centered text away from the edges.
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** Full-size red spinner for loading states. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // The box fills all the space it is given, so the spinner is centered in the whole area.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = unionRed)
    }
}

/** Red upper-case group header inside lists. */
@Composable
fun ListHeader(text: String, modifier: Modifier = Modifier) {
    // The header uses the same label style as LabelBox, in red; the top padding separates groups
    // in a list.
    Text(
        text.uppercase(),
        style = labelStyle,
        color = unionRed,
        modifier = modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}
