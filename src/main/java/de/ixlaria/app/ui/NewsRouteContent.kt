/*
 * Shows NewsScreen with only the back action passed through.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.NewsScreen

@Composable
internal fun NewsRouteContent(back: () -> Unit) =
  NewsScreen(back)
