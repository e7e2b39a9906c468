/*
 * Shows the season history as a list filtered by Era and a page per season, both reading the same
 * ServiceLocator.history.seasons list. HistoryScreen filters the list but passes each season's
 * position in the full list to onSeason. SeasonTableScreen takes that index back and also moves to
 * neighbouring indexes, so both screens must agree on one unfiltered order. The season page stacks
 * a summary card, a LeagueTable, one card per cup and per extra round, and source links.
 * LeagueTable and TableLine share the cols width list, so every row lines up under the header.
 */
package de.ixlaria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NavigateBefore
import androidx.compose.material.icons.automirrored.outlined.NavigateNext
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.CupMatch
import de.ixlaria.app.data.TableRow
import de.ixlaria.app.data.wikiUrl
import de.ixlaria.app.ui.components.EmptyState
import de.ixlaria.app.ui.components.ListHeader
import de.ixlaria.app.ui.components.SectionScaffold
import de.ixlaria.app.ui.components.UnionCard
import de.ixlaria.app.ui.theme.ink
import de.ixlaria.app.ui.theme.labelStyle
import de.ixlaria.app.ui.theme.unionRed
import de.ixlaria.app.ui.theme.unionWhite
import de.ixlaria.app.util.openUrl

/** Vereinshistorie: alle Saisons mit Filter nach Epoche. */
@Composable
fun HistoryScreen(onBack: () -> Unit, onSeason: (Int) -> Unit) {
    val seasons = ServiceLocator.history.seasons
    // The chosen era survives recreation through rememberSaveable and starts at Era.ALL.
    var era by rememberSaveable { mutableStateOf(Era.ALL) }
    // Each row keeps its index in the full list, which the season page expects.
    val shown = remember(era) { seasons.withIndex().filter { era.test(it.value) } }
    SectionScaffold("Historie", onBack) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The era chips are the first list item, so they scroll away with the seasons.
            // horizontalScroll keeps every chip reachable on narrow screens.
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One FilterChip per Era entry, in declaration order. A click sets era, which
                    // recomputes shown above.
                    Era.entries.forEach { e ->
                        FilterChip(selected = era == e, onClick = { era = e }, label = { Text(e.label) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = unionRed, selectedLabelColor = unionWhite))
                    }
                }
            }
            // The chip row stays above this message, so the filter can still be changed when an
            // era matches no season.
            if (shown.isEmpty()) item { EmptyState("Keine Saisons.") }
            // The key is the full-list index, which is unique, so rows keep their identity when
            // the filter changes. In the lambda, i is that index and s is the season.
            items(shown, key = { it.index }) { (i, s) ->
                UnionCard(onClick = { onSeason(i) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.season, fontWeight = FontWeight.Black)
                            Text("${s.levelText} · ${s.league}", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Up to three marks can appear together, always in this order and before
                        // the place text.
                        if (s.promoted) Mark(Icons.Outlined.ArrowUpward, "Aufstieg", ink)
                        if (s.relegated) Mark(Icons.Outlined.ArrowDownward, "Abstieg", unionRed)
                        if (s.cupWin) Mark(Icons.Outlined.EmojiEvents, "Pokalsieg", unionRed)
                        Text("Platz ${s.place}", style = labelStyle, color = unionRed,
                            modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws a small tinted icon for promotion, relegation and cup wins on both screens. The label also
 * serves as the content description.
 */
@Composable
private fun Mark(icon: ImageVector, label: String, tint: Color) =
    Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.padding(start = 6.dp).size(18.dp))

/** Saisonseite: Tabelle, Bemerkung, Pokale, Zusatzrunden, Quelle und Blättern zu den Nachbarn. */
@Composable
fun SeasonTableScreen(index: Int, onBack: () -> Unit, onSeason: (Int) -> Unit) {
    val seasons = ServiceLocator.history.seasons
    // getOrNull turns an out-of-range index, such as -1 or seasons.size, into null. This shows the
    // not-found state instead of throwing.
    val s = seasons.getOrNull(index)
    // Each arrow is enabled only when its neighbour index exists: at index 0 the back arrow is
    // off, and at the last index the next arrow is off. The arrows work even when s is null, as
    // long as index ± 1 is in range.
    SectionScaffold(s?.let { "Saison ${it.season}" } ?: "Saison", onBack, actions = {
        IconButton({ onSeason(index - 1) }, enabled = index - 1 in seasons.indices) {
            Icon(Icons.AutoMirrored.Outlined.NavigateBefore, "Vorherige Saison")
        }
        IconButton({ onSeason(index + 1) }, enabled = index + 1 in seasons.indices) {
            Icon(Icons.AutoMirrored.Outlined.NavigateNext, "Nächste Saison")
        }
    }) { pad ->
        if (s == null) {
            EmptyState("Saison nicht gefunden.", Modifier.padding(pad))
        } else LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                UnionCard {
                    // Level and league, upper-cased, form the card's label line.
                    Text("${s.levelText} · ${s.league}".uppercase(), style = labelStyle, color = unionRed)
                    Text("Platz ${s.place}", style = MaterialTheme.typography.titleLarge)
                    // A blank or whitespace-only remark adds no line.
                    if (s.remark.isNotBlank()) Text(s.remark)
                }
            }
            item { LeagueTable(s.table) }
            // One card per cup. An empty cups list adds no items.
            items(s.cups) { cup ->
                UnionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ListHeader(cup.name, Modifier.weight(1f))
                        if (cup.won) Mark(Icons.Outlined.EmojiEvents, "Pokalsieg", unionRed)
                        // The result text is left out when blank, so a cup card can show only its
                        // name and the trophy mark.
                        if (cup.result.isNotBlank()) Text(cup.result, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 6.dp))
                    }
                    MatchLines(cup.matches)
                    // The link appears only when the cup has a source. wikiUrl builds the address
                    // from that source.
                    cup.source?.let { SourceLink("Quelle: Wikipedia", wikiUrl(it)) }
                }
            }
            items(s.rounds) { r ->
                UnionCard {
                    ListHeader(r.name)
                    // Collects up to four parts and drops the nulls. The place shows only if
                    // positive, with " von …" only if of is positive too: place 3 and of 18 give
                    // "Platz 3 von 18", while place 3 and of 0 give "Platz 3". The S/U/N part
                    // depends only on w being non-blank, so d and l print even if blank. ifBlank {
                    // null } skips blank goals or points.
                    val summary = listOfNotNull(
                        if (r.place > 0) "Platz ${r.place}" + (if (r.of > 0) " von ${r.of}" else "") else null,
                        if (r.w.isNotBlank()) "${r.w} S · ${r.d} U · ${r.l} N" else null,
                        r.goals.ifBlank { null }?.let { "Tore $it" },
                        r.pts.ifBlank { null }?.let { "$it Pkt." },
                    )
                    // When all four parts are missing, no summary line is drawn. Otherwise the
                    // parts are joined with " · ", for example "Platz 3 von 18 · Tore 40:20".
                    if (summary.isNotEmpty()) Text(summary.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall)
                    // A round's own table is optional. Vertical padding separates it from the
                    // summary and matches.
                    if (r.table.isNotEmpty()) LeagueTable(r.table, Modifier.padding(vertical = 6.dp))
                    MatchLines(r.matches)
                    r.source?.let { SourceLink("Quelle: Wikipedia", wikiUrl(it)) }
                }
            }
            // The season's own source link is always the last item.
            item { SourceLink("Quelle: Wikipedia – ${s.source}", s.sourceUrl) }
        }
    }
}

