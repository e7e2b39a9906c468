/*
 * Shows HistoryScreen with back and season-selection actions wired to navigation.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import de.ixlaria.app.ui.screens.HistoryScreen

/**
 * Remembered per controller; picking index 2 navigates to season/2.
 */
@Composable
internal fun HistoryRouteContent(
  back: () -> Unit,
  nav: NavHostController
) = HistoryScreen(
    onBack = back,
    onSeason = remember(nav) { { index -> nav.navigate("season/$index") } }
  )
