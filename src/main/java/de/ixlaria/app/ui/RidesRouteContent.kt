/*
 * Shows the shared BoardScreen configured by ridesSpec, passing back and account navigation
 * through.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.BoardScreen
import de.ixlaria.app.ui.screens.ridesSpec

@Composable
internal fun RidesRouteContent(
  back: () -> Unit,
  toAccount: () -> Unit
) = BoardScreen(ridesSpec, back, toAccount)
