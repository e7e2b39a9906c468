/*
 * Shows the shared BoardScreen configured by ticketsSpec, passing back and account navigation
 * through.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.BoardScreen
import de.ixlaria.app.ui.screens.ticketsSpec

@Composable
internal fun TicketsRouteContent(
  back: () -> Unit,
  toAccount: () -> Unit
) = BoardScreen(ticketsSpec, back, toAccount)
