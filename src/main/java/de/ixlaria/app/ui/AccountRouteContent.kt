/*
 * Forwards the back action, any pending link and its consumed callback unchanged to AccountScreen.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.AccountScreen

@Composable
internal fun AccountRouteContent(
  back: () -> Unit,
  pendingLink: String?,
  onLinkConsumed: () -> Unit
) = AccountScreen(back, pendingLink, onLinkConsumed)
