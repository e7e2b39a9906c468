/*
 * Shows the songbook as a navigation destination and opens a chosen song's detail screen on top of
 * the list.
 */
package de.ixlaria.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.ixlaria.app.ui.screens.SongbookScreen

internal class SongbookDestination(
    private val back: () -> Unit,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Picking song nr navigates to "song/nr", so back from the detail returns here.
        SongbookScreen(back) { nr -> nav.navigate("song/$nr") }
    }
}
