/*
 * Shows the shared BoardScreen configured by meetupsSpec, passing back and account navigation
 * through.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.BoardScreen
import de.ixlaria.app.ui.screens.meetupsSpec

@Composable
internal fun MeetupsRouteContent(
  back: () -> Unit,
  toAccount: () -> Unit
) = BoardScreen(meetupsSpec, back, toAccount)
