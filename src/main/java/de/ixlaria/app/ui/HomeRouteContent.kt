/*
 * Shows HomeScreen and navigates to each chosen route, reusing it if it is already on top of the
 * back stack.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
internal fun HomeRouteContent(nav: NavHostController) = HomeScreen(
    onOpen = remember(nav) { { route -> nav.navigate(route) { launchSingleTop = true } } }
  )
