/*
 * Shows PhotosScreen, forwarding the back action and the account navigation callback.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.PhotosScreen

@Composable
internal fun PhotosRouteContent(
  back: () -> Unit,
  toAccount: () -> Unit
) = PhotosScreen(back, toAccount)
