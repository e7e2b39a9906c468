/*
 * Private wrapper handing title, back action, optional subtitle and optional action straight to
 * TopBar.
 */
package de.ixlaria.app.ui

import androidx.compose.runtime.Composable

@Composable
private fun RouteTopBar(
  title: String,
  onBack: () -> Unit,
  subtitle: String?,
  onAction: (() -> Unit)?
) = TopBar(
    title = title,
    onBack = onBack,
    subtitle = subtitle,
    onAction = onAction
  )
