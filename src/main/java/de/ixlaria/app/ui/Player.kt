package de.ixlaria.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Eine Figur in der Formation: Beschriftung, Icon, Ziel-Route, Position (0..1), Torwart-Markierung. */
internal data class Player(
    val label: String,
    val icon: ImageVector,
    val route: String,
    val x: Float,
    val y: Float,
    val keeper: Boolean = false,
)
