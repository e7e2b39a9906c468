/*
 * Lays out one songbook list row with the song number in a fixed-width column on the left. To its
 * right are the title and a one-line preview of the song's first non-blank text line, or a notice
 * when it has no text.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.ixlaria.app.data.Song
import de.ixlaria.app.ui.theme.unionRed

@Composable
private fun SongListItemContent(song: Song) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 44 dp width keeps titles aligned across rows whatever the digit count.
        Text(
            text = song.nr.toString(),
            modifier = Modifier.width(44.dp),
            color = unionRed,
            style = MaterialTheme.typography.titleLarge,
        )
        // Weight 1 gives the column all remaining row width, so long previews end in an ellipsis
        // instead of pushing the number aside.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = song.title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = when {
                    // This skips leading blank lines, so text that starts with two empty lines
                    // previews its third line.
                    song.hasText -> song.text.lineSequence().first { it.isNotBlank() }
                    else -> "Kein Text im Liederbuch"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
