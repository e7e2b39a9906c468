/*
 * Renders the club screens for news, press review, fixtures and stadium from one repository's
 * data. Each public screen hands ClubScaffold a title, a source path, an emptiness test and a
 * lambda that adds list items. ClubScaffold collects the repository's data, refreshing and error
 * flows and checks for stale data once on entry. It then shows an error note, a loading note, or
 * the content followed by a source footnote. The toolbar button and pull-to-refresh both launch
 * repo.refresh() in the screen's coroutine scope, and FixturesScreen also scrolls the shared list
 * state toward the next match.
 */
package de.ixlaria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.ixlaria.app.ServiceLocator
import de.ixlaria.app.data.ClubData
import de.ixlaria.app.data.ClubRepository
import de.ixlaria.app.data.MatchItem
import de.ixlaria.app.ui.components.EmptyState
import de.ixlaria.app.ui.components.SectionScaffold
import de.ixlaria.app.ui.components.UnionCard
import de.ixlaria.app.ui.theme.labelStyle
import de.ixlaria.app.ui.theme.unionRed
import de.ixlaria.app.util.formatKickoff
import de.ixlaria.app.util.openUrl

import kotlinx.coroutines.launch

/** Gemeinsamer Rahmen mit Refresh-Button und Pull-to-Refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClubScaffold(
    title: String,
    onBack: () -> Unit,
    sourcePath: String,
    isEmpty: (ClubData) -> Boolean,
    listState: LazyListState = rememberLazyListState(),
    content: LazyListScope.(ClubData) -> Unit,
) {
    val repo = ServiceLocator.club
    val data by repo.data.collectAsState()
    val refreshing by repo.refreshing.collectAsState()
    val error by repo.error.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The Unit key makes this run once each time the scaffold enters composition, not on every
    // recomposition, so the staleness check repeats only when the screen is opened again.
    LaunchedEffect(Unit) { repo.refreshIfStale() }

    SectionScaffold(title, onBack, actions = {
        IconButton(onClick = { scope.launch { repo.refresh() } }) { RefreshIcon() }
    }) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { repo.refresh() } },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Branch order matters. The error note appears only when there is nothing to show,
                // so stale data still shows despite an error. If data is empty while an error is
                // set and a refresh is running, the error note wins over "Lade…".
                when {
                    error != null && isEmpty(data) -> item { InfoText("Inhalte gerade nicht verfügbar.") }
                    refreshing && isEmpty(data) -> item { InfoText("Lade…") }
                    else -> {
                        // During a refresh over existing data, a progress bar is put above the old
                        // items rather than replacing them.
                        if (refreshing) item { InlineLoading() }
                        content(data)
                        // The footnote is added only in the content branch, so it never appears
                        // under the error or loading note.
                        item { SourceFootnote(sourcePath, context) }
                    }
                }
            }
        }
    }
}

@Composable
fun NewsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Only the news list decides emptiness here, so the other lists in ClubData have no effect on
    // which branch this screen shows.
    ClubScaffold("Union News", onBack, "/de/meldungen-UkLW", { it.news.isEmpty() }) { data ->
        items(data.news, key = { it.url }) { n ->
            UnionCard(onClick = { openUrl(context, n.url) }) {
                // A null category falls back to the club label, so every card has a tag.
                CategoryTag(n.category ?: "Union Berlin")
                Text(n.title, fontWeight = FontWeight.Bold)
                // A null, empty or whitespace-only kicker line is left out entirely.
                if (!n.kicker.isNullOrBlank()) {
                    Text(n.kicker, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
fun PressScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    ClubScaffold("Presseschau", onBack, "/de/presseschau-XMpb", { it.press.isEmpty() }) { data ->
        val grouped = data.press.groupBy { it.day }
        // groupBy keeps days in the order they first occur and items in their original order.
        // Entries for one day that are not adjacent are merged under that day's first header.
        grouped.forEach { (day, list) ->
            if (day.isNotBlank()) item(key = "day-$day") {
                Text(day, color = unionRed, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp))
            }
            // Compose needs keys to be unique across the whole list, so a URL that repeats in any
            // group breaks the list.
            items(list, key = { it.url }) { item ->
                UnionCard(onClick = { openUrl(context, item.url) }) {
                    // Only an empty source gets the fallback; a whitespace-only source is shown as
                    // is.
                    CategoryTag(item.source.ifEmpty { "Presse" })
                    Text(item.title, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun FixturesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val data by ServiceLocator.club.data.collectAsState()
    // The next match is recomputed only when a new data instance arrives.
    val next = remember(data) { data.nextMatch() }
    val listState = rememberLazyListState()

    LaunchedEffect(next) {
        // indexOf matches by equality and returns -1 when next is not in the list.
        val idx = data.matches.indexOf(next)
        // The list scrolls so the match before the next one is at the top, leaving the last result
        // visible. For example, idx 5 scrolls to item 4. Indexes 0 and 1 are already near the top,
        // and -1 is skipped.
        if (idx > 1) listState.scrollToItem(idx - 1)
    }

    ClubScaffold(
        title = "Spielplan",
        onBack = onBack,
        sourcePath = "/de/fussball/profis-maenner/spielplan-maenner-5OQZ",
        isEmpty = { it.matches.isEmpty() },
        listState = listState,
    ) { d ->
        items(d.matches, key = { "${it.date}|${it.home}|${it.away}" }) { m ->
            MatchCard(m, highlight = m == next,
                onClick = { m.url?.let { openUrl(context, it) } })
        }
    }
}

/**
 * Draws one fixture card: the round and kickoff on top, an optional "next match" label, both teams
 * around the score, and an optional half-time line. Tapping it calls onClick, which the caller may
 * leave doing nothing.
 */
