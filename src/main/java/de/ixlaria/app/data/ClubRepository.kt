/*
 * Keeps a cached snapshot of club content (news, press, matches and stadium lists) scraped from
 * public web pages and exposes it through read-only StateFlows. The cache file is decoded once
 * during construction. refresh fetches the home page, derives each subpage link from it and parses
 * every section, keeping the previous list for any section that fails or comes back empty. A mutex
 * serializes refreshes, and each successful pass replaces the flow value, rewrites the cache file
 * and hands the JSON to WebMirror.
 */
package de.ixlaria.app.data

import android.content.Context

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import org.jsoup.Jsoup

class ClubRepository(context: Context) {

    private val json = Json { ignoreUnknownKeys = true }
    private val file = File(context.filesDir, "club.json")
    private val mutex = Mutex()

    /**
     * json and file must be declared above this line because initializers run in order and load()
     * reads both; the read happens on the constructing thread.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<ClubData> = _data

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Any failure, including a missing file or malformed JSON, yields a default ClubData instead
     * of propagating.
     */
    private fun load(): ClubData = try {
        json.decodeFromString(ClubData.serializer(), file.readText())
    } catch (e: Throwable) {
        ClubData()
    }

    /** Aktualisiert nur, wenn der letzte Abgleich älter als 12 Stunden ist. */
    suspend fun refreshIfStale() {
        // Twelve hours is 43,200,000 ms, so a lastSync 13 hours old gives about 46,800,000 and
        // triggers refresh, while a lastSync in the future gives a negative age and no refresh.
        val age = System.currentTimeMillis() - _data.value.lastSync
        if (age > TimeUnit.HOURS.toMillis(12)) refresh()
    }

    /** Force-Pull der öffentlichen Vereinsseiten. */
    suspend fun refresh(): Boolean = mutex.withLock {
        // The lock spans the whole network pass, so a second caller waits and then runs its own
        // full refresh.
        withContext(Dispatchers.IO) {
            _refreshing.value = true
            _error.value = null
            try {
                // If the home page cannot be fetched, the whole pass ends in the catch below and
                // the data stays unchanged.
                val home = fetch("$BASE/de")
                val old = _data.value
                val failed = mutableListOf<String>()

                val news = attempt(failed, "News", old.news) { ClubParser.news(home) }
                val press = attempt(failed, "Presseschau", old.press) {
                    ClubParser.press(fetch(link(home, "/presseschau", "/de/presseschau-XMpb")))
                }
                val matches = attempt(failed, "Spielplan", old.matches) {
                    ClubParser.matches(
                        fetch(
                            link(
                                home,
                                "spielplan-maenner",
                                "/de/fussball/profis-maenner/spielplan-maenner-5OQZ",
                            ),
                        ),
                    )
                }
                val stadium = attempt(failed, "Stadion", old.stadium) {
                    ClubParser.stadium(
                        fetch(
                            link(
                                home,
                                "/stadion/an-der-alten-foersterei",
                                "/de/stadion/an-der-alten-foersterei-uw2Y",
                            ),
                        ),
                    )
                }

                // lastSync advances even when some sections kept their old lists.
                val updated = ClubData(news, press, matches, stadium, System.currentTimeMillis())
                _data.value = updated
                val serialized = json.encodeToString(ClubData.serializer(), updated)
                file.writeText(serialized)
                // Stand an den WebMirror veröffentlichen; Fehler dabei werden ignoriert.
                runCatching { WebMirror.publish(serialized, updated.lastSync) }
                // With some sections failed the pass still returns true, and the message lists
                // their names, e.g. News, Stadion.
                if (failed.isNotEmpty()) _error.value = "Nicht aktualisiert: ${failed.joinToString()}"
                true
            } catch (e: Exception) {
                _error.value = "Abgleich mit fc-union-berlin.de fehlgeschlagen. Bist du online?"
                false
            } finally {
                _refreshing.value = false
            }
        }
    }

    private fun fetch(url: String): org.jsoup.nodes.Document =
        Jsoup.connect(url)
            .userAgent("Mozilla/5.0 (Linux; Android 14) IxlaRia/1.0")
            .timeout(20_000)
            .get()

    /** Ermittelt einen Unterseitenlink von der Startseite, mit festem Pfad als Fallback. */
    private fun link(home: org.jsoup.nodes.Document, pattern: String, fallback: String): String {
        // Takes the first anchor whose href contains pattern, resolves it against the page and
        // strips the fragment, then the query. An unresolvable href gives an empty string, which
        // falls through to the fixed path.
        home.select("a[href*=\"$pattern\"]").firstOrNull()?.absUrl("href")
            ?.substringBefore('#')?.substringBefore('?')
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return "$BASE$fallback"
    }

    private inline fun <T> attempt(
        failed: MutableList<String>,
        name: String,
        previous: List<T>,
        block: () -> List<T>,
    ): List<T> {
        // runCatching catches every Throwable from block, and an empty list also counts as a
        // failure, so the section keeps previous, which may itself be empty.
        val result = runCatching(block).getOrNull()
        return if (!result.isNullOrEmpty()) result else {
            failed.add(name)
            previous
        }
    }

    companion object {
        /**
         * Read on every access, so setting the property changes the base for the next refresh.
         */
        val BASE: String get() = System.getProperty("ixlaria.clubBase", "https://www.fc-union-berlin.de")
    }
}
