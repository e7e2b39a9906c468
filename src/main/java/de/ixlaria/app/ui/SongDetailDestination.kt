package de.ixlaria.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.ixlaria.app.ui.screens.SongDetailScreen

internal class SongDetailDestination(
    private val back: () -> Unit,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Without an "nr" argument, the detail falls back to song 1. Opening another song pops
        // back to the songbook first, so switching songs never stacks details and back returns to
        // the list.
        SongDetailScreen(entry.arguments?.getInt("nr") ?: 1, back) { nr ->
            nav.navigate("song/$nr") { popUpTo(Routes.SONGS) }
        }
    }
}
