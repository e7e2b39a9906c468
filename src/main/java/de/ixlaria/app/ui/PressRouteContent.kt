/*
 * Renders PressScreen, giving it nothing but the back action.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable
import de.ixlaria.app.ui.screens.PressScreen

@Composable
internal fun PressRouteContent(back: () -> Unit) =
  PressScreen(back)
