/*
 * Adapts FixturesScreen into a navigation destination; invoking it with the animation scope and
 * back-stack entry renders the screen with only the back callback.
 */
package de.ixlaria.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.ixlaria.app.ui.screens.FixturesScreen

internal class FixturesDestination(
    private val back: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FixturesScreen(
            back,
        )
    }
}
