/*
 * Renders a song's text, or a fixed notice when it has none, sized from a font-size state the
 * caller owns.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.sp
import de.ixlaria.app.data.Song

@Composable
private fun SongDetailTextContent(song: Song, fontSize: MutableFloatState) {
    // Line height is 1.45 times the font size, so 20 sp text gets 29 sp lines.
    Text(
        text = if (song.hasText) song.text else "Zu diesem Lied steht im Liederbuch noch kein Text.",
        fontSize = fontSize.floatValue.sp,
        lineHeight = (fontSize.floatValue * 1.45f).sp,
    )
}
