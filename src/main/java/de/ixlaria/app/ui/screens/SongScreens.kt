/*
 * Provides two song screens backed by ServiceLocator.songs: a searchable, filterable list and a
 * detail view for a single song. The list filters songs by query and text availability, and
 * reports a tap through onOpenSong with the song number. The detail screen looks the song up by
 * that number and lets the user scale the font. Its previous and next buttons follow the
 * repository's list order, again through onOpenSong. Query, filter and font size use
 * rememberSaveable, so they survive recreation of the screen.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NavigateBefore
import androidx.compose.material.icons.automirrored.outlined.NavigateNext
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.ui.components.EmptyState
import de.ixlaria.app.ui.components.LabelBox
import de.ixlaria.app.ui.components.SectionScaffold

/** Liederbuch mit Suche nach Titel, Text oder Nummer. */
@Composable
fun SongbookScreen(onBack: () -> Unit, onOpenSong: (Int) -> Unit) {
    // Songs are read on every recomposition, but filtered is recomputed only when query or
    // onlyWithText change, because songs is not a remember key.
    val songs = ServiceLocator.songs.songs
    var query by rememberSaveable { mutableStateOf("") }
    // Defaults to true, so songs without text are hidden until the chip is toggled.
    var onlyWithText by rememberSaveable { mutableStateOf(true) }
    val filtered = remember(query, onlyWithText) {
        // Trimming makes " 12 " match like "12".
        val q = query.trim()
        songs.filter { s ->
            if (onlyWithText && !s.hasText) return@filter false
            if (q.isEmpty()) return@filter true
            // Title and text match case-insensitively as substrings, while the number must match
            // exactly. Example: "1" finds song 12 only if its title or text contains "1".
            s.title.contains(q, true) || s.text.contains(q, true) || s.nr.toString() == q
        }
    }
    SectionScaffold("Liederbuch", onBack) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Field, chip and note sit in one item, so they scroll away together with the results.
            item {
                OutlinedTextField(value = query, onValueChange = { query = it },
                    singleLine = true, label = { Text("Suche (Titel, Text oder Nr.)") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    modifier = Modifier.fillMaxWidth())
                FilterChip(selected = onlyWithText, onClick = { onlyWithText = !onlyWithText },
                    label = { Text("Nur Lieder mit Text") },
                    modifier = Modifier.padding(top = 6.dp))
                if (!onlyWithText) {
                    Text("Lieder ohne freigegebenen Text sind urheberrechtlich geschützt.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }
            // Also shown when the repository has no songs at all.
            if (filtered.isEmpty()) item { Text("Keine Treffer.") }
            // Keys use nr, so numbers must be unique, because LazyColumn rejects duplicate keys.
            items(filtered, key = { it.nr }) { s ->
                ElevatedCard(Modifier.fillMaxWidth().clickable { onOpenSong(s.nr) }) {
                    Row(Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A fixed width aligns the titles across rows whatever the number's
                        // length.
                        Text("Nr. ${s.nr}", style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.width(52.dp))
                        // The weight gives the title the leftover width and pushes the lock icon
                        // to the row's end.
                        Text(s.title, style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.weight(1f))
                        if (!s.hasText) {
                            Spacer(Modifier.width(8.dp))
                            Icon(Icons.Outlined.Lock, contentDescription = "geschützt",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one song's text with adjustable font size and navigation to its neighbours in list order.
 * Both the lookup and the list position come from nr.
 */
@Composable
fun SongDetailScreen(nr: Int, onBack: () -> Unit, onOpenSong: (Int) -> Unit) {
    val songRepo = ServiceLocator.songs
    val song = songRepo.byNr(nr)
    // Is -1 when nr is not in the list, but then song is null as well, and the early return skips
    // any use of idx.
    val idx = songRepo.songs.indexOfFirst { it.nr == nr }
    // Starts at 18 and moves in steps of 2 within 12 to 34. From 12, "Kleiner" stays at 12.
    var fontSize by rememberSaveable { mutableFloatStateOf(18f) }

    // The title shows the requested number even when no song is found.
    SectionScaffold("Lied $nr", onBack, actions = {
        IconButton({ fontSize = (fontSize - 2f).coerceAtLeast(12f) }) { Icon(Icons.Outlined.Remove, "Kleiner") }
        IconButton({ fontSize = (fontSize + 2f).coerceAtMost(34f) }) { Icon(Icons.Outlined.Add, "Größer") }
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (song == null) {
                EmptyState("Lied nicht gefunden.")
                // Leaves only the Column lambda, so the scaffold and its font buttons still
                // render.
                return@Column
            }

            LabelBox(song.title, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            SelectionContainer {
                // Line height follows the font at 1.45×, so 18sp gives 26.1sp.
                Text(song.text, fontSize = fontSize.sp, lineHeight = (fontSize * 1.45f).sp,
                    textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Neighbours come by list position, not nr ± 1. The first song has no previous,
                // because getOrNull(-1) is null.
                val prev = songRepo.songs.getOrNull(idx - 1)
                val next = songRepo.songs.getOrNull(idx + 1)
                if (prev != null) IconButton({ onOpenSong(prev.nr) }) {
                    Icon(Icons.AutoMirrored.Outlined.NavigateBefore, "Vorheriges Lied")
                } else Spacer(Modifier.width(48.dp))
                // The last song has no next button. No placeholder is needed, since prev already
                // sits at the start.
                if (next != null) IconButton({ onOpenSong(next.nr) }) {
                    Icon(Icons.AutoMirrored.Outlined.NavigateNext, "Nächstes Lied")
                }
            }
        }
    }
}
