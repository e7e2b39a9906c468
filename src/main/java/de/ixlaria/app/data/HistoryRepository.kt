package de.ixlaria.app.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Inhalt der Asset-Datei `history.json`: die Quelle und die Liste der Saisons.
 */
@Serializable
private data class HistoryFile(val source: String, val seasons: List<Season>)

/** Lädt die Resource asset `history.json` beim ersten Zugriff und cached sie. */
class HistoryRepository(context: Context) {
    /**
     * Loaded once under lazy's lock. If reading or parsing throws, the caller gets the error and
     * the next access tries again.
     */
    val seasons: List<Season> by lazy {
        val raw = context.assets.open("history.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        json.decodeFromString<HistoryFile>(raw).seasons
    }

    private companion object {
        /**
         * Unknown keys in the file are skipped instead of failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Baut die Wikipedia-URL für einen Seitentitel (Leerzeichen werden zu Unterstrichen). */
fun wikiUrl(title: String): String = "https://de.wikipedia.org/wiki/" + title.replace(' ', '_')
