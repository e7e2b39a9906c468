package de.ixlaria.app.data

import android.content.Context
import kotlinx.serialization.json.Json

/** Lädt die Asset-Datei `songs.json` (Liste der Lieder in Dateireihenfolge) beim ersten Zugriff. */
class SongRepository(context: Context) {
    val songs: List<Song> by lazy {
        val raw = context.assets.open("songs.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        json.decodeFromString<List<Song>>(raw)
    }

    /** Das Lied mit dieser Nummer oder null. */
    fun byNr(nr: Int): Song? = songs.firstOrNull { it.nr == nr }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
