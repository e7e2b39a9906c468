package de.ixlaria.app.ui

import androidx.compose.runtime.Composable

/** Content-Lambda der Formation: setzt je Figur einen Spot, der ihre Route öffnet. */
internal class HomeSpotsContent(
    private val onOpen: (String) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Emits spots in lineup order, which FormationMeasurePolicy relies on to pair each child
        // with its player.
        lineup.forEach { p -> PlayerSpot(p, { onOpen(p.route) }) }
    }
}
