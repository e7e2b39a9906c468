package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.ixlaria.app.ui.screens.SeasonTableScreen

@Composable
internal fun SeasonRouteContent(
  back: () -> Unit,
  nav: NavHostController,
  entry: NavBackStackEntry
) {
  // A null arguments bundle gives 0, and Bundle.getInt also returns 0 for a missing key, so both
  // cases open index 0.
  val index = entry.arguments?.getInt("index") ?: 0
  // Jumping sideways to another season replaces the current season page
  // (popping back straight to the history list), so we never stack pages.
  SeasonTableScreen(
    index = index,
    onBack = back,
    onSeason = remember(nav) { { i -> nav.navigate("season/$i") { popUpTo(Routes.HISTORY) } } }
  )
}