/**
 * Column widths by cell position, matching the nine header labels in LeagueTable. Only the club
 * column is wide. TableLine reads cols[i] for each cell, so a row may hold at most nine cells.
 */
private val cols: List<Dp> = listOf(26.dp, 150.dp, 28.dp, 26.dp, 26.dp, 26.dp, 46.dp, 34.dp, 42.dp)

/** League table; it scrolls sideways on narrow screens, the own club's row is filled red. */
@Composable
private fun LeagueTable(rows: List<TableRow>, modifier: Modifier = Modifier) {
    // The header and all rows sit in one horizontally scrolled Column, so they scroll together and
    // stay aligned.
    Column(modifier.fillMaxWidth().background(unionWhite).horizontalScroll(rememberScrollState())) {
        // The header row is bold but never filled red.
        TableLine(listOf("#", "Verein", "Sp", "S", "U", "N", "Tore", "Diff", "Pkt"), bold = true, own = false)
        // Only rows with isUnion are bold and red-filled. Every other row uses the plain style.
        rows.forEach { r ->
            TableLine(listOf(r.pos.toString(), r.team, r.played, r.won, r.drawn, r.lost, r.goals, r.diff, r.pts),
                bold = r.isUnion, own = r.isUnion)
        }
    }
}

@Composable
private fun TableLine(cells: List<String>, bold: Boolean, own: Boolean) {
    // own switches both this row fill and the text colour below, giving white text on red.
    Row(Modifier.background(if (own) unionRed else unionWhite).padding(horizontal = 6.dp, vertical = 5.dp)) {
        // Cell 1 is the club name: left-aligned with 10 dp start padding. Every other cell is
        // right-aligned. maxLines = 1 keeps each row one line high, so long names are cut at the
        // column width.
        cells.forEachIndexed { i, c ->
            Text(c, modifier = Modifier.width(cols[i]).padding(start = if (i == 1) 10.dp else 0.dp), maxLines = 1,
                textAlign = if (i == 1) TextAlign.Start else TextAlign.End,
                color = if (own) unionWhite else ink,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Draws one row per match: round and date above the opponent on the left, then the score and an
 * optional result label.
 */
@Composable
private fun MatchLines(matches: List<CupMatch>) {
    matches.forEach { m ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Blank round or date parts are filtered out so no stray separator appears. If
                // both are blank, the line is empty.
                Text(listOf(m.round, m.date).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The venue is added in parentheses only when it is not blank.
                Text(if (m.venue.isBlank()) m.opponent else "${m.opponent} (${m.venue})")
            }
            Text(m.score, fontWeight = FontWeight.Bold)
            if (m.result.isNotBlank()) Text(m.result, style = labelStyle, color = unionRed,
                modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * A text button that opens url through openUrl. The icon has no content description because the
 * label already says what the button does.
 */
@Composable
private fun SourceLink(label: String, url: String) {
    // Read during composition, since a CompositionLocal cannot be read inside the onClick lambda.
    val context = LocalContext.current
    TextButton(onClick = { openUrl(context, url) }) {
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
}
