/*
 * Sets up the app's Material 3 look. It builds a fixed light color scheme from the red, white, ink
 * and paper colors, a typography based on the default one with heavier headline, title and label
 * weights, and small corner radii. IxlaRiaTheme passes these private values to MaterialTheme, so
 * every composable inside its content reads them from the theme. No dark scheme exists, so the
 * colors stay the same whatever the system setting.
 */
package de.ixlaria.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stadionheft-Palette: klares Weiß-Feld, Union-Rot als Akzent.
val unionRed = Color(0xFFD4011D)
/**
 * Used as the text color on the pale red primaryContainer.
 */
val unionRedDark = Color(0xFF8F0011)
val unionRedLight = Color(0xFFE4293A)
val unionWhite = Color(0xFFFFFFFF)
val ink = Color(0xFF161616)
val paper = Color(0xFFF6F2F1)
/**
 * Used as onSurfaceVariant, the color for secondary text on surfaceVariant backgrounds.
 */
val Muted = Color(0xFF6B5E5E)

private val colors = lightColorScheme(
    primary = unionRed,
    onPrimary = unionWhite,
    primaryContainer = Color(0xFFFFDAD7),
    onPrimaryContainer = unionRedDark,
    // Sekundär = dunkles Ink statt Rot.
    secondary = ink,
    onSecondary = unionWhite,
    secondaryContainer = Color(0xFFEDE3E2),
    onSecondaryContainer = ink,
    background = paper,
    onBackground = ink,
    surface = unionWhite,
    onSurface = ink,
    surfaceVariant = Color(0xFFF1E7E6),
    onSurfaceVariant = Muted,
    error = Color(0xFF9E1B00),
    outline = Color(0xFFB9A9A8),
    surfaceContainerHighest = Color(0xFFF1E7E6),
)

// Stadionheft-Label: fett, gesperrt.
val labelStyle = TextStyle(
    fontWeight = FontWeight.Black,
    fontSize = 14.sp,
    letterSpacing = 0.6.sp,
)

/**
 * Each style not listed in copy keeps its Material default, so only these five roles differ from
 * stock.
 */
@Suppress("DEPRECATION")
private val typography = Typography().let { t ->
    t.copy(
        headlineMedium = t.headlineMedium.copy(fontWeight = FontWeight.Black),
        headlineSmall = t.headlineSmall.copy(fontWeight = FontWeight.Black),
        titleLarge = t.titleLarge.copy(fontWeight = FontWeight.Black, letterSpacing = 0.5.sp),
        titleMedium = t.titleMedium.copy(fontWeight = FontWeight.Bold),
        labelLarge = t.labelLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp),
    )
}

// Stadionheft-Optik: scharfe Kanten.
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(3.dp),
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(6.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * Wrap screens in this so that MaterialTheme lookups below it resolve to the scheme, typography
 * and shapes above.
 */
@Composable
fun IxlaRiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        shapes = shapes,
        content = content,
    )
}