@Composable
fun MatchCard(m: MatchItem, highlight: Boolean, onClick: () -> Unit) {
    UnionCard(onClick = onClick, highlight = highlight) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the round label take the spare width and pushes the kickoff time to
            // the right edge.
            Text(m.round.uppercase(), color = unionRed,
                style = labelStyle, modifier = Modifier.weight(1f))
            Text(formatKickoff(m.date), style = MaterialTheme.typography.bodySmall)
        }
        if (highlight) {
            Text("NÄCHSTES SPIEL", color = MaterialTheme.colorScheme.onSurfaceVariant, style = labelStyle)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TeamName(m.home, Modifier.weight(1f), TextAlign.End)
            // Goals are shown only for played matches; otherwise dashes hold the place of the
            // score.
            Text(if (m.played) "${m.homeGoals} : ${m.awayGoals}" else "– : –",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 12.dp))
            TeamName(m.away, Modifier.weight(1f), TextAlign.Start)
        }
        m.halftime?.let {
            Text(it, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun TeamName(name: String, modifier: Modifier, align: TextAlign) {
    // Any name containing "Union", in any case, is emphasised. So "1. FC Union Berlin" is marked,
    // and so is any opponent with "Union" in its name.
    val me = name.contains("Union", ignoreCase = true)
    Text(name, modifier = modifier, textAlign = align,
        fontWeight = if (me) FontWeight.Black else FontWeight.Medium,
        color = if (me) unionRed else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyLarge)
}

@Composable
fun StadiumScreen(onBack: () -> Unit) {
    // Sections are listed by index without keys, so items are matched by position when the list
    // changes.
    ClubScaffold("Stadion", onBack, "/de/stadion/an-der-alten-foersterei-uw2Y", { it.stadium.isEmpty() }) { data ->
        items(data.stadium.size) { i ->
            val s = data.stadium[i]
            UnionCard {
                // A section may have no heading; its lines are still shown, one Text per line.
                s.heading?.let { Text(it, color = unionRed, fontWeight = FontWeight.Black) }
                s.lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

@Composable
private fun RefreshIcon() = Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren")

@Composable
private fun InfoText(text: String) = EmptyState(text)

@Composable
private fun InlineLoading() = LinearProgressIndicator(Modifier.fillMaxWidth(), color = unionRed)

@Composable
private fun CategoryTag(text: String) = Text(text.uppercase(), color = unionRed, style = labelStyle)

/** Nennt die Quelle; ein Tipp öffnet die Seite im Browser. */
@Composable
private fun SourceFootnote(sourcePath: String, context: Context) {
    // The full URL is BASE followed by the screen's source path.
    val url = ClubRepository.BASE + sourcePath
    Text("Quelle: ${url.substringAfter("://").substringBefore('/')}",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().clickable { openUrl(context, url) }.padding(8.dp))
}
