/*
 * Opens a song by passing only its number, not the Song, to the callback.
 */
package de.ixlaria.app.ui.screens

import de.ixlaria.app.data.Song

private fun SongOpenCallback(
    onOpenSong: (Int) -> Unit,
    song: Song,
) {
    onOpenSong(song.nr)
}
